/*
 * Wraps an OkHttp client in RxJava Observables. request builds a call from the URL, method, body
 * and headers, and runs it synchronously when subscribed. It turns 4xx and 5xx responses into
 * ClientError or ServerError, each holding the status code and body text. get and getJSON build on
 * request; getJSON adds an Accept header and uses Gson to parse the body into the TypeToken's
 * type. The only instance is plain, whose client logs every call.
 */
package se.norsazo.duo.http.client

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class RxClient private constructor(private val client: OkHttpClient)  {
    class ServerError(val code: Int, message: String = ""): Exception(message)
    class ClientError(val code: Int, message: String = ""): Exception(message)
    class EmptyError(message: String = ""): Exception(message)

    /**
     * Nothing runs until something subscribes. Each subscription runs a new call on the
     * subscribing thread, because no scheduler is set here.
     */
    fun request(
        url: String,
        method: String,
        body: RequestBody?,
        headers: Iterable<Pair<String, String>> = emptyList()
    ): Observable<Response> =
        Request.Builder()
            .url(url)
            .method(method, body)
            .apply {
                for ((name, value) in headers) {
                    // header replaces any earlier value with the same name, so a later pair in
                    // headers wins over an earlier one.
                    header(name, value)
                }
            }
            .build()
            .let { request ->
                Observable.fromCallable { client.newCall(request).execute() }
                    .map { response: Response ->
                        if (!response.isSuccessful) {
                            // Any other unsuccessful code, such as 304, throws nothing and is
                            // passed on as a normal response.
                            when {
                                response.code >= 500 ->
                                    throw ServerError(response.code, response.body?.string() ?: "")
                                response.code >= 400 ->
                                    throw ClientError(response.code, response.body?.string() ?: "")
                            }
                        }
                        response
                    }
        }

    fun get(
        url: String,
        headers: Iterable<Pair<String, String>> = emptyList()
    ) =
        request(url, "GET", null, headers)

    fun <T : Any> getJSON(
        url: String,
        token: TypeToken<T>,
        headers: Iterable<Pair<String, String>> = emptyList()
    ): Observable<T> =
        get(url, headers + ("Accept" to "application/json"))
            .map {
                val body = it.body?.string()
                when {
                    // Only a null body raises EmptyError. Reading the body with string() uses it
                    // up, so it cannot be read again.
                    body !== null -> Gson().fromJson<T>(body, token.type)
                    else -> throw EmptyError("response body is null")
                }
            }

    companion object {
        val MediaTypeJSON = "application/json; charset=utf-8".toMediaType()

        /**
         * This client adds only the logging interceptor, with no prefix.
         */
        private val plainOKHttpClient = OkHttpClient.Builder()
            .addInterceptor(LoggingInterceptor())
            .build()

        val plain = RxClient(plainOKHttpClient)
    }
}
