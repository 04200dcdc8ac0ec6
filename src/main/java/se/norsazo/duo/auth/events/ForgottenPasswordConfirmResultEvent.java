/*
 * Carries only a type string in its own field instead of extending AuthEventBase, and defines a
 * single constant.
 */
package se.norsazo.duo.auth.events;

public class ForgottenPasswordConfirmResultEvent {
    public static final String SHOULD_GO_BACK = "ShouldGoBack";

    private String mType;

    public ForgottenPasswordConfirmResultEvent(String sType) {
        this.mType = sType;
    }

    public String getType() {
        return mType;
    }
}
