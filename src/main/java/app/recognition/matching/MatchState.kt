/*
 * Outcomes of one attempt: a pause before retrying with an optional retry interval, or a finished
 * recognition result.
 */
package app.recognition.matching

import com.shazam.shazamkit.MatchResult

sealed class MatchState {
    data class Intermission(
        val recordingIntermissionMs: Long,
        val retryMs: Long?
    ) : MatchState()

    data class FinalResult(val recognitionResult: MatchResult) : MatchState()
}
