/*
 * Two choices: switch to another Google account or continue without one.
 */
package se.norsazo.duo.auth.interfaces;

/**
 * Reports the choices on the screen shown when the Google login belongs to another account.
 */
public interface IAdditionSwitchGoogleAccountListener {
    void switchGoogleAccount();
    void continueWithoutGoogle();
}
