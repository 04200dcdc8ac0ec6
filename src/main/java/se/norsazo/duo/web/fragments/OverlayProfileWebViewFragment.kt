/*
 * Shows the profile web app inside an overlay, connected through an overlay bridge, and tells the
 * web app that it runs in a modal. The load bar is hidden, and the app is reported loaded straight
 * away instead of after loading progress. The root layout gets a rounded background that clips its
 * content, and the status bar colour is not used.
 */
package se.norsazo.duo.web.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import se.norsazo.duo.R
import se.norsazo.duo.fragments.overlays.OverlayFragment
import se.norsazo.duo.helpers.DuoComInitHelper
import se.norsazo.duo.helpers.overlay.OverlayScreen
import se.norsazo.duo.web.duocom.OverlayDuoComBridge
import se.norsazo.duo.web.interfaces.IDuoComBridge

class OverlayProfileWebViewFragment : ProfileWebViewFragment(), OverlayFragment {

    private var overlayScreenDetails: OverlayScreen? = null

    override fun buildDuoComBridge(): IDuoComBridge {
        return OverlayDuoComBridge(
            requireActivity().application,
            overlayHost = this,
            analyticsManager = analyticsManager
        )
    }

    /**
     * Always reports true, without running any warning here.
     */
    override fun onWarnAndCheckForPermissionToClose(): Boolean = true

    override fun setDetails(od: OverlayScreen) {
        overlayScreenDetails = od
    }

    override fun getAppInitHelper(): DuoComInitHelper = super.getAppInitHelper()
            .put("inModal", true)

    /**
     * Replaces the parent's load bar: the cover is hidden and loading counts as complete at once.
     */
    override fun initializeLoadBar(percentLayout: View?, loaderText: String?) {
        percentLayout?.visibility = View.GONE
        onAppLoadedComplete()
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        val layout = view
            .findViewById<RelativeLayout>(R.id.fragWebViewRoot)!!
            .apply {
                background = ResourcesCompat.getDrawable(
                    this@OverlayProfileWebViewFragment.resources, R.drawable.custom_rounded_dialog_background, null
                )
                // Clips the content to the rounded background's outline so the web view corners
                // match.
                clipToOutline = true
            }
        mMainView = view
        rootView = layout
        // The placeholder is returned, while the full view and the rounded layout are kept in
        // mMainView and rootView.
        return view.findViewById<View>(R.id.webview_placeholder)!!
    }

    override fun shouldUseStatusBarColor(): Boolean = false

}
