/*
 * Shows the measurement series from Utils.allMeasurements as a count and a list of
 * MessSeriesFragment rows. reload rebuilds both, runs on every onResume and from the reload
 * button, and the button also shows a toast. The root view is kept in a field because reload runs
 * after onCreateView, which must already have set it.
 */
package de.solrafen.lfanfcreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment

class HistoryFragment : Fragment() {

    private lateinit var thisView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        thisView = inflater.inflate(R.layout.fragment_history, container, false)

        val reloadButton: Button = thisView.findViewById(R.id.btn_hf_reload)
        reloadButton.setOnClickListener{
            reload()
            Toast.makeText(getContext(), R.string.measurementSeriesUpdated, Toast.LENGTH_SHORT).show()
        }

        return thisView
    }

    private fun reload(){
        val countField: TextView = thisView.findViewById(R.id.tv_hf_count)
        // The count is the number of series; with three stored it shows 3.
        countField.text = Utils.allMeasurements.size.toString()

        val messSeriesList: LinearLayout = thisView.findViewById(R.id.ll_hf_series)
        // Clears the old rows and their fragments first; otherwise every reload would append a
        // second copy of each series, and the manager would restore the old ones.
        activity?.supportFragmentManager?.let { fm -> fm.fragments.filter { it.id == R.id.ll_hf_series }.forEach { fm.beginTransaction().remove(it).commit() } }
        messSeriesList.removeAllViews()

        // newest series first
        for(i: Int in Utils.allMeasurements.size - 1 downTo 0){
            // With three series, i runs 2, 1, 0. Each add is its own transaction, and commit runs
            // later, so the rows appear after reload returns.
            activity?.supportFragmentManager?.beginTransaction()?.add(R.id.ll_hf_series, MessSeriesFragment.newInstance(Utils.allMeasurements[i]))?.commit()
        }
    }

    /**
     * Reloading here picks up series added while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        reload()
    }
}
