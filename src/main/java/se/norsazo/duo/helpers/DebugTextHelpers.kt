/*
 * Turns sub-app event data into multi-line debug text and adds a small overlay label that shows
 * it. Each extract function filters by event-name prefix and hands matching events to
 * describeEvent. describeEvent puts the event name on the first line, then one line per object
 * key, per array element, or the raw value. Text that is not JSON is shown as it stands.
 */
package se.norsazo.duo.helpers

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Adds a small text field on top of the given view, where a debug build mirrors the sub-app's
 * video or audio sync events.
 */
fun addDebugTextFieldToView(context: Context, view: ViewGroup): TextView {
    val textView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(160, 0, 0, 0))
        textSize = 10f
    }
    // Wrap-content on both axes keeps the label only as large as its text; where it sits is up to
    // the parent's layout.
    view.addView(textView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return textView
}

/**
 * The text shown for a playback event ("video:play", "video:debug", ...): its name and data, one
 * "key: value" line each; null for the player's own events ("video-player:...").
 */
fun extractDebugInfoFromVideoEvent(eventName: String, dataEncodedAsJson: String): String? {
    if (!eventName.startsWith("video:")) return null
    return describeEvent(eventName, dataEncodedAsJson)
}

/**
 * The text shown for an audio sync event: for "audiosync:raw" the matches (id, timestamp,
 * confidence, delay), for the others (start, stop, pause) the name; null for other events.
 */
fun extractDebugInfoFromAudioSyncEvent(eventName: String, dataEncodedAsJson: String): String? {
    if (!eventName.startsWith("audiosync:")) return null
    return describeEvent(eventName, dataEncodedAsJson)
}

private fun describeEvent(eventName: String, dataEncodedAsJson: String): String {
    val lines = mutableListOf(eventName)
    val data = try {
        // nextValue accepts any JSON value, not only objects, so {"t":5} gives a JSONObject, [1,2]
        // a JSONArray and 7 a number.
        JSONTokener(dataEncodedAsJson).nextValue()
    } catch (e: JSONException) {
        dataEncodedAsJson
    }
    when (data) {
        is JSONObject -> data.keys().forEach { lines.add("$it: ${data.opt(it)}") }
        is JSONArray -> for (i in 0 until data.length()) {
            val item = data.opt(i)
            // Array elements that are objects are flattened into key lines of their own, so
            // [{"id":"a"},3] yields "id: a" and then "3".
            if (item is JSONObject) item.keys().forEach { lines.add("$it: ${item.opt(it)}") } else lines.add(item.toString())
        }
        else -> lines.add(data.toString())
    }
    return lines.joinToString("\n")
}
