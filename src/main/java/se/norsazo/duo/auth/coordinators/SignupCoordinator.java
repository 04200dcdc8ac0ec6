/*
 * Runs the signup part of the auth UI. It shows a method picker, then an email or Google signup
 * page, and reports each outcome to the main coordinator listener. Fragments post their results on
 * the event bus. The @Subscribe handlers turn those events into calls on private listener objects,
 * which call CoordinatorService or UnoAuthLoginService. Failures go to whichever page
 * mCurrentlyProcessedFragment currently holds. Signup requests wait in ensureDownloadedTerms until
 * the terms are available. start() must run first to register for events and show the picker;
 * destroy() unregisters, clears listeners and the tracked page, and cancels pending terms
 * downloads.
 */
package se.norsazo.duo.auth.coordinators;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.LoginEmailResultEvent;
import se.norsazo.duo.auth.events.SignupEmailResultEvent;
import se.norsazo.duo.auth.events.SignupGoogleResultEvent;
import se.norsazo.duo.auth.events.SignupPickerResultEvent;
import se.norsazo.duo.auth.events.TermsEvent;
import se.norsazo.duo.auth.events.TermsUpdatedResultEvent;
import se.norsazo.duo.auth.interfaces.ISignupCoordinatorListener;
import se.norsazo.duo.auth.interfaces.ISignupEmailViewResultListener;
import se.norsazo.duo.auth.interfaces.ISignupGoogleViewResultListener;
import se.norsazo.duo.auth.interfaces.ISignupPickerResultListener;
import se.norsazo.duo.auth.interfaces.ITermsCoordinatorResultListener;
import se.norsazo.duo.auth.resources.AuthErrorMessage;
import se.norsazo.duo.auth.resources.AuthErrorMessageLookup;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.CoordinatorService;
import se.norsazo.duo.auth.services.UnoAuthLoginService;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.view.AuthViewTransition;
import se.norsazo.duo.auth.view.fragments.AuthFragmentBase;
import se.norsazo.duo.auth.view.fragments.SignupEmailFragment;
import se.norsazo.duo.auth.view.fragments.SignupGoogleFragment;
import se.norsazo.duo.auth.view.fragments.SignupPickerFragment;
import se.norsazo.duo.auth.view.fragments.UnoTermsFragment;
import se.norsazo.duo.auth.view.fragments.ViewContext;
import se.norsazo.duo.auth.view.fragments.ViewType;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.duo.helpers.TermsHelpers;
import se.norsazo.duo.helpers.UnoTerms;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

public class SignupCoordinator extends CoordinatorBase implements ICoordinator {

    private static final String LOG_TAG = SignupCoordinator.class.getSimpleName();

