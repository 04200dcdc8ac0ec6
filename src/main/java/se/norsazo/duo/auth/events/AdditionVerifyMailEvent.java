/*
 * Carries a type string and an SVTUser that is attached after construction, so a new event has no
 * user until one is set.
 */
package se.norsazo.duo.auth.events;

import se.norsazo.duo.auth.services.serviceresources.SVTUser;

public class AdditionVerifyMailEvent extends AuthEventBase {

    public static final String USER_EMAIL_VERIFIED = "userEmailVerified";
    public static final String SHOULD_CLOSE = "shouldClose";
    public static final String DO_IT_LATER = "doItLater";

    /**
     * The field is public as well as reachable through its getter and setter, so it can be written
     * directly; it stays null until assigned.
     */
    public SVTUser user;

    public AdditionVerifyMailEvent(String sType) {
        super(sType);
    }

    public SVTUser getUser() {
        return user;
    }

    public void setUser(SVTUser user) {
        this.user = user;
    }

}
