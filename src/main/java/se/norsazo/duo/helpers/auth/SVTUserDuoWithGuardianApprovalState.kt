/*
 * Pairs a converted user with the guardian approval state for Gson output.
 */
package se.norsazo.duo.helpers.auth

data class SVTUserDuoWithGuardianApprovalState(val svtUserDuo: SVTUserDuo? = null, val guardianApprovalState: String)
