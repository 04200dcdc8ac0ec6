/*
 * Plain mutable holder whose values are read by the tracker's parts. For example,
 * ConnectorProvider reads serverBaseUrl and disableBatching once, when it makes its connector.
 */
package se.norsazo.datacollector

import android.app.Application
import android.content.Context
import android.util.Log

/**
 * The tracker's settings, filled by TrackerConfigBuilder. An empty serverBaseUrl means that
 * nothing is sent (a dry run).
 */
class TrackerConfig(application: Application) {
    /**
     * The Application itself is kept, so this context lives as long as the process.
     */
    val context: Context = application
    var dryRun: Boolean = false
    var serverBaseUrl: String = ""
    var productFamily: String? = null
    var productName: String? = null
    var productVersion: String? = null
    var productPlatform: String = "android"
    /**
     * Holds an android.util.Log priority constant, so only errors by default.
     */
    var logLevel: Int = Log.ERROR
    var remoteLogger: RemoteLogger? = null

    /** Seconds in the background after which the session ends. */
    var sessionLength: Int = 30 * 60
    /**
     * ConnectorProvider passes the negation as HttpConnector's batching flag.
     */
    var disableBatching: Boolean = false
    var enableLifecycleEvents: Boolean = true
    var debug: Boolean = false
    var activeUserToken: String? = null

    /**
     * context, remoteLogger and activeUserToken are not printed.
     */
    override fun toString(): String {
        return "TrackerConfig(dryRun=$dryRun, serverBaseUrl='$serverBaseUrl', productFamily=$productFamily, productName=$productName, " +
                "productVersion=$productVersion, productPlatform='$productPlatform', logLevel=$logLevel, sessionLength=$sessionLength, " +
                "disableBatching=$disableBatching, enableLifecycleEvents=$enableLifecycleEvents, debug=$debug)"
    }
}
