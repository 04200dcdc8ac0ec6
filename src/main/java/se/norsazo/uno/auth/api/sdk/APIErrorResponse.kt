/*
 * Data class matching the server's error JSON, built from a Retrofit error response.
 */
package se.norsazo.uno.auth.api.sdk

import com.google.gson.Gson
import retrofit2.Response

/** The error body the auth server sends with a failing status. */
data class APIErrorResponse(
    val status: Int,
    val type: String?,
    val message: String?,
    val hint: String?,
) {
    companion object {
        /** Reads the error body of [response]; a body that is not the error JSON keeps only the status. */
        fun parseFromRetrofitResponse(response: Response<*>): APIErrorResponse {
            // Reading or parsing failures leave parsed null, and so does a missing body; nothing
            // is thrown to the caller.
            val parsed = try {
                response.errorBody()?.string()?.let { Gson().fromJson(it, APIErrorResponse::class.java) }
            } catch (e: Exception) {
                null
            }
            // The status always comes from the HTTP code, not the body; for example, a 500 with an
            // HTML body gives APIErrorResponse(500, null, null, null).
            return APIErrorResponse(response.code(), parsed?.type, parsed?.message, parsed?.hint)
        }
    }
}
