/*
 * Declares one suspending call that maps a millisecond interval to a MatchState.
 */
package app.recognition.matching

/**
 * One matching attempt on at least retryIntervalMs of audio.
 */
interface RetryMatcher {
    suspend fun attempt(retryIntervalMs: Long): MatchState
}
