/*
 * Event posted as a bare enum constant; subscribers switch on the value.
 */
package se.norsazo.duo.events;

/**
 * Posted by the settings screen's hidden features: show or hide the memory info overlay.
 */
public enum HiddenFeatureEvent {
    MEMORY_INFO_SHOW, HIDE
}
