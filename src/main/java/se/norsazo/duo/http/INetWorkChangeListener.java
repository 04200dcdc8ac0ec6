/*
 * Single-method callback; true means the device is connected.
 */
package se.norsazo.duo.http;

/**
 * Hears whether the device is online after each connectivity change.
 */
public interface INetWorkChangeListener {
    void onNetworkChange(boolean isConnected);
}
