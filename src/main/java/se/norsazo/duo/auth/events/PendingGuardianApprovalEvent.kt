/*
 * Pending approval screen actions: finish, change the guardian email, or resend it.
 */
package se.norsazo.duo.auth.events

sealed class PendingGuardianApprovalEvent {
    object Done : PendingGuardianApprovalEvent()
    object ChangeEmail : PendingGuardianApprovalEvent()
    object SendEmailAgain : PendingGuardianApprovalEvent()
}
