/*
 * Polls the current user and the guardian approval state on a main-looper handler, every 30
 * seconds, while approval is pending. Each poll stores the result through UserService. A new poll
 * is scheduled only while the state still needs approval, or after any failure other than a
 * logged-out user.
 */
package se.norsazo.duo.helpers

import android.os.Handler
import android.os.Looper
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.UnoAuthCurrentUserService
import se.norsazo.duo.auth.services.UserService
import timber.log.Timber

/**
 * Follows a guardian approval that is still open: fetches the user and the approval state now
 * and then, so that the user-changed event fires once the guardian has answered.
 */
object GuardianApprovalHelper {
    private const val LOG_TAG = "GuardianApprovalHelper"
    private const val POLL_INTERVAL_MS = 30_000L
    private val handler = Handler(Looper.getMainLooper())
    private val poll = Runnable { fetchState() }

    /** Starts polling (once); it stops when the state no longer asks for an action. */
    fun startStatePolling() {
        // Removing any pending poll first keeps at most one scheduled, so repeated calls restart
        // the 30-second wait instead of stacking polls.
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, POLL_INTERVAL_MS)
    }

    private fun fetchState() {
        UnoAuthCurrentUserService.getSelfAndGuardianApprovalState({ (user, state) ->
            UserService.setUser(user, state)
            // When checkIfUserNeedsGuardianApproval is false, nothing is rescheduled and the
            // polling chain ends here.
            if (UserService.checkIfUserNeedsGuardianApproval(state.state)) startStatePolling()
        }, { error ->
            Timber.tag(LOG_TAG).e("guardian approval state poll failed: %s", error)
            // A logged-out user ends the polling; any other error is retried after another full
            // interval.
            if (error != SVTAuthError.USER_IS_NOT_LOGGED_IN) startStatePolling()
        })
    }
}
