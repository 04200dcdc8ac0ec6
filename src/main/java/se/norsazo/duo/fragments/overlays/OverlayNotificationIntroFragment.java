/*
 * Inflates the overlay and wires its two buttons once. A click posts an OverlayButtonClickedEvent
 * with the screen's ID, its hasNext flag and the click type.
 */
package se.norsazo.duo.fragments.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent;

/**
 * Overlay introducing notifications: OK answers positive, "change" answers negative.
 */
public class OverlayNotificationIntroFragment extends OverlayBaseFrag {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_overlay_notifcation_intro, container, false);
        // mRootView is the inner container, not the inflated root, and initializeUI looks up the
        // buttons inside it.
        mRootView = v.findViewById(R.id.frg_overlay_notification_intro_main);
        initializeUI();
        return v;
    }

    private void initializeUI() {
        // Wires the buttons at most once per instance; if mScreenDetails is null at this point,
        // they stay without listeners.
        if (!mViewInitialized && mScreenDetails != null) {
            mViewInitialized = true;
            Button okBtn = mRootView.findViewById(R.id.frg_overlay_notification_intro_positive_btn);
            Button changeBtn = mRootView.findViewById(R.id.frg_overlay_notification_intro_change_btn);
            okBtn.setOnClickListener(v -> post(OverlayButtonClickedEvent.CLICK_TYPE_POSITIVE_ANSWER));
            changeBtn.setOnClickListener(v -> post(OverlayButtonClickedEvent.CLICK_TYPE_NEGATIVE_ANSWER));
        }
    }

    private void post(int clickType) {
        // mScreenDetails is read at click time, so the event carries its values as they are then.
        EventBus.getDefault().post(new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, clickType));
    }
}
