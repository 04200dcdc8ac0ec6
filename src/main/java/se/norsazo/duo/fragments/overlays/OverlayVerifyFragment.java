/*
 * Shows a confirmation overlay whose title, message and both button labels all come from the
 * fragment arguments, and reports the choice by posting an OverlayButtonClickedEvent on the
 * default EventBus. onCreate reads the arguments, and onCreateView inflates the layout and builds
 * the UI at once. The screen details supply only the ID and hasNext for the event, yet nothing is
 * shown or wired unless they were set before the view was created.
 */
package se.norsazo.duo.fragments.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent;

import timber.log.Timber;

public class OverlayVerifyFragment extends OverlayBaseFrag {

    private static final String LOG_TAG = OverlayVerifyFragment.class.getSimpleName();
    private static final String LOG_TAG_WEB = OverlayVerifyFragment.class.getSimpleName().concat(" | WEB");

    private String mTitle;
    private String mMessage;
    private String mApproveButton;
    private String mDeclineButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empty strings are the defaults when there are no arguments; each key present then
        // replaces its default.
        mTitle = "";
        mMessage = "";
        mApproveButton = "";
        mDeclineButton = "";


        Bundle args = this.getArguments();
        if( args != null)
        {
            mTitle = args.getString("title");
            mMessage = args.getString("message");
            mApproveButton = args.getString("approveButton");
            mDeclineButton = args.getString("declineButton");

            // The button labels are logged under the " | WEB" tag.
            Timber.tag(LOG_TAG_WEB).d("mApproveButton = " + mApproveButton + " : mDeclineButton = " + mDeclineButton);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_overlay_verify, container, false);

        mRootView = v.findViewById(R.id.frg_overlay_verify_main);

        // The UI is built straight away, so mScreenDetails must already be set here.
        initializeUI();

        return v;
    }

    // --------------------------------------------------------------------------------
    private void initializeUI() {
        if (!mViewInitialized) {
            mViewInitialized = true;

            // Without screen details even the title and message from the arguments are left unset.
            if (mScreenDetails != null) {

                TextView titleView = mRootView.findViewById(R.id.frg_overlay_verify_title);
                titleView.setText(mTitle);


                TextView messageView = mRootView.findViewById(R.id.frg_overlay_verify_message);
                messageView.setText(mMessage);

                Button negBtn = mRootView.findViewById(R.id.frg_overlay_verify_negative_btn);
                // Unlike the yes/no overlay, both button labels come from the arguments rather
                // than the layout.
                negBtn.setText(mDeclineButton);
                Button posBtn = mRootView.findViewById(R.id.frg_overlay_verify_positive_btn);
                posBtn.setText(mApproveButton);


                // Attach on click listener to negative button
                negBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View v) {
                        // ...alert EventBus with the negative result
                        OverlayButtonClickedEvent event = new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, 20);
                        // The event carries the screen's ID, its hasNext flag and a result code:
                        // 20 for decline, 10 for approve, matching the yes/no overlay.
                        EventBus.getDefault().post(event);
                    }
                });

                // Attach on click listener to positive button
                posBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ...alert EventBus with the positive result
                        OverlayButtonClickedEvent event = new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, 10);
                        EventBus.getDefault().post(event);
                    }
                });
            }
        }
    }


    // ////////////////////////////////////////////////////////////////////////////
    // //////////////  LIFECYCLE OVERRIDES ///////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        // No cleanup beyond the base class.
        super.onDestroy();
    }
}
