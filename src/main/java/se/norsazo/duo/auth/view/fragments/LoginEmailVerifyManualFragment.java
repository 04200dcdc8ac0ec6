/*
 * Shows a form where the user types the code from the verification e-mail, and reports the outcome
 * on the default EventBus as LoginEmailVerifyManualEvent messages. The address comes from the
 * "emailToVerify" argument. The mode (LOGIN or REGISTRATION) comes from withVerificationMode or,
 * after the fragment is recreated, from the saved state, and it picks the instruction and button
 * texts. A valid typed code is posted as "codeEntered" and the cancel button posts "ShouldClose".
 * A code that arrives by deep link while the fragment is started is passed on as a sticky
 * "EmailMagicLinkCodeReceived" event; the subscription lasts from onStart to onStop.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AuthDeeplinkLoginVerifyEmailCodeEvent;
import se.norsazo.duo.auth.events.LoginEmailVerifyManualEvent;
import se.norsazo.duo.auth.view.customviews.form.AuthFormComponentNumber;

import timber.log.Timber;

/**
 * Fragment that lets the user manually enter the verification code sent by e-mail.
 */
public class LoginEmailVerifyManualFragment extends AuthFragmentBase {

    /**
     * Selects the wording of the form; it is stored by its name in the saved state so it survives
     * recreation.
     */
    public enum VerificationMode {
        LOGIN,
        REGISTRATION,
    }

    private static final String LOG_TAG = "LoginEmailVerifyManualFragment";

    private AuthFormComponentNumber mCodeField;
    private String mEmailToVerify;

    private VerificationMode verificationMode;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.tag(LOG_TAG).d("onCreate");

        // Restores the mode written by onSaveInstanceState; the null check keeps a first creation,
        // which has no saved mode, from reaching valueOf, which throws on a null name.
        if (savedInstanceState != null && savedInstanceState.getString("verificationMode") != null) {
            verificationMode = VerificationMode.valueOf(savedInstanceState.getString("verificationMode"));
        }

        Bundle args = getArguments();
        if (args != null) {
            // The address is only passed on in the posted events and stays null when the argument
            // is missing.
            mEmailToVerify = args.getString("emailToVerify");
        }
        Timber.tag(LOG_TAG).d("LoginEmailManualFragment : mEmailToVerify = %s", mEmailToVerify);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no mode was set, so onCreate then leaves the field null.
        if (verificationMode != null) {
            outState.putString("verificationMode", verificationMode.name());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        SVTAuth.getInstance().getViewManager().hideLoader();

        mMainView = inflater.inflate(R.layout.auth_fragment_login_email_verify_manual,
                container, false);



        initializeUI();

        return mMainView;
    }

    /**
     * Must be called before onCreateView, because initializeUI reads the mode; it returns this so
     * the call can be chained onto the constructor.
     */
    public LoginEmailVerifyManualFragment withVerificationMode(VerificationMode mode) {
        this.verificationMode = mode;
        return this;
    }

    /**
     * Runs from onCreateView and again from every onResume, each time looking up the views afresh
     * and resetting their texts and listeners; setOnClickListener replaces the earlier listener,
     * so repeated runs do not stack click handlers.
     */
    private void initializeUI() {
        mCodeField = mMainView.findViewById(R.id.frg_login_email_verify_manual_code_field);

        TextView instructions = mMainView.findViewById(R.id.frg_login_email_verify_manual_instructions);

        // validate code button initialization
        Button confirmButton = mMainView.findViewById(R.id.frg_login_email_verify_manual_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateData();
            }
        });

        // cancel
        Button cancel = mMainView.findViewById(R.id.frg_auth_login_email_verify_cancel);
        cancel.setText(Html.fromHtml(getString(R.string.auth_login_email_verify_cancel_login)));
        // The close request carries no address and no code, both null.
        cancel.setOnClickListener(v -> EventBus.getDefault().post(new LoginEmailVerifyManualEvent("ShouldClose", null, null)));

        String buttonText = "";
        String buttonPostfix = "";
        // verificationMode is set through withVerificationMode and restored from saved state; if
        // neither happened before the view is built, this switch throws a NullPointerException.
        switch (verificationMode) {
            case LOGIN:
                buttonText = "Logga in med";
                buttonPostfix = "inloggningen";
                break;
            case REGISTRATION:
                instructions.setText("Om det inte fungerar att registrera genom att klicka på länken i mejlet så kan du fylla i den sexsiffriga registreringskoden nedan");
                buttonText = "Bekräfta";
                buttonPostfix = "registreringen";
                break;
            default:
                break;
        }

        // For LOGIN this yields "Logga in med koden", and for REGISTRATION "Bekräfta koden".
        confirmButton.setText(buttonText.concat(" koden"));

        // Replaces the label set from the string resource above; for REGISTRATION the underlined
        // text reads "Avbryt registreringen".
        cancel.setText(Html.fromHtml("<u>Avbryt " + buttonPostfix + "</u>"));
    }

    /*
        Private Interface
     */

    /**
     * Attempts to validate the data from the various fields of the form.
     */
    private void validateData() {
        // if the entered code is valid it is posted on the event bus
        Timber.tag(LOG_TAG).d("LoginEmailManualFragment : TRYING TO VALIDATE");

        // Only a code that passes the field's own validate() is sent on; when it fails, nothing is
        // posted here.
        if (mCodeField.validate()) {
            Timber.tag(LOG_TAG).d("LoginEmailManualFragment VALIDATED");
            EventBus.getDefault().post(
                    new LoginEmailVerifyManualEvent("codeEntered", mEmailToVerify, mCodeField.getText()));
        }
    }

    /*
        Private Event Interface
     */

    /**
     * A subscriber method for handling the AuthDeeplinkLoginVerifyEmailCodeEvent event.
     * Forwards the code received through the deep link as a sticky LoginEmailVerifyManualEvent
     * and then removes the consumed sticky event.
     *
     * @param event The event holding the code from the deep link.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AuthDeeplinkLoginVerifyEmailCodeEvent event) {
        Timber.tag(LOG_TAG).d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Timber.tag(LOG_TAG).d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Timber.tag(LOG_TAG).d("VERIFY MAIL MANUAL VIEW : RECEIVED DEEP LINK : code = %s", event.getMagicLinkCode());
        Timber.tag(LOG_TAG).d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Timber.tag(LOG_TAG).d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Posted sticky so that a subscriber registered later still receives the code; the
        // deep-link event is then removed so that registering again in a later onStart does not
        // deliver it to this method a second time.
        EventBus.getDefault().postSticky(new LoginEmailVerifyManualEvent("EmailMagicLinkCodeReceived", mEmailToVerify, event.getMagicLinkCode()));
        EventBus.getDefault().removeStickyEvent(event);
    }

    /*
       Lifecycle Interface
    */
    @Override
    public void onStart() {
        super.onStart();

        // The isRegistered check avoids the exception EventBus throws when the same subscriber
        // registers twice; registering also hands any pending sticky deep-link event to
        // onMessageEvent at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After onStop this fragment handles no deep-link events, except a sticky one, which waits
        // for the next onStart.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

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
        // Drops the references to the form field, the address and the inflated view once the
        // fragment is destroyed.
        if (mCodeField != null) {
            mCodeField = null;
        }

        mEmailToVerify = null;
        mMainView = null;
    }

}
