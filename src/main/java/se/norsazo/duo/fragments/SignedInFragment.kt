/*
 * Shows the signed-in profile view: a sign-out button and the user's email. The email is read from
 * the SVTAuth singleton both by a one-time user fetch and by a user-change listener that stays
 * registered from the first onCreateView until onDestroy. Sign-out goes through SVTAuth while the
 * parent ProfileFragment shows a spinner.
 */
package se.norsazo.duo.fragments

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import se.norsazo.duo.R
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.auth.services.serviceresources.SVTUserAccount
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

class SignedInFragment : ProfileFragment(), View.OnClickListener {
    /**
     * Kept so the same listener can be removed in onDestroy. The null check stops a second
     * registration when the view is created again.
     */
    private var mListener: SVTAuth.UserChangeListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mListener = null
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_profile_signed_in, container, false)
        // Cast with as?, so a missing view, or one of another type, leaves signOutButton null and
        // the button setup is skipped.
        val signOutButton = mMainView?.findViewById<View>(R.id.frg_profile_signed_in_button_sign_out) as? TextView
        // The string resource is parsed as HTML, so any markup in it is rendered in the button
        // text.
        signOutButton?.text = Html.fromHtml(getString(R.string.profile_sign_out_btn))
        signOutButton?.setOnClickListener(this)

        //Override listener so we can get the updated email if already logged in
        if (mListener == null) {
            mListener = SVTAuth.UserChangeListener { user, user2, state ->
                extractEmail(user)
            }
            SVTAuth.getInstance().addUserStateChangeListener(mListener)
        }
        // Also fetches the current user directly, so the email is filled in without waiting for a
        // user change. A failure leaves the field as it is.
        SVTAuth.getInstance().getUser(null, object : SVTAuth.AuthUserResult {
            override fun onSuccess(svtUser: SVTUser, guardianApprovalState: GuardianApprovalState, isAdequate: Boolean) {
                extractEmail(svtUser)

            }

            override fun onFailure(error: SVTAuthError) {

            }
        })

        return mMainView
    }

    /**
     * Does nothing for a null user or a user without an "email" account. mMainView must already be
     * inflated, or the !! throws.
     */
    private fun extractEmail(svtUser: SVTUser?) {
        if (svtUser != null) {
            val emailTextView = mMainView!!.findViewById<View>(R.id.frg_profile_signed_in_email) as TextView
            val emailAcc: SVTUserAccount? = svtUser.getAccountForKey("email")
            if (emailAcc != null) {
                emailTextView.text = emailAcc.value
            }
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.frg_profile_signed_in_button_sign_out) {
            // Disabled so that repeated taps cannot start another logout.
            view.isClickable = false
            (getParentFragment() as ProfileFragment?)!!.showPreLoaderSpinner()
            SVTAuth.getInstance().logout(object : SVTAuth.LogoutResultListener {
                // Both outcomes only hide the spinner. The parent is read again at callback time,
                // so the result is null if this fragment has been detached since.
                override fun success() {
                    val parentFragment = parentFragment as ProfileFragment?
                    parentFragment?.hidePreLoaderSpinner()
                }

                override fun failure(error: SVTAuthError) {
                    val parentFragment = parentFragment as ProfileFragment?
                    parentFragment?.hidePreLoaderSpinner()
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener added in onCreateView and clears it, so the singleton stops
        // calling back into this destroyed fragment.
        if (mListener != null) {
            SVTAuth.getInstance().removeUserStateChangeListener(mListener)
            mListener = null
        }
    }
}
