/*
 * Repeats recognition attempts on the injected dispatcher while the retry matcher answers with an
 * intermission, sleeping for the requested time and resetting the signature producer before each
 * new attempt, then returns the result carried by the final state.
 */
package app.recognition.matching

import app.signature.core.audio.producer.SignatureProducer
import com.shazam.shazamkit.Catalog
import com.shazam.shazamkit.MatchResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class CatalogMatcher(
    private val catalog: Catalog,
    private val retryMatcher: RetryMatcher,
    private val signatureProducer: SignatureProducer,
    private val dispatcher: CoroutineDispatcher
) : MatchSource {

    override suspend fun match(): MatchResult = withContext(dispatcher) {
        val defaultIntervalMs = catalog.minimumQuerySignatureDurationInMs
        var retryIntervalMs = defaultIntervalMs
        ensureActive()
        var state = retryMatcher.attempt(retryIntervalMs)
        // Keep retrying after each intermission until a final result arrives
        while (state is MatchState.Intermission) {
            // A null retryMs falls back to the catalog's minimum query signature duration.
            retryIntervalMs = state.retryMs ?: defaultIntervalMs
            delay(state.recordingIntermissionMs)
            signatureProducer.reset()
            ensureActive()
            state = retryMatcher.attempt(retryIntervalMs)
        }

        // MatchState has only two subclasses, so leaving the loop means the state is FinalResult.
        val finalState = state as MatchState.FinalResult
        return@withContext finalState.recognitionResult
    }
}
