package app.signature.core

import com.shazam.shazamkit.AudioSampleRateInHz

/**
 * Converts a length in bytes of 16-bit audio into its duration in milliseconds.
 */
internal class DurationCalculator(private val sampleRate: AudioSampleRateInHz) : (Int) -> Long {

    /**
     * Halving turns bytes into 16-bit samples before scaling; 88200 bytes at 44100 Hz gives 1000
     * ms.
     */
    override fun invoke(byteLength: Int): Long = (1000 * (byteLength / 2) / sampleRate.value).toLong()
}
