package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.coordinators.LoginCoordinator;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

/**
 * These methods are to be implemented by the LoginCoordinator listener
 */
public interface ILoginCoordinatorResultListener {
    /**
     * Called when the login flow has completed.
     *
     * @param coordinatorThatFired The coordinator that completed it's work
     * @param user The logged in user (or null if no user was logged in OR aborted is true)
     * @param aborted True if the user aborted the login process
     * @param guardianApprovalState used to indicate how the guardian approval-flow was solved during authentication (or null if no guardian approval flow was needed)
     */
    void onResult(LoginCoordinator coordinatorThatFired, SVTUser user, boolean aborted, GuardianApprovalState guardianApprovalState);

    /**
     * Called to indicate the coordinator should be switched to the SignupCoordinator due to signup being initialized from within the login flow.
     *
     * @param coordinatorThatFired The LoginCoordinator that fired this method
     */
    void switchToSignup(LoginCoordinator coordinatorThatFired);
}
