/*
 * Holds one immutable page of video-on-demand results: the items, the category list, paging
 * counters, a stale flag and an optional ordering table keyed by string. The main constructor
 * copies every incoming collection into an unmodifiable wrapper, so later changes to the caller's
 * lists or map do not show through. The shorter constructor fills the ordering fields with an
 * empty version string and an empty map.
 */
package com.belrotra.currytv.vod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VodPage {
    public static final String SEARCH_ORDER = "native-vod-rank-v1";

    public static final class Category {
        public final String id;
        public final String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            // Returns only the name, so a widget that renders entries through toString shows the
            // display name rather than the id.
            return name;
        }
    }

    public static final class Order implements Comparable<Order> {
        public final int rank;
        public final String key;

        public Order(int rank, String key) {
            this.rank = rank;
            this.key = key;
        }

        @Override
        public int compareTo(Order other) {
            int rankCompare = Integer.compare(rank, other.rank);
            return rankCompare == 0 ? key.compareTo(other.key) : rankCompare;
        }
    }

    public final List<VodItem> items;
    public final List<Category> categories;
    public final int page;
    public final int total;
    public final boolean hasMore;
    public final boolean stale;
    public final String orderingVersion;
    public final Map<String, Order> order;

    public VodPage(
            List<VodItem> items,
            List<Category> categories,
            int page,
            int total,
            boolean hasMore,
            boolean stale
    ) {
        this(items, categories, page, total, hasMore, stale, "", Collections.emptyMap());
    }

    public VodPage(
            List<VodItem> items,
            List<Category> categories,
            int page,
            int total,
            boolean hasMore,
            boolean stale,
            String orderingVersion,
            Map<String, Order> order
    ) {
        this.orderingVersion = orderingVersion;
        // The LinkedHashMap copy keeps the caller's iteration order; a null map or list passed
        // here fails with a NullPointerException.
        this.order = Collections.unmodifiableMap(new LinkedHashMap<>(order));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
        this.page = page;
        this.total = total;
        this.hasMore = hasMore;
        this.stale = stale;
    }
}
