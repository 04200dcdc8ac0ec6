/*
 * Wraps a Retrofit service for the current user's endpoints: reading the user, checking and
 * updating accepted terms, resending email verification, changing email, adding a phone number,
 * and linking or unlinking a Google account. Each public method adds the "Bearer " prefix to the
 * token and runs one blocking call. On success it returns a value, or Option.None when there is
 * nothing to return. On failure it parses the error body, logs one line through the parent client,
 * and maps the error's type string to that operation's enum by exact constant name, falling back
 * to UNKNOWN. Network failures from execute() are not caught and surface as IOException.
 */
@file:Suppress("DEPRECATION_ERROR")

package se.norsazo.uno.auth.api.sdk.users.current

import java.io.IOException
import se.norsazo.uno.auth.api.sdk.APIErrorResponse
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.Option
import se.norsazo.uno.auth.api.sdk.UnexpectedEmptyBodyError
import se.norsazo.uno.auth.api.sdk.UnoAuthAPIClient
import se.norsazo.uno.auth.api.sdk.users.User
import se.norsazo.uno.auth.api.sdk.util.toBearer

/**
 * The parent provides both the configured Retrofit instance used to build the service and the log
 * sink that every failure path writes to.
 */
public class CurrentUserClient(private val parent: UnoAuthAPIClient) {
    /**
     * Created once per client and shared by all methods, so every call uses the parent's base URL
     * and HTTP setup.
     */
    private val currentUserService = parent.retrofit.create(CurrentUserApi::class.java)

    @Suppress("DuplicatedCode")
    public enum class GetSelfError {
        // Constant names are matched exactly against the server's error type string, so renaming a
        // constant makes that server error map to UNKNOWN instead.
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_TOKEN,
        ACCEPTED_TERMS_OUTDATED,
        USER_NOT_FOUND,
        UNKNOWN
    }

    @Suppress("DuplicatedCode")

    public enum class UpdateAcceptedTermsError {
        /**
         * Differs from GetSelfError by INVALID_REQUEST and INVALID_TERMS_VERSION, and it has no
         * ACCEPTED_TERMS_OUTDATED, so that server type maps to UNKNOWN here.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_TOKEN,
        INVALID_REQUEST,
        INVALID_TERMS_VERSION,
        USER_NOT_FOUND,
        UNKNOWN
    }

    @Suppress("DuplicatedCode")

    public enum class AcceptedTermsStatusError {
        /**
         * As with the other enums, only these names are recognised; any other server type string
         * falls back to UNKNOWN.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_TOKEN,
        INVALID_REQUEST,
        USER_NOT_FOUND,
        UNKNOWN
    }

    @Suppress("DuplicatedCode")

    public enum class ResendEmailVerificationError {
        /**
         * Only this enum and the email, phone and Google enums that follow contain
         * ACCEPTED_TERMS_OUTDATED, along with GetSelfError.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_CLIENT,
        INVALID_TOKEN,
        USER_NOT_FOUND,
        STORED_EMAIL_INVALID,
        EMAIL_ALREADY_VERIFIED,
        EMAIL_SENDING_FAILED,
        ACCEPTED_TERMS_OUTDATED,
        UNKNOWN
    }

    @Suppress("DuplicatedCode")

    public enum class StartUpdatingEmailError {
        /**
         * INVALID_EMAIL_FORMAT and DOMAIN_NOT_ALLOWED are reported by the server; the client sends
         * the address unchecked.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_CLIENT,
        INVALID_TOKEN,
        INVALID_REQUEST,
        INVALID_EMAIL_FORMAT,
        DOMAIN_NOT_ALLOWED,
        USER_NOT_FOUND,
        EMAIL_ALREADY_EXISTS,
        EMAIL_SENDING_FAILED,
        ACCEPTED_TERMS_OUTDATED,
        UNKNOWN
    }

    @Suppress("DuplicatedCode")

    public enum class ConfirmUpdatingEmailError {
        /**
         * INVALID_CODE is the server's verdict on the submitted code; no check is made before
         * sending.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_TOKEN,
        INVALID_REQUEST,
        INVALID_CODE,
        USER_NOT_FOUND,
        EMAIL_ALREADY_EXISTS,
        ACCEPTED_TERMS_OUTDATED,
        UNKNOWN
    }

    @Suppress("DuplicatedCode")

    public enum class StartAddPhoneNumberError {
        /**
         * INVALID_PHONE_FORMAT comes from the server, since the number is sent exactly as given.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_CLIENT,
        INVALID_TOKEN,
        INVALID_REQUEST,
        INVALID_PHONE_FORMAT,
        USER_NOT_FOUND,
        PHONE_ALREADY_ADDED,
        SMS_SENDING_FAILED,
        ACCEPTED_TERMS_OUTDATED,
        UNKNOWN
    }

    @Suppress("DuplicatedCode")

    public enum class ConfirmAddPhoneNumberError {
        /**
         * Mirrors the email confirmation errors but adds INVALID_CLIENT and has no
         * EMAIL_ALREADY_EXISTS.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_CLIENT,
        INVALID_TOKEN,
        INVALID_REQUEST,
        INVALID_CODE,
        USER_NOT_FOUND,
        ACCEPTED_TERMS_OUTDATED,
        UNKNOWN
    }

    @Suppress("DuplicatedCode")

    public enum class AddGoogleAccountError {
        /**
         * INVALID_EXTERNAL_TOKEN refers to the Google token passed to addGoogleAccount, not to the
         * access token.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_TOKEN,
        INVALID_REQUEST,
        INVALID_EXTERNAL_TOKEN,
        USER_NOT_FOUND,
        SOCIAL_ID_ALREADY_EXISTS,
        ACCEPTED_TERMS_OUTDATED,
        UNKNOWN
    }

    public enum class RemoveGoogleAccountError {
        /**
         * The removal call sends no request body, so this enum has no INVALID_REQUEST.
         */
        INTERNAL_SERVER_ERROR,
        TOO_MANY_REQUESTS,
        INVALID_TOKEN,
        USER_NOT_FOUND,
        ACCEPTED_TERMS_OUTDATED,
        UNKNOWN
    }

