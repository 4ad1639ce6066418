/*
 * Decides from caller-supplied values whether a saved activation entry may be used, and for how
 * long. remaining returns zero whenever active rejects the entry, otherwise the smaller of the
 * cache window left and the time until expiry.
 */
package com.belrotra.currytv.auth;

public final class ActivationCache {
    private ActivationCache() {
    }

    public static boolean active(boolean hasEntry, long expiresSec, boolean authenticateStartup, long savedAtWallMs, long savedAtElapsedMs, int savedBootSeq, long nowWallMs, long nowElapsedMs, int currentBootSeq) {
        // A differing or negative boot sequence, or a negative expiry, rejects the entry before
        // any clock is compared.
        if (!hasEntry || expiresSec < 0 || savedBootSeq < 0 || savedBootSeq != currentBootSeq) {
            return false;
        }
        // Zero expiry means no expiry date; such an entry counts only when startup authentication
        // is requested.
        if (expiresSec == 0) {
            if (!authenticateStartup) {
                return false;
            }
        } else if (expiresSec <= nowWallMs / 1000) {
            return false;
        }
        // The cached entry is only trusted for five minutes, and only if wall and elapsed clocks agree within a minute
        long elapsedDelta = nowElapsedMs - savedAtElapsedMs;
        long wallDelta = nowWallMs - savedAtWallMs;
        if (elapsedDelta < 0 || elapsedDelta > 300000 || wallDelta < 0) {
            return false;
        }
        return Math.abs(wallDelta - elapsedDelta) <= 60000;
    }

    public static long remaining(boolean hasEntry, long expiresSec, boolean authenticateStartup, long savedAtWallMs, long savedAtElapsedMs, int savedBootSeq, long nowWallMs, long nowElapsedMs, int currentBootSeq) {
        if (!active(hasEntry, expiresSec, authenticateStartup, savedAtWallMs, savedAtElapsedMs, savedBootSeq, nowWallMs, nowElapsedMs, currentBootSeq)) {
            return 0L;
        }
        // Example: saved 100000 ms ago on the elapsed clock leaves 300000 - 100000 = 200000 ms.
        long boundedRemaining = 300000 - (nowElapsedMs - savedAtElapsedMs);
        if (expiresSec != 0) {
            return Math.min(boundedRemaining, (expiresSec * 1000) - nowWallMs);
        }
        return boundedRemaining;
    }
}
