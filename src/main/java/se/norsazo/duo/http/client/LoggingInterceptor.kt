/*
 * OkHttp interceptor that logs each request's method, URL and response status code once the
 * response has been received.
 */
package se.norsazo.duo.http.client

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class LoggingInterceptor(private val prefix: String? = null): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // For example, a prefix of " API " gives "API GET: <url> -> 200", and a null prefix adds
        // nothing.
        val prefix = prefix?.trim()?.plus(" ") ?: ""
        Timber.tag(LOG_TAG).d("%s%s: %s -> %d", prefix, request.method, request.url.toString(), response.code)
        return response
    }
    companion object {
        private val LOG_TAG = LoggingInterceptor::class.java.simpleName
    }
}
