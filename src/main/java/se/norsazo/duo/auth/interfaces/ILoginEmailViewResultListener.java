/*
 * Email login screen callbacks: submit an email, go back, or switch to signup.
 */
package se.norsazo.duo.auth.interfaces;

public interface ILoginEmailViewResultListener {
    void onLoginEmailShouldGoBack();
    void onLoginWithEmail(String email);
    void onLoginEmailShouldSwitchToSignup();
}
