/*
 * Creates the connector once, from the config, and returns that same instance on every call.
 */
package se.norsazo.datacollector.connector

import se.norsazo.datacollector.TrackerConfig
import se.norsazo.datacollector.utils.Logger

/**
 * Hands out the one HTTP connector of a tracker, made on first use from its config.
 */
class ConnectorProvider(private val config: TrackerConfig, private val log: Logger) {
    /**
     * lazy is synchronized by default, so concurrent first calls share one instance. URL and
     * batching are read only then; a later URL change needs updateUrl.
     */
    private val http: Connector by lazy { HttpConnector(config.serverBaseUrl, !config.disableBatching, log) }

    fun getConnector(): Connector = http
}
