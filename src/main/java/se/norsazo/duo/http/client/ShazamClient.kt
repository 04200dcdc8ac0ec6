/*
 * Retrofit interface that fetches fingerprint data as JSON and streams a source file, each from a
 * full URL given on the call. The shared instance is built lazily with a Gson converter. Because
 * every method takes an @Url argument, an absolute URL replaces the base URL set on the builder.
 */
package se.norsazo.duo.http.client

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url
import se.norsazo.duo.model.Fingerprints

interface ShazamClient {

    @GET
    suspend fun getFingerprints(@Url url: String): Fingerprints

    @Streaming
    @GET
    suspend fun getSource(@Url url: String): Response<ResponseBody>

    companion object {
        val instance: ShazamClient by lazy {
            val okHttpClient = OkHttpClient().newBuilder()

            Retrofit.Builder()
                .client(okHttpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl("http://localhost/")
                .build()
                .create(ShazamClient::class.java)
        }
    }
}
