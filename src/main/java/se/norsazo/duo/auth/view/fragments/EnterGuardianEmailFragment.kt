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
import se.norsazo.duo.auth.events.EnterGuardianEmailEvent
import se.norsazo.duo.auth.view.customviews.form.AuthFormComponentEmail

/**
 * This fragment is responsible for presenting
 * the guardian email input.
 */
class EnterGuardianEmailFragment : AuthFragmentBase() {

    //region Variables
    private var userEmail: String? = null
    /**
     * Set from the arguments in onCreate and used only to prefill the input.
     */
    private var guardianEmail: String? = null
    //endregion

    //region Lifecycle methods
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Hide loader if needed
        SVTAuth.getInstance().viewManager.hideLoader()

        // Get a reference to the main view
        mMainView = inflater.inflate(R.layout.auth_fragment_enter_guardian_email, container, false)

        // Initialize UI components and listeners
        initializeUI()

        return mMainView
    }

    /**
     * Arguments are read here because onCreate runs before onCreateView, so initializeUI sees the
     * saved email.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Get user and guardian email address, if present
        guardianEmail = arguments?.get("guardianEmail")?.toString()
        // userEmail is stored, but only guardianEmail is written into the input.
        userEmail = arguments?.get("userEmail")?.toString()
    }
    //endregion

    //region Private
    private fun initializeUI() {

        // Get an internal reference
        val continueButton = mMainView.findViewById<Button>(R.id.frg_auth_enter_guardian_email_continue)!!
        val cancelButton = mMainView.findViewById<TextView>(R.id.frg_auth_enter_guardian_email_cancel)!!
        // The raw text is posted without checks, so an empty string can be sent as the email.
        val emailInput = mMainView.findViewById<AuthFormComponentEmail>(R.id.frg_auth_enter_guardian_email_input)!!

        // -- Check to see if we have button click listeners
        if (!continueButton.hasOnClickListeners()) {
            // Add the button click listener
            continueButton.setOnClickListener {
                // Get the entered email address
                val emailAddress = emailInput.text.toString()

                // Post the entered email
                EventBus.getDefault().post(EnterGuardianEmailEvent.EmailProvided(emailAddress))
            }
        }

        // Checked so that a reused view keeps a single cancel handler.
        if (!cancelButton.hasOnClickListeners()) {
            cancelButton.setOnClickListener {
                // Post the result
                EventBus.getDefault().post(EnterGuardianEmailEvent.Cancel)
            }
        }

        // Add the saved guardian email
        guardianEmail?.let { emailInput.setText(it) }
    }
    //endregion

    //region Overrides
    override fun onDestroy() {
        // Clearing the view reference keeps the destroyed fragment from holding its view tree.
        mMainView = null
        super.onDestroy()
    }
    //endregion
}
