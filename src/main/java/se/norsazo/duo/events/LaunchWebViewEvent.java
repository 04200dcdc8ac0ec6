/*
 * Base type for web view launch events that holds the callback reference. Its package-private
 * constructor limits direct creation to this package.
 */
package se.norsazo.duo.events;

import se.norsazo.duo.web.interfaces.IDuoComBridge;

public class LaunchWebViewEvent {
    public final IDuoComBridge.CallbackReference callbackReference;

    LaunchWebViewEvent(IDuoComBridge.CallbackReference callbackReference) {
        this.callbackReference = callbackReference;
    }
}
