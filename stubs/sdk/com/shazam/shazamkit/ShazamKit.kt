/*
 * Stand-in for the public API of ShazamKit (com.shazam.shazamkit): only the types and
 * members the app and the kit's own files call. A custom catalog is this stand-in's own format
 * ("CTLG", count, then per media item its title and a com.shazam.sigx.SigX signature of its
 * reference audio; stubs/server's FingerprintTool writes it). A streaming session hands the
 * microphone's PCM to the kit's StreamSignatureGenerator and matches each query signature against
 * the catalog through the kit's CatalogMatcher.
 */
package com.shazam.shazamkit

import app.kit.internal.core.SignatureTimeInfo
import app.recognition.matching.CatalogMatcher
import app.recognition.matching.MatchState
import app.recognition.matching.RetryMatcher
import app.signature.core.SigXLoader
import app.signature.core.StreamSignatureGenerator
import app.signature.core.audio.producer.SignatureProducer
import com.shazam.sigx.SigX
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object ShazamKit {
    fun createCustomCatalog(): CustomCatalog = CustomCatalog()

    /**
     * readBufferSize is ignored here, whereas ShazamKit expects it to be the size of the buffers
     * the app passes to matchStream.
     */
    suspend fun createStreamingSession(
        catalog: Catalog,
        sampleRate: AudioSampleRateInHz,
        readBufferSize: Int
    ): ShazamKitResult<ShazamKitException, StreamingSession> =
        when (val loaded = SigXLoader(sampleRate).load()) {
            is ShazamKitResult.Success -> ShazamKitResult.Success(StreamingSession(catalog, loaded.data, sampleRate))
            is ShazamKitResult.Failure -> loaded
        }
}

enum class AudioSampleRateInHz(val value: Int) {
    /**
     * Only 44100 Hz is offered here, while ShazamKit's own enum also lists other rates such as
     * 48000.
     */
    SAMPLE_RATE_44100(44100)
}

sealed class ShazamKitResult<out L, out R> {
    data class Success<out R>(val data: R) : ShazamKitResult<Nothing, R>()
    data class Failure<out L>(val reason: L) : ShazamKitResult<L, Nothing>()
}

enum class InternalError { ERROR_LOADING_SHAZAM_CORE, INVALID_CATALOG }

class ShazamKitException(val internalError: InternalError, cause: Throwable?) : Exception(internalError.name, cause)

class HalfClosedDoubleRange(val lowerBound: Double, val upperBound: Double)

class Signature internal constructor(
    val dataRepresentation: ByteArray,
    val durationMs: Long,
    internal val timeInfo: SignatureTimeInfo
)

interface SignatureGenerator {
    fun append(audioData: ByteArray, length: Int, timestamp: Long)
    fun generateSignature(): Signature
}

class MatchedMediaItem(val title: String?, val matchOffsetInMs: Long?)

sealed class MatchResult {
    class Match(val matchedMediaItems: List<MatchedMediaItem>, val querySignature: Signature) : MatchResult()
    class NoMatch(val querySignature: Signature) : MatchResult()
    class Error(val exception: ShazamKitException) : MatchResult()
}

open class Catalog internal constructor() {
    /** How much audio a query holds before it is matched. */
    open val minimumQuerySignatureDurationInMs: Long = 3000
}

class CustomCatalog internal constructor() : Catalog() {
    private val items = mutableListOf<Pair<String, ShortArray>>()

    suspend fun addFromCatalog(input: InputStream): ShazamKitResult<ShazamKitException, Unit> = try {
        val data = DataInputStream(input)
        // ShazamKit's own .shazamcatalog files fail this check, so here they come back as
        // INVALID_CATALOG instead of being loaded.
        if (data.readInt() != MAGIC) throw IOException("Not a catalog")
        val read = (1..data.readInt()).map {
            val title = data.readUTF()
            val signature = ByteArray(data.readInt()).also { data.readFully(it) }
            title to SigX.decode(signature)
        }
        synchronized(items) { items.addAll(read) }
        ShazamKitResult.Success(Unit)
    } catch (e: IOException) {
        ShazamKitResult.Failure(ShazamKitException(InternalError.INVALID_CATALOG, e))
    }

    internal fun match(query: Signature, sampleRate: Int): MatchResult {
        val frames = try {
            SigX.decode(query.dataRepresentation)
        } catch (e: IOException) {
            return MatchResult.Error(ShazamKitException(InternalError.ERROR_LOADING_SHAZAM_CORE, e))
        }
        val matched = synchronized(items) { items.toList() }.mapNotNull { (title, reference) ->
            SigX.match(frames, reference)?.let { MatchedMediaItem(title, SigX.frameToMs(it[0], sampleRate)) }
        }
        return if (matched.isEmpty()) MatchResult.NoMatch(query) else MatchResult.Match(matched, query)
    }

    private companion object {
        const val MAGIC = 0x43544c47
    }
}

class StreamingSession internal constructor(
    private val catalog: Catalog,
    private val generator: StreamSignatureGenerator,
    private val sampleRate: AudioSampleRateInHz
) {
    fun matchStream(audio: ByteArray, meaningfulLengthInBytes: Int, timestampInMs: Long) {
        generator.append(audio, meaningfulLengthInBytes, timestampInMs)
    }

    /** One result for each query of minimumQuerySignatureDurationInMs of audio, for as long as it is collected. */
    fun recognitionResults(): Flow<MatchResult> = flow {
        val producer = object : SignatureProducer {
            override fun reset() = generator.reset()
        }
        val retryMatcher = object : RetryMatcher {
            override suspend fun attempt(retryIntervalMs: Long): MatchState {
                generator.awaitSignature(retryIntervalMs)
                // The query is taken and the audio cleared in one step: what is heard while it is
                // matched goes into the next query.
                val query = synchronized(generator) { generator.generateSignature().also { generator.reset() } }
                // Any catalog other than a CustomCatalog gets NoMatch for every query here,
                // because there is no Shazam service to ask.
                val result = (catalog as? CustomCatalog)?.match(query, sampleRate.value) ?: MatchResult.NoMatch(query)
                return MatchState.FinalResult(result)
            }
        }
        while (true) {
            emit(CatalogMatcher(catalog, retryMatcher, producer, Dispatchers.Default).match())
        }
    }
}
