/*
 * Builds a progressive SigX signature engine at the configured sample rate and wraps it in a
 * StreamSignatureGenerator, together with a byte-to-duration calculator and the system clock. Any
 * exception thrown while constructing SigX or loading its native libraries is turned into a
 * Failure carrying ERROR_LOADING_SHAZAM_CORE. Otherwise a Success holding the generator is
 * returned.
 */
package app.signature.core

import com.shazam.shazamkit.AudioSampleRateInHz
import com.shazam.shazamkit.InternalError
import com.shazam.shazamkit.ShazamKitException
import com.shazam.shazamkit.ShazamKitResult
import com.shazam.sig.SampleRate
import com.shazam.sig.SigOptions
import com.shazam.sig.SigType
import com.shazam.sigx.SigX

import app.kit.internal.core.SystemTimeProvider

internal class SigXLoader(private val sampleRate: AudioSampleRateInHz) {

    fun load(): ShazamKitResult<ShazamKitException, StreamSignatureGenerator> {
        // Both fold branches return directly from load, so the result of fold itself is never
        // used.
        runCatching {
            SigX(SigType.PROGRESSIVE, SampleRate.fromInt(sampleRate.value), SigOptions.NORMAL).also {
                // Native libraries named by SigX.libToLoad are loaded only when SigX reports they
                // are not yet loaded.
                if (!SigX.isLoaded()) {
                    SigX.libToLoad.forEach { libName ->
                        System.loadLibrary(libName)
                    }
                }
            }
        }.fold(
            onSuccess = {
                return ShazamKitResult.Success(
                    StreamSignatureGenerator(
                        it,
                        DurationCalculator(sampleRate),
                        SystemTimeProvider
                    )
                )
            },
            onFailure = {
                return ShazamKitResult.Failure(ShazamKitException(InternalError.ERROR_LOADING_SHAZAM_CORE, it))
            }
        )
    }
}
