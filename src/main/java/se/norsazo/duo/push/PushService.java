/*
 * Contract for topic subscriptions: a token arrives through withToken, changes go by topic id,
 * state comes back as LiveData per topic or as Topics, and getTopic answers through a
 * TopicCallback.
 */
package se.norsazo.duo.push;

import androidx.lifecycle.LiveData;

import se.norsazo.duo.web.interfaces.IDuoComBridge;

/**
 * The topic push service: the topics the app may subscribe to and this device's subscription to
 * each. A Java interface, so that Kotlin callers may read getTopicsLiveData() as topicsLiveData.
 */
public interface PushService {
    void withToken(String token);

    void subscribeToTopic(String topicId, IDuoComBridge.CallbackReference callbackReference);

    /**
     * Passes a null callback reference, so implementations must accept null there.
     */
    default void subscribeToTopic(String topicId) {
        subscribeToTopic(topicId, null);
    }

    void unsubscribeFromTopic(String topicId);

    LiveData<SubscriptionStatus> getSubscriptionStatus(String topicId);

    LiveData<Topics> getTopicsLiveData();

    void getTopic(String topicId, TopicCallback topicCallback);
}
