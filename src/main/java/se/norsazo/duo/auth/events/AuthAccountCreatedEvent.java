/*
 * Has no state, so the only information it carries is its class.
 */
package se.norsazo.duo.auth.events;

public class AuthAccountCreatedEvent {
}
