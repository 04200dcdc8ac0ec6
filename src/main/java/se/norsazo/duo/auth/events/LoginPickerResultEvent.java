/*
 * Carries a type string and the AuthMethod picked in the login picker. It keeps its own type field
 * instead of extending AuthEventBase.
 */
package se.norsazo.duo.auth.events;

import se.norsazo.duo.auth.resources.AuthMethod;

public class LoginPickerResultEvent {
    public static final String SHOULD_GO_BACK            = "ShouldGoBack";
    public static final String SHOULD_SWITCH_TO_SIGNUP   = "ShouldSwitchToSignup";
    /**
     * Unlike the other constants here, this value starts with the view name rather than with a
     * capital letter.
     */
    public static final String SHOULD_OPEN_FORGOT_PASSWORD = "loginPickerShouldOpenForgotPassword";
    public static final String SHOULD_CLOSE              = "ShouldClose";
    public static final String LOGIN_METHOD_SELECTED     = "loginMethodPicked";

    private String mType;
    /**
     * Only the method-selected type needs a value; the constructor stores whatever it gets, so
     * other types can pass null.
     */
    private AuthMethod mSelectedAuthMethod;

    public LoginPickerResultEvent(String sType, AuthMethod selectedMethod) {
        this.mType = sType;
        this.mSelectedAuthMethod = selectedMethod;
    }

    public String getType() {
        return mType;
    }

    public AuthMethod getSelectedAuthMethod() {
        return mSelectedAuthMethod;
    }
}
