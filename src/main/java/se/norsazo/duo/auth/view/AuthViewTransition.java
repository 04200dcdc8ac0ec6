/*
 * Transition styles that SVTAuthViewManager stores for each page change.
 */
package se.norsazo.duo.auth.view;

public enum AuthViewTransition {
    NONE,
    MOVE,
    CUBE,
    FLIP,
    PUSHPULL,
    SIDES
}
