/*
 * Picks the terms screen's heading and which of the back, confirm and reject buttons appear.
 */
package se.norsazo.duo.auth.view.fragments

enum class ViewType {
    VIEW_ONLY,
    VIEW_ONLY_WITH_BACK,
    ACTION_REQUIRED
}
