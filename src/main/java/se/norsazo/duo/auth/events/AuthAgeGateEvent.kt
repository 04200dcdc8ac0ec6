/*
 * Age gate outcomes: either a provided birth year or a cancellation.
 */
package se.norsazo.duo.auth.events

sealed class AuthAgeGateEvent {
    data class BIRTH_YEAR_PROVIDED(val birthYear: Int) : AuthAgeGateEvent()
    object CANCEL : AuthAgeGateEvent()
}
