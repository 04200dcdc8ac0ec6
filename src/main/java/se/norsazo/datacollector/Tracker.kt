/*
 * Collects app analytics events, stamps each with the current client, product and optional
 * content, and sends them through a connector unless the tracker is in dry-run mode. Session state
 * flows the other way: public calls report activity to a SessionHandler, which publishes session
 * events on the dispatcher, and handleEvents rebuilds the shared client and product in response.
 * Client and product are shared between a background thread started at construction and the
 * callers' threads, so the rebuilding methods hold the tracker lock. Per-view state, a pending
 * referrer and pending event values, is used and then cleared by the next trackView call.
 */
package se.norsazo.datacollector

import android.app.Activity
import kotlin.concurrent.thread
import se.norsazo.data.model.Client
import se.norsazo.data.model.Content
import se.norsazo.data.model.EventValue
import se.norsazo.data.model.Product
import se.norsazo.data.model.Timestamp
import se.norsazo.data.model.VideoEvent
import se.norsazo.datacollector.connector.Connector
import se.norsazo.datacollector.connector.ConnectorProvider
import se.norsazo.datacollector.events.Dispatcher
import se.norsazo.datacollector.events.Event
import se.norsazo.datacollector.events.NewSessionEvent
import se.norsazo.datacollector.events.RestoreSnapshotRequest
import se.norsazo.datacollector.events.SessionEndedEvent
import se.norsazo.datacollector.events.SessionRestoredEvent
import se.norsazo.datacollector.events.SimpleDispatcher
import se.norsazo.datacollector.events.TakeSnapshotRequest
import se.norsazo.datacollector.model.Device
import se.norsazo.datacollector.model.Preferences
import se.norsazo.datacollector.session.ScreenOffDetector
import se.norsazo.datacollector.session.Session
import se.norsazo.datacollector.session.SessionHandler
import se.norsazo.datacollector.utils.AndroidLogger
import se.norsazo.datacollector.utils.Logger
import se.norsazo.datacollector.utils.ReferrerHandler
import se.norsazo.datacollector.utils.Sampler
import se.norsazo.datacollector.utils.SystemTime
import se.norsazo.datacollector.utils.TimeSource
import se.norsazo.datacollector.utils.WebViewHelper

class Tracker(private val config: TrackerConfig) {
    private var preferences: Preferences = Preferences(config.context)
    /**
     * Starts from config and is changed by updateServerBaseUrl. sendEvent and trackVideo check it
     * before each send.
     */
    private var dryRun: Boolean = config.dryRun
    private val device: Device = Device(config, preferences)
    private val eventBus: Dispatcher = SimpleDispatcher
    /**
     * Backing store for client. It stays null until the first read or a session event fills it.
     */
    private var cachedClient: Client? = null
    private val timeSource: TimeSource = SystemTime()
    /**
     * Last list given to setExperiments. It is kept so that each client rebuilt for a new,
     * restored or snapshot session carries it.
     */
    private var experiments: List<Experiment>? = null
    /**
     * Types that track() refuses, so a custom event can't take a view, video, click, heartbeat or
     * non-interaction type. Those types are sent only through the dedicated methods below.
     */
    private val protectedTypes: ArrayList<String> = arrayListOf(EventType.View.value,
            EventType.Video.value,
            EventType.Click.value,
            EventType.HeartBeat.value,
            EventType.NonInteraction.value)
    /**
     * Used by the next trackView that has no referrer argument. trackView clears it whenever any
     * referrer is applied.
     */
    private var referrerForNextView: Referrer? = null
    /**
     * Merged into the next trackView and then cleared, even if that view passes no values of its
     * own.
     */
    private var eventValuesForNextview: List<CustomEventValue>? = null

    /**
     * The first read builds a client for session 1 if no session event has set one yet. Later
     * session events replace it and keep its user id. The session thread and the callers' threads
     * change it under the tracker's lock.
     */
    private var client: Client
        @Synchronized get() {
            if (cachedClient == null) {
                cachedClient = se.norsazo.datacollector.model.Client(preferences).getModel(device.model, 1, activeUserToken = config.activeUserToken)
            }
            return cachedClient!!
        }
        set(value) {
            cachedClient = value
        }
    /**
     * Configures the AndroidLogger object in place and exposes it as this tracker's logger. The
     * connector provider and the model builders below get this same instance.
     */
    val log: Logger = AndroidLogger.apply {
        setRemoteLogger(config.remoteLogger)
        enable(true, config.logLevel)
    }

