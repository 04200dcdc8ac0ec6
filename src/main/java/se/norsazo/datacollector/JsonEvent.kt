/*
 * Reads one JSON event and calls the matching Tracker method: view, click and noninteraction have
 * their own calls, and any other type string goes to track with the type as given. eventValues is
 * shared with JsonVideoEvent. Any exception is caught and logged with the full JSON text.
 */
package se.norsazo.datacollector

import org.json.JSONObject
import se.norsazo.datacollector.utils.Logger

/**
 * Tracks an event described as JSON (for example by a web page):
 * {"type": "view"|"click"|"noninteraction"|other, "name", "contentId", "contentType", "viewId",
 * "viewType", "eventValues": {key: string or number}}. A malformed event is logged and dropped.
 */
class JsonEvent(private val tracker: Tracker, private val log: Logger) {
    fun handle(json: String) {
        try {
            val o = JSONObject(json)
            val name = o.optString("name")
            // optString returns "" for a missing key, so ifEmpty turns both absent and empty
            // values into null. name, by contrast, stays "".
            val contentId = o.optString("contentId").ifEmpty { null }
            val contentType = o.optString("contentType").ifEmpty { null }
            val values = eventValues(o.optJSONObject("eventValues"))
            // getString throws when "type" is missing, and the catch below logs and drops the
            // event. The same happens when a view lacks "viewId".
            when (val type = o.getString("type")) {
                EventType.View.value -> tracker.trackView(name, contentId, contentType, o.getString("viewId"), o.optString("viewType"), null, *values)
                EventType.Click.value -> tracker.trackClick(name, contentId, contentType, *values)
                EventType.NonInteraction.value -> tracker.trackNonInteractive(name, *values)
                else -> tracker.track(type, name, contentId, contentType, *values)
            }
        } catch (e: Exception) {
            log.error(TAG, "Failed to track json event $json", e)
        }
    }

    companion object {
        private const val TAG = "JsonEvent"

        /**
         * A Number becomes numericValue as a double, and anything else becomes stringValue through
         * toString. For example, {"a":1,"b":"x"} gives a=1.0 and b="x". The order follows the keys
         * iterator. null input gives an empty array.
         */
        internal fun eventValues(o: JSONObject?): Array<CustomEventValue> {
            if (o == null) return emptyArray()
            return o.keys().asSequence().map { key ->
                when (val v = o.get(key)) {
                    is Number -> CustomEventValue(key, numericValue = v.toDouble())
                    else -> CustomEventValue(key, v.toString())
                }
            }.toList().toTypedArray()
        }
    }
}
