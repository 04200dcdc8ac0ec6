/*
 * Entry points for topic push: a lazily created shared PushService, a suspend wrapper around the
 * Firebase token task, and device registration with the push API. initializeToken sends the token
 * with any id saved by storeId and returns the id the server answers with. JvmName exposes these
 * functions to Java as static members of Push.
 */
@file:JvmName("Push")

package se.norsazo.duo.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import se.norsazo.duo.DuoApp

private const val PREFERENCES_NAME = "DuoPush"
private const val KEY_ID = "id"

/**
 * by lazy creates the service once, on the first getService call, and its default mode makes that
 * creation thread-safe.
 */
private val pushService: PushService by lazy { Service() }

/**
 * The topic push service of the app, made on first use.
 */
fun getService(): PushService = pushService

/**
 * The same service as getService().
 */
val service: PushService
    /**
     * The Java name must differ from getService(), which the function above already uses.
     */
    @JvmName("service") get() = getService()

/**
 * This device's Firebase registration token.
 */
suspend fun getRegistrationToken(): String = suspendCancellableCoroutine { continuation ->
    FirebaseMessaging.getInstance().token
        .addOnSuccessListener { continuation.resume(it) }
        .addOnFailureListener { continuation.resumeWithException(it) }
}

/**
 * Registers the token with the topic push API, under the id stored by an earlier registration if
 * there is one; firstTime tells that the device is new to the API.
 */
suspend fun initializeToken(token: String): InitResponse {
    // With no stored id the value is null, and JSONObject.put with null removes the key, so a
    // first registration sends only the token.
    val body = JSONObject().put("token", token).put("id", preferences().getString(KEY_ID, null))
    // toRequestBody without a media type sends the request without a Content-Type header.
    val request = Request.Builder().url(DuoApp.urls.push + "/v1/devices")
        .post(body.toString().toRequestBody()).build()
    val json = JSONObject(PushApiService.call(request))
    // firstTime defaults to false when absent; a response without an id makes getString throw
    // JSONException.
    return InitResponse(json.getString("id"), json.optBoolean("firstTime", false))
}

/**
 * Keeps the device's id for the next registration (a new token keeps the subscriptions).
 */
fun storeId(id: String) {
    preferences().edit().putString(KEY_ID, id).apply()
}

private fun preferences() = DuoApp.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
