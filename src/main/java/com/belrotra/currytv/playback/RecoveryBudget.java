/*
 * Tracks one recovery cycle for a stream: up to three retry delays and at most two distinct
 * alternative URLs. start or stable resets the cycle, and cancel disables it until the next start.
 */
package com.belrotra.currytv.playback;

import java.util.HashSet;
import java.util.Set;

final class RecoveryBudget {
    private static final long[] DELAYS = {1000, 3000, 7000};
    /**
     * Also holds the current URL, so approve never accepts switching back to it.
     */
    private final Set<String> visited = new HashSet<>();
    private boolean active;
    private int alternatives;
    private int retry;

    void start(String url) {
        visited.clear();
        visited.add(url);
        alternatives = 0;
        retry = 0;
        active = true;
    }

    long nextDelay() {
        if (!active || retry >= DELAYS.length) return -1;
        // After start, successive calls return 1000, 3000 and 7000, then -1; attempts reports how
        // many delays have been handed out.
        return DELAYS[retry++];
    }

    boolean approve(String url) {
        if (!active || url == null || alternatives >= 2
                || !visited.add(url)) {
            return false;
        }
        alternatives++;
        return true;
    }

    void stable(String url) {
        if (active) {
            alternatives = 0;
            retry = 0;
            visited.clear();
            visited.add(url);
        }
    }

    void cancel() {
        active = false;
    }

    int attempts() {
        return retry;
    }
}
