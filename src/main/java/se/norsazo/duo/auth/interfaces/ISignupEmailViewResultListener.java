/*
 * Email signup screen callbacks: submit an email, go back, open the terms with the entered email,
 * switch to login, or close.
 */
package se.norsazo.duo.auth.interfaces;

public interface ISignupEmailViewResultListener {
    void onEmailSignup(String email);
    void onEmailSignupShouldGoBack();
    void onEmailSignupShouldSwitchToTermsAndConditions(String email);
    void onEmailSignupShouldSwitchToLogin();
    void onEmailSignupShouldClose();
}
