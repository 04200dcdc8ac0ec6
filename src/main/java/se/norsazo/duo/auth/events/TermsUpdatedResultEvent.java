package se.norsazo.duo.auth.events;

/**
 * Bus DTO telling whether the user accepted or rejected the terms.
 */
public enum TermsUpdatedResultEvent {
    /**
     * Exactly one outcome is sent per terms decision.
     */
    TERMS_ACCEPTED,
    TERMS_REJECTED
}
