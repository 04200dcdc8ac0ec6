/*
 * Handles the terms step of a Google sign-up, posting a SignupGoogleResultEvent with a Type for
 * back, show terms and sign-up on the default EventBus. onCreateView hides SVTAuth's loader,
 * inflates the layout and runs initializeUI, which onResume runs again. Acceptance is kept in
 * mIsTermsAccepted: the checkbox listener sets it, validateDataAndDoSignup reads it, and onCreate
 * and resetAcceptedTermsCheckBox reset it. An error text appears when sign-up is tried without
 * acceptance and hides once the box is checked. Each view lookup is cast to a nullable type, so a
 * missing view skips its step.
 */
package se.norsazo.duo.auth.view.fragments

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.R
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.events.SignupGoogleResultEvent
import timber.log.Timber

class SignupGoogleFragment : AuthFragmentBase() {

    //region Private
    private var termsErrorText: TextView? = null
    /**
     * Unlike in SignupEmailFragment, onResume does not write this value back onto the checkbox.
     */
    private var mIsTermsAccepted = false
    private var mTermsCheckBox: CheckBox? = null
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag(LOG_TAG).d("onCreate")
        mIsTermsAccepted = false
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        SVTAuth.getInstance().viewManager.hideLoader()

        mMainView = inflater.inflate(R.layout.auth_fragment_signup_social, container, false)
        initializeUI()
        return mMainView
    }
    //endregion

    //region UI
    private fun initializeUI() {
        (mMainView.findViewById<View>(R.id.frg_auth_signup_social_back_btn) as ImageButton?)?.apply {
            // return@apply only avoids re-registering the back listener; the rest of initializeUI
            // still runs.
            if(this.hasOnClickListeners()) return@apply
            setOnClickListener {
                EventBus.getDefault().post(SignupGoogleResultEvent(SignupGoogleResultEvent.Type.SHOULD_GO_BACK))
            }
        }

        (mMainView.findViewById<View>(R.id.frg_auth_signup_social_show_terms_btn) as Button?)?.apply {
            // Local helper that renders the string resource's HTML, using the mode flag from API
            // 24 (N) on and the one-argument form before that.
            fun displayTermsButtonTextAsHtml() {
                text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(
                        getString(R.string.auth_signup_email_terms_button_text),
                        Html.FROM_HTML_MODE_LEGACY
                    )
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(getString(R.string.auth_signup_email_terms_button_text))
                }
            }

            displayTermsButtonTextAsHtml()

            setOnClickListener {
                EventBus.getDefault().post(SignupGoogleResultEvent(SignupGoogleResultEvent.Type.SHOULD_SWITCH_TO_TERMS))
            }
        }

        // Stored so resetAcceptedTermsCheckBox can uncheck the same widget later.
        mTermsCheckBox = mMainView.findViewById<View>(R.id.frg_auth_signup_social_accept_terms_checkbox) as CheckBox?
        mTermsCheckBox?.apply {
            setOnClickListener { view ->
                var checkBox: CheckBox? = null
                // A click from any view that is not a CheckBox counts as not accepted.
                if(view is CheckBox) checkBox = view
                mIsTermsAccepted = checkBox?.isChecked ?: false // Save the checked state of the checkbox

                // termsErrorText is assigned at the end of initializeUI; if the view is missing,
                // this block does nothing.
                termsErrorText?.apply {
                    if (this.visibility == View.VISIBLE) {
                        // Hide error message only if terms are accepted
                        if (mIsTermsAccepted) {
                            // Unchecking leaves the error as it is; only a submit without
                            // acceptance shows it.
                            this.visibility = View.GONE
                        }
                    }
                }
            }
        }

        (mMainView.findViewById<View>(R.id.frg_auth_signup_social_confirm_button) as Button?)?.apply {
            setOnClickListener { validateDataAndDoSignup() }
        }

        // Assigned after the listeners that use it are registered; they read it only when clicked.
        termsErrorText = mMainView.findViewById(R.id.frg_auth_signup_social_terms_error_field)
    }
    //endregion

    //region Actions
    private fun validateDataAndDoSignup() {
        // The sign-up event carries no data, and acceptance is the only check before posting it.
        if (mIsTermsAccepted) {
            Timber.tag(LOG_TAG).d("Terms are accepted, proceeding with signup")
            EventBus.getDefault().post(SignupGoogleResultEvent(SignupGoogleResultEvent.Type.SIGNUP))
        } else {
            Timber.tag(LOG_TAG).d("Terms NOT accepted")
            termsErrorText?.apply {
                this.visibility = View.VISIBLE
            }
        }
    }
    //endregion

    //region Lifecycle
    override fun onResume() {
        super.onResume()
        Timber.tag(LOG_TAG).d("onResume")
        // Each resume replaces the listeners with new ones holding the same behaviour.
        initializeUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.tag(LOG_TAG).d("onDestroy")
        termsErrorText = null
        mMainView = null
    }

    fun resetAcceptedTermsCheckBox() {
        mIsTermsAccepted = false
        // !! requires initializeUI to have run, since that is where mTermsCheckBox is set.
        mTermsCheckBox!!.isChecked = false
        Timber.tag(LOG_TAG).d("Reset accepted terms checkbox")
    }
    //endregion

    companion object {
        /**
         * The class's simple name serves as the Timber tag for every log line here.
         */
        private val LOG_TAG = SignupGoogleFragment::class.java.simpleName
    }
}
