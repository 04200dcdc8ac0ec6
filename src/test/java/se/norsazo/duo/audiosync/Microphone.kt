/*
 * Sets the sound that the app's AudioRecord reads under Robolectric. hears installs a source
 * provider for every recorder opened afterwards and stores each opened recorder in record, so
 * tests can check its state. Once the PCM is used up, reads return silence, so the app never sees
 * the input end.
 */
package se.norsazo.duo.audiosync

import android.media.AudioRecord

import org.robolectric.shadows.ShadowAudioRecord

/**
 * The microphone in tests: Robolectric's AudioRecord reads the given PCM, then silence.
 */
object Microphone {
    /** The recorder the app read from last. */
    @Volatile
    var record: AudioRecord? = null

    /**
     * position belongs to this call's source, so all recorders opened after it share one read
     * position; calling hears again starts a new sound from its beginning.
     */
    fun hears(pcm: ByteArray) {
        var position = 0
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // With 100 bytes and reads of 64: 64, then 36, then silence.
                val count = minOf(sizeInBytes, pcm.size - position)
                if (count <= 0) {
                    try {
                        // Pauses each silent read so a reader looping on silence does not spin; an
                        // interrupt is kept by restoring the flag.
                        Thread.sleep(20)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                    return sizeInBytes
                }
                System.arraycopy(pcm, position, audioData, offsetInBytes, count)
                position += count
                return count
            }
        }
        ShadowAudioRecord.setSourceProvider { opened ->
            record = opened
            source
        }
    }
}
