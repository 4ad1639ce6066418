package com.belrotra.currytv.playback;

/**
 * Backoff of 1, 3 and 7 s, then -1. While paused, nextDelayMs returns -1 and stablePlayback keeps
 * the count, until start runs again.
 */
public final class RetryPolicy {
    private static final long[] DELAYS_MS = {1_000L, 3_000L, 7_000L};

    private int attempts;
    private boolean allowed = true;

    /** Returns the next bounded delay or -1 when no retry should remain. */
    public long nextDelayMs() {
        if (!allowed || attempts >= DELAYS_MS.length) return -1L;
        long delay = DELAYS_MS[attempts];
        attempts++;
        return delay;
    }

    public void pause() {
        allowed = false;
    }

    /** Allows a fresh retry cycle and clears the previous one. */
    public void start() {
        allowed = true;
        attempts = 0;
    }

    /** Resets backoff once playback is stable again. */
    public void stablePlayback() {
        if (allowed) attempts = 0;
    }

    public int attempts() {
        return attempts;
    }
}
