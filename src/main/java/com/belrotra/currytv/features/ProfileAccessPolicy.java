package com.belrotra.currytv.features;

/** Deterministic profile admission policy. */
public final class ProfileAccessPolicy {
    private ProfileAccessPolicy() {
    }

    public static boolean entryAllowed(boolean guide, boolean endOfDay, int maxAgeRating,
            boolean alwaysExempt, boolean explicitlyTrusted) {
        // Either exemption flag admits regardless of guide, end of day or a zero maxAgeRating.
        return (!guide && !endOfDay && maxAgeRating != 0)
                || alwaysExempt || explicitlyTrusted;
    }
}
