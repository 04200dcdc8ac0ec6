/*
 * None is one shared object, while Some wraps a value.
 */
package se.norsazo.uno.auth.api.sdk

/** An optional value: [Some] holds it, [None] has none. */
sealed class Option<out T> {
    object None : Option<Nothing>()
    data class Some<out T>(val value: T) : Option<T>()
}
