/*
 * Singleton entry point for the app's authentication: interactive login, user lookup, logout,
 * Google account linking, authenticated API requests and deep links. initialize must run first,
 * because it creates the view and event managers and stores the root activity that the login flow
 * needs. A login first asks UserService whether the current user already meets the requested
 * options. Only when that check fails or falls short is a MainCoordinator built, and its outcome
 * comes back through mMainCoordinatorListener to the stored LoginResultListener. The host's
 * lifecycle and activity-result calls are passed on to the running coordinator, the event manager,
 * Google and Facebook, while token and session work goes to SVTAuthSessionManager.
 */
package se.norsazo.duo.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.auth.coordinators.MainCoordinator;
import se.norsazo.duo.auth.interfaces.IMainCoordinatorListener;
import se.norsazo.duo.auth.resources.AuthExternalEventManager;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.AmigoService;
import se.norsazo.duo.auth.services.AuthenticatedUrlRequestService;
import se.norsazo.duo.auth.services.DeepLinkService;
import se.norsazo.duo.auth.services.GoogleService;
import se.norsazo.duo.auth.services.HeadlessAuthService;
import se.norsazo.duo.auth.services.UnoAuthCurrentUserService;
import se.norsazo.duo.auth.services.UserService;
import se.norsazo.duo.auth.services.serviceresources.Demographics;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.view.SVTAuthViewManager;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

/**
 * SVT Authentication service
 */

public class SVTAuth {
    private static final String LOG_TAG = "SVTAuth";

    /**
     * Methods used when a caller passes null or an empty list; each use copies them into a new
     * ArrayList, so no caller gets a list backed by this shared array.
     */
    public static final AuthMethod[] DEFAULT_AUTH_METHODS = new AuthMethod[]{AuthMethod.EMAIL, AuthMethod.GOOGLE};

    /**
     * Listener of the login currently running through the coordinator; it is stored in
     * createAndStartMainCoordinator and called once the coordinator reports a result.
     */
    private LoginResultListener mCurrentAuthResultListener;
    /**
     * Set only while a login flow runs; cleared after destroy in mMainCoordinatorListener, and
     * null-checked by the lifecycle callbacks.
     */
    private MainCoordinator mMainCoordinator;
    private SVTAuthViewManager mViewManager;
    private AuthExternalEventManager mExternalEventManager;

    /**
     * Root activity passed to initialize; its application context builds the coordinator, and the
     * Facebook handler hands it out for the Facebook login.
     */
    private Activity mCurrentRootActivity;

    public Activity getActivity(){
        return mCurrentRootActivity;
    }

    private final FacebookCallbackHandler mFacebookCallbackHandler = new FacebookCallbackHandler();

    public FacebookCallbackHandler getFacebookCallbackHandler(){
        return mFacebookCallbackHandler;
    }

    /**
     * Hands the host's activity results on to the callback manager of a running Facebook login.
     */
    public class FacebookCallbackHandler {
        /**
         * Set while a Facebook login waits for its activity result; onAuthActivityResult forwards
         * results only while this is non-null.
         */
        private CallbackManager mCallbackManager;

        public Activity getActivityForFacebookCallback(){
            return mCurrentRootActivity;
        }

        public void addFacebookActivityResultListener(CallbackManager callbackManager){
            mCallbackManager = callbackManager;
        }

        public void removeFacebookActivityResultListener(){
            mCallbackManager = null;
        }
    }

    // Show login UI and get logged in with a user
    public interface LoginResultListener {
        void onAuthEnded(SVTUser svtUser,
                         GuardianApprovalState guardianApprovalState, boolean isAdequate);
    }

    // Result of the logout operation
    public interface LogoutResultListener {
        void success();
        void failure(SVTAuthError errorType);
    }

    // Get a simple succeed or fail result back
    public interface UnoVoidResult {
        void success();
        void failure(SVTAuthError errorType);
    }

    // Get a raw result from a uno API
    public interface UnoPlainUserResult {
        void success(SVTUser svtUser);
        void failure(SVTAuthError errorType);
    }

    // Will be triggered when the user changes
    public interface UserChangeListener {
        void onUserChange(SVTUser newUser, SVTUser oldUser, GuardianApprovalState guardianApprovalState);
    }

    public interface AuthUserResult {
        void onSuccess(SVTUser svtUser, GuardianApprovalState guardianApprovalState, boolean isAdequate);
        void onFailure(SVTAuthError errorType);
    }


    // Result handler for any deep link operation [amigo deeplink]
    public interface DeepLinkOperationListener {
        void success();

