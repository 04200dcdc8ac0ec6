/*
 * Shows an overlay asking the user to log in, with a fixed title and a negative and a positive
 * button. Each button posts an OverlayButtonClickedEvent carrying the screen ID and hasNext flag
 * from the OverlayScreen given through setDetails. Unlike the other overlays, it builds its UI
 * directly in onCreateView instead of waiting for the first layout pass, so setDetails must be
 * called before the view is created or the buttons get no listeners.
 */
package se.norsazo.duo.fragments.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent;

public class LoginRequiredFragment extends OverlayBaseFrag {

    private String mParentAppName;
    public LoginRequiredFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty when no arguments bundle was supplied; if the bundle lacks the key,
        // getString returns null.
        mParentAppName = "";
        if (getArguments() != null)
            mParentAppName = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_overlay_login_required, container, false);
        // The inherited field is typed ScrollView, so this view in the layout must be a
        // ScrollView.
        mRootView = v.findViewById(R.id.frg_overlay_login_required_main);
        mRootView.setClipToOutline(true);

        initializeUI();

        return v;
    }

    private void initializeUI() {
        // The flag is reset only in onCreate, so this runs once per instance; if mScreenDetails is
        // still null at that point, the flag is set anyway and the buttons stay unwired.
        if (!mViewInitialized) {
            mViewInitialized = true;
            if (mScreenDetails != null) {
                ConstraintLayout mainWrapper = mRootView.findViewById(R.id.frg_overlay_login_required_mainwrapper);
                mainWrapper.setClipToOutline(true);
                TextView titleView = mRootView.findViewById(R.id.frg_overlay_login_required_title);

                // The title is a fixed literal and is not taken from the arguments or the screen
                // details.
                String titleText = "Logga in för att fortsätta";

                titleView.setText(titleText);

                Button negativeButton = mRootView.findViewById(R.id.frg_overlay_login_required_negative_btn);
                Button positiveButton = mRootView.findViewById(R.id.frg_overlay_login_required_positive_btn);

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The screen ID and hasNext are read when the click happens, not when the
                        // listener is attached.
                        EventBus.getDefault().post(new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, OverlayButtonClickedEvent.CLICK_TYPE_NEGATIVE_ANSWER));
                    }
                });

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
