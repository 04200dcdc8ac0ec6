/*
 * Shows an overlay layout with a single cancel button that posts an OverlayButtonClickedEvent on
 * the default EventBus, with the screen's id, hasNext flag and code 10.
 */
package se.norsazo.duo.fragments.overlays

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.R
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent

class OverlayAudioSync : OverlayBaseFrag() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val myView = inflater.inflate(R.layout.fragment_overlay_audio_sync_listening, container, false)
        // The cast expects this id to name a ScrollView in the inflated layout; any other view
        // type throws ClassCastException.
        mRootView = myView.findViewById<View>(R.id.frg_overlay_audio_sync_listening_main) as ScrollView
        mRootView.clipToOutline = true



        val btn_cancel = mRootView.findViewById<Button>(R.id.cancel)!!
        // mScreenDetails is dereferenced at click time rather than at creation, so a tap before it
        // is set throws.
        btn_cancel.setOnClickListener {EventBus.getDefault().post(
                OverlayButtonClickedEvent(
                        mScreenDetails!!.id,
                        mScreenDetails!!.hasNext,
                        10
                )
        ) }


        return myView
    }


}
