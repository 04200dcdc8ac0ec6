/*
 * Immutable record of a video's metadata with plain getters. The lists and the map are kept
 * exactly as passed, not copied. The one-argument constructor fills every field with a neutral
 * value, so callers can carry a Video before the registry answers.
 */
package se.norsazo.player.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A video as the registry describes it: ids, titles, live/simulcast, duration (seconds, -1 when
 * unknown), the stream and subtitle references, thumbnail metadata and the statistics labels.
 * Video(id) is the placeholder used before the lookup has answered.
 */
public class Video {

    /**
     * VideoLookupException puts this id in its message, and the placeholder uses the requested id
     * here.
     */
    private final String svtId;
    private final String programVersionId;
    private final String programTitle;
    private final String episodeTitle;
    private final boolean live;
    private final boolean simulcast;
    private final int contentDuration;
    /**
     * SupportedVideoReferences searches this list in order, so for each manifest type the first
     * reference listed wins over later ones of the same type.
     */
    private final List<VideoReference> videoReferences;
    private final List<SubtitleReference> subtitleReferences;
    private final Map<String, String> thumbnailMap;
    /**
     * Not null for a placeholder, which gets a labels object with four empty strings.
     */
    private final MmsStatistics mmsStatistics;

    public Video(String id) {
        // Uses the id as both ids and Collections' immutable empty collections. A placeholder
        // therefore has no stream references, and SupportedVideoReferences throws
        // VideoLookupException for it.
        this(id, id, "", "", false, false, -1, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyMap(), new MmsStatistics("", "", "", ""));
    }

    public Video(String svtId, String programVersionId, String programTitle, String episodeTitle, boolean live,
                 boolean simulcast, int contentDuration, List<VideoReference> videoReferences,
                 List<SubtitleReference> subtitleReferences, Map<String, String> thumbnailMap,
                 MmsStatistics mmsStatistics) {
        this.svtId = svtId;
        this.programVersionId = programVersionId;
        this.programTitle = programTitle;
        this.episodeTitle = episodeTitle;
        this.live = live;
        this.simulcast = simulcast;
        this.contentDuration = contentDuration;
        // Stored without copying, so changes the caller later makes to these collections show
        // through the getters.
        this.videoReferences = videoReferences;
        this.subtitleReferences = subtitleReferences;
        this.thumbnailMap = thumbnailMap;
        this.mmsStatistics = mmsStatistics;
    }

    public String getSvtId() {
        return svtId;
    }

    public String getProgramVersionId() {
        return programVersionId;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isSimulcast() {
        return simulcast;
    }

    /**
     * Returns -1 for a placeholder, so check the value before using it as a length.
     */
    public int getContentDuration() {
        return contentDuration;
    }

    public List<VideoReference> getVideoReferences() {
        return videoReferences;
    }

    public List<SubtitleReference> getSubtitleReferences() {
        return subtitleReferences;
    }

    public Map<String, String> getThumbnailMap() {
        return thumbnailMap;
    }

    public MmsStatistics getMmsStatistics() {
        return mmsStatistics;
    }
}
