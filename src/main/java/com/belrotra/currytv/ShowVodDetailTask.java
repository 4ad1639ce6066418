/*
 * Captures one call to MainActivity.showVodDetailIfCurrent as a Runnable, so it can run later with
 * the same values. The constructor stores every argument in a public final field, and run forwards
 * them unchanged to the same activity instance. The task makes no decision of its own; the called
 * method receives the captured generation and revision and uses them.
 */
package com.belrotra.currytv;

import com.belrotra.currytv.vod.VodItem;

/**
 * Runnable that holds the arguments captured for MainActivity's showVodDetailIfCurrent, so the
 * call can run later with the same values.
 */
public final class ShowVodDetailTask implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final String source;
    public final String profile;
    public final long revision;
    public final VodItem item;
    public final String stableId;
    public final long resumeMs;

    /**
     * Values are stored as given, with no null or range checks. Any bad value reaches
     * showVodDetailIfCurrent only when run executes.
     */
    public ShowVodDetailTask(MainActivity activity, long generation, String source, String profile, long revision, VodItem item, String stableId, long resumeMs) {
        this.activity = activity;
        this.generation = generation;
        this.source = source;
        this.profile = profile;
        this.revision = revision;
        this.item = item;
        this.stableId = stableId;
        this.resumeMs = resumeMs;
    }

    @Override
    public final void run() {
        // Arguments are forwarded in exactly the constructor order. Swapping the two long or three
        // String slots would still compile.
        this.activity.showVodDetailIfCurrent(this.generation, this.source, this.profile, this.revision, this.item, this.stableId, this.resumeMs);
    }
}
