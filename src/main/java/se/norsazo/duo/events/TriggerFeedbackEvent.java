/*
 * Holds a feedback submission's topic, message, email and name, together with a callback
 * reference, all read through getters. The no-argument constructor sets all five to null, so a
 * receiver can get an event with every getter returning null.
 */
package se.norsazo.duo.events;

import se.norsazo.duo.web.interfaces.IDuoComBridge;

public class TriggerFeedbackEvent {
    private final String topic;
    private final String message;
    private final String email;
    private final String name;
    private IDuoComBridge.CallbackReference duoComCallbackReference;

    public TriggerFeedbackEvent(String topic, String message, String email, String name, IDuoComBridge.CallbackReference duoComCallbackReference) {
        this.topic = topic;
        this.message = message;
        this.email = email;
        this.name = name;
        this.duoComCallbackReference = duoComCallbackReference;
    }

    public TriggerFeedbackEvent() {
        this(null, null, null, null, null);
    }


    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }

    public String getTopic() {
        return topic;
    }

    public String getName() {
        return name;
    }

    public IDuoComBridge.CallbackReference getDuoComCallbackReference() {
        return duoComCallbackReference;
    }
}
