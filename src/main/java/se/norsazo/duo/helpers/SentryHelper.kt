/*
 * Wraps Sentry reporting so events and breadcrumbs can be recorded before Sentry is set up.
 * logEvent and registerBreadcrumb build Sentry objects and either send them at once or queue them
 * in synchronized Vectors. When initSentryFromURL succeeds, onInit sets the flag and replays both
 * queues in order. Initialization runs at most once and is skipped in debug builds, so queued
 * items are never sent there. Every outgoing event gets the device id as its user and current heap
 * figures as extras.
 */
package se.norsazo.duo.helpers

import android.app.Application

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.fragment.FragmentLifecycleIntegration
import io.sentry.protocol.Message
import io.sentry.protocol.User

import java.util.Vector

import se.norsazo.duo.AppConstants
import se.norsazo.duo.DuoApp

import timber.log.Timber

object SentryHelper {
    /**
     * Set only by onInit, after SentryAndroid.init has returned without throwing.
     */
    private var initialized: Boolean = false
    private val LOG_TAG = SentryHelper::class.java.simpleName
    private const val release = "8.6.4(378)"
    /**
     * Events and breadcrumbs wait here until onInit replays and clears them.
     */
    private val unprocessedEvents = Vector<SentryEvent>()
    private val unprocessedBreadcrumbs = Vector<Breadcrumb>()

    @JvmStatic
    @JvmOverloads
    fun logEvent(
        message: String?,
        exc: Throwable? = null,
        level: SentryLevel = SentryLevel.INFO,
        extra: Map<String, Any>? = null
    ) {
        val m = Message()
        m.message = message

        // A null throwable yields a message-only event.
        val e = SentryEvent(exc).apply {
            this.level = level
            this.message = m
        }
        // Caller extras are set first, so a caller key matching one of the heap keys is
        // overwritten when the event is sent.
        extra?.forEach {
            e.setExtra(it.key, it.value)
        }
        captureEvent(e)
    }

    @JvmStatic
    @JvmOverloads
    fun registerBreadcrumb(
        message: String?,
        category: String = "view",
        level: SentryLevel = SentryLevel.INFO
    ) {
        Breadcrumb(message).apply {
            this.level = level
            this.category = category
            addBreadcrumb(this)
        }
    }

    private fun addBreadcrumb(breadcrumb: Breadcrumb) {
        if (initialized) {
            Sentry.addBreadcrumb(breadcrumb)
        } else processBreadcrumbWhenInitialized(breadcrumb)
    }

    private fun processBreadcrumbWhenInitialized(breadcrumb: Breadcrumb) {
        unprocessedBreadcrumbs.add(breadcrumb)
    }

    private fun captureEvent(event: SentryEvent) {
        if (initialized) {
            Sentry.captureEvent(event)
        } else processEventWhenInitialized(event)
    }

    private fun processEventWhenInitialized(event: SentryEvent) {
        unprocessedEvents.add(event)
    }

    /**
     * The flag is set before replaying, so calls made during or after replay go straight to
     * Sentry. Queued events are sent before queued breadcrumbs, so those breadcrumbs attach only
     * to later events.
     */
    private fun onInit() {
        Timber.tag(LOG_TAG).i("Sentry initialized successfully")
        initialized = true
        handleUnprocessedEvents()
        handleUnprocessedBreadcrumbs()
    }

    private fun handleUnprocessedEvents() {
        unprocessedEvents.forEach { Sentry.captureEvent(it) }
        unprocessedEvents.clear()
    }

    private fun handleUnprocessedBreadcrumbs() {
        unprocessedBreadcrumbs.forEach { Sentry.addBreadcrumb(it) }
        unprocessedBreadcrumbs.clear()
    }

    /**
     * Integer division truncates; for example, 1,572,864 bytes becomes 1536 KB and then 1 MB.
     */
    private fun bytesToMegaByte(bytes: Long): Long = (bytes / 1024) / 1024

    private fun currentHeapInfo(): Map<String, Any> {
        val runtime = Runtime.getRuntime()
        val maxHeapSizeInMB = bytesToMegaByte(runtime.maxMemory())
        val usedMemInMB = bytesToMegaByte(runtime.totalMemory() - runtime.freeMemory())
        // Remaining headroom is the heap limit minus the live bytes in use, both already truncated
        // to whole megabytes.
        val availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB

        return mapOf(
            "maxHeapSizeInMB" to maxHeapSizeInMB,
            "usedMemInMB" to usedMemInMB,
            "availableHeapSizeInMB" to availHeapSizeInMB
        )
    }

    fun initSentryFromURL(sentryDSN: String?, appContext: Application) {
        // A failed earlier attempt leaves the flag false, so a later call can retry.
        if (initialized) {
            Timber.tag(LOG_TAG).w("Sentry has already been initialized")
            return
        }

        if (AppConstants.IS_DEBUG) {
            Timber.tag(LOG_TAG).w("Sentry is disabled for Debug and won't be initialized")
            return
        }

        try {
            Timber.tag(LOG_TAG).d("Initializing sentry with DSN: %s", sentryDSN)

            SentryAndroid.init(appContext) { options ->
                options.dsn = sentryDSN
                options.release = release
                options.environment = "se.norsazo.duo"
                options.addIntegration(FragmentLifecycleIntegration(appContext, true, true))

                // Adds the heap figures to the extras passed to logEvent.
                options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                    currentHeapInfo().forEach { (key, value) -> event.setExtra(key, value) }
                    // Returning the event lets it be sent; the heap figures reflect the moment of
                    // sending, not the moment logEvent was called.
                    event
                }
            }

            // Events are tied to the device rather than to a signed-in account.
            Sentry.setUser(User().apply { id = DuoApp.devicePreferences.getDeviceId() })
            onInit()
        } catch (ex: Exception) {
            // On any exception the flag stays false, so events and breadcrumbs keep queuing until
            // a later successful initialization.
            Timber.tag(LOG_TAG).e(ex, "Sentry initialization failed")
        }
    }
}
