/*
 * Topic-based publish and subscribe; one handler may listen on several topics.
 */
package se.norsazo.datacollector.events

/**
 * Hands events published on a topic to the handlers subscribed to it, on the publishing thread.
 */
interface Dispatcher {
    fun subscribe(topics: List<String>, handler: (Event) -> Unit)

    fun publish(topic: String, event: Event)
}
