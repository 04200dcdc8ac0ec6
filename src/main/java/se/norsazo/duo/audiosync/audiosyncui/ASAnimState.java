/*
 * States an audio-sync animation moves through; ASAnimNormal uses FRESH, SHOW and COMPLETE.
 */
package se.norsazo.duo.audiosync.audiosyncui;

public enum ASAnimState {
    FRESH,
    SHOW,
    IN_BETWEEN,
    HIDE,
    COMPLETE
}
