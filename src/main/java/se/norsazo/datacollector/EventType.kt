/*
 * Event kinds, each with the lowercase type string that JSON events use.
 */
package se.norsazo.datacollector

enum class EventType(val value: String) {
    View("view"),
    Video("video"),
    Click("click"),
    HeartBeat("heartbeat"),
    NonInteraction("noninteraction"),
    Navigation("navigation"),
}
