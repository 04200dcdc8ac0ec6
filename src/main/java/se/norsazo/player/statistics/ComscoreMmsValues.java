/*
 * Collects the MMS values for one playback into a string map and returns them as JSON object text
 * through Gson; extras are put last, so they replace any fixed key of the same name.
 */
package se.norsazo.player.statistics;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

class ComscoreMmsValues {

  private HashMap<String, String> mmsValues = new HashMap<>();

  ComscoreMmsValues(String clientName, String svtContentType, String svtDomain,
      String playbackId, String devicePlayerId, Map<? extends String, ? extends String> extraMmsValues) {
    mmsValues.put("client", clientName);
    // For example, client "tv" gives "tv:native".
    mmsValues.put("svt_app", clientName + ":native");
    mmsValues.put("svt_contenttype", svtContentType);
    mmsValues.put("svt_domain", svtDomain);
    mmsValues.put("playback_id", playbackId);
    mmsValues.put("client_id", devicePlayerId);
    mmsValues.putAll(extraMmsValues);
  }

  String getJson() {
    return new Gson().toJson(mmsValues);
  }
}
