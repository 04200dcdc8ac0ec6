/*
 * Wraps the Facebook SDK to log in, log out, and fetch the user's profile and friends with Graph
 * API requests. Both fetches go through makeGraphRequest. If the SDK holds no current access
 * token, it starts login first and then repeats the same request. Login needs the SVTAuth facebook
 * callback handler and its activity, so that the SDK's activity result reaches a fresh
 * CallbackManager. Results always come back through onSuccess or onFailure callbacks rather than
 * return values, and every failure path reports an SVTAuthError.
 */
package se.norsazo.duo.auth.services

import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import io.sentry.SentryLevel
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.serviceresources.FBFriends
import se.norsazo.duo.auth.services.serviceresources.FBProfile
import se.norsazo.duo.helpers.SentryHelper
import timber.log.Timber

object FacebookService {

    // Constants
    private const val LOG_TAG = "FacebookService"
    /**
     * Read permissions asked for on every login attempt; the email and friends data fetched below
     * depend on what the user grants here.
     */
    private val LOGIN_PERMISSIONS = listOf("public_profile", "user_friends", "email")
    /**
     * Comma-separated Graph field list, sent as the "fields" parameter so the response carries the
     * keys FBProfile is decoded from.
     */
    private const val GET_PROFILE_FIELDS = "id,name,first_name,last_name,email"
    /**
     * Sent as "limit" to /me/friends; only one request is made, so at most this many friends come
     * back in a single call.
     */
    private const val FRIENDS_TO_GET_LIMIT = 5000

    // Properties

    val currentLoggedInUserId: String?
        get() = Profile.getCurrentProfile()?.id

    /**
     * Read from the SDK on every access, so it reflects logins and logouts done anywhere; null
     * means no Facebook session.
     */
    val accessToken: AccessToken?
        get() = AccessToken.getCurrentAccessToken()

    val accessTokenString: String?
        get() = accessToken?.token

    // Methods

