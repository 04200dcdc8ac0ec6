/*
 * Declares only reset; no other member is part of this contract.
 */
package app.signature.core.audio.producer

/**
 * Produces query signatures from audio; reset drops the audio gathered so far.
 */
interface SignatureProducer {
    fun reset()
}
