/*
 * Int constants for the player states plus a name lookup for logging; the private constructor
 * keeps the class from being instantiated.
 */
package se.norsazo.player;

/**
 * The states of VideoPlayerStateMachine.
 */
public final class VideoPlayerState {

    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int PLAYING = 3;
    public static final int PAUSED = 4;
    public static final int BUFFERING = 5;

    private VideoPlayerState() {
    }

    /**
     * Maps a state to its name; a value outside 0 to 5, such as 7, gives "UNKNOWN(7)" rather than
     * throwing.
     */
    public static String toString(int state) {
        switch (state) {
            case IDLE:
                return "IDLE";
            case LOADING:
                return "LOADING";
            case LOADED:
                return "LOADED";
            case PLAYING:
                return "PLAYING";
            case PAUSED:
                return "PAUSED";
            case BUFFERING:
                return "BUFFERING";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }
}
