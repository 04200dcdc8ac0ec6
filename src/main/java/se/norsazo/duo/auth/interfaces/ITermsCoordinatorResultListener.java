/*
 * Terms outcome callbacks: acceptance carries the user and the guardian approval state, while
 * rejection carries nothing.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

public interface ITermsCoordinatorResultListener {
    void onAccepted(SVTUser user, GuardianApprovalState guardianApprovalState);
    void onRejected();
}
