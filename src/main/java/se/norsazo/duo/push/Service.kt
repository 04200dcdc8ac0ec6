package se.norsazo.duo.push

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.web.interfaces.IDuoComBridge

internal class Service : PushService {
    private var initized = false
    private var token: String? = null
    private val subscriptionStatuses = PushStatus()
    private var initJob: Job

    init {
        initJob = GlobalScope.launch {
            initialize()
        }
    }

    override fun withToken(token: String) {
        if (this.token != token) {
            // A changed token starts a new initialization run once the earlier one is over, so
            // that a failing earlier run cannot clear the new token.
            val earlierJob = initJob
            initJob = GlobalScope.launch {
                earlierJob.join()
                this@Service.token = token
                initialize()
            }
        }
    }

    suspend fun initialize(tries: Int = 0) {
        try {
            // Only fetch a registration token when none was supplied through withToken.
            if (token == null) {
                token = getRegistrationToken()
            }
            val response = initializeToken(token!!)
            storeId(response.id)
            val apiService = PushApiService(response.id)
            subscriptionStatuses.withApiService(apiService)

            val topics = subscriptionStatuses.refetchTopics()
            // On first registration, subscribe to the "Duo" topic by default
            if (response.firstTime) {
                topics.availableTopics.map { topic ->
                    if (topic.name == "Duo") {
                        subscriptionStatuses.addSubscriptionTo(topic.id)
                    }
                }
            }
            initized = true
        } catch (e: Exception) {
            // A failed run (no network, say) clears the token so the next run fetches a fresh
            // registration token instead of retrying a possibly bad one. Runs follow every 5
            // seconds until one succeeds; the first failure is logged.
            token = null
            if (tries == 0) {
                SentryHelper.logEvent("Failed to initialize push, will keep trying", e)
            }
            delay(5000)
            initialize(tries + 1)
        }
    }

    override fun subscribeToTopic(topicId: String, callbackReference: IDuoComBridge.CallbackReference?) {
        subscriptionStatuses.addSubscriptionTo(topicId, callbackReference)
    }

    override fun unsubscribeFromTopic(topicId: String) {
        subscriptionStatuses.unsubscribeFrom(topicId)
    }

    override fun getSubscriptionStatus(topicId: String): LiveData<SubscriptionStatus> {
        // Unknown topics report UNSUBSCRIBED through a new LiveData that never updates.
        return subscriptionStatuses.getSubscriptionStatus(topicId) ?: MutableLiveData(SubscriptionStatus.UNSUBSCRIBED)
    }

    override fun getTopicsLiveData(): LiveData<Topics> {
        return subscriptionStatuses.getTopicsLiveData()
    }

    override fun getTopic(topicId: String, topicCallback: TopicCallback) {
        val topics = getTopicsLiveData().value
        val topic = topics?.getTopic(topicId)

        // Refetch when the topic is missing from the cached list or the cache asks for it; the
        // callback then runs on a background coroutine instead of the calling thread.
        if (topic == null || topics?.shouldRefetch() == true) {
            GlobalScope.launch {
                val newTopics = subscriptionStatuses.refetchTopics()

                val newTopic = newTopics.getTopic(topicId)
                if (newTopic == null) {
                    // The topic is still absent after a fresh fetch, so report failure rather than
                    // a status.
                    topicCallback.failedToGetTopicStatus()
                    return@launch
                }

                val status = newTopics.getSubscriptionStatus(topicId)?.value ?: SubscriptionStatus.UNSUBSCRIBED

                topicCallback.withTopicStatus(newTopic, status)
            }
        } else {
            val status = topics?.getSubscriptionStatus(topicId)?.value ?: SubscriptionStatus.UNSUBSCRIBED

            topicCallback.withTopicStatus(topic, status)
        }
    }
}
