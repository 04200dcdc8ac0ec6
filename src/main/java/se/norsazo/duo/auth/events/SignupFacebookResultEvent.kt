/*
 * Lists the outcomes that a Facebook signup step can report.
 */
package se.norsazo.duo.auth.events

data class SignupFacebookResultEvent(val type: Type) {
    enum class Type {
        SIGNUP,
        SHOULD_GO_BACK,
        SHOULD_SWITCH_TO_TERMS,
        SHOULD_CLOSE,
    }
}
