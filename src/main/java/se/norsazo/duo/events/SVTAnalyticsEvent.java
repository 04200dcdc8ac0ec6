/*
 * Has no fields, so only its type carries meaning to receivers.
 */
package se.norsazo.duo.events;

public class SVTAnalyticsEvent {

    public SVTAnalyticsEvent() {

    }

}
