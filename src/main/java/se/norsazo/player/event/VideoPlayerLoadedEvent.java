package se.norsazo.player.event;

import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;

import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.MmsUiStatistics;

/** Type 1: the manifest is loaded and the player is ready. */
public class VideoPlayerLoadedEvent extends VideoPlayerEvent {

    private static final float DEFAULT_ASPECT_RATIO = 16f / 9f;

    private final Object manifest;
    private final MmsUiStatistics mmsUiStatistics;
    private final boolean audioOnly;

    public VideoPlayerLoadedEvent(VideoSession videoSession, long positionInMillis, Object manifest,
                                  MmsUiStatistics mmsUiStatistics, boolean audioOnly) {
        super(1, videoSession, positionInMillis);
        this.manifest = manifest;
        this.mmsUiStatistics = mmsUiStatistics;
        this.audioOnly = audioOnly;
    }

    public Object getManifest() {
        return manifest;
    }

    public MmsUiStatistics getMmsUiStatistics() {
        return mmsUiStatistics;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    /** Width / height of the first video rendition the manifest names, else 16:9. */
    public float getAspectRatio() {
        if (manifest instanceof DashManifest && ((DashManifest) manifest).getPeriodCount() > 0) {
            for (AdaptationSet set : ((DashManifest) manifest).getPeriod(0).adaptationSets) {
                for (Representation representation : set.representations) {
                    if (representation.format.width > 0 && representation.format.height > 0) {
                        return (float) representation.format.width / representation.format.height;
                    }
                }
            }
        } else if (manifest instanceof HlsManifest && ((HlsManifest) manifest).masterPlaylist != null) {
            for (HlsMasterPlaylist.Variant variant : ((HlsManifest) manifest).masterPlaylist.variants) {
                if (variant.format.width > 0 && variant.format.height > 0) {
                    return (float) variant.format.width / variant.format.height;
                }
            }
        }
        return DEFAULT_ASPECT_RATIO;
    }
}
