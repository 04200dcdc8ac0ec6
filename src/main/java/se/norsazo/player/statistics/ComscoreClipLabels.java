/*
 * Builds the Comscore clip label map for one playback from the video's MMS statistics, its live or
 * simulcast flags and the player settings. The constructor fills the map once, and get() returns
 * that same map instance, so a caller's edits persist in it.
 */
package se.norsazo.player.statistics;

import java.util.HashMap;
import java.util.Map;

import se.norsazo.player.model.MmsStatistics;
import se.norsazo.player.model.Video;

class ComscoreClipLabels {

  private HashMap<String, String> clipLabels = new HashMap<>();

  ComscoreClipLabels(Video video, boolean isAudio, boolean auto, String comscoreMediaPlayerName, String clipNr, String subsite,
                     Map<? extends String, ? extends String> extraClipLabels, String mmsValuesString) {
    MmsStatistics mmsStatistics = video.getMmsStatistics();
    clipLabels.put("ns_st_pr", mmsStatistics.get_ns_st_pr());
    clipLabels.put("ns_st_ep", mmsStatistics.get_ns_st_ep());
    // Either flag marks the clip as live, giving "1"; a plain on-demand clip gives "0".
    String isLiveOrSimulcast = (video.isLive() || video.isSimulcast()) ? "1" : "0";
    clipLabels.put("ns_st_li", isLiveOrSimulcast);
    clipLabels.put("ns_st_ty", isAudio ? "audio" : "video");
    clipLabels.put("ns_st_cl", getVideoDurationForComscoreAsString(video, mmsStatistics));

    clipLabels.put("mms_tid", mmsStatistics.get_mms_tid());
    clipLabels.put("mms_auto", auto ? "yes" : "no");

    clipLabels.put("ns_st_mp", comscoreMediaPlayerName);
    clipLabels.put("ns_st_mv", "6.8.8.846.1");
    clipLabels.put("mms_clnr", clipNr);
    clipLabels.put("mms_subsite", subsite);
    // Extras follow the fixed labels and replace any with the same key; mms_values is put last, so
    // no extra replaces it.
    clipLabels.putAll(extraClipLabels);
    clipLabels.put("mms_values", mmsValuesString);

  }

  // Duration in milliseconds; "0" for live/simulcast or unknown duration
  private String getVideoDurationForComscoreAsString(Video video, MmsStatistics mmsStatistics) {
    String videoDuration = "0";
    if (video.isLive() || video.isSimulcast()) {
      return videoDuration;
    }

    // A non-empty statistics value is used as-is; an empty one falls through to the content
    // duration.
    videoDuration = mmsStatistics.get_ns_st_cl();
    if (!videoDuration.isEmpty()) {
      return videoDuration;
    }

    if (video.getContentDuration() == -1) {
      return "0";
    }

    // The content duration is multiplied by 1000, so 95 becomes "95000".
    return Integer.valueOf(1000 * video.getContentDuration()).toString();
  }

  HashMap<String, String> get() {
    return clipLabels;
  }
}
