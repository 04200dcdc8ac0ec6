/*
 * Where the terms screen was opened from, which picks how download errors are handled.
 */
package se.norsazo.duo.auth.view.fragments

enum class ViewContext {
    APP_LAUNCH,
    LOGIN,
    SIGNUP,
    SETTINGS
}
