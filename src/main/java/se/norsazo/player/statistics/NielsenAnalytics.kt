/*
 * Reports player activity to an AppSdk measurement session. handle receives VideoPlayerEvents
 * keyed by a numeric type, and onIsPlayingChanged receives ExoPlayer playing-state changes. Both
 * drive appSdk play, loadMetadata, setPlayheadPosition, stop and end, and shared flags keep these
 * calls in order. Type 1 arms firstStart and clears hasEnded; type 3 then starts a session once
 * per session id and sends metadata; type 7 reports the playhead only while a session is active
 * and playing. End is sent at most once until type 1 arrives again, and audio-only mode blocks
 * starts and progress.
 */
package se.norsazo.player.statistics

import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.nielsen.app.sdk.AppSdk
import java.security.MessageDigest
import java.util.Calendar
import kotlin.math.roundToLong
import org.json.JSONObject
import se.norsazo.player.event.VideoPlayerAudioStatusEvent
import se.norsazo.player.event.VideoPlayerEvent
import se.norsazo.player.event.VideoPlayerEventListener
import se.norsazo.player.model.Video

class NielsenAnalytics(
    private val appSdk:AppSdk,
    private var player: ExoPlayer?,
    private val helixClientId: String
):VideoPlayerEventListener, AnalyticsListener {

    /**
     * Starts true so no end is sent before a type 1 event; onPlayerRelease and types 5 and 6 all
     * check it, so end is never sent twice in a row.
     */
    private var hasEnded = true
    private var isSeeking = false
    private var currentVideo: Video? = null
    private var isOnAutoPlay = false
    /**
     * Last playhead second sent; a value equal to it is skipped, so several progress events within
     * one second report only once.
     */
    private var lastTrackedProgress: Long? = null
    private var isPlaying = false
    /**
     * Set by type 1 and used up by the first accepted type 3, so play and metadata go out once per
     * type 1.
     */
    private var firstStart = false
    /**
     * Empty until the first start; a type 3 event whose session id equals it is ignored.
     */
    private var lastStartedVideoSessionId = ""
    /**
     * Gates progress reporting: set by a successful start or by the player starting to play while
     * not audio-only, and cleared by every stop or end.
     */
    private var isVideoSessionActive = false

    /**
     * Mirrors the last type 9 audio status; while true, no start is sent.
     */
    private var isVideoDisabled = false

    companion object {
        private const val TAG = "SVTNielsenAnalytics"
    }

    fun setIsOnAutoPlay(isOnAutoPlay: Boolean) {
        this.isOnAutoPlay = isOnAutoPlay
    }
    fun setPlayer(player: ExoPlayer) {
        this.player = player
    }

    fun onPlayerRelease() {
        if (!hasEnded) {
            Log.d(TAG, "handle: end")
            appSdk.end()
            hasEnded = true
        }
    }

    override fun handle(event: VideoPlayerEvent?) {
        event?.let {
            if (currentVideo != event.video) {
                currentVideo = event.video
            }

            when(event.type) {
                4 -> {
                    // A type 4 event whose extras mark seek as true is ignored; any other type 4
                    // clears isPlaying, sends stop and halts progress reporting.
                    if (event.extras?.getBoolean("seek") != true) {
                        isPlaying = false
                        isSeeking = true
                        Log.d(TAG, "handle: stop")
                        appSdk.stop()
                        isVideoSessionActive = false
                    }
                }
                3 -> {
                    if(lastStartedVideoSessionId != event.videoSession.sessionId) {
                        // A new session id alone is not enough: type 1 must have armed firstStart.
                        // While audio-only, the id is not recorded, so the same session can still
                        // start later.
                        if(firstStart && !isVideoDisabled) {
                            firstStart = false
                            lastStartedVideoSessionId = event.videoSession.sessionId
                            Log.d(TAG, "handle: play")
                            appSdk.play(JSONObject().put("channelname", "svtapp"))

                            Log.d(TAG, "handle: metadata")
                            // userid is the lowercase hex SHA-512 of helixClientId; program and
                            // title are sent empty for simulcast or live content.
                            appSdk.loadMetadata(
                                JSONObject()
                                    .put("userid", sha512(helixClientId))
                                    .put("type", "content")
                                    .put("assetid", toAssetId(event.video))
                                    .put("length", toLength(event.video))
                                    .put("program", if (!event.video.isSimulcast && !event.video.isLive) event.video.programTitle else "")
                                    .put("title", if (!event.video.isSimulcast && !event.video.isLive) event.video.episodeTitle else "")
                                    .put("ispremiumcontent", "no")
                                    .put("isautoplay", if (isOnAutoPlay) "yes" else "no")
                                    .put("plugv", "2.12.3")
                                    .put("playerv", "Exoplayer")
                            )
                            isVideoSessionActive = true
                        }
                    }
                }
                7 -> {
                    if (!isVideoDisabled && isVideoSessionActive) {
                        if (event.video.isSimulcast || event.video.isLive) {
                            trackLiveProgress(event.video.isSimulcast)
                        } else {
                            // Milliseconds are truncated to whole seconds, e.g. 12,999 ms reports
                            // 12.
                            trackVodProgress(event.positionInMillis / 1000)
                        }
                    }
                }
                1 -> {
                    firstStart = true
                    hasEnded = false
                }
                9 -> {
                    val videoDisabledEvent = event as? VideoPlayerAudioStatusEvent
                    videoDisabledEvent?.let{
                        // Switching back to video only clears the flag; progress resumes once
                        // onIsPlayingChanged sees playing, without a new play call.
                        isVideoDisabled = it.isAudioOnly()
                        if(isVideoDisabled) {
                            Log.d(TAG, "handle: stop")
                            appSdk.stop()
                            isVideoSessionActive = false
                        }
                    }
                }
                5, 6 -> {
                    if (!hasEnded) {
                        Log.d(TAG, "handle: end")
                        appSdk.end()
                        hasEnded = true
                        isVideoSessionActive = false
                    }
                }
            }
        }
    }

   override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        if(isPlaying) isSeeking = false

        // Playing reactivates progress reporting without a new play call, e.g. after a type 4
        // stop.
        if(isPlaying && !isVideoDisabled) isVideoSessionActive = true

        // A pause, where playWhenReady is false, sends nothing, and buffering or the ended state
        // sends nothing either.
        if (!hasEnded && !isPlaying && player?.playWhenReady == true) {
            when (player?.playbackState) {
                Player.STATE_BUFFERING,
                Player.STATE_ENDED-> {/* Do nothing */}
                /**
                 * Stopped while still meant to play: report it as a stop, not an end.
                 */
                else -> {
                    Log.d(TAG, "handle: stop")
                    appSdk.stop()
                    isVideoSessionActive = false
                }
            }
        }
        // Stored after the checks above; both progress trackers send only while this is true.
        this.isPlaying = isPlaying
    }

    private fun trackVodProgress(progressInSec: Long) {
        if ((lastTrackedProgress == null || lastTrackedProgress != progressInSec) && isVideoSessionActive &&isPlaying) {
                    lastTrackedProgress = progressInSec
            Log.d(TAG, "handle: playhead $progressInSec")
            appSdk.setPlayheadPosition(progressInSec)
        }
    }

    private fun trackLiveProgress(isSimulcast: Boolean) {
        val currentTimeInMsSinceUtcBeginning = Calendar.getInstance().timeInMillis

        val currentLiveOffsetMs = if (isSimulcast) {
            /**
             * No live offset is applied for simulcast.
             */
            0L
        } else {
            player?.currentLiveOffset ?: 0L
        }
        // Playhead is wall-clock time minus the live offset, e.g. 1,000,000,000,500 ms minus
        // 30,000 ms gives 999,999,970,500 ms, which rounds to 999,999,971 s.
        val absolutePositionInMs = currentTimeInMsSinceUtcBeginning - currentLiveOffsetMs
        val progressInSec = (absolutePositionInMs / 1000.0).roundToLong()

        if ((lastTrackedProgress == null || lastTrackedProgress != progressInSec) && isVideoSessionActive &&isPlaying) {
            lastTrackedProgress = progressInSec
            Log.d(TAG, "handle: playhead $progressInSec, currentLiveOffset:" + ((player?.currentLiveOffset ?: 0L) / 1000.0).roundToLong())
            appSdk.setPlayheadPosition(progressInSec)
        }
    }

    /**
     * Simulcast length is fixed at 86400 seconds (one day); other content uses contentDuration as
     * given.
     */
    private fun toLength(video: Video): Int = if(video.isSimulcast) 86400 else video.contentDuration


    /**
     * Simulcast channel ids map to fixed asset ids. An unknown channel logs an error and falls
     * back to the raw programVersionId, as every non-simulcast video does.
     */
    private fun toAssetId(video: Video): String? {
        return if(video.isSimulcast) {
            when(video.programVersionId) {
                "ch-barnkanalen" -> "simulcast_50"
                "ch-svt24" -> "simulcast_211"
                "ch-svt1" -> "simulcast_1"
                "ch-svt2" -> "simulcast_2"
                "ch-kunskapskanalen" -> "simulcast_671"
                else -> {
                    Log.e(TAG, "Channel id ${video.programVersionId} not recognized! Can't track mapped asset id to Nielsen")
                    video.programVersionId
                }
            }
        } else video.programVersionId
    }

    /**
     * The input is encoded as UTF-8, and each digest byte becomes two lowercase hex digits, giving
     * 128 characters.
     */
    private fun sha512(input: String): String {
        return MessageDigest
            .getInstance("SHA-512")
            .digest(input.toByteArray())
            .fold("", { str, it -> str + "%02x".format(it) })
    }
}
