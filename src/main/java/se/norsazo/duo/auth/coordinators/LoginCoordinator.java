/*
 * Drives the login flow. It shows one auth page at a time through the SVTAuth view manager,
 * listens on EventBus for the result events those pages post, and turns each event into a call on
 * one of its private listener objects. Those listeners call CoordinatorService or
 * UnoAuthLoginService. On success, close, terms rejection or a switch to signup, they report to
 * the ILoginCoordinatorResultListener passed to the constructor. mCurrentlyProcessedFragment
 * tracks the page last shown so errors can be displayed on it. mMayAcceptMagicLink holds back
 * automatically received codes until the verification page has been shown. Call start or
 * startAndWaitForCode first and destroy at the end.
 */
package se.norsazo.duo.auth.coordinators;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.LoginEmailResultEvent;
import se.norsazo.duo.auth.events.LoginEmailVerifyManualEvent;
import se.norsazo.duo.auth.events.LoginPickerResultEvent;
import se.norsazo.duo.auth.events.SignupGoogleResultEvent;
import se.norsazo.duo.auth.events.TermsErrorResultEvent;
import se.norsazo.duo.auth.events.TermsEvent;
import se.norsazo.duo.auth.events.TermsUpdatedResultEvent;
import se.norsazo.duo.auth.interfaces.ILoginCoordinatorResultListener;
import se.norsazo.duo.auth.interfaces.ILoginEmailVerifyManualResultListener;
import se.norsazo.duo.auth.interfaces.ILoginEmailViewResultListener;
import se.norsazo.duo.auth.interfaces.ILoginPickerViewResultListener;
import se.norsazo.duo.auth.interfaces.ISignupGoogleViewResultListener;
import se.norsazo.duo.auth.interfaces.ITermsCoordinatorResultListener;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.CoordinatorService;
import se.norsazo.duo.auth.services.UnoAuthLoginService;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.view.AuthViewTransition;
import se.norsazo.duo.auth.view.fragments.AuthFragmentBase;
import se.norsazo.duo.auth.view.fragments.ErrorTermsFragment;
import se.norsazo.duo.auth.view.fragments.LoginEmailFragment;
import se.norsazo.duo.auth.view.fragments.LoginEmailVerifyManualFragment;
import se.norsazo.duo.auth.view.fragments.LoginPickerFragment;
import se.norsazo.duo.auth.view.fragments.SignupGoogleFragment;
import se.norsazo.duo.auth.view.fragments.UnoTermsFragment;
import se.norsazo.duo.auth.view.fragments.ViewContext;
import se.norsazo.duo.auth.view.fragments.ViewType;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

public class LoginCoordinator extends CoordinatorBase implements ICoordinator {
    private static final String LOG_TAG = LoginCoordinator.class.getSimpleName();

    /**
     * The page most recently passed to showPage. handleError and showShouldLoginWithEmailError
     * show their dialogs on it, and they skip the dialog when it is null, either before any page
     * is shown or after destroy.
     */
    private AuthFragmentBase mCurrentlyProcessedFragment;
    /**
     * Set to true only in showLoginEmailVerifyManuallyView and reset in shouldClose. Only
     * magicLinkReceived checks it; codes typed in by the user go through magicLinkEntered without
     * this check.
     */
    private boolean mMayAcceptMagicLink;
    /**
     * Receives every outcome of this flow. destroy nulls it.
     */
    private ILoginCoordinatorResultListener mMainCoordinatorListener;

