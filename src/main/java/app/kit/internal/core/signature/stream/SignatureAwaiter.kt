/*
 * Declares one suspending call that takes a sample count and resumes with a Signature.
 */
package app.kit.internal.core.signature.stream

import com.shazam.shazamkit.Signature

/**
 * Suspends until enough audio has been appended, then gives its signature.
 */
interface SignatureAwaiter {
    suspend fun awaitSignature(sampleCount: Long): Signature
}
