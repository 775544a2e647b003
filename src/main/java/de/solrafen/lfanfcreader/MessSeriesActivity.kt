/*
 * Shows one measurement series received as JSON in the "data" intent extra, decoded with Gson into
 * a MeasurementSeries. It shows the entry count and the start and end dates, and adds one
 * MessSingleFragment per entry.
 */
package de.solrafen.lfanfcreader

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MessSeriesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mess_series)
        val data = intent.getStringExtra("data")
        // A missing or empty extra yields an empty series instead of a decode; malformed JSON
        // makes Gson throw. The TypeToken supplies the full target type to Gson.
        val series: Utils.Companion.MeasurementSeries = if (data.isNullOrEmpty()) Utils.Companion.MeasurementSeries() else Gson().fromJson(data, object : TypeToken<Utils.Companion.MeasurementSeries>() {}.type)

        findViewById<Button>(R.id.btn_am_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_am_cnt).text = series.length.toString()
        findViewById<TextView>(R.id.tv_am_start).text = Utils.dateToString(series.begin)
        // A null end date is shown as "...".
        findViewById<TextView>(R.id.tv_am_end).text = series.end?.let { Utils.dateToString(it) } ?: "..."

        // One fragment per entry, each committed on its own, appended to ll_am in series order.
        // A recreated activity gets them back from the fragment manager.
        if (savedInstanceState == null) for (i in 0 until series.series.size) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.ll_am,
                    MessSingleFragment.newInstance(series.series[i])
                )
                .commit()
        }
    }
}
