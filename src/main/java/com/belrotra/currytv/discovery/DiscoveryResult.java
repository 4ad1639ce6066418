/*
 * Holds one search hit for the discovery panel: its display text, the kind it belongs to, its
 * match tier and the places it can be opened. Every field is final and the availability list is a
 * read-only copy, so a row cannot change after it is built.
 */
package com.belrotra.currytv.discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable result row. Rows compare by identity, so a replaced section's rows never match. */
public final class DiscoveryResult {
    public final String stableId;
    public final String title;
    public final String subtitle;
    public final String snippet;
    public final DiscoveryKind kind;
    /**
     * Lower is better: 0 exact title, 1 every word in the title, 2 title word prefixes, 3 other.
     */
    public final int matchRank;
    /** May be empty, e.g. a game with no permitted channel. */
    public final List<DiscoveryTarget> availability;

    /**
     * availability must not be null, because the ArrayList copy constructor throws
     * NullPointerException on a null collection.
     */
    public DiscoveryResult(String stableId, String title, String subtitle, String snippet,
                           DiscoveryKind kind, int matchRank, List<DiscoveryTarget> availability) {
        this.stableId = stableId;
        this.title = title;
        this.subtitle = subtitle;
        this.snippet = snippet;
        this.kind = kind;
        this.matchRank = matchRank;
        // Copied, so later changes to the caller's list do not show here.
        this.availability = Collections.unmodifiableList(new ArrayList<DiscoveryTarget>(availability));
    }
}
