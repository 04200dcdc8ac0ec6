package se.norsazo.duo.web.fragments

import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.R
import se.norsazo.duo.enums.MenuState
import se.norsazo.duo.helpers.SysHelper
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge
import se.norsazo.duo.web.interfaces.IDuoComBridge
import timber.log.Timber

class HomeWebViewFragment : DuoWebViewFragment() {

    companion object {
        private val LOG_TAG = HomeWebViewFragment::class.java.simpleName
    }

    override fun buildDuoComBridge(): IDuoComBridge {
        return NonOverlayDuoComBridge(
            requireActivity().application,
            host = this,
            analyticsManager = analyticsManager
        )
    }



    /**
     * Clears error and loading state before reloading so the load bar and view-ready flag reflect
     * the new load.
     */
    private fun reloadCurrentUrl() {
        isNetworkErrorShowing = false
        (activity as? DuoMainActivity)?.hideFullScreenDialog()
        isFinishedLoading = false
        // Here this is always true, so every reload marks the view not ready until loading
        // finishes again.
        if (shouldTriggerViewReady()) {
            Timber.tag(LOG_TAG).d(" =====================   SETTING VIEW READY TO FALSE")
            isViewReady = false
        }
        initializeLoadBar(rootView?.findViewById(R.id.loadBarCover), loaderText)
        webView?.reload()
    }

    private val loaderText: String
        get() = resources.getString(R.string.web_loadbar_cover_text)

    override fun onResume() {
        // Reload the HomeView if the app is in the same state as it was when it was paused
        // We want to make sure the app isn't restoring or currently loading anything

        val activity = (activity as? DuoMainActivity) ?: run {
            super.onResume()
            return
        }
        // All conditions must hold: the home screen, a finished load, reload allowed, screen on at
        // stop, no mic permission request, no non-cancelable dialog, and network available.
        val canReloadHomeView = activity.menuState == MenuState.DUO_HOME_SCREEN
                && isFinishedLoading
                && shouldAllowReloadOnResume
                && wasScreenOnWhenStopped
                && !activity.isDuoRequestingMicPermission
                && !activity.isNonCancelableDialogShowing
                && SysHelper.isOnline(activity)
        if (canReloadHomeView) {
            Timber.tag(LOG_TAG).d("Reloading on resume")
            reloadCurrentUrl()
        }
        // Called after the reload check so the base class sees the reload state already set.
        super.onResume()
    }

    override fun shouldTriggerViewReady(): Boolean = true

}
