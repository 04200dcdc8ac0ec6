/*
 * Serializes a Feedback to JSON and posts it asynchronously with one shared OkHttp client. The
 * result comes back through exactly one of two callbacks. A network failure and a non-2xx response
 * both end in onFailure.
 */
package se.norsazo.duo.http

import android.os.Handler
import android.os.Looper
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import se.norsazo.duo.DuoApp
import timber.log.Timber
import java.io.IOException

/**
 * Sends the user's feedback to the feedback service (endpoint "feedback" of the remote config);
 * the callbacks run on the main thread.
 */
object FeedbackApiClient {
    private const val LOG_TAG = "FeedbackApiClient"
    private val client = OkHttpClient()

    @Serializable
    data class Feedback(val email: String, val title: String, val message: String, val properties: Map<String, String>)

    fun sendFeedback(feedback: Feedback, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // OkHttp delivers results on its own threads, so each outcome is re-posted through this
        // main-looper handler.
        val main = Handler(Looper.getMainLooper())
        // The body is the kotlinx.serialization encoding of Feedback, so its property names become
        // JSON keys and properties becomes a nested string-to-string object.
        val body = Json.encodeToString(Feedback.serializer(), feedback).toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(DuoApp.urls.feedback).post(body).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.tag(LOG_TAG).e(e, "feedback not sent")
                main.post { onFailure() }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response and frees its connection before the outcome is passed
                // on; isSuccessful means a 2xx code, so 204 succeeds and 400 fails.
                val ok = response.use { it.isSuccessful }
                main.post { if (ok) onSuccess() else onFailure() }
            }
        })
    }
}
