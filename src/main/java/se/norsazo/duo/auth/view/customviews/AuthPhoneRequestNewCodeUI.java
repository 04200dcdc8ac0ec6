package se.norsazo.duo.auth.view.customviews;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.events.AdditionPhoneConfirmEvent;
import se.norsazo.duo.auth.services.UnoAuthCurrentUserService;

/**
 * Displays UI for when user wants to request a new sms-code to their cell 
 *
 */
public class AuthPhoneRequestNewCodeUI extends RelativeLayout {
    private Button mButton;
    private ProgressBar mProgressBar;
    private TextView mFeedbackField;
    private String mPhoneNum;

    public AuthPhoneRequestNewCodeUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI();
    }

    public AuthPhoneRequestNewCodeUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public AuthPhoneRequestNewCodeUI(Context context) {
        super(context);
        initUI();
    }
    
    private void initUI() {
        inflate(getContext(), R.layout.auth_ui_request_new_code_or_email, this);
        mProgressBar = findViewById(R.id.auth_ui_request_new_code_or_email_progress);
        mFeedbackField =  findViewById(R.id.auth_ui_request_new_code_or_email_error);
        mButton =  findViewById(R.id.auth_ui_request_new_code_or_email_button);
        mButton.setText(Html.fromHtml(getContext().getString(R.string.auth_addition_phone_confirm_new_code_button)));

        mButton.setOnClickListener( view -> requestNewCode());
    }

    public void setPhoneNumber( String phoneNumber) {
        mPhoneNum = phoneNumber;
    }

    /**
     * Request a new sms-code to user-cell and 
     * show feed back according to result
     */
    private void requestNewCode() {
        // Without a number there is nothing to resend, so the screen is asked to go back instead.
        if(mPhoneNum == null) {
            EventBus.getDefault().post(new AdditionPhoneConfirmEvent("shouldGoBack", null));
            return;         
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // The button is hidden while a request runs so it cannot be pressed twice; it only
        // reappears after the feedback delay.
        mButton.setVisibility(View.INVISIBLE);

        UnoAuthCurrentUserService.INSTANCE.startAddPhoneNumber(mPhoneNum, 
            () -> {
                    showFeedback(DuoApp.getContext().getString(R.string.auth_addition_phone_new_sms_sent));
                    return null;
            }, (throwable) -> {
                    // Errors are shown as raw throwable text.
                    showFeedback(throwable.toString());
                    return null;
            } );
    }
    
    /**
     * Displays feedback result to user, feedback stays on screen for three seconds
     */
    private void showFeedback( String sFeedback) {
        if (mProgressBar == null) {
            return;
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        mFeedbackField.setText(sFeedback);
        mFeedbackField.setVisibility(View.VISIBLE);

        // Handler is bound to the calling thread's looper, so this must run on a thread with one.
        Handler handler = new Handler();      
        // The callback does nothing if destroy was called within three seconds of feedback.
        handler.postDelayed(() -> {
                if (mFeedbackField == null || mButton == null) {
                    return;
                }
                mFeedbackField.setVisibility(View.INVISIBLE);
                mButton.setVisibility(View.VISIBLE);
        }, 3000);
    }

    /**
     * Sets all references to null
     */
    public void destroy() {
        // After destroy, a button press would dereference these null fields.
        mProgressBar = null;
        mFeedbackField = null;
        mButton = null;
    }
}
