/*
 * Runs one screen that talks to a reader band over NFC, turns the number lists it sends back into
 * measurements, and keeps measurement series and two correction factors in shared preferences. Tag
 * intents arrive through foreground dispatch in onNewIntent, and three countdown timers read the
 * tag again when a reply is due; both paths end in process. process is a state machine on the
 * shared Utils.state: IDLE moves to STARTUP, MEASURE moves to DISPLAY, and DISPLAY hands the data
 * to displayLFIA. Most failure paths go through resetLFIA, which cancels every timer, clears the
 * views and returns to IDLE.
 */
package de.solrafen.lfanfcreader

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Typeface
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MainActivity : AppCompatActivity() {

    private var nfcAdapter : NfcAdapter? = null
    private lateinit var nfcPendingIntent: PendingIntent
    /**
     * Lazy because an activity has no usable context while its fields are initialised; the first
     * access happens in onCreate.
     */
    private val sharedPrefs by lazy {
        this.getSharedPreferences("SETTINGS", MODE_PRIVATE)
    }
    /**
     * Series being filled by displayLFIA; saveMeasurement finishes it and replaces it with a
     * fresh, empty one.
     */
    private var curSeries : Utils.Companion.MeasurementSeries = Utils.Companion.MeasurementSeries()
    /**
     * Fires once, 2.5 s after entering STARTUP, and reads the tag directly so that process still
     * runs if no new intent arrives; a reply handled in STARTUP cancels it first.
     */
    private val timerSTARTUP = object : CountDownTimer(2500, 2500) {
        override fun onTick(millisUntilFinished: Long) {
            // Hier wird nichts gemacht
        }

        override fun onFinish() {
            process(Utils.readNdefTag())
        }
    }
    /**
     * Cancelled when process handles a reply in MEASURE; unlike the other two timers it is not
     * private.
     */
    val timerMEASUREstart: CountDownTimer = object : CountDownTimer(1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            process(Utils.readNdefTag())
        }
    }

    /**
     * Started on entering DISPLAY; after 2.5 s it reads the tag and lets process handle the result
     * in DISPLAY.
     */
    private val timerMEASUREend = object : CountDownTimer(2500, 2500) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            process(Utils.readNdefTag())
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Null on devices without NFC; later calls use ?. so the screen still opens.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // Überprüfe NFC-Unterstützung (ob vorhanden und eingeschaltet)
        if (nfcAdapter == null) {
            // Dialogs do not block, so onCreate carries on setting up the tabs while one is shown.
            AlertDialog.Builder(this).apply {
                setTitle(R.string.NFCsupport)
                setMessage(R.string.yourDeviceDoesNotSupportNfc)
                setPositiveButton(R.string.closeApp){_,_ -> finish() }
            }.create().show()
        } else if (!nfcAdapter!!.isEnabled) {
            AlertDialog.Builder(this).apply {
                setTitle(R.string.NFCsupport)
                setMessage(R.string.nfcIsSupportedButNotActivatedInSettings)
                setPositiveButton(R.string.activateNFC) { _, _ -> startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
                setNegativeButton(R.string.closeApp){_,_ ->
                    finish() }
            }.create().show()
        }

        // Intent für NFC-Zugriff (auslesen)
        nfcPendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        // The pager gets one page per tab, so the tab count in the layout decides how many
        // fragments the adapter serves.
        val adapter = MyAdapter(supportFragmentManager, findViewById<TabLayout>(R.id.TopTabLayout).tabCount)
        findViewById<ViewPager>(R.id.TopViewPager).adapter = adapter
        findViewById<ViewPager>(R.id.TopViewPager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.TopTabLayout))
        )
        findViewById<TabLayout>(R.id.TopTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<ViewPager>(R.id.TopViewPager).currentItem = tab.position
                // The chosen tab is stored so that the next onCreate reopens the same page.
                sharedPrefs.edit().putInt("tab", tab.position).apply()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Keeps up to three pages on each side alive, so switching tabs does not rebuild them.
        findViewById<ViewPager>(R.id.TopViewPager).offscreenPageLimit = 3
        findViewById<TabLayout>(R.id.TopTabLayout).getTabAt(sharedPrefs.getInt("tab", 0))?.select()
        findViewById<ViewPager>(R.id.TopViewPager).currentItem = sharedPrefs.getInt("tab", 0)
        preferences2measurement()
        // A stored series with no end was never finished; it is adopted and saved, which finishes
        // it, stores it and starts a new empty series.
        if (Utils.allMeasurements.size > 0) {
            val lastSeries = Utils.allMeasurements.last()
            if (lastSeries.end == null) {
                curSeries = lastSeries
                saveMeasurement()
            }
        }
        // Whatever state was left in Utils, a new screen starts from IDLE.
        Utils.state = Utils.Companion.State.IDLE
    }

    override fun onResume() {
        super.onResume()
        // With SINGLE_TOP, tag intents are delivered to this running instance through onNewIntent
        // instead of starting a new activity; FLAG_MUTABLE lets the system add the tag extras to
        // the intent.
        nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch may only be active while the activity is resumed, so it is turned
        // off before pausing.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending read must not reach the tag or this screen's views once it is gone.
        timerSTARTUP.cancel()
        timerMEASUREstart.cancel()
        timerMEASUREend.cancel()
        saveMeasurement()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let{
            // The tag is stored in Utils first, so the timers' later readNdefTag calls use this
            // tag.
            Utils.updateTag(it)
            process(Utils.readNdefIntent(it))
        }
    }

    /**
     * SharedPreferences has no double type, so each factor is stored as its raw long bits, which
     * return the exact value.
     */
    fun measurement2preferences() {
        val prefsEditor = sharedPrefs.edit()
        val json = Gson().toJson(Utils.allMeasurements)
        prefsEditor.putString("allMeasurements", json)
        prefsEditor.putLong("corMeas", Utils.corMeas.toRawBits())
        prefsEditor.putLong("corRef", Utils.corRef.toRawBits())
        prefsEditor.apply()
    }

    private fun preferences2measurement() {
        val json = sharedPrefs.getString("allMeasurements", "")
        val corMeas = sharedPrefs.getLong("corMeas", 1.0.toRawBits())
        val corRef = sharedPrefs.getLong("corRef", 1.0.toRawBits())
        // Nothing stored yet, or an empty string, gives an empty list instead of a Gson parse.
        Utils.allMeasurements = if (json == null || json.isEmpty()) {
            ArrayList()
        } else {
            // The TypeToken carries the generic element type, which erasure would otherwise lose,
            // so Gson builds MeasurementSeries objects.
            val type = object : TypeToken<ArrayList<Utils.Companion.MeasurementSeries>>() {}.type
            Gson().fromJson(json, type)
        }
        Utils.corMeas = Double.fromBits(corMeas)
        Utils.corRef = Double.fromBits(corRef)
    }

    private fun saveMeasurement() {
        // An empty series is never stored, and curSeries stays as it is.
        if (curSeries.length > 0) {
            // The series is taken out before finishMeasurement changes it and appended afterwards,
            // so whether or not it was listed it ends up as the last entry.
            Utils.allMeasurements.remove(curSeries)
            curSeries.finishMeasurement()
            Utils.allMeasurements.add(curSeries)
            measurement2preferences()
            curSeries = Utils.Companion.MeasurementSeries()
        }
    }

    /**
     * Shows a confirmation; cancelling leaves curSeries open so that later measurements still join
     * it.
     */
    fun saveMeasurementDialog() {
        if (curSeries.length > 0) {
            try {
                AlertDialog.Builder(this).apply {
                    setTitle(getString(R.string.saveSeries) + "?")

                    setPositiveButton(R.string.save) { _, _ ->
                        saveMeasurement()
                        Toast.makeText(this@MainActivity, R.string.measurementSeriesSaved, Toast.LENGTH_SHORT).show()
                    }
                    setNegativeButton(R.string.cancel) { _, _ -> }
                }.create().show()
            } catch (e: Exception) {
                // If the dialog cannot be shown, the series is saved without asking.
                saveMeasurement()
            }
        } else {
            Toast.makeText(this, R.string.noMeasurementDoneYet, Toast.LENGTH_SHORT).show()
        }
    }

    fun process(payload: String?) {
        // Payloads of 13 characters or fewer, or null, count as a transmission error.
        if (payload != null && payload.length > 13) {
            // NFC Daten Parsen und in id1 (ASCII) speichern.
            // Die Zahlen werden in der Liste numb abgespeichert.
            val pl = payload.drop(1).dropLast(1)
            // For a payload "[5, 65, 66, 1]" the brackets are stripped, giving "5, 65, 66, 1" and
            // the list ["5", "65", "66", "1"].
            val numb = pl.split(", ")
            fun codeToChar(s: String): Char = s.toInt().toChar()
            // The second and third numbers become characters, so 65 and 66 give id1 "AB"; the
            // first number is skipped.
            val id1 : String = codeToChar(numb[1]).toString() + codeToChar(numb[2]).toString()

            // Zustandsautomat der NFC-Kommunikation
            when (Utils.state) {
                // INIT never waits for a reply; any payload resets and leaves the machine in IDLE.
                Utils.Companion.State.INIT -> {
                    Toast.makeText(this, "[INIT]", Toast.LENGTH_SHORT).show()

                    resetLFIA()
                }
                Utils.Companion.State.IDLE -> {
                    // Only "~~" starts the reader; the current series is saved first, so the next
                    // measurements begin a new series.
                    if (id1 == "~~") {
                        Toast.makeText(this, R.string.startingReader, Toast.LENGTH_SHORT).show()

                        resetLFIA()
                        Utils.state = Utils.Companion.State.STARTUP
                        saveMeasurement()

                        findViewById<Button>(R.id.btn_save).isClickable = false
                        findViewById<Button>(R.id.btn_start).isClickable = false
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        // The buttons stay unclickable and the progress bar visible until the
                        // STARTUP branch or resetLFIA restores them.
                        timerSTARTUP.start()
                    } else {
                        // In anderen Fällen Reader-Band neu starten
                        Toast.makeText(this, "[IDLE|else]", Toast.LENGTH_SHORT).show()

                        resetLFIA()
                    }
                }
                Utils.Companion.State.STARTUP -> {
                    // A reply has arrived, so the 2.5 s fallback read must not run process a
                    // second time.
                    timerSTARTUP.cancel()

                    when (id1) {
                        "~~" -> {
                            // A second "~~" in STARTUP means the reader did not start; the views
                            // are restored and the state returns to IDLE without resetLFIA, so the
                            // labels and strip keep their values.
                            findViewById<Button>(R.id.btn_save).isClickable = true
                            findViewById<Button>(R.id.btn_start).isClickable = true
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                            Toast.makeText(this, R.string.couldntStartReaderReplaceDevice, Toast.LENGTH_SHORT).show()


                            Utils.state = Utils.Companion.State.IDLE
                        }
                        "!!" -> {
                            findViewById<Button>(R.id.btn_save).isClickable = true
                            findViewById<Button>(R.id.btn_start).isClickable = true
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                            Toast.makeText(this, R.string.readerStartedSuccessfully, Toast.LENGTH_SHORT).show()

                            Utils.state = Utils.Companion.State.IDLE
                        }
                        else -> {
                            Toast.makeText(this, "[STARTUP|else]", Toast.LENGTH_SHORT).show()


                            resetLFIA()
                        }
                    }
                }
                Utils.Companion.State.MEASURE -> {
                    // Stops the 1 s fallback read before this reply is handled.
                    timerMEASUREstart.cancel()

                    if (id1 == "~~") {
                        Toast.makeText(this, R.string.measurementStartedSuccessfully, Toast.LENGTH_SHORT).show()

                        // DISPLAY is set before the timer starts, so its later read is parsed as
                        // measurement data.
                        Utils.state = Utils.Companion.State.DISPLAY
                        findViewById<Button>(R.id.btn_save).isClickable = false
                        findViewById<Button>(R.id.btn_start).isClickable = false
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        timerMEASUREend.start()
                    } else {
                        Toast.makeText(this, "[MEASURE|else]", Toast.LENGTH_SHORT).show()

                        resetLFIA()
                    }
                }
                Utils.Companion.State.DISPLAY -> {
                    // Any payload in DISPLAY ends the wait for data.
                    timerMEASUREend.cancel()

                    when (id1) {
                        "~~" -> {
                            Toast.makeText(
                                this,
                                R.string.transmissionError,
                                Toast.LENGTH_SHORT
                            ).show()

                            resetLFIA()
                        }
                        "!!" -> {
                            Toast.makeText(
                                this,
                                R.string.noMeasurementDoneYet,
                                Toast.LENGTH_SHORT
                            ).show()

                            resetLFIA()
                        }
                        else -> {
                            findViewById<Button>(R.id.btn_save).isClickable = true
                            findViewById<Button>(R.id.btn_start).isClickable = true
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            // Any id other than "~~" or "!!" is a measurement id; pl still holds
                            // the leading number and the two id codes, and displayLFIA drops them.
                            displayLFIA(pl, id1)

                            // Also runs after displayLFIA has reset on an inaccurate measurement;
                            // both leave IDLE.
                            Utils.state = Utils.Companion.State.IDLE
                        }
                    }
                }
            }
        } else {
            // In anderen Fällen Reader-Band neu starten
            Toast.makeText(this, R.string.transmissionErrorReplaceDevice, Toast.LENGTH_SHORT).show()

            // The short-payload branch resets from any state.
            resetLFIA()
        }
    }

    private fun resetLFIA() {
        // All three timers are cancelled so that no pending read re-enters process after the
        // reset.
        timerSTARTUP.cancel()
        timerMEASUREstart.cancel()
        timerMEASUREend.cancel()

        findViewById<TextView>(R.id.lbl_ID).text = ""
        findViewById<TextView>(R.id.lbl_ratioRef).text = ""
        findViewById<TextView>(R.id.lbl_ratioMeas).text = ""
        findViewById<Button>(R.id.btn_save).isClickable = true
        findViewById<Button>(R.id.btn_start).isClickable = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // Both fractions at 0.0 clear the drawn strip.
        findViewById<Rectangle>(R.id.strip).setColor(0.0, 0.0)
        Utils.state = Utils.Companion.State.IDLE
    }

    private fun displayLFIA(payload: String, id1: String) {
        // Werte an den Kommas trennen, die ersten drei verwerfen und an # (35) in Gruppen teilen
        val payloadADC = payload.split(", ").drop(3).joinToString()
        // Splitting at code 35 gives up to four groups: reference, reference W, measurement and
        // measurement W, in that order.
        val adcValues = payloadADC.split(", 35, ")
        // Listen mit einzelnen ASCII Strings werden im Anschluss in eine
        // Liste ganzer Zahlen umgewandelt; Einträge mit anderen Zeichen als
        // Ziffern werden übersprungen, die Ziffernfolge wird umgekehrt gelesen
        fun getIntegerFromBytes(byteValues: List<String>?): ArrayList<Int> {
            // Each entry must consist only of digit codes 48 to 57, otherwise the whole entry is
            // dropped; an empty group gives an empty list.
            val integerValues = ArrayList<Int>()
            if (byteValues != null) {
                for (i in byteValues.indices) {
                    val codes = byteValues[i].split(", ")
                    var curnum = ""
                    var cur = true
                    // The inner loop reuses the name i and shadows the outer index; it walks the
                    // codes of one entry.
                    for (i in codes.indices) {
                        val code = codes[i].toIntOrNull()
                        if (code != null && code in 48..57) {
                            curnum += code.toChar()
                        } else {
                            cur = false
                        }
                    }
                    if (cur) {
                        // Digits arrive lowest first: codes "51, 50, 49" build "321", which is
                        // reversed to 123.
                        integerValues.add(curnum.reversed().toInt())
                    }
                }
            }
            return integerValues
        }

        // Die vier ADC-Gruppen werden jeweils an , (44) in einzelne Werte geteilt
        val valuesADCref = getIntegerFromBytes(adcValues.getOrNull(0)?.split(", 44, "))
        val valuesADCrefW = getIntegerFromBytes(adcValues.getOrNull(1)?.split(", 44, "))
        val valuesADCmeas = getIntegerFromBytes(adcValues.getOrNull(2)?.split(", 44, "))
        val valuesADCmeasW = getIntegerFromBytes(adcValues.getOrNull(3)?.split(", 44, "))

        val curMeasurement = Utils.Companion.Measurement(valuesADCref,
            valuesADCrefW,valuesADCmeas, valuesADCmeasW, id1)

        // If the Measurement marks itself as incorrect, nothing is stored and the screen is reset.
        if (!curMeasurement.correct) {
            Toast.makeText(this, getString(R.string.measurementInaccurate), Toast.LENGTH_SHORT).show()

            resetLFIA()
        } else {
            if (Utils.calibrate) {
                // Calibration stores the reciprocals of the two ratios, for example 0.8 becomes
                // 1.25, persists them and skips the series and labels entirely.
                Utils.corMeas = 1/curMeasurement.adcVal.ratioMeas
                Utils.corRef = 1/curMeasurement.adcVal.ratioRef
                measurement2preferences()

                Toast.makeText(this, R.string.calibrationDone, Toast.LENGTH_SHORT).show()
                Utils.calibrate = false
            } else {
                Toast.makeText(this, R.string.updatedMeasurementValue, Toast.LENGTH_SHORT).show()

                fun ratio2percent(abs: Double): Int {
                    // Maps a ratio to 1 to 99 percent, truncated: 1.55 gives 0.55 / 1.1 * 100 =
                    // 50, 0.9 gives -9 and is raised to 1, 3.0 gives 181 and is capped at 99.
                    val percent = ((abs-1.0)/1.1*100).toInt()
                    return if (percent > 99) 99 else if (percent < 1) 1 else percent
                }
                // A measurement is only added if its id differs from the last one in the series,
                // so repeated reads of the same measurement update the labels without adding a
                // duplicate.
                if (curSeries.series.size == 0 || curMeasurement.id.id != curSeries.series.last().id.id) {
                    Utils.allMeasurements.remove(curSeries)
                    curSeries.addMeasurement(curMeasurement)
                    Utils.allMeasurements.add(curSeries)
                    measurement2preferences()
                }
                val percADCref = ratio2percent(curMeasurement.adcVal.ratioRef)
                val percADCmeas = ratio2percent(curMeasurement.adcVal.ratioMeas)
                // The labels show each ratio to two decimals with its clamped percentage.
                findViewById<TextView>(R.id.lbl_ID).text =  "ID: " + curMeasurement.id.id
                findViewById<TextView>(R.id.lbl_ratioRef).text =  "${getString(R.string.cLine)} " +
                        "${String.format("%.2f", curMeasurement.adcVal.ratioRef)} | ${percADCref}%"
                findViewById<TextView>(R.id.lbl_ratioMeas).text =  "${getString(R.string.tLine)} " +
                        "${String.format("%.2f", curMeasurement.adcVal.ratioMeas)} | ${percADCmeas}%"
                // Percentages of 1 to 99 give strip fractions of 0.01 to 0.99.
                findViewById<Rectangle>(R.id.strip).setColor(percADCref / 100.0, percADCmeas / 100.0)
                // If the measurement tab, index 1, is not open, its title gets asterisks and bold
                // text to mark a new value.
                if (findViewById<TabLayout>(R.id.TopTabLayout).selectedTabPosition != 1) {
                    findViewById<TabLayout>(R.id.TopTabLayout).getTabAt(1)?.text = "*" + getString(R.string.measurement) + "*"
                    // The bold label is found by walking TabLayout's child views: child 0 holds
                    // the tabs, its child 1 is the measurement tab, and that tab's child 1 is its
                    // text view.
                    val tabStrip = findViewById<TabLayout>(R.id.TopTabLayout).getChildAt(0) as ViewGroup
                    val tabLabel = (tabStrip.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
                    tabLabel.setTypeface(tabLabel.typeface, Typeface.BOLD)
                }
            }
        }
    }

}
