/*
 * Holds stateless helpers that rules and the manager share. They normalize titles for comparison,
 * build occurrence keys from a route and airing times, and pick the airings a rule should reserve
 * within a 48-hour horizon under a per-rule pending cap. They also find the one airing a reserved
 * program moved to, and test whether a new recording fits in free storage.
 */
package com.belrotra.currytv.features;

import com.belrotra.currytv.model.Program;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure rule expansion: guide matching and the shared pending bound.
 */
public final class SeriesPlanner {
    /**
     * Cap on a rule's scheduled or in-progress recordings; matches fills only the gap up to it.
     */
    public static final int PENDING_LIMIT = 4;
    public static final long HORIZON_MS = 48L * 60L * 60_000L;

    private SeriesPlanner() {}

    /**
     * NFKC folding, trimming, collapsing whitespace and lowercasing make "  The   NEWS " and "the
     * news" compare equal; a null title becomes "".
     */
    public static String normalize(String title) {
        return Normalizer.normalize(title == null ? "" : title, Normalizer.Form.NFKC)
                .trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Example: route "r" with an airing from 1000 to 2000 gives "r|1000|2000", so the same airing
     * always maps to the same key.
     */
    public static String occurrence(String routeId, Program program) {
        return routeId + "|" + program.startMs + "|" + program.endMs;
    }

    public static List<Program> matches(SeriesRule rule, List<Program> programs, long nowMs,
                                        int activePending) {
        List<Program> matches = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (!rule.enabled || activePending >= PENDING_LIMIT) return matches;
        for (Program program : programs) {
            String key = occurrence(rule.routeId, program);
            if (program.channelId != rule.channelId || program.endMs <= nowMs
                    || program.startMs > nowMs + HORIZON_MS
                    || !normalize(program.title).equals(normalize(rule.title))
                    || rule.newOnly && program.newState != 1
                    || rule.cancelled.contains(key) || rule.occurrences.containsKey(key)
                    || !seen.add(key)) continue;
            matches.add(program);
        }
        matches.sort(Comparator.comparingLong((Program program) -> program.startMs)
                .thenComparingLong(program -> program.endMs));
        // Sorted by start, then end, and cut to the remaining cap. Example: activePending 3 keeps
        // at most the earliest one.
        return new ArrayList<>(matches.subList(0,
                Math.min(matches.size(), PENDING_LIMIT - activePending)));
    }

    /**
     * Finds the single future airing on the same channel with the same feed-provided episode
     * id and title within six hours of the original. Ambiguity produces no correction.
     */
    public static Program correction(Program original, List<Program> programs, long nowMs) {
        // Only future airings with a known episode id can be corrected.
        if (original.startMs <= nowMs || original.episodeId.isEmpty()) return null;
        Program replacement = null;
        for (Program program : programs) {
            if (program.channelId != original.channelId || program.startMs <= nowMs
                    || !program.episodeId.equals(original.episodeId)
                    || !normalize(program.title).equals(normalize(original.title))
                    || Math.abs(program.startMs - original.startMs) > 6L * 60L * 60_000L) continue;
            // A second candidate makes the result ambiguous, and null is returned immediately.
            if (replacement != null) return null;
            replacement = program;
        }
        return replacement;
    }

    /**
     * Example: free 10, pending 3, new 4, safety 2 leaves 7 after pending; 7 ≥ 4 and 7 − 4 = 3 ≥
     * 2, so the result is true. Any negative input fails.
     */
    public static boolean canReserve(long freeBytes, long pendingBytes, long newBytes,
                                     long safetyBytes) {
        if (freeBytes < 0 || pendingBytes < 0 || newBytes < 0 || safetyBytes < 0
                || freeBytes < pendingBytes) return false;
        long afterPending = freeBytes - pendingBytes;
        return afterPending >= newBytes && afterPending - newBytes >= safetyBytes;
    }
}
