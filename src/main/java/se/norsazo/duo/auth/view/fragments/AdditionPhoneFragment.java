/*
 * Screen asking for a mobile phone number, checked with AuthSpecialPhoneNumberValidator. A click
 * on send validates the number, and a valid one is posted as an AdditionPhoneEvent
 * "shouldVerifyPhone", with a leading '0' added if it was missing. After a failed check, an error
 * flag makes each text change revalidate silently, so the error clears as soon as the input
 * becomes valid. Two other buttons post "showCodeInputView" and "doItLater". Setup runs from
 * onCreateView and onResume, guarded by the send button's listener.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AdditionPhoneEvent;
import se.norsazo.duo.auth.view.customviews.TextChangedListener;
import se.norsazo.duo.auth.view.customviews.form.Validator.AuthSpecialPhoneNumberValidator;
import se.norsazo.duo.auth.view.customviews.form.Validator.IValidator;

import timber.log.Timber;

/**
 * AdditionPhoneFragment
 */

public class AdditionPhoneFragment extends AuthFragmentBase {

    // LOG
    private static final String LOG_TAG = "AdditionPhoneFragment";

    private EditText mPhoneNoField;
    private TextView mErrorField;
    /**
     * True while the error message and error background are shown. While it is true, text changes
     * trigger revalidation.
     */
    private boolean mErrorIsTriggered;

    private LinearLayout mPhoneNoFieldWrapper;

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

        Timber.tag(LOG_TAG).d("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SVTAuth.getInstance().getViewManager().hideLoader();

        mMainView = inflater.inflate(R.layout.auth_fragment_addition_phone, container, false );

        initializeUI();

        return mMainView;
    }


    //
    // INITIALIZE UI
    //

    private void initializeUI(){
        //  SEND BUTTON
        Button send_btn = mMainView.findViewById(R.id.frg_auth_addition_phone_send_button);

        // A send listener means this view was already set up. Skipping prevents a second text
        // watcher from being added to the field.
        if(send_btn.hasOnClickListeners()){ return; } // guard

        mErrorIsTriggered = false;

        mErrorField = mMainView.findViewById(R.id.frg_auth_addition_phone_error_field);

        //
        //  PHONE NO FIELD
        //
        mPhoneNoField = mMainView.findViewById(R.id.frg_auth_addition_phone_input_field);
        // Number keyboard without suggestions. The validator separately checks that only digits
        // are present.
        mPhoneNoField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mPhoneNoField.addTextChangedListener(new TextChangedListener<EditText>(mPhoneNoField) {
            @Override
            public void onTextChanged(EditText target, Editable s) {
                // Revalidates only after an error has been shown, and passes false so typing never
                // posts an event. A valid input hides the error; an invalid one keeps it shown.
                if(mErrorIsTriggered){ // reset error state
                    AdditionPhoneFragment.this.validateData(false);
                }
            }
        });

        mPhoneNoFieldWrapper = mMainView.findViewById(R.id.frg_auth_addition_phone_input_field_wrapper);

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.tag(LOG_TAG).d("AdditionPhoneFragment SEND CLICKED");
                AdditionPhoneFragment.this.validateData(true);
            }
        });

        Button have_code = mMainView.findViewById(R.id.frg_auth_addition_phone_have_code);
        have_code.setText(Html.fromHtml(getString(R.string.auth_addition_phone_have_code_link)));
        have_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AdditionPhoneEvent("showCodeInputView", null));
            }
        });

        Button postpone = mMainView.findViewById(R.id.frg_auth_addition_phone_postpone);
        postpone.setText(Html.fromHtml(getString(R.string.auth_addition_phone_postpone)));
        postpone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AdditionPhoneEvent("doItLater", null));
            }
        });
    }

    //
    // UTIL
    //

    private void validateData(boolean genereatedByClick){

        // mPhoneNoField is cleared in onDestroy, and a late call then returns here.
        if(mPhoneNoField == null) {return;}

        String phone = mPhoneNoField.getText().toString();

        // Validate phone
        IValidator validator = new AuthSpecialPhoneNumberValidator();

        // Example: "701234567" passes because it has nine digits and becomes "0701234567", which
        // starts with "07" and has ten digits. "0812345678" fails on the prefix, and "07012" fails
        // on the length.
        if(validator.validate(phone)) {
            Timber.tag(LOG_TAG).d("PHONE IS VALID");
            resetError();

            // Only the click path posts an event; the text-change path just updates the error
            // display.
            if(genereatedByClick) { // When Send button pressed

                // Make sure the phone number has a leading '0'
                if (!phone.startsWith("0")) {
                    // The validator adds the '0' only to its own local copy, so the prefix is
                    // added again here. For example, "701234567" is sent as "0701234567", the form
                    // that passed.
                    phone = "0" + phone;
                }

                EventBus.getDefault().post(new AdditionPhoneEvent("shouldVerifyPhone", phone));
            }

        } else {
            // Sets the error flag, so every later edit revalidates until the input passes.
            displayError();
        }
    }

    private void displayError(){

        mErrorIsTriggered = true;

        mErrorField.setVisibility(View.VISIBLE);
        // The error look goes on the wrapper's background, not the EditText. resetError puts back
        // the default drawable.
        mPhoneNoFieldWrapper.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.auth_textfield_bg_error));
    }

    private void resetError(){

        mErrorIsTriggered = false;

        mErrorField.setVisibility(View.GONE);
        mPhoneNoFieldWrapper.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.auth_textfield_bg_default));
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
        Timber.tag(LOG_TAG).d("onDestroy");

        super.onDestroy();

        // Views are cleared on destroy; validateData checks mPhoneNoField for null to cope with
        // this.
        mPhoneNoField = null;
        mPhoneNoFieldWrapper = null;
        mErrorField = null;
        mMainView = null;
    }
}
