/*
 * Packages one page of one provider's results with its status, paging cursors and panel text. The
 * results are copied into a read-only list at construction. The paging code can therefore pass a
 * subList view without the section depending on the source list afterwards.
 */
package com.belrotra.currytv.discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable page of results for one discovery kind. */
public final class DiscoverySection {
    public final DiscoveryKind kind;
    public final SectionStatus status;
    public final List<DiscoveryResult> results;
    /** Null when there is no such page. */
    public final String previousCursor;
    /**
     * Null when no later page exists. As ProviderSupport builds it, otherwise a decimal page
     * number that ProviderSupport.page(String) accepts.
     */
    public final String nextCursor;
    public final String scopeLabel;
    public final String message;
    /** Percent done, or -1 when unknown. */
    public final int progress;

    public DiscoverySection(DiscoveryKind kind, SectionStatus status, List<DiscoveryResult> results,
                            String previousCursor, String nextCursor, String scopeLabel,
                            String message, int progress) {
        this.kind = kind;
        this.status = status;
        // Copied, so later changes to the caller's list do not show here.
        this.results = Collections.unmodifiableList(new ArrayList<DiscoveryResult>(results));
        this.previousCursor = previousCursor;
        this.nextCursor = nextCursor;
        this.scopeLabel = scopeLabel;
        this.message = message;
        this.progress = progress;
    }
}
