/*
 * Carries a type string, an email and a magic-link code, all fixed at construction. Which of the
 * values matter depends on the type.
 */
package se.norsazo.duo.auth.events;

public class LoginEmailVerifyManualEvent extends AuthEventBase{

    /**
     * Spelled with a capital E, whereas the addition flow uses lower-case
     * "emailMagicLinkCodeReceived", so the two strings differ.
     */
    public static final String EMAIL_MAGIC_LINK_CODE_RECEIVED = "EmailMagicLinkCodeReceived";
    public static final String CODE_ENTERED = "codeEntered";
    public static final String SHOULD_CLOSE = "ShouldClose";

    private String mMagicLinkCode;
    private String mEmail;

    public LoginEmailVerifyManualEvent(String sType, String email, String sMagicLinkCode) {
        super(sType);
        this.mEmail = email;
        this.mMagicLinkCode = sMagicLinkCode;
    }

    public String getMagicLinkCode() {
        return mMagicLinkCode;
    }

    public String getEmail() {
        return mEmail;
    }

    @Override
    public String toString() {
        return "LoginEmailVerifyManualEvent{" +
                "mType='" + mType + '\'' +
                ", mMagicLinkCode='" + mMagicLinkCode + '\'' +
                ", mEmail='" + mEmail + '\'' +
                '}';
    }
}
