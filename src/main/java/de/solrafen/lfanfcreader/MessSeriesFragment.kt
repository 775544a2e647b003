package de.solrafen.lfanfcreader

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson

/**
 * A History row for one series: its begin, count and end. A tap opens the series screen.
 */
class MessSeriesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mess_series, container, false)
        val data = requireArguments().getString("data")
        val series = Gson().fromJson(data, Utils.Companion.MeasurementSeries::class.java)
        view.findViewById<TextView>(R.id.tv_ms_begin).text = Utils.dateToString(series.begin)
        view.findViewById<TextView>(R.id.tv_ms_count).text = series.length.toString()
        view.findViewById<TextView>(R.id.tv_ms_end).text = series.end?.let { Utils.dateToString(it) } ?: "..."
        view.setOnClickListener {
            startActivity(Intent(requireContext(), MessSeriesActivity::class.java).putExtra("data", data))
        }
        return view
    }

    companion object {
        fun newInstance(series: Utils.Companion.MeasurementSeries) = MessSeriesFragment().apply {
            arguments = Bundle().apply { putString("data", Gson().toJson(series)) }
        }
    }
}
