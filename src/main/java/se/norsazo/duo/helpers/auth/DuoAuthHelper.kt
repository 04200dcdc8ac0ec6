/*
 * Converts between auth-layer values and JSON strings exchanged with a sub-app. Login results,
 * auth errors and users with a guardian approval state are turned into JSON, and JSON lists of
 * requirement names are turned into AuthMethod and AuthOption lists. The serializers share
 * convertSVTUserToDuoUser, which copies each user account into a SVTUserDuo keyed by account type.
 * Each serializer builds its own Gson with serializeNulls, so null fields are written as JSON null
 * instead of being dropped. The parsers skip unknown names and stop at the first JSONException,
 * returning the items collected before it.
 */
package se.norsazo.duo.helpers.auth

import com.google.gson.GsonBuilder

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import se.norsazo.duo.R
import se.norsazo.duo.auth.resources.AuthMethod
import se.norsazo.duo.auth.resources.AuthOption
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.serviceresources.AuthApiError
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.helpers.JSONHelper
import se.norsazo.duo.helpers.StringHelper
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

import timber.log.Timber

object DuoAuthHelper {

    private val LOG_TAG = "DuoAuthHelper"

    fun createSubAppJsonFromAuthLoginResponse(user: SVTUser?, guardianApprovalState: GuardianApprovalState, isAdequate: Boolean): String {

        // With no user, the JSON is built by hand but keeps the same three keys the Gson branch
        // writes. isUserAdequate is forced to false whatever isAdequate was.
        if (user == null) {
            val json = JSONHelper()
            json.putKeyObject("user", JSONObject.NULL)
            json.putKeyObject("guardianApprovalState", guardianApprovalState.state)
            json.putKeyBoolean("isUserAdequate", false)
            return json.toString()
        } else {
            // serializeNulls makes user and guardianApprovalState appear as null keys when they
            // are unset, so the sub-app always sees the same shape.
            val gson = GsonBuilder().serializeNulls().create()

            val svtUserResponse = DuoComUser()
            svtUserResponse.isUserAdequate = isAdequate
            svtUserResponse.user = convertSVTUserToDuoUser(user)
            svtUserResponse.guardianApprovalState = guardianApprovalState.state

            val json = gson.toJson(svtUserResponse, DuoComUser::class.java)

            return json
        }
    }

    /**
     * Produces {"data":null,"error":{...}}, where the error is built from the enum constant's name
     * and its toString text.
     */
    fun createSubAppJsonFromAuthError(error: SVTAuthError): String {
        val gson = GsonBuilder().serializeNulls().create()

        val svtUserResponse = AuthUserResponse()
        svtUserResponse.error = AuthApiError(error.name, error.toString())
        val json = gson.toJson(svtUserResponse, AuthUserResponse::class.java)

        return json
    }

    /**
     * Returns null when there is no approval state, because the data class needs a non-null state.
     * A null user still yields JSON, with svtUserDuo set to null.
     */
    fun createSubAppJsonFromUser(user: SVTUser?, guardianApprovalState: GuardianApprovalState): String? {
        if (guardianApprovalState.state != null) {
            val gson = GsonBuilder().serializeNulls().create()

            val svtUserWithGuardianApprovalState = SVTUserDuoWithGuardianApprovalState(convertSVTUserToDuoUser(user), guardianApprovalState.state!!)
            val json = gson.toJson(svtUserWithGuardianApprovalState, SVTUserDuoWithGuardianApprovalState::class.java)

            return json
        } else {
            return null
        }
    }

    /**
     * Returns null for a null user. Otherwise it copies the id and adds one SVTUserAccountDuo per
     * account, holding its value and verified flag.
     */
    private fun convertSVTUserToDuoUser(user: SVTUser?): SVTUserDuo? {

        if (user == null) {
            return null
        }

        val svtUserDuo = SVTUserDuo()
        svtUserDuo.id = user.userId
        val userAccounts = user.userAccounts

        for (account in userAccounts) {
            val userAccountDuo = SVTUserAccountDuo(account.value, account.verified)
            svtUserDuo.addAccount(account.type, userAccountDuo)
        }

        return svtUserDuo
    }

    /**
     * Reads the "methods" array from the JSON text. A missing or empty array gives an empty list.
     * Only "google" and "email" map to methods, so ["email","sms","google"] gives [EMAIL, GOOGLE].
     */
    fun createSVTAuthMethodsFromSubAppRequirements(jsonObj: String?): ArrayList<AuthMethod> {
        val jsonHelper = JSONHelper(jsonObj)

        val authMethods = ArrayList<AuthMethod>()

        val jsonMethods = jsonHelper.getJSONArrayByKey("methods")

        if (jsonMethods != null && jsonMethods.length() > 0) {
            val length = jsonMethods.length()
            for (i in 0 until length) {
                try {
                    val authMethodStringValue = jsonMethods.getString(i)

                    if (authMethodStringValue == "google") {
                        authMethods.add(AuthMethod.GOOGLE)
                    } else if (authMethodStringValue == "email") {
                        authMethods.add(AuthMethod.EMAIL)
                    }
                } catch (e: JSONException) {
                    // A read failure ends the loop early, and the methods parsed so far are still
                    // returned.
                    return authMethods
                }

            }
        }

        return authMethods
    }

