/*
 * Shows the Facebook signup confirmation screen and reports the user's choices to the rest of the
 * auth flow as SignupFacebookResultEvent posts on the default EventBus. Signup goes ahead only
 * after the terms checkbox is ticked. The checkbox listener and the confirm button share the
 * mIsTermsAccepted flag. initializeUI binds the views after inflation in onCreateView and binds
 * them again on every onResume. The terms error text stays visible until the box is ticked again.
 */
package se.norsazo.duo.auth.view.fragments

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
import se.norsazo.duo.auth.events.SignupFacebookResultEvent
import timber.log.Timber

class SignupFacebookFragment : AuthFragmentBase() {

	companion object {

		private val LOG_TAG = SignupFacebookFragment::class.java.simpleName
	}

	private var mTermsErrorText: TextView? = null
	private var mTermsCheckBox: CheckBox? = null

	private var mIsTermsAccepted = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		Timber.tag(LOG_TAG).d("onCreate")

		// Each new fragment instance starts with the terms not accepted, so the confirm button is
		// refused until the checkbox is clicked.
		mIsTermsAccepted = false
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		SVTAuth.getInstance().viewManager.hideLoader()

		mMainView = inflater.inflate(R.layout.auth_fragment_signup_social, container, false)

		initializeUI()

		return mMainView
	}

	private fun initializeUI() {
		mMainView.findViewById<ImageButton>(R.id.frg_auth_signup_social_back_btn)?.let { backButton ->
			if (!backButton.hasOnClickListeners()) {
				backButton.setOnClickListener {
					EventBus.getDefault().post(
							SignupFacebookResultEvent(SignupFacebookResultEvent.Type.SHOULD_GO_BACK)
					)
				}
			}
		}

		mMainView.findViewById<Button>(R.id.frg_auth_signup_social_show_terms_btn)?.let { termsBtn ->
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				termsBtn.text = Html.fromHtml(getString(R.string.auth_signup_email_terms_button_text), Html.FROM_HTML_MODE_LEGACY)
			else
				termsBtn.text = Html.fromHtml(getString(R.string.auth_signup_email_terms_button_text))

			termsBtn.setOnClickListener {
				EventBus.getDefault().post(SignupFacebookResultEvent(SignupFacebookResultEvent.Type.SHOULD_SWITCH_TO_TERMS))
			}
		}

		mTermsCheckBox = mMainView.findViewById(R.id.frg_auth_signup_social_accept_terms_checkbox)
		mTermsCheckBox?.setOnClickListener {
			val box = it as? CheckBox
			// A null view or a non-CheckBox view counts as not accepted.
			mIsTermsAccepted = box?.isChecked ?: false

			// Unticking the box never brings the error back; it only reappears on the next refused
			// confirm.
			if (mTermsErrorText?.visibility == View.VISIBLE && mIsTermsAccepted) {
				mTermsErrorText?.visibility = View.GONE
			}
		}

		mMainView.findViewById<Button>(R.id.frg_auth_signup_social_confirm_button)?.let { confirmSignupButton ->
			confirmSignupButton.setOnClickListener {
				validateDataAndDoSignup()
			}
		}

		// This is bound after the checkbox listener, which is safe because that listener reads the
		// field only when clicked.
		mTermsErrorText = mMainView.findViewById(R.id.frg_auth_signup_social_terms_error_field)
	}

	private fun validateDataAndDoSignup() {
		// The decision uses the flag set by the checkbox listener, not the checkbox's current
		// state.
		if (mIsTermsAccepted) {
			Timber.tag(LOG_TAG).d("Terms are accepted, proceeding with signup")
			EventBus.getDefault().post(SignupFacebookResultEvent(SignupFacebookResultEvent.Type.SIGNUP))
		} else {
			Timber.tag(LOG_TAG).d("Terms NOT accepted")
			mTermsErrorText?.visibility = View.VISIBLE
		}
	}

	override fun onResume() {
		super.onResume()

		Timber.tag(LOG_TAG).d("onResume")

		initializeUI()
	}

	override fun onDestroy() {
		super.onDestroy()

		Timber.tag(LOG_TAG).d("onDestroy")

		mTermsErrorText = null
		mMainView = null
	}

	fun resetAcceptedTermsCheckBox() {
		mIsTermsAccepted = false
		// The checkbox must already have been bound by initializeUI, otherwise this throws.
		mTermsCheckBox!!.isChecked = false

		Timber.tag(LOG_TAG).d("Reset accepted terms checkbox")
	}
}
