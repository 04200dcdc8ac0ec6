/*
 * Immutable holder of four label strings, exposed through getters named after the label keys
 * themselves.
 */
package se.norsazo.player.model;

/** The audience-measurement labels of a video (program, episode, id, clip length in ms). */
public class MmsStatistics {

    private final String ns_st_pr;
    private final String ns_st_ep;
    private final String mms_tid;
    private final String ns_st_cl;

    /**
     * Video(id) passes four empty strings here, so a placeholder video still has a non-null labels
     * object.
     */
    public MmsStatistics(String ns_st_pr, String ns_st_ep, String mms_tid, String ns_st_cl) {
        this.ns_st_pr = ns_st_pr;
        this.ns_st_ep = ns_st_ep;
        this.mms_tid = mms_tid;
        this.ns_st_cl = ns_st_cl;
    }

    public String get_ns_st_pr() {
        return ns_st_pr;
    }

    public String get_ns_st_ep() {
        return ns_st_ep;
    }

    public String get_mms_tid() {
        return mms_tid;
    }

    public String get_ns_st_cl() {
        return ns_st_cl;
    }
}