    private val connectorProvider = ConnectorProvider(config, log)

    /**
     * Asks the provider on every access, so this class keeps no connector of its own.
     */
    private val connector: Connector
        get() = connectorProvider.getConnector()

    /**
     * Initial product built from config. trackView and restoreSnapshot replace it, and while it is
     * null most track methods send nothing.
     */
    private var product: Product? = se.norsazo.datacollector.model.Product(config, log).getModel()

    private val sessionHandler: SessionHandler

    /**
     * Kotlin runs property initializers and init blocks in declaration order. sessionHandler must
     * therefore be assigned here, before the subscription below and before the session thread in
     * the later init block.
     */
    init {
        ScreenOffDetector(config.context, eventBus, log).register()
        sessionHandler = SessionHandler(preferences, eventBus, log, config.sessionLength, timeSource)
        eventBus.subscribe(listOf("new_session", "session_restored", "session_ended", "take_snapshot", "restore_snapshot"), ::handleEvents)
    }

    private val referrerHandler = ReferrerHandler()
    private val sampler = Sampler(preferences, config.debug, log)
    private val jsonEvent = JsonEvent(this, log)
    private val jsonVideoEvent = JsonVideoEvent(this, log)

    init {
        // Started only after sampler and the JSON handlers are initialized. handleEvents is
        // already subscribed at this point, and sessionStarted and sessionEnd, which it reaches,
        // read sampler.
        thread(start = true) {
            sessionHandler.sessionUpdate(InternalConstants.Event.Init)
        }
        log.debug(TAG, config.toString())
    }

    /**
     * Receives the five subscribed event names and routes each one to the method that rebuilds
     * state or fills a snapshot. Any other event type falls through and is ignored.
     */
    private fun handleEvents(event: Event) {
        when (event) {
            is TakeSnapshotRequest -> makeSnapshot(event)
            is NewSessionEvent -> sessionStarted(event.sessionNumber, event.timeSinceLastSession)
            is SessionRestoredEvent -> sessionRestored(event.sessionNumber, event.timeSinceLastSession)
            is SessionEndedEvent -> sessionEnd(event.session, event.timeInBackground)
            is RestoreSnapshotRequest -> restoreSnapshot(event)
        }
    }

    fun updateServerBaseUrl(baseUrl: String) {
        // As at build, an empty base URL is a dry run and a named one is live.
        dryRun = baseUrl.isEmpty()
        connector.updateUrl(baseUrl)
    }

    fun appendToUrl(url: String, includeProduct: Boolean = true): String {
        // With includeProduct false, only client data is passed to WebViewHelper. Reading client
        // may first build the session-1 client.
        return WebViewHelper.appendTrackerToUrl(url, client, if (includeProduct) product else null)
    }

    fun extractReferrer(activity: Activity): Referrer? {
        return referrerHandler.getReferrer(activity)
    }

    fun setReferrerForNextView(referrer: Referrer?) {
        referrerForNextView = referrer
    }

    fun setEventValuesForNextView(eventValues: List<CustomEventValue>) {
        eventValuesForNextview = eventValues
    }

    @Synchronized
    fun setActiveUserToken(token: String) {
        // Rebuilds the client with the new user id. The lock keeps this read-modify-write from
        // racing a session event that also replaces client.
        client = se.norsazo.datacollector.model.Client(preferences).updateUserId(client, token)
    }


    @Synchronized
    fun clearActiveUserToken() {
        // Same rebuild as setActiveUserToken, with an empty string passed in place of a token.
        client = se.norsazo.datacollector.model.Client(preferences).updateUserId(client, "")
    }

    @Synchronized
    fun setExperiments(value: List<Experiment>?) {
        // Stored before the rebuild so that later session events also use the new list.
        experiments = value
        client = se.norsazo.datacollector.model.Client(preferences).updateExperiments(client, experiments)
    }

    fun getClientId(): String {
        return preferences.clientId
    }

