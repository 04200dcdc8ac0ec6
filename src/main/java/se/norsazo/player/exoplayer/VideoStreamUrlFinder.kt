/*
 * Sends a HEAD request and returns the URL of the last request OkHttp made. With redirects
 * followed, that is the final redirect target.
 */
package se.norsazo.player.exoplayer

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import se.norsazo.player.model.VideoReference

/**
 * Resolves a stream reference to the URL the stream is served from, following redirects. When the
 * server cannot be asked, the reference's own URL is used.
 */
class VideoStreamUrlFinder(private val httpClient: OkHttpClient) {

    fun getVideoStreamUrlFrom(reference: VideoReference): String =
        try {
            httpClient.newCall(Request.Builder().url(reference.url).head().build()).execute()
                .use { it.request.url.toString() }
        } catch (e: IOException) {
            // Timeouts count here too, because OkHttp reports them as IOException subclasses.
            reference.url
        }

    companion object {
        /**
         * The 10 s connect and read limits bound how long a lookup waits before falling back to
         * the reference's URL.
         */
        fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
