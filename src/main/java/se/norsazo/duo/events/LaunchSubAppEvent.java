/*
 * Event carrying a sub-app and its JSON payload on top of the callback reference that the base
 * class holds.
 */
package se.norsazo.duo.events;

import kotlinx.serialization.json.JsonObject;

import se.norsazo.duo.web.SubAppData;
import se.norsazo.duo.web.interfaces.IDuoComBridge;

/**
 * Asks the main screen to open a sub-app, with the payload its page gets in the init data.
 */
public class LaunchSubAppEvent extends LaunchWebViewEvent {
    public final SubAppData subAppData;
    public final JsonObject payload;

    public LaunchSubAppEvent(IDuoComBridge.CallbackReference callbackReference, SubAppData subAppData, JsonObject payload) {
        // The callback reference is stored by LaunchWebViewEvent; this class keeps only the
        // sub-app fields.
        super(callbackReference);
        this.subAppData = subAppData;
        this.payload = payload;
    }
}
