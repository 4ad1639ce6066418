/*
 * Keeps in-memory aliases, hidden flags and a preferred order, all keyed by stable channel id.
 * displayName swaps in an alias where one is set. project drops hidden channels, reorders the rest
 * and returns a read-only copy, so the caller's list is never changed.
 */
package com.belrotra.currytv.features;

import com.belrotra.currytv.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local channel presentation. Names are keyed by stable channel identity and
 * are kept in memory only; they never alter the source channel list.
 */
public final class ChannelPresentation {
    private final Map<String, String> aliases = new HashMap<>();
    private final Set<String> hidden = new HashSet<>();
    private final List<String> order = new ArrayList<>();

    public void rename(String stableId, String alias) {
        // A null or blank alias removes the rename; otherwise the trimmed text is stored, so "
        // News " becomes "News".
        if (alias == null || alias.trim().isEmpty()) aliases.remove(stableId);
        else aliases.put(stableId, alias.trim());
    }

    public String displayName(Channel channel) {
        String alias = aliases.get(channel.stableId);
        return alias == null ? channel.name : alias;
    }

    public void setHidden(String stableId, boolean value) {
        if (value) hidden.add(stableId); else hidden.remove(stableId);
    }

    public boolean hidden(String stableId) { return hidden.contains(stableId); }

    public void setOrder(List<String> stableIds) {
        order.clear();
        // Duplicate ids keep only their first position, so [x, y, x] becomes [x, y].
        for (String id : stableIds) if (!order.contains(id)) order.add(id);
    }

    public List<Channel> project(List<Channel> channels) {
        List<Channel> visible = new ArrayList<>();
        for (Channel c : channels) if (!hidden(c.stableId)) visible.add(c);
        if (!order.isEmpty()) {
            Map<String, Integer> rank = new HashMap<>();
            // Rank is the position in order. List.sort is stable, so with order [b, a] and visible
            // [a, b, c] the result is [b, a, c], and unranked channels keep their source order.
            for (int i = 0; i < order.size(); i++) rank.put(order.get(i), i);
            // Channels without an explicit position sort after all ranked ones
            visible.sort((a, b) -> Integer.compare(
                    rank.containsKey(a.stableId) ? rank.get(a.stableId) : Integer.MAX_VALUE,
                    rank.containsKey(b.stableId) ? rank.get(b.stableId) : Integer.MAX_VALUE));
        }
        return Collections.unmodifiableList(visible);
    }
}
