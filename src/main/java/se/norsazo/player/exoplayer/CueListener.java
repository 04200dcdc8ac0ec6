/*
 * Receives ExoPlayer text cues; ExoPlayerSubtitlesControl implements it to draw them into its
 * SubtitleView.
 */
package se.norsazo.player.exoplayer;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

public interface CueListener {
    void onCues(List<Cue> cues);
}
