/*
 * Holds the URL, JSON payload and overlay size for a web view launch, plus the callback reference
 * kept by LaunchWebViewEvent.
 */
package se.norsazo.duo.events;

import kotlinx.serialization.json.JsonObject;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.duo.helpers.overlay.OverlayDimension;
import se.norsazo.duo.web.interfaces.IDuoComBridge;

public class LaunchModalWebviewEvent extends LaunchWebViewEvent {
    public final String url;
    public final JsonObject payload;
    public final OverlayDimension dimension;

    public LaunchModalWebviewEvent(String url, OverlayDimension dimension, JsonObject payload, IDuoComBridge.CallbackReference callbackReference) {
        super(callbackReference);
        String profile = DuoApp.getUrls().getProfile();
        // A non-empty url becomes a fragment on the profile URL; for example, a/b gives
        // profile#a/b. A null or empty url leaves just the profile URL.
        this.url = !StringHelper.isEmptyOrNull(url) ? profile + '#' + url : profile;
        this.payload = payload;
        this.dimension = dimension;
    }
}
