/*
 * Holds a URL paired with its DuoCom callback reference.
 */
package se.norsazo.duo.web.duocom.input

data class DemographicsInput(
    val url: String,
    val duoComCallbackReference: String
)
