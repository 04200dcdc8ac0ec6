/*
 * Carries a type string and the email entered on the signup screen, both fixed at construction and
 * read through getters.
 */
package se.norsazo.duo.auth.events;

public class SignupEmailResultEvent {
    public static final String SHOULD_GO_BACK               = "ShouldGoBack";
    public static final String SHOULD_CLOSE                 = "ShouldClose";
    public static final String SHOULD_SWITCH_TO_LOGIN       = "ShouldSwitchToLogin";
    public static final String SHOULD_SWITCH_TO_TERMS       = "ShouldSwitchToTermsAndConditions";
    public static final String EMAIL_SIGNUP                 = "EmailSignup";

    private String mType;
    /**
     * Stored as given, so types such as going back or closing may carry null here.
     */
    private String mEmail;

    public SignupEmailResultEvent(String sType, String email) {
        this.mType = sType;
        this.mEmail = email;
    }

    public String getType() {
        return mType;
    }

    public String getEmail() {
        return mEmail;
    }
}