    /**
     * Reacts to the login picker page, reached through LoginPickerResultEvent.
     */
    private ILoginPickerViewResultListener mLoginPickerViewResultListener = new ILoginPickerViewResultListener() {
        @Override
        public void onLoginMethodPicked(AuthMethod method) {
            switch (method) {
                case EMAIL:
                    showEmailLogin();
                    break;
                case GOOGLE:
                    SVTAuth.getInstance().getViewManager().showLoader(true);
                    // Four possible Google outcomes: log in and report the user, open Google
                    // signup, tell the user to use email instead, or fail.
                    CoordinatorService.proceedWithGoogle(new CoordinatorService.SocialResult() {
                        @Override
                        public void didLogIn(SVTUser svtUser, GuardianApprovalState guardianApprovalState) {
                            // The third argument is false on every login path. Only the Google
                            // signup success passes true.
                            mMainCoordinatorListener.onResult(LoginCoordinator.this, svtUser, false, guardianApprovalState);
                        }

                        @Override
                        public void shouldSignUp(String email) {
                            // The service asked for signup, so the Google signup page opens with
                            // this email prefilled.
                            showGoogleSignup(email);
                        }

                        @Override
                        public void shouldLoginWithEmail(String email) {
                            // Shows a hint dialog on the current page. Its OK button then opens
                            // email login.
                            showShouldLoginWithEmailError(email);
                        }

                        @Override
                        public void failure(SVTAuthError authError) {
                            SVTAuth.getInstance().getViewManager().hideLoader();
                            // A user-cancelled Google request only hides the loader, with no error
                            // dialog.
                            if (authError != SVTAuthError.GOOGLE_REQUEST_WAS_CANCELLED_BY_USER) {
                                handleError(authError);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void loginPickerShouldSwitchToSignup() {
            mMainCoordinatorListener.switchToSignup(LoginCoordinator.this);
        }

        @Override
        public void loginPickerShouldClose() {
            // A close reports a null user with a new GuardianApprovalState. Every close and
            // rejection path in this class uses the same shape.
            mMainCoordinatorListener.onResult(LoginCoordinator.this, null, false,
                    new GuardianApprovalState());
        }
    };

    /**
     * Reacts to the email login page, reached through LoginEmailResultEvent.
     */
    private ILoginEmailViewResultListener mLoginEmailViewResultListener = new ILoginEmailViewResultListener() {
        @Override
        public void onLoginWithEmail(String email) {
            Timber.tag(LOG_TAG).d("start login with email: %s", email);
            SVTAuth.getInstance().getViewManager().showLoader();

            // The callbacks are lambdas that return null because the callback type expects a
            // return value. On success the verification page opens in LOGIN mode, which also
            // enables magicLinkReceived. On failure the loader is hidden and the error is routed
            // through handleError.
            UnoAuthLoginService.INSTANCE.startLoginWithEmail(email, () -> {
                showLoginEmailVerifyManuallyView(email, LoginEmailVerifyManualFragment.VerificationMode.LOGIN);
                return null;
            }, svtAuthError -> {
                SVTAuth.getInstance().getViewManager().hideLoader();
                handleError(svtAuthError);
                return null;
            });
        }

        @Override
        public void onLoginEmailShouldSwitchToSignup() {
            mMainCoordinatorListener.switchToSignup(LoginCoordinator.this);
        }

        @Override
        public void onLoginEmailShouldGoBack() {
            SVTAuth.getInstance().getViewManager().navigateBack();
        }
    };

    private ILoginEmailVerifyManualResultListener mLoginEmailVerifyManualResultListener = new ILoginEmailVerifyManualResultListener() {
        @Override
        public void magicLinkReceived(String email, String code) {
            // LoginEmailVerifyManualEvent is delivered sticky, so a code posted before the
            // verification page was shown can arrive on registration. This flag drops such a code
            // with only a log line.
            if (!mMayAcceptMagicLink) {
                Timber.tag(LOG_TAG).d("DENIED!!!! : EMAIL_MAGIC_LINK_CODE_RECEIVED : email = %s", email);
                return;
            }
            SVTAuth.getInstance().getViewManager().showLoader();
            Timber.tag(LOG_TAG).d("EMAIL_MAGIC_LINK_CODE_RECEIVED : email = %s", email);
            // A confirmed code reports the user to the parent. A failure goes through handleError,
            // so TOO_OLD_TERMS_VERSION leads to the updated terms page.
            CoordinatorService.confirmLoginWithEmail(email, code, new CoordinatorService.LoginResult() {
                @Override
                public void success(SVTUser user, GuardianApprovalState guardianApprovalState) {
                    SVTAuth.getInstance().getViewManager().hideLoader();
                    mMainCoordinatorListener.onResult(LoginCoordinator.this, user, false, guardianApprovalState);
                }

                @Override
                public void failure(SVTAuthError svtAuthError) {
                    SVTAuth.getInstance().getViewManager().hideLoader();
                    handleError(svtAuthError);
                }
            });
        }

        @Override
        public void magicLinkEntered(String email, String code) {
            SVTAuth.getInstance().getViewManager().showLoader();
            // A code the user typed in is confirmed the same way as a received one, but without
            // the flag check.
            CoordinatorService.confirmLoginWithEmail(email, code, new CoordinatorService.LoginResult() {
                @Override
                public void success(SVTUser user, GuardianApprovalState guardianApprovalState) {
                    SVTAuth.getInstance().getViewManager().hideLoader();
                    mMainCoordinatorListener.onResult(LoginCoordinator.this, user, false, guardianApprovalState);
                }

                @Override
                public void failure(SVTAuthError svtAuthError) {
                    SVTAuth.getInstance().getViewManager().hideLoader();
                    handleError(svtAuthError);
                }
            });
        }

        @Override
        public void shouldClose() {
            // Clearing the flag first stops any code that arrives later from starting a
            // confirmation after the page has closed.
            mMayAcceptMagicLink = false;

            mMainCoordinatorListener.onResult(LoginCoordinator.this, null, false,
                    new GuardianApprovalState());
        }
    };

    /**
     * Reacts to the Google signup page, reached through SignupGoogleResultEvent.
     */
    private final ISignupGoogleViewResultListener mSignupGoogleResultListener = new ISignupGoogleViewResultListener() {
        @Override
        public void onGoogleSignup() {
            SVTAuth.getInstance().getViewManager().showLoader();

            CoordinatorService.signupWithGoogle(new CoordinatorService.SignupResult() {
                @Override
                public void didSignUp(SVTUser svtUser, GuardianApprovalState guardianApprovalState) {
                    SVTAuth.getInstance().getViewManager().hideLoader();
                    // This is the only call that passes true as the third argument.
                    mMainCoordinatorListener.onResult(LoginCoordinator.this, svtUser, true, guardianApprovalState);
                }

                @Override
                public void failure(SVTAuthError svtAuthError) {
                    SVTAuth.getInstance().getViewManager().hideLoader();
                    handleError(svtAuthError);
                }
            });
        }

        @Override
        public void onGoogleSignupShouldSwitchToUnoTerms() {
            // Shows the terms read-only with a back button. The back press comes back as
            // TermsEvent.SHOULD_GO_BACK.
            showUnoTerms();
        }

        @Override
        public void onGoogleSignupShouldGoBack() {
            SVTAuth.getInstance().getViewManager().navigateBack();
        }

        @Override
        public void onGoogleSignupShouldClose() {
            mMainCoordinatorListener.onResult(LoginCoordinator.this, null, false,
                    new GuardianApprovalState());
        }
    };

    /**
     * Ends the terms step started by showUnoTermsUpdated.
     */
    private final ITermsCoordinatorResultListener mTermsCoordinatorResultListener = new ITermsCoordinatorResultListener() {
        public void onAccepted(SVTUser user, GuardianApprovalState guardianApprovalState) {
            mMainCoordinatorListener.onResult(LoginCoordinator.this, user, false, guardianApprovalState);
        }

        public void onRejected() {
            // Rejecting the updated terms logs out before the null user is reported, so no session
            // remains.
            SVTAuth.getInstance().logout();
            mMainCoordinatorListener.onResult(LoginCoordinator.this, null, false,
                    new GuardianApprovalState());
        }
    };

    /**
     * Only stores its arguments; nothing is shown until start or startAndWaitForCode. mMethods is
     * later serialized for the picker.
     */
    public LoginCoordinator(ILoginCoordinatorResultListener mainCoordinatorListener,
                            ArrayList<AuthMethod> authMethods,
                            ArrayList<AuthOption> authOptions) {
        mMainCoordinatorListener = mainCoordinatorListener;
        mMethods = authMethods;
        mOptions = authOptions;
        mMayAcceptMagicLink = false;
    }

    @Override
    public void start() {
        // If the host lifecycle has not started yet, registration is left to onLifecycleStart in
        // CoordinatorBase.
        if (SVTAuth.getInstance().getLifeCycleStarted()) {
            addEventBus();
        }

        // The picker is always page 3 with a FLIP transition. The other pages in this class use
        // MOVE.
        showLoginPicker(3, AuthViewTransition.FLIP);
    }

    /**
     * Skips the picker and opens the verification page in REGISTRATION mode, so magicLinkReceived
     * accepts codes at once.
     */
    public void startAndWaitForCode(final String email) {
        if (SVTAuth.getInstance().getLifeCycleStarted()) {
            addEventBus();
        }

        showLoginEmailVerifyManuallyView(email, LoginEmailVerifyManualFragment.VerificationMode.REGISTRATION);
    }

    private void showLoginPicker(int pageNumber, AuthViewTransition transition) {
        // Drops any code event left over from an earlier verification page, so returning to the
        // picker cannot replay it to this sticky subscriber.
        EventBus.getDefault().removeStickyEvent(LoginEmailVerifyManualEvent.class);
        LoginPickerFragment fragment = new LoginPickerFragment();

        Bundle arguments = new Bundle();
        Gson gson = new Gson();
        // The picker receives the mMethods given to this coordinator as JSON.
        String methods = gson.toJson(mMethods);
        // Gson writes enums by name, so the methods EMAIL and GOOGLE reach the page as
        // ["EMAIL","GOOGLE"] under the key "methods".
        arguments.putString("methods", methods);
        fragment.setArguments(arguments);
        mCurrentlyProcessedFragment = fragment;
        SVTAuth.getInstance().getViewManager().showPage(fragment, pageNumber, transition, "LoginPickerFragment");
    }

    private void showGoogleSignup(String prefilledEmail) {
        AuthFragmentBase fragment = new SignupGoogleFragment();

        Bundle arguments = new Bundle();
        arguments.putString("prefilledEmail", prefilledEmail);
        // Marks this signup page as opened from the login flow.
        arguments.putString("launchedBy", "login");
        fragment.setArguments(arguments);
        mCurrentlyProcessedFragment = fragment;
        SVTAuth.getInstance().getViewManager().showPage(fragment, 3, AuthViewTransition.MOVE, "SignupGoogleFragment");
    }

    private void showUnoTerms() {
        UnoTermsFragment fragment = new UnoTermsFragment(ViewType.VIEW_ONLY_WITH_BACK, ViewContext.LOGIN);
        mCurrentlyProcessedFragment = fragment;
        SVTAuth.getInstance().getViewManager().showPage(fragment, 3, AuthViewTransition.MOVE, "UnoTermsFragment");
    }

    private void showUnoTermsUpdated() {
        // ACTION_REQUIRED asks the user to decide. The answer comes back as
        // TermsUpdatedResultEvent.
        UnoTermsFragment fragment = new UnoTermsFragment(ViewType.ACTION_REQUIRED, ViewContext.LOGIN);
        mCurrentlyProcessedFragment = fragment;
        SVTAuth.getInstance().getViewManager().showPage(fragment, 3, AuthViewTransition.MOVE, "UnoTermsFragment");
    }

    private void showEmailLogin() {
        LoginEmailFragment fragment = new LoginEmailFragment();
        mCurrentlyProcessedFragment = fragment;
        SVTAuth.getInstance().getViewManager().showPage(fragment, 3, AuthViewTransition.MOVE, "LoginEmailFragment");
    }

    private void showShouldLoginWithEmailError(String email) {
        // Without a page to host the dialog, the hint is not shown.
        if (mCurrentlyProcessedFragment == null) {
            return;
        }
        String title = StringHelper.getString(R.string.auth_error_social_login_hint_title);
        String btn = StringHelper.getString(R.string.auth_error_btn_ok);
        String message = StringHelper.getString(R.string.auth_error_social_login_hint_message, email);

        // Tapping OK hides the loader and opens the email login page so the user can continue with
        // email.
        mCurrentlyProcessedFragment.handleCustomError(title, message, btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SVTAuth.getInstance().getViewManager().hideLoader();
                showEmailLogin();
            }
        });
    }

    private void showLoginEmailVerifyManuallyView(String email, LoginEmailVerifyManualFragment.VerificationMode verificationMode) {
        AuthFragmentBase fragment = new LoginEmailVerifyManualFragment().withVerificationMode(verificationMode);

        Bundle arguments = new Bundle();
        arguments.putString("emailToVerify", email);
        fragment.setArguments(arguments);
        mCurrentlyProcessedFragment = fragment;
        // Set before the page is shown, so a code that arrives as soon as it appears is accepted.
        mMayAcceptMagicLink = true;
        SVTAuth.getInstance().getViewManager().showPage(fragment, 3, AuthViewTransition.MOVE, "LoginEmailVerifyManualFragment");
    }

    // Event subscriptions - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Subscribe
    public void onMessageEvent(LoginPickerResultEvent event) {
        // Event types are plain strings. Any string not listed here is ignored.
        switch (event.getType()) {
            case "loginMethodPicked":
                mLoginPickerViewResultListener.onLoginMethodPicked(event.getSelectedAuthMethod());
                break;
            case "ShouldSwitchToSignup":
                mLoginPickerViewResultListener.loginPickerShouldSwitchToSignup();
                break;
            case "ShouldClose":
                mLoginPickerViewResultListener.loginPickerShouldClose();
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(TermsUpdatedResultEvent event) {
        // The event is itself an enum value, so the switch is on the event and not on a type
        // field.
        switch (event) {
            case TERMS_ACCEPTED:
                Timber.tag(LOG_TAG).d("TERMS_ACCEPTED");
                // Accepting must be confirmed with the service. On failure an error terms page is
                // shown as page 1. Its RETRY or ABORT comes back as TermsErrorResultEvent.
                CoordinatorService.confirmTermsUpdated(new CoordinatorService.UserResult() {
                    @Override
                    public void success(SVTUser user, GuardianApprovalState guardianApprovalState) {
                        mTermsCoordinatorResultListener.onAccepted(user, guardianApprovalState);
                    }

                    @Override
                    public void failure(SVTAuthError svtAuthError) {
                        SVTAuth.getInstance().getViewManager().showPage(new ErrorTermsFragment(ViewContext.LOGIN), 1, AuthViewTransition.MOVE, "LoginCoordinator");
                    }
                });
                break;
            case TERMS_REJECTED:
                mTermsCoordinatorResultListener.onRejected();
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(LoginEmailResultEvent event) {
        switch (event.getType()) {
            case "ShouldGoBack":
                mLoginEmailViewResultListener.onLoginEmailShouldGoBack();
                break;
            case "EmailSignup":
                // The "EmailSignup" type carries the email and starts onLoginWithEmail.
                mLoginEmailViewResultListener.onLoginWithEmail(event.getEmail());
                break;
            case "ShouldSwitchToSignup":
                mLoginEmailViewResultListener.onLoginEmailShouldSwitchToSignup();
                break;
        }
    }

    /**
     * Delivered on the main thread. Because the subscription is sticky, the last posted event is
     * delivered again when this coordinator registers, which is why showLoginPicker and destroy
     * remove it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEmailVerifyManualEvent event) {
        Timber.tag(LOG_TAG).d("LoginEmailVerifyManualEvent: %s", event.toString());
        switch (event.getType()) {
            case "EmailMagicLinkCodeReceived":
                mLoginEmailVerifyManualResultListener.magicLinkReceived(event.getEmail(), event.getMagicLinkCode());
                break;
            case "codeEntered":
                mLoginEmailVerifyManualResultListener.magicLinkEntered(event.getEmail(), event.getMagicLinkCode());
                break;
            case "ShouldClose":
                mLoginEmailVerifyManualResultListener.shouldClose();
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(SignupGoogleResultEvent event) {
        switch (event.getType()) {
            // Values not listed here are ignored.
            case SIGNUP:
                mSignupGoogleResultListener.onGoogleSignup();
                break;
            case SHOULD_GO_BACK:
                mSignupGoogleResultListener.onGoogleSignupShouldGoBack();
                break;
            case SHOULD_SWITCH_TO_TERMS:
                mSignupGoogleResultListener.onGoogleSignupShouldSwitchToUnoTerms();
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(TermsErrorResultEvent event) {
        switch (event) {
            case RETRY:
                Timber.tag(LOG_TAG).d(TermsErrorResultEvent.RETRY.toString());
                // Retry restarts the flow at the login picker with the same FLIP transition as
                // start.
                showLoginPicker(3, AuthViewTransition.FLIP);
                break;
            case ABORT:
                Timber.tag(LOG_TAG).d(TermsErrorResultEvent.ABORT.toString());
                // Abort closes the auth views and hides the loader, then logs out and reports a
                // null user through onRejected.
                SVTAuth.getInstance().getViewManager().close();
                SVTAuth.getInstance().getViewManager().hideLoader();
                mTermsCoordinatorResultListener.onRejected();
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(TermsEvent event) {
        // Only SHOULD_GO_BACK is acted on. Any other value is logged as a warning.
        if (event.equals(TermsEvent.SHOULD_GO_BACK)) {
            SVTAuth.getInstance().getViewManager().navigateBack();
        } else {
            Timber.tag(LOG_TAG).w("Unhandled TermsEvent: %s", event);
        }
    }

    private void handleError(SVTAuthError error) {
        Timber.tag(LOG_TAG).d("handleError: %s", error);
        // Example: confirmLoginWithEmail fails with TOO_OLD_TERMS_VERSION. That opens the
        // action-required terms page instead of a dialog. Every other error is shown on the
        // current page, if there is one.
        if (error.equals(SVTAuthError.TOO_OLD_TERMS_VERSION)) {
            showUnoTermsUpdated();
        } else {
            if (mCurrentlyProcessedFragment != null) {
                mCurrentlyProcessedFragment.handleError(error);
            }
        }
    }


    @Override
    public void destroy() {
        // Removing the sticky code event keeps it from being delivered to a coordinator that
        // registers later.
        EventBus.getDefault().removeStickyEvent(LoginEmailVerifyManualEvent.class);

        // Unregisters from EventBus, then drops the parent, the listeners and the current page.
        removeEventBus();

        mMainCoordinatorListener = null;
        mLoginPickerViewResultListener = null;
        mLoginEmailViewResultListener = null;
        mLoginEmailVerifyManualResultListener = null;
        mCurrentlyProcessedFragment = null;
    }
}
