package se.norsazo.duo.push

/**
 * A topic that the topic push API offers, e.g. the topic named "Duo".
 */
data class Topic(val id: String, val name: String)
