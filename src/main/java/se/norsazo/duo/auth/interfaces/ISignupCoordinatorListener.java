package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.coordinators.SignupCoordinator;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

/**
 * These methods are to be implemented by the SignupCoordinator listener
 */
public interface ISignupCoordinatorListener {
    /**
     * Called when the signup flow has completed.
     *
     * @param coordinatorThatFired The coordinator that completed it's work
     * @param user The logged in user (or null if no user was logged in OR aborted is true)
     * @param aborted True if the user aborted the login process
     * @param guardianApprovalState used to indicate how the guardian approval-flow was solved during authentication (or null if no guardian approval flow was needed)
     */
    void onResult(SignupCoordinator coordinatorThatFired, SVTUser user, boolean aborted, GuardianApprovalState guardianApprovalState);

    /**
     * Called to indicate the coordinator should be switched to the LoginCoordinator due to login being initialized from within the signup flow.
     *
     * @param coordinatorThatFired The SignupCoordinator that fired this method
     */
    void switchToLogin(SignupCoordinator coordinatorThatFired);

    /**
     * Both callbacks pass the email typed in the signup flow, so the listener can continue with
     * that address without asking for it again.
     */
    void onSignupWithEmailResult(SignupCoordinator signupCoordinator, String emailFromSignup);
    void onLoginWithEmailResult(SignupCoordinator signupCoordinator, String emailFromLoginWithEmail);
}
