/*
 * Runs the top-level authentication flow by starting one child coordinator at a time and choosing
 * the next from each child's result. start() first works out the user's state from stored tokens
 * and UserService's adequacy check, then opens signup or login, the guardian-approval screens or
 * the addition step, or reports straight to IMainCoordinatorListener. Signup and login results
 * pass through handleSignupLoginResult, which routes on the guardian-approval state string to the
 * guardian screens or the Amigo step; Amigo leads to confirmation for a new account and to
 * addition otherwise, and addition's result is the final one handed to the listener. When a child
 * hands back a result it is destroyed and removed from the child list, and the next child is
 * started. Signup, login, addition and Amigo children receive the same mOptions list, so options
 * added here, such as IGNORE_CACHE, carry into later steps.
 */
package se.norsazo.duo.auth.coordinators;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.interfaces.IAdditionCoordinatorListener;
import se.norsazo.duo.auth.interfaces.IAmigoCoordinatorListener;
import se.norsazo.duo.auth.interfaces.IConfirmationCoordinatorListener;
import se.norsazo.duo.auth.interfaces.IGuardianApprovalCoordinatorListener;
import se.norsazo.duo.auth.interfaces.ILoginCoordinatorResultListener;
import se.norsazo.duo.auth.interfaces.IMainCoordinatorListener;
import se.norsazo.duo.auth.interfaces.ISignupCoordinatorListener;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.AmigoService;
import se.norsazo.duo.auth.services.TokenStorage;
import se.norsazo.duo.auth.services.UnoGuardianApprovalService;
import se.norsazo.duo.auth.services.UserService;
import se.norsazo.duo.auth.services.serviceresources.AmigoProfile;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.helpers.GuardianApprovalHelper;

import timber.log.Timber;

/**
 * Child coordinators are tracked through the base class's addChildCoordinator and
 * removeChildCoordinator; the methods here decide which child comes next and pass results along.
 */
public class MainCoordinator extends CoordinatorBase implements ICoordinator
{
    private static final String LOG_TAG = "MainCoordinator";

    /**
     * Local enum, a different type from the SDK GuardianApprovalState class that is written fully
     * qualified elsewhere in this class; needsGuardianApproval maps the service's status strings
     * into it.
     */
    enum GuardianApprovalState {
        NOT_FOUND,
        AGE_NEEDED,
        NEEDED,
        NOT_NEEDED,
        PENDING,
        APPROVED
    }

    /**
     * Callback for needsGuardianApproval; each call in this class passes null for guardianEmail.
     */
    private interface GuardianApprovalResponse {
        void approvalCheckComplete(GuardianApprovalState guardianApprovalState, @Nullable String guardianEmail);
        void approvalCheckFailed(@NonNull SVTAuthError error);
    }

    /**
     * Callback for getUserState; on the no-token and failure paths the user is null and the state
     * is a freshly built GuardianApprovalState.
     */
    private interface UserStateResponse {
        void stateCheckComplete(UserState userState, @Nullable SVTUser updatedUser, @Nullable se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState);
    }

    /**
     * USER_NOT_LOGGED_IN comes from the token check alone, the two logged-in values from the
     * adequacy result, and USER_STATE_COULD_NOT_BE_DETERMINED from a failed adequacy check.
     */
    private enum UserState {
        USER_NOT_LOGGED_IN,
        USER_LOGGED_IN_BUT_NOT_ADEQUATE,
        USER_LOGGED_IN_AND_ADEQUATE,
        USER_STATE_COULD_NOT_BE_DETERMINED
    }

