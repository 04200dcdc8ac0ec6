/*
 * Room entity row with a composite key of parentUrl and id; its fields are final and set only by
 * the constructor.
 */
package se.norsazo.duo.db.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * A fingerprint or catalog file listed by the fingerprint JSON at parentUrl.
 */
@Entity(tableName = "fingerprints", primaryKeys = {"parent_url", "id"})
public final class Fingerprint {
    // Only this field is renamed; id and url keep their Java names as column names.
    @ColumnInfo(name = "parent_url")
    private final String parentUrl;
    private final String id;
    private final String url;

    public Fingerprint(String parentUrl, String id, String url) {
        this.parentUrl = parentUrl;
        this.id = id;
        this.url = url;
    }

    public String getParentUrl() {
        return parentUrl;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
