/*
 * Reads a parsed fingerprint JSON document whose entries sit in the array at fingerprints.v1, each
 * expected to carry a string url and id and, for the data lookup, a data object.
 * getFingerprintsFromJson turns usable entries into FileInfo values. The id lookups map an entry's
 * 1-based position in that array to and from its id. getMufinIdForFingerprint and
 * getIndexForMufinId are inverses, so an entry at array index 2 gets id 3, and id 3 reads index 2
 * back. The parser only reads the JSON it was built with and never changes it.
 */
package se.norsazo.duo.audiosync.mufin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norsazo.duo.http.download.FileInfo;

import timber.log.Timber;

class FingerprintJsonParser {
    private static final String LOG_TAG = FingerprintJsonParser.class.getSimpleName();

    private final JSONObject fingerprintsJson;

    FingerprintJsonParser(JSONObject fingerprintsJson) {
        this.fingerprintsJson = fingerprintsJson;
    }

    /**
     * A missing fingerprints object or v1 array, or any element that is not an object, aborts the
     * whole loop and yields an empty list. Entries that only lack url or id are dropped one by
     * one, so the result can be shorter than the array.
     */
    List<FileInfo> getFingerprintsFromJson() {
        try {
            ArrayList<FileInfo> fingerprints = new ArrayList<>();
            JSONArray fingerprintJsonArray = getFingerprintsJsonArray();
            for (int i = 0; i < fingerprintJsonArray.length(); i++) {
                FileInfo fingerprint = parseFingerprintNode(fingerprintJsonArray.getJSONObject(i));
                if (fingerprint != null) {
                    fingerprints.add(fingerprint);
                }
            }
            return fingerprints;
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("Json exception when getting fingerprints " + e.getMessage());
            return Collections.emptyList();
        }
    }

    private JSONArray getFingerprintsJsonArray() throws JSONException {
        return fingerprintsJson.getJSONObject("fingerprints").getJSONArray("v1");
    }

    private FileInfo parseFingerprintNode(JSONObject fingerProfile) {
        try {
            String url = fingerProfile.getString("url");
            String id = fingerProfile.getString("id");

            return new FileInfo(url, id);
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("Json exception when parsing fingerprint node " + e.getMessage());
        }

        return null;
    }

    /**
     * An id below 1 or past the end of the array, or an entry without an id, surfaces as
     * JSONException and gives null.
     */
    String getIdForMufinId(Integer mufinId) {
        try {
            JSONArray fingerPrintarray = getFingerprintsJsonArray();
            JSONObject fingerProfile = fingerPrintarray.getJSONObject(getIndexForMufinId(mufinId));
            return fingerProfile.getString("id");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same position lookup as getIdForMufinId; it also gives null when the entry has no data
     * object.
     */
    JSONObject getDataForMufinId(int mufinId) {
        try {
            JSONArray fingerPrintarray = getFingerprintsJsonArray();
            JSONObject json = fingerPrintarray.getJSONObject(getIndexForMufinId(mufinId));
            return json.getJSONObject("data");
        } catch (JSONException e) {
            return null;
        }
    }

    Integer getMufinIdForFingerprint(FileInfo fileInfo) {
        try {
            JSONArray fingerPrintarray = getFingerprintsJsonArray();
            // Positions count every element, including ones getFingerprintsFromJson dropped, and
            // the first match returns. A duplicated id therefore always maps to its earliest
            // position.
            for (int i=0; i < fingerPrintarray.length(); i++) {
                try {
                    JSONObject json = fingerPrintarray.getJSONObject(i);
                    String id = json.getString("id");
                    if (fileInfo.getId().equals(id)) {
                        return i + 1;
                    }
                } catch (JSONException e) {
                    // Swallow and continue searching
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * Assumes no holes in the fingerprint array, ids are consecutive from 1
     */
    private int getIndexForMufinId(int mufinId) {
        return mufinId - 1;
    }
}
