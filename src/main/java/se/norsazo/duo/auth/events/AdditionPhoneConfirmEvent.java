/*
 * Carries a type string and an SMS code, both fixed at construction. The constructor stores
 * whatever code it gets, so types that need no code, such as going back or resending, can pass
 * null.
 */
package se.norsazo.duo.auth.events;

public class AdditionPhoneConfirmEvent extends AuthEventBase {

    public static final String SHOULD_GO_BACK = "shouldGoBack";
    public static final String SEND_NEW_CODE = "sendNewCode";
    public static final String SHOULD_VERIFIY_CODE = "shouldVerifyCode";

    private String mSMSCode;

    public AdditionPhoneConfirmEvent(String sType, String sSMSCode) {
        super(sType);
        this.mSMSCode = sSMSCode;
    }


    public String getSMSCode() {
        return mSMSCode;
    }
}
