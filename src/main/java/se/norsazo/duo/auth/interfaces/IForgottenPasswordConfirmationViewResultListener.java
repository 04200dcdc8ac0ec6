/*
 * Single callback asking the host to leave the forgotten-password confirmation screen.
 */
package se.norsazo.duo.auth.interfaces;

public interface IForgottenPasswordConfirmationViewResultListener {
    void onShouldGoBack();
}
