package app.recognition.matching

import com.sytavio.shazamkit.MatchResult

/**
 * Gives the result of matching the audio heard.
 */
interface MatchSource {
    suspend fun match(): MatchResult
}
