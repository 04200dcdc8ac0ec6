/*
 * Wraps a NotificationInfo so it can be passed to receivers as one event.
 */
package se.norsazo.duo.events;

import se.norsazo.duo.helpers.notifications.NotificationInfo;

public class NotificationEvent {
    public final NotificationInfo info;

    public NotificationEvent(NotificationInfo info) {
        this.info = info;
    }
}
