/*
 * Sends native view and click events to a Helix analytics instance for the app name. Each click
 * carries whatever legacy episode id was last set, so setLegacyEpisodeId has to run before
 * trackNativeClick for the click to include that episode.
 */
package se.norsazo.duo.analytics

import timber.log.Timber

class SVTAnalyticsManager(private val appName: String = "duo", private val analyticsId: String = "duo") {

    val  helix = HelixAnalytics.asApp(appName)

    var legacyEpisode: String? = null

    /**
     * Track application view change
     */
    fun trackNativeView(viewEvent: HelixAnalytics.ViewEvent) {
        helix.track(viewEvent)
    }

    /**
     * Track application button click
     */
    fun trackNativeClick(eventName: String) {
        helix.track(HelixAnalytics.ClickEvent(eventName, this.legacyEpisode))
    }

    /**
     * Set the legacy episode id
     */
    fun setLegacyEpisodeId(episode: String?) {
        Timber.tag(LOG_TAG).d("legacyEpisode: %s", episode)
        this.legacyEpisode = episode
    }

    companion object{
        private val LOG_TAG = SVTAnalyticsManager::class.java.simpleName

    }
}
