/*
 * Runs the sign-up, login and terms-acceptance flows by chaining Google profile lookup, the Uno
 * auth registration and login services, session creation and the current-user fetch. Each flow
 * checks its inputs first, such as the Google ID token or the terms version. It then calls a
 * registration or login service, opens a session through SVTAuthSessionManager, fetches the user
 * with their guardian approval state, stores both in UserService and reports through a callback
 * interface. Errors usually end in the callback's failure method. The terms version is read from
 * the shared TermsHelpers.unoTerms, so registration and terms confirmation fail with UNKNOWN until
 * it is available.
 */
package se.norsazo.duo.auth.services

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import io.sentry.SentryLevel

import timber.log.Timber

import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.SVTAuthSessionManager
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.resources.SVTAuthError.EMAIL_MUST_BE_VERIFIED_GOOGLE
import se.norsazo.duo.auth.resources.SVTAuthError.GOOGLE_ERROR
import se.norsazo.duo.auth.resources.SVTAuthError.GOOGLE_USER_NOT_FOUND
import se.norsazo.duo.auth.resources.SVTAuthError.UNKNOWN
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.helpers.TermsHelpers
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

/**
 * Coordinator service that puts together different services.
 */
object CoordinatorService {

  private val LOG_TAG = CoordinatorService::class.java.simpleName

  /**
   * Google specific registration, handles the response
   */
  @JvmStatic
  fun signupWithGoogle(callbackHandler: SignupResult) {
    Timber.tag(LOG_TAG).d("signupWithGoogle :: start")
    GoogleService.getProfile({ googleAccount: GoogleSignInAccount ->

      Timber.tag(LOG_TAG).d("signupWithGoogle :: getProfile success")

      // Registration cannot go ahead without the Google ID token, and a missing token is reported
      // as GOOGLE_ERROR rather than UNKNOWN.
      val idToken = googleAccount.idToken
      if (idToken == null) {
        Timber.tag(LOG_TAG).w("signupWithGoogle :: got null ID token from google during registration")
        callbackHandler.failure(GOOGLE_ERROR)
        return@getProfile
      }

      // The terms version being accepted is sent with the registration, so if no terms are loaded
      // there is nothing to register against.
      val version = TermsHelpers.unoTerms?.version
      if (version == null) {
        callbackHandler.failure(UNKNOWN)
        return@getProfile
      }

      // On success the returned pair opens a session before the user is fetched. UserService is
      // filled before IDTokenService is told of the login and before didSignUp runs, so the caller
      // sees a stored user.
      UnoAuthRegistrationService.registerWithGoogle(idToken, version, { (accessToken, userID) ->
        SVTAuthSessionManager.newSession(accessToken, userID)
        UnoAuthCurrentUserService.getSelfAndGuardianApprovalState({ (user, approvalState) ->
          UserService.setUser(user, approvalState)
          IDTokenService.onUserDidLogin()
          callbackHandler.didSignUp(user, approvalState)
        }, { error ->
          callbackHandler.failure(error)
        })
      }, { error ->
        callbackHandler.failure(error)
      })
    }, { error ->
      Timber.tag(LOG_TAG).d("signupWithGoogle :: get profiled failed : error = %s", error)
      callbackHandler.failure(error)
    })
  }

  @JvmStatic
  fun proceedWithGoogle(callback: SocialResult) {
    GoogleService.forceLoginAndGetProfile({ account: GoogleSignInAccount ->
      Timber.tag(LOG_TAG).d("proceedWithGoogle :: forceLoginAndGetProfile : success")
      // The account email may be null and is only used when the backend does not know the Google
      // user.
      val email = account.email
      val idToken = account.idToken
      if (idToken == null) {
        callback.failure(UNKNOWN)
        return@forceLoginAndGetProfile
      }
      // The loader is shown only after a usable ID token is in hand, just before the login
      // request.
      SVTAuth.getInstance().viewManager.showLoader(false)
      UnoAuthLoginService.loginWithGoogle(idToken, { (accessToken, userID) ->
        SVTAuthSessionManager.newSession(accessToken, userID)
        UnoAuthCurrentUserService.getSelfAndGuardianApprovalState({ (user, approvalState) ->
          UserService.setUser(user, approvalState)
          IDTokenService.onUserDidLogin()
          callback.didLogIn(user, approvalState)
        }, { error ->
          callback.failure(error)
        })
      }, { error, emailHint ->
        when (error) {
          // An unknown Google user is not treated as a failure: the caller is sent to sign-up with
          // the Google email.
          GOOGLE_USER_NOT_FOUND -> { callback.shouldSignUp(email) }
          // For this error the backend's email hint decides where email login goes. If no hint
          // arrives, the case is logged to Sentry at ERROR and surfaced as UNKNOWN.
          EMAIL_MUST_BE_VERIFIED_GOOGLE -> {
            if (emailHint != null) {
              callback.shouldLoginWithEmail(emailHint)
            } else {
              SentryHelper.logEvent("did not get email hint when expected one", null, SentryLevel.ERROR)
              callback.failure(UNKNOWN)
            }
          }
          else -> {
            callback.failure(error)
          }
        }
      })
    }, { error ->
      Timber.tag(LOG_TAG).e("proceedWithGoogle :: forceLoginAndGetProfile : failed with error = %s", error)
      callback.failure(error)
    })
  }

