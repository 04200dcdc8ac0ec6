/*
 * Has the same shape as the login deep-link event but its own fixed type string, so the two can be
 * told apart by type.
 */
package se.norsazo.duo.auth.events;

public class AuthDeeplinkVerifyEmailCodeEvent extends AuthEventBase {

    private String mMagicLinkCode;

    public AuthDeeplinkVerifyEmailCodeEvent(String sMagicLinkCode) {
        super("deepLinkVerifyEmail");
        this.mMagicLinkCode = sMagicLinkCode;

    }

    public String getMagicLinkCode() {
        return mMagicLinkCode;
    }
}
