/*
 * Holds the type string shared by subclasses; mType is protected, so subclasses can read or
 * reassign it.
 */
package se.norsazo.duo.auth.events;

public class AuthEventBase {
    protected String mType;

    public AuthEventBase(String sType) {
        this.mType = sType;
    }

    public String getType() {
        return mType;
    }
}
