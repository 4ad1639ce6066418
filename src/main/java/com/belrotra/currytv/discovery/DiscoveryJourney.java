/*
 * Holds discovery screen state as public mutable fields: query, filter, game league and date,
 * per-section cursors and scroll, focus and scroll position. copy builds a separate holder, so
 * changes to its fields and maps do not reach the original.
 */
package com.belrotra.currytv.discovery;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;

/** Serializable discovery screen state. */
public final class DiscoveryJourney implements Serializable {
    private static final long serialVersionUID = 1L;
    public String query = "";
    public DiscoveryKind filter;
    public String gameLeague = "all";
    /**
     * Defaults to today's date in the default time zone at construction, in the yyyy-MM-dd form
     * that DiscoveryRequest accepts.
     */
    public String gameDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    public final EnumMap<DiscoveryKind, String> sectionCursors =
            new EnumMap<DiscoveryKind, String>(DiscoveryKind.class);
    public final EnumMap<DiscoveryKind, Integer> sectionScroll =
            new EnumMap<DiscoveryKind, Integer>(DiscoveryKind.class);
    public String focusedStableId = "";
    public String focusedControl = "query";
    public int scrollY;

    /**
     * Both maps are copied entry by entry into the new maps, and their String and Integer values
     * cannot change.
     */
    public DiscoveryJourney copy() {
        DiscoveryJourney out = new DiscoveryJourney();
        out.query = query;
        out.filter = filter;
        out.gameLeague = gameLeague;
        out.gameDate = gameDate;
        out.focusedStableId = focusedStableId;
        out.focusedControl = focusedControl;
        out.scrollY = scrollY;
        out.sectionCursors.putAll(sectionCursors);
        out.sectionScroll.putAll(sectionScroll);
        return out;
    }
}
