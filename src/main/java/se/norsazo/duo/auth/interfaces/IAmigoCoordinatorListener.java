/*
 * Callback through which an amigo coordinator reports its result: the coordinator itself, the
 * amigo profile, the user and the guardian approval state.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.coordinators.AmigoCoordinator;
import se.norsazo.duo.auth.services.serviceresources.AmigoProfile;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

public interface IAmigoCoordinatorListener {
    void onResult(AmigoCoordinator coordinator, AmigoProfile amigoProfile, SVTUser svtUser, GuardianApprovalState approvalState);
}
