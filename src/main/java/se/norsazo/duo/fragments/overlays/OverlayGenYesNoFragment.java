/*
 * Shows a yes/no confirmation overlay whose heading asks about leaving the named app, and reports
 * the choice by posting an OverlayButtonClickedEvent on the default EventBus. onCreate reads the
 * app name from the arguments, and onCreateView inflates the layout and builds the UI at once. The
 * buttons get listeners only when screen details were set before the view was created; listeners
 * on the bus decide what follows.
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

public class OverlayGenYesNoFragment extends OverlayBaseFrag {

    private String mParentAppName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The name is empty when there are no arguments; otherwise it is the "title" argument.
        this.mParentAppName = "";
        Bundle args = this.getArguments();

        if( args != null)
        {
            this.mParentAppName = args.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_overlay_general_yes_no, container, false);

        mRootView = v.findViewById(R.id.frg_overlay_gen_yes_no_main);

        // The UI is built straight away rather than after layout, so mScreenDetails must already
        // be set at this point.
        initializeUI();

        return v;
    }

    // --------------------------------------------------------------------------------
    private void initializeUI() {
        if (!mViewInitialized) {
            mViewInitialized = true;

            // Without screen details there is no heading and neither button has a listener, so the
            // overlay cannot report a choice.
            if (mScreenDetails != null) {

                TextView headingView = mRootView.findViewById(R.id.frg_overlay_gen_yes_no_title);
                String heading = getString(R.string.dlg_msg_confirm_leave_subapp_heading) + " " + mParentAppName + "?";
                headingView.setText(heading);

                Button negBtn = mRootView.findViewById(R.id.frg_overlay_gen_yes_no_negative_btn);
                Button posBtn = mRootView.findViewById(R.id.frg_overlay_gen_yes_no_positive_btn);

                // Attach on click listener to negative button
                negBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ...alert EventBus with the negative result
                        OverlayButtonClickedEvent event = new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, 20);
                        // The event carries the screen's ID, its hasNext flag and a result code.
                        // Only the code, 20 here and 10 on the positive button, tells receivers
                        // which button was pressed.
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
