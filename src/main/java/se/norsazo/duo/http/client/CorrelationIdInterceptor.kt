/*
 * OkHttp interceptor that gives every outgoing request a newly generated X-Correlation-ID header
 * from the shared provider.
 */
package se.norsazo.duo.http.client

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import se.norsazo.duo.http.CorrelationIdProvider

class CorrelationIdInterceptor(context: Context): Interceptor {
    val correlationIdProvider = CorrelationIdProvider.getInstance(context)

    override fun intercept(chain: Interceptor.Chain): Response {
        val correlationId = correlationIdProvider.get()
        // The header is removed before it is added, so the request carries exactly one correlation
        // ID and any value the caller set is replaced.
        return chain.proceed(
            chain.request()
                .newBuilder()
                .removeHeader("X-Correlation-ID")
                .addHeader("X-Correlation-ID", correlationId)
                .build()
        )
    }
}
