/*
 * Mutable builder for PlaybackParameters that starts from defaults and can instead be seeded from
 * an existing instance with buildUpon. The manifest priority list and the initial bandwidth have
 * no setters here, so they hold either the defaults or whatever buildUpon copied in.
 */
package se.norsazo.player;

import java.util.Arrays;
import java.util.List;

import se.norsazo.player.model.ManifestType;

public class PlaybackParametersBuilder {

    /** kbps */
    private static final long DEFAULT_MAX_INITIAL_BANDWIDTH = 1000;

    private boolean audioOnly;
    private boolean audioInBackground;
    private Class audioOnlyServiceClass;
    private boolean onAutoPlay;
    /**
     * Arrays.asList makes a fixed-size list, and build hands this same list to every instance it
     * creates.
     */
    private List<ManifestType> preferredManifestPriorityList = Arrays.asList(
            ManifestType.DashManifestType.INSTANCE, ManifestType.HlsManifestType.INSTANCE);
    private long maxInitialBandwidth = DEFAULT_MAX_INITIAL_BANDWIDTH;

    /**
     * Copies every field from an existing instance, replacing anything set earlier, so callers can
     * change a few settings and build again; the manifest list reference is shared rather than
     * copied.
     */
    public PlaybackParametersBuilder buildUpon(PlaybackParameters playbackParameters) {
        audioOnly = playbackParameters.isAudioOnly();
        audioInBackground = playbackParameters.isAudioInBackground();
        audioOnlyServiceClass = playbackParameters.getAudioOnlyServiceClass();
        onAutoPlay = playbackParameters.isOnAutoPlay();
        preferredManifestPriorityList = playbackParameters.getPreferredManifestPriorityList();
        maxInitialBandwidth = playbackParameters.getMaxInitialBandwidth();
        return this;
    }

    public PlaybackParametersBuilder audioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
        return this;
    }

    /**
     * Sets the flag and the service class together; passing false still stores the class that was
     * given.
     */
    public PlaybackParametersBuilder audioInBackground(boolean audioInBackground, Class audioOnlyServiceClass) {
        this.audioInBackground = audioInBackground;
        this.audioOnlyServiceClass = audioOnlyServiceClass;
        return this;
    }

    public PlaybackParametersBuilder isOnAutoplay(boolean onAutoPlay) {
        this.onAutoPlay = onAutoPlay;
        return this;
    }

    /**
     * Can be called repeatedly; each call makes a new instance from the builder's current fields.
     */
    public PlaybackParameters build() {
        return new PlaybackParameters(audioOnly, audioInBackground, audioOnlyServiceClass, onAutoPlay,
                preferredManifestPriorityList, maxInitialBandwidth);
    }
}
