/*
 * Event reporting a Google signup result as one of four outcome types.
 */
package se.norsazo.duo.auth.events

data class SignupGoogleResultEvent(val type: Type) {
    enum class Type {
        SIGNUP, SHOULD_GO_BACK, SHOULD_SWITCH_TO_TERMS, SHOULD_CLOSE
    }
}
