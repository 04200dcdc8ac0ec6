/*
 * Pairs a type string with a phone number, both fixed at construction and read-only afterwards.
 * The constructor does not check the number, so a null or empty value passes through unchanged.
 */
package se.norsazo.duo.auth.events;

public class AdditionPhoneEvent extends AuthEventBase {

    public static final String SHOULD_VERIFIY_PHONE = "shouldVerifyPhone";
    public static final String SHOW_CODE_INPUT_VIEW = "showCodeInputView";
    public static final String DO_IT_LATER = "doItLater";

    private String mPhoneNumber;

    public AdditionPhoneEvent(String sType, String sPhoneNumber) {
        super(sType);
        this.mPhoneNumber = sPhoneNumber;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
