/*
 * Fetches the terms document from the auth server and decodes it into UnoTerms, emitting one value
 * or an error. fromCallable defers the request until subscription, and subscribeOn runs it on an
 * io thread.
 */
package se.norsazo.duo.http

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import se.norsazo.duo.DuoApp
import se.norsazo.duo.auth.resources.AuthHelper
import se.norsazo.duo.helpers.UnoTerms

/**
 * Fetches the latest Uno account terms from the auth server (`<auth>/terms`).
 */
object UnoAuthTermsNetClient {
    /**
     * ignoreUnknownKeys lets the response carry fields that UnoTerms does not declare without
     * failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun get(): Observable<UnoTerms> = Observable.fromCallable {
        // trimEnd('/') avoids a double slash, so a base ending in "auth/" still gives
        // "auth/terms".
        val request = Request.Builder().url(DuoApp.urls.auth.trimEnd('/') + "/terms")
            .header("User-Agent", AuthHelper.getCustomUserAgent()).build()
        // A non-2xx code becomes an IOException, which the Observable emits as its error.
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("terms: HTTP ${response.code}")
            json.decodeFromString(UnoTerms.serializer(), response.body!!.string())
        }
    }.subscribeOn(Schedulers.io())
}
