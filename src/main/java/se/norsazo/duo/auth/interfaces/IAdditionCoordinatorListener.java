/*
 * Callback through which an addition coordinator reports that it has finished, with the user, the
 * guardian approval state and whether the flow was aborted.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.coordinators.AdditionCoordinator;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

public interface IAdditionCoordinatorListener {
    void onResult(AdditionCoordinator coordinatorThatFired, SVTUser svtUser, GuardianApprovalState approvalState, boolean aborted);
}
