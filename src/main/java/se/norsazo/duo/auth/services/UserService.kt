/*
 * Keeps a process-wide in-memory cache of the current SVTUser and its guardian approval state,
 * stamped with the time it was last stored. getUser either returns that cache or fetches fresh
 * data through UnoAuthCurrentUserService and stores it with setUser. setUser posts a sticky
 * SVTAuthUserChangedEvent when the user's JSON or the approval state string differs, and it raises
 * the settings-refresh flag on every call. checkIfUserIsAdequate builds on getUser to test that
 * the required account types are verified. invalidateUser clears the cache and resets the
 * timestamp so the next getUser has to fetch.
 */
package se.norsazo.duo.auth.services

import com.google.gson.GsonBuilder
import java.sql.Timestamp
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.auth.events.SVTAuthUserChangedEvent
import se.norsazo.duo.auth.resources.AuthOption
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState
import io.sentry.SentryLevel
import timber.log.Timber

object UserService {
  // region Settings refresh
  private var settingsRefresh = false

  @JvmStatic
  fun settingsRefreshIsTrue(): Boolean {
    return settingsRefresh
  }

  @JvmStatic
  fun turnOnSettingRefresh() {
    settingsRefresh = true
  }

  @JvmStatic
  fun turnOffSettingRefresh() {
    settingsRefresh = false
  }
  // endregion

  // region state handling
  const val DEFAULT_USER_CACHE_TIME_IN_MINUTES: Int = 5
  private const val LOG_TAG = "UserService"

  private var user: SVTUser? = null
  private var guardianApprovalState: GuardianApprovalState? = null
  /**
   * Epoch zero makes any cached user count as stale until setUser stamps a real time.
   */
  private var lastTimeUserWasFetched: Timestamp = Timestamp(0)

  /**
   * Exact state strings that mean the guardian flow still needs action. A null or unlisted state
   * does not match.
   */
  private val guardianApprovalActionRequiredStates: List<String> by lazy {
    listOf(
      "not-found",
      "age-needed",
      "needed",
      "pending",
    )
  }

  fun setUser(user: SVTUser?, guardianApprovalState: GuardianApprovalState) {
    Timber.tag(LOG_TAG).d("setUser : called with: %s", user)

    // serializeNulls makes the comparison cover null fields, and a null user serializes to "null",
    // so two nulls compare equal.
    val gson = GsonBuilder().serializeNulls().create()
    val toBeStored = gson.toJson(user, SVTUser::class.java)
    val current = gson.toJson(this.user, SVTUser::class.java)

    Timber.tag(LOG_TAG).d("setUser : toBeStored = $toBeStored : current = $current")

    turnOnSettingRefresh()

    // An event fires if either the serialized user or the approval state string changed. An
    // identical refetch only refreshes the timestamp.
    if (toBeStored != current || guardianApprovalState.state != this.guardianApprovalState?.state) {
      Timber.tag(LOG_TAG).d("setUser : USER CHANGED : fire event")

      // A sticky post keeps the last event so subscribers that register later still receive it.
      EventBus.getDefault().postSticky(
        SVTAuthUserChangedEvent(
          user,
          this.user,
          guardianApprovalState
        )
      )
    }

    // The stamp is updated even when nothing changed, which restarts the cache age.
    lastTimeUserWasFetched = Timestamp(System.currentTimeMillis())
    this.user = user
    this.guardianApprovalState = guardianApprovalState
  }

  /**
   * With minutes = 5 and a fetch at time t, the user counts as stale once now is past t + 300000
   * ms.
   */
  private fun isCachedUserOlderThan(minutes: Int): Boolean =
    Timestamp(System.currentTimeMillis()).after(Timestamp(lastTimeUserWasFetched.time + minutes * 60 * 1000))

  interface GetUserResult {
    fun onSuccess(user: SVTUser?, guardianApprovalState: GuardianApprovalState, isCached: Boolean)
    fun onFailure(error: SVTAuthError)
  }

