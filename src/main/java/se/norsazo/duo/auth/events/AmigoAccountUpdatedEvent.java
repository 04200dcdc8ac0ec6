/*
 * Wraps an updated AmigoProfile in an immutable holder; the final field is assigned once in the
 * constructor and never replaced.
 */
package se.norsazo.duo.auth.events;

import se.norsazo.duo.auth.services.serviceresources.AmigoProfile;

public class AmigoAccountUpdatedEvent {
    private final AmigoProfile amigoProfile;

    public AmigoAccountUpdatedEvent(AmigoProfile update) {
        amigoProfile = update;
    }

    public AmigoProfile getAmigoProfile() {
        return amigoProfile;
    }
}
