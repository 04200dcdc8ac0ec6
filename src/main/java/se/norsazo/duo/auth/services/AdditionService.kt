/*
 * Links a Google account or phone number to the current account, and switches to the account that
 * belongs to a Google sign-in. Each public method takes success and failure callbacks and nests
 * asynchronous calls, so results arrive through callbacks rather than return values. Each path
 * that completes an operation fetches the user and guardian approval state again and stores them
 * in UserService before it calls onSuccess. Adding a phone takes two calls: addPhoneToAccount
 * first, then confirmPhoneWithCode with the code the user receives.
 */
package se.norsazo.duo.auth.services

import io.sentry.SentryLevel
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.SVTAuthSessionManager
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

internal object AdditionService {

    fun addGoogleToAccount(
        onSuccess: (SVTUser, GuardianApprovalState) -> Unit,
        onFailure: (SVTAuthError) -> Unit
    ) {
        // Google sign-in is forced here, unlike in switchToAccountWithGoogle. A blank ID token is
        // treated the same as a missing one, so an empty string never reaches the server.
        GoogleService.forceLoginAndGetProfile({ googleSignInAccount ->
            val idToken = googleSignInAccount.idToken?.takeIf { it.isNotBlank() }
            if (idToken == null) {
                onFailure(SVTAuthError.NOT_LOGGED_IN_TO_GOOGLE)
                return@forceLoginAndGetProfile
            }

            // The loader is shown only after a usable token exists, right before the server calls
            // begin.
            SVTAuth.getInstance().viewManager.showLoader(false)

            // Once the server has linked the Google account, the user and approval state are
            // fetched again, so the cached user includes the new link before onSuccess runs.
            UnoAuthCurrentUserService.addGoogleAccount(
                googleIdToken = idToken,
                onSuccess = {
                    UnoAuthCurrentUserService.getSelfAndGuardianApprovalState(
                        onSuccess = { (user, approvalState) ->
                            UserService.setUser(user, approvalState)
                            onSuccess(user, approvalState)
                        },
                        onError = { error ->
                            onFailure(error)
                        }
                    )
                },
                onError = { error ->
                    onFailure(error)
                }
            )
        }, { error ->
            onFailure(error)
        })
    }

    fun switchToAccountWithGoogle(
        onSuccess: (SVTUser, GuardianApprovalState) -> Unit,
        onFailure: (SVTAuthError) -> Unit,
        onHasToLoginWithEmail: (String) -> Unit
    ) {
        // Any error from Google is reported as NOT_LOGGED_IN_TO_GOOGLE, and the original error is
        // dropped.
        GoogleService.getProfile({ googleSignInAccount ->
            val idToken = googleSignInAccount.idToken?.takeIf { it.isNotBlank() }
            if (idToken == null) {
                onFailure(SVTAuthError.NOT_LOGGED_IN_TO_GOOGLE)
                return@getProfile
            }

            // revokeToken runs before the login attempt. If no token pair is stored, switching
            // stops with USER_IS_NOT_LOGGED_IN. Otherwise the current device session is
            // invalidated first.
            revokeToken()?.let {
                onFailure(it)
                return@getProfile
            }

            // The order matters: the new session is stored, then the user is fetched and cached,
            // then IDTokenService is notified, and only then does the caller get onSuccess.
            UnoAuthLoginService.loginWithGoogle(
                externalToken = idToken,
                onSuccess = { (accessToken, refreshToken) ->
                    SVTAuthSessionManager.newSession(accessToken, refreshToken)

                    UnoAuthCurrentUserService.getSelfAndGuardianApprovalState(
                        onSuccess = { (user, approvalState) ->
                            UserService.setUser(user, approvalState)
                            IDTokenService.onUserDidLogin()
                            onSuccess(user, approvalState)
                        },
                        onError = { error ->
                            onFailure(error)
                        }
                    )
                },
                onFailure = { error, emailHint ->
                    when (error) {
                        // For an unverified Google email, the server's email hint goes to
                        // onHasToLoginWithEmail so the caller can ask for an email login. If the
                        // hint is missing, an error event is sent to Sentry and the caller gets
                        // UNKNOWN.
                        SVTAuthError.EMAIL_MUST_BE_VERIFIED_GOOGLE -> {
                            emailHint?.let(onHasToLoginWithEmail)
                                ?: run {
                                    SentryHelper.logEvent(
                                        "did not get email hint when expected one", null, SentryLevel.ERROR
                                    )
                                    onFailure(SVTAuthError.UNKNOWN)
                                }
                        }
                        else -> {
                            onFailure(error)
                        }
                    }
                }
            )

        }, { _ ->
            onFailure(SVTAuthError.NOT_LOGGED_IN_TO_GOOGLE)
        })
    }

    fun addPhoneToAccount(
        phoneNumber: String?,
        onSuccess: () -> Unit,
        onFailure: (SVTAuthError) -> Unit
    ) {
        // A null number fails with UNKNOWN and makes no server call. onSuccess here only means the
        // add has started, and confirmPhoneWithCode finishes it.
        phoneNumber?.let {
            UnoAuthCurrentUserService.startAddPhoneNumber(
                phoneNumber = it,
                onSuccess = {
                    onSuccess()
                },
                onError = { error ->
                    onFailure(error)
                },
            )
        } ?: run {
            onFailure(SVTAuthError.UNKNOWN)
        }
    }

    fun confirmPhoneWithCode(
        code: String?,
        onSuccess: (SVTUser, GuardianApprovalState) -> Unit,
        onFailure: (SVTAuthError) -> Unit,
    ) {
        // A null code fails with UNKNOWN and makes no server call. A confirmed code leads to the
        // user being fetched again, as in the Google linking path.
        code?.let {
            UnoAuthCurrentUserService.confirmAddPhoneNumber(
                securityCode = code,
                onSuccess = {
                    UnoAuthCurrentUserService.getSelfAndGuardianApprovalState(
                        onSuccess = { (user, approvalState) ->
                            UserService.setUser(user, approvalState)
                            onSuccess(user, approvalState)
                        },
                        onError = { onFailure(it) },
                    )
                },
                onError = { error ->
                    onFailure(error)
                }
            )
        } ?: run {
            onFailure(SVTAuthError.UNKNOWN)
        }
    }

    /**
     * Returns an error instead of throwing, and null means the caller may continue.
     */
    private fun revokeToken(): SVTAuthError? {
        if (!TokenStorage.hasTokenPair) return SVTAuthError.USER_IS_NOT_LOGGED_IN
        SVTAuthSessionManager.invalidateDeviceSession()
        return null
    }
}
