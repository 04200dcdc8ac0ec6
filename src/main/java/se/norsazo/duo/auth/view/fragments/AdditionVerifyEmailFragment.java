/*
 * Sends a verification email as soon as the view is built, then polls the current user until the
 * account passes the verified-email check, and reports the outcome as an AdditionVerifyMailEvent
 * on EventBus. A successful send or a manual resend starts a one-shot five-second timer. Each tick
 * clears the timer and runs checkIfUserIsValid, and that check's callbacks either post the result
 * or schedule the next tick, so only one tick is ever pending. onStop sets mInBackground and stops
 * the timer, so late callbacks drop out. onResume checks at once if mail was already sent. Failed
 * checks are counted, and the fifth in a row pauses polling behind an error dialog.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.events.AdditionVerifyMailEvent;
import se.norsazo.duo.auth.resources.AuthErrorMessage;
import se.norsazo.duo.auth.resources.AuthErrorMessageLookup;
import se.norsazo.duo.auth.resources.AuthHelper;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.TokenStorage;
import se.norsazo.duo.auth.services.UnoAuthCurrentUserService;
import se.norsazo.duo.auth.services.UserService;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.view.customviews.AuthRequestNewEmailUI;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

public class AdditionVerifyEmailFragment extends AuthFragmentBase {
    private static final String LOG_TAG = AdditionVerifyEmailFragment.class.getSimpleName();
    /**
     * Polling interval in seconds; startPollRepeatTimer multiplies it by 1000, so 5 gives a 5000
     * ms delay.
     */
    private final int POLLING_INTERVAL = 5; // 5 sec
    /**
     * Compared with == right after the increment, and reset on each successful check and on the
     * dialog's OK, so the dialog appears on every fifth consecutive failure.
     */
    private static final int MAX_ERRORS = 5; // Maximum number of errors before showing prompt/message to user
    private String mEmailToVerify;
    private Handler mDelayHandler;
    private Runnable mRunnable;
    /**
     * Set only when a send succeeds, whether automatic or through the resend view; onResume uses
     * it to decide whether to check immediately.
     */
    private boolean mMailIsSent;
    private int mErrorCounter;
    /**
     * True between onStop and onResume; async callbacks read it so they neither reschedule polling
     * nor post navigation events while the screen is stopped.
     */
    private boolean mInBackground;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMailIsSent = false;
        mInBackground = false;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The address is read from the "emailToVerify" argument and later substituted into the
            // description text.
            mEmailToVerify = bundle.getString("emailToVerify");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.auth_fragment_addition_email_verify, container, false);

        initializeUI();

        return mMainView;
    }

    private void initializeUI() {
        // Button - confirm later
        Button btnAccountCreatedConfirmLater = mMainView.findViewById(R.id.frg_auth_addition_email_confirm_postpone);
        // initializeUI runs from both onCreateView and onResume; an existing click listener means
        // this view is already set up, so returning here keeps a resume from sending another email
        // or adding a second listener.
        if (btnAccountCreatedConfirmLater.hasOnClickListeners()) {
            return;
        }
        btnAccountCreatedConfirmLater.setText(Html.fromHtml(getString(R.string.auth_addition_mail_confirm_postpone)));
        // "doItLater" lets the EventBus subscriber skip verification for now.
        btnAccountCreatedConfirmLater.setOnClickListener(v -> EventBus.getDefault().post(new AdditionVerifyMailEvent("doItLater")));

        // Description
        TextView txtDescription = mMainView.findViewById(R.id.frg_auth_addition_email_confirm_description);
        // Replaces the #email# placeholder in the description string with the address being
        // verified.
        txtDescription.setText(getString(R.string.auth_addition_mail_confirm_description).replace("#email#", mEmailToVerify));

        AuthRequestNewEmailUI requestNewEmailUI = mMainView.findViewById(R.id.frg_auth_addition_mail_confirm_manual_send_new_mail);
        requestNewEmailUI.addListener(new AuthRequestNewEmailUI.AuthRequestNewEmailUIListener() {
            @Override
            public void onNewEmailSent() {
                // A manual resend also counts as sent, so a later onResume checks right away.
                mMailIsSent = true;

                // Start NEW poll timer if background has not interrupted
                if (mInBackground) {
                    // A resend that completes while stopped must not restart polling; onResume
                    // starts the check instead.
                    return;
                }

                startPollRepeatTimer();
            }
        });

        // On failure handleError shows the mapped dialog and no polling starts, because
        // mMailIsSent stays false.
        sendValidationEmail(); // This will start the poll repeat timer on success
    }

    private void sendValidationEmail() {
        // Both callbacks return null because the service's callback types need a return value; the
        // success path marks mail sent and schedules the first poll.
        UnoAuthCurrentUserService.INSTANCE.resendVerificationEmail(
                () -> {
                    mMailIsSent = true;

                    startPollRepeatTimer();
                    return null;
                },
                svtAuthError -> {
                    handleError(svtAuthError);

                    return null;
                }
        );
    }

    /********************************************************************************
     *
     *   REPEAT TIMERS
     *
     ********************************************************************************/
    private void startPollRepeatTimer() {
        // Handler and runnable are created lazily because stopPollRepeatTimer nulls both; new
        // Handler() binds to the calling thread's Looper.
        if (mDelayHandler == null) {
            mDelayHandler = new Handler();
        }
        if (mRunnable == null) {
            mRunnable = () -> {
                // Each tick first tears down the timer, making it one-shot; the next tick is
                // scheduled only from the check's callbacks.
                stopPollRepeatTimer();

                // Check user state NOW!
                checkIfUserIsValid();
                Timber.tag(LOG_TAG).d("***   EMAIL VERIFY : Get user repeat timer  **************** TRIGGERED!");
            };
        }

        // Make sure correct runnable is posted on handler
        mDelayHandler.removeCallbacks(mRunnable);
        Timber.tag(LOG_TAG).d("***   EMAIL VERIFY : Poll repeat timer  **************** ACTIVATED!");
        // Removing the runnable before posting keeps at most one pending tick, even when start is
        // called again before the previous tick fired.
        mDelayHandler.postDelayed(mRunnable, POLLING_INTERVAL * 1000);
    }

    private void stopPollRepeatTimer() {
        // Nulling the handler and runnable here makes the next start build fresh ones.
        if (mDelayHandler != null) {
            mDelayHandler.removeCallbacks(mRunnable);
            mDelayHandler = null;
        }

        if (mRunnable != null) {
            mRunnable = null;
        }
    }

    private void checkIfUserIsValid() {
        // Without a stored token pair no user can be fetched, so the screen is left as if the user
        // chose to verify later.
        if (!TokenStorage.INSTANCE.getHasTokenPair()) {
            EventBus.getDefault().post(new AdditionVerifyMailEvent("doItLater"));
            return;
        }

        UnoAuthCurrentUserService.INSTANCE.getSelfAndGuardianApprovalState(
                result -> {
                    SVTUser user = result.getFirst();
                    GuardianApprovalState guardianApprovalState = result.getSecond();

                    // The fetched user and guardian state are stored even when the fragment is in
                    // the background; only the follow-up is skipped.
                    UserService.INSTANCE.setUser(user, guardianApprovalState);

                    if (mInBackground) {
                        return null;
                    }

                    // Verified: the event carries the user, and polling ends because the tick
                    // already stopped the timer. Not verified: the error streak resets and the
                    // next tick is scheduled.
                    if (userHasVerifiedEmail(user)) {
                        AdditionVerifyMailEvent e = new AdditionVerifyMailEvent("userEmailVerified");
                        e.setUser(user);
                        EventBus.getDefault().post(e);
                    } else {
                        // Request succeeded. Reset error counter
                        mErrorCounter = 0;
                        // Start scheduler again
                        startPollRepeatTimer();
                    }
                    return null;
                },
                svtAuthError -> {
                    if (mInBackground) {
                        return null;
                    }
                    mErrorCounter++;
                    // Example: failures 1 to 4 just reschedule; the fifth stops polling and shows
                    // the dialog, and OK sets the counter to 0 and restarts the timer.
                    if (mErrorCounter == MAX_ERRORS) {
                        // The check may have come from onResume rather than a tick, so the timer
                        // is stopped explicitly before the dialog.
                        stopPollRepeatTimer();
                        AuthErrorMessage errorMessage = AuthErrorMessageLookup.getErrorMessageForAuthError(SVTAuthError.FAILED_TO_CHECK_EMAIL_VERIFICATION_STATE);
                        handleCustomError(
                                errorMessage.title,
                                errorMessage.body,
                                errorMessage.okButtonText,
                                (dialog, which) -> {
                                    mErrorCounter = 0;
                                    startPollRepeatTimer();
                                }
                        );
                    } else {
                        startPollRepeatTimer();
                    }
                    return null;
                }
        );
    }


    private boolean userHasVerifiedEmail(SVTUser user) {
        // Delegates the verified-email rule to AuthHelper, passing the REQUIRE_VERIFIED_EMAIL
        // option as a string.
        return (AuthHelper.checkIfAccountIsValidForType(user, AuthOption.REQUIRE_VERIFIED_EMAIL.toString()));
    }

    /********************************************************************************
     *
     *   Life Cycle
     *
     ********************************************************************************/
    @Override
    public void onResume() {
        super.onResume();

        // Safe to call again because of the listener guard in initializeUI; it does not resend the
        // email.
        initializeUI();
        mInBackground = false;

        // Check the status right away if the email has already been sent
        if (mMailIsSent) {
            // Checking immediately avoids waiting a full interval after returning, and the check's
            // callbacks resume polling.
            checkIfUserIsValid();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is set before the timer is stopped, so any request already in flight is ignored
        // when it returns.
        mInBackground = true;

        stopPollRepeatTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPollRepeatTimer();
        // Reseting
        AuthRequestNewEmailUI requestNewEmailUI = mMainView.findViewById(R.id.frg_auth_addition_mail_confirm_manual_send_new_mail);
        // Tears down the resend view through mMainView before that reference is cleared on the
        // next line.
        requestNewEmailUI.destroy();

        mMainView = null;
    }
}
