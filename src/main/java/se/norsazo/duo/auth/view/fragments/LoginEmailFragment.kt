/*
 * Shows the email login screen and reports each user action as a LoginEmailResultEvent on the
 * default EventBus, not through direct calls to a host. onCreateView inflates the layout into
 * mMainView and wires it in initializeUI, and onResume runs initializeUI again. A non-blank email
 * passed under ARG_EMAIL_HINT turns on a top error banner. The confirm button posts the field's
 * text only after the email component's validate() passes, and onDestroy drops the stored view
 * references.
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
import android.widget.ImageButton
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.R
import se.norsazo.duo.auth.events.LoginEmailResultEvent
import se.norsazo.duo.auth.view.customviews.form.AuthFormComponentEmail

class LoginEmailFragment : AuthFragmentBase() {

    /**
     * Set by initializeUI, read on submit by validateAndSubmitData, and cleared in onDestroy.
     */
    private var mEmailField: AuthFormComponentEmail? = null

    //region Public static
    companion object {
        /**
         * Argument key for the email named in the top error banner; a missing or blank value hides
         * the banner.
         */
        const val ARG_EMAIL_HINT = "emailHint"
    }
    //endregion

    //region Private
    private val emailHint : String?
        get() {
            // Missing arguments, a missing key or blank text such as "  " all give null, so
            // callers only ever see a non-blank email.
            arguments?.getString(ARG_EMAIL_HINT)?.let {
                return if(it.isNotBlank()) it else null
            } ?: return null
        }
    //endregion

    //region Lifecycle
    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mMainView = inflater.inflate(R.layout.auth_fragment_login_email, container, false)
        initializeUI()
        return mMainView
    }
    //endregion

    //region UI
    private fun initializeUI() {
        (mMainView.findViewById<View>(R.id.frg_auth_login_email_back_btn)!! as ImageButton).apply {
            // This plain return leaves initializeUI itself, not just apply, so once the listener
            // exists (for example when onResume re-runs it), none of the steps below run again.
            if(this.hasOnClickListeners()) return

            setOnClickListener {
                // Back navigation carries no data, hence the null second argument.
                EventBus.getDefault().post(LoginEmailResultEvent("ShouldGoBack", null))
            }
        }

        (mMainView.findViewById<View>(R.id.frg_auth_login_email_top_error)!! as TextView?)?.apply {
            emailHint?.let {
                text = getString(R.string.auth_form_email_error_must_be_verified, it)
                visibility = View.VISIBLE
            } ?: run {
                visibility = View.GONE
                text = ""
            }
        }

        mEmailField = mMainView.findViewById(R.id.frg_auth_login_email_email_field)

        (mMainView.findViewById<View>(R.id.frg_auth_login_email_confirm_button)!! as Button?)?.apply {
            setOnClickListener {
                validateAndSubmitData()
            }
        }

        mMainView.findViewById<Button>(R.id.frg_auth_login_email_switch_signup_button)!!.apply {
            // Applies the HTML markup of the string resource to the button text before the click
            // listener is attached.
            displaySignupButtonTextAsHtml(this)

            setOnClickListener {
                EventBus.getDefault().post(LoginEmailResultEvent("ShouldSwitchToSignup", null))
            }
        }
    }

    /**
     * Html.fromHtml needs a mode flag from API 24 (N) on, while older releases only have the
     * one-argument form, so both branches render the same markup.
     */
    private fun displaySignupButtonTextAsHtml(button: Button?) {
        button?.apply {
            text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(getString(R.string.auth_login_email_switch_to_signup_btn), Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(getString(R.string.auth_login_email_switch_to_signup_btn))
            }
        }
    }

    //endregion

    //region Actions
    private fun validateAndSubmitData() {
        mEmailField?.apply {
            // When validate() fails, nothing is posted.
            if (this.validate()) {
                EventBus.getDefault().post(LoginEmailResultEvent("EmailSignup", this.getText()))
            }
        }
    }
    //endregion

    //region Lifecycle
    override fun onResume() {
        super.onResume()
        // Runs the wiring again on resume; see the early return in initializeUI.
        initializeUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The references are dropped after super.onDestroy so the fragment holds no views past
        // this point.
        mEmailField = null
        mMainView = null
    }
    //endregion

}
