/*
 * Lazily creates one OkHttpClient with 15 s connect and read timeouts and returns that same
 * instance to every caller.
 */
package se.norsazo.player.util;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The player's one HTTP client (manifests, segments, subtitles). */
public final class HttpClient {

    private static OkHttpClient instance;

    /**
     * Private, so the class is used only through its static method.
     */
    private HttpClient() {
    }

    /**
     * Because it is synchronized, two first calls cannot build two clients.
     */
    public static synchronized OkHttpClient instance(Context context) {
        if (instance == null) {
            instance = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return instance;
    }
}
