/*
 * Turns raw diagnostic values into fixed report phrases, so the report shows only known wording.
 */
package com.belrotra.currytv.features;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Pure policy used by the diagnostics UI. */
public final class DiagnosisPolicy {
    /**
     * Status strings outside this fixed set are never printed as received.
     */
    private static final Set<String> STATES = new HashSet<>(Arrays.asList(
            "available", "updated", "cached", "stale", "unavailable", "disabled",
            "bundled", "missing", "loading", "scheduled", "recording", "completed",
            "interrupted", "failed", "canceled"));

    private DiagnosisPolicy() {}

    /**
     * Checked in order: unknown status first, then disconnected, then validation.
     */
    public static String network(boolean active, boolean validated, boolean available) {
        if (!available) return "TV network status unavailable";
        if (!active) return "TV network is disconnected";
        return validated ? "Internet validated by the TV"
                : "TV network connected; internet validation is unconfirmed";
    }

    public static String status(String value) {
        // Any value outside STATES, including null, becomes "unconfirmed".
        return STATES.contains(value) ? value : "unconfirmed";
    }

    public static String decoder(String value) {
        // Only names of up to 120 characters matching "OMX." or "c2." plus letters, digits, "_",
        // "." or "-" pass; "c2.a.b" is kept, and null becomes "unreported".
        return value == null || value.length() > 120 || !value.matches("(?:OMX|c2)\\.[A-Za-z0-9_.-]+")
                ? "unreported" : value;
    }
}
