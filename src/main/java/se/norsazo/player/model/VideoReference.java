/*
 * Immutable pair of manifest type and URL. SupportedVideoReferences matches on the type, and
 * VideoStreamUrlFinder resolves the URL.
 */
package se.norsazo.player.model;

/** One stream of a video: its manifest type and URL. */
public class VideoReference {

    private final ManifestType type;
    private final String url;

    public VideoReference(ManifestType type, String url) {
        this.type = type;
        this.url = url;
    }

    public ManifestType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
