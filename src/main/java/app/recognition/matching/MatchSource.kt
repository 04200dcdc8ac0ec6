/*
 * Declares one suspending call whose caller resumes with a MatchResult.
 */
package app.recognition.matching

import com.shazam.shazamkit.MatchResult

/**
 * Gives the result of matching the audio heard.
 */
interface MatchSource {
    suspend fun match(): MatchResult
}
