/*
 * Carries a type string plus an email and a magic-link code, both set after construction through
 * setters. Until a setter runs its field stays null, so readers must handle a missing email or
 * code.
 */
package se.norsazo.duo.auth.events;

public class AdditionMailConfirmManualEvent extends AuthEventBase {

    public static final String VERIFY_CODE = "verifyCode";
    public static final String EMAIL_MAGIC_LINK_CODE_RECEIVED = "emailMagicLinkCodeReceived";
    /**
     * The value "shouldGoBack" is lower-case, unlike the "ShouldGoBack" used by other result
     * events, so the two strings never compare equal.
     */
    public static final String SHOULD_GO_BACK = "shouldGoBack";

    private String mEmail;
    private String mMagicLinkCode;

    public AdditionMailConfirmManualEvent(String sType) {
        super(sType);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getMagicLinkCode() {
        return mMagicLinkCode;
    }

    public void setMagicLinkCode(String magicLinkcode){
        this.mMagicLinkCode = magicLinkcode;
    }
}
