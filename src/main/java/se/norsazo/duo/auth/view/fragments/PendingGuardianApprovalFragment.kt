/*
 * Shows which email address is waiting for guardian approval and reports each of its three buttons
 * as a PendingGuardianApprovalEvent on the default EventBus. onCreate reads the email from the
 * arguments before onCreateView runs. onCreateView hides the shared loader through SVTAuth's view
 * manager, inflates the layout and wires the buttons once. onDestroy clears mMainView before
 * calling super.
 */
package se.norsazo.duo.auth.view.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.R
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.events.PendingGuardianApprovalEvent

class PendingGuardianApprovalFragment: AuthFragmentBase() {
    private var email: String? = null

    //region Lifecycle
    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        SVTAuth.getInstance().viewManager.hideLoader()
        mMainView = inflater.inflate(R.layout.auth_fragment_guardian_approval_confirmation , container, false)
        initializeUI()
        return mMainView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // toString() on a nullable value returns the text "null", so missing arguments or a
        // missing "userEmail" key put that text on screen instead of leaving the field null.
        email = arguments?.get("userEmail").toString()
    }
    //endregion

    //region UI
    private fun initializeUI() {
        // The email was set in onCreate, which runs before onCreateView.
        mMainView.findViewById<TextView>(R.id.frg_auth_pending_guardian_approval_email)!!.text = email
        mMainView.findViewById<Button>(R.id.frg_auth_pending_guardian_approval_continue_button)!!.setOnClickListener {
            EventBus.getDefault().post(PendingGuardianApprovalEvent.Done)
        }
        mMainView.findViewById<TextView>(R.id.frg_auth_pending_guardian_approval_change_email_button)!!.setOnClickListener {
            EventBus.getDefault().post(PendingGuardianApprovalEvent.ChangeEmail)
        }
        mMainView.findViewById<TextView>(R.id.frg_auth_pending_guardian_approval_send_email_again_button)!!.setOnClickListener {
            EventBus.getDefault().post(PendingGuardianApprovalEvent.SendEmailAgain)
        }
    }
    //endregion

    //region Lifecycle
    override fun onDestroy() {
        mMainView = null
        super.onDestroy()
    }
    //endregion
}
