/*
 * Two kinds of work: subscribing and unsubscribing.
 */
package se.norsazo.duo.push

internal enum class WorkType {
    SUBSCRIBE,
    UNSUBSCRIBE
}
