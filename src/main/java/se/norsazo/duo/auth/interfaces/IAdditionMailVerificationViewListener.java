/*
 * Callbacks reporting either a verified email with its user, or that verification was skipped.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.services.serviceresources.SVTUser;

public interface IAdditionMailVerificationViewListener {
    void userEmailVerified(SVTUser svtUser);
    void continueWithoutVerifyingMail();
}