    /**
     * Converts the wire response into a User, keeping userId and termsVersion unchanged and
     * filtering accounts by type.
     */
    private fun responseToUser(response: CurrentUserApi.UserResponse): User {
        val accounts = response.accounts.mapNotNull {
            // Matching is exact and case-sensitive, and any unlisted type makes mapNotNull drop
            // that account. For example, accounts typed "email" and "Twitter" yield a single EMAIL
            // account, and an empty accounts list yields an empty list.
            val type = when (it.type) {
                "email" -> User.AccountType.EMAIL
                "facebook" -> User.AccountType.FACEBOOK
                "google" -> User.AccountType.GOOGLE
                "phone" -> User.AccountType.PHONE
                "apple" -> User.AccountType.APPLE
                else -> return@mapNotNull null
            }
            // The account value and verified flag are copied through without checks.
            User.Account(type, it.value, it.verified)
        }
        return User(response.userId, response.termsVersion, accounts)
    }

    /**
     * Retrieve the current user and its accounts
     *
     * @param accessToken base64 encoded access token as received in OAuth login response (the "Bearer " prefix is
     * added here)
     *
     * @return [Either.Right] with [User] instance containing information about the user, or [Either.Left] with
     * [GetSelfError] if any error occurs
     */
    @Throws(IOException::class)
    public fun getSelf(accessToken: String): Either<GetSelfError, User> {
        // execute() blocks the calling thread, so call this off any UI thread. A transport failure
        // throws IOException, while an HTTP error status does not.
        val response = currentUserService.getSelf(accessToken.toBearer()).execute()
        // A 2xx response with no body throws UnexpectedEmptyBodyError instead of returning a Left,
        // so callers must handle that exception as well as IOException.
        if (response.isSuccessful) return Either.Right(responseToUser(response.body() ?: throw UnexpectedEmptyBodyError()))

        // Non-2xx path: the error body is parsed into status, type, message and an optional hint,
        // which drive both the log line and the enum mapping.
        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
            ?: APIErrorResponse.parseFromRetrofitResponse(response)
        // Logs a line such as "GET <path> -> 404: USER_NOT_FOUND | <message>". " | hint: ..." is
        // appended only when hint is non-null, because the ?: "" replaces a null let result.
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        // values() is scanned in declaration order for an exact name match. Type "INVALID_TOKEN"
        // gives INVALID_TOKEN, while "invalid_token" or a null type gives UNKNOWN.
        return Either.Left(GetSelfError.values().firstOrNull { it.name == errorResponse.type }
            ?: GetSelfError.UNKNOWN)
    }

