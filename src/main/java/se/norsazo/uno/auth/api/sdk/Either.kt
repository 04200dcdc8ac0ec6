/*
 * Left and Right use Nothing for the unused side, so each fits any Either.
 */
package se.norsazo.uno.auth.api.sdk

/** The result of a call: [Left] holds the error, [Right] the value. */
sealed class Either<out L, out R> {
    data class Left<out L>(val value: L) : Either<L, Nothing>()
    data class Right<out R>(val value: R) : Either<Nothing, R>()
}
