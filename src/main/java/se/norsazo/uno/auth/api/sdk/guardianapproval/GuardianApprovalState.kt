package se.norsazo.uno.auth.api.sdk.guardianapproval

/**
 * A user's guardian approval state as the auth server reports it. [state] is one of
 * `approved`, `pending`, `not-needed`, `age-needed`, `not-found`, `needed`, or null when unknown.
 */
class GuardianApprovalState(
    var state: String? = null,
    var userEmail: String? = null,
    var guardianEmail: String? = null,
)
