/*
 * Callbacks that request a password reset for an email, or navigation back.
 */
package se.norsazo.duo.auth.interfaces;

public interface IForgottenPasswordViewResultListener {
    void onShouldResetPasswordForEmail(String email);
    void onShouldGoBack();
}
