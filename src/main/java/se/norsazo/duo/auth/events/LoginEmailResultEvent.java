/*
 * Pairs an inherited type string with an email fixed at construction; its constants reuse values
 * such as "ShouldGoBack" found in the other result events.
 */
package se.norsazo.duo.auth.events;

public class LoginEmailResultEvent extends AuthEventBase {

    public static final String SHOULD_GO_BACK = "ShouldGoBack";
    public static final String SHOULD_SWITCH_TO_SIGNUP = "ShouldSwitchToSignup";
    public static final String EMAIL_SIGNUP = "EmailSignup";

    private String mEmail;

    public LoginEmailResultEvent(String sType, String email) {
        super(sType);
        this.mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
