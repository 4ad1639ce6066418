/*
 * Normalizes and checks a discovery search when it is built. The query goes through
 * QueryText.bounded, null strings become empty, the league is lowercased and must be one of four
 * values, and the date must be a real yyyy-MM-dd day, with blank meaning today. Sources are copied
 * into an unmodifiable set that keeps their order. A bad league or date throws
 * IllegalArgumentException; null sources throw NullPointerException.
 */
package com.belrotra.currytv.discovery;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Immutable discovery query and its input scope. */
public final class DiscoveryRequest {
    public final String query;
    public final String category;
    public final String profileId;
    public final long profileRevision;
    public final DiscoveryKind filter;  // null means every section.
    public final String gameLeague;
    public final String gameDate;
    public final Set<String> sources;

    public DiscoveryRequest(String query, String category, String profileId,
                            String gameLeague, String gameDate,
                            DiscoveryKind filter, Set<String> sources,
                            long profileRevision) {
        this.query = QueryText.bounded(query);
        this.category = clean(category);
        this.profileId = clean(profileId);
        this.profileRevision = profileRevision;
        this.filter = filter;
        String league = clean(gameLeague).toLowerCase(Locale.ROOT);
        if (league.isEmpty()) league = "all";
        // For example, "NBA" becomes "nba" and is accepted, while "nhl" is rejected.
        if (!Arrays.asList("all", "mlb", "nfl", "nba").contains(league)) {
            throw new IllegalArgumentException("Unsupported league");
        }
        this.gameLeague = league;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient, so a month of 13 or a day past the month's end fails to parse instead of
        // rolling over.
        format.setLenient(false);
        String day = clean(gameDate);
        if (day.isEmpty()) day = format.format(new Date());
        ParsePosition position = new ParsePosition(0);
        // The pattern requires a four-digit year and two-digit month and day, and the parse must
        // use the whole string.
        if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                || format.parse(day, position) == null
                || position.getIndex() != day.length()) {
            throw new IllegalArgumentException("Invalid schedule date");
        }
        this.gameDate = day;
        // LinkedHashSet keeps the caller's order and removes duplicates; the copy means later
        // changes to the caller's set have no effect.
        this.sources = Collections.unmodifiableSet(
                new LinkedHashSet<String>(Objects.requireNonNull(sources, "sources")));
    }

    // Treats a missing value as empty.
    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
