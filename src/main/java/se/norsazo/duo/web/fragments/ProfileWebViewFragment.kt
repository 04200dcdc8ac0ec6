/*
 * Profile web view fragment that handles the back button itself and counts the first load as done
 * from creation. It connects through a non-overlay bridge and does not trigger view ready.
 */
package se.norsazo.duo.web.fragments

import android.os.Bundle
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge
import se.norsazo.duo.web.interfaces.IDuoComBridge

open class ProfileWebViewFragment : DuoWebViewFragment() {

    override val isHandlingAndroidBackButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, so the first load counts as completed from the start.
        isFirstLoadCompleted = true
    }

    override fun buildDuoComBridge(): IDuoComBridge {
        return NonOverlayDuoComBridge(
            requireActivity().application,
            host = this,
            analyticsManager = analyticsManager
        )
    }

    override fun shouldTriggerViewReady(): Boolean = false

}
