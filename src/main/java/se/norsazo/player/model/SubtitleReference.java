/*
 * Pairs a subtitle file URL with its format, WebVTT or TTML, both fixed at construction.
 */
package se.norsazo.player.model;

/** An external subtitle file of a video. */
public class SubtitleReference {

    public enum SubtitleType { WEB_VTT, TTML }

    private final SubtitleType type;
    private final String url;

    public SubtitleReference(SubtitleType type, String url) {
        this.type = type;
        this.url = url;
    }

    public SubtitleType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
