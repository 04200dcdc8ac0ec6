/*
 * Sending side of the tracker: set or change the base URL, then hand over events and video events.
 */
package se.norsazo.datacollector.connector

import se.norsazo.data.model.Event
import se.norsazo.data.model.VideoEvent

/**
 * Sends the tracker's messages to the data collector.
 */
interface Connector {
    fun updateUrl(baseUrl: String)

    fun sendEvent(event: Event)

    fun sendVideoEvent(event: VideoEvent)
}
