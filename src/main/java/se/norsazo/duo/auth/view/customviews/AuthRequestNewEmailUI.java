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

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.services.UnoAuthCurrentUserService;

/**
 * Displays UI for when user wants to request a new verification-mail to their e-mail 
 *
 */
public class AuthRequestNewEmailUI extends RelativeLayout {
    private Button mButton;
    private ProgressBar mProgressBar;
    private TextView mFeedbackField;
    private AuthRequestNewEmailUIListener mListener;
    
    public AuthRequestNewEmailUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI();
    }

    public AuthRequestNewEmailUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public AuthRequestNewEmailUI(Context context) {
        super(context);
        initUI();
    }
    
    private void initUI() {
        inflate(getContext(), R.layout.auth_ui_request_new_code_or_email, this);
        mProgressBar = findViewById(R.id.auth_ui_request_new_code_or_email_progress);
        mFeedbackField =  findViewById(R.id.auth_ui_request_new_code_or_email_error);
        mButton =  findViewById(R.id.auth_ui_request_new_code_or_email_button);
        mButton.setText(Html.fromHtml(getContext().getString(R.string.auth_addition_mail_confirm_new_mail_button)));
        mButton.setOnClickListener( view -> requestNewCode());
    }

    /**
     * Request a new verification-link via email and 
     * show feed back according to result 
     */
    private void requestNewCode() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Hidden so the request cannot be sent twice while it is in flight.
        mButton.setVisibility(View.INVISIBLE);

        UnoAuthCurrentUserService.INSTANCE.resendVerificationEmail(() -> {
            // Listener is optional and may have been cleared by destroy.
            if (mListener != null) {
                mListener.onNewEmailSent();
            }
            showFeedback(DuoApp.getContext().getString(R.string.auth_addition_mail_new_mail_sent));
            return null;
        },
        (throwable) -> {
            // Errors are shown as raw throwable text.
            showFeedback(throwable.toString());
            return null;
        });
    }

    /**
     * Displays feedback result to user, feedback stays on screen for three seconds
     */
    private void showFeedback( String sFeedback) {
        // Runs from a service callback, so it returns early if destroy has cleared the fields.
        if (mProgressBar == null || mFeedbackField == null) {
            return;
        }
        mProgressBar.setVisibility(View.INVISIBLE);

        mFeedbackField.setText(sFeedback);
        mFeedbackField.setVisibility(View.VISIBLE);

        // Handler is bound to the calling thread's looper, so this must run on a thread with one.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // Null checks let destroy happen during the three second delay.
            if(mFeedbackField != null) {
                mFeedbackField.setVisibility(View.INVISIBLE);
            }
            if(mButton != null) {
                mButton.setVisibility(View.VISIBLE);
            }
        }, 3000);
    }

    /**
     * Sets listener property
     */
    public void addListener(AuthRequestNewEmailUIListener lstnr){
        // Only one listener is kept; a second call replaces the first.
        mListener = lstnr; 
    }


    /**
     * Sets all references to null
     */
    public void destroy() {
        mProgressBar = null;
        mFeedbackField = null; 
        mButton = null;
        // Clearing the listener stops late service callbacks from reaching a destroyed screen.
        mListener = null;
    }
    
    public interface AuthRequestNewEmailUIListener {
        /**
         * Triggers when new confirmation email is sent to set email
         */
        void onNewEmailSent();
    }
}
