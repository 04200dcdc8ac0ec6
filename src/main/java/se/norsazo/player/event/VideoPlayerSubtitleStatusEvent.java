/*
 * Carries the subtitle list offered for a session. The caller passes the type, the position is
 * fixed at 0, and the list is stored as given, not copied.
 */
package se.norsazo.player.event;

import java.util.List;

import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.SubtitleItem;

/** Type 8: the subtitles the loaded video offers. */
public class VideoPlayerSubtitleStatusEvent extends VideoPlayerEvent {

    private final List<SubtitleItem> subtitles;

    public VideoPlayerSubtitleStatusEvent(int type, VideoSession videoSession, List<SubtitleItem> subtitles) {
        super(type, videoSession, 0);
        this.subtitles = subtitles;
    }

    public List<SubtitleItem> getSubtitles() {
        return subtitles;
    }
}
