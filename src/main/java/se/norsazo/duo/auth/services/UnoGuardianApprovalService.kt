/*
 * Wraps three guardian-approval calls on the shared unoAuthClient in RxJava Singles. The blocking
 * call runs on the IO scheduler and its outcome is delivered on the Android main thread through
 * onSuccess and onFailure callbacks. Each method reads the access token from TokenStorage when it
 * is called. Either.Right passes its value to onSuccess, while the UNKNOWN Either.Left case, a
 * thrown exception and a missing token all end in SVTAuthError.UNKNOWN. The returned Disposable
 * lets the caller cancel the request before either callback runs.
 */
package se.norsazo.duo.auth.services

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.http.unoAuthClient
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalClient
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState
import timber.log.Timber

object UnoGuardianApprovalService {
  private const val LOG_TAG = "GuardianApproval"

  /**
   * Passes birthDate through unchanged and reports the client's String result through onSuccess.
   */
  fun needsGuardianPermission(birthDate: Int, onSuccess: (String) -> Unit, onFailure: (SVTAuthError) -> Unit): Disposable {
    // The token is read once, before subscribing, and captured by the callable, so a token change
    // during the request does not affect it.
    return TokenStorage.tokenPair?.accessToken?.let { accessToken ->
      Single
        .fromCallable {
          // Inside fromCallable the network call runs on the io thread, and anything it throws
          // reaches the error lambda instead of escaping to the caller.
          unoAuthClient.guardianApproval.needsGuardianPermission(
            accessToken,
            birthDate
          )
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ result ->
          if (result is Either.Left) {
            Timber.tag(LOG_TAG).e("Failed to get guardian permission status")

            // The only Left case handled maps to SVTAuthError.UNKNOWN, so callers cannot tell the
            // client's error kinds apart.
            when (result.value) {
              GuardianApprovalClient.NeedsGuardianPermissionError.UNKNOWN -> {
                onFailure(SVTAuthError.UNKNOWN)
              }
            }
          } else if (result is Either.Right) {
            Timber.tag(LOG_TAG).i("Successfully fetched needs guardian permisison status")
            onSuccess(result.value)
          }
        }, { error ->
          Timber.tag(LOG_TAG).e("Failed to fetch get guardian permission status: ${error.message}")
          onFailure(SVTAuthError.UNKNOWN)
        })
    } ?: run {
      // Without a stored token the failure callback runs synchronously on the caller's thread
      // before this returns, and an already disposed Disposable keeps the return type the same.
      onFailure(SVTAuthError.UNKNOWN)
      Disposable.disposed()
    }
  }

  /**
   * Follows the same token, threading and error mapping as needsGuardianPermission, but passes the
   * email and returns the resulting GuardianApprovalState.
   */
  fun sendGuardianApprovalRequestMail(email: String, onSuccess: (GuardianApprovalState) -> Unit, onFailure: (SVTAuthError) -> Unit): Disposable {
    return TokenStorage.tokenPair?.accessToken?.let { accessToken ->
      Single
        .fromCallable {
          unoAuthClient.guardianApproval.sendGuardianApprovalRequestMail(
            accessToken, email
          )
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ result ->
          if (result is Either.Left) {
            Timber.tag(LOG_TAG).e("Failed to send guardian approval request email.")

            when (result.value) {
              GuardianApprovalClient.SendGuardianApprovalRequestMailError.UNKNOWN -> {
                onFailure(SVTAuthError.UNKNOWN)
              }
            }
          } else if (result is Either.Right) {
            Timber.tag(LOG_TAG).i("Successfully sent guardian approval request email")
            onSuccess(result.value)
          }
        }, { error ->
          Timber.tag(LOG_TAG).e("Failed to send guardian approval request email: ${error.message}")
          onFailure(SVTAuthError.UNKNOWN)
        })
    } ?: run {
      onFailure(SVTAuthError.UNKNOWN)
      Disposable.disposed()
    }
  }

  /**
   * Needs only the access token and delivers the current GuardianApprovalState on the main thread.
   */
  fun getGuardianApprovalState(onSuccess: (GuardianApprovalState) -> Unit, onFailure: (SVTAuthError) -> Unit): Disposable {
    return TokenStorage.tokenPair?.accessToken?.let { accessToken ->
      Single
        .fromCallable {
          unoAuthClient.guardianApproval.getGuardianApprovalState(
            accessToken
          )
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ result ->
          if (result is Either.Left) {
            Timber.tag(LOG_TAG).e("Failed to get guardian approval state.")

            when (result.value) {
              GuardianApprovalClient.GetGuardianApprovalStateError.UNKNOWN -> {
                onFailure(SVTAuthError.UNKNOWN)
              }
            }
          } else if (result is Either.Right) {
            Timber.tag(LOG_TAG).i("Successfully fetched guardian approval state")
            onSuccess(result.value)
          }
        }, { error ->
          Timber.tag(LOG_TAG).e("Failed to get guardian approval state: ${error.message}")
          onFailure(SVTAuthError.UNKNOWN)
        })
    } ?: run {
      onFailure(SVTAuthError.UNKNOWN)
      Disposable.disposed()
    }
  }
}
