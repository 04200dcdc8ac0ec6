/*
 * Signup picker callbacks: an auth method was chosen, close, or switch to login.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.resources.AuthMethod;

public interface ISignupPickerResultListener {
    void onSignupMethodPicked(AuthMethod authMethod);
    void onShouldClose();
    void onShouldSwitchToLogin();
}