    /**
     * Receives every terminal outcome: onResult with a user or null, switchToLogin, and the email
     * signup and email login results. It is set once in the constructor and cleared in destroy().
     */
    private ISignupCoordinatorListener mMainCoordinatorListener;
    /**
     * Handles the picker's three outcomes. In this class it is invoked only from the
     * SignupPickerResultEvent handler below.
     */
    private ISignupPickerResultListener mSignupPickerResultListener = new ISignupPickerResultListener() {
        @Override
        public void onSignupMethodPicked(AuthMethod method) {
            Timber.tag(LOG_TAG).d("onSignupMethodPicked : method = %s : randomID = %s", method.name(), randomId);
            // EMAIL opens the email signup page and GOOGLE starts the Google flow behind a loader;
            // any other method falls to default and nothing happens.
            switch (method) {
                case EMAIL:
                    showEmailSignup();
                    break;
                case GOOGLE:
                    SVTAuth.getInstance().getViewManager().showLoader(true);
                    // An existing account finishes the flow with the onResult flag false, whereas
                    // signupWithGoogle passes true. An unknown email opens the Google signup page
                    // prefilled with that email. An email that belongs to an email-login account
                    // shows a hint dialog instead.
                    CoordinatorService.proceedWithGoogle(new CoordinatorService.SocialResult() {
                        @Override
                        public void didLogIn(SVTUser user, GuardianApprovalState guardianApprovalState) {
                            mMainCoordinatorListener.onResult(SignupCoordinator.this, user, false, guardianApprovalState);
                        }

                        @Override
                        public void shouldSignUp(String email) {
                            showGoogleSignup(email);
                        }

                        @Override
                        public void shouldLoginWithEmail(String email) {
                            showShouldLoginWithEmailError(email);
                        }

                        @Override
                        public void failure(SVTAuthError error) {
                            SVTAuth.getInstance().getViewManager().hideLoader();
                            Timber.tag(LOG_TAG).d("ISignupPickerResultListener : proceedWithGoogle : error = %s", error.name());
                            // A user-cancelled Google request only hides the loader and shows no
                            // dialog.
                            if (error != SVTAuthError.GOOGLE_REQUEST_WAS_CANCELLED_BY_USER) {
                                if (error.equals(SVTAuthError.TOO_OLD_TERMS_VERSION)) {
                                    // On outdated accepted terms, the updated terms are shown in
                                    // action-required mode instead of an error dialog. Accepting
                                    // or rejecting them arrives as a TermsUpdatedResultEvent.
                                    showUpdatedUnoTerms();
                                } else {
                                    // The tracked page is null after destroy(), so a late failure
                                    // is dropped instead of being shown.
                                    if (mCurrentlyProcessedFragment == null) {
                                        return;
                                    }
                                    mCurrentlyProcessedFragment.handleError(error);
                                }
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onShouldSwitchToLogin() {
            Timber.tag(LOG_TAG).d("onShouldSwitchToLogin : randomID = %s", randomId);
            mMainCoordinatorListener.switchToLogin(SignupCoordinator.this);
        }

        @Override
        public void onShouldClose() {
            Timber.tag(LOG_TAG).d("onShouldClose : randomID = %s", randomId);
            // Closing reports a null user together with a new, empty GuardianApprovalState, the
            // same shape used by every close and reject path in this class.
            mMainCoordinatorListener.onResult(SignupCoordinator.this, null, false, new GuardianApprovalState());
        }
    };
    private ISignupEmailViewResultListener mSignupEmailResultListener = new ISignupEmailViewResultListener() {
        @Override
        public void onEmailSignup(String email) {
            SVTAuth.getInstance().getViewManager().showLoader();
            Timber.tag(LOG_TAG).d("onEmailSignup COMPLETE: randomID = %s", randomId);
            // The actual signup is deferred until the terms are present. The loader shown above
            // stays up until a success is reported or a failure path hides it.
            ensureDownloadedTerms(() -> signupWithEmail(email));
        }

        @Override
        public void onEmailSignupShouldSwitchToLogin() {
            Timber.tag(LOG_TAG).d("onEmailSignupShouldSwitchToLogin  : randomID = %s", randomId);
            mMainCoordinatorListener.switchToLogin(SignupCoordinator.this);
        }

        @Override
        public void onEmailSignupShouldSwitchToTermsAndConditions(final String email) {
            Timber.tag(LOG_TAG).d("onEmailSignupShouldSwitchToTermsAndConditions : randomID = %s", randomId);
            // Shows the terms as read-only; see showUnoTerms for why errors keep going to the
            // email page.
            showUnoTerms();
        }

        @Override
        public void onEmailSignupShouldGoBack() {
            Timber.tag(LOG_TAG).d("onEmailSignupShouldGoBack : randomID = %s", randomId);
            SVTAuth.getInstance().getViewManager().navigateBack();
        }

        @Override
        public void onEmailSignupShouldClose() {
            Timber.tag(LOG_TAG).d("onEmailSignupShouldClose : randomID = %s", randomId);
            mMainCoordinatorListener.onResult(SignupCoordinator.this, null, false, new GuardianApprovalState());
        }
    };
    private ISignupGoogleViewResultListener mSignupGoogleResultListener = new ISignupGoogleViewResultListener() {

        @Override
        public void onGoogleSignup() {
            SVTAuth.getInstance().getViewManager().showLoader(false);
            // Same deferral as email signup: the Google signup request is sent only once the terms
            // are available.
            ensureDownloadedTerms(() -> signupWithGoogle());
        }

        @Override
        public void onGoogleSignupShouldSwitchToUnoTerms() {
            showUnoTerms();
        }

        @Override
        public void onGoogleSignupShouldGoBack() {
            SVTAuth.getInstance().getViewManager().navigateBack();
        }

        @Override
        public void onGoogleSignupShouldClose() {
            mMainCoordinatorListener.onResult(SignupCoordinator.this, null, false, new GuardianApprovalState());
        }
    };
    /**
     * The page that receives error dialogs. It is set when the picker, email, Google or
     * action-required terms page is shown, but not for the view-only terms page, and is cleared in
     * destroy().
     */
    private AuthFragmentBase mCurrentlyProcessedFragment;
    /**
     * Per-instance number included in log messages.
     */
    private int randomId = SVTAuth.getInstance().getRandomNumber();
    /**
     * Holds the terms downloads started by ensureDownloadedTerms; disposing it in destroy() stops
     * their callbacks from running after teardown.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Receives the result of the updated-terms flow. Rejection logs the user out and closes with a
     * null user; acceptance finishes with the onResult flag true.
     */
    private final ITermsCoordinatorResultListener mTermsCoordinatorResultListener = new ITermsCoordinatorResultListener() {
        @Override
        public void onAccepted(SVTUser user, GuardianApprovalState guardianApprovalState) {
            mMainCoordinatorListener.onResult(SignupCoordinator.this, user, true, guardianApprovalState);
        }

        @Override
        public void onRejected() {
            SVTAuth.getInstance().logout();
            mMainCoordinatorListener.onResult(SignupCoordinator.this, null, false, new GuardianApprovalState());
        }
    };


    public SignupCoordinator(
            ISignupCoordinatorListener main,
            ArrayList<AuthMethod> methods,
            ArrayList<AuthOption> options) {
        mMainCoordinatorListener = main;
        // mMethods and mOptions are inherited from CoordinatorBase; only the methods list is used
        // in this class, to build the picker.
        mMethods = methods;
        mOptions = options;
    }

    @Override
    public void start() {
        // Registration depends on SVTAuth's lifecycle flag; without it none of the @Subscribe
        // handlers below receive events, although the picker is still shown.
        if (SVTAuth.getInstance().getLifeCycleStarted()) {
            addEventBus();
        }
        showSignupPicker();
    }

    private void showSignupPicker() {
        AuthFragmentBase signupPickerFragment = new SignupPickerFragment();
        Bundle signupPickerBundle = new Bundle();
        Gson gson = new Gson();
        // The method list goes through Gson as a JSON string, because the Bundle argument is
        // stored with putString under "methods".
        String methodsString = gson.toJson(mMethods);
        signupPickerBundle.putString("methods", methodsString);
        signupPickerFragment.setArguments(signupPickerBundle);
        mCurrentlyProcessedFragment = signupPickerFragment;
        SVTAuth.getInstance().getViewManager().showPage(signupPickerFragment, 3, AuthViewTransition.FLIP, "SignupPickerFragment");
    }

    private void showEmailSignup() {
        SignupEmailFragment emailSignupFragment = new SignupEmailFragment();
        mCurrentlyProcessedFragment = emailSignupFragment;
        SVTAuth.getInstance().getViewManager().showPage(emailSignupFragment, 3, AuthViewTransition.MOVE, "SignupEmailFragment");
    }

    /**
     * When no page is tracked, for example after destroy(), no dialog is shown. Otherwise pressing
     * OK hides the loader and moves the user to email signup, because that Google email must use
     * the email route.
     */
    private void showShouldLoginWithEmailError(String googleEmail) {
        if (mCurrentlyProcessedFragment == null) {
            return;
        }

        final String title = StringHelper.getString(R.string.auth_error_social_login_hint_title);
        final String okButtonText = StringHelper.getString(R.string.auth_error_btn_ok);
        // The Google email is formatted into the hint message so the user sees which address to
        // use.
        final String okMessage = StringHelper.getString(R.string.auth_error_social_login_hint_message, googleEmail);

        mCurrentlyProcessedFragment.handleCustomError(title, okMessage, okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SVTAuth.getInstance().getViewManager().hideLoader();
                showEmailSignup();
            }
        });
    }

    private void showUnoTerms() {
        // Read-only terms with a back action. This page is not stored as the current fragment, so
        // errors still go to the signup page underneath.
        UnoTermsFragment unoLegalContainerFragment = new UnoTermsFragment(ViewType.VIEW_ONLY_WITH_BACK, ViewContext.SIGNUP);
        SVTAuth.getInstance().getViewManager().showPage(unoLegalContainerFragment, 3, AuthViewTransition.MOVE, "UnoTermsFragment");
    }

    private void showUpdatedUnoTerms() {
        // Action-required terms are tracked, so a failure of confirmTermsUpdated shows its dialog
        // on this page.
        UnoTermsFragment unoLegalContainerFragment = new UnoTermsFragment(ViewType.ACTION_REQUIRED, ViewContext.SIGNUP);
        mCurrentlyProcessedFragment = unoLegalContainerFragment;
        SVTAuth.getInstance().getViewManager().showPage(unoLegalContainerFragment, 3, AuthViewTransition.MOVE, "UnoTermsFragment");
    }

    private void showGoogleSignup(String email) {
        AuthFragmentBase googleSignupFragment = new SignupGoogleFragment();
        Bundle bundle = new Bundle();
        // The Google signup page receives the email to prefill and the launch context as string
        // arguments.
        bundle.putString("prefilledEmail", email);
        bundle.putString("launchedBy", "signup");
        googleSignupFragment.setArguments(bundle);
        mCurrentlyProcessedFragment = googleSignupFragment;
        SVTAuth.getInstance().getViewManager().showPage(googleSignupFragment, 3, AuthViewTransition.MOVE, "SignupGoogleFragment");
    }

    @Subscribe
    public void onMessageEvent(SignupPickerResultEvent event) {
        Timber.tag(LOG_TAG).d("onMessageEvent : MAIN (randomID = " + randomId + ")");
        // The event type is a plain string, and types not listed are ignored. For example,
        // "signupMethodSelected" carrying GOOGLE leads to proceedWithGoogle.
        switch (event.getType()) {
            case "ShouldClose":
                mSignupPickerResultListener.onShouldClose();
                break;
            case "ShouldSwitchToLogin":
                Timber.tag(LOG_TAG).d("onMessageEvent : SHOULD_SWITCH_TO_LOGIN (randomID = " + randomId + ")");
                mSignupPickerResultListener.onShouldSwitchToLogin();
                break;
            case "signupMethodSelected":
                mSignupPickerResultListener.onSignupMethodPicked(event.getSelectedAuthMethod());
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(TermsUpdatedResultEvent event) {
        // The event itself is an enum value, so the switch uses it directly; any other value does
        // nothing.
        switch (event) {
            case TERMS_REJECTED:
                mTermsCoordinatorResultListener.onRejected();
                break;
            case TERMS_ACCEPTED:
                // Acceptance is confirmed with the service first. On success the flow finishes
                // through the terms listener. On failure the looked-up title, body and button text
                // are shown, and OK navigates back.
                CoordinatorService.confirmTermsUpdated(new CoordinatorService.UserResult() {
                    @Override
                    public void success(SVTUser user, GuardianApprovalState guardianApprovalState) {
                        mTermsCoordinatorResultListener.onAccepted(user, guardianApprovalState);
                    }

                    @Override
                    public void failure(SVTAuthError error) {

                        AuthErrorMessage message = AuthErrorMessageLookup.getErrorMessageForAuthError(error);
                        // The fragment is cleared in destroy(), so a late callback after teardown
                        // is dropped here, as on the other failure paths.
                        if (mCurrentlyProcessedFragment == null) {
                            return;
                        }
                        mCurrentlyProcessedFragment.handleCustomError(message.title, message.body, message.okButtonText, (dialog, which) -> {
                            SVTAuth.getInstance().getViewManager().navigateBack();
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(SignupEmailResultEvent event) {
        // Maps email-page events onto the email listener; unlisted types are ignored.
        // "EmailSignup" starts the terms check followed by signupWithEmail.
        switch (event.getType()) {
            case "ShouldGoBack":
                mSignupEmailResultListener.onEmailSignupShouldGoBack();
                break;
            case "ShouldSwitchToLogin":
                mSignupEmailResultListener.onEmailSignupShouldSwitchToLogin();
                break;
            case "ShouldSwitchToTermsAndConditions":
                mSignupEmailResultListener.onEmailSignupShouldSwitchToTermsAndConditions(event.getEmail());
                break;
            case "EmailSignup":
                this.mSignupEmailResultListener.onEmailSignup(event.getEmail());
                break;
            case "ShouldClose":
                mSignupEmailResultListener.onEmailSignupShouldClose();
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(LoginEmailResultEvent event) {
        // Login events are also handled here. Their "EmailSignup" type starts an email login, not
        // a signup, and both "ShouldSwitchToSignup" and "ShouldGoBack" navigate back.
        switch (event.getType()) {
            case "EmailSignup":
                onLoginWithEmail(event.getEmail());
                break;
            case "ShouldSwitchToSignup":
            case "ShouldGoBack":
                mSignupEmailResultListener.onEmailSignupShouldGoBack();
                break;
        }

    }

    @Subscribe
    public void onMessageEvent(SignupGoogleResultEvent event) {
        // Google page events; types not listed are ignored.
        switch (event.getType()) {
            case SIGNUP:
                mSignupGoogleResultListener.onGoogleSignup();
                break;
            case SHOULD_SWITCH_TO_TERMS:
                mSignupGoogleResultListener.onGoogleSignupShouldSwitchToUnoTerms();
                break;
            case SHOULD_GO_BACK:
                mSignupGoogleResultListener.onGoogleSignupShouldGoBack();
                break;
        }
    }

    @Subscribe
    public void onMessageEvent(TermsEvent event) {
        // Only SHOULD_GO_BACK acts; every other TermsEvent is logged at warning level and ignored.
        if (event.equals(TermsEvent.SHOULD_GO_BACK)) {
            SVTAuth.getInstance().getViewManager().navigateBack();
        } else {
            Timber.tag(LOG_TAG).w("Unhandled TermsEvent: %s", event);
        }
    }

    @Override
    public void destroy() {
        // Unregistering first stops new events from reaching handlers whose listeners are about to
        // be set to null.
        removeEventBus();
        mMainCoordinatorListener = null;
        mSignupPickerResultListener = null;
        mSignupEmailResultListener = null;
        mCurrentlyProcessedFragment = null;
        // Cancels any in-flight terms download, so its onSuccess or onError never runs on the
        // torn-down coordinator.
        disposables.dispose();
    }

    private void signupWithEmail(String email) {
        // On success only the email is passed on; no user object is returned, and the main
        // listener continues from there.
        CoordinatorService.signupWithEmail(email, new CoordinatorService.SignupWithEmailResult() {
            @Override
            public void didSignUp() {
                mMainCoordinatorListener.onSignupWithEmailResult(SignupCoordinator.this, email);
            }

            @Override
            public void failure(SVTAuthError error) {
                handleSignupFailure(error);
            }
        });
    }

    private void signupWithGoogle() {
        // Success finishes the flow directly with the onResult flag true and the approval state
        // from the service.
        CoordinatorService.signupWithGoogle(new CoordinatorService.SignupResult() {
            @Override
            public void didSignUp(SVTUser user, GuardianApprovalState guardianApprovalState) {
                mMainCoordinatorListener.onResult(SignupCoordinator.this, user, true, guardianApprovalState);
            }

            @Override
            public void failure(SVTAuthError error) {
                handleSignupFailure(error);
            }
        });
    }

    /**
     * Shared failure path for both signup requests. It always hides the loader before deciding
     * what to show.
     */
    private void handleSignupFailure(SVTAuthError error) {
        SVTAuth.getInstance().getViewManager().hideLoader();
        // INVALID_TERMS_VERSION drops the cached terms and unticks the terms checkbox, so the user
        // has to accept the terms again before retrying; the error is still forwarded to the page
        // afterwards.
        if (error.equals(SVTAuthError.INVALID_TERMS_VERSION)) {
            clearTermsCacheAndResetApprovalState();
        }
        if (mCurrentlyProcessedFragment != null) {
            mCurrentlyProcessedFragment.handleError(error);
        }
    }

    private void onLoginWithEmail(final String email) {
        Timber.tag(LOG_TAG).d("start login with email");
        SVTAuth.getInstance().getViewManager().showLoader();
        // Each lambda returns null because the callbacks are function types that expect a return
        // value.
        UnoAuthLoginService.INSTANCE.startLoginWithEmail(
                email,
                () -> {
                    mMainCoordinatorListener.onLoginWithEmailResult(SignupCoordinator.this, email);
                    return null;
                },
                error -> {
                    SVTAuth.getInstance().getViewManager().hideLoader();
                    Timber.tag(LOG_TAG).d("handleError : %s", error);
                    // Unlike handleSignupFailure, outdated accepted terms during login show the
                    // updated terms page and do not clear the cache. Other errors are forwarded
                    // only when both the fragment and the error are non-null.
                    if (error == SVTAuthError.TOO_OLD_TERMS_VERSION) {
                        showUpdatedUnoTerms();
                    } else if (mCurrentlyProcessedFragment != null && error != null) {
                        mCurrentlyProcessedFragment.handleError(error);
                    }
                    return null;
                });
    }

    /**
     * Continuation run once the terms are available, either immediately or after a download.
     */
    private interface TermsDownloadedResultCallback {
        void onDownloaded();
    }

    /**
     * If the terms are already initialized, the callback runs at once on the caller's thread.
     * Otherwise the download runs on the io scheduler and is delivered on the main thread.
     * retry(3) resubscribes after each failure, so there are up to 4 attempts in total. Only after
     * the last failure is the loader hidden and UNKNOWN shown on the tracked page.
     */
    private void ensureDownloadedTerms(TermsDownloadedResultCallback callback) {
        if (TermsHelpers.INSTANCE.isUnoTermsInitialized()) {
            callback.onDownloaded();
            return;
        }

        Timber.tag(LOG_TAG).d("Terms hasn't been downloaded -> downloading before continuing");
        disposables.add(
                TermsHelpers.INSTANCE.initializeUnoTerms()
                        .retry(3)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<UnoTerms>() {
                            @Override
                            public void onSuccess(UnoTerms terms) {
                                callback.onDownloaded();
                            }

                            @Override
                            public void onError(Throwable e) {
                                SVTAuth.getInstance().getViewManager().hideLoader();
                                if (mCurrentlyProcessedFragment != null) {
                                    mCurrentlyProcessedFragment.handleError(SVTAuthError.UNKNOWN);
                                }
                            }
                        }));
    }

    /**
     * Only the email and Google signup pages have a terms checkbox to reset. Any other tracked
     * page, or none, is left as it is, while the cached terms are cleared in every case.
     */
    private void clearTermsCacheAndResetApprovalState() {
        TermsHelpers.INSTANCE.clearCachedUnoTerms();
        if (mCurrentlyProcessedFragment instanceof SignupEmailFragment) {
            ((SignupEmailFragment) mCurrentlyProcessedFragment).resetAcceptedTermsCheckBox();
        } else if (mCurrentlyProcessedFragment instanceof SignupGoogleFragment) {
            ((SignupGoogleFragment) mCurrentlyProcessedFragment).resetAcceptedTermsCheckBox();
        }
    }
}
