/*
 * Collects an email and acceptance of the terms for email sign-up, posting SignupEmailResultEvent
 * instances on the default EventBus for back, show terms, switch to login and submit. Acceptance
 * lives in mIsTermsAccepted, which the checkbox listener updates and validateData reads. It is
 * reset in onCreate and by resetAcceptedTermsCheckBox, and onResume copies it back onto the
 * checkbox after re-running initializeUI. A terms error view appears when a submit lacks
 * acceptance and hides again once the box is checked.
 */
package se.norsazo.duo.auth.view.fragments

import android.annotation.SuppressLint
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
import se.norsazo.duo.auth.events.SignupEmailResultEvent
import se.norsazo.duo.auth.view.customviews.form.AuthFormComponentEmail
import timber.log.Timber

class SignupEmailFragment : AuthFragmentBase() {

    private var mEmailField: AuthFormComponentEmail? = null
    /**
     * Assigned at the end of initializeUI; the checkbox listener reads it with !!, which works
     * only because clicks arrive after initializeUI has finished.
     */
    private var mTermsError: TextView? = null
    /**
     * Kept apart from the checkbox so onResume can write the remembered value back onto the
     * widget.
     */
    private var mIsTermsAccepted = false
    private var mTermsCheckBox: CheckBox? = null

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
        mMainView = inflater.inflate(R.layout.auth_fragment_signup_email, container, false)
        initializeUI()
        return mMainView
    }
    //endregion

    //region UI
    private fun initializeUI() {
        (mMainView.findViewById<View>(R.id.frg_auth_signup_back_btn) as ImageButton).apply {
            // return@apply skips only adding the back listener again, so the rest of initializeUI
            // still runs on every call.
            if(this.hasOnClickListeners()) return@apply
            setOnClickListener {
                EventBus.getDefault().post(SignupEmailResultEvent("ShouldGoBack", null))
            }
        }

        mEmailField = mMainView.findViewById(R.id.frg_auth_signup_email_email_field)

        (mMainView.findViewById<View>(R.id.frg_auth_signup_email_show_terms_btn) as Button).apply {
            text = Html.fromHtml(getString(R.string.auth_signup_email_terms_button_text))
            setOnClickListener {
                // The terms event carries the current email text with it.
                EventBus.getDefault().post(SignupEmailResultEvent("ShouldSwitchToTermsAndConditions", mEmailField!!.getText()))
            }
        }

        (mMainView.findViewById<View>(R.id.frg_auth_signup_email_accept_terms_checkbox) as CheckBox).apply {
            mTermsCheckBox = this
            setOnClickListener{ view ->
                mIsTermsAccepted = (view as CheckBox).isChecked // Save the checked state of the checkbox
                // Unchecking never shows the error again; only a failed submit does.
                if (mTermsError!!.visibility == View.VISIBLE) {
                    // Hide error message only if terms are accepted
                    if (mIsTermsAccepted) {
                        mTermsError!!.visibility = View.GONE
                    }
                }
            }
        }

        (mMainView.findViewById<View>(R.id.frg_auth_signup_email_confirm_button) as Button).apply {
            setOnClickListener { validateData() }
        }

        (mMainView.findViewById<View>(R.id.frg_auth_signup_email_switch_login_button) as Button).apply {
            text = Html.fromHtml(getString(R.string.auth_signup_button_switch_to_login))
            setOnClickListener{
                EventBus.getDefault().post(SignupEmailResultEvent("ShouldSwitchToLogin", null))
            }
        }

        mTermsError = mMainView.findViewById(R.id.frg_auth_signup_email_terms_error_field)
    }
    //endregion

    //region Actions
    private fun validateData() {
        var isValidated = true

        // When the field is null the email check is skipped entirely.
        if(mEmailField != null) {
            if (!mEmailField!!.validate()) isValidated = false
        }
        // Both checks run before deciding, so email and terms errors can show together.
        if (!mIsTermsAccepted) {
            mTermsError!!.visibility = View.VISIBLE
            isValidated = false
        }

        if (isValidated) {
            Timber.tag(LOG_TAG).d("VALID signup form")
            EventBus.getDefault().post(SignupEmailResultEvent("EmailSignup", mEmailField!!.getText()))
        }
    }
    //endregion

    //region Lifecycle
    override fun onResume() {
        super.onResume()
        Timber.tag(LOG_TAG).d("onResume")
        initializeUI()
        // mTermsCheckBox was set by the initializeUI call just above, so the saved acceptance is
        // restored onto the fresh listener's checkbox.
        mTermsCheckBox!!.isChecked = mIsTermsAccepted
    }

    override fun onDestroy() {
        Timber.tag(LOG_TAG).d("onDestroy")
        super.onDestroy()
        mEmailField = null
        mTermsError = null
        mMainView = null
    }

    /**
     * Requires that initializeUI has already run, since mTermsCheckBox is dereferenced with !!;
     * clears both the stored flag and the visible check.
     */
    fun resetAcceptedTermsCheckBox() {
        mIsTermsAccepted = false
        mTermsCheckBox!!.isChecked = false
        Timber.tag(LOG_TAG).d("Reset accepted terms checkbox")
    }
    //endregion

    //region Public static
    companion object {
        private const val LOG_TAG = "SignupEmailFragment"
    }
    //endregion
}
