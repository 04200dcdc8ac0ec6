/*
 * Downloads a manifest with the shared HttpClient and scans its text for subtitle markers. It
 * answers through Callback with either a boolean or a failure. The check is a plain substring
 * search, not a parse, so the markers must appear exactly as written here.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import se.norsazo.player.model.ManifestType;
import se.norsazo.player.util.HttpClient;

/**
 * Fetches a manifest and tells whether it names subtitles of its own (an HLS SUBTITLES rendition,
 * a DASH text adaptation set). Answers on the calling thread.
 */
class EmbeddedSubtitleManifestChecker {

    private final Context context;

    EmbeddedSubtitleManifestChecker(Context context) {
        this.context = context;
    }

    void checkIfEmbeddedSubtitlesArePresent(ManifestType type, String url, Callback callback) {
        String manifest;
        // execute blocks until the response arrives, and try-with-resources closes the response on
        // every path, including the early failure return.
        try (Response response = HttpClient.instance(context).newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                callback.onFailure();
                return;
            }
            manifest = response.body().string();
        } catch (IOException | IllegalArgumentException e) {
            callback.onFailure();
            return;
        }
        // Every type other than HLS is scanned with the DASH markers.
        if (type instanceof ManifestType.HlsManifestType) {
            callback.onResult(manifest.contains("TYPE=SUBTITLES"));
        } else {
            callback.onResult(manifest.contains("contentType=\"text\"") || manifest.contains("mimeType=\"text/")
                    || manifest.contains("mimeType=\"application/ttml+xml\""));
        }
    }

    /**
     * Each check calls exactly one of these two methods, once.
     */
    interface Callback {
        void onResult(boolean isPresent);

        void onFailure();
    }
}
