/*
 * Checks each event against one int state, which the event may advance. The boolean result tells
 * the caller whether the event is accepted.
 */
package se.norsazo.player.event;

import se.norsazo.player.VideoPlayerState;

/**
 * Follows the player's state from its events and tells which events fit the state it is in:
 * a load request starts loading, loaded / buffering / playing / paused move between the playback
 * states, ended, stopped and error return to idle. Events that only report on a video (position,
 * subtitles, audio, captions, statistics) need a loaded video; a pause caused by a seek is passed
 * on but leaves the state as it is. An event that would not change anything, or that needs a
 * video while none is loaded, is rejected.
 */
public class VideoPlayerStateMachine {

    /**
     * Starts in IDLE, where type 0 moves to LOADING and the reporting events that fall to the
     * default branch are rejected.
     */
    private int state = VideoPlayerState.IDLE;

    /**
     * Because it is synchronized, reading state, deciding and writing it form one step, and
     * getState sees the latest write.
     */
    public synchronized boolean updateState(VideoPlayerEvent event) {
        int next;
        switch (event.getType()) {
            // A load request while already LOADING fails the repeat check below; from any other
            // state it restarts loading.
            case 0:
                next = VideoPlayerState.LOADING;
                break;
            case 1:
                // A second loaded event is rejected, as is one arriving after buffering or playing
                // has already moved the state on.
                if (state != VideoPlayerState.LOADING) {
                    return false;
                }
                next = VideoPlayerState.LOADED;
                break;
            case 2:
                next = VideoPlayerState.BUFFERING;
                break;
            case 3:
                next = VideoPlayerState.PLAYING;
                break;
            case 4:
                // A seek pause never changes state; for example, PLAYING stays PLAYING, and the
                // result depends only on where state stands against LOADED.
                if (event.getExtras() != null && event.getExtras().getBoolean("seek")) {
                    return state >= VideoPlayerState.LOADED;
                }
                next = VideoPlayerState.PAUSED;
                break;
            case 5:
            case 6:
                next = VideoPlayerState.IDLE;
                break;
            case 10:
                // Type 10 always passes and forces IDLE, even when already IDLE, unlike 5 and 6,
                // which the check below rejects in IDLE.
                state = VideoPlayerState.IDLE;
                return true;
            default:
                // Reporting events such as types 7, 8 and 11 pass in every state but IDLE and
                // never change it.
                return state != VideoPlayerState.IDLE;
        }
        // Rejects repeats (PAUSED followed by another pause) and every move out of IDLE except
        // into LOADING, so buffering before any load is dropped.
        if (next == state || (next != VideoPlayerState.LOADING && state == VideoPlayerState.IDLE)) {
            return false;
        }
        state = next;
        return true;
    }

    public synchronized int getState() {
        return state;
    }
}
