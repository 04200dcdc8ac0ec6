/*
 * Feeds a VideoPlayerStateMachine events of bare numeric types for one session and checks, through
 * updateState's return value, which are passed on and which are dropped, plus the state left
 * behind.
 */
package se.norsazo.duo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerStateMachine;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.Video;

/** Which player events reach the listeners, and the state they leave. */
public class VideoPlayerStateMachineTest {
    private final VideoSession session = new VideoSession(new Video("v"), "1");
    private final VideoPlayerStateMachine machine = new VideoPlayerStateMachine();

    /**
     * Every event uses the same session and a zero value; only the type changes.
     */
    private boolean fire(int type) {
        return machine.updateState(new VideoPlayerEvent(type, session, 0));
    }

    @Test
    public void repeatedOrOutOfPlaceEventsAreSuppressed() {
        assertFalse("status before any load", fire(8));
        assertFalse("loaded without a load", fire(1));
        assertTrue(fire(0));
        assertTrue(fire(1));
        assertFalse("loaded twice", fire(1));
        assertTrue(fire(3));
        assertFalse("playing twice", fire(3));
        assertTrue(fire(7));
        assertEquals(VideoPlayerState.PLAYING, machine.getState());
    }

    @Test
    public void errorEndsTheSessionSoALaterStopIsNotReported() {
        // After type 10, which returns the machine to IDLE, types 6 and 7 are dropped until a type
        // 0 starts again.
        fire(0);
        fire(1);
        fire(3);
        assertTrue(fire(10));
        assertEquals(VideoPlayerState.IDLE, machine.getState());
        assertFalse(fire(6));
        assertFalse(fire(7));
        assertTrue("a new load starts again", fire(0));
    }
}
