/*
 * lookup builds the request from DuoApp.urls.video and sends it with one shared OkHttpClient, and
 * parse turns a successful body into a Video. Every failure path reports an error that carries a
 * Video holding only the id.
 */
package se.norsazo.duo.video

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import se.norsazo.duo.DuoApp
import se.norsazo.player.model.ManifestType
import se.norsazo.player.model.MmsStatistics
import se.norsazo.player.model.SubtitleReference
import se.norsazo.player.model.Video
import se.norsazo.player.model.VideoReference
import se.norsazo.player.registry.VideoRegistry

/**
 * Looks a video up by id at the remote config's `video` endpoint (`GET <video>/<id>`); the answer
 * comes on OkHttp's thread. An unknown id, a failed request or an answer that cannot be read is a
 * VideoLookupException.
 */
class DuoVideoRegistry : VideoRegistry {

    override fun lookup(videoId: String, result: VideoRegistry.Result) {
        // trimEnd keeps exactly one slash between base and id: ".../video/" and "abc" give
        // ".../video/abc".
        val request = Request.Builder().url(DuoApp.urls.video.trimEnd('/') + "/" + videoId).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                result.onError(VideoRegistry.VideoLookupException(Video(videoId)))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response. A non-2xx status skips the body and yields null, just
                // like an unreadable body.
                val video = response.use {
                    if (it.isSuccessful) parse(it.body?.string().orEmpty()) else null
                }
                if (video != null) result.onResult(video) else result.onError(VideoRegistry.VideoLookupException(Video(videoId)))
            }
        })
    }

    companion object {
        /**
         * Held in the companion object, so every registry shares one client and its connection
         * pool.
         */
        private val client by lazy { OkHttpClient() }

        /** The registry's answer: ids, titles, live/simulcast, duration (s), streams, subtitles, labels. */
        private fun parse(json: String): Video? = try {
            // Only id, and url on each kept reference, are required; if one is missing,
            // JSONException is thrown and the whole result is null. Missing optional keys fall
            // back: programVersionId to id, strings to "", flags to false, duration to -1 and
            // arrays to empty lists.
            val o = JSONObject(json)
            // An empty object when statistics is absent, so each MmsStatistics field becomes "".
            val mms = o.optJSONObject("statistics") ?: JSONObject()
            // Reference formats other than the two known ones are dropped, e.g.
            // [{format:"dash"},{format:"mp4"}] keeps a single Dash reference.
            Video(
                o.getString("id"),
                o.optString("programVersionId", o.getString("id")),
                o.optString("programTitle"),
                o.optString("episodeTitle"),
                o.optBoolean("live"),
                o.optBoolean("simulcast"),
                o.optInt("duration", -1),
                (o.optJSONArray("videoReferences") ?: JSONArray()).objects().mapNotNull { ref ->
                    when (ref.optString("format")) {
                        "dash" -> VideoReference(ManifestType.DashManifestType, ref.getString("url"))
                        "hls" -> VideoReference(ManifestType.HlsManifestType, ref.getString("url"))
                        else -> null
                    }
                },
                (o.optJSONArray("subtitleReferences") ?: JSONArray()).objects().mapNotNull { ref ->
                    when (ref.optString("format")) {
                        "webvtt" -> SubtitleReference(SubtitleReference.SubtitleType.WEB_VTT, ref.getString("url"))
                        "ttml" -> SubtitleReference(SubtitleReference.SubtitleType.TTML, ref.getString("url"))
                        else -> null
                    }
                },
                emptyMap(),
                MmsStatistics(mms.optString("ns_st_pr"), mms.optString("ns_st_ep"), mms.optString("mms_tid"), mms.optString("ns_st_cl"))
            )
        } catch (e: JSONException) {
            null
        }

        /**
         * getJSONObject throws for an element that is not an object, which also turns the parse
         * result into null.
         */
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    }
}
