/*
 * Pairs a type string with the email whose password should be reset, both fixed at construction.
 */
package se.norsazo.duo.auth.events;

public class ForgottenPasswordResultEvent {

    public static final String SHOULD_GO_BACK = "ShouldGoBack";
    public static final String SHOULD_INITIATE_PASSWORD_RESET = "shouldInitiatePasswordReset";

    private String mType;
    /**
     * Needed only by the reset-initiating type; when going back the constructor still takes an
     * email argument, which may be null.
     */
    private String mEmailToReset;

    public ForgottenPasswordResultEvent(String sType, String email) {
        this.mType = sType;
        this.mEmailToReset = email;
    }

    public String getEmailToReset() {
        return mEmailToReset;
    }

    public String getType() {
        return mType;
    }
}
