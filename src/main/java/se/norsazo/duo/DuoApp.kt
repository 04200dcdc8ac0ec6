/*
 * Sets the static context first in onCreate, since DebugPreferences, devicePreferences and the
 * config loader all read it. initializeRemoteConfig fetches the remote config and stores it in the
 * companion. Urls and FeatureToggles read it on every access, so they reflect the latest config,
 * but they fail with UninitializedPropertyAccessException if read before it loads.
 * isRemoteConfigInitialized lets screens check for this first.
 */
package se.norsazo.duo

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import io.reactivex.rxjava3.core.Single

import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request

import se.norsazo.duo.achievements.AchievementService
import se.norsazo.duo.analytics.HelixAnalytics
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.services.AmigoService
import se.norsazo.duo.helpers.DevicePreferences
import se.norsazo.duo.helpers.PersonalPushHelpers
import se.norsazo.duo.helpers.SentryHelper

import timber.log.Timber

/**
 * The application: holds the app context and the remote config (with the server URLs taken from
 * it), and does the start-up work that belongs to the whole process.
 */
class DuoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        if (AppConstants.IS_DEBUG) {
            // Timber gets a tree only in debug builds; in release no tree is planted, so Timber
            // calls print nothing.
            Timber.plant(Timber.DebugTree())
        }
        createDefaultNotificationChannel()
    }

    private fun createDefaultNotificationChannel() {
        // Notification channels exist from API 26, so older releases need none. Creating a channel
        // again with an existing id keeps the user's settings for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            DEFAULT_NOTIFICATION_CHANNEL,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
    }

    /**
     * The servers the app talks to, from the remote config's endpoints; a developer's override in
     * DebugPreferences wins for the web pages and Duo Connect.
     */
    class Urls internal constructor() {
        val profile: String get() = overridden(DebugPreferences.PROFILE_URL, "profile")
        val index: String get() = overridden(DebugPreferences.INDEX_URL, "index")
        val duoConnectRelay: String get() = overridden(DebugPreferences.WEB_SOCKET_URL, "duoConnectRelay")
        val duoConnectApi: String get() = overridden(DebugPreferences.DUO_CONNECT_URL, "duoConnectApi")
        val personalPush: String get() = endpoint("personalPush")
        val amigo: String get() = endpoint("amigo")
        val auth: String get() = endpoint("auth")
        val payment: String get() = endpoint("payment")
        val helix: String get() = endpoint("helix")
        val video: String get() = endpoint("video")
        val push: String get() = endpoint("push")
        val feedback: String get() = endpoint("feedback")

        private fun overridden(key: String, name: String) = DebugPreferences.get(key) ?: endpoint(name)

        /**
         * A name missing from endpoints gives an empty string rather than null.
         */
        private fun endpoint(name: String) = remoteConfig.endpoints[name].orEmpty()
    }

    class FeatureToggles internal constructor() {
        /**
         * A missing toggle counts as off.
         */
        val useShazamKit: Boolean get() = remoteConfig.featureToggles["useShazamKit"] ?: false
    }

    companion object {
        const val DEFAULT_NOTIFICATION_CHANNEL = "DEFAULT_NOTIFICATION_CHANNEL"
        private val LOG_TAG = DuoApp::class.java.simpleName
        /**
         * ignoreUnknownKeys lets the config carry fields that RemoteConfig does not declare
         * without failing the decode.
         */
        private val configJson = Json { ignoreUnknownKeys = true }

        @JvmStatic
        lateinit var context: Context
            private set

        @JvmStatic
        lateinit var remoteConfig: RemoteConfig
            private set

        @JvmStatic
        val urls = Urls()

        @JvmStatic
        val featureToggles = FeatureToggles()

        /**
         * Made on first access, which must come after onCreate has set context.
         */
        @JvmStatic
        val devicePreferences by lazy { DevicePreferences(context) }

        /** The user's achievements, restored from the device on first use. */
        @JvmStatic
        val achievementService by lazy { AchievementService.createService() }

        @JvmStatic
        fun isRemoteConfigInitialized() = ::remoteConfig.isInitialized

        /**
         * Registers the app's listeners for user changes; SVTAuth.initialize (by the main screen)
         * comes first, as it starts their list anew.
         */
        @JvmStatic
        fun registerUserChangeListeners() {
            SVTAuth.getInstance().addUserStateChangeListener(AmigoService.userChangeListener)
            SVTAuth.getInstance().addUserStateChangeListener(PersonalPushHelpers.unoPushUserStateChange)
        }

        /**
         * Loads the remote config from its URL (resource remote_config_url, or the developer's
         * override) and keeps it; Sentry starts here when the config enables it.
         */
        @JvmStatic
        fun initializeRemoteConfig(): Single<RemoteConfig> = Single.fromCallable {
            // The developer's override is tried before the bundled resource URL.
            val url = DebugPreferences.get(DebugPreferences.REMOTE_CONFIG_URL)
                ?: context.getString(R.string.remote_config_url)
            val request = Request.Builder().url(url).build()
            // A new OkHttpClient is built for each load. execute blocks, so the work runs on
            // whichever scheduler the subscriber chooses, and use closes the response on every
            // path.
            OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("remote config: HTTP ${response.code}")
                configJson.decodeFromString(RemoteConfig.serializer(), response.body!!.string())
            }
        }.doOnSuccess { config ->
            Timber.tag(LOG_TAG).d("remote config loaded")
            // Stored before the helix URL is read, because urls.helix reads remoteConfig. An empty
            // or absent helix endpoint falls back to AppConstants.HELIX_BASE_URL.
            remoteConfig = config
            HelixAnalytics.tracker.updateServerBaseUrl(urls.helix.ifEmpty { AppConstants.HELIX_BASE_URL })
            if (config.sentry.enabled) {
                // Sentry starts only when the loaded config turns it on; the cast works because
                // context holds the application context set in onCreate.
                SentryHelper.initSentryFromURL(config.sentry.url, context as Application)
            }
        }
    }
}
