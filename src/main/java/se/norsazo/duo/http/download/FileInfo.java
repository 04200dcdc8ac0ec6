/*
 * Immutable pair of a file's source url and the id reported back for it; getId returns the same
 * public field.
 */
package se.norsazo.duo.http.download;

/**
 * One file of a batch download: where it comes from and the id its listener knows it by.
 */
public class FileInfo {
    public final String url;
    public final String id;

    public FileInfo(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
