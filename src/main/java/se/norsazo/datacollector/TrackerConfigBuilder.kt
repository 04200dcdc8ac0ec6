/*
 * Collects tracker settings into a TrackerConfig created from the Application, through chained
 * setters that each write one field and return the builder. build() then settles dry-run mode and
 * the product fields before handing back that same config; unknown product names only produce a
 * log message.
 */
package se.norsazo.datacollector

import android.app.Application
import android.util.Log

class TrackerConfigBuilder(application: Application) {
    companion object {
        private const val TAG = "TrackerConfig"
    }

    private val config: TrackerConfig = TrackerConfig(application)
    /**
     * Records whether setDryRun was called, so build() keeps an explicit choice instead of
     * deriving dry run from the server URL.
     */
    private var dryRunSet: Boolean = false

    fun setServerBaseUrl(value: String): TrackerConfigBuilder {
        this.config.serverBaseUrl = value
        return this
    }

    /**
     * Omitted parameters default to null and clear their field; a null family or name makes
     * build() force dry run.
     */
    fun setProduct(
        family: String? = null,
        name: String? = null,
        version: String? = null
    ): TrackerConfigBuilder {
        this.config.productFamily = family
        this.config.productName = name
        this.config.productVersion = version
        return this
    }

    fun setProductPlatform(productPlatform: String): TrackerConfigBuilder {
        this.config.productPlatform = productPlatform
        return this
    }

    fun setDryRun(value: Boolean): TrackerConfigBuilder {
        this.dryRunSet = true
        this.config.dryRun = value
        return this
    }

    /**
     * When disabled, level is ignored and logLevel becomes Log.ERROR.
     */
    fun setLogging(enable: Boolean, level: Int = Log.DEBUG): TrackerConfigBuilder {
        if (enable) {
            this.config.logLevel = level
        } else {
            this.config.logLevel = Log.ERROR
        }
        return this
    }

    fun setRemoteLogger(value: RemoteLogger): TrackerConfigBuilder {
        this.config.remoteLogger = value
        return this
    }

    fun setSessionLength(value: Int): TrackerConfigBuilder {
        this.config.sessionLength = value
        return this
    }

    fun disableBatching(value: Boolean): TrackerConfigBuilder {
        this.config.disableBatching = value
        return this
    }

    fun enableLifecycleEvents(value: Boolean): TrackerConfigBuilder {
        this.config.enableLifecycleEvents = value
        return this
    }

    fun debug(value: Boolean): TrackerConfigBuilder {
        this.config.debug = value;
        return this
    }

    fun setActiveUserToken(token: String): TrackerConfigBuilder {
        this.config.activeUserToken = token
        return this
    }

    /**
     * Returns the builder's own instance, so setters called afterwards still change it. Example:
     * no setDryRun call and an empty serverBaseUrl give dryRun true.
     */
    fun build(): TrackerConfig {

        // Default to dry run if dryRun not explicitly set and no serverBaseUrl
        if (!this.dryRunSet) {
            this.config.dryRun = this.config.serverBaseUrl.isEmpty()
        }

        // Fall back to dry run if productFamily or productName not set
        if (this.config.productFamily == null || this.config.productName == null) {
            Log.e(TAG, "productFamily or productName not set. Falling back to dry run!")
            this.config.dryRun = true
            this.config.productFamily = "test"
        }

        // Warn if productFamily or productName not among the known values (lenient check)
        if (this.config.productFamily != "test") {

            val validProductFamilies = arrayListOf("play", "nyheter", "barn", "ovrigt", "test")

            // The !! holds because a null family was replaced with "test" above, which skips this
            // block.
            val validProductFamily = validProductFamilies.contains(this.config.productFamily!!)
            val validProduct = arrayListOf(
                "svtplay",
                "oppetarkiv",
                "nyheter",
                "sport",
                "bolibompa",
                "barnkanalen",
                "mixat",
                "duo",
                "mello",
                "musikhjälpen"
            ).contains(this.config.productName)

            // Only logs: family "sport" with name "sport" logs validProductFamily=false
            // validProduct=true, and build() still returns the config.
            if (!validProduct || !validProductFamily) {
                Log.e(
                    TAG,
                    "Check product config: validProductFamily=$validProductFamily validProduct=$validProduct"
                )
            }
        }

        return this.config
    }
}
