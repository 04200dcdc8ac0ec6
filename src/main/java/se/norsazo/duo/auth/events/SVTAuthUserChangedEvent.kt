/*
 * Event carrying the new and previous user, either of which may be null, plus the guardian
 * approval state.
 */
package se.norsazo.duo.auth.events

import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

data class SVTAuthUserChangedEvent(val user: SVTUser?, val oldUser: SVTUser?, val guardianApprovalState: GuardianApprovalState)
