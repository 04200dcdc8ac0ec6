/*
 * Carries a choice between switching to another Google account and continuing without one, held in
 * the inherited type field.
 */
package se.norsazo.duo.auth.events;

public class AdditionSwitchGoogleAccountEvent extends AuthEventBase {

    public static final String SWITCH_GOOGLE_ACCOUNT = "switchGoogleAccount";
    public static final String CONTINUE_WITHOUT_GOOGLE ="continueWithoutGoogle";

    public AdditionSwitchGoogleAccountEvent(String sType) {
        super(sType);
    }
}
