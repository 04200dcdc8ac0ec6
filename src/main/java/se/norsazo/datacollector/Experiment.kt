package se.norsazo.datacollector

/**
 * An A/B experiment the user takes part in, and the group they are in; sent with every event's
 * client.
 */
data class Experiment(val name: String, val group: String)