  fun getUser(maximumAgeInMinutes: Int, ignoreCache: Boolean, callbackHandler: GetUserResult) {
    Timber
      .tag(LOG_TAG)
      .d("getUser(maximumAgeInMinutes: %s, ignoreCache: %s, callbackHandler: %s", maximumAgeInMinutes, ignoreCache, callbackHandler)
    Timber.tag(LOG_TAG).d("Current user = $user")

    // A missing token fails with USER_IS_NOT_LOGGED_IN before the cache is consulted, even if a
    // user is still cached.
    if (!TokenStorage.hasTokenPair) {
      Timber.tag(LOG_TAG).d("No token pair exists -> User is NOT logged in")

      callbackHandler.onFailure(SVTAuthError.USER_IS_NOT_LOGGED_IN)

      return
    }

    val shouldFetchNewUser = if (ignoreCache || user == null) {
      true
    } else {
      isCachedUserOlderThan(maximumAgeInMinutes)
    }

    if (shouldFetchNewUser) {
      Timber.tag(LOG_TAG).d("shouldFetchNewUser = true -> Fetching new User")

      // A fresh result is stored through setUser before the callback, so the event and the cache
      // are up to date when onSuccess runs with isCached false.
      UnoAuthCurrentUserService.getSelfAndGuardianApprovalState({ (user, guardianApprovalState) ->
          Timber.tag(LOG_TAG).d("Setting New User = $user")

          setUser(user, guardianApprovalState)
          callbackHandler.onSuccess(user, guardianApprovalState, false)
        },
        { error: SVTAuthError ->
          Timber.tag(LOG_TAG).e("Error fetching new User: $error")

          // Outdated terms are also reported to Sentry, and both branches pass the error on
          // unchanged.
          if (error == SVTAuthError.TOO_OLD_TERMS_VERSION) {
            SentryHelper.logEvent("tried to get user with outdated terms version", null, SentryLevel.ERROR)

            callbackHandler.onFailure(error)
          } else {
            callbackHandler.onFailure(error)
          }
        })
    } else {
      Timber.tag(LOG_TAG).d("shouldFetchNewUser = false -> Returning existing User")

      // user is non-null on this branch because a null user forces a fetch, so the fallbacks apply
      // only to unset fields.
      callbackHandler.onSuccess(
        user ?: SVTUser(),
        guardianApprovalState ?: GuardianApprovalState(),
        true
      )
    }
  }

  interface GetIsUserAdequateResult {
    fun onSuccess(user: SVTUser?, guardianApprovalState: GuardianApprovalState, isAdequate: Boolean)
    fun onFailure(error: SVTAuthError)
  }

  /**
   * A null or empty requiredOptions leaves the user adequate. Options other than the three
   * verification ones are ignored here. For example, if email and phone are both required but only
   * email is verified, the result is false.
   */
  fun checkIfUserIsAdequate(
    svtUser: SVTUser?,
    guardianApprovalState: GuardianApprovalState,
    requiredOptions: ArrayList<AuthOption>?,
    callbackHandler: GetIsUserAdequateResult
  ) {
    var isAdequate = true

    if (svtUser != null) {
      requiredOptions?.map {
        when (it) {
          AuthOption.REQUIRE_VERIFIED_EMAIL -> "email"
          AuthOption.REQUIRE_VERIFIED_PHONE -> "phone"
          AuthOption.REQUIRE_VERIFIED_GOOGLE -> "google"
          else -> null
        }?.let { getName ->
          isAdequate = isAdequate && checkIfAccountIsValidForType(svtUser, getName)
        }
      }

      callbackHandler.onSuccess(svtUser, guardianApprovalState, isAdequate)
    } else {
      // With no user supplied, the cached user is used if it is at most 5 minutes old, unless
      // IGNORE_CACHE forces a fetch. The method then calls itself again with the non-null user.
      getUser(
        DEFAULT_USER_CACHE_TIME_IN_MINUTES,
        requiredOptions?.contains(AuthOption.IGNORE_CACHE) ?: false,
        object : GetUserResult {
          override fun onSuccess(user: SVTUser?, guardianApprovalState: GuardianApprovalState, isCached: Boolean) {
            if (user == null) {
              callbackHandler.onSuccess(null, guardianApprovalState, false)
            } else {
              checkIfUserIsAdequate(user, guardianApprovalState, requiredOptions, callbackHandler)
            }
          }

          override fun onFailure(error: SVTAuthError) {
            // Not being logged in is logged at debug level as an expected outcome, and other
            // errors are logged as errors.
            if (error == SVTAuthError.USER_IS_NOT_LOGGED_IN) {
              Timber.tag(LOG_TAG).d("getUser resulted in failure: $error")
            } else {
              Timber.tag(LOG_TAG).e("getUser resulted in failure: $error")
            }

            callbackHandler.onFailure(error)
          }
        }
      )
    }
  }

  /**
   * True only when an account exists for the key and its verified flag is exactly true.
   */
  private fun checkIfAccountIsValidForType(svtUser: SVTUser?, accountTypeKey: String): Boolean =
    svtUser?.getAccountForKey(accountTypeKey)?.verified == true

  fun checkIfUserNeedsGuardianApproval(state: String?): Boolean {
    return guardianApprovalActionRequiredStates.contains(state)
  }

  /**
   * setUser may post a change event if a user was cached. Resetting the timestamp afterwards
   * overrides the stamp that setUser just set.
   */
  fun invalidateUser() {
    setUser(null, GuardianApprovalState())
    lastTimeUserWasFetched = Timestamp(0)
  }

  //endregion state handling
}