    /**
     * This method should only be used if you have implemented your own session handling
     */
    fun heartbeat() {
        // Reports keep-alive first. It then sends a heartbeat stamped with the session's last
        // keep-alive time, but only if the session says one is pending; trackHeartbeat also
        // reports a Track update.
        sessionHandler.sessionUpdate(InternalConstants.Event.KeepAlive)
        sessionHandler.session?.let { session ->
            if (session.pendingHeartbeat()) {
                trackHeartbeat(session.lastKeepAlive!!, false)
            }
        }
    }

    /**
     * This method should only be used if you have implemented your own session handling,
     * it has no effect if you have disabled Lifecycle Events in the [TrackerConfig]
     */
    fun inForeground() {
        // Without lifecycle events the call is dropped, so the session handler gets no foreground
        // update from here.
        if (config.enableLifecycleEvents) {
            sessionHandler.sessionUpdate(InternalConstants.Event.InForeground)
        }
    }

    /**
     * This method should only be used if you have implemented your own session handling,
     * it has no effect if you have disabled Lifecycle Events in the [TrackerConfig]
     */
    fun inBackground() {
        if (config.enableLifecycleEvents) {
            sessionHandler.sessionUpdate(InternalConstants.Event.InBackground)
        }
    }

    /**
     * Rebuilds the client for the snapshot's session, keeping the current user id and experiments,
     * then rebuilds product from the map keys that makeSnapshot writes. If a key is missing, the
     * first pair falls back to empty strings and the previous-view pair stays null.
     */
    @Synchronized
    private fun restoreSnapshot(event: RestoreSnapshotRequest) {
        client = se.norsazo.datacollector.model.Client(preferences).getModel(device.model, event.sessionNumber, event.timeSinceLastSession, experiments, client.userId)
        product = se.norsazo.datacollector.model.Product(config, log).getModel(product, event.map["ssvi"] as String? ?: "", event.map["ssvt"] as String? ?: "", event.map["sspvi"] as String?, event.map["sspvt"] as String?)
        log.debug(TAG, "Snapshot restored.")
    }

    /**
     * Copies only the non-empty view fields of the current product into the request map, under the
     * keys restoreSnapshot reads back. With no product, nothing is written.
     */
    private fun makeSnapshot(event: TakeSnapshotRequest) {
        product?.let {
            if (it.viewId?.isNotEmpty() == true) {
                event.map["ssvi"] = it.viewId!!
            }
            if (it.viewType?.isNotEmpty() == true) {
                event.map["ssvt"] = it.viewType!!
            }
            if (it.previousViewId?.isNotEmpty() == true) {
                event.map["sspvi"] = it.previousViewId!!
            }
            if (it.previousViewType?.isNotEmpty() == true) {
                event.map["sspvt"] = it.previousViewType!!
            }
        }
    }

    /**
     * Same rebuild as sessionStarted, but the saved app-start time is not overwritten.
     */
    @Synchronized
    private fun sessionRestored(sessionNumber: Int, timeSinceLastSession: Long) {
        client = se.norsazo.datacollector.model.Client(preferences).getModel(device.model, sessionNumber, timeSinceLastSession, experiments, client.userId)
        log.debug(TAG, "Session restored. sessionNumber=${client.sessionCount} sinceLast=${client.minutesSinceLastSession} id=${client.id} ")
    }

    @Synchronized
    private fun sessionStarted(sessionNumber: Int, timeSinceLastSession: Long) {
        client = se.norsazo.datacollector.model.Client(preferences).getModel(device.model, sessionNumber, timeSinceLastSession, experiments, client.userId)
        log.debug(TAG, "Session started sessionNumber=${client.sessionCount} sinceLast=${client.minutesSinceLastSession} id=${client.id}  product:{name: ${product?.name} version: ${product?.version}} ")
        // sessionEnd later reports this saved start time. Both sides check the same sampler and
        // lifecycle conditions.
        if (sampler.isEnabled(1) && config.enableLifecycleEvents) {
            preferences.saveAppStarted(sessionHandler.getAppStartedTimestamp())
        }
    }

