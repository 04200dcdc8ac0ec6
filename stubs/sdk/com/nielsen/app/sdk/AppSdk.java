/*
 * Stand-in for the Nielsen App SDK (com.nielsen.app.sdk.AppSdk), which no registry serves. It
 * measures nothing and sends nothing: it records, in order, the configuration it was made with
 * and every call it is told, so a run or a test can read what the player reported.
 */
package com.nielsen.app.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AppSdk {

    /** Every SDK made in this process, oldest first. */
    public static final List<AppSdk> created = Collections.synchronizedList(new ArrayList<>());

    public final JSONObject config;
    /** What it was told, one entry a call: "play {…}", "loadMetadata {…}", "setPlayheadPosition 12", "stop", "end". */
    public final List<String> told = Collections.synchronizedList(new ArrayList<>());

    public AppSdk(Context context, JSONObject config) {
        this.config = config;
        created.add(this);
    }

    public void play(JSONObject channelInfo) {
        told.add("play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        told.add("loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        told.add("setPlayheadPosition " + position);
    }

    public void stop() {
        told.add("stop");
    }

    public void end() {
        told.add("end");
    }
}