        void failure(SVTAuthError errorType);
    }

    // Will be triggered when the demographics have changed
    public interface AmigoDemographicsChangeListener {
        void onDemographicsChange(Demographics oldDemographics, Demographics newDemographics);
    }

    /**
     * Holder idiom: the instance is created on the first call, and JVM class initialisation makes
     * that creation happen once.
     */
    public static SVTAuth getInstance() {
        return Holder.INSTANCE;
    }

    private SVTAuth(){}

    /**
     * Must run before any login: mViewManager is used without a null check when a login ends, and
     * getActivity() is dereferenced when a coordinator is built. A second call replaces both
     * managers, so listeners added to the old event manager no longer receive events.
     */
    public void initialize(Activity currentRootActivity, FragmentManager loginFragmentManager){
        Timber.tag(LOG_TAG).d("Initializing SVTAuth");
        mViewManager = new SVTAuthViewManager(loginFragmentManager, currentRootActivity);
        mExternalEventManager = new AuthExternalEventManager();
        mCurrentRootActivity = currentRootActivity;

    }

    /**
     * Receives the coordinator's final outcome. The coordinator is destroyed and cleared first so
     * lifecycle calls stop reaching it, then the login view is closed, and only then does the
     * caller's listener get the user, approval state and adequacy flag.
     */
    IMainCoordinatorListener mMainCoordinatorListener = new IMainCoordinatorListener() {
        @Override
        public void onResult(SVTUser user, GuardianApprovalState guardianApprovalState, boolean isAdequate){
            if(mMainCoordinator != null){
                //coordinator can be destroyed now
                mMainCoordinator.destroy();
                mMainCoordinator = null;
            }

            mViewManager.close();
            mCurrentAuthResultListener.onAuthEnded(user, guardianApprovalState, isAdequate);
        }

    };

    /**
     * Check if user is logged in with all optional login conditions
     * If the user isn't logged in it will trigger a login to start subscription UI
     */
    public void login( LoginResultListener completionsListener ){
        launchLogin(new ArrayList<>(Arrays.asList(DEFAULT_AUTH_METHODS)), null, completionsListener);
    }

    public void login(ArrayList<AuthMethod> methods, LoginResultListener completionsListener ){
        launchLogin(methods, null, completionsListener);
    }

    public void login(ArrayList<AuthMethod> methods, ArrayList<AuthOption> options, LoginResultListener completionsListener){
        launchLogin( methods, options, completionsListener);
    }

    /**
     * Null or empty arguments fall back to defaults, e.g. login(new ArrayList<>(), null, l) runs
     * with [EMAIL, GOOGLE] and no options.
     */
    private void launchLogin(ArrayList<AuthMethod> methods, ArrayList<AuthOption> options, final LoginResultListener completionsListener ){
        ArrayList<AuthMethod> defaultMethods = new ArrayList<>(Arrays.asList(DEFAULT_AUTH_METHODS));
        ArrayList<AuthOption> defaultOptions = new ArrayList<>();

        final ArrayList<AuthMethod> finalRequestedMethods = methods != null && methods.size() > 0 ? methods : defaultMethods;
        // When the caller passes a non-empty options list, that same list is used, so the
        // guardian-approval add below also changes the caller's list.
        final ArrayList<AuthOption> finalRequestedOptions = options != null && options.size() > 0 ? options : defaultOptions;

        //If user is logged in and have an adequate subscription, we can skip the login flow.
        UserService.INSTANCE.checkIfUserIsAdequate(null, new GuardianApprovalState(),  finalRequestedOptions, new UserService.GetIsUserAdequateResult() {
            // Fast path: an adequate user who needs no guardian approval is reported straight to
            // the listener, with no coordinator, no UI and no change to
            // mCurrentAuthResultListener.
            @Override
            public void onSuccess(SVTUser svtUser, GuardianApprovalState guardianApprovalState, boolean isAdequate) {

                // Guardian approval state
                boolean isGuardianApprovalRequired = UserService.INSTANCE.checkIfUserNeedsGuardianApproval(guardianApprovalState.getState());

                if (isAdequate && !isGuardianApprovalRequired ) {
                    //user is logged in and has an adequate subscription without the need of a Guardian approval
                    completionsListener.onAuthEnded(svtUser, guardianApprovalState, true);
                } else {
                    // The guardian-approval requirement is passed to the coordinator as an extra
                    // option alongside those the caller asked for.
                    if(isGuardianApprovalRequired) {
                        finalRequestedOptions.add(AuthOption.REQUIRE_GUARDIAN_APPROVAL);
                    }
                    createAndStartMainCoordinator(finalRequestedMethods, finalRequestedOptions, completionsListener);
                }
            }

            // Any failure of the pre-check, including a user who is not logged in, leads to the
            // full login flow with the options unchanged.
            @Override
            public void onFailure(SVTAuthError errorType) {
                createAndStartMainCoordinator(finalRequestedMethods, finalRequestedOptions, completionsListener);
            }
        });

    }

