/*
 * Fetches an image over HTTP with one shared OkHttp client and decodes it into a Bitmap, turning
 * every failure into null.
 */
package se.norsazo.duo.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public final class DownloadHelper {
    private static final String LOG_TAG = DownloadHelper.class.getSimpleName();
    private static final OkHttpClient sClient = new OkHttpClient();

    private DownloadHelper() {
    }

    /**
     * Downloads and decodes an image on the calling thread (never the main one); null when it
     * cannot be had.
     */
    public static Bitmap getBitmapFromURL(String url) {
        // execute blocks until the response arrives, and try-with-resources closes the response on
        // every path, the early null return included.
        try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            try (InputStream in = response.body().byteStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | IllegalArgumentException e) {
            Timber.tag(LOG_TAG).w(e, "could not download %s", url);
            return null;
        }
    }
}
