/*
 * Holds an immutable view of one series: its item, its seasons, the selected season, and one page
 * of episodes with paging counters and a stale flag. Both lists are copied into unmodifiable
 * wrappers, so later changes by the caller do not show through.
 */
package com.belrotra.currytv.vod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VodSeries {
    public static final class Season {
        public final int number;
        public final String name;
        public final int total;

        public Season(int number, String name, int total) {
            this.number = number;
            this.name = name;
            this.total = total;
        }

        @Override
        public String toString() {
            // Builds a label with the count, so name "S1" and total 8 give "S1 (8)".
            return name + " (" + total + ")";
        }
    }

    public final VodItem item;
    public final List<Season> seasons;
    /**
     * Boxed so it can be null; the constructor stores it without any check.
     */
    public final Integer selectedSeason;
    public final List<VodItem> episodes;
    public final int page;
    public final int total;
    public final boolean hasMore;
    public final boolean stale;

    public VodSeries(
            VodItem item,
            List<Season> seasons,
            Integer selectedSeason,
            List<VodItem> episodes,
            int page,
            int total,
            boolean hasMore,
            boolean stale
    ) {
        this.item = item;
        this.seasons = Collections.unmodifiableList(new ArrayList<>(seasons));
        this.selectedSeason = selectedSeason;
        this.episodes = Collections.unmodifiableList(new ArrayList<>(episodes));
        this.page = page;
        this.total = total;
        this.hasMore = hasMore;
        this.stale = stale;
    }
}
