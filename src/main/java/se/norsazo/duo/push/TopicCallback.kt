/*
 * Receives PushService.getTopic's answer: a failure, or the topic with its status.
 */
package se.norsazo.duo.push

/**
 * Hears a topic and this device's subscription to it, or that the topic is unknown.
 */
interface TopicCallback {
    fun failedToGetTopicStatus()

    fun withTopicStatus(topic: Topic, status: SubscriptionStatus)
}
