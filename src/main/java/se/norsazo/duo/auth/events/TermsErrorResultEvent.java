package se.norsazo.duo.auth.events;

/**
 * Bus DTO for the user's decisions concerning terms errors.
 */
public enum TermsErrorResultEvent {
    /**
     * The user wants to try the terms acceptance again.
     */
    RETRY,
    /**
     * The user accepts the terms regardless of the error.
     */
    CONTINUE,
    /**
     * The user gives up on accepting the terms.
     */
    ABORT
}
