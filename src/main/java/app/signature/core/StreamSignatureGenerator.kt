/*
 * Feeds 16-bit audio chunks into SigX and keeps a running total of how much audio has been
 * appended, so a caller can suspend until enough has arrived and then build a Signature. append
 * and reset share startTimestamp and the duration flow under the instance lock.
 */
package app.signature.core

import android.util.Log

import app.kit.internal.core.SignatureTimeInfo
import app.kit.internal.core.TimeProvider
import app.kit.internal.core.logging.DebugLogger

import com.shazam.shazamkit.Signature
import com.shazam.shazamkit.SignatureGenerator
import com.shazam.sigx.SigX

import app.kit.internal.core.signature.stream.SignatureAwaiter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Wraps SigX and generates the signature when requested.
 */
internal class StreamSignatureGenerator(
    private val sigX: SigX,
    private val calculateAudioDurationFromByteLength: (byteLength: Int) -> Long,
    private val timeProvider: TimeProvider
) : SignatureGenerator, SignatureAwaiter {

    /**
     * Holds the running total in milliseconds. It starts at 0 and returns to 0 on reset.
     */
    private val elapsedDurationMs = MutableStateFlow(0L)
    private var startTimestamp = 0L

    override suspend fun awaitSignature(sampleCount: Long): Signature {
        // Suspends until the total is strictly greater than sampleCount, so a value of 0 waits for
        // the first non-empty append.
        elapsedDurationMs.first { it > sampleCount }
        return generateSignature()
    }

    @Synchronized
    override fun append(audioData: ByteArray, length: Int, timestamp: Long) {
        // A value of 0 means "unset", so only the first append after construction or reset records
        // the start.
        if (startTimestamp == 0L) {
            startTimestamp = timestamp
        }

        // Halving turns the byte count into a 16-bit sample count, for example 3200 bytes into
        // 1600 samples.
        sigX.flow(audioData, length / 2)
        // At 16000 Hz, 3200 bytes adds 1000 × 1600 / 16000 = 100 ms.
        elapsedDurationMs.tryEmit(elapsedDurationMs.value + calculateAudioDurationFromByteLength(length))
    }

    override fun generateSignature(): Signature = try {
        Signature(
            sigX.signature,
            (sigX.sampleSeconds * 1000).toLong(),
            SignatureTimeInfo(timeProvider, startTimestamp)
        )
    } catch (exception: Exception) {
        if (DebugLogger.enabled) {
            Log.i(TAG, "Signature generation error $exception")
        }
        // If generation fails, an empty signature with zero duration is returned instead of
        // throwing.
        Signature(
            ByteArray(0),
            0L,
            SignatureTimeInfo(timeProvider, startTimestamp)
        )
    }

    @Synchronized
    fun reset() {
        try {
            sigX.reset()
        } catch (e: Exception) {
            if (DebugLogger.enabled) {
                Log.i(TAG, "Unable to reset ShazamKit Core component.")
            }
        }
        startTimestamp = 0L
        elapsedDurationMs.tryEmit(0)
    }

    protected fun finalize() {
        sigX.close()
    }

    private companion object {
        const val TAG = "ShazamKit"
    }
}
