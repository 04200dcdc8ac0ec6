/*
 * Screen with two choices about the Google account. The change button posts an
 * AdditionSwitchGoogleAccountEvent "switchGoogleAccount", and the other button posts
 * "continueWithoutGoogle", both on the default EventBus. onCreateView hides the shared loader,
 * inflates the layout and wires the buttons. onResume wires them again, guarded by the change
 * button's listener. Errors pass straight to the base class handling.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AdditionSwitchGoogleAccountEvent;
import se.norsazo.duo.auth.resources.SVTAuthError;

/**
 * AdditionSwitchGoogleAccountFragment
 */

public class AdditionSwitchGoogleAccountFragment extends AuthFragmentBase {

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

        mMainView = inflater.inflate(R.layout.auth_fragment_addition_switch_google_account, container, false );

        initializeUI();

        return mMainView;
    }


    //
    // INITIALIZE UI
    //

    private void initializeUI(){

        // Looked up as a plain View because only its click listener is needed.
        View changeButton = mMainView.findViewById( R.id.frg_auth_addition_switch_google_change_btn);

        // An existing listener means this view was already wired, for example from onCreateView
        // before onResume, so nothing is added twice.
        if(changeButton.hasOnClickListeners()){ return; } // guard

        changeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AdditionSwitchGoogleAccountEvent event = new AdditionSwitchGoogleAccountEvent("switchGoogleAccount");
                EventBus.getDefault().post(event);
            }
        } );

        Button button = mMainView.findViewById( R.id.frg_auth_addition_switch_google_continue_without_button );

        // Html.fromHtml turns markup in the string resource into styled button text.
        button.setText(Html.fromHtml(getString(R.string.auth_addition_switch_google_continue_without)));
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AdditionSwitchGoogleAccountEvent("continueWithoutGoogle"));
            }
        });
    }

    @Override
    public void handleError(SVTAuthError error) {
        // Adds nothing to the base class error handling.
        super.handleError(error);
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

        // Clears the inherited reference to the inflated view on destroy.
        mMainView = null;
    }
}
