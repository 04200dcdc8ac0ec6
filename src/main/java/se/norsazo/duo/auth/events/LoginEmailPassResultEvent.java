/*
 * Carries a type string together with the email and password entered at login. All three are fixed
 * at construction and exposed only through getters, and the class keeps its own type field rather
 * than extending AuthEventBase.
 */
package se.norsazo.duo.auth.events;

public class LoginEmailPassResultEvent {

    public static final String SHOULD_GO_BACK = "ShouldGoBack";
    public static final String SHOULD_SWITCH_TO_FORGOT_PASSWORD = "ShouldSwitchToForgotPassword";
    public static final String SHOULD_SWITCH_TO_SIGNUP = "ShouldSwitchToSignup";
    /**
     * Has the same value as the signup constants in LoginEmailResultEvent and
     * SignupEmailResultEvent.
     */
    public static final String EMAIL_SIGNUP = "EmailSignup";

    private String mType;
    private String mEmail;
    /**
     * Stored exactly as given; nothing in this class clears or masks it.
     */
    private String mPassword;

    public LoginEmailPassResultEvent(String sType, String email, String pwrd) {
        this.mType = sType;
        this.mEmail = email;
        this.mPassword = pwrd;
    }

    public String getType() {
        return mType;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }
}
