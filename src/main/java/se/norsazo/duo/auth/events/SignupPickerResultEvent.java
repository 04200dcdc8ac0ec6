/*
 * Carries a type string and the AuthMethod chosen in the signup picker, both fixed at
 * construction, using its own type field instead of AuthEventBase.
 */
package se.norsazo.duo.auth.events;

import se.norsazo.duo.auth.resources.AuthMethod;

public class SignupPickerResultEvent {
    public static final String SHOULD_SWITCH_TO_LOGIN       = "ShouldSwitchToLogin";
    public static final String SHOULD_CLOSE                 = "ShouldClose";
    public static final String SIGNUP_METHOD_SELECTED       = "signupMethodSelected";

    private String mType;
    /**
     * Needed only for SIGNUP_METHOD_SELECTED; the switch and close types can pass null.
     */
    private AuthMethod mSelectedAuthMethod;

    public SignupPickerResultEvent(String sType, AuthMethod selectedMethod) {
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
