/*
 * Login picker callbacks: an auth method was chosen, switch to signup, or close.
 */
package se.norsazo.duo.auth.interfaces;

import se.norsazo.duo.auth.resources.AuthMethod;

public interface ILoginPickerViewResultListener {
    void onLoginMethodPicked(AuthMethod authMethod);
    void loginPickerShouldSwitchToSignup();
    void loginPickerShouldClose();
}