    private fun sessionEnd(session: Session, timeInBackground: Long) {
        log.debug(TAG, "Session ended. sessionNumber=${client.sessionCount} ")
        // Backfilled heartbeats pass isBackfill true, so no new Track update is reported for a
        // session that has already ended.
        if (session.backfillHeartbeat() && session.lastKeepAlive != null) {
            trackHeartbeat(session.lastKeepAlive!!, true)
        }

        // A session report is sent only when the length is positive, sampling and lifecycle events
        // are on, and a product is set. It is stamped with the session's last active time, not
        // now. For example, a timeInBackground of 30000 is sent as the numeric value 30000.0.
        val sessionLength = session.sessionLength()
        if (sessionLength > 0 && sampler.isEnabled(1) && config.enableLifecycleEvents) {
            product?.let {
                val eventValues: ArrayList<EventValue> = ArrayList()
                eventValues.add(EventValue.Builder().key("s_bg_t").numericValue(timeInBackground.toDouble()).build())
                eventValues.add(EventValue.Builder().key("s_t").numericValue(sessionLength.toDouble()).build())
                eventValues.add(EventValue.Builder().key("a_fi").numericValue(device.firstInstall.toDouble()).build())
                eventValues.add(EventValue.Builder().key("a_lu").numericValue(device.lastUpdate.toDouble()).build())
                eventValues.add(EventValue.Builder().key("a_s").numericValue(preferences.getAppStarted().toDouble()).build())
                encodeAndSend("sessionreport", EventType.NonInteraction.value, session.lastActive(), client, it, null, eventValues)
            }
        }
    }

    /**
     * @deprecated click can be both navigation (opening new view) or one-view-navigation (doing something within existing view)
     */
    @Deprecated("click can be both navigation (opening new view) or one-view-navigation (doing something within existing view)",
            ReplaceWith("trackSvtPlayListClick(contentId = contentId, contentType = contentType, listId = listId, listType = listType, listIndex = listIndex, listItemIndex = listItemIndex, eventType = EventType.Navigation, customEventValues = *customEventValues)"))
    fun trackSvtPlayListClick(contentId: String? = "", contentType: String? = "", listId: String, listType: String, listIndex: Int, listItemIndex: Int, vararg customEventValues: CustomEventValue) {
        // Forwards to the overload with eventType Navigation and the default event name, spreading
        // the custom values.
        return trackSvtPlayListClick(contentId = contentId, contentType = contentType, listId = listId, listType = listType, listIndex = listIndex, listItemIndex = listItemIndex, eventType = EventType.Navigation, customEventValues = *customEventValues)
    }

    /**
     * Tracks a list click action from svt play
     */
    fun trackSvtPlayListClick(contentId: String? = "", contentType: String? = "", listId: String, listType: String, listIndex: Int, listItemIndex: Int, eventName: String = "svtplay-list-tracking", eventType: EventType, vararg customEventValues: CustomEventValue) {
        // Custom values come first and the four list fields are appended after them, so a custom
        // value with a list key sits alongside them rather than being replaced. Content is
        // attached only when both id and type are non-empty, so the empty defaults leave it out.
        product?.let {
            sessionHandler.sessionUpdate(InternalConstants.Event.Track)
            val content = getContent(contentId, contentType)
            val eventValues: MutableList<CustomEventValue> = mutableListOf()
            eventValues.addAll(customEventValues)
            eventValues.add(CustomEventValue("listID", listId))
            eventValues.add(CustomEventValue("listType", listType))
            eventValues.add(CustomEventValue("listIndex", numericValue = listIndex.toDouble()))
            eventValues.add(CustomEventValue("listItemIndex", numericValue = listItemIndex.toDouble()))
            encodeAndSend(eventName, eventType.value, timeSource.currentTimeMillis(), client, it, content, eventValues.map { ev -> ev.toProto() })
        }
    }

    /**
     * Tracks a click action
     */
    fun trackClick(name: String, contentId: String? = null, contentType: String? = null, vararg eventValues: CustomEventValue) {
        // While product is null, nothing is sent and no session update is made. The event time is
        // the default, which is now.
        product?.let {
            sessionHandler.sessionUpdate(InternalConstants.Event.Track)
            val eventType = EventType.Click
            val content = getContent(contentId, contentType)
            val values = eventValues.map { it.toProto() }
            encodeAndSend(name, eventType.value, client = client, product = it, content = content, eventValues = values)
        }
    }

    /**
     * Tracks a view
     */
    fun trackView(name: String, viewId: String, viewType: String) {
        trackView(name, null, null, viewId, viewType, null)
    }

