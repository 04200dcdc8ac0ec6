/*
 * Builds and updates the client message of an event. getModel assembles a new one from preferences
 * and the given values, and the update methods return changed copies through newBuilder, leaving
 * the passed message as it is.
 */
package se.norsazo.datacollector.model

import se.norsazo.data.model.EventValue
import se.norsazo.datacollector.Experiment

/**
 * Builds the client part of an event: the install's id, the signed-in user, the session number and
 * the minutes since the last session ended, the device and the experiments.
 */
class Client(private val preferences: Preferences) {
    /**
     * timeSinceLastSession is in milliseconds and is divided by 60_000 with integer division. For
     * example, 150_000 becomes 2 minutes, and anything under 60_000 becomes 0. A null token is
     * sent as an empty userId.
     */
    fun getModel(device: se.norsazo.data.model.Device, sessionNumber: Int, timeSinceLastSession: Long = 0, experiments: List<Experiment>? = null,
                 activeUserToken: String? = null): se.norsazo.data.model.Client {
        return se.norsazo.data.model.Client.Builder()
                .id(preferences.clientId)
                .userId(activeUserToken ?: "")
                .sessionCount(sessionNumber)
                .minutesSinceLastSession(timeSinceLastSession / 60_000)
                .device(device)
                .experiments(toProto(experiments))
                .build()
    }

    fun updateUserId(client: se.norsazo.data.model.Client, userId: String): se.norsazo.data.model.Client {
        return client.newBuilder().userId(userId).build()
    }

    fun updateExperiments(client: se.norsazo.data.model.Client, experiments: List<Experiment>?): se.norsazo.data.model.Client {
        return client.newBuilder().experiments(toProto(experiments)).build()
    }

    /**
     * A null list becomes empty. Each experiment becomes an EventValue with its name as key and
     * its group as stringValue.
     */
    private fun toProto(experiments: List<Experiment>?): List<EventValue> =
            experiments.orEmpty().map { EventValue.Builder().key(it.name).stringValue(it.group).build() }
}
