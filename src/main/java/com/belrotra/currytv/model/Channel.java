/*
 * Immutable channel record. Both constructors turn every string field into a trimmed, non-null
 * value and copy the two list arguments into unmodifiable lists, so readers never see null or
 * later edits made to the caller's lists. The shorter constructor supplies a fixed source value
 * and an empty guide id.
 */
package com.belrotra.currytv.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Channel {
    public final int id;
    public final String source;
    public final String tvgId;
    /**
     * Derived only from id, never from source or tvgId: id 42 gives "play:42", so two channels
     * with the same id share it.
     */
    public final String stableId;
    public final String name;
    public final String category;
    public final String city;
    public final String logo;
    public final String streamUrl;
    public final List<String> aliases;
    public final List<String> leagues;
    public final int guideIndex;
    public final boolean backupGuide;

    public Channel(int id, String name, String category, String city,
                   String logo, String streamUrl, int guideIndex,
                   List<String> aliases, List<String> leagues,
                   boolean backupGuide) {
        // Delegates with the default source value and an empty tvgId, so both paths go through the
        // same normalization.
        this(id, name, category, city, logo, streamUrl, guideIndex,
                aliases, leagues, backupGuide, "curry", "");
    }

    public Channel(int id, String name, String category, String city,
                   String logo, String streamUrl, int guideIndex,
                   List<String> aliases, List<String> leagues,
                   boolean backupGuide, String source, String tvgId) {
        this.id = id;
        this.source = clean(source);
        this.tvgId = clean(tvgId);
        this.stableId = "play:" + id;
        this.name = clean(name);
        this.category = clean(category);
        this.city = clean(city);
        this.logo = clean(logo);
        this.streamUrl = clean(streamUrl);
        this.guideIndex = guideIndex;
        this.aliases = immutable(aliases);
        this.leagues = immutable(leagues);
        this.backupGuide = backupGuide;
    }

    @Override
    public String toString() {
        return name;
    }

    private static String clean(String value) {
        // Null becomes the empty string, and anything else loses surrounding whitespace, e.g. "
        // News " becomes "News".
        return value == null ? "" : value.trim();
    }

    private static List<String> immutable(List<String> values) {
        // Copies before wrapping, so later edits to the caller's list do not show through. Null
        // becomes an empty list, while null elements inside the list are kept.
        final List<String> cleaned = values == null ? new ArrayList<String>()
                : new ArrayList<String>(values);
        return Collections.unmodifiableList(cleaned);
    }

}
