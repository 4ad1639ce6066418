/*
 * Gives the live providers one set of rules: whether a request is still current, whether a channel
 * is in scope, how page cursors are written and read, and how a full ordered list is cut into a
 * DiscoverySection. Cursors are plain page numbers. Each page request therefore rebuilds and sorts
 * the whole list, and page() slices it.
 */
package com.belrotra.currytv.discovery;

import com.belrotra.currytv.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Scope checks, page cursors and paging shared by the live discovery providers. */
final class ProviderSupport {
    /**
     * Rows per page; the controller delivers at most 40 rows of a non-library section.
     */
    private static final int PAGE_SIZE = 40;
    /**
     * The highest page the guide search accepts.
     */
    private static final int MAX_PAGE = 1_000_000;

    private ProviderSupport() {}

    /** True while the request's profile and scope revision are still the current ones. */
    static boolean current(DiscoveryRequest request, DiscoveryAccess access) {
        // Both values must match, so a profile switch or a change in access.revision() makes every
        // older request stale.
        return request.profileId.equals(access.profileId()) && request.profileRevision == access.revision();
    }

    /** The channel's source is one the request searches, and the profile may see the channel. */
    static boolean allowed(DiscoveryRequest request, DiscoveryAccess access, Channel channel) {
        return request.sources.contains(channel.source) && access.canSee(channel);
    }

    /**
     * Null is the first page. Anything but a decimal page number from 0 to 1,000,000 throws, e.g.
     * "-1", "01" or "1000001".
     */
    static int page(String cursor) {
        if (cursor == null) return 0;
        // The pattern admits at most seven digits and no leading zero, so parseInt cannot
        // overflow. The second test then rejects 1,000,001 through 9,999,999.
        if (!cursor.matches("0|[1-9][0-9]{0,6}") || Integer.parseInt(cursor) > MAX_PAGE)
            throw new IllegalArgumentException("Invalid discovery page");
        return Integer.parseInt(cursor);
    }

    static String cursor(int page) {
        return Integer.toString(page);
    }

    /** Shown under the panel heading, e.g. "Sources: CURRY + P". */
    static String scope(DiscoveryRequest request) {
        List<String> names = new ArrayList<String>();
        for (String source : request.sources) names.add(source.toUpperCase(Locale.US));
        return names.isEmpty() ? "No selected sources" : "Sources: " + join(" + ", names);
    }

    static String join(String separator, List<String> values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.append(separator);
            out.append(values.get(i));
        }
        return out.toString();
    }

    /**
     * One page of at most 40 rows from the full ordered list. A previous cursor exists past page
     * 0, and a next cursor only while rows remain after this page.
     */
    static DiscoverySection page(DiscoveryKind kind, List<DiscoveryResult> all, int page,
                                 SectionStatus status, String scopeLabel, String message) {
        // The long multiply keeps the product exact. A page past the end, e.g. 1,000,000 giving
        // 40,000,000, is clamped to the list size and yields an empty page that still has a
        // previous cursor. Example: with 95 rows, page 2 gives from 80, to 95, previous "1" and no
        // next cursor.
        int from = (int) Math.min(all.size(), page * (long) PAGE_SIZE);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        return new DiscoverySection(kind, status, all.subList(from, to),
                page > 0 ? cursor(page - 1) : null,
                to < all.size() ? cursor(page + 1) : null,
                scopeLabel, message, 100);
    }
}
