/*
 * Gives the installation a stable random id. A UUID is generated on the first request and stored
 * in private shared preferences, so later calls and later launches return the same value.
 */
package se.norsazo.duo.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Values that belong to this installation of the app, such as its random device id.
 */
public class DevicePreferences {
    private static final String PREFS = "DevicePreferences";
    private static final String DEVICE_ID = "deviceId";

    private final SharedPreferences mPrefs;

    public DevicePreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A random id made on first use and kept for as long as the app's data is.
     */
    public synchronized String getDeviceId() {
        String id = mPrefs.getString(DEVICE_ID, null);
        // synchronized makes this read-then-write atomic within one instance, so two threads
        // cannot each create a different id on first use.
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }
}