    /**
     * Takes an array that is already parsed. Names are matched exactly, and unmatched ones are
     * skipped: ["ignoreCache","x"] gives [IGNORE_CACHE]. Note that "requireGoogle" maps to
     * REQUIRE_VERIFIED_GOOGLE.
     */
    fun createSVTAuthOptionsFromSubAppRequirements(jsonRequirements: JSONArray?): ArrayList<AuthOption> {
        val svtAuthOptions = ArrayList<AuthOption>()

        if (jsonRequirements != null && jsonRequirements.length() > 0) {
            val length = jsonRequirements.length()
            for (i in 0 until length) {
                try {
                    val requirementsString = jsonRequirements.getString(i)

                    when (requirementsString) {
                        "startWithLogin" -> svtAuthOptions.add(AuthOption.START_WITH_LOGIN)
                        "requireVerifiedPhone" -> svtAuthOptions.add(AuthOption.REQUIRE_VERIFIED_PHONE)
                        "requireVerifiedEmail" -> svtAuthOptions.add(AuthOption.REQUIRE_VERIFIED_EMAIL)
                        "requireAmigo" -> svtAuthOptions.add(AuthOption.REQUIRE_AMIGO)
                        "requireGoogle" -> svtAuthOptions.add(AuthOption.REQUIRE_VERIFIED_GOOGLE)
                        "ignoreCache" -> svtAuthOptions.add(AuthOption.IGNORE_CACHE)
                    }
                } catch (e: JSONException) {
                    return svtAuthOptions
                }

            }
        }

        return svtAuthOptions
    }

    /**
     * Builds {"error":{"type":...,"message":...}}. The message defaults to error.toString(). It is
     * replaced by a localized text for UNKNOWN, REFRESH_TOKEN_WAS_NOT_ACCEPTED,
     * USER_IS_NOT_LOGGED_IN and every unlisted error.
     */
    fun parseSVTAuthAuthenticatedUrlRequestError(error: SVTAuthError): String {

        Timber.tag(LOG_TAG).d(" parseSVTAuthAuthenticatedUrlRequestError error = %s", error.name)

        var errorMessage = error.toString()
        // The localized ending is appended with a leading space to every message, including the
        // replaced ones.
        val messageEnding = " " + StringHelper.getString(R.string.authenticatedurlrequestservice_duo_error_ending)

        val authenticatedURLRequestError = AuthenticatedRequestErrorWrapper()
        when (error) {
            SVTAuthError.UNKNOWN -> {
                authenticatedURLRequestError.error.type = "DUO_UNKNOWN_ERROR"
                errorMessage = StringHelper.getString(R.string.auth_error_authenticatedurlrequestservice_unknown)
            }
            SVTAuthError.UNSUPPORTED_HTTP_METHOD -> authenticatedURLRequestError.error.type = "DUO_UNSUPPORTED_HTTP_METHOD"
            // Both missing-parameter errors share one type, so the sub-app cannot tell a missing
            // URL from a missing method by type alone.
            SVTAuthError.MISSING_REQUIRED_PARAMETER_URL -> authenticatedURLRequestError.error.type = "DUO_MISSING_REQUIRED_PARAMETER"
            SVTAuthError.MISSING_REQUIRED_PARAMETER_METHOD -> authenticatedURLRequestError.error.type = "DUO_MISSING_REQUIRED_PARAMETER"
            SVTAuthError.FAILED_TO_PARSE_URL -> authenticatedURLRequestError.error.type = "DUO_FAILED_TO_PARSE_URL"
            SVTAuthError.FAILED_TO_PARSE_FORM_DATA -> authenticatedURLRequestError.error.type = "DUO_FAILED_TO_PARSE_FORM_DATA"
            SVTAuthError.UNKNOWN_ACCESSTOKEN_REFRESH_FAIL -> authenticatedURLRequestError.error.type = "DUO_FAILED_TO_REFRESH_ACCESS_TOKEN"
            // A rejected refresh token is reported with the same type as a logged-out user, and
            // only the message tells them apart.
            SVTAuthError.REFRESH_TOKEN_WAS_NOT_ACCEPTED -> {
                authenticatedURLRequestError.error.type = "DUO_USER_IS_NOT_LOGGED_IN"
                errorMessage = StringHelper.getString(R.string.auth_error_authenticatedurlrequestservice_token_revoked)
            }
            SVTAuthError.USER_IS_NOT_LOGGED_IN -> {
                authenticatedURLRequestError.error.type = "DUO_USER_IS_NOT_LOGGED_IN"
                errorMessage = StringHelper.getString(R.string.auth_error_authenticatedurlrequestservice_user_not_logged_in)
            }
            else -> {
                authenticatedURLRequestError.error.type = "DUO_UNKNOWN_ERROR"
                errorMessage = StringHelper.getString(R.string.auth_error_authenticatedurlrequestservice_unknown)
            }
        }

        authenticatedURLRequestError.error.message = errorMessage + messageEnding

        val gson = GsonBuilder().serializeNulls().create()

        return gson.toJson(authenticatedURLRequestError)
    }

    /**
     * Gson writes these properties under their own names, matching the keys of the hand-built
     * null-user JSON.
     */
    class DuoComUser {

        var user: SVTUserDuo? = null
        var isUserAdequate: Boolean = false
        var guardianApprovalState: String? = null
    }

    class AuthUserResponse {

        /**
         * data is never assigned in this object, so it always serializes as null.
         */
        var data: DuoComUser? = null
        var error: AuthApiError? = null
    }

    private class AuthenticatedRequestErrorWrapper {
        /**
         * Starts non-null so callers can set type and message directly without a null check.
         */
        var error = AuthenticatedRequestErrorContent()
    }

    private class AuthenticatedRequestErrorContent {

        var type: String? = null
        var message: String? = null
    }
}