    /**
     * Tracks a view with optional content data
     */
    fun trackView(name: String, contentId: String? = null, contentType: String? = null, viewId: String, viewType: String, referrer: Referrer? = null, vararg eventValues: CustomEventValue) {
        // Unlike most track methods, a view is sent even when no product existed before, because
        // product is first rebuilt here from the view id and type. The send below relies on
        // getModel returning one.
        sessionHandler.sessionUpdate(InternalConstants.Event.Track)
        product = se.norsazo.datacollector.model.Product(config, log).getModel(product, viewId, viewType)
        // An explicit referrer wins over the pending one. Either way, the pending one is cleared
        // once any referrer is used.
        val viewReferrer = referrer ?: referrerForNextView
        var ref: se.norsazo.data.model.Referrer? = null
        if (viewReferrer != null) {
            ref = referrerHandler.converTo(viewReferrer)
            referrerForNextView = null
        }

        // Pending values go in first, and this call's values overwrite equal keys. Example:
        // pending a=1 and b=2 with call value b=3 sends a=1 and b=3.
        val values = mutableMapOf<String, CustomEventValue>()
        eventValuesForNextview?.associateBy { it.key }?.let {
            values.putAll(it)
        }
        eventValues.map { values[it.key] = it }

        // Cleared even when it was empty, so pending values never reach a second view.
        eventValuesForNextview = null

        encodeAndSend(name, EventType.View.value, client = client, product = product!!, content = getContent(contentId, contentType), eventValues = values.entries.map { ev -> ev.value.toProto() }, referrer = ref)
    }

    /**
     * Tracks a non-interaction event
     */
    fun trackNonInteractive(name: String, vararg eventValues: CustomEventValue) {
        // The session update happens before the product check, so a non-interaction call counts as
        // activity even when nothing is sent.
        sessionHandler.sessionUpdate(InternalConstants.Event.NonInteractive)
        product?.let {
            encodeAndSend(name, EventType.NonInteraction.value, client = client, product = it, eventValues = eventValues.map { e -> e.toProto() })
        }
    }

    /**
     * Backfilled heartbeats skip the session update, while live ones report Track first. The given
     * time, not now, stamps the event.
     */
    private fun trackHeartbeat(timeStamp: Long, isBackfill: Boolean) {
        product?.let {
            if (!isBackfill) {
                sessionHandler.sessionUpdate(InternalConstants.Event.Track)
            }
            encodeAndSend("heartbeat", EventType.HeartBeat.value, timeStamp, client, it)
        }
    }

    /**
     * Tracks an event with custom type
     */
    fun track(type: String, name: String, contentId: String? = null, contentType: String? = null, vararg eventValues: CustomEventValue) {
        // Reserved types are rejected before anything else, so the exception is thrown even when
        // product is null.
        if (protectedTypes.contains(type)) {
            throw IllegalArgumentException("type is reserved:$type")
        }
        product?.let {
            sessionHandler.sessionUpdate(InternalConstants.Event.Track)
            encodeAndSend(name, type, client = client, product = it, content = getContent(contentId, contentType), eventValues = eventValues.map { e -> e.toProto() })
        }
    }

    /**
     * Tracks a video report event.
     */
    fun trackVideoReport(contentId: String, contentType: String, vararg eventValues: CustomEventValue) {
        // Delegates with the current time from timeSource.
        trackVideoReportWithTimestamp(contentId, contentType, timeSource.currentTimeMillis(), *eventValues)
    }

    fun trackVideoReportWithTimestamp(contentId: String, contentType: String, timeStamp: Long, vararg eventValues: CustomEventValue) {
        // Gated by the same sampler check as session reports. It is sent as a NonInteraction event
        // named videoreport at the given time.
        if (sampler.isEnabled(1)) {
            product?.let {
                sessionHandler.sessionUpdate(InternalConstants.Event.Track)
                val eventType = EventType.NonInteraction
                val content = getContent(contentId, contentType)
                val values = eventValues.map { it.toProto() }
                encodeAndSend("videoreport", eventType.value, timeStamp, client, it, content, values)
            }
        }
    }

