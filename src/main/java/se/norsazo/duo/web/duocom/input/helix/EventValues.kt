/*
 * Converts a page's event-value map into Helix event values, one per key, choosing a numeric or a
 * string value for each.
 */
package se.norsazo.duo.web.duocom.input.helix

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import se.norsazo.duo.analytics.HelixAnalytics

/**
 * The page's event values as Helix values: a JSON number becomes a numeric value, anything else
 * (strings, booleans) its text.
 */
fun Map<String, JsonPrimitive>.parseEventValues(): List<HelixAnalytics.EventValue> = map { (key, value) ->
    val number = if (value.isString) null else value.doubleOrNull
    // isString is checked first so a quoted "3" stays the text "3" instead of becoming 3.0; a bare
    // true has no double form and falls to the text branch as "true".
    if (number != null) {
        HelixAnalytics.EventValue(key, numericValue = number)
    } else {
        HelixAnalytics.EventValue(key, stringValue = value.contentOrNull)
    }
}
