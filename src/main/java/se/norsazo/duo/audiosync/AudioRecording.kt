/*
 * Opens an AudioRecord, starts a background thread that loops on read and passes each filled chunk
 * to onAudio, and reports through onListening once that thread has started. The record and thread
 * fields are the shared state, and both public methods are synchronized on this object so a start
 * and a stop never interleave. startRecording calls stopRecording first, so at most one capture
 * runs at a time.
 */
package se.norsazo.duo.audiosync

import android.annotation.SuppressLint
import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import timber.log.Timber

/**
 * Captures the microphone as PCM 16-bit mono at 44.1 kHz and hands on each read of up to
 * READ_SIZE bytes, on a thread of its own, until stopRecording.
 */
class AudioRecording(private val app: Application) {
    /**
     * Set only after the recorder has initialized and started, so stopRecording never sees a
     * half-opened recorder.
     */
    private var record: AudioRecord? = null
    private var thread: Thread? = null

    /**
     * Throws IllegalStateException when the microphone can't be opened. onListening(true) is called
     * once capture runs.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun startRecording(onAudio: (ByteArray) -> Unit, onListening: (Boolean) -> Unit) {
        stopRecording()
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, READ_SIZE * 2)
        )
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            throw IllegalStateException("Microphone could not be opened")
        }
        audioRecord.startRecording()
        record = audioRecord
        thread = Thread {
            val buffer = ByteArray(READ_SIZE)
            while (!Thread.currentThread().isInterrupted) {
                val read = audioRecord.read(buffer, 0, buffer.size)
                // A negative count is an error code from AudioRecord, and it ends the loop for
                // good.
                if (read < 0) break
                // The buffer is reused on every pass, so each callback gets its own trimmed copy;
                // onAudio runs on the capture thread, not the main thread.
                if (read > 0) onAudio(buffer.copyOf(read))
            }
        }.apply { start() }
        onListening(true)
    }

    @Synchronized
    fun stopRecording() {
        // The interrupt flag ends the loop at its next check; clearing the field lets the next
        // start begin fresh.
        thread?.interrupt()
        thread = null
        record?.let {
            try {
                // stop throws IllegalStateException when the recorder is not recording, which is
                // logged and skipped so that release still runs.
                it.stop()
            } catch (e: IllegalStateException) {
                Timber.d("AudioRecording: stop before start")
            }
            it.release()
        }
        record = null
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        /** The read buffer ShazamService sizes its streaming session for (about 43.5 ms). */
        const val READ_SIZE = 3840
    }
}
