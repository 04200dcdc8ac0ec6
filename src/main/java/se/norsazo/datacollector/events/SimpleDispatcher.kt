/*
 * Process-wide dispatcher that keeps a handler list per topic and calls every handler of a topic
 * in turn.
 */
package se.norsazo.datacollector.events

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object SimpleDispatcher : Dispatcher {
    /**
     * Both collections are safe for concurrent use. A handler added during publish is not called
     * for that event.
     */
    private val handlers = ConcurrentHashMap<String, CopyOnWriteArrayList<(Event) -> Unit>>()

    override fun subscribe(topics: List<String>, handler: (Event) -> Unit) {
        // Subscribing the same handler twice calls it twice.
        topics.forEach { handlers.getOrPut(it) { CopyOnWriteArrayList() }.add(handler) }
    }

    override fun publish(topic: String, event: Event) {
        handlers[topic]?.forEach { it(event) }
    }
}
