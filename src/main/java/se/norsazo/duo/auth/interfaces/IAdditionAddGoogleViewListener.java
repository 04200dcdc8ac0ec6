/*
 * Two choices: add the Google login now or put it off.
 */
package se.norsazo.duo.auth.interfaces;

/**
 * Reports the choices on the screen that asks to add a Google login to the account.
 */
public interface IAdditionAddGoogleViewListener {
    void addGoogleToAccount();
    void addGoogleLater();
}
