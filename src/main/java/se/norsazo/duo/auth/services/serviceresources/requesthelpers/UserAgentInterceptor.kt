/*
 * OkHttp interceptor that sets the User-Agent header on each outgoing request.
 */
package se.norsazo.duo.auth.services.serviceresources.requesthelpers

import okhttp3.Interceptor
import okhttp3.Response

/** Sends every request with the app's own User-Agent. */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    /**
     * header replaces any User-Agent already set, so the given string is the only one sent.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
}
