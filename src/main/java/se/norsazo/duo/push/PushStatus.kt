/*
 * Keeps push topic subscriptions in step with a remote service. Callers mark a topic as pending on
 * the published Topics and queue a Work item. A single background worker drains the DelayQueue,
 * calls PushApiService, updates Topics and answers any bridge callback. Failed work is put back
 * with a delay, so it retries until it succeeds. The worker starts only once withApiService has
 * set the service and refetchTopics has published a first list, in either order; until then topics
 * is null, so lookups return null and pending marks are skipped.
 */
package se.norsazo.duo.push

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.sentry.SentryLevel
import java.util.concurrent.DelayQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.web.duocom.DuoComCallbackResponse
import se.norsazo.duo.web.interfaces.IDuoComBridge

class PushStatus {

    private val topics = MutableLiveData<Topics>()
    private var topicsAreInitialized = false
    /**
     * Holds the fetch in progress so that concurrent refetchTopics callers await one shared
     * request rather than each starting their own.
     */
    private var deferredTopics: Deferred<List<Pair<Topic, Boolean>>>? = null

    fun addSubscriptionTo(topicId: String, callbackReference: IDuoComBridge.CallbackReference? = null) {
        topics.value?.willSubscribeTo(topicId)
        // The work is queued even when topics has not loaded yet; it waits in the queue until the
        // worker starts.
        workQueue.add(Work(topicId, WorkType.SUBSCRIBE, callbackReference = callbackReference))
    }

    fun unsubscribeFrom(topicId: String) {
        topics.value?.willUnsubscribeFrom(topicId)
        workQueue.add(Work(topicId, WorkType.UNSUBSCRIBE))
    }

    fun getSubscriptionStatus(topicId: String): LiveData<SubscriptionStatus>? {
        return topics.value?.getSubscriptionStatus(topicId)
    }

    private lateinit var pushApiService: PushApiService

    internal val workQueue = DelayQueue<Work>()

    /**
     * The pending mark is set again here because the item may be a retry that Topics has since
     * replaced. On failure the topic stays pending, the callback gets a failure response and the
     * caller decides whether to requeue.
     */
    suspend fun performWork(work: Work): Boolean {
        val success: Boolean
        if (work.workType == WorkType.SUBSCRIBE) {
            topics.value?.willSubscribeTo(work.topicId)
            success = pushApiService.subscribeToTopic(work.topicId)
            if (success) {
                topics.value?.haveSubscribedTo(work.topicId)
                work.callbackReference?.call(DuoComCallbackResponse.EMPTY_DATA_RESPONSE)
            } else {
                SentryHelper.logEvent("Subscribe to topic ${work.topicId} failed.", level = SentryLevel.WARNING)
                work.callbackReference?.call(DuoComCallbackResponse.SUBSCRIBE_FAILED)
            }
        } else {
            topics.value?.willUnsubscribeFrom(work.topicId)
            success = pushApiService.unsubscribeFromTopic(work.topicId)
            if (success) {
                work.callbackReference?.call(DuoComCallbackResponse.EMPTY_DATA_RESPONSE)
                topics.value?.haveUnsubscribedFrom(work.topicId)
            } else {
                work.callbackReference?.call(DuoComCallbackResponse.UNSUBSCRIBE_FAILED)
                SentryHelper.logEvent("Unsubscribe to topic ${work.topicId} failed.", level = SentryLevel.WARNING)
            }
        }
        // The refetch runs inside the worker, so no further queued work is taken until the fetch
        // has succeeded.
        if (topics.value?.shouldRefetch() == true) {
            refetchTopics()
        }
        return success
    }

    private val workProcessingRunnable: () -> Unit = {
        GlobalScope.launch {
            // keep a thread continuously running
            while (true) {
                // wait until there is some work to do & run...
                val work = workQueue.poll(1, TimeUnit.MINUTES)
                if (work != null) {
                    // When the call fails, the item goes back with a 10000 ms delay, so other
                    // ready items are served before this one is tried again.
                    val success = performWork(work)
                    // put it back to the queue with a delay
                    if (!success) workQueue.put(work.withDelay(10000L))
                }
            }
        }
    }

    /**
     * Set only in startWorkThreadIfReady and never reset, so at most one worker is ever started.
     */
    private var workThreadStarted = false

    private fun startWorkThreadIfReady() {
        // Both the api service and the first topic fetch must be ready before work runs. One
        // worker serves the queue for good, however often this is called.
        if (this::pushApiService.isInitialized && topicsAreInitialized && !workThreadStarted) {
            workThreadStarted = true
            Thread(workProcessingRunnable).start()
        }
    }

    fun withApiService(pushApiService: PushApiService) {
        this.pushApiService = pushApiService
        startWorkThreadIfReady()
    }

    fun getTopicsLiveData(): LiveData<Topics> = topics

    /**
     * Retries without limit, waiting 5 s after each failure. The tries argument counts failed
     * attempts, so the event is logged once, at the sixth failure (tries 0 to 5), and later
     * failures are not logged.
     */
    private suspend fun getTopicsWithRetry(tries: Int = 0): List<Pair<Topic, Boolean>> {
        return try {
            pushApiService.fetchTopicsRequest()
        } catch (e: Exception) {
            if (tries == 5) {
                SentryHelper.logEvent("Failed to fetch topics in 6 attempts, will keep trying")
            }
            delay(5000)
            getTopicsWithRetry(tries + 1)
        }
    }

    /**
     * Fetches the topics (retrying until it succeeds), publishes them and
     * starts the work thread if the api service is set.
     */
    suspend fun refetchTopics(): Topics {
        val topicsResponse: List<Pair<Topic, Boolean>>
        if (deferredTopics == null) {
            deferredTopics = GlobalScope.async { getTopicsWithRetry() }
        }
        // Has no timeout: every caller suspends until some fetch attempt succeeds.
        topicsResponse = deferredTopics!!.await()
        val topics = Topics(topicsResponse)
        // Published on the main thread before returning, so that the work queue sees this set.
        withContext(Dispatchers.Main) { this@PushStatus.topics.value = topics }
        topicsAreInitialized = true
        // Cleared after use so that the next refetchTopics starts a fresh request instead of
        // reusing this finished result.
        deferredTopics = null
        startWorkThreadIfReady()
        return topics
    }
}