    /**
     * Needs initialize to have stored the root activity. The caller's listener is kept here and
     * called later by mMainCoordinatorListener, not by the coordinator itself.
     */
    private void createAndStartMainCoordinator(ArrayList<AuthMethod> finalRequestedMethods, ArrayList<AuthOption> finalRequestedOptions, LoginResultListener completionsListener){
        mMainCoordinator = new MainCoordinator(getActivity().getApplicationContext(),  mMainCoordinatorListener, finalRequestedMethods, finalRequestedOptions);
        mMainCoordinator.start();
        mCurrentAuthResultListener = completionsListener;

    }

    /**
     * A helper method to get the user's information
     */
    public void getUser(ArrayList<AuthOption> checkIfUserMeetsTheseRequirements, final AuthUserResult callbackHandler) {
        Timber.tag(LOG_TAG).d("1 SVTAuth : getUser");
        UserService.INSTANCE.checkIfUserIsAdequate(null, new GuardianApprovalState(), checkIfUserMeetsTheseRequirements, new UserService.GetIsUserAdequateResult() {
            @Override
            public void onSuccess(SVTUser svtUser, GuardianApprovalState guardianApprovalState, boolean isAdequate) {
                Timber.tag(LOG_TAG).d("Successfully checkIfUserIsAdequate: (user: %s, isAdequate: %b)", svtUser, isAdequate);
                callbackHandler.onSuccess(svtUser, guardianApprovalState, isAdequate);
            }

            @Override
            public void onFailure(SVTAuthError errorType) {
                // A missing login is an expected outcome and is logged at debug level; any other
                // error is logged as an error. Both are forwarded to the caller.
                if (errorType == SVTAuthError.USER_IS_NOT_LOGGED_IN) {
                    Timber.tag(LOG_TAG).d("Failure to checkIfUserIsAdequate due to: %s", errorType);
                } else {
                    Timber.tag(LOG_TAG).e("Failure to checkIfUserIsAdequate due to: %s", errorType);
                }
                callbackHandler.onFailure(errorType);
            }
        });
    }

    /**
     * Start logout operation
     */
    public void logout( final LogoutResultListener callbackHandler ){
        // Adapts the session manager's own listener type to SVTAuth's LogoutResultListener,
        // passing each result through unchanged.
        SVTAuthSessionManager.logout( new SVTAuthSessionManager.LogoutResultListener() {
            @Override
            public void success() { callbackHandler.success(); }

            @Override
            public void failure(SVTAuthError errorType) { callbackHandler.failure(errorType); }
        });
    }

    /**
     * Fire-and-forget variant: neither success nor the not-logged-in case is reported.
     */
    public void logout(){
        SVTAuthSessionManager.logout();
    }

    /**
     * Add a Google account to the current user
     */
    public void addGoogle( UnoVoidResult callback ){
        HeadlessAuthService.addGoogleToAccount(callback);
    }

    /**
     * Remove the Google account from the current user and end the Google session
     */
    public void removeGoogle( UnoVoidResult callback ){
        // The local Google session is ended only after the account is removed from the user; on
        // failure the Google session stays and only the error is reported.
        UnoAuthCurrentUserService.INSTANCE.removeGoogleAccount(() -> {
            SVTAuthSessionManager.invalidateGoogleSession();
            callback.success();
            return null;
        }, authError -> {
            callback.failure(authError);
            return null;
        });
    }

    public SVTAuthViewManager getViewManager(){
        return mViewManager;
    }

    /**
     * True between onLifeCycleStart and onLifeCycleStop; inside this class it is only set there
     * and read through the getter.
     */
    private boolean mLifecycleStarted = false;
    public boolean getLifeCycleStarted( ){
        return mLifecycleStarted;
    }

    /**
     * Let SVTAuth know that the app has entered onStart
     */
    public void onLifeCycleStart(){
        mLifecycleStarted = true;

        if(mExternalEventManager != null) {
            mExternalEventManager.onLifecycleStart();
        }

        // A coordinator exists only while a login is running, so outside a login only the event
        // manager hears about the lifecycle.
        if(mMainCoordinator != null){
            mMainCoordinator.onLifecycleStart();
        }
    }

