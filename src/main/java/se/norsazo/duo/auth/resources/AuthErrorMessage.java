/*
 * Mutable holder for one displayable auth error: its type, title, body and OK button label.
 */
package se.norsazo.duo.auth.resources;

public class AuthErrorMessage {
    public SVTAuthError type;
    public String title;
    public String body;
    public String okButtonText;
}