    /**
     * Show that the current user has accepted a certain version of T&C
     *
     * @param accessToken base64 encoded access token as received in OAuth login response (the "Bearer " prefix is
     * added here)
     *
     * @return [Option.None] if successful, otherwise [Option.Some] with [UpdateAcceptedTermsError] containing
     * information about the error
     */
    @Throws(IOException::class)
    public fun updateAcceptedTerms(accessToken: String, newTermsVersion: Int): Option<UpdateAcceptedTermsError> {
        // newTermsVersion goes into the PATCH body unvalidated; a rejected version returns as
        // INVALID_TERMS_VERSION or another server type.
        val response = currentUserService.patchAcceptedTerms(
            accessToken.toBearer(),
            CurrentUserApi.PatchAcceptedTermsRequest(newTermsVersion)
        ).execute()
        // Any 2xx counts as success and the body is never read, so an empty body is fine here.
        if (response.isSuccessful) return Option.None

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        // Unlike getSelf, the error is wrapped in Option.Some, so Some means failure and None
        // means success.
        return Option.Some(UpdateAcceptedTermsError.values().firstOrNull { it.name == errorResponse.type }
            ?: UpdateAcceptedTermsError.UNKNOWN)
    }

    /**
     * Check if the current user has accepted the current latest T&C
     *
     * @param accessToken base64 encoded access token as received in OAuth login response (the "Bearer " prefix is
     * added here)
     *
     * @return [Either.Right] with the [CurrentUserApi.AcceptedTermsStatusResponse] if successful, otherwise
     * [Either.Left] with [AcceptedTermsStatusError] containing information about the error
     */
    @Throws(IOException::class)
    public fun hasAcceptedLatestTerms(accessToken: String): Either<AcceptedTermsStatusError, CurrentUserApi.AcceptedTermsStatusResponse> {
        // The same blocking execute() as getSelf, so IOException propagates the same way.
        val response = currentUserService.getAcceptedTermsStatus(accessToken.toBearer()).execute()
        // The API response object is returned directly without conversion, unlike getSelf, which
        // goes through responseToUser.
        if (response.isSuccessful) return Either.Right(response.body() ?: throw UnexpectedEmptyBodyError())

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
            ?: APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        return Either.Left(AcceptedTermsStatusError.values().firstOrNull { it.name == errorResponse.type }
            ?: AcceptedTermsStatusError.UNKNOWN)
    }

    /**
     * Sends only the bearer token; any 2xx returns Option.None, and errors map to
     * ResendEmailVerificationError by name.
     */
    @Throws(IOException::class)
    public fun resendEmailVerification(accessToken: String): Option<ResendEmailVerificationError> {
        // Blocking call; IOException on transport failure.
        val response = currentUserService.resendEmailVerification(accessToken.toBearer()).execute()
        if (response.isSuccessful) return Option.None

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        return Option.Some(ResendEmailVerificationError.values().firstOrNull { it.name == errorResponse.type }
            ?: ResendEmailVerificationError.UNKNOWN)
    }

    /**
     * Sends newEmail in the request body; the result is Option.None on any 2xx and Some(error)
     * otherwise.
     */
    @Throws(IOException::class)
    public fun startUpdatingEmail(
        accessToken: String,
        newEmail: String
    ): Option<StartUpdatingEmailError> {
        // The address is wrapped as given, with no trimming or format check.
        val response =
            currentUserService.startUpdatingEmail(accessToken.toBearer(), CurrentUserApi.StartUpdatingEmailRequest(newEmail)).execute()
        if (response.isSuccessful) return Option.None

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        // Unrecognised server types, including ones that belong to other operations' enums, become
        // StartUpdatingEmailError.UNKNOWN.
        return Option.Some(StartUpdatingEmailError.values().firstOrNull { it.name == errorResponse.type }
            ?: StartUpdatingEmailError.UNKNOWN)
    }