    /**
     * Tracks a VIDEO_START or VIDEO_COMPLETION event.
     */
    internal fun trackVideoStartOrCompletion(name: String, contentId: String? = null, contentType: String? = null, vararg eventValues: CustomEventValue) {
        product?.let {
            sessionHandler.sessionUpdate(InternalConstants.Event.Track)
            val eventType = EventType.Video
            val content = getContent(contentId, contentType)
            val values = eventValues.map { it.toProto() }
            encodeAndSend(name, eventType.value, client = client, product = it, content = content, eventValues = values)
        }
    }

    /**
     * Tracks a video event
     * @param currentPositionInMillis current playback position in milliseconds
     */
    internal fun trackVideo(type: VideoEventType, subType: VideoEventSubType? = null, currentPositionInMillis: Long, playbackId: String, contentId: String, isLive: Boolean, vararg eventValues: CustomEventValue) {
        log.debug(TAG, "trackVideo ${type.value}")

        // Video events take wall-clock time straight from System rather than timeSource, and go
        // through sendVideoEvent. They need no product and take only the id and user id from the
        // client.
        val currentTimeMillis = System.currentTimeMillis()
        // Milliseconds are split into whole seconds and the remaining nanoseconds: 1234 ms gives
        // seconds 1 and nanos 234000000.
        val builder = VideoEvent.Builder().type(type.value).clientId(client.id).userId(client.userId)
                .playbackId(playbackId).contentId(contentId).isLive(isLive).currentPosition(currentPositionInMillis)
                .time(Timestamp.Builder().seconds(currentTimeMillis / 1000).nanos(((currentTimeMillis % 1000) * 1000000).toInt()).build())
        if (subType != null) {
            builder.subtype(subType.value)
        }
        val values = eventValues.map { it.toProto() }
        builder.eventValues(values)
        val event = builder.build()
        if (log.isEnabled(2)) {
            log.debug(TAG, event.toString())
        }
        if (!dryRun) {
            connector.sendVideoEvent(event)
        }

        // Every video event also counts as a keep-alive and may emit a pending heartbeat.
        heartbeat()
    }

    fun trackGeneric(eventJson: String) {
        // Hands the raw string to jsonEvent, which was built with a reference to this tracker.
        jsonEvent.handle(eventJson)
    }

    fun trackVideoGeneric(eventJson: String) {
        jsonVideoEvent.handle(eventJson)
    }

    private fun getContent(contentId: String?, contentType: String?): Content? {
        // Both id and type must be non-empty. If either is null or empty, no content is attached;
        // for example, id "x" with type null gives null.
        return if (!contentId.isNullOrEmpty() && !contentType.isNullOrEmpty()) {
            se.norsazo.data.model.Content.Builder().id(contentId).type(contentType).build()
        } else {
            null
        }
    }

    /**
     * Builds the event shape shared by every non-video path. timeStamp defaults to now from
     * timeSource, and content, event values and referrer are set only when they are non-null.
     */
    private fun encodeAndSend(name: String, type: String, timeStamp: Long = timeSource.currentTimeMillis(), client: Client, product: Product, content: Content? = null,
                              eventValues: List<EventValue>? = null, referrer: se.norsazo.data.model.Referrer? = null) {
        // Same seconds-plus-nanos split as trackVideo: 5999 ms gives seconds 5 and nanos
        // 999000000.
        val event = se.norsazo.data.model.Event.Builder()
                .name(name)
                .type(type)
                .client(client)
                .product(product)
                .time(Timestamp.Builder().seconds(timeStamp / 1000).nanos(((timeStamp % 1000) * 1000000).toInt()).build())
        if (content != null) {
            event.content(content)
        }
        if (eventValues != null) {
            event.eventValues(eventValues)
        }
        if (referrer != null) {
            event.referrer(referrer)
        }

        sendEvent(event.build())
    }

    private fun sendEvent(event: se.norsazo.data.model.Event) {
        // The full event is logged only when log.isEnabled(2) is true. In dry-run mode the event
        // is built and may be logged, but it is never handed to the connector.
        if (log.isEnabled(2)) {
            log.debug(TAG, event.toString())
        }

        if (!dryRun) {
            connector.sendEvent(event)
        }
    }

    companion object {
        /**
         * Simple class name used as the tag for every log line in this class.
         */
        private val TAG = Tracker::class.java.simpleName
    }
}
