package de.solrafen.lfanfcreader

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import de.solrafen.lfanfcreader.Host.connectReader
import de.solrafen.lfanfcreader.Host.dialog
import de.solrafen.lfanfcreader.Host.idle
import de.solrafen.lfanfcreader.Host.measure
import de.solrafen.lfanfcreader.Host.toast
import de.solrafen.lfanfcreader.stubs.ReaderTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// One result: C line 100 -> 200 (ratio 2.00, 90 %), T line 100 -> 160 (ratio 1.60, 54 %);
// each value's digits are written last digit first.
private const val RESULT = "001#002#001#061"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the strip is drawn into a bitmap
class MeasurementTest {
    private val app = Host.start()
    private val activity = app.get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun stripPixel(at: Float): Int {
        val strip = activity.findViewById<Rectangle>(R.id.strip)
        val bitmap = Bitmap.createBitmap(strip.width, strip.height, Bitmap.Config.ARGB_8888)
        strip.draw(Canvas(bitmap))
        return bitmap.getPixel((strip.width * at).toInt(), strip.height / 2)
    }

    @Test
    fun startupHandshake() {
        val tag = ReaderTag.create()
        ReaderTag.reply(tag, "~~", "0")
        app.newIntent(ReaderTag.discovered(tag))
        idle()
        assertEquals("Starting reader…", toast())
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
        ReaderTag.reply(tag, "!!", "0")
        idle(2500)
        assertEquals("Reader started successfully.", toast())
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)

        ReaderTag.reply(tag, "~~", "0")
        app.newIntent(ReaderTag.discovered(tag))
        idle(2500)
        assertEquals("Could not start the reader. Replace the device.", toast())

        // A reply with no text is too short to be read
        ReaderTag.reply(tag, "~~", "")
        app.newIntent(ReaderTag.discovered(tag))
        idle()
        assertEquals("Transmission error. Replace the device.", toast())
        assertEquals(Utils.Companion.State.IDLE, Utils.state)
    }

    @Test
    fun newMeasurementShowsAndStoresTheResult() {
        val tag = connectReader(app)
        assertEquals(Color.WHITE, stripPixel(0.375f))
        activity.findViewById<Button>(R.id.btn_start).performClick()
        val request = ReaderTag.message(tag)!!.records[1].payload
        assertEquals("\u0002!!0#0#0#0", String(request, Charsets.US_ASCII))

        ReaderTag.reply(tag, "~~", "0")
        idle(1000)
        assertEquals("Measurement started successfully.", toast())
        ReaderTag.reply(tag, "AB", RESULT)
        idle(2500)

        assertEquals("ID: 3101", text(R.id.lbl_ID)) // 'A' - 33 + ('B' - 33) * 93
        assertEquals("C line: 2.00 | 90%", text(R.id.lbl_ratioRef))
        assertEquals("T line: 1.60 | 54%", text(R.id.lbl_ratioMeas))
        val cLine = stripPixel(0.375f)
        val tLine = stripPixel(0.625f)
        assertTrue(Color.red(cLine) < Color.red(tLine) && Color.red(tLine) < 255)
        assertEquals(1, Utils.allMeasurements.size)
        assertEquals(1, Utils.allMeasurements[0].length)
        val stored = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("allMeasurements", "")
        assertTrue(stored!!.contains("\"id\":3101"))

        // The Measurement tab is marked while the Tutorial tab is in front, and unmarked when chosen
        val tabs = activity.findViewById<TabLayout>(R.id.TopTabLayout)
        assertEquals("*Measurement*", tabs.getTabAt(1)!!.text)
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals("Measurement", tabs.getTabAt(1)!!.text)

        // Another sample ID adds a measurement, the same ID again does not
        measure(activity, tag, "AC", RESULT)
        measure(activity, tag, "AC", RESULT)
        assertEquals(2, Utils.allMeasurements.last().length)
    }

    @Test
    fun updateFromTheStripMenu() {
        val tag = connectReader(app)
        ReaderTag.reply(tag, "AB", RESULT)
        activity.findViewById<Rectangle>(R.id.strip).performClick()
        shadowOf(dialog()).clickOnItem(0)
        idle()
        assertEquals("Measurement value updated.", toast())
        assertEquals("ID: 3101", text(R.id.lbl_ID))
    }

    @Test
    fun calibrateMakesTheSameStripReadOne() {
        val tag = connectReader(app)
        activity.findViewById<Rectangle>(R.id.strip).performClick()
        shadowOf(dialog()).clickOnItem(3)
        ReaderTag.reply(tag, "~~", "0")
        idle(1000)
        ReaderTag.reply(tag, "AB", RESULT)
        idle(2500)
        assertEquals("Calibration done.", toast())
        assertEquals(0, Utils.allMeasurements.size)
        // Kept at once, so closing the app now does not lose it
        val prefs = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
        assertEquals(0.5, Double.fromBits(prefs.getLong("corRef", 0)), 1e-9)

        measure(activity, tag, "AB", RESULT)
        assertEquals("C line: 1.00 | 1%", text(R.id.lbl_ratioRef))
        assertEquals("T line: 1.00 | 1%", text(R.id.lbl_ratioMeas))

        // The series and the correction factors come back at the next start; the open series is closed
        Host.start()
        assertEquals(0.5, Utils.corRef, 1e-9)
        assertEquals(1, Utils.allMeasurements.size)
        assertNotNull(Utils.allMeasurements[0].end)
    }

    @Test
    fun saveSeries() {
        activity.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("No measurement done yet.", toast())

        val tag = connectReader(app)
        measure(activity, tag, "AB", RESULT)
        assertNull(Utils.allMeasurements.last().end)
        activity.findViewById<Button>(R.id.btn_save).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Measurement series saved.", toast())
        assertNotNull(Utils.allMeasurements.last().end)
        val stored = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("allMeasurements", "")
        assertTrue(stored!!.contains("\"end\""))
    }

    @Test
    fun errorPaths() {
        // A read-only tag refuses the request
        app.newIntent(ReaderTag.discovered(ReaderTag.create(writable = false)))
        idle()
        activity.findViewById<Button>(R.id.btn_start).performClick()
        assertEquals("Communication not possible. Replace the device.", toast())
        assertEquals(Utils.Companion.State.IDLE, Utils.state)

        // Another NFC tag, with a single record, is no reply
        val other = NdefMessage(NdefRecord.createUri("https://example.org"))
        app.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(other)))
        assertEquals("Transmission error. Replace the device.", toast())

        val tag = connectReader(app)
        measure(activity, tag, "!!", "0")
        assertEquals("No measurement done yet.", toast())
        measure(activity, tag, "~~", "0")
        assertEquals("Transmission error.", toast())
        // 100 and 200 in one group spread too far
        measure(activity, tag, "AB", "001,002#002,002#001,001#061,061")
        assertEquals("Measurement inaccurate.", toast())
        // No values at all
        measure(activity, tag, "AB", "#")
        assertEquals("Measurement inaccurate.", toast())
        assertEquals("", text(R.id.lbl_ID))
        assertEquals(Utils.Companion.State.IDLE, Utils.state)
        assertEquals(0, Utils.allMeasurements.size)
    }
}
