/*
 * Sends one authenticated HTTP request built from string inputs and reports the outcome through a
 * three-way callback. performAuthenticatedUrlRequest checks its inputs, picks an access token and
 * merges the caller's JSON headers with fixed ones. It then puts the JSON parameters either on the
 * query string or in the body and enqueues the call on the shared client. The callback from
 * onResponseCallback wraps the response text under "data" or "error", and it retries once when the
 * transport fails without an SVTAuthException. All instances share one OkHttpClient in the
 * companion, while each instance gets its own CorrelationIdProvider from the context it was built
 * with.
 */
package se.norsazo.duo.auth.services

import android.content.Context

import androidx.annotation.VisibleForTesting

import io.sentry.SentryLevel

import java.io.IOException
import java.util.HashMap
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.EMPTY_REQUEST
import okhttp3.internal.http.HttpMethod

import org.json.JSONException
import org.json.JSONObject

import se.norsazo.duo.auth.resources.AuthHelper
import se.norsazo.duo.auth.resources.AuthenticatedUrlRequestMethod
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.resources.SVTAuthException
import se.norsazo.duo.auth.services.serviceresources.requesthelpers.RefreshHelper
import se.norsazo.duo.auth.services.serviceresources.requesthelpers.UserAgentInterceptor
import se.norsazo.duo.helpers.DuoLog
import se.norsazo.duo.helpers.JSONHelper
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.helpers.auth.DuoAuthHelper
import se.norsazo.duo.http.CorrelationIdProvider

import timber.log.Timber

/**
 * Needs a Context only to get the CorrelationIdProvider; the HTTP client is shared by every
 * instance.
 */
class AuthenticatedUrlRequestService(applicationContext: Context) {

