package se.norsazo.duo.auth.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import org.greenrobot.eventbus.EventBus

import se.norsazo.duo.R
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.events.AuthAgeGateEvent
import se.norsazo.duo.auth.view.customviews.form.AuthFormComponentNumber
import se.norsazo.duo.helpers.overlay.OverlayManager

/**
 * This fragment is responsible for presenting
 * the age gate.
 */
class AgeGateFragment : AuthFragmentBase() {

    //region Lifecycle methods
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Hide loader if needed
        SVTAuth.getInstance().viewManager.hideLoader()

        // Get a reference to the main view
        mMainView = inflater.inflate(R.layout.auth_fragment_age_gate, container, false)

        // Initialize UI components and listeners
        initializeUI()

        return mMainView
    }
    //endregion

    //region Private
    private fun initializeUI() {
        // -- Check to see if we have button click listeners
        if (!mMainView.findViewById<Button>(R.id.frg_auth_age_gate_proceed)!!.hasOnClickListeners()) {
            // Add the button click listener
            mMainView.findViewById<Button>(R.id.frg_auth_age_gate_proceed)!!.setOnClickListener {
                // Validation runs first; the confirm dialog only opens when the input component
                // accepts the value.
                validateInput()
            }
        }

        if (!mMainView.findViewById<TextView>(R.id.frg_auth_age_gate_cancel)!!.hasOnClickListeners()) {
            mMainView.findViewById<TextView>(R.id.frg_auth_age_gate_cancel)!!.setOnClickListener {
                // Post a cancel event
                EventBus.getDefault().post(AuthAgeGateEvent.CANCEL)
            }
        }
    }

    private fun validateInput() {
        // Check the input view
        if (mMainView.findViewById<AuthFormComponentNumber>(R.id.frg_auth_age_gate_input)!!.validate()) {
            // This is a valid birth year, show the input dialog
            showConfirmDialog()
        }
    }

    private fun showConfirmDialog() {
        // Get the birth year
        val birthYear = mMainView.findViewById<AuthFormComponentNumber>(R.id.frg_auth_age_gate_input)!!.text.toString().toIntOrNull()

        // Confirm the input
        val title = getString(R.string.guardian_approval_is_the_year_correct)
        // If the text does not parse, birthYear is null and the message is formatted with that
        // null.
        val message = getString(R.string.guardian_approval_you_entered_birth_year, birthYear)
        val positiveText = getString(R.string.guardian_approval_yes_continue)
        val negativeText = getString(R.string.guardian_approval_change)

        // Compile the meta data bundle
        val metaData = Bundle().apply {
            // These bundle keys are what the "verify" overlay reads for its title, message and
            // buttons.
            putString("title", title)
            putString("message", message)
            putString("approveButton", positiveText)
            putString("declineButton", negativeText)
        }

        // Show the overlay
        OverlayManager.getInstance().show("verify", { response, _ ->
            // Which button was pressed?
            if (response == OverlayManager.ResponseType.POSITIVE) {
                // Confirm the age
                confirmEnteredAge()
            } else {
                // Dismiss, go back
                OverlayManager.getInstance().dismiss("verify")
            }
        }, metaData)
    }

    /**
     * The year is read again here rather than reused, so an edit made while the dialog is open is
     * what gets posted.
     */
    private fun confirmEnteredAge() {
        // Get the birth year
        val birthYear = mMainView.findViewById<AuthFormComponentNumber>(R.id.frg_auth_age_gate_input)!!.text.toString().toIntOrNull()

        // Post our age gate result
        if (birthYear != null) {
            // An unparsable year posts nothing, and the overlay is not dismissed on this path.
            EventBus.getDefault().post(AuthAgeGateEvent.BIRTH_YEAR_PROVIDED(birthYear))
        }
    }
    //endregion

    //region Overrides
    override fun onDestroy() {
        // The view reference is cleared before super.onDestroy, so no code may touch mMainView
        // after this point.
        mMainView = null
        super.onDestroy()
    }
    //endregion
}
