/*
 * Corner style for the overlay card; ROUNDED gives an 8f radius, anything else gives none.
 */
package se.norsazo.duo.fragments.overlays

enum class OverlayStyle {
    ROUNDED,
    SQUARE
}
