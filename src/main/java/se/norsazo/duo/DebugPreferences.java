/*
 * Keeps developer URL overrides in a private SharedPreferences file. DuoApp.Urls and
 * initializeRemoteConfig read them through get and fall back to the remote config or the bundled
 * URL when a key is absent. Every call goes through DuoApp's context, so DuoApp.onCreate must have
 * run first.
 */
package se.norsazo.duo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * URL overrides that a developer (or a test run) sets on the device; null clears an override.
 */
public final class DebugPreferences {
    private static final String PREFS = "DebugPreferences";
    /**
     * WEB_SOCKET_URL overrides the duoConnectRelay endpoint, and DUO_CONNECT_URL overrides the
     * duoConnectApi one.
     */
    static final String REMOTE_CONFIG_URL = "remoteConfigUrl";
    static final String PROFILE_URL = "profileUrl";
    static final String INDEX_URL = "indexUrl";
    static final String WEB_SOCKET_URL = "webSocketUrl";
    static final String DUO_CONNECT_URL = "duoConnectUrl";

    private DebugPreferences() {
    }

    public static void setRemoteConfigUrl(String url) {
        put(REMOTE_CONFIG_URL, url);
    }

    public static void setProfileUrl(String url) {
        put(PROFILE_URL, url);
    }

    public static void setIndexUrl(String url) {
        put(INDEX_URL, url);
    }

    public static void setWebSocketUrl(String url) {
        put(WEB_SOCKET_URL, url);
    }

    public static void setDuoConnectUrl(String url) {
        put(DUO_CONNECT_URL, url);
    }

    static String get(String key) {
        return prefs().getString(key, null);
    }

    private static void put(String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background.
        prefs().edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs() {
        return DuoApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
