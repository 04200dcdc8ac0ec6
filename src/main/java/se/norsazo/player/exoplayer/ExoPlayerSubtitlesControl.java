/*
 * Connects the player to the SubtitleView. onCues passes cues straight through, surfaceSizeChanged
 * rescales the text to the surface height, and the setters store the subtitle list and the
 * spoken-captions flag they are given. The class acts both as the player's SubtitlesControl and as
 * the CueListener that receives cues.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.player.SubtitlesControl;
import se.norsazo.player.model.SubtitleItem;

/**
 * Shows the player's cues in the SubtitleView, sized to the video surface, and keeps the list of
 * subtitles the video offers.
 */
class ExoPlayerSubtitlesControl implements SubtitlesControl, CueListener {

    private final SubtitleView subtitleView;
    private final Context context;
    private final ExoVideoPlayer player;
    /**
     * Starts as an empty list, so it is not null before setAvailableSubtitles runs; after that, it
     * is the caller's list as given.
     */
    private List<SubtitleItem> availableSubtitles = new ArrayList<>();
    private boolean spokenCaptionsAvailable;

    ExoPlayerSubtitlesControl(SubtitleView subtitleView, Context context, ExoVideoPlayer player) {
        this.subtitleView = subtitleView;
        this.context = context;
        this.player = player;
    }

    @Override
    public void onCues(List<Cue> cues) {
        // setCues replaces whatever is shown, so an empty list clears the subtitles on screen.
        subtitleView.setCues(cues);
    }

    @Override
    public void surfaceSizeChanged(int width, int height) {
        // The size is in pixels: a 1080 px tall surface gives 1080 times
        // DEFAULT_TEXT_SIZE_FRACTION; the width plays no part.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, height * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION);
    }

    @Override
    public void setspokenCaptionsStatus(boolean spokenCaptionsAvailable) {
        this.spokenCaptionsAvailable = spokenCaptionsAvailable;
    }

    @Override
    public void setAvailableSubtitles(List<SubtitleItem> subtitles) {
        availableSubtitles = subtitles;
    }
}
