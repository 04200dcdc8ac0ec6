/*
 * Callbacks for magic-link handling: a link was received, a link was entered by hand, or the view
 * should close.
 */
package se.norsazo.duo.auth.interfaces;

public interface ILoginEmailVerifyManualResultListener {
    void magicLinkReceived(String email, String magicLinkToken);
    void shouldClose();
    void magicLinkEntered(String email, String magicLinkToken);
}