  // region Email

  @JvmStatic
  fun signupWithEmail(email: String?, callbackHandler: SignupWithEmailResult) {
    // A null email fails at once with UNKNOWN and no network call is made.
    if (email == null) {
      callbackHandler.failure(UNKNOWN)
      return
    }
    val version = TermsHelpers.unoTerms?.version
    if (version == null) {
      callbackHandler.failure(UNKNOWN)
      return
    }
    UnoAuthRegistrationService.registerWithEmail(
      email,
      version,
      {
        // Email registration opens no session and returns no user here; the user becomes logged in
        // later through confirmLoginWithEmail.
        callbackHandler.didSignUp()
      },
      { error ->
        callbackHandler.failure(error)
      }
    )
  }

  @JvmStatic
  fun confirmLoginWithEmail(email: String, code: String, callbackHandler: LoginResult) {
    Timber.tag(LOG_TAG).d("confirmLoginWithEmail :: email = $email")
    UnoAuthLoginService.confirmLoginWithEmail(email, code, { (idToken, refreshToken) ->
      SVTAuthSessionManager.newSession(idToken, refreshToken)
      // this ensures that we have a user object
      UnoAuthCurrentUserService.getSelfAndGuardianApprovalState({ (user, approvalState) ->
        UserService.setUser(user, approvalState)

        IDTokenService.onUserDidLogin()
        callbackHandler.success(user, approvalState)
      }, { error ->
        callbackHandler.failure(error)
      })
    }, { error ->
      callbackHandler.failure(error)
    })
  }

  // endregion Email

  // region Terms

  @JvmStatic
  fun confirmTermsUpdated(callback: UserResult) {
    val version = TermsHelpers.unoTerms?.version
    if (version == null) {
      // no version.. can't proceed
      callback.failure(UNKNOWN)
      return
    }
    // After the terms update succeeds, the user is fetched again so the stored user reflects the
    // accepted version. Unlike the login flows, IDTokenService is not notified here.
    UnoAuthCurrentUserService.updateTerms(
      version,
      {
        UnoAuthCurrentUserService.getSelfAndGuardianApprovalState({ (user, approvalState) ->
          UserService.setUser(user, approvalState)
          callback.success(user, approvalState)
        }, { error ->
          callback.failure(error)
        })
      }, { error ->
      callback.failure(error)
    })
  }

  // endregion Terms

  // region Callback Interfaces

  interface LoginResult {
    fun success(user: SVTUser, guardianApprovalState: GuardianApprovalState)
    fun failure(error: SVTAuthError?)
  }

  /**
   * Outcomes of a Google login: logged in, needs sign-up, must use email login, or failed.
   */
  interface SocialResult {
    fun didLogIn(user: SVTUser, guardianApprovalState: GuardianApprovalState)
    fun shouldSignUp(email: String?)
    fun shouldLoginWithEmail(email: String)
    fun failure(error: SVTAuthError?)
  }

  interface SignupResult {
    fun didSignUp(user: SVTUser, guardianApprovalState: GuardianApprovalState)
    fun failure(error: SVTAuthError?)
  }

  /**
   * Registration with email
   */
  interface SignupWithEmailResult {
    fun didSignUp()
    fun failure(error: SVTAuthError?)
  }

  interface UserResult {
    fun success(user: SVTUser, guardianApprovalState: GuardianApprovalState)
    fun failure(error: SVTAuthError?)
  }

  // endregion Callback Interfaces
}
