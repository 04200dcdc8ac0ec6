/*
 * Groups internal constants; here only the Event enum of session triggers.
 */
package se.norsazo.datacollector

object InternalConstants {
    /** What SessionHandler.sessionUpdate is told happened. */
    enum class Event {
        Init, KeepAlive, InForeground, InBackground, Track, NonInteractive
    }
}
