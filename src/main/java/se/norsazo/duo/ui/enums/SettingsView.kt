/*
 * Lists the five views the settings area can show.
 */
package se.norsazo.duo.ui.enums

enum class SettingsView {
    SETTINGS,
    DUO_TERMS,
    UNO_TERMS,
    DEBUG_INFO,
    EXPERIMENTS
}
