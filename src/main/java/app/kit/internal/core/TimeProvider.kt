/*
 * Hides the wall clock behind TimeProvider; SystemTimeProvider reads System.currentTimeMillis, and
 * SignatureTimeInfo pairs a clock with a start timestamp.
 */
package app.kit.internal.core

/**
 * The clock a signature's time info reads.
 */
interface TimeProvider {
    fun currentTimeMillis(): Long
}

object SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}

/**
 * When the audio of a signature started, by the given clock.
 */
class SignatureTimeInfo(val timeProvider: TimeProvider, val startTimestamp: Long)
