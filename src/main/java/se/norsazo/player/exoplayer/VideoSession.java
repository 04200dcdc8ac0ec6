/*
 * Pairs a video with a session id; player events carry it so listeners can tell which load an
 * event belongs to.
 */
package se.norsazo.player.exoplayer;

import se.norsazo.player.model.Video;

/** One load of one video; the session id tells the loads apart. */
public class VideoSession {

    private final Video video;
    private final String sessionId;

    public VideoSession(Video video, String sessionId) {
        this.video = video;
        this.sessionId = sessionId;
    }

    public Video getVideo() {
        return video;
    }

    public String getSessionId() {
        return sessionId;
    }
}
