/*
 * Wraps the token endpoints in blocking calls that return typed results. Success yields the
 * payload, or nothing for revoke. On a non-2xx status, each method parses the error body, logs it
 * through the parent client and maps its type string to an enum value by exact name. Network
 * failures surface as IOException, not as enum values.
 */
@file:Suppress("DEPRECATION_ERROR")

package se.norsazo.uno.auth.api.sdk.token

import java.io.IOException

import retrofit2.Response

import se.norsazo.uno.auth.api.sdk.APIErrorResponse
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.Option
import se.norsazo.uno.auth.api.sdk.UnexpectedEmptyBodyError
import se.norsazo.uno.auth.api.sdk.UnoAuthAPIClient
import se.norsazo.uno.auth.api.sdk.util.toBearer

class TokenClient(private val parent: UnoAuthAPIClient) {
  /**
   * Built from the parent's Retrofit instance, so its requests use that instance's configuration.
   */
  private val tokenService: TokenApi = parent.retrofit.create(TokenApi::class.java)

  enum class RefreshTokenError {
    INTERNAL_SERVER_ERROR,
    INVALID_CLIENT,
    TOO_MANY_REQUESTS,
    INVALID_REQUEST,
    INVALID_TOKEN,
    FORBIDDEN_OR_UNAUTHORIZED,
    UNKNOWN
  }

  @Throws(IOException::class)
  fun refreshTokens(refreshToken: String): Either<RefreshTokenError, TokenPair> {
    val req = TokenApi.RefreshRequest(refreshToken)
    val res = tokenService.refresh(req).execute()

    if (res.isSuccessful) {
      // A 2xx with no body, such as a 204, is thrown rather than returned as an error value.
      val resp = res.body() ?: throw UnexpectedEmptyBodyError()

      return Either.Right(
        TokenPair(
          accessToken = resp.accessToken,
          refreshToken = resp.refreshToken
        )
      )
    }

    return Either.Left(when {
      (res.code() == 401 || res.code() == 403) -> {
        val errorRes = APIErrorResponse.parseFromRetrofitResponse(res)
        // Matching is by exact, case-sensitive name, so "INVALID_TOKEN" maps to INVALID_TOKEN but
        // "invalid_token" does not.
        val maybeError = RefreshTokenError.values().find {
          it.name == errorRes.type
        }

        parent.log(
          "${res.raw().request().method()} ${res.raw().request().url().encodedPath()} -> " +
            "${errorRes.status}: ${errorRes.type} | ${errorRes.message}" +
            (errorRes.hint?.let { " | hint: $it" } ?: "")
        )

        // A recognized type wins even here; only unmatched types fall back, e.g. 403 with type
        // "EXPIRED" gives FORBIDDEN_OR_UNAUTHORIZED, while a 500 with that type gives UNKNOWN.
        maybeError ?: RefreshTokenError.FORBIDDEN_OR_UNAUTHORIZED
      }
      else -> {
        val errorRes = APIErrorResponse.parseFromRetrofitResponse(res)
        val maybeError = RefreshTokenError.values().find {
          it.name == errorRes.type
        }

        parent.log(
          "${res.raw().request().method()} ${res.raw().request().url().encodedPath()} -> " +
            "${errorRes.status}: ${errorRes.type} | ${errorRes.message}" +
            (errorRes.hint?.let { " | hint: $it" } ?: "")
        )

        maybeError ?: RefreshTokenError.UNKNOWN
      }
    })
  }

  enum class RevokeTokenError {
    INTERNAL_SERVER_ERROR,
    INVALID_CLIENT,
    TOO_MANY_REQUESTS,
    INVALID_REQUEST,
    UNKNOWN
  }

  @Throws(IOException::class)
  fun revokeToken(refreshToken: String): Option<RevokeTokenError> {
    val req = TokenApi.RevokeRequest(refreshToken)
    val res = tokenService.revoke(req).execute()

    // Any 2xx counts as success and the Void body is ignored, so None signals a successful call.
    if (res.isSuccessful) {
      return Option.None
    }

    return Option.Some(
      run {
        val errorRes = APIErrorResponse.parseFromRetrofitResponse(res)
        val maybeError = RevokeTokenError.values().find {
          it.name == errorRes.type
        }

        parent.log(
          "${res.raw().request().method()} ${res.raw().request().url().encodedPath()} -> " +
            "${errorRes.status}: ${errorRes.type} | ${errorRes.message}" +
            (errorRes.hint?.let { " | hint: $it" } ?: "")
        )

        maybeError ?: RevokeTokenError.UNKNOWN
      }
    )
  }

  enum class GetIDTokenError {
    INTERNAL_SERVER_ERROR,
    ACCEPTED_TERMS_OUTDATED,
    INVALID_CLIENT,
    TOO_MANY_REQUESTS,
    INVALID_REQUEST,
    INVALID_TOKEN,
    NETWORK_ERROR,
    UNKNOWN
  }

  @Throws(IOException::class)
  fun getIDToken(accessToken: String, scope: Array<String>): Either<GetIDTokenError, String> {
    // Scopes are space-joined into one value, e.g. ["openid", "email"] becomes "openid email".
    val res = tokenService.getIDToken(
      auth = accessToken.toBearer(),
      scope = scope.joinToString(" ")
    ).execute()

    if (res.isSuccessful) {
      val resp = res.body() ?: throw UnexpectedEmptyBodyError()

      return Either.Right(resp.idToken)
    }

    return Either.Left(
      run {
        val errorRes = APIErrorResponse.parseFromRetrofitResponse(res)
        val maybeError = GetIDTokenError.values().find {
          it.name == errorRes.type
        }

        parent.log(
          "${res.raw().request().method()} ${res.raw().request().url().encodedPath()} -> " +
            "${errorRes.status}: ${errorRes.type} | ${errorRes.message}" +
            (errorRes.hint?.let { " | hint: $it" } ?: "")
        )

        // NETWORK_ERROR is reached only if the server's type string names it; transport failures
        // throw from execute() instead.
        maybeError ?: GetIDTokenError.UNKNOWN
      }
    )
  }
}
