package de.solrafen.lfanfcreader

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import de.solrafen.lfanfcreader.Host.connectReader
import de.solrafen.lfanfcreader.Host.dialog
import de.solrafen.lfanfcreader.Host.idle
import de.solrafen.lfanfcreader.Host.measure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @Test
    fun historyListsTheSeriesNewestFirstAndOpensOne() {
        val app = Host.start()
        val activity = app.get()
        val tag = connectReader(app)
        measure(activity, tag, "AB", "001#002#001#061")
        activity.findViewById<Button>(R.id.btn_save).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        measure(activity, tag, "AB", "001#002#001#061")
        measure(activity, tag, "AC", "001#002#001#061")

        activity.findViewById<TabLayout>(R.id.TopTabLayout).getTabAt(2)!!.select()
        idle()
        assertEquals("2", activity.findViewById<TextView>(R.id.tv_hf_count).text.toString())
        val rows = activity.findViewById<LinearLayout>(R.id.ll_hf_series)
        assertEquals(2, rows.childCount)
        assertEquals("2", rows.getChildAt(0).findViewById<TextView>(R.id.tv_ms_count).text.toString())
        assertEquals("...", rows.getChildAt(0).findViewById<TextView>(R.id.tv_ms_end).text.toString())
        assertEquals("1", rows.getChildAt(1).findViewById<TextView>(R.id.tv_ms_count).text.toString())

        activity.findViewById<Button>(R.id.btn_hf_reload).performClick()
        idle()
        assertEquals(2, rows.childCount)
        // The old rows' fragments go with them
        assertEquals(2, activity.supportFragmentManager.fragments.count { it is MessSeriesFragment })

        rows.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MessSeriesActivity::class.java.name, opened.component!!.className)
        val seriesApp = Robolectric.buildActivity(MessSeriesActivity::class.java, opened).setup()
        // A turned screen shows each measurement once
        seriesApp.recreate()
        val series = seriesApp.get()
        idle()
        assertEquals("2", series.findViewById<TextView>(R.id.tv_am_cnt).text.toString())
        assertEquals(Utils.dateToString(Utils.allMeasurements[1].begin), series.findViewById<TextView>(R.id.tv_am_start).text.toString())
        assertEquals("...", series.findViewById<TextView>(R.id.tv_am_end).text.toString())
        val measurements = series.findViewById<LinearLayout>(R.id.ll_am)
        assertEquals(2, measurements.childCount)
        assertEquals("ID: 3101", measurements.getChildAt(0).findViewById<TextView>(R.id.tv_msi_id).text.toString())
        assertEquals("ID: 3194", measurements.getChildAt(1).findViewById<TextView>(R.id.tv_msi_id).text.toString())

        series.findViewById<Button>(R.id.btn_am_back).performClick()
        assertTrue(series.isFinishing)
    }

    @Test
    fun aSeriesScreenWithoutDataShowsAnEmptySeries() {
        val intent = Intent(Intent.ACTION_VIEW).setClassName("de.solrafen.lfanfcreader", MessSeriesActivity::class.java.name)
        val series = Robolectric.buildActivity(MessSeriesActivity::class.java, intent).setup().get()
        assertEquals("0", series.findViewById<TextView>(R.id.tv_am_cnt).text.toString())
        assertEquals("...", series.findViewById<TextView>(R.id.tv_am_end).text.toString())
    }
}
