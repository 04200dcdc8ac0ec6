/*
 * Carries a magic-link code under a fixed type string, so callers supply only the code and cannot
 * choose the type.
 */
package se.norsazo.duo.auth.events;

public class AuthDeeplinkLoginVerifyEmailCodeEvent extends AuthEventBase{

    private String mMagicLinkCode;

    public AuthDeeplinkLoginVerifyEmailCodeEvent(String sMagicLinkCode) {
        super("deepLinkLoginVerifyEmail");
        this.mMagicLinkCode = sMagicLinkCode;

    }

    public String getMagicLinkCode() {
        return mMagicLinkCode;
    }
}
