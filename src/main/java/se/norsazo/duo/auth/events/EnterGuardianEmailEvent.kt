/*
 * Guardian email screen outcomes: either an entered email or a cancellation.
 */
package se.norsazo.duo.auth.events

sealed class EnterGuardianEmailEvent {
    data class EmailProvided(val email: String) : EnterGuardianEmailEvent()
    object Cancel : EnterGuardianEmailEvent()
}
