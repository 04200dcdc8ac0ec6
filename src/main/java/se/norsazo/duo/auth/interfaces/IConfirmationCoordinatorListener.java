/*
 * Callback delivering a confirmation coordinator's finished result: the coordinator that fired,
 * the user and the guardian approval state.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.coordinators.ConfirmationCoordinator;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

public interface IConfirmationCoordinatorListener {
    void onResult(ConfirmationCoordinator coordinator, SVTUser svtUser, GuardianApprovalState approvalState);
}