    private Context mApplicationContext;
    private IMainCoordinatorListener mMainCoordinatorListener;
    /**
     * Set from the signup or login result in handleSignupLoginResult and read in handleAmigoDone;
     * it stays false if the Amigo step is reached from the guardian flow with no signup or login
     * result before it.
     */
    private boolean mNewAccount;
    /**
     * One listener serves every GuardianApprovalCoordinator, whether it was started at the age
     * gate, on the guardian email screen or on the pending screen.
     */
    private IGuardianApprovalCoordinatorListener mGuardianApprovalCoordinatorListener = new IGuardianApprovalCoordinatorListener() {
        @Override
        public void cancel(GuardianApprovalCoordinator context, @NonNull SVTUser user, @NonNull se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            // Cancel hands the outcome to the listener after a fresh adequacy check and stops
            // there, unlike complete, which can still continue to the Amigo step.
            context.destroy();
            removeChildCoordinator(context);

            GuardianApprovalHelper.INSTANCE.startStatePolling();
            // mOptions is the same list the children and later checks receive, so the option stays
            // set after this; adding it again on a later pass leaves a duplicate, which contains()
            // does not mind.
            mOptions.add(AuthOption.IGNORE_CACHE);
            // An error from the adequacy check is reported to the listener with no user and
            // adequate=false.
            UserService.INSTANCE.checkIfUserIsAdequate(user, guardianApprovalState, mOptions, new UserService.GetIsUserAdequateResult() {
                @Override
                public void onSuccess(@Nullable SVTUser user, @NonNull se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState, boolean isAdequate) {
                    // The service's stored user and state are updated before the listener hears
                    // the result, so code reading UserService from inside the listener sees the
                    // new values.
                    UserService.INSTANCE.setUser(user, guardianApprovalState);
                    if (mMainCoordinatorListener != null) {
                        mMainCoordinatorListener.onResult(user, guardianApprovalState, isAdequate);
                    }
                }

                @Override
                public void onFailure(@NonNull SVTAuthError error) {
                    Timber.tag(LOG_TAG).e("Failure to check user adequacy due to: %s", error);
                    if (mMainCoordinatorListener != null) {
                        mMainCoordinatorListener.onResult(null, new se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState(), false);
                    }
                }
            });
        }

        @Override
        public void complete(GuardianApprovalCoordinator context, @NonNull SVTUser user, @NonNull se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            context.destroy();
            removeChildCoordinator(context);
            GuardianApprovalHelper.INSTANCE.startStatePolling();
            mOptions.add(AuthOption.IGNORE_CACHE);

            UserService.INSTANCE.checkIfUserIsAdequate(user, guardianApprovalState, mOptions, new UserService.GetIsUserAdequateResult() {
                @Override
                public void onSuccess(@Nullable SVTUser user, @NonNull se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState, boolean isAdequate) {
                    UserService.INSTANCE.setUser(user, guardianApprovalState);
                    // Only a non-null, adequate user continues to the Amigo step; a null user or
                    // an inadequate result ends the flow with that result reported as it came
                    // back.
                    if (user != null && isAdequate) {
                        showAmigoCoordinator(user, guardianApprovalState);
                    } else {
                        if (mMainCoordinatorListener != null) {
                            mMainCoordinatorListener.onResult(user, guardianApprovalState, isAdequate);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull SVTAuthError error) {
                    Timber.tag(LOG_TAG).e("Failure to check user adequacy due to: %s", error);
                    if (mMainCoordinatorListener != null) {
                        mMainCoordinatorListener.onResult(null, new se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState(), false);
                    }
                }
            });
        }

        @Override
        public void onSendEmailAgain(GuardianApprovalCoordinator context, SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            // Resend and change-email both replace the current coordinator with a fresh one opened
            // on the guardian email screen, carrying the same user and state.
            context.destroy();
            removeChildCoordinator(context);
            showEnterGuardianEmail(user, guardianApprovalState);
        }

        @Override
        public void onChangeEmail(GuardianApprovalCoordinator context, SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            context.destroy();
            removeChildCoordinator(context);
            showEnterGuardianEmail(user, guardianApprovalState);
        }

        @Override
        public void onGuardianEmailEntered(GuardianApprovalCoordinator context, SVTUser user, String guardianEmail, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            // The child is not destroyed here; handleGuardianEmail tears it down only after the
            // mail has been sent, and keeps it to show the error otherwise.
            handleGuardianEmail(context, user, guardianEmail, guardianApprovalState);

        }
        @Override
        public void onAgeEntered(GuardianApprovalCoordinator context, SVTUser user, int age, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            // The entered age goes to handleGuardianApprovalDone, which keeps this child alive
            // until the approval check answers.
            handleGuardianApprovalDone(context, user, age, guardianApprovalState);
        }
    };

    /**
     * Email signup and email login both end in the same magic-code wait, which is served by a
     * LoginCoordinator.
     */
    private ISignupCoordinatorListener mSignupCoordinatorListener = new ISignupCoordinatorListener() {

        @Override
        public void onResult(@NonNull SignupCoordinator context, SVTUser user, boolean newAccount, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            context.destroy();
            removeChildCoordinator(context);
            handleSignupLoginResult(user, newAccount, guardianApprovalState);
        }

        @Override
        public void onSignupWithEmailResult(@NonNull SignupCoordinator context, @NonNull String emailAddress)
        {
            Timber.tag(LOG_TAG).d("5 : MainCoordinator : ISignupCoordinatorListener : switch to wait for magic link ");
            context.destroy();
            removeChildCoordinator(context);
            showWaitForMagicCode(emailAddress);
        }

        @Override
        public void onLoginWithEmailResult(SignupCoordinator context, String emailAddress)
        {
            Timber.tag(LOG_TAG).d("5 : MainCoordinator : ISignupCoordinatorListener : switch to wait for magic link ");
            context.destroy();
            removeChildCoordinator(context);
            showWaitForMagicCode(emailAddress);
        }

        @Override
        public void switchToLogin(@NonNull SignupCoordinator context)
        {
            Timber.tag(LOG_TAG).d("5 : MainCoordinator : ISignupCoordinatorListener : switchToLogin ");
            context.destroy();
            removeChildCoordinator(context);
            showLogin();
        }
    };

    /**
     * The Amigo profile in the result is not used; only the user and state go on to
     * handleAmigoDone.
     */
    private IAmigoCoordinatorListener mAmigoCoordinatorListener = new IAmigoCoordinatorListener() {
        @Override
        public void onResult(AmigoCoordinator context, AmigoProfile profile, SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            context.destroy();
            removeChildCoordinator(context);
            handleAmigoDone(user, guardianApprovalState);
        }
    };

    /**
     * switchToSignup here and switchToLogin in the signup listener let the user move between the
     * two coordinators, each switch replacing the current child.
     */
    private ILoginCoordinatorResultListener mLoginCoordinatorResultListener = new ILoginCoordinatorResultListener() {
        @Override
        public void onResult(@NonNull LoginCoordinator context, SVTUser user, boolean newAccount, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            context.destroy();
            removeChildCoordinator(context);
            handleSignupLoginResult(user, newAccount, guardianApprovalState);
        }
        @Override
        public void switchToSignup(@NonNull LoginCoordinator context)
        {
            Timber.tag(LOG_TAG).d("MainCoordinator : ILoginCoordinatorResultListener : switchToSignup ");
            context.destroy();
            removeChildCoordinator(context);
            showSignup();
        }
    };

    private IConfirmationCoordinatorListener mConfirmationCoordinatorListener = new IConfirmationCoordinatorListener() {
        @Override
        public void onResult(@NonNull ConfirmationCoordinator context, SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
        {
            context.destroy();
            removeChildCoordinator(context);

            // Confirmation always leads to the addition step, whose result is the one reported to
            // the main listener.
            showAdditionCoordinator(user, guardianApprovalState);
        }
    };

    private IAdditionCoordinatorListener mAdditionCoordinatorListener = new IAdditionCoordinatorListener() {
        @Override
        public void onResult(@NonNull AdditionCoordinator context, SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState, boolean isAdequate)
        {
            context.destroy();
            removeChildCoordinator(context);
            // The addition step's user, state and adequacy are passed on unchanged as the final
            // result of the flow.
            if (mMainCoordinatorListener != null) {
                mMainCoordinatorListener.onResult(user, guardianApprovalState, isAdequate);
            }
        }
    };

    /**
     * The options list may be null, in which case an empty list is used so that start() and the
     * listeners can read and change it.
     */
    public MainCoordinator(@NonNull Context applicationContext, @NonNull IMainCoordinatorListener lstnr, @NonNull ArrayList<AuthMethod> methods, @Nullable ArrayList<AuthOption> options)
    {
        mMainCoordinatorListener = lstnr;
        // The methods list is kept by reference and handed to the signup and login children.
        mMethods = methods;
        mOptions = options != null ? options : new ArrayList<>();
        mApplicationContext = applicationContext;
    }

    //region ICoordinator
    @Override
    public void start()
    {
        mClassName = getClass().getSimpleName();
        // Routing waits for the asynchronous state check; nothing is shown until its callback
        // runs.
        getUserState(new UserStateResponse() {
            @Override
            public void stateCheckComplete(UserState userState, @Nullable SVTUser updatedUser, @Nullable se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState) {
                // Nothing is shown or reported once destroy() has cleared the main listener.
                if (mMainCoordinatorListener != null) {
                // mOptions is never null here; the constructor replaces a null options list with
                // an empty one.
                if (mOptions.contains(AuthOption.REQUIRE_GUARDIAN_APPROVAL)) {
                    // With REQUIRE_GUARDIAN_APPROVAL set, routing uses only this state string and
                    // the userState switch below is skipped, even for a user with no tokens. For
                    // example "pending" opens the pending screen, "needed" the email screen, and
                    // null or any other value, such as "approved", the age gate.
                    String state = guardianApprovalState.getState();

                    if (state == null) {
                        showAgeGate(updatedUser, guardianApprovalState);
                        return;
                    }

                    switch (state) {
                        case "pending":
                            showPendingGuardianApproval(updatedUser, guardianApprovalState);
                            return;
                        case "needed":
                            showEnterGuardianEmail(updatedUser, guardianApprovalState);
                            return;
                        default:
                            showAgeGate(updatedUser, guardianApprovalState);
                            return;
                    }
                }

                    // START_WITH_LOGIN picks login over signup for a user with no stored tokens;
                    // an adequate user is reported at once with adequate=true, and an undetermined
                    // state is reported as no user with adequate=false.
                    switch(userState) {
                        case USER_NOT_LOGGED_IN:
                            if(mOptions.contains(AuthOption.START_WITH_LOGIN)){
                                    showLogin();
                            } else {
                                showSignup();
                            }
                            break;
                        case USER_LOGGED_IN_BUT_NOT_ADEQUATE:
                            showAdditionCoordinator(updatedUser, guardianApprovalState);
                            break;
                        case USER_LOGGED_IN_AND_ADEQUATE:
                            mMainCoordinatorListener.onResult(updatedUser, guardianApprovalState, true);
                            break;
                        case USER_STATE_COULD_NOT_BE_DETERMINED:
                            mMainCoordinatorListener.onResult(null, new se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState(), false);
                        default:
                            break;
                        }
                    }
                }
        });
    }

    @SuppressWarnings("SameParameterValue")
    private void getUserState(final UserStateResponse callbackHandler) {
        Timber.tag(LOG_TAG).d("Getting user state...");

        // Check if user has any tokens if not then they haven't logged in
        if (!TokenStorage.INSTANCE.getHasTokenPair()) {
            // No network call is made on this path; the state passed on is a freshly built
            // GuardianApprovalState.
            callbackHandler.stateCheckComplete(UserState.USER_NOT_LOGGED_IN, null, new se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState());
            return;
        }


        // Passes no user and a fresh state, so the user and state in the success callback are what
        // start() routes on; the current mOptions go with the check.
        UserService.INSTANCE.checkIfUserIsAdequate(null, new se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState(), mOptions, new UserService.GetIsUserAdequateResult() {
            @Override
            public void onSuccess(@Nullable SVTUser user, @NonNull se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState, boolean isAdequate) {
                Timber.tag(LOG_TAG).d("Successfully retrieved user state: (user: %s)", user);

                if (isAdequate) {
                    callbackHandler.stateCheckComplete(UserState.USER_LOGGED_IN_AND_ADEQUATE, user, guardianApprovalState);
                } else {
                    callbackHandler.stateCheckComplete(UserState.USER_LOGGED_IN_BUT_NOT_ADEQUATE, user, guardianApprovalState);
                }
            }

            @Override
            public void onFailure(@NonNull SVTAuthError error) {
                Timber.tag(LOG_TAG).e("Failure to retrieve user state due to: %s", error);
                callbackHandler.stateCheckComplete(UserState.USER_STATE_COULD_NOT_BE_DETERMINED, null, new se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState());
            }
        });
    }

    /**
     * Sends a profile holding only the birth year, as a string (2010 becomes "2010"), through
     * updateProfile; both outcomes are only logged, so a failure does not change the flow.
     */
    private void sendBirthYearToAmigo(int birthYear)
    {
        AmigoProfile profile = new AmigoProfile();
        profile.setBirthYear(String.valueOf(birthYear));

        AmigoService
                .getInstance(mApplicationContext)
                .updateProfile(profile, new AmigoService.OnProfileResponse() {
                    @Override
                    public void onProfile(AmigoProfile profile) {
                        Timber.tag(LOG_TAG).d("MainCoordinator : sendBirthYearToAmigo : success");
                    }

                    @Override
                    public void onError(SVTAuthError error) {
                        Timber.tag(LOG_TAG).e("MainCoordinator : sendBirthYearToAmigo : failed : %s", error.toString());
                    }
                });
    }

    /**
     * Calls createProfileIfRequired first and sends the birth year only after it returns a
     * profile; on error the birth year is never sent and the failure is only logged as a warning.
     */
    private void createAmigoProfile(int birthYear)
    {
        AmigoService
                .getInstance(mApplicationContext)
                .createProfileIfRequired(new AmigoService.OnProfileResponse() {
                    @Override
                    public void onProfile(AmigoProfile profile) {
                        sendBirthYearToAmigo(birthYear);
                    }

                    @Override
                    public void onError(SVTAuthError error) {
                        Timber.tag(LOG_TAG).w("MainCoordinator : sendBirthYearToAmigo : failed : %s", error.toString());
                    }
                });
    }

    @SuppressWarnings("SameParameterValue")
    private void needsGuardianApproval(int age, final GuardianApprovalResponse callbackHandler) {
        Timber.tag(LOG_TAG).d("Getting needs guardian approval...");

        UnoGuardianApprovalService.INSTANCE.needsGuardianPermission(age, status -> {
            switch (status) {
                case "approved":
                    callbackHandler.approvalCheckComplete(GuardianApprovalState.APPROVED, null);
                    break;
                case "pending":
                    callbackHandler.approvalCheckComplete(GuardianApprovalState.PENDING, null);
                    break;
                case "not-needed":
                    callbackHandler.approvalCheckComplete(GuardianApprovalState.NOT_NEEDED, null);
                    break;
                case "age-needed":
                    callbackHandler.approvalCheckComplete(GuardianApprovalState.AGE_NEEDED, null);
                    break;
                case "not-found":
                    callbackHandler.approvalCheckComplete(GuardianApprovalState.NOT_FOUND, null);
                    break;
                case "needed":
                    callbackHandler.approvalCheckComplete(GuardianApprovalState.NEEDED, null);
                    break;
            }

            // The callbacks return null because the service's callback type expects a return
            // value.
            return null;
        }, err -> {
            Timber.tag(LOG_TAG).e("Failed to get needs guardian permission state");
            callbackHandler.approvalCheckFailed(err);
            return null;
        });
    }

    private void showSignup()
    {
        SignupCoordinator coordinator = new SignupCoordinator(mSignupCoordinatorListener, mMethods, mOptions);
        addChildCoordinator(coordinator);
        coordinator.start();
    }

    private void showLogin()
    {
        Timber.tag(LOG_TAG).d("6 : MainCoordinator : showLogin ");
        ArrayList<AuthMethod> defaultMethods = new ArrayList<>(Arrays.asList(SVTAuth.DEFAULT_AUTH_METHODS));
        LoginCoordinator coordinator = new LoginCoordinator(mLoginCoordinatorResultListener, mMethods, mOptions);
        addChildCoordinator(coordinator);
        coordinator.start();
    }

    private void showWaitForMagicCode(@NonNull final String email)
    {
        // Same coordinator type as showLogin, but entered through startAndWaitForCode with the
        // email address from the signup or login result.
        LoginCoordinator coordinator = new LoginCoordinator(mLoginCoordinatorResultListener, mMethods, mOptions);
        addChildCoordinator(coordinator);
        coordinator.startAndWaitForCode(email);
    }

    private void showConfirmationCoordinator(SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        ConfirmationCoordinator coordinator = new ConfirmationCoordinator(
                mConfirmationCoordinatorListener,
                user,
                guardianApprovalState
        );
        addChildCoordinator(coordinator);
        coordinator.start();
    }

    private void showAdditionCoordinator(SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        AdditionCoordinator coordinator = new AdditionCoordinator(
                mAdditionCoordinatorListener,
                user,
                guardianApprovalState,
                mOptions
        );
        addChildCoordinator(coordinator);
        coordinator.start();
    }

    private void showAmigoCoordinator(SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        AmigoCoordinator coordinator = new AmigoCoordinator(
                mApplicationContext,
                mAmigoCoordinatorListener,
                user,
                guardianApprovalState,
                mOptions
        );
        addChildCoordinator(coordinator);
        coordinator.start();
    }

    /**
     * The age gate, email and pending screens all build the same coordinator with the same
     * listener and differ only in the entry call.
     */
    private void showAgeGate(SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        GuardianApprovalCoordinator coordinator = new GuardianApprovalCoordinator(mGuardianApprovalCoordinatorListener, user, guardianApprovalState);
        addChildCoordinator(coordinator);
        coordinator.start();
    }

    private void showEnterGuardianEmail(SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        GuardianApprovalCoordinator coordinator = new GuardianApprovalCoordinator(mGuardianApprovalCoordinatorListener, user, guardianApprovalState);
        addChildCoordinator(coordinator);
        coordinator.showEnterGuardianEmailScreen();
    }

    private void showPendingGuardianApproval(SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        GuardianApprovalCoordinator coordinator = new GuardianApprovalCoordinator(mGuardianApprovalCoordinatorListener, user, guardianApprovalState);
        addChildCoordinator(coordinator);
        coordinator.showPendingGuardianApprovalScreen();
    }

    private void handleSignupLoginResult(SVTUser user, boolean newAccount, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        // Routing continues when a user came back or UserService's test says the state string
        // needs guardian approval; otherwise the result goes to the listener marked adequate and
        // the flow ends.
        boolean showConfirmation = user != null || UserService.INSTANCE.checkIfUserNeedsGuardianApproval(guardianApprovalState.getState());

        if (!showConfirmation) {
            mMainCoordinatorListener.onResult(user, guardianApprovalState, true);
            return;
        }

        // Recorded so handleAmigoDone can later choose confirmation for a new account and addition
        // otherwise.
        mNewAccount = newAccount;

        // The state string must be non-null past this point, since Objects.requireNonNull throws a
        // NullPointerException otherwise. "not-found" and "age-needed" both reopen the age gate;
        // any other value, for example "approved" or "not-needed", goes to the Amigo step.
        switch (Objects.requireNonNull(guardianApprovalState.getState())) {
            case "pending":
                showPendingGuardianApproval(user, guardianApprovalState);
                break;
            case "needed":
                showEnterGuardianEmail(user, guardianApprovalState);
                break;
            case "not-found":
            case "age-needed":
                showAgeGate(user, guardianApprovalState);
                break;
            default:
                showAmigoCoordinator(user, guardianApprovalState);
                break;
        }
    }

    private void handleGuardianEmail(GuardianApprovalCoordinator coordinator, SVTUser user, String guardianEmail, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        // The loader is hidden on both outcomes. On success the pending screen opens with the
        // state the service returned and then the email coordinator is torn down; on error that
        // coordinator stays and shows the error.
        SVTAuth.getInstance().getViewManager().showLoader();
        UnoGuardianApprovalService.INSTANCE.sendGuardianApprovalRequestMail(guardianEmail, status -> {
                    SVTAuth.getInstance().getViewManager().hideLoader();
                    showPendingGuardianApproval(user, status);
                    coordinator.destroy();
                    removeChildCoordinator(coordinator);
                    return null;
        }, err -> {
            SVTAuth.getInstance().getViewManager().hideLoader();
            coordinator.handleError(err);
            return null;
        });
    }

    private void handleGuardianApprovalDone(GuardianApprovalCoordinator coordinator, SVTUser user, int age, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        SVTAuth.getInstance().getViewManager().showLoader();
        // The Amigo profile work starts without being waited on and does not affect the approval
        // check that follows; its outcome is only logged.
        createAmigoProfile(age);
        needsGuardianApproval(
                age,
                new GuardianApprovalResponse() {
                    @Override
                    public void approvalCheckComplete(GuardianApprovalState state, @Nullable String guardianEmail) {
                        // Written in the server's form ("not-needed") that start() and
                        // handleSignupLoginResult compare against.
                        guardianApprovalState.setState(state.name().toLowerCase(Locale.ROOT).replace('_', '-'));

                        SVTAuth.getInstance().getViewManager().hideLoader();
                        Timber.tag(LOG_TAG).d("Guardian approval state = %s", state);
                        // APPROVED and NOT_NEEDED continue to the Amigo step, NEEDED and PENDING
                        // to the matching guardian screen, and NOT_FOUND and AGE_NEEDED back to
                        // the age gate.
                        switch (state) {
                            case NEEDED:
                                showEnterGuardianEmail(user, guardianApprovalState);
                                break;
                            case PENDING:
                                showPendingGuardianApproval(user, guardianApprovalState);
                                break;
                            case APPROVED:
                            case NOT_NEEDED:
                                showAmigoCoordinator(user, guardianApprovalState);
                                break;
                            case NOT_FOUND:
                            case AGE_NEEDED:
                                showAgeGate(user, guardianApprovalState);
                                break;
                            default:
                                break;
                        }

                        // The age-gate coordinator is destroyed only after the next screen has
                        // been started; on failure it is kept so it can show the error.
                        coordinator.destroy();
                        removeChildCoordinator(coordinator);
                    }

                    @Override
                    public void approvalCheckFailed(@NonNull SVTAuthError error) {
                        SVTAuth.getInstance().getViewManager().hideLoader();
                        coordinator.handleError(error);
                    }
                }
        );
    }

    private void handleAmigoDone(SVTUser user, se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState guardianApprovalState)
    {
        // Both branches end at the addition step, because the confirmation step leads there too.
        if (mNewAccount) {
            showConfirmationCoordinator(user, guardianApprovalState);
        } else {
            showAdditionCoordinator(user, guardianApprovalState);
        }
    }
    //endregion

    //region ICoordinator impl
    @Override
    public void destroy()
    {
        // Child coordinators are cleared through the base class before the list is dropped; the
        // null check makes a second destroy() skip this step.
        if (mChildCoordinators != null) {
            clearStoredCoordinators();
            mChildCoordinators = null;
        }

        // The listener fields are dropped; start()'s callback and several listeners check
        // mMainCoordinatorListener for null before reporting, so a result arriving after this is
        // stopped at those checks.
        mSignupCoordinatorListener = null;
        mLoginCoordinatorResultListener = null;
        mConfirmationCoordinatorListener = null;
        mMainCoordinatorListener = null;
    }
    //endregion
}