    fun login(onSuccess: (AccessToken) -> Unit, onFailure: (SVTAuthError) -> Unit) {
        // Both the handler and its activity are required. If either is null, the caller gets
        // UNKNOWN and no login UI is shown.
        SVTAuth.getInstance().facebookCallbackHandler?.run {
            getActivityForFacebookCallback()?.let { activityForFacebookCallback ->
                Timber.tag(LOG_TAG).d("login :: starting facebook login attempt")
                // A new CallbackManager for each attempt, handed to the handler so the activity
                // result is forwarded to this attempt's callback.
                val mCallbackManager = CallbackManager.Factory.create()
                addFacebookActivityResultListener(mCallbackManager)
                // Registered before logInWithReadPermissions is called, so the callback is already
                // attached when the result arrives.
                LoginManager.getInstance().registerCallback(
                    mCallbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(loginResult: LoginResult) {
                            Timber.tag(LOG_TAG).d("login :: success")
                            // Each of the three branches removes the result listener before
                            // calling back, so the handler releases this attempt's CallbackManager
                            // whatever the outcome.
                            SVTAuth.getInstance().facebookCallbackHandler.removeFacebookActivityResultListener()
                            onSuccess.invoke(loginResult.accessToken)
                        }

                        override fun onCancel() {
                            SVTAuth.getInstance().facebookCallbackHandler.removeFacebookActivityResultListener()
                            Timber.tag(LOG_TAG).d("login :: cancel")
                            // A user cancel gets its own error value, so callers can tell it apart
                            // from SDK errors, which map to FACEBOOK_SDK_CLIENT_SIDE_ERROR.
                            onFailure.invoke(SVTAuthError.FACEBOOK_REQUEST_WAS_CANCELLED_BY_USER)
                        }

                        override fun onError(ex: FacebookException) {
                            Timber.tag(LOG_TAG).e(ex, "login :: error")
                            SVTAuth.getInstance().facebookCallbackHandler.removeFacebookActivityResultListener()
                            onFailure.invoke(SVTAuthError.FACEBOOK_SDK_CLIENT_SIDE_ERROR)
                        }
                    }
                )
                // Opens the SDK login flow; the result arrives later through the callback
                // registered above.
                LoginManager.getInstance().logInWithReadPermissions(
                    activityForFacebookCallback, LOGIN_PERMISSIONS
                )
            } ?: run {
                Timber.tag(LOG_TAG).e("login :: activityForFacebookCallback was null")
                onFailure.invoke(SVTAuthError.UNKNOWN)
            }
        } ?: run {
            Timber.tag(LOG_TAG).e("login :: facebookCallbackHandler was null")
            onFailure.invoke(SVTAuthError.UNKNOWN)
        }
    }

    fun logout() {
        Timber.tag(LOG_TAG).d("logout")
        // After this, accessToken is null, so the next Graph request starts a new login.
        LoginManager.getInstance().logOut()
    }

    fun getProfile(onSuccess: (FBProfile) -> Unit, onFailure: (SVTAuthError) -> Unit) {
        val parameters = Bundle()
        parameters.putString("fields", GET_PROFILE_FIELDS)

        Timber.tag(LOG_TAG).d("getProfile :: parameters = %s", parameters)

        makeGraphRequest(
            path = "me",
            parameters = parameters,
            onSuccess = { response ->
                val profile = decodeFacebookProfileFromJson("${response.jsonObject}")
                profile?.let {
                    Timber.tag(LOG_TAG).e("getProfile :: success : profile = %s", profile)
                    onSuccess.invoke(profile)
                } ?: run {
                    // Reached when Gson threw and the decoder returned null, or when jsonObject
                    // was null. In that case the template yields the text "null", which Gson
                    // decodes to null.
                    Timber.tag(LOG_TAG).e("getProfile :: failed to decode response : response = %s", response)
                    onFailure.invoke(SVTAuthError.UNKNOWN)
                }
            },
            onFailure = { error ->
                Timber.tag(LOG_TAG).e("getProfile :: failed : error = %s", error)
                onFailure.invoke(error)
            }
        )
    }

    fun getFriends(onSuccess: (FBFriends) -> Unit, onFailure: (SVTAuthError) -> Unit) {
        val parameters = Bundle()
        // Limit goes in as an Int in the Bundle.
        parameters.putInt("limit", FRIENDS_TO_GET_LIMIT)

        Timber.tag(LOG_TAG).d("getFriends :: parameters = %s", parameters)

        makeGraphRequest(
            path = "/me/friends",
            parameters = parameters,
            onSuccess = { response ->
                val friends = decodeFacebookFriendsFromJson("${response.jsonObject}")
                friends?.let {
                    Timber.tag(LOG_TAG).e("getFriends :: success : friends = %s", friends)
                    onSuccess.invoke(friends)
                } ?: run {
                    // Same decode-failure path as in getProfile, ending in UNKNOWN.
                    Timber.tag(LOG_TAG).e("getFriends :: failed to decode response : response = %s", response)
                    onFailure.invoke(SVTAuthError.UNKNOWN)
                }
            },
            onFailure = { error ->
                Timber.tag(LOG_TAG).d("getFriends :: failed : error = %s", error)
                onFailure.invoke(error)
            }
        )
    }

    /**
     * Runs an asynchronous Graph request for path with the current token, logging in first when
     * there is none. onSuccess receives only responses without a Graph error.
     */
    fun makeGraphRequest(path: String, parameters: Bundle?, onSuccess: (GraphResponse) -> Unit, onFailure: (SVTAuthError) -> Unit) {
        val accessToken = this.accessToken
        Timber.tag(LOG_TAG).d("makeGraphRequest :: has token = %s", accessToken != null)
        if (accessToken == null) {
            // On login success it calls itself with the same arguments, relying on the SDK to hold
            // the new current token by then. Login failures, including user cancel, pass straight
            // through to onFailure.
            login(
                onSuccess = {
                    Timber.tag(LOG_TAG).d("makeGraphRequest :: logging in : success")
                    makeGraphRequest(path, parameters, onSuccess, onFailure)
                },
                onFailure = { error ->
                    Timber.tag(LOG_TAG).d("makeGraphRequest :: logging in : failure = %s", error)
                    onFailure.invoke(error)
                }
            )
        } else {
            val request = GraphRequest.newGraphPathRequest(accessToken, path) { response ->
                if (response.error != null) {
                    // The Graph error's details are only logged; the caller always gets UNKNOWN
                    // for any error in the response.
                    Timber.tag(LOG_TAG).e("makeGraphRequest : callback error = %s", response.error)
                    onFailure.invoke(SVTAuthError.UNKNOWN)
                } else {
                    onSuccess.invoke(response)
                }
            }
            // Parameters replace the request's own only when given; null leaves the request as
            // newGraphPathRequest built it.
            parameters?.let { request.parameters = it }
            // Returns at once; the callback above runs when the response arrives.
            request.executeAsync()
        }
    }

    private fun decodeFacebookProfileFromJson(raw: String): FBProfile? {
        val gson = GsonBuilder().serializeNulls().create()
        // Returns null instead of throwing when the text cannot be parsed as an FBProfile, after
        // logging and sending an error event to Sentry.
        return try {
            gson.fromJson(raw, FBProfile::class.java)
        } catch (e: JsonParseException) {
            Timber.tag(LOG_TAG).e(e, "decodeFacebookProfileFromJson failed")
            SentryHelper.logEvent("failed to decode facebook profile", e, SentryLevel.ERROR)
            null
        }
    }

    private fun decodeFacebookFriendsFromJson(raw: String): FBFriends? {
        val gson = GsonBuilder().serializeNulls().create()
        return try {
            // Same contract as the profile decoder, for the friends response.
            gson.fromJson(raw, FBFriends::class.java)
        } catch (e: JsonParseException) {
            Timber.tag(LOG_TAG).e(e, "decodeFacebookFriendsFromJson failed")
            SentryHelper.logEvent("failed to decode facebook friends", e, SentryLevel.ERROR)
            null
        }
    }
}
