package se.norsazo.duo.auth.events;

/**
 * Bus DTO sent whenever a back navigation is triggered on any of the
 * views in the auth flow.
 */
public class AuthViewNavBackEvent {

}
