package com.belrotra.currytv.features;

/** Deterministic profile admission policy. */
public final class ProfileAccessPolicy {
    private ProfileAccessPolicy() {
    }

    public static boolean entryAllowed(boolean owner, boolean protectedEntry, int lockCount,
            boolean entryGranted, boolean channelGranted) {
        // Either grant flag admits regardless of owner, protected entry or a zero lockCount.
        return (!owner && !protectedEntry && lockCount != 0)
                || entryGranted || channelGranted;
    }
}
