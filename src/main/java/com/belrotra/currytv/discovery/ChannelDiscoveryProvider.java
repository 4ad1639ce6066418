/*
 * Filters the cached channel catalog by profile access and query text, drops channels that repeat
 * a target stable id, ranks and sorts the matches, and delivers one page as a READY section. The
 * search runs on the calling thread. Cancellation and request currency are checked before the
 * scan, for every channel and before delivery, so a superseded search returns without calling
 * back.
 */
package com.belrotra.currytv.discovery;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Searches the cached channel catalog. */
public final class ChannelDiscoveryProvider implements DiscoveryProvider {
    private final CatalogRepository catalog;
    private final DiscoveryAccess access;

    public ChannelDiscoveryProvider(CatalogRepository catalog, DiscoveryAccess access) {
        this.catalog = catalog;
        this.access = access;
    }

    @Override public DiscoveryKind kind() { return DiscoveryKind.CHANNEL; }

    @Override public void search(
            DiscoveryRequest request,
            String cursor,
            BooleanSupplier canceled,
            Consumer<DiscoverySection> callback) {
        if (canceled.getAsBoolean() || !ProviderSupport.current(request, access)) return;
        int page = ProviderSupport.page(cursor);
        List<DiscoveryResult> results = new ArrayList<DiscoveryResult>();
        Set<String> seen = new HashSet<String>();
        for (Channel channel : catalog.cached().channels) {
            // Checked for every channel so a long catalog scan stops as soon as the search is
            // superseded.
            if (canceled.getAsBoolean() || !ProviderSupport.current(request, access)) return;
            if (!ProviderSupport.allowed(request, access, channel)) continue;
            String title = access.label(channel);
            // The text to match holds name, city, category and aliases; the access label is put in
            // front of it for matching, and it is kept apart from the title for ranking.
            String text = channel.name + " " + channel.city + " " + channel.category
                    + " " + ProviderSupport.join(" ", channel.aliases);
            if (!QueryText.matches(request.query, title + " " + text)) continue;
            DiscoveryTarget target = DiscoveryTarget.channel(channel.id);
            // Channels with the same id give the same stable id; only the first is kept.
            if (!seen.add(target.stableId)) continue;
            int rank = QueryText.rank(request.query, title, text);
            // The subtitle drops the city when it is empty; a negative rank is stored as 3.
            results.add(new DiscoveryResult(target.stableId, title,
                    channel.city.isEmpty() ? channel.category : channel.city + " · " + channel.category,
                    "", kind(), rank < 0 ? 3 : rank, Collections.singletonList(target)));
        }
        // Sorts by ascending rank, then normalized title, then stable id, so ties always come out
        // in the same order from one call to the next.
        Collections.sort(results, Comparator.comparingInt((DiscoveryResult r) -> r.matchRank)
                .thenComparing(r -> QueryText.normalize(r.title))
                .thenComparing(r -> r.stableId));
        // A final check, so a search canceled during sorting delivers nothing.
        if (!canceled.getAsBoolean() && ProviderSupport.current(request, access)) {
            // The full sorted list and the page number are given to ProviderSupport.page, which
            // builds the section for that page.
            callback.accept(ProviderSupport.page(kind(), results, page,
                    SectionStatus.READY, ProviderSupport.scope(request), ""));
        }
    }
}
