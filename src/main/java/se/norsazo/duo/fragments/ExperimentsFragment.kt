/*
 * Lists the active experiments from AbiskoManager in a ListView, one row per experiment with its
 * id and current variant. The list is read once, when the view is created.
 */
package se.norsazo.duo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import se.norsazo.duo.R
import se.norsazo.duo.abisko.AbiskoManager
import se.norsazo.duo.abisko.Experiment

/**
 * Settings sub view (developer options) listing the running experiments and their variants.
 */
class ExperimentsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mMainView = inflater.inflate(R.layout.fragment_experiments, container, false)
        // Inactive experiments are dropped here, so they never reach the adapter.
        val experiments = AbiskoManager.getInstance().experiments.filter { it.isActive }
        mMainView!!.findViewById<ListView>(R.id.frg_experiments_listview)!!.adapter =
            object : ArrayAdapter<Experiment>(requireContext(), R.layout.experiments_item, experiments) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses a recycled row when the ListView offers one; otherwise inflates
                    // experiments_item with the fragment's inflater.
                    val row = convertView ?: inflater.inflate(R.layout.experiments_item, parent, false)
                    // The filter above reads isActive on every element, so the list holds no nulls
                    // and getItem is non-null.
                    val experiment = getItem(position)!!
                    row.findViewById<TextView>(R.id.experiment_title)!!.text = experiment.experimentId
                    row.findViewById<TextView>(R.id.experiment_current_variant)!!.text = experiment.variantId
                    return row
                }
            }
        return mMainView
    }
}
