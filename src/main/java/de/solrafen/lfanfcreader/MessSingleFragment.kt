package de.solrafen.lfanfcreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson

/**
 * A row of the series screen for one measurement: ID, time, both ratios and the number of samples.
 */
class MessSingleFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mess_single, container, false)
        val measurement = Gson().fromJson(requireArguments().getString("data"), Utils.Companion.Measurement::class.java)
        view.findViewById<TextView>(R.id.tv_msi_id).text = "ID: " + measurement.id.id
        view.findViewById<TextView>(R.id.tv_msi_time).text = Utils.dateToString(measurement.time)
        view.findViewById<TextView>(R.id.tv_msi_ratios).text = "${getString(R.string.cLine)} " +
                "${String.format("%.2f", measurement.adcVal.ratioRef)} | ${getString(R.string.tLine)} " +
                String.format("%.2f", measurement.adcVal.ratioMeas)
        view.findViewById<TextView>(R.id.tv_msi_samples).text = "${getString(R.string.samples)} ${measurement.numbers}"
        return view
    }

    companion object {
        fun newInstance(measurement: Utils.Companion.Measurement) = MessSingleFragment().apply {
            arguments = Bundle().apply { putString("data", Gson().toJson(measurement)) }
        }
    }
}