    /**
     * Let SVTAuth know that the app has entered onStop
     */
    public void onLifeCycleStop(){
        mLifecycleStarted = false;

        if(mExternalEventManager != null) {
            mExternalEventManager.onLifecycleStop();
        }

        if(mMainCoordinator != null){
            mMainCoordinator.onLifecycleStop();
        }
    }


    /**
     * Check if user is logged in to SVT (avoid this if you can and only use it to maintain legacy functionality)
     */
    public boolean isLoggedIn() {
        return SVTAuthSessionManager.isLoggedIn();
    }

    /**
     * Let SVTAuth handle an activity-result from an external activity (like a oAuth-flow) if necessary
     */
    public void onAuthActivityResult(int requestCode, int resultCode, Intent data){
        // Google handles a result only when it is waiting for that request code, whereas a
        // registered Facebook callback manager gets every result, so both may see the same result.
        if(GoogleService.INSTANCE.hasPendingResultForRequestCode(requestCode)){
            GoogleService.INSTANCE.onActivityResult(requestCode, data);
        }
        if(mFacebookCallbackHandler.mCallbackManager != null){
            mFacebookCallbackHandler.mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Sends parameters with PUT to the Amigo base URL plus "me/achievements" and no extra headers.
     * On success it unwraps the "data" object, e.g. {"data":{"id":7}} gives success("{\"id\":7}",
     * status). A body that is not JSON or lacks a "data" object gives internalError(UNKNOWN).
     */
    public void unlockAchievement(String parameters, AuthenticatedUrlRequestService.AuthenticatedRequestResponse callbackHandler){
        String achievementsUrl = AmigoService.getBaseUrl() + "me/achievements";

        authenticatedUrlRequest(achievementsUrl, "PUT", parameters, "", new AuthenticatedUrlRequestService.AuthenticatedRequestResponse() {
            @Override
            public void success(String data, int status) {

                try {
                    JSONObject rawResponse = new JSONObject(data);
                    String extractedData = rawResponse.getJSONObject("data").toString();
                    callbackHandler.success(extractedData,status);
                }
                catch(JSONException ex) {
                    callbackHandler.internalError(SVTAuthError.UNKNOWN);
                }
            }

            @Override
            public void failure(String error) {
                callbackHandler.failure(error);
            }

            @Override
            public void internalError(SVTAuthError error) {
                callbackHandler.internalError(error);
            }
        });
    }


    /**
     * Add a listener for user state changes
     */
    public void addUserStateChangeListener( UserChangeListener lstnr ){
        // Before initialize there is no event manager, so listeners added then are dropped without
        // notice; the same holds for the add and remove methods below.
        if(mExternalEventManager != null) {
            mExternalEventManager.addListener( lstnr );
        }
    }

    /**
     * Add a listener for demographics changes
     */
    public void addAmigoDemographicsChangeListener( AmigoDemographicsChangeListener lstnr ){
        if(mExternalEventManager != null) {
            mExternalEventManager.addListener( lstnr );
        }
    }

    /**
     * Remove a listener for user state changes
     */
    public void removeUserStateChangeListener( UserChangeListener lstnr ){
        if(mExternalEventManager != null) {
            mExternalEventManager.removeListener( lstnr );
        }
    }

    /**
     * Remove a listener for demographics changes
     */
    public void removeAmigoDemographicsChangeListener( AmigoDemographicsChangeListener lstnr ){
        if(mExternalEventManager != null) {
            mExternalEventManager.removeListener( lstnr );
        }
    }

    // Public util for raw API-requests without necessary parsing
    public void authenticatedUrlRequest(String url, String method, String parameters, String headers, AuthenticatedUrlRequestService.AuthenticatedRequestResponse callbackHandler){
        // Uses the application context
        new AuthenticatedUrlRequestService(DuoApp.getContext()).performAuthenticatedUrlRequest(url, method, parameters, headers, callbackHandler, null);
    }

    public void handleDeepLink(Uri deepLink, DeepLinkService.DeepLinkCallback callback) {
        // Each deep link is handled by a new DeepLinkService; the result arrives only through the
        // callback.
        new DeepLinkService().handleDeepLink(deepLink, callback);
    }

    private Random mRandom = new Random();
    public int getRandomNumber(){
        // Returns a value from 0 to 99 inclusive, drawn from one Random shared by all callers of
        // the singleton.
        return mRandom.nextInt(100);
    }

    private static class Holder{
        static final SVTAuth INSTANCE = new SVTAuth();
    }
}
