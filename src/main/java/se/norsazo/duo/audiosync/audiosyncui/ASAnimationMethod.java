/*
 * The step an animation runs when it is dequeued: show, hide after a wait, or hide.
 */
package se.norsazo.duo.audiosync.audiosyncui;

/**
 * Which step AudioSyncUiManager runs when an animation leaves the queue.
 */
public enum ASAnimationMethod {
    SHOW,
    WAIT_AND_HIDE,
    HIDE
}
