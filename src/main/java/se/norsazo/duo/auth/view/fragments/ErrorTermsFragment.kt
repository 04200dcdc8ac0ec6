/*
 * Shows an error page for terms, whose button labels and posted events depend on the screen
 * context it was opened from. The context is stored as a serializable argument and read back on
 * each access, so it survives the fragment being rebuilt. The layout is inflated in onCreateView,
 * but the buttons are set up in onResume, so labels and listeners are applied again every time the
 * fragment resumes. Button clicks post TermsErrorResultEvent values on the default EventBus
 * instead of calling anything directly.
 */
package se.norsazo.duo.auth.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import org.greenrobot.eventbus.EventBus

import se.norsazo.duo.R
import se.norsazo.duo.auth.events.TermsErrorResultEvent

import timber.log.Timber

class ErrorTermsFragment() : AuthFragmentBase() {

    // Kept in the arguments, so that Android can build the page anew when it restores the screen.
    constructor(viewContext: ViewContext) : this() {
        arguments = Bundle().apply { putSerializable(VIEW_CONTEXT, viewContext) }
    }

    /**
     * Needs arguments holding this key: requireArguments throws when no arguments were set, and
     * the cast fails when the entry is missing.
     */
    private val viewContext: ViewContext
        get() = requireArguments().getSerializable(VIEW_CONTEXT) as ViewContext

    companion object {
        private const val LOG_TAG = "ErrorTermsFragment"
        private const val VIEW_CONTEXT = "viewContext"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mMainView = inflater.inflate(R.layout.fragment_terms_error, container, false)
        return mMainView
    }

    private fun initializeUI() {

        val primaryActionbutton = mMainView.findViewById<Button>(R.id.frg_terms_error_primary_action_button)!!
        val secondaryActionbutton =
            mMainView.findViewById<Button>(R.id.frg_terms_error_secondary_action_button)!!
        val secondaryButtonInfoText = mMainView.findViewById<TextView>(
            R.id.frg_terms_error_secondary_button_info_text)!!

        // Both buttons are shown whatever the context, including contexts that set no labels or
        // listeners.
        primaryActionbutton.visibility = View.VISIBLE
        secondaryActionbutton.visibility = View.VISIBLE

        when (viewContext) {
            ViewContext.APP_LAUNCH -> {
                primaryActionbutton.text = getText(R.string.uno_terms_error_retry_button_text)
                secondaryActionbutton.text = getText(R.string.uno_terms_error_continue_button_text)
                setFieldAsHTML(R.id.frg_terms_error_secondary_action_button)
                // Only the app-launch case shows the info text under the secondary button.
                secondaryButtonInfoText.visibility = View.VISIBLE

                // Set again on each resume; setOnClickListener replaces the previous listener, so
                // listeners do not pile up.
                primaryActionbutton.setOnClickListener {
                    EventBus.getDefault().post(TermsErrorResultEvent.RETRY)
                }
                secondaryActionbutton.setOnClickListener {
                    EventBus.getDefault().post(TermsErrorResultEvent.CONTINUE)
                }
            }
            ViewContext.LOGIN -> {
                primaryActionbutton.text = getText(R.string.uno_terms_error_retry_button_text)
                secondaryActionbutton.text = getText(R.string.uno_terms_error_logout_button_text)
                setFieldAsHTML(R.id.frg_terms_error_secondary_action_button)

                primaryActionbutton.setOnClickListener {
                    EventBus.getDefault().post(TermsErrorResultEvent.RETRY)
                }
                secondaryActionbutton.setOnClickListener {
                    // The button labelled for logout posts ABORT.
                    EventBus.getDefault().post(TermsErrorResultEvent.ABORT)
                }
            }
            // Only logs a warning, and no labels or listeners are set for these contexts.
            ViewContext.SETTINGS, ViewContext.SIGNUP -> {
                // Signup and Setting views are handled by UnoTermsFragment.kt
                Timber.tag(LOG_TAG).w("Settings and Signup context should be handled by UnoTermsFragment")
            }
            else -> {

            }

        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the buttons match the stored context whenever the fragment
        // returns.
        initializeUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        mMainView = null
    }
}
