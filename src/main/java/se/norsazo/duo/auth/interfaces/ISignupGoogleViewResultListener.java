/*
 * Callbacks from the Google signup screen: sign up, switch to the Uno terms, go back, or close.
 */
package se.norsazo.duo.auth.interfaces;

/**
 * Reports the choices on the Google signup screen.
 */
public interface ISignupGoogleViewResultListener {
    void onGoogleSignup();
    void onGoogleSignupShouldSwitchToUnoTerms();
    void onGoogleSignupShouldGoBack();
    void onGoogleSignupShouldClose();
}
