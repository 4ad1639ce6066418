/*
 * Defers one call to MainActivity.startVodPlayback. The constructor fixes the request number,
 * item, profile, revision, playback and start position in final fields, and run replays them on
 * the captured activity. Nothing is checked or copied, so the item and playback objects are shared
 * with the code that built the task.
 */
package com.belrotra.currytv;

import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodPlayback;

/**
 * Runnable that holds the arguments captured for MainActivity's startVodPlayback and replays them
 * later, for example after being posted to another thread.
 */
public final class StartVodPlaybackTask implements Runnable {
    public final MainActivity activity;
    public final int request;
    public final VodItem item;
    public final String profile;
    public final long revision;
    public final VodPlayback playback;
    public final long startMs;

    /**
     * There is no validation, and run can execute any number of times, making the same call each
     * time.
     */
    public StartVodPlaybackTask(MainActivity activity, int request, VodItem item, String profile, long revision, VodPlayback playback, long startMs) {
        this.activity = activity;
        this.request = request;
        this.item = item;
        this.profile = profile;
        this.revision = revision;
        this.playback = playback;
        this.startMs = startMs;
    }

    @Override
    public final void run() {
        // Arguments go out in constructor order. activity is the receiver, not an argument.
        this.activity.startVodPlayback(this.request, this.item, this.profile, this.revision, this.playback, this.startMs);
    }
}
