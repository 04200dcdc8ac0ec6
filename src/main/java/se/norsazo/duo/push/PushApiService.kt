/*
 * Talks to the push API for one device id. It reads the topic list with each topic's subscribed
 * flag, subscribes with PUT and unsubscribes with DELETE on the topic's URL. All requests go
 * through call, which runs on the IO dispatcher with one shared client and turns HTTP errors into
 * IOException. The subscription methods turn that exception into false.
 */
package se.norsazo.duo.push

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import se.norsazo.duo.DuoApp

/**
 * The topic push API for one registered device (id from initializeToken): the topics with this
 * device's subscriptions, and subscribing to or unsubscribing from one.
 */
class PushApiService(private val id: String) {

    /**
     * Throws when the topics cannot be fetched (PushStatus retries).
     */
    suspend fun fetchTopicsRequest(): List<Pair<Topic, Boolean>> {
        // A missing field or a wrong type anywhere throws JSONException, so one bad topic fails
        // the whole list.
        val json = JSONObject(call(Request.Builder().url(topicsUrl()).build()))
        val topics = json.getJSONArray("topics")
        return (0 until topics.length()).map { i ->
            val topic = topics.getJSONObject(i)
            // {"topics":[{"id":"a","name":"A","subscribed":true}]} gives a single pair of
            // Topic("a", "A") and true.
            Topic(topic.getString("id"), topic.getString("name")) to topic.getBoolean("subscribed")
        }
    }

    /**
     * OkHttp requires a body for PUT, so an empty byte array is sent.
     */
    suspend fun subscribeToTopic(topicId: String): Boolean =
        succeeds(Request.Builder().url(topicsUrl() + "/" + topicId).put(ByteArray(0).toRequestBody()).build())

    suspend fun unsubscribeFromTopic(topicId: String): Boolean =
        succeeds(Request.Builder().url(topicsUrl() + "/" + topicId).delete().build())

    private fun topicsUrl() = DuoApp.urls.push + "/v1/devices/" + id + "/topics"

    /**
     * Only IOException maps to false; any other exception reaches the caller.
     */
    private suspend fun succeeds(request: Request): Boolean = try {
        call(request)
        true
    } catch (e: IOException) {
        false
    }

    companion object {
        internal val client = OkHttpClient()

        /**
         * The response body; throws IOException on a failed call or an HTTP error.
         */
        internal suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
            // execute blocks, so the call runs on Dispatchers.IO; use closes the response once the
            // body has been read into a string.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("${request.method} ${request.url}: HTTP ${response.code}")
                response.body!!.string()
            }
        }
    }
}
