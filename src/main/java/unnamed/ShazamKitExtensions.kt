/*
 * Kotlin helpers for ShazamKit: `in` checks on half-closed ranges, Result-to-ShazamKitResult
 * mapping, and a cancellation rethrow.
 */
package unnamed

import com.shazam.shazamkit.HalfClosedDoubleRange
import com.shazam.shazamkit.ShazamKitResult
import java.util.concurrent.CancellationException

// Lower bound inclusive, upper bound exclusive.
operator fun HalfClosedDoubleRange.contains(toCheck: Double): Boolean {
    return toCheck >= lowerBound && toCheck < upperBound
}

/**
 * Success wraps the value, and a failure's Throwable becomes the Failure payload through onError.
 */
internal fun <L: Any, R: Any> Result<R>.toShazamKitResult(onError: (Throwable) -> L): ShazamKitResult<L, R>
    = fold({
        ShazamKitResult.Success(it)
    }) {
        ShazamKitResult.Failure(onError(it))
    }

/**
 * Rethrows only CancellationException; any other throwable returns normally.
 */
internal fun Throwable.throwIfCancellationException() {
    if (this is CancellationException) {
        throw this
    }
}
