/*
 * Fills its container with views parsed from the terms and records their version as agreed each
 * time the view is created.
 */
package se.norsazo.duo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import se.norsazo.duo.R
import se.norsazo.duo.helpers.SharedUserPrefs
import se.norsazo.duo.helpers.TermsHelpers

/**
 * Settings sub view with the Duo terms from the app's asset; showing them counts as reading the
 * current version.
 */
class DuoTermsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mMainView = inflater.inflate(R.layout.fragment_terms_duo, container, false)
        val contentContainer = mMainView!!.findViewById<LinearLayout>(R.id.frg_duo_terms_content_container)!!
        TermsHelpers.initializeDuoTerms()
        // If duoTerms is still null at this point, the container stays empty and no agreed version
        // is stored.
        TermsHelpers.duoTerms?.let { terms ->
            terms.parseViewsFromElements().forEach { contentContainer.addView(it) }
            // Recorded on every view creation, overwriting any earlier version.
            SharedUserPrefs.getInstance().setDuoTermsAgreedVersion(terms.version)
        }
        return mMainView
    }
}
