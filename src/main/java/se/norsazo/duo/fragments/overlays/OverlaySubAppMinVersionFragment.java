/*
 * Tells the user that a newer app version is needed, with heading, body, button and cancel texts
 * taken from the overlay screen details. The body text names the app. The update button opens the
 * store page for the main app, and the cancel text posts an OverlayButtonClickedEvent on the
 * default EventBus. The UI is built once, after the first layout pass.
 */
package se.norsazo.duo.fragments.overlays;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent;
import se.norsazo.duo.helpers.SysHelper;

public class OverlaySubAppMinVersionFragment extends OverlayBaseFrag {

    private String mParentAppName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() must be non-null here; the activity title is the default name.
        mParentAppName = getActivity().getTitle().toString();

        Bundle args = this.getArguments();
        if( args != null)
        {
            // When arguments exist, "name" replaces the activity title; if it is missing,
            // the activity title is kept.
            mParentAppName = args.getString("name", mParentAppName);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_overlay_minappversion, container, false);

        mRootView = v.findViewById(R.id.frg_overlay_minappversion_main);

        // Wait for layout to finish
        ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
        // Building the UI waits until the layout has finished.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initializeUI();
                // The listener removes itself after the first call, and mViewInitialized also
                // guards against a second build.
                removeOnGlobalLayoutListener(v, this);
            }
        });

        return v;
    }

    private void initializeUI() {
        if (!mViewInitialized) {
            mViewInitialized = true;

            // Without screen details no text is set and no listener is attached.
            if (mScreenDetails != null) {
                TextView heading = mRootView.findViewById(R.id.frg_overlay_minappversion_heading);
                TextView running = mRootView.findViewById(R.id.frg_overlay_minappversion_running);
                Button updateBtn = mRootView.findViewById(R.id.frg_overlay_minappversion_btn);

                // Each "#subapp" token in the body is replaced by the app name, so "Update #subapp
                // now" with the name Foo becomes "Update Foo now".
                String msg = mScreenDetails.getRunningText().replace("#subapp", mParentAppName);

                heading.setText(mScreenDetails.getHeading());
                running.setText(msg);
                updateBtn.setText(mScreenDetails.getButtonText());

                // Attach on click listener to button
                updateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The store page opened is always the main app's fixed package, not the
                        // named app.
                        SysHelper.openPlayStoreForPackage(getContext(), "se.norsazo.duo");
                    }
                });

                TextView cancel = mRootView.findViewById(R.id.frg_overlay_minappversion_cancel);
                // The cancel message is parsed as HTML, so markup in it is rendered rather than
                // shown as text.
                cancel.setText(Html.fromHtml(mScreenDetails.getCancelMsg()));

                // Attach on click listener to text under button
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ...alert EventBus with the cancel result
                        OverlayButtonClickedEvent event = new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, 30);
                        // Code 30 marks the cancel choice, distinct from the 10 and 20 used by the
                        // yes/no overlays.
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
