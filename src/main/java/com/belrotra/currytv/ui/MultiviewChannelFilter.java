/*
 * Indexes channels once for Multiview filtering and paging. Each non-null channel gets an entry
 * with a normalized source and a lower-cased search text joining name, category, city, source
 * label and aliases. The constructor also collects the sources (curry, p, px only, in that order)
 * and the distinct categories, sorted case-insensitively. page scans every entry against the
 * source, category, favorite and query filters, then returns one bounded page of the matches.
 */
package com.belrotra.currytv.ui;

import com.belrotra.currytv.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Paged index for Multiview source, category, favorite, and search filters.
 * It is independent of Android rendering; search text is built once per channel.
 */
final class MultiviewChannelFilter {
    static final int PAGE_SIZE = 40;

    static final class Page {
        final int total;
        final int page;
        final int pages;
        final List<Channel> channels;

        Page(int total, int page, int pages, List<Channel> channels) {
            this.total = total;
            this.page = page;
            this.pages = pages;
            // Wraps the list given; page passes a fresh copy so later changes to its own list
            // cannot show through.
            this.channels = Collections.unmodifiableList(channels);
        }
    }

    private static final class Entry {
        final Channel channel;
        final String source;
        final String search;

        Entry(Channel channel) {
            this.channel = channel;
            source = normalized(channel.source);
            // Newline separators mean a query without a newline cannot match across two fields.
            StringBuilder sb = new StringBuilder(channel.name)
                    .append('\n').append(channel.category)
                    .append('\n').append(channel.city)
                    .append('\n').append(sourceLabel(source));
            for (String alias : channel.aliases) sb.append('\n').append(alias);
            search = normalized(sb.toString());
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final List<String> sources;
    private final List<String> categories;
    private final Set<Integer> favorites;

    MultiviewChannelFilter(List<Channel> channels, Set<Integer> favoriteIds) {
        // The set is copied, so later changes to the caller's set do not affect favorite().
        favorites = favoriteIds == null ? Collections.emptySet() : new HashSet<>(favoriteIds);
        Set<String> sourceSet = new HashSet<>();
        // Ties under case-insensitive order are broken case-sensitively, so "News" and "news" are
        // both kept as separate categories.
        Set<String> categorySet = new TreeSet<>((a, b) -> {
            int left = a.compareToIgnoreCase(b);
            return left == 0 ? a.compareTo(b) : left;
        });
        if (channels != null) {
            for (Channel channel : new ArrayList<>(channels)) {
                if (channel == null) continue;
                Entry entry = new Entry(channel);
                entries.add(entry);
                sourceSet.add(entry.source);
                // Channels with an empty category still get an entry but add no category.
                if (!channel.category.isEmpty()) categorySet.add(channel.category);
            }
        }
        List<String> preferredSources = new ArrayList<>();
        // Sources outside these three are not listed, though page can still filter on them.
        for (String source : new String[] { "curry", "p", "px" }) {
            if (sourceSet.contains(source)) preferredSources.add(source);
        }
        sources = Collections.unmodifiableList(preferredSources);
        categories = Collections.unmodifiableList(new ArrayList<>(categorySet));
    }

    List<String> sources() { return sources; }
    List<String> categories() { return categories; }
    boolean favorite(Channel channel) { return favorites.contains(channel.id); }

    Page page(String query, String source, String category,
            boolean favoritesOnly, int requestedPage) {
        String normalizedQuery = normalized(query);
        String sourceFilter = normalized(source);
        List<Channel> matches = new ArrayList<>();
        for (Entry entry : entries) {
            Channel channel = entry.channel;
            // A null or blank source means no source filter; otherwise the comparison is on the
            // normalized value.
            if (!sourceFilter.isEmpty() && !sourceFilter.equals(entry.source)) continue;
            // Category matching is exact and case-sensitive; null means any category.
            if (category != null && !category.equals(channel.category)) continue;
            if (favoritesOnly && !favorite(channel)) continue;
            if (!normalizedQuery.isEmpty() && !entry.search.contains(normalizedQuery)) continue;
            matches.add(channel);
        }
        // Ceiling division with a minimum of one: 81 matches give 3 pages, and 0 matches give 1
        // empty page.
        int pages = Math.max(1, (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // For example, with 3 pages a request for page 5 becomes 2 and a request for -1 becomes 0;
        // page 2 of 81 matches holds only index 80.
        int bounded = Math.max(0, Math.min(requestedPage, pages - 1));
        int start = bounded * PAGE_SIZE;
        return new Page(matches.size(), bounded, pages,
                new ArrayList<>(matches.subList(start, Math.min(start + PAGE_SIZE, matches.size()))));
    }

    static String sourceLabel(String source) {
        String normalized = normalized(source);
        if ("curry".equals(normalized)) return "Curry";
        if ("p".equals(normalized)) return "P";
        if ("px".equals(normalized)) return "PX";
        // Any unrecognised or null source is labelled Other.
        return "Other";
    }

    private static String normalized(String value) {
        // Locale.ROOT keeps lower-casing the same whatever the device locale is.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
