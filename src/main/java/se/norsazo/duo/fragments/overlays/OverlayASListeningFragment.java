/*
 * Shows an audio sync listening overlay with a single tappable cancel text built from an HTML
 * string resource. Tapping the text posts an OverlayButtonClickedEvent with
 * CLICK_TYPE_POSITIVE_ANSWER, tagged with the screen's ID and hasNext flag. As in the other
 * deferred overlays, the views are wired on the first global layout pass and the layout listener
 * then removes itself, so setDetails must run before that pass.
 */
package se.norsazo.duo.fragments.overlays;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent;

public class OverlayASListeningFragment extends OverlayBaseFrag {

    public OverlayASListeningFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_overlay_audio_sync_listen, container, false);
        mRootView = (ScrollView) v.findViewById(R.id.frg_overlay_as_listen_main);
        // Waits for the first layout so the screen details can arrive after onCreateView, then
        // unregisters so later layouts do nothing.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initializeUI();
                removeOnGlobalLayoutListener(v, this);
            }
        });

        return v;
    }

    private void initializeUI() {
        // Runs once per instance; if mScreenDetails is null, the cancel text keeps its layout
        // default and gets no listener.
        if (!mViewInitialized) {
            mViewInitialized = true;
            if (mScreenDetails != null) {

                TextView cancelView = (TextView) mRootView.findViewById(R.id.frg_overlay_as_listen_cancel);
                // Html.fromHtml turns markup in the string resource into styled text before it is
                // shown.
                cancelView.setText(Html.fromHtml(getString(R.string.overlay_audiosync_duo_listening_cancel)));

                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel text sends the positive answer type, so receivers handle this
                        // tap as the screen's positive action.
                        EventBus.getDefault().post(new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, OverlayButtonClickedEvent.CLICK_TYPE_POSITIVE_ANSWER));
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
