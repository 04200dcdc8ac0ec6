/*
 * Value object describing how the player should play a video. All fields are final and set once
 * through a package-private constructor, so code outside se.norsazo.player gets instances from
 * PlaybackParametersBuilder. equals and hashCode cover every field, so two instances with the same
 * settings compare equal.
 */
package se.norsazo.player;

import java.util.List;
import java.util.Objects;

import se.norsazo.player.model.ManifestType;

/**
 * How a video is played: audio only, audio in the background (and the service that keeps it
 * playing), autoplay, which manifest types are preferred and the initial bandwidth estimate.
 * Built with PlaybackParametersBuilder.
 */
public final class PlaybackParameters {

    private final boolean audioOnly;
    private final boolean audioInBackground;
    /**
     * Set in the same builder call as audioInBackground; it is null when that call was never made.
     */
    private final Class audioOnlyServiceClass;
    private final boolean onAutoPlay;
    /**
     * List order is the priority order; the builder's default puts DASH before HLS.
     */
    private final List<ManifestType> preferredManifestPriorityList;
    /**
     * Per the getter's note this is in kbps; the builder defaults it to 1000.
     */
    private final long maxInitialBandwidth;

    /**
     * Stores each argument as given, with no checks and no copy of the list.
     */
    PlaybackParameters(boolean audioOnly, boolean audioInBackground, Class audioOnlyServiceClass, boolean onAutoPlay,
                       List<ManifestType> preferredManifestPriorityList, long maxInitialBandwidth) {
        this.audioOnly = audioOnly;
        this.audioInBackground = audioInBackground;
        this.audioOnlyServiceClass = audioOnlyServiceClass;
        this.onAutoPlay = onAutoPlay;
        this.preferredManifestPriorityList = preferredManifestPriorityList;
        this.maxInitialBandwidth = maxInitialBandwidth;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public boolean isAudioInBackground() {
        return audioInBackground;
    }

    public Class getAudioOnlyServiceClass() {
        return audioOnlyServiceClass;
    }

    public boolean isOnAutoPlay() {
        return onAutoPlay;
    }

    public List<ManifestType> getPreferredManifestPriorityList() {
        return preferredManifestPriorityList;
    }

    /** In kbps. */
    public long getMaxInitialBandwidth() {
        return maxInitialBandwidth;
    }

    /**
     * Compares all six fields; the service class and the manifest list go through Objects.equals,
     * so null matches only null and two different lists with equal contents in the same order
     * still count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaybackParameters)) return false;
        PlaybackParameters that = (PlaybackParameters) o;
        return audioOnly == that.audioOnly && audioInBackground == that.audioInBackground
                && onAutoPlay == that.onAutoPlay && maxInitialBandwidth == that.maxInitialBandwidth
                && Objects.equals(audioOnlyServiceClass, that.audioOnlyServiceClass)
                && Objects.equals(preferredManifestPriorityList, that.preferredManifestPriorityList);
    }

    /**
     * Hashes the same six fields that equals compares, so equal instances always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(audioOnly, audioInBackground, audioOnlyServiceClass, onAutoPlay,
                preferredManifestPriorityList, maxInitialBandwidth);
    }
}