    /**
     * Sends the code as given in the request body and returns Option.None on any 2xx.
     */
    @Throws(IOException::class)
    public fun confirmUpdatingEmail(
        accessToken: String,
        code: String
    ): Option<ConfirmUpdatingEmailError> {
        val response =
            currentUserService.confirmUpdatingEmail(accessToken.toBearer(), CurrentUserApi.ConfirmUpdatingEmailRequest(code)).execute()
        if (response.isSuccessful) return Option.None

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        // EMAIL_ALREADY_EXISTS can also be returned at this step, not only by startUpdatingEmail.
        return Option.Some(ConfirmUpdatingEmailError.values().firstOrNull { it.name == errorResponse.type }
            ?: ConfirmUpdatingEmailError.UNKNOWN)
    }

    /**
     * Sends the phone number unchanged; format problems are reported by the server as
     * INVALID_PHONE_FORMAT.
     */
    @Throws(IOException::class)
    public fun startAddPhoneNumber(
        accessToken: String,
        number: String
    ): Option<StartAddPhoneNumberError> {
        val response =
            currentUserService.startAddPhoneNumber(accessToken.toBearer(), CurrentUserApi.StartAddPhoneNumberRequest(number)).execute()
        if (response.isSuccessful) return Option.None

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        // SMS_SENDING_FAILED and the other known types map by exact name; anything else becomes
        // UNKNOWN.
        return Option.Some(StartAddPhoneNumberError.values().firstOrNull { it.name == errorResponse.type }
            ?: StartAddPhoneNumberError.UNKNOWN)
    }

    /**
     * Posts the code with the bearer token; any 2xx returns Option.None.
     */
    @Throws(IOException::class)
    public fun confirmAddPhoneNumber(
        accessToken: String,
        code: String
    ): Option<ConfirmAddPhoneNumberError> {
        val response =
            currentUserService.confirmAddPhoneNumber(accessToken.toBearer(), CurrentUserApi.ConfirmAddPhoneNumberRequest(code)).execute()
        if (response.isSuccessful) return Option.None

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        // Mapping uses only ConfirmAddPhoneNumberError names, so a server type absent from that
        // enum becomes UNKNOWN.
        return Option.Some(ConfirmAddPhoneNumberError.values().firstOrNull { it.name == errorResponse.type }
            ?: ConfirmAddPhoneNumberError.UNKNOWN)
    }

    /**
     * The Google token travels in the request body, separate from the access token that goes into
     * the Authorization header.
     */
    @Throws(IOException::class)
    public fun addGoogleAccount(
        accessToken: String,
        googleToken: String
    ): Option<AddGoogleAccountError> {
        val response =
            currentUserService.addGoogleAccount(accessToken.toBearer(), CurrentUserApi.AddGoogleAccountRequest(googleToken)).execute()
        if (response.isSuccessful) return Option.None

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        // SOCIAL_ID_ALREADY_EXISTS and INVALID_EXTERNAL_TOKEN are matched by name like every other
        // constant.
        return Option.Some(AddGoogleAccountError.values().firstOrNull { it.name == errorResponse.type }
            ?: AddGoogleAccountError.UNKNOWN)
    }

    /**
     * Takes only the access token; no Google token is sent.
     */
    @Throws(IOException::class)
    public fun removeGoogleAccount(accessToken: String): Option<RemoveGoogleAccountError> {
        // Blocking call; IOException on transport failure, as with every other method here.
        val response =
            currentUserService.removeGoogleAccount(accessToken.toBearer()).execute()
        if (response.isSuccessful) return Option.None

        val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
        parent.log(
            "${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" }
                ?: ""}"
        )
        // The same logging and name mapping as the other methods, ending in
        // RemoveGoogleAccountError.UNKNOWN for unrecognised types.
        return Option.Some(RemoveGoogleAccountError.values().firstOrNull { it.name == errorResponse.type }
            ?: RemoveGoogleAccountError.UNKNOWN)
    }
}
