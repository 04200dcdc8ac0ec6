package se.norsazo.duo.auth.events;

/**
 * Bus DTO sent from the terms view.
 */
public enum TermsEvent {
    /**
     * User requested to navigate one step back in the flow
     */
    SHOULD_GO_BACK
}
