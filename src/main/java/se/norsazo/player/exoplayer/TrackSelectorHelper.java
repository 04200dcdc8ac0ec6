/*
 * Owns one DefaultTrackSelector, hands it out for building the player, and updates its parameters
 * from PlaybackParameters.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import se.norsazo.player.PlaybackParameters;

/**
 * The player's track selector; audio only turns the video renderer (index 0) off.
 */
class TrackSelectorHelper {

    /**
     * This is a renderer index, not a track index, so it must match the renderer order the player
     * is built with.
     */
    private static final int VIDEO_RENDERER_INDEX = 0;

    private final DefaultTrackSelector trackSelector;

    TrackSelectorHelper(Context context) {
        trackSelector = new DefaultTrackSelector(context);
    }

    MappingTrackSelector getTrackSelector() {
        return trackSelector;
    }

    void selectTracks(PlaybackParameters playbackParameters) {
        // buildUponParameters keeps all other settings; passing false turns the video renderer
        // back on.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setRendererDisabled(VIDEO_RENDERER_INDEX, playbackParameters.isAudioOnly()));
    }
}
