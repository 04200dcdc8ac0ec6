/*
 * Screen that hides the shared loader, inflates its layout and wires two controls that post an
 * AdditionGoogleEvent on the default EventBus: "addGoogleToAccount" from the Google button and
 * "doItLater" from the later button. initializeUI runs from onCreateView and again from onResume.
 * A guard makes sure listeners are set only once per inflated view.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AdditionGoogleEvent;
import se.norsazo.duo.auth.view.customviews.AuthGoogleButtonView;

/**
 * AdditionGoogleFragment
 */

public class AdditionGoogleFragment extends AuthFragmentBase {

    //
    // LIFE CYCLE
    //

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SVTAuth.getInstance().getViewManager().hideLoader();

        mMainView = inflater.inflate(R.layout.auth_fragment_addition_google, container, false );

        initializeUI();

        return mMainView;
    }


    //
    // INITIALIZE UI
    //

    private void initializeUI(){

        AuthGoogleButtonView google_btn = mMainView.findViewById(R.id.frg_auth_addition_google_btn_fb);

        // initializeUI runs on both create and resume. If the Google button already has a
        // listener, this view was wired before and the rest is skipped.
        if(google_btn.hasOnClickListeners()){ return; } // guard

        google_btn.setOnClickListener(v -> EventBus.getDefault().post(new AdditionGoogleEvent("addGoogleToAccount")));

        TextView laterButton = mMainView.findViewById( R.id.frg_auth_addition_google_later_button );

        // Html.fromHtml turns markup in the string resource into styled text.
        laterButton.setText(Html.fromHtml(getString(R.string.auth_addition_google_later)));
        laterButton.setOnClickListener( v -> EventBus.getDefault().post(new AdditionGoogleEvent("doItLater")));
    }


    //
    // LIFE CYCLE OVERRIDES
    //

    @Override
    public void onResume() {
        super.onResume();

        initializeUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the reference to the inflated view once the fragment is destroyed.
        mMainView = null;
    }
}
