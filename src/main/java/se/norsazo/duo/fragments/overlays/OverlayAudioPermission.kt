/*
 * Inflates an overlay screen with two controls, each of which reports a tap by posting an
 * OverlayButtonClickedEvent on the default EventBus. Each event carries the current screen's id,
 * its hasNext flag and a per-button code. The fragment takes no other action itself; subscribers
 * on the bus decide what follows.
 */
package se.norsazo.duo.fragments.overlays

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.R
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent

class OverlayAudioPermission : OverlayBaseFrag() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val myView = inflater.inflate(R.layout.fragment_overlay_audio_permission, container, false)
        mRootView = myView.findViewById<View>(R.id.frg_overlay_audio_permission) as ScrollView
        mRootView.clipToOutline = true

        val btn_settings = mRootView.findViewById<Button>(R.id.go_to_settings)!!
        // mScreenDetails is read only when the button is tapped, so it must be set by then, or the
        // !! throws.
        btn_settings.setOnClickListener {EventBus.getDefault().post(
            OverlayButtonClickedEvent(
                mScreenDetails!!.id,
                mScreenDetails!!.hasNext,
                10
            )
        ) }


        // Cancel is looked up as a TextView, so a Button or any other TextView subclass in the
        // layout also works. It posts code 30 where the settings button posts 10.
        val btn_cancel = mRootView.findViewById<TextView>(R.id.cancel)!!
        btn_cancel.setOnClickListener {EventBus.getDefault().post(
            OverlayButtonClickedEvent(
                mScreenDetails!!.id,
                mScreenDetails!!.hasNext,
                30
            )
        ) }


        return myView
    }
}
