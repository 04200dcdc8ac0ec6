/*
 * A snapshot of the topic list with one LiveData status per topic id, built once from the fetched
 * pairs. The update methods post new statuses to those LiveData objects. A change for an id
 * outside the snapshot is only recorded as a flag, which makes shouldRefetch tell the owner to
 * replace the whole object.
 */
package se.norsazo.duo.push

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The topics that the topic push API offers, each with this device's subscription status, which
 * passes through a pending state while a change is under way.
 */
class Topics(topics: List<Pair<Topic, Boolean>>) {
    private val fetchedAt = System.currentTimeMillis()
    private var unknownTopicChanged = false

    val availableTopics: List<Topic> = topics.map { it.first }

    /**
     * With a duplicate id, associate keeps the last pair's status, while getTopic returns the
     * first matching Topic.
     */
    private val statuses: Map<String, MutableLiveData<SubscriptionStatus>> = topics.associate { (topic, subscribed) ->
        topic.id to MutableLiveData(if (subscribed) SubscriptionStatus.SUBSCRIBED else SubscriptionStatus.UNSUBSCRIBED)
    }

    fun willSubscribeTo(topicId: String) = update(topicId, SubscriptionStatus.PENDING_SUBSCRIBE)

    fun willUnsubscribeFrom(topicId: String) = update(topicId, SubscriptionStatus.PENDING_UNSUBSCRIBE)

    fun haveSubscribedTo(topicId: String) = update(topicId, SubscriptionStatus.SUBSCRIBED)

    fun haveUnsubscribedFrom(topicId: String) = update(topicId, SubscriptionStatus.UNSUBSCRIBED)

    fun getSubscriptionStatus(topicId: String): LiveData<SubscriptionStatus>? = statuses[topicId]

    fun getTopic(topicId: String): Topic? = availableTopics.firstOrNull { it.id == topicId }

    /**
     * True when a change touched a topic missing from this list, or the list is older than
     * MAX_AGE_MILLIS.
     */
    fun shouldRefetch(): Boolean = unknownTopicChanged || System.currentTimeMillis() - fetchedAt > MAX_AGE_MILLIS

    /**
     * postValue delivers only the latest value when several arrive before the main thread runs, so
     * observers may never see a pending state that is quickly followed by the final one.
     */
    private fun update(topicId: String, status: SubscriptionStatus) {
        // Changes come from the work thread as well as the main thread.
        statuses[topicId]?.postValue(status) ?: run { unknownTopicChanged = true }
    }

    companion object {
        private const val MAX_AGE_MILLIS = 5 * 60 * 1000L
    }
}
