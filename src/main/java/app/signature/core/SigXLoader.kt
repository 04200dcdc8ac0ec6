package app.signature.core

import com.sytavio.shazamkit.AudioSampleRateInHz
import com.sytavio.shazamkit.InternalError
import com.sytavio.shazamkit.ShazamKitException
import com.sytavio.shazamkit.ShazamKitResult
import com.sytavio.sig.SampleRate
import com.sytavio.sig.SigOptions
import com.sytavio.sig.SigType
import com.sytavio.sigx.SigX

import app.kit.internal.core.SystemTimeProvider

internal class SigXLoader(private val sampleRate: AudioSampleRateInHz) {

    fun load(): ShazamKitResult<ShazamKitException, StreamSignatureGenerator> {
        runCatching {
            // Any exception here, including a failed native library load, becomes an
            // ERROR_LOADING_SHAZAM_CORE failure instead of propagating.
            SigX(SigType.PROGRESSIVE, SampleRate.fromInt(sampleRate.value), SigOptions.NORMAL).also {
                // Native libraries load only when SigX reports they are not loaded yet, so
                // repeated loaders skip reloading.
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
