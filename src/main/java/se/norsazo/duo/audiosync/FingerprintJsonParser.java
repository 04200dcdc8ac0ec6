/*
 * Parses a fingerprint list from a JSON object whose "fingerprints" object holds a "v1" array of
 * entries with string "url" and "id" fields and an optional "data" object. Each entry's Mufin id
 * is its 1-based position in that array, so the entry at index i has id i + 1. Callers can get the
 * list of file descriptors, go from an entry to its position id, or go from a position id back to
 * its "id" or "data". Every method catches JSON errors itself and returns an empty list or null
 * instead of throwing.
 */
package se.norsazo.duo.audiosync;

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
     * Entries are returned in array order. A node lacking "url" or "id" is dropped on its own, so
     * one bad node does not spoil the others. A missing "fingerprints" or "v1" path gives an empty
     * list.
     */
    List<FileInfo> getFingerprintsFromJson() {
        try {
            ArrayList<FileInfo> fingerprints = new ArrayList<>();
            JSONArray fingerprintArray = getFingerprintsJsonArray();
            for (int i = 0; i<fingerprintArray.length(); i++) {
                JSONObject node = fingerprintArray.getJSONObject(i);
                FileInfo info = parseFingerprintNode(node);
                if(info != null) fingerprints.add(info);
            }
            return fingerprints;
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("Json exception when getting fingerprints " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Throws JSONException when either the "fingerprints" object or its "v1" array is absent, and
     * each caller catches it.
     */
    private JSONArray getFingerprintsJsonArray() throws JSONException {
        return fingerprintsJson.getJSONObject("fingerprints")
                .getJSONArray("v1");
    }

    private FileInfo parseFingerprintNode(JSONObject fingerprintNode) {
        try {
            String url = fingerprintNode.getString("url");
            String id = fingerprintNode.getString("id");
            return new FileInfo(url, id);
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("Json exception when parsing fingerprint node " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the array is absent, the index is out of range or the entry has no string
     * "id". For example, mfpID 1 reads entry 0, while mfpID 0 maps to index -1, which
     * getJSONObject rejects.
     */
    String getIdForMufinId(Integer mfpID) {
        try {
            JSONArray fingerprints = getFingerprintsJsonArray();
            return fingerprints.getJSONObject(getIndexForMufinId(mfpID)).getString("id");
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * Uses the same index lookup as getIdForMufinId but returns the entry's "data" object, or null
     * if that object or the entry is missing.
     */
    JSONObject getDataForMufinId(int mfpID) {
        try {
            JSONArray fingerprints = getFingerprintsJsonArray();
            return fingerprints.getJSONObject(getIndexForMufinId(mfpID)).getJSONObject("data");
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * A linear scan that compares ids, so the first matching entry wins and a later duplicate id
     * is never returned. A match at index 2 yields 3. Entries whose "id" cannot be read are
     * skipped, and null means no match or no array.
     */
    Integer getMufinIdForFingerprint(FileInfo fingerprint) {
        try {
            JSONArray fingerprints = getFingerprintsJsonArray();
            for (int i = 0; i < fingerprints.length(); i++) {
                try {
                    String id = fingerprints.getJSONObject(i).getString("id");
                    if (fingerprint.getId().equals(id)) {
                        return i + 1;
                    }
                } catch (JSONException e) {
                    //continue, maybe the other ones have
                }
            }
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * This is the inverse of the i + 1 in getMufinIdForFingerprint, so id 1 maps to array index 0.
     */
    private int getIndexForMufinId(int mfpID) {
        //each product starts with 1
        return mfpID - 1;
    }
}
