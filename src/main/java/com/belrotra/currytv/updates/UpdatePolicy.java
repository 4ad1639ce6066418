/*
 * Pure timing and offer rules, with no Android state. automaticDelay gives how long remains until
 * the next automatic catalog check, and dueAutomatic is true exactly when that delay is 0.
 * shouldOffer decides whether a release is shown to the user.
 */
package com.belrotra.currytv.updates;

/** Pure policy for automatic update checks and update offers. */
public final class UpdatePolicy {
    /** A check that completed is repeated after one day, a failed one after one hour. */
    private static final long CHECK_INTERVAL = 24L * 60L * 60L * 1000L;
    private static final long RETRY_INTERVAL = 60L * 60L * 1000L;

    private UpdatePolicy() {}

    static boolean dueAutomatic(long now, long lastFetchCompleted, boolean lastFetchFailed) {
        return automaticDelay(now, lastFetchCompleted, lastFetchFailed) == 0L;
    }

    static long automaticDelay(long now, long lastFetchCompleted, boolean lastFetchFailed) {
        // -1 means never fetched, so a check is due at once.
        if (lastFetchCompleted < 0L) return 0L;
        // Example: a fetch that failed at 1,000 with now at 2,000 gives 1,000 + 3,600,000 - 2,000
        // = 3,599,000 ms left; once that time has passed, the max clamps the result to 0.
        return Math.max(0L, lastFetchCompleted + (lastFetchFailed ? RETRY_INTERVAL : CHECK_INTERVAL) - now);
    }

    static boolean shouldOffer(long versionCode, long installedCode, int minSdk, int sdkInt,
                               long reminderCode, long reminderUntil, long now) {
        // "Later" snoozes only the version it was chosen for, so a newer one is offered at once.
        return versionCode > installedCode && minSdk <= sdkInt
                && (reminderCode != versionCode || now >= reminderUntil);
    }
}
