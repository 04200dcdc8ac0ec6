package se.norsazo.duo.abisko

import kotlinx.serialization.json.JsonElement

/**
 * Represents a running experiment
 *
 * @property [experimentId] id associated with this experiment
 * @property [variantId] id associated with the chosen experiment variant
 * @property [isActive] indicated whether the experiment should be active in the client
 * @property [experimentProperties] any user-defined experiment properties
 * @property [variantProperties] any user_defined variant properties
 *
 */
data class Experiment(
    val experimentId: String,
    val variantId: String,
    val isActive: Boolean,
    val experimentProperties: JsonElement? = null,
    val variantProperties: JsonElement? = null
)
