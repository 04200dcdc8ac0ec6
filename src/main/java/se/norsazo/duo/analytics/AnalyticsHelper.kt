package se.norsazo.duo.analytics

import se.norsazo.duo.auth.SVTAuth
import se.norsazo.player.model.Video

object AnalyticsHelper {

    fun getLoggedInText(): String {
        return if (SVTAuth.getInstance().isLoggedIn) "ja" else "nej"
    }

    fun wrapView(viewId: String, viewType: String? = null): HelixAnalytics.ViewEvent {
        return HelixAnalytics.ViewEvent(viewId, viewType ?: "Native")
    }

    /**
     * Extract content id for a video
     */
    fun extractContentIdAndContentTypeForVideo(video: Video?): Pair<String?, String?> {
        // A null video gives a pair of nulls, so callers must handle a missing content type too.
        if (video == null) return Pair(null, null)

        // An svtId of "-1" means no id, so programVersionId is used instead.
        val id =
            video.svtId.takeIf { it != "-1" }
                ?: video.programVersionId

        val contentType = if (video.isLive) "video-live" else "video"
        return Pair(id, contentType)
    }

    /**
     * Extract content id for a video
     * This function is more strict and expects a non-null Video object.
     */
    fun mustExtractContentIdAndContentTypeForVideo(video: Video): Pair<String?, String?> {
        // Same rule as the nullable variant; the id can still be null if programVersionId is.
        val id =
            video.svtId.takeIf { it != "-1" }
                ?: video.programVersionId

        val contentType = if (video.isLive) "video-live" else "video"
        return Pair(id, contentType)
    }

}
