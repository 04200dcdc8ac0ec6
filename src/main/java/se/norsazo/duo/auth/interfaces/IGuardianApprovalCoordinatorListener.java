/*
 * Callbacks from GuardianApprovalCoordinator, each passing the coordinator itself, the user, and
 * the current GuardianApprovalState, so a listener can act on any step without storing the flow's
 * state itself.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.coordinators.GuardianApprovalCoordinator;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

/**
 * Reports the steps of the guardian approval flow: the birth year from the age gate, the
 * guardian's e-mail, the pending screen's choices, and cancel.
 */
public interface IGuardianApprovalCoordinatorListener {
    void cancel(GuardianApprovalCoordinator context, SVTUser user, GuardianApprovalState guardianApprovalState);
    void complete(GuardianApprovalCoordinator context, SVTUser user, GuardianApprovalState guardianApprovalState);
    void onSendEmailAgain(GuardianApprovalCoordinator context, SVTUser user, GuardianApprovalState guardianApprovalState);
    void onChangeEmail(GuardianApprovalCoordinator context, SVTUser user, GuardianApprovalState guardianApprovalState);
    /**
     * The e-mail arrives as the string the coordinator read.
     */
    void onGuardianEmailEntered(GuardianApprovalCoordinator context, SVTUser user, String guardianEmail, GuardianApprovalState guardianApprovalState);
    /**
     * The int is passed through as the coordinator supplies it.
     */
    void onAgeEntered(GuardianApprovalCoordinator context, SVTUser user, int age, GuardianApprovalState guardianApprovalState);
}
