/*
 * Models a topic subscription's state, including both pending changes, and derives whether it
 * looks subscribed.
 */
package se.norsazo.duo.push

enum class SubscriptionStatus {
    SUBSCRIBED,
    UNSUBSCRIBED,
    PENDING_UNSUBSCRIBE,
    PENDING_SUBSCRIBE;

    fun shouldAppearSubscribed(): Boolean {
        return this == SUBSCRIBED || this == PENDING_SUBSCRIBE
    }

    /**
     * False while either change is still pending.
     */
    fun shouldBeEnabled(): Boolean {
        return this == SUBSCRIBED || this == UNSUBSCRIBED
    }
}
