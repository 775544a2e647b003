/*
 * Builds the measurement screen and gates every measuring action on the shared Utils.state, so
 * actions run only while it is IDLE. Updating and starting both clear the strip and the three
 * labels first. An update sets DISPLAY and hands the tag read to MainActivity.process. A new
 * measurement writes a fixed payload to the tag and, only if that succeeds, starts the activity's
 * timer, switches to MEASURE, blocks both buttons and shows the progress bar. Calibrating sets a
 * Utils flag and then runs the new-measurement path, and onResume restyles the activity's second
 * tab.
 */
package de.solrafen.lfanfcreader

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout

class MessFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mess, container, false)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        // The bar stays hidden until a new measurement has started successfully.
        progressBar.visibility = View.GONE

        fun updateMeasurement() {
            if (Utils.state == Utils.Companion.State.IDLE) {
                view.findViewById<Rectangle>(R.id.strip).setColor(0.0, 0.0)
                view.findViewById<TextView>(R.id.lbl_ID).text = ""
                view.findViewById<TextView>(R.id.lbl_ratioRef).text = ""
                view.findViewById<TextView>(R.id.lbl_ratioMeas).text = ""
                // The state is set before process is called, so a second update or start is
                // refused while the read result is handled.
                Utils.state = Utils.Companion.State.DISPLAY
                (activity as MainActivity).process(Utils.readNdefTag())
            } else {
                Toast.makeText(context, R.string.cantUpdateMeasurementValue, Toast.LENGTH_SHORT).show()
            }
        }

        fun newMeasurement() {
            if (Utils.state == Utils.Companion.State.IDLE) {
                view.findViewById<Rectangle>(R.id.strip).setColor(0.0, 0.0)
                view.findViewById<TextView>(R.id.lbl_ID).text = ""
                view.findViewById<TextView>(R.id.lbl_ratioRef).text = ""
                view.findViewById<TextView>(R.id.lbl_ratioMeas).text = ""
                // If the write fails, the state stays IDLE and the cleared labels stay empty; only
                // the toast tells the user.
                if (Utils.writeNdefTag("0#0#0#0", "!!")) {
                    (activity as MainActivity).timerMEASUREstart.start()
                    Utils.state = Utils.Companion.State.MEASURE
                    // Blocking the buttons stops btn_start from calling newMeasurement again while
                    // in MEASURE.
                    view.findViewById<Button>(R.id.btn_save).isClickable = false
                    view.findViewById<Button>(R.id.btn_start).isClickable = false
                    view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                } else {
                    Toast.makeText(context, R.string.communicationNotPossibleReplaceDevice, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, R.string.measurementCantStart, Toast.LENGTH_SHORT).show()
            }
        }

        // Unlike the other actions, saving has no state check and can be reached from btn_save in
        // any state.
        fun saveSeries() {
            (activity as MainActivity).saveMeasurementDialog()
        }

        fun calibrate() {
            // The flag is set before newMeasurement runs its own IDLE check and tag write.
            Utils.calibrate = true
            newMeasurement()
        }

        view.findViewById<Rectangle>(R.id.strip).setOnClickListener {
            // Outside IDLE, a tap on the strip is ignored without any feedback.
            if (Utils.state == Utils.Companion.State.IDLE) {
                // "which" is the index of the chosen list item
                val dialogClickListener = DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        // These indices follow the order of the item array passed to setItems, so
                        // both lists must be changed together.
                        0 -> updateMeasurement()
                        1 -> newMeasurement()
                        2 -> saveSeries()
                        3 ->
                            calibrate()
                    }
                }

                val dialogBuilder = AlertDialog.Builder(context)
                dialogBuilder.setTitle(getString(R.string.measurement))
                dialogBuilder.setItems(
                    arrayOf(
                        getString(R.string.update),
                        getString(R.string.newMeasurement),
                        getString(R.string.saveSeries),
                        getString(R.string.calibrate)
                    ), dialogClickListener
                )
                dialogBuilder.create().show()
            }
        }

        view.findViewById<Button>(R.id.btn_save).setOnClickListener { saveSeries() }
        view.findViewById<Button>(R.id.btn_start).setOnClickListener { newMeasurement() }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Index 1 is the second tab, which this fragment relabels as the measurement tab.
        val tab = (activity as MainActivity).findViewById<TabLayout>(R.id.TopTabLayout).getTabAt(1)
        tab?.setText(R.string.measurement)
        // The casts rely on TabLayout's internal hierarchy, with the tab strip as child 0 and the
        // text view as child 1 of each tab view; a different layout throws ClassCastException.
        val tabStrip = ((activity as MainActivity).findViewById<TabLayout>(R.id.TopTabLayout))
            .getChildAt(0) as ViewGroup
        val tabView = tabStrip.getChildAt(1) as LinearLayout
        val tabTextView = tabView.getChildAt(1) as TextView
        // Passing the current typeface with NORMAL keeps the font family and drops bold or italic
        // styling.
        tabTextView.setTypeface(tabTextView.typeface, Typeface.NORMAL)
    }
}
