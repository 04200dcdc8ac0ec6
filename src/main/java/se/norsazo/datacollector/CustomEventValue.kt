/*
 * Pairs a key with an optional string or number value; toProto copies all three into EventValue.
 */
package se.norsazo.datacollector

import se.norsazo.data.model.EventValue

data class CustomEventValue(val key: String, val stringValue: String? = null, val numericValue: Double? = null) {
    fun toProto(): EventValue = EventValue.Builder().key(key).stringValue(stringValue).numericValue(numericValue).build()
}
