/*
 * Carries one of two choices, adding Google to the account or deferring, in the type field
 * inherited from AuthEventBase.
 */
package se.norsazo.duo.auth.events;

public class AdditionGoogleEvent extends AuthEventBase {

    public static final String ADD_GOOGLE_TO_ACCOUNT = "addGoogleToAccount";
    public static final String DO_IT_LATER = "doItLater";

    public AdditionGoogleEvent(String sType) {
        super(sType);
    }
}
