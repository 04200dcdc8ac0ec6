/*
 * Screen for entering a verification code. onCreate reads an optional phone number from the
 * arguments. initializeUI shows that number, passes it to the new-code view, and wires back and
 * send buttons. Send validates the code field, and a valid code is posted as an
 * AdditionPhoneConfirmEvent "shouldVerifyCode" with the entered text on the default EventBus. Back
 * posts "shouldGoBack". initializeUI runs from both onCreateView and onResume, guarded by the back
 * button's listener.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AdditionPhoneConfirmEvent;
import se.norsazo.duo.auth.view.customviews.AuthPhoneRequestNewCodeUI;
import se.norsazo.duo.auth.view.customviews.form.AuthFormComponentNumber;

import timber.log.Timber;

/**
 * AdditionPhoneConfirmFragment
 */

public class AdditionPhoneConfirmFragment extends AuthFragmentBase {

    // LOG
    private static final String LOG_TAG = "AdditionPhoneConfirmFragment";

    /**
     * Holds the "phoneToVerify" argument. It stays null when no arguments were given, and then the
     * number views are neither shown nor filled.
     */
    private String mPhoneToVerify;

    private AuthFormComponentNumber mCodeField;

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

        Bundle args;
        if ((args = getArguments()) != null) {
            mPhoneToVerify = args.getString("phoneToVerify");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SVTAuth.getInstance().getViewManager().hideLoader();

        mMainView = inflater.inflate(R.layout.auth_fragment_addition_phone_confirm, container, false );

        initializeUI();

        return mMainView;
    }


    //
    // INITIALIZE UI
    //

    private void initializeUI(){
        // BACK
        ImageButton back_btn = mMainView.findViewById(R.id.frg_auth_addition_phone_confirm_back_btn);

        // A listener already on the back button means this view was set up before, for example in
        // onCreateView before onResume. The whole setup is then skipped, including the code field
        // lookup.
        if(back_btn.hasOnClickListeners()){ return; } // guard

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AdditionPhoneConfirmEvent("shouldGoBack", null));
            }
        });

        //
        //  PHONE NO FIELD
        //
        AuthPhoneRequestNewCodeUI sendNewCode = mMainView.findViewById(R.id.frg_auth_addition_phone_confirm_send_new_code);


        // Only a passed number makes the hint and number views visible and is handed to the
        // new-code view.
        if(mPhoneToVerify != null){ // User passed a Phone number
            Timber.tag(LOG_TAG).d("PHONE num EXISTS");
            TextView passedUserPhoneHint = mMainView.findViewById(R.id.frg_auth_addition_phone_confirm_passed_user_phone_hint);
            passedUserPhoneHint.setVisibility(View.VISIBLE);

            TextView passedUserPhone = mMainView.findViewById(R.id.frg_auth_addition_phone_confirm_passed_user_phone);
            passedUserPhone.setText(mPhoneToVerify);
            passedUserPhone.setVisibility(View.VISIBLE);

            sendNewCode.setPhoneNumber(mPhoneToVerify);
        }

        // Stored in a field so that validateData, which runs on a click, can validate the field
        // and read its text.
        mCodeField = mMainView.findViewById(R.id.frg_auth_addition_phone_confirm_code_field);

        Button send_button = mMainView.findViewById(R.id.frg_auth_addition_phone_confirm_send_button);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.tag(LOG_TAG).d("AdditionPhoneConfirmFragment SEND CLICKED");
                AdditionPhoneConfirmFragment.this.validateData();
            }
        });
    }

    //
    // UTIL
    //

    private void validateData(){

        // The field is null before initializeUI and after onDestroy; a click at those times does
        // nothing.
        if(mCodeField == null) {return;}

        // The code field validates itself. On failure nothing is posted here.
        if(mCodeField.validate()) {

            Timber.tag(LOG_TAG).d("SEND CODE");

            // The entered code travels as the event's payload.
            EventBus.getDefault().post(new AdditionPhoneConfirmEvent("shouldVerifyCode",mCodeField.getText()));
        }
    }

    //
    // LIFE CYCLE OVERRIDES
    //

    @Override
    public void onResume() {
        super.onResume();

        Timber.tag(LOG_TAG).d("onResume");

        initializeUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mCodeField != null){
            mCodeField = null;
        }

        // Releases the inflated view together with the code field on destroy.
        mMainView = null;
    }
}
