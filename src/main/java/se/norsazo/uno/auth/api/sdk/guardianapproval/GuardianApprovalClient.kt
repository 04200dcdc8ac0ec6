/*
 * Runs the guardian-approval calls synchronously and turns each response into an Either. A success
 * gives the body, or its state field, as Right; anything else gives the method's single UNKNOWN
 * error as Left, after the server's error is logged. Network failures escape as IOException from
 * execute. A successful response without a body throws UnexpectedEmptyBodyError.
 */
package se.norsazo.uno.auth.api.sdk.guardianapproval

import java.io.IOException
import retrofit2.Response
import se.norsazo.uno.auth.api.sdk.APIErrorResponse
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.UnexpectedEmptyBodyError
import se.norsazo.uno.auth.api.sdk.UnoAuthAPIClient
import se.norsazo.uno.auth.api.sdk.util.toBearer

class GuardianApprovalClient(private val parent: UnoAuthAPIClient) {
    /**
     * Created from the parent's Retrofit, so these calls share its base URL and headers.
     */
    private val guardianApprovalService = parent.retrofit.create(GuardianApprovalApi::class.java)

    /**
     * Each method has its own one-value error enum, so every failed status maps to UNKNOWN.
     */
    enum class NeedsGuardianPermissionError { UNKNOWN }

    enum class SendGuardianApprovalRequestMailError { UNKNOWN }

    enum class GetGuardianApprovalStateError { UNKNOWN }

    /** The guardian approval state that a user born in [birthYear] gets. */
    @Throws(IOException::class)
    fun needsGuardianPermission(accessToken: String, birthYear: Int): Either<NeedsGuardianPermissionError, String> {
        // execute blocks the calling thread until the response or an IOException arrives.
        val response = guardianApprovalService.needsGuardianPermission(
            accessToken.toBearer(), GuardianApprovalApi.NeedsGuardianPermissionRequest(birthYear)
        ).execute()
        // Only the body's state string is returned; for example, a 2xx with state X gives
        // Right(X), and a 4xx gives Left(UNKNOWN).
        return result(response, NeedsGuardianPermissionError.UNKNOWN)?.let { Either.Right(it.state) }
            ?: Either.Left(NeedsGuardianPermissionError.UNKNOWN)
    }

    @Throws(IOException::class)
    fun sendGuardianApprovalRequestMail(accessToken: String, email: String): Either<SendGuardianApprovalRequestMailError, GuardianApprovalState> {
        val response = guardianApprovalService.sendGuardianApprovalRequestMail(
            accessToken.toBearer(), GuardianApprovalApi.SendRequestMailRequest(email)
        ).execute()
        // The whole GuardianApprovalState body becomes the Right value.
        return result(response, SendGuardianApprovalRequestMailError.UNKNOWN)?.let { Either.Right(it) }
            ?: Either.Left(SendGuardianApprovalRequestMailError.UNKNOWN)
    }

    @Throws(IOException::class)
    fun getGuardianApprovalState(accessToken: String): Either<GetGuardianApprovalStateError, GuardianApprovalState> {
        val response = guardianApprovalService.getGuardianApprovalState(accessToken.toBearer()).execute()
        return result(response, GetGuardianApprovalStateError.UNKNOWN)?.let { Either.Right(it) }
            ?: Either.Left(GetGuardianApprovalStateError.UNKNOWN)
    }

    /** The body of a successful [response], or null (logged) for a failing one. */
    private fun <T> result(response: Response<T>, error: Enum<*>): T? {
        // A successful status with no body throws instead of returning null, so a null result
        // always means a failed status.
        if (response.isSuccessful) return response.body() ?: throw UnexpectedEmptyBodyError()
        val apiError = APIErrorResponse.parseFromRetrofitResponse(response)
        // For example, a 403 with an unreadable body on the check call logs POST, the encoded path
        // ending in guardian-approval/check, and "-> 403: null | null | null (UNKNOWN)".
        parent.log("${response.raw().request.method} ${response.raw().request.url.encodedPath} -> ${apiError.status}: ${apiError.type} | ${apiError.message} ($error)")
        return null
    }
}
