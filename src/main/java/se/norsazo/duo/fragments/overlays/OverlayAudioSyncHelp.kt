/*
 * Builds a help overlay whose content is filled in only after the first layout pass. onCreateView
 * inflates the layout and registers a one-shot global layout listener, which calls initializeUI
 * and then unregisters itself. initializeUI, guarded by mViewInitialized, puts a four-item
 * bulleted list from string resources into a TextView. It also wires the cancel button to post an
 * OverlayButtonClickedEvent with code 40 on the default EventBus.
 */
package se.norsazo.duo.fragments.overlays

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.R
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent

class OverlayAudioSyncHelp : OverlayBaseFrag() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val myView = inflater.inflate(R.layout.fragment_overlay_audio_sync_listening_help, container, false)
        mRootView = myView.findViewById<View>(R.id.frg_overlay_audio_sync_listening_help) as ScrollView
        mRootView.clipToOutline = true
        // Setup is deferred to the first global layout, which fires after the inflated views have
        // been measured and laid out.
        myView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                initializeUI()
                // Unregistering stops later layout passes from calling initializeUI again; the
                // flag inside initializeUI also blocks repeats.
                removeOnGlobalLayoutListener(myView, this)
            }
        })
        return myView
    }



    private fun initializeUI() {
        if (!mViewInitialized) {
            // The flag is set before the null check, so if mScreenDetails is still null at the
            // first layout, the list and the cancel listener are never set up for this view.
            mViewInitialized = true
            if (mScreenDetails!= null) {
                // Setup Bullet list
                val bullet_1 = getString(se.norsazo.duo.R.string.overlay_audiosync_listening_instructions_list_mic)
                val bullet_2 = getString(se.norsazo.duo.R.string.overlay_audiosync_listening_instructions_list_wait)
                val bullet_3 = getString(se.norsazo.duo.R.string.overlay_audiosync_listening_instructions_list_noise)
                val bullet_4 = getString(se.norsazo.duo.R.string.overlay_audiosync_listening_instructions_list_volume)

                // BulletSpan is a paragraph style, so a trailing newline on the first three items
                // makes each item its own bulleted paragraph. The last item needs no newline
                // because it ends the text. 10 is the gap width in pixels between the bullet and
                // the text.
                val span = SpannableStringBuilder()
                        .append(bullet_1 + "\n", BulletSpan(10), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        .append(bullet_2 + "\n", BulletSpan(10), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        .append(bullet_3 + "\n", BulletSpan(10), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        .append(bullet_4, BulletSpan(10), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                val bullet_list = mRootView.findViewById<TextView>(R.id.bullet_list)!!
                bullet_list.text = span

                val cancel_button = mRootView.findViewById<Button>(R.id.cancel)!!
                // Code 40 is passed where the other overlays use 10 or 30.
                cancel_button.setOnClickListener {EventBus.getDefault().post(
                        OverlayButtonClickedEvent(
                                mScreenDetails!!.id,
                                mScreenDetails!!.hasNext,
                                40
                        )
                ) }

            }
        }
    }

}
