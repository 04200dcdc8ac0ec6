/*
 * Drives the guardian approval screens: it starts at the age gate, shows the guardian email or
 * pending approval page when asked, and turns EventBus events from those pages into listener
 * calls. Each show method first calls addEventBus if the SDK lifecycle has started. It then
 * records the fragment it builds so errors can reach it, and hands the page to the view manager.
 * Every listener call passes this coordinator, the user and the approval state given at
 * construction. The listener therefore chooses the next screen, and this class never moves between
 * screens by itself.
 */
package se.norsazo.duo.auth.coordinators

import android.os.Bundle

import org.greenrobot.eventbus.Subscribe

import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.events.AuthAgeGateEvent
import se.norsazo.duo.auth.events.EnterGuardianEmailEvent
import se.norsazo.duo.auth.events.PendingGuardianApprovalEvent
import se.norsazo.duo.auth.interfaces.IGuardianApprovalCoordinatorListener
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.auth.view.AuthViewTransition
import se.norsazo.duo.auth.view.fragments.AgeGateFragment
import se.norsazo.duo.auth.view.fragments.AuthFragmentBase
import se.norsazo.duo.auth.view.fragments.EnterGuardianEmailFragment
import se.norsazo.duo.auth.view.fragments.PendingGuardianApprovalFragment
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

class GuardianApprovalCoordinator(private val guardianApprovalCoordinatorListener: IGuardianApprovalCoordinatorListener,
    private val user: SVTUser?,
    private val guardianApprovalState: GuardianApprovalState) : CoordinatorBase(), ICoordinator {

    /**
     * Set by each show method. Errors go only to the page shown last, and before the first show
     * call handleError does nothing.
     */
    private var currentlyProcessedFragment: AuthFragmentBase? = null

    override fun start() {
        showAgeGateScreen()
    }

    private fun showAgeGateScreen() {
        // The same check runs in every show method, so addEventBus may be called more than once
        // during one flow.
        if (SVTAuth.getInstance().lifeCycleStarted) {
            addEventBus()
        }

        val fragment = AgeGateFragment()
        currentlyProcessedFragment = fragment
        // The age gate passes 4 with a FLIP transition, while both later screens pass 3 with MOVE.
        // The tag is the fragment's class name.
        SVTAuth.getInstance().viewManager.showPage(fragment, 4, AuthViewTransition.FLIP,
            "AgeGateFragment")
    }

    fun showEnterGuardianEmailScreen() {
        if (SVTAuth.getInstance().lifeCycleStarted) {
            addEventBus()
        }

        val fragment = EnterGuardianEmailFragment()
        val bundle = Bundle()
        // Both emails are read from the approval state when the screen is shown, so the fragment
        // sees the values current at that moment.
        bundle.putString("userEmail", guardianApprovalState.userEmail)
        bundle.putString("guardianEmail", guardianApprovalState.guardianEmail)
        fragment.arguments = bundle
        currentlyProcessedFragment = fragment
        SVTAuth.getInstance().viewManager.showPage(fragment, 3, AuthViewTransition.MOVE,
            "EnterGuardianEmailFragment")
    }

    fun showPendingGuardianApprovalScreen() {
        if (SVTAuth.getInstance().lifeCycleStarted) {
            addEventBus()
        }

        val fragment = PendingGuardianApprovalFragment()
        val bundle = Bundle()
        // Only the user email is passed here. Unlike the entry screen, this bundle has no
        // guardianEmail key.
        bundle.putString("userEmail", guardianApprovalState.userEmail)
        fragment.arguments = bundle
        currentlyProcessedFragment = fragment
        SVTAuth.getInstance().viewManager.showPage(fragment, 3, AuthViewTransition.MOVE,
            "PendingGuardianApprovalFragment")
    }

    fun handleError(error: SVTAuthError) {
        // The safe call makes errors that arrive before any screen is shown a no-op.
        currentlyProcessedFragment?.handleError(error)
    }

    @Subscribe
    fun onAgeEntered(e: AuthAgeGateEvent) {
        // BIRTH_YEAR_PROVIDED is a data class and needs an is check to read birthYear. CANCEL is a
        // singleton object and is matched by equality.
        when (e) {
            is AuthAgeGateEvent.BIRTH_YEAR_PROVIDED -> guardianApprovalCoordinatorListener.onAgeEntered(this, user,
                e.birthYear, guardianApprovalState)
            AuthAgeGateEvent.CANCEL -> guardianApprovalCoordinatorListener.cancel(this, user, guardianApprovalState)
        }
    }

    @Subscribe
    fun onGuardianMailEntered(e: EnterGuardianEmailEvent) {
        when (e) {
            is EnterGuardianEmailEvent.EmailProvided -> guardianApprovalCoordinatorListener.onGuardianEmailEntered(this,
                user, e.email, guardianApprovalState)
            // Cancel from either input screen goes to the same listener cancel call, so the
            // listener cannot tell which screen was cancelled.
            EnterGuardianEmailEvent.Cancel -> guardianApprovalCoordinatorListener.cancel(this, user, guardianApprovalState)
        }
    }

    @Subscribe
    fun onPendingGuardianEmailAction(e: PendingGuardianApprovalEvent) {
        when (e) {
            PendingGuardianApprovalEvent.ChangeEmail -> guardianApprovalCoordinatorListener.onChangeEmail(this, user, guardianApprovalState)
            // Done ends the flow through complete. The other two actions leave the next step to
            // the listener.
            PendingGuardianApprovalEvent.Done -> guardianApprovalCoordinatorListener.complete(this, user, guardianApprovalState)
            PendingGuardianApprovalEvent.SendEmailAgain -> guardianApprovalCoordinatorListener.onSendEmailAgain(this, user, guardianApprovalState)
        }
    }
}
