/*
 * Callback that receives the code a user typed for phone verification.
 */
package se.norsazo.duo.auth.interfaces;

public interface IAdditionAddPhoneConfirmCodeListener {
    void shouldVerifyCode(String userCode);
}
