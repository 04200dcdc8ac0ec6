/*
 * Holds an id and a firstTime flag that defaults to false.
 */
package se.norsazo.duo.push

data class InitResponse(val id: String, val firstTime: Boolean = false)
