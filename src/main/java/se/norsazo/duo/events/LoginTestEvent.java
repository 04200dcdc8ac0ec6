/*
 * Carries one integer action id, which receivers can still change.
 */
package se.norsazo.duo.events;

public class LoginTestEvent {
    public int actionID;

    public LoginTestEvent(int actionID) {
        this.actionID = actionID;
    }
}
