/*
 * Holds one flag for each of four video controls.
 */
package se.norsazo.duo.video

data class ShownVideoControlStatus(
    val close: Boolean,
    val fullscreenToggle: Boolean,
    val playToggle: Boolean,
    val muteToggle: Boolean
)
