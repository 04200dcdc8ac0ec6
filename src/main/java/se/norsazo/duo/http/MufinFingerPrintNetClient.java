/*
 * Sends GET requests through one shared async HTTP client and hands each response to the caller's
 * handler; because the client is shared, cancel reaches every request started here.
 */
package se.norsazo.duo.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Fetches the fingerprint JSON for the Mufin backend.
 */
public class MufinFingerPrintNetClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        client.get(context, url, responseHandler);
    }

    /** Cancels every request still running. */
    public static void cancel() {
        // true lets requests that are already running be interrupted as well as those still
        // queued.
        client.cancelAllRequests(true);
    }
}
