/*
 * Wraps Google Sign-In: a lazily built client asks for email and an ID token for the server ID
 * chosen by build type. Each getProfile call launches the sign-in intent from the SVTAuth activity
 * under a fresh request code and stores its success/failure pair under that code. The host must
 * forward activity results to onActivityResult, which resolves the account, maps cancellation and
 * other failures to SVTAuthError, and drops the entry. forceLoginAndGetProfile signs out first so
 * the account picker appears again.
 */
package se.norsazo.duo.auth.services

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import se.norsazo.duo.AppConstants
import se.norsazo.duo.DuoApp
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.SVTAuthError
import timber.log.Timber

/**
 * First element is the success handler, second the failure handler.
 */
private typealias OnActivityResultCallback = Pair<(GoogleSignInAccount) -> Unit, (SVTAuthError) -> Unit>

object GoogleService {

    private const val LOG_TAG = "GoogleService"
    private const val INITIAL_REQUEST_CODE = 21773

    private const val GOOGLE_SERVER_ID_DEV
            = "YOUR_DEV_SERVER_CLIENT_ID.apps.googleusercontent.com"
    private const val GOOGLE_SERVER_ID_PROD
            = "YOUR_PROD_SERVER_CLIENT_ID.apps.googleusercontent.com"
    // Debug builds use the dev ID; all other builds use the prod ID.
    internal val GOOGLE_SERVER_ID = if (AppConstants.IS_DEBUG) GOOGLE_SERVER_ID_DEV else GOOGLE_SERVER_ID_PROD

    // Lazy, so DuoApp.context is first read when sign-in or sign-out is first used.
    private val googleClient: GoogleSignInClient by lazy {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(GOOGLE_SERVER_ID)
                .build()

        GoogleSignIn.getClient(DuoApp.context, signInOptions)
    }

    // region Activity result handling

    private const val REQUEST_CANCELLED_STATUS_CODE = 12501

    // Advanced once per getProfile: the first call uses 21773, the next 21774.
    private var lastUsedRequestCode = INITIAL_REQUEST_CODE
    // An entry stays until onActivityResult receives its request code.
    private val callbackMap = mutableMapOf<Int, OnActivityResultCallback>()

    // endregion

    // region Public: login form & logout

    private val activityToShowLoginFormIn: Activity?
        get() = SVTAuth.getInstance().activity

    fun getProfile(
            onSuccess: (GoogleSignInAccount) -> Unit,
            onFailure: (SVTAuthError) -> Unit
    ) {
        val signInIntent = googleClient.signInIntent

        val requestCode = lastUsedRequestCode
        lastUsedRequestCode += 1
        callbackMap[requestCode] = onSuccess.to(onFailure)

        // With no activity, no intent starts, yet the callbacks stay registered and the counter
        // has already advanced, so neither callback fires.
        activityToShowLoginFormIn?.startActivityForResult(signInIntent, requestCode)
    }

    // The sign-out result is only logged; getProfile runs whether or not sign-out succeeded.
    fun forceLoginAndGetProfile(
            onSuccess: (GoogleSignInAccount) -> Unit,
            onFailure: (SVTAuthError) -> Unit
    ) = logout { signedOut ->
        Timber.tag(LOG_TAG).d("forceLoginAndGetProfile :: signed out = %s", signedOut)
        getProfile(onSuccess, onFailure)
    }

    fun logout(onComplete: (Boolean) -> Unit = { /* NO-OP */ }) {
        googleClient.signOut()
                .addOnCompleteListener { task -> onComplete(task.isSuccessful) }
    }

    // endregion

    // region Public: onActivityResult

    fun onActivityResult(requestCode: Int, result: Intent?) {
        // Unknown request codes are ignored, so results for other requests pass through untouched.
        val callbacks = callbackMap[requestCode]
        if (callbacks != null) {
            val (onSuccess, onFailure) = callbacks
            Timber.tag(LOG_TAG).d("onActivityResult :: (%d) got result = %s", requestCode, result)

            val task = GoogleSignIn.getSignedInAccountFromIntent(result)
            handleSignInResult(task, onSuccess, onFailure)
            // The handlers are already captured by the listener, so removing the entry before the
            // task completes does not stop them running.
            callbackMap.remove(requestCode)
        }
    }

    // Lets the host check whether a request code belongs to this service before forwarding the
    // result.
    fun hasPendingResultForRequestCode(requestCode: Int): Boolean {
        return callbackMap.containsKey(requestCode)
    }

    private fun handleSignInResult(
            signInResult: Task<GoogleSignInAccount>,
            onSuccess: (GoogleSignInAccount) -> Unit,
            onFailure: (SVTAuthError) -> Unit
    ) {
        signInResult.addOnCompleteListener { task ->
            when {

                task.isSuccessful -> {
                    val account = task.result

                    // A successful task without an account is still reported as GOOGLE_ERROR.
                    if (account == null) {
                        Timber.tag(LOG_TAG).e("handleSignInResult :: task successful : did not get profile")
                        onFailure(SVTAuthError.GOOGLE_ERROR)
                        return@addOnCompleteListener
                    }

                    Timber.tag(LOG_TAG).d("handleSignInResult :: task successful : got profile")
                    onSuccess(account)
                }

                // Only an ApiException with this status code counts as a user cancellation; any
                // other exception falls to GOOGLE_ERROR with the exception logged.
                task.exception is ApiException && (task.exception as ApiException).statusCode == REQUEST_CANCELLED_STATUS_CODE -> {
                    Timber.tag(LOG_TAG).e("handleSignInResult :: task failed : cancelled by user")
                    onFailure(SVTAuthError.GOOGLE_REQUEST_WAS_CANCELLED_BY_USER)
                }

                else -> {
                    Timber.tag(LOG_TAG).e(task.exception, "handleSignInResult :: task failed : unknown error")
                    onFailure(SVTAuthError.GOOGLE_ERROR)
                }
            }
        }
    }

    // endregion
}