    companion object {
        private const val HEADER_KEY_UNO_CLIENT = "X-Uno-Client"
        private const val HEADER_KEY_CORRELATION_ID = "X-Correlation-ID"
        /**
         * One extra attempt after the first failure, so a request is sent at most twice.
         */
        private const val MAX_RETRIES_ON_EXCEPTION = 1

        internal val LOG_TAG = AuthenticatedUrlRequestService::class.java.simpleName
        private const val FORM_CONTENT_TYPE = "application/x-www-form-urlencoded"

        /**
         * Built once and reused for all requests and retries, with the custom user agent from
         * AuthHelper passed to the interceptor.
         */
        private val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(AuthHelper.getCustomUserAgent()))
            .build()
    }

    private val correlationIdProvider: CorrelationIdProvider =
        CorrelationIdProvider.getInstance(applicationContext)

    /**
     * success gets the response wrapped as {"data": ...} plus the HTTP status. failure gets
     * {"error": ...} with no status code. internalError covers input checks and local or transport
     * errors. The input checks call it synchronously on the caller's thread; response outcomes
     * arrive on OkHttp's callback thread.
     */
    interface AuthenticatedRequestResponse {
        fun success(successData: String?, statusCode: Int)
        fun failure(errorData: String?)
        fun internalError(error: SVTAuthError)
    }

    /**
     * Perform an authenticated URL request.
     * @param sURL String - The URL string to request
     * @param sMethod String - The HTTP method
     * @param sParameters String? - A stringified JSON object, containing key/value pairs to add to the URL or request body
     * @param sHeaders String? - A stringified JSON object, containing key/value pairs to set as request headers
     * @param callbackHandler AuthenticatedRequestResponse
     * @param sIncomingAccessToken String? - Optional, will use currently stored AccessToken if null or empty
     */
    fun performAuthenticatedUrlRequest(
        sURL: String?,
        sMethod: String?,
        sParameters: String?,
        sHeaders: String?,
        callbackHandler: AuthenticatedRequestResponse,
        sIncomingAccessToken: String?
    ) {
        // Check that we have all the must-have arguments
        if (sURL.isNullOrEmpty()) {
            // The checks run in a fixed order (empty URL, unparsable URL, empty method, unknown
            // method, no login), and the first one that fails ends the call.
            callbackHandler.internalError(SVTAuthError.MISSING_REQUIRED_PARAMETER_URL)
            return
        }

        val url = sURL.toHttpUrlOrNull()
        // Check that we can parse the URL string correctly
        if (url == null) {
            callbackHandler.internalError(SVTAuthError.FAILED_TO_PARSE_URL)
            return
        }

        if (sMethod.isNullOrEmpty()) {
            callbackHandler.internalError(SVTAuthError.MISSING_REQUIRED_PARAMETER_METHOD)
            return
        }

        // The lookup ignores case, so "get" passes, but later steps use sMethod exactly as given.
        val methodEnumValue = convertStringToAuthenticatedRequestMethod(sMethod)

        if (methodEnumValue == null) {
            callbackHandler.internalError(SVTAuthError.UNSUPPORTED_HTTP_METHOD)
            return
        }

        // If we don't supply an AccessToken from outside, we must check if the user is logged in
        var accessToken: String? = if (sIncomingAccessToken.isNullOrEmpty()) {
            // The stored pair is consulted only when no token is passed in; a missing pair means
            // no request is made.
            val tokenPair = TokenStorage.tokenPair
            if (tokenPair == null) {
                callbackHandler.internalError(SVTAuthError.USER_IS_NOT_LOGGED_IN)
                return
            }
            tokenPair.accessToken
        } else {
            sIncomingAccessToken
        }
        // Defaults to JSON and is replaced by a caller Content-Type header; it matters only when
        // parameters go into the body.
        var sContentType: String = "application/json"

        // Set the request headers
        var headers: Headers
        Headers.Builder().apply {
            if (!sHeaders.isNullOrEmpty()) {
                try {
                    val jHeaders = JSONObject(sHeaders)

                    // Any caller Authorization header is dropped, whatever its case, so the Bearer
                    // header added below is the only one. A Content-Type header is both sent and
                    // remembered for body building.
                    jHeaders.keys().forEach { key ->
                        val value = jHeaders.getString(key)
                        if (key.lowercase(Locale.getDefault()) != "authorization") add(
                            key,
                            value
                        )
                        if (key.lowercase(Locale.getDefault()) == "content-type") {
                            Timber.tag(LOG_TAG)
                                .d("performAuthenticatedUrlRequest SETTING CONTENT TYPE")
                            sContentType = value
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed header JSON is only logged, so headers added before the error stay
                    // and the request still goes out with the default headers.
                    DuoLog.log(DuoAuthHelper.parseSVTAuthAuthenticatedUrlRequestError(SVTAuthError.UNKNOWN))
                }
            }

            // Add default headers to request
            add("Authorization", "Bearer $accessToken")
            add(HEADER_KEY_UNO_CLIENT, "duo-android") // tells API it's us!
            // A retry clones this request, so it keeps the same correlation id.
            add(HEADER_KEY_CORRELATION_ID, correlationIdProvider.get())

            // headers is assigned inside apply, so it is set before the request is built on every
            // path that reaches it.
            headers = build()
        }

        // Create an empty request body to fulfill OkHttp requirements
        var requestBody: RequestBody? = null
        // OkHttp rejects a null body for methods like POST, PUT and PATCH, so they start with an
        // empty body that parameters may replace.
        if (HttpMethod.requiresRequestBody(sMethod)) {
            requestBody = EMPTY_REQUEST
        }

        // Define HTTP request object
        val httpBuilder: HttpUrl.Builder = url.newBuilder()

        // For example, {"q":"a"} on a GET becomes ?q=a, while on a POST the same text is sent as
        // the body under the chosen content type.
        if (!sParameters.isNullOrEmpty()) {
            // If this is a GET, HEAD or DELETE request, add any parameters to the query string
            if (shouldUseQueryParams(methodEnumValue)) {
                addQueryParameters(httpBuilder, sParameters, sMethod)
            } else {
                // for all other methods, add the parameters to the request body
                requestBody = getRequestBody(sParameters, sContentType)
            }
        }

        val request = Request.Builder()
            .url(httpBuilder.build())
            .method(sMethod, requestBody)
            .headers(headers)
            .build()

        // Perform the HTTP request
        val call = client.newCall(request)
        // The breadcrumb records the method, the URL and the caller's header string before the
        // call is queued.
        SentryHelper.registerBreadcrumb(
            "$sMethod $sURL [headers: $sHeaders]",
            "authenticatedURLRequest",
            SentryLevel.INFO
        )
        // The first attempt starts at retry count 0.
        call.enqueue(onResponseCallback(client, callbackHandler, 0, MAX_RETRIES_ON_EXCEPTION))
    }

    // GET, HEAD and DELETE are the methods that put the parameters directly on the query parameters
    private fun shouldUseQueryParams(methodEnumValue: AuthenticatedUrlRequestMethod): Boolean {
        // Decided from the enum, so a lowercase "get" is treated the same as "GET" here.
        return methodEnumValue == AuthenticatedUrlRequestMethod.HEAD || methodEnumValue == AuthenticatedUrlRequestMethod.GET || methodEnumValue == AuthenticatedUrlRequestMethod.DELETE
    }

    /**
     * Retry state lives in the parameters: each retry builds a new callback with retryCount + 1.
     * RefreshHelper wraps the inner callback before OkHttp sees it.
     */
    @VisibleForTesting
    internal fun onResponseCallback(
        client: OkHttpClient,
        callbackHandler: AuthenticatedRequestResponse,
        retryCount: Int,
        maxRetries: Int
    ): Callback =
        RefreshHelper.retryRefreshCallbackWrapper(
            client,
            object : Callback {

                // HTTP response handle
                override fun onResponse(call: Call, response: Response) {
                    val json: String
                    // Read response in try catch in case we get null pointer exception when trying to read body
                    try {
                        // use reads the whole body and closes it; a null body throws
                        // NullPointerException through !! and a read error throws IOException.
                        json = response.body!!.use {
                            it.string()
                        }
                    } catch (e: NullPointerException) {
                        Timber.tag(LOG_TAG).e(e, "AuthenticatedUrlRequestService :: body.string() failed")
                        callbackHandler.internalError(SVTAuthError.UNKNOWN)
                        return
                    } catch (e: IOException) {
                        Timber.tag(LOG_TAG).e(e, "AuthenticatedUrlRequestService :: body.string() failed")
                        callbackHandler.internalError(SVTAuthError.UNKNOWN)
                        return
                    }

                    val jsonResponse = JSONHelper()
                    // Do safe JSONObject parsing
                    val responseObject = JSONHelper.parseObject(json)

                    // isSuccessful covers 200 to 299. A 204 goes to success with its status, while
                    // a 401 goes to failure without one.
                    if (response.isSuccessful) {
                        jsonResponse.putKeyObject("data", responseObject)
                        Timber.tag(LOG_TAG)
                            .d("AuthenticatedUrlRequestService :: success (HTTP %d)", response.code)
                        callbackHandler.success(
                            jsonResponse.toString(),
                            response.code
                        )
                    } else {
                        jsonResponse.putKeyObject("error", responseObject)
                        Timber.tag(LOG_TAG).d(
                            "AuthenticatedUrlRequestService :: failure (HTTP %d)",
                            response.code
                        )
                        callbackHandler.failure(
                            jsonResponse.toString()
                        )
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Timber.tag(LOG_TAG).w(e, "AuthenticatedUrlRequestService :: OKHttp onFailure")
                    // SVTAuthException is an IOException subtype, so it reaches this callback; it
                    // is passed on as its own error and never retried.
                    if (e is SVTAuthException) {
                        callbackHandler.internalError(e.error)
                    } else {
                        // Retry the request on unknown errors
                        if (retryCount < maxRetries) {
                            Timber.tag(LOG_TAG).w(
                                "AuthenticatedUrlRequestService :: got unknown error :: retrying request (retry %d of %d)",
                                retryCount + 1,
                                maxRetries
                            )
                            // An OkHttp Call runs only once, so the clone sends the same request,
                            // including its headers and body, as a new call.
                            val newCall = call.clone()
                            val newClient = client
                            newCall.enqueue(
                                onResponseCallback(
                                    newClient,
                                    callbackHandler,
                                    retryCount + 1,
                                    maxRetries
                                )
                            )
                        } else {
                            Timber.tag(LOG_TAG).d(
                                "AuthenticatedUrlRequestService :: max retries (%d) reached, aborting",
                                maxRetries
                            )
                            // Report to Sentry with the retry info as metadata:
                            val metadata = HashMap<String, Any>()
                            // The metadata records the class constant rather than the maxRetries
                            // argument.
                            metadata["maxRetries"] = MAX_RETRIES_ON_EXCEPTION

                            SentryHelper.logEvent(
                                "max retries reached",
                                e,
                                SentryLevel.WARNING,
                                metadata
                            )
                            callbackHandler.internalError(SVTAuthError.UNKNOWN)
                        }
                    }
                }
            })

    private fun addQueryParameters(
        httpBuilder: HttpUrl.Builder,
        sParameters: String?,
        sMethod: String?
    ) {
        if (!sParameters.isNullOrEmpty()) {
            try {
                val params: JSONObject = JSONObject(sParameters)

                for (paramKey in params.keys()) {
                    // A JSON array value comes back as its JSON text, for example ["a","b"], which
                    // the bracket check below recognises.
                    val paramValue = params.getString(paramKey)

                    // GET, HEAD and DELETE expand array values into repeated query parameters
                    if ((sMethod == "GET" || sMethod == "HEAD" || sMethod == "DELETE") && isArray(
                            paramValue
                        )
                    ) {
                        // Tracing ids=["a","b"]: the brackets go, splitting gives "a" and "b",
                        // quotes are stripped, and the result is ids=a&ids=b.
                        val list: String = paramValue.substring(1, paramValue.length - 1)
                        val listSplit = list.split(",")
                        for (item in listSplit) {
                            val cleanItem = stripQuotes(item)
                            httpBuilder.addQueryParameter(paramKey, cleanItem)
                        }

                    } else {
                        // setQueryParameter replaces any value already in the URL, so ?page=1 plus
                        // page=2 gives only page=2, whereas array items above are appended.
                        httpBuilder.setQueryParameter(paramKey, paramValue)
                    }
                }
            } catch (e: JSONException) {
                // Malformed parameter JSON is only printed; parameters added before the error stay
                // and the request still goes out.
                e.printStackTrace()
            }
        }
    }

    /**
     * A plain text check, so a string value that starts with "[" and ends with "]" is split as
     * well.
     */
    private fun isArray(value: String): Boolean = value.startsWith("[") && value.endsWith("]")

    private fun stripQuotes(value: String): String {
        // Removes one pair of surrounding double quotes; anything else is kept unchanged.
        return if (value.length >= 2 && value.first() == '\"' && value.last() == '\"') {
            value.substring(1, value.length - 1)
        } else {
            value
        }
    }

    private fun getRequestBody(sParameters: String?, sContentType: String): RequestBody {
        var requestBody: RequestBody
        // toMediaTypeOrNull gives null for an invalid type, and the body then has no media type of
        // its own.
        val mediaType = sContentType.toMediaTypeOrNull()

        if (sParameters.isNullOrEmpty()) {
            requestBody = "".toRequestBody(mediaType)
        } else {
            // Form-encoded content is sent as a form body
            if (sContentType.lowercase(Locale.getDefault()) == FORM_CONTENT_TYPE) {
                requestBody = getFormRequestBody(sParameters)
            } else {
                // The parameter string is sent exactly as given, not re-encoded.
                requestBody = sParameters.toRequestBody(mediaType)
            }
        }

        return requestBody
    }

    // Build a form body from the JSON key/value pairs
    private fun getFormRequestBody(sParameters: String?): RequestBody {
        // If parsing fails, this empty form-typed body is what gets sent.
        var requestBody: RequestBody = "".toRequestBody(FORM_CONTENT_TYPE.toMediaTypeOrNull())

        try {
            val formBuilder = FormBody.Builder()

            Timber.tag(LOG_TAG)
                .d("performAuthenticatedUrlRequest SETTING FORM BODY")

            val params: JSONObject = JSONObject(sParameters)

            for (paramKey in params.keys()) {
                val paramValue = params.getString(paramKey)
                // FormBody.Builder URL-encodes each key and value; each value is the string form
                // returned by getString.
                formBuilder.add(paramKey, paramValue)
            }
            requestBody = formBuilder.build()
        } catch (e: JSONException) {
            DuoLog.log(
                DuoAuthHelper.parseSVTAuthAuthenticatedUrlRequestError(
                    SVTAuthError.FAILED_TO_PARSE_FORM_DATA
                )
            )
        }
        return requestBody
    }

    private fun convertStringToAuthenticatedRequestMethod(methodString: String): AuthenticatedUrlRequestMethod? {
        var methodEnumValue: AuthenticatedUrlRequestMethod? = null
        try {
            // valueOf throws for names outside the enum, and the catch turns that into null, which
            // the caller reports as UNSUPPORTED_HTTP_METHOD.
            methodEnumValue = AuthenticatedUrlRequestMethod.valueOf(methodString.uppercase(Locale.getDefault()))
        } catch (e: Exception) {
            // found no enum for string
        }
        return methodEnumValue
    }
}
