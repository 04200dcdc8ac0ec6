/*
 * Receives the state a subtitle view needs: the surface size, whether spoken captions exist, and
 * which subtitles can be chosen.
 */
package se.norsazo.player;

import java.util.List;

import se.norsazo.player.model.SubtitleItem;

/**
 * The subtitles shown over the video surface.
 */
public interface SubtitlesControl {

    void surfaceSizeChanged(int width, int height);

    void setspokenCaptionsStatus(boolean spokenCaptionsAvailable);

    void setAvailableSubtitles(List<SubtitleItem> subtitles);
}
