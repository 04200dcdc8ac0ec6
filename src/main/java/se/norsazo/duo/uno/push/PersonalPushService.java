/*
 * A process-wide singleton, set up by initialize and fetched by getService. The allowed flag and
 * the latest token live in the PersonalPush preferences. The lifecycle hooks decide from them
 * whether to send a register or unregister request through the app's AuthenticatedUrlRequest, and
 * each request's outcome is only logged.
 */
package se.norsazo.duo.uno.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import timber.log.Timber;

/**
 * Personal push: pushes meant for the signed-in user (not a topic) reach this device while the
 * user allows them. The device's Firebase token is registered with the personal push server
 * (PUT {url}/v1/users/me/devices {"token"}) while the user is signed in and allows it, and removed
 * (DELETE {url}/v1/users/me/devices/{token}) when the user forbids it or signs out. The choice is
 * kept on the device.
 */
public class PersonalPushService {
    private static final String LOG_TAG = "PersonalPushService";
    private static final String PREFERENCES_NAME = "PersonalPush";
    private static final String KEY_ALLOWED = "pushAllowed";
    private static final String KEY_TOKEN = "token";

    /**
     * Read and written only in the synchronized static methods, under the class lock.
     */
    private static PersonalPushService sInstance;

    private final SharedPreferences mPreferences;
    private final AuthenticatedUrlRequest mRequest;
    private final String mUrl;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Function1<Boolean, Unit> mAllowedChangeListener;

    private PersonalPushService(Context context, AuthenticatedUrlRequest request, String url) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mRequest = request;
        mUrl = url;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    public static synchronized void initialize(Context context, AuthenticatedUrlRequest request, String url) {
        // Each call replaces the instance. Only the application context is kept, so no Activity is
        // held for the life of the process.
        sInstance = new PersonalPushService(context.getApplicationContext(), request, url);
    }

    /**
     * @throws IllegalStateException before initialize
     */
    public static synchronized PersonalPushService getService() {
        if (sInstance == null) {
            throw new IllegalStateException("PersonalPushService is not initialized");
        }
        return sInstance;
    }

    public boolean isPushAllowed() {
        return mPreferences.getBoolean(KEY_ALLOWED, false);
    }

    public void onNewToken(String token) {
        // The token is saved before the allowed check, so a token that arrives while push is
        // forbidden is still there for a later allowPushNotifications or onLogin.
        String previous = mPreferences.getString(KEY_TOKEN, null);
        mPreferences.edit().putString(KEY_TOKEN, token).apply();
        if (isPushAllowed()) {
            // A changed token is deregistered before the new one is registered; the same token
            // arriving again only repeats the PUT.
            if (previous != null && !previous.equals(token)) {
                unregister(previous);
            }
            register();
        }
    }

    public void onLogin() {
        if (isPushAllowed()) {
            register();
        }
    }

    /**
     * Unregisters whenever a token is stored, whether or not push was allowed, and keeps both the
     * token and the choice for the next login.
     */
    public void onLogout() {
        String token = mPreferences.getString(KEY_TOKEN, null);
        if (token != null) {
            unregister(token);
        }
    }

    public void allowPushNotifications() {
        // register runs even when push was already allowed, so calling this again resends the PUT.
        setAllowed(true);
        register();
    }

    public void forbidPushNotifications() {
        setAllowed(false);
        String token = mPreferences.getString(KEY_TOKEN, null);
        if (token != null) {
            unregister(token);
        }
    }

    /** The listener hears each change of the choice, on the main thread. */
    public void registerOnPushAllowedChangeListener(Function1<Boolean, Unit> listener) {
        // Only one listener is held; registering a new one replaces the previous one.
        mAllowedChangeListener = listener;
    }

    public void unregisterOnPushAllowedChangeListener() {
        mAllowedChangeListener = null;
    }

    private void setAllowed(boolean allowed) {
        // An unchanged choice is neither written nor announced, so the listener hears only real
        // changes.
        if (allowed == isPushAllowed()) {
            return;
        }
        // apply() updates the in-memory values at once and writes to disk later, so isPushAllowed
        // sees the new choice immediately.
        mPreferences.edit().putBoolean(KEY_ALLOWED, allowed).apply();
        mMainHandler.post(() -> {
            // The listener is read when the post runs, so one unregistered in the meantime is not
            // called.
            Function1<Boolean, Unit> listener = mAllowedChangeListener;
            if (listener != null) {
                listener.invoke(allowed);
            }
        });
    }

    private void register() {
        String token = mPreferences.getString(KEY_TOKEN, null);
        // Without a token there is nothing to register; onNewToken registers one later if push is
        // allowed by then.
        if (token == null) {
            return;
        }
        String body;
        try {
            body = new JSONObject().put("token", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mRequest.request(mUrl + "/v1/users/me/devices", "PUT", body, null, logging("register"));
    }

    private void unregister(String token) {
        mRequest.request(mUrl + "/v1/users/me/devices/" + token, "DELETE", null, null, logging("unregister"));
    }

    private static AuthenticatedUrlRequest.Response logging(String what) {
        return new AuthenticatedUrlRequest.Response() {
            @Override
            public void success(String data) {
                Timber.tag(LOG_TAG).d("%s done", what);
            }

            @Override
            public void failure(String error) {
                Timber.tag(LOG_TAG).w("%s failed: %s", what, error);
            }
        };
    }
}
