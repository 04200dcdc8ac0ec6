/*
 * Callbacks from the email-and-password login screen: submit credentials, go back, switch to
 * signup, or open password recovery.
 */
package se.norsazo.duo.auth.interfaces;

public interface ILoginEmailPassViewResultListener {
    void onLoginEmailShouldGoBack();
    void onLoginWithEmailAndPassword(String email, String password);
    void onLoginEmailShouldSwitchToSignup();
    void onLoginEmailShouldOpenForgotPassword();
}
