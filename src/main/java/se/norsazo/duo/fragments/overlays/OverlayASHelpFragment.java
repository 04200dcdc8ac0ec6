/*
 * Shows a help overlay with one dismiss button, which posts a CLICK_TYPE_CLOSE
 * OverlayButtonClickedEvent for the current OverlayScreen. The view is inflated in onCreateView
 * but wired up only on the first global layout pass, after which the listener removes itself. This
 * gives setDetails until that pass to supply the screen details.
 */
package se.norsazo.duo.fragments.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent;

public class OverlayASHelpFragment extends OverlayBaseFrag {

    public OverlayASHelpFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_overlay_audio_sync_help, container, false);
        mRootView = (ScrollView) v.findViewById(R.id.frg_overlay_as_help_main);

        // Removing the listener right after the first call keeps later layout passes from invoking
        // it again, while mViewInitialized also guards initializeUI.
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
        // Runs once per instance; without screen details the button is left without a click
        // listener.
        if (!mViewInitialized) {
            mViewInitialized = true;
            if (mScreenDetails != null) {
                Button dismissBtn = (Button) mRootView.findViewById(R.id.frg_overlay_as_help_default_btn);

                dismissBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissal is reported as a close rather than an answer, so receivers can
                        // tell it apart from the button answers.
                        EventBus.getDefault().post(new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, OverlayButtonClickedEvent.CLICK_TYPE_CLOSE));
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
