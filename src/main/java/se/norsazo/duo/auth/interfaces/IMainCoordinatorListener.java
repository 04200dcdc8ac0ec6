/*
 * Final callback of the whole auth flow, carrying the user, the guardian approval state and an
 * abort flag.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

public interface IMainCoordinatorListener {
    void onResult(SVTUser user, GuardianApprovalState approvalState, boolean didAbort);
}
