/*
 * Runs guide searches for programs that have not ended, turns the hits into airing results, and
 * keeps one Watch per search so that later guide state changes reach the same callback. search
 * registers the Watch under the watches lock before it starts the guide search. The snapshot
 * callback stores its section in the Watch's previous, so the Watch can re-send those results as
 * STALE when the guide updates or reports a message. Watches stay registered until they are seen
 * as canceled, evicted past 32, or removed by close, which also asks the guide to drop canceled
 * queries.
 */
package com.belrotra.currytv.discovery;

import com.belrotra.currytv.data.GuideSearchRepository;
import com.belrotra.currytv.features.ProgramSearchIndex;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Searches the program guide for airings that have not ended yet and follows guide state changes. */
public final class AiringDiscoveryProvider implements DiscoveryProvider, AutoCloseable {
    private final GuideSearchRepository guide;
    private final DiscoveryAccess access;
    /**
     * Guarded by its own monitor and kept in insertion order, so index 0 is always the oldest
     * Watch.
     */
    private final List<Watch> watches = new ArrayList<Watch>();
    /**
     * Volatile because Watch.canceled and the top of search read it without the lock; search
     * checks it again under the lock.
     */
    private volatile boolean closed;

    public AiringDiscoveryProvider(GuideSearchRepository guide, DiscoveryAccess access) {
        this.guide = guide;
        this.access = access;
    }

    @Override public DiscoveryKind kind() { return DiscoveryKind.AIRING; }

    @Override public void search(
            DiscoveryRequest request,
            String cursor,
            BooleanSupplier canceled,
            Consumer<DiscoverySection> callback) {
        if (closed || canceled.getAsBoolean() || !ProviderSupport.current(request, access)) return;
        guide.retry();
        int page = ProviderSupport.page(cursor);
        Watch watch = new Watch(request, canceled, callback);
        synchronized (watches) {
            if (closed) return;
            // Prunes watches whose searches are canceled and unregisters them from the guide, so
            // stale listeners do not build up.
            Iterator<Watch> iterator = watches.iterator();
            while (iterator.hasNext()) {
                Watch old = iterator.next();
                if (old.canceled()) { guide.removeListener(old); iterator.remove(); }
            }
            // After pruning, if 32 watches remain, the oldest is dropped and unregistered before
            // the new one is appended, so the list never holds more than 32.
            if (watches.size() >= 32) guide.removeListener(watches.remove(0));
            watches.add(watch);
        }
        // Checks closed again because close may have run between the two locked blocks; without
        // the check, the listener would be added after close had unregistered everything and would
        // stay attached.
        synchronized (watches) { if (closed) return; guide.addListener(watch); }
        // The guide gets a clock, the page, a per-channel access filter and the Watch's cancel
        // check, and calls back with a snapshot of hits.
        guide.search(
                request.query,
                () -> System.currentTimeMillis(),
                page,
                channel -> ProviderSupport.allowed(request, access, channel),
                watch::canceled,
                snapshot -> {
                    // The snapshot can arrive after the search was abandoned, and then nothing is
                    // built.
                    if (watch.canceled()) return;
                    List<DiscoveryResult> results = new ArrayList<DiscoveryResult>();
                    long now = System.currentTimeMillis();
                    // A new formatter for each snapshot, since DateFormat instances are not meant
                    // to be shared between threads.
                    DateFormat time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                    for (ProgramSearchIndex.Hit hit : snapshot.hits) {
                        Channel channel = hit.channel;
                        Program program = hit.program;
                        // Drops programs whose end is at or before now, and checks channel access
                        // again because profile access may have changed while the guide searched.
                        if (program.endMs <= now || !ProviderSupport.allowed(request, access, channel)) continue;
                        DiscoveryTarget target = DiscoveryTarget.airing(
                                channel.id, program.startMs, program.endMs, program.episodeId);
                        int rank = QueryText.rank(request.query, program.title, program.description);
                        String snippet = rank == 3 ? QueryText.snippet(request.query, program.description) : "";
                        // The subtitle is the channel label plus the start time in medium date and
                        // short time form.
                        results.add(new DiscoveryResult(target.stableId, program.title,
                                access.label(channel) + " · " + time.format(new Date(program.startMs)),
                                snippet, kind(), rank, Collections.singletonList(target)));
                    }
                    GuideSearchRepository.State state = guide.state();
                    // Any sign of old data wins: a "stale" snapshot, an updating guide or a
                    // non-empty guide message gives STALE even with results. For example, 5
                    // results while the guide is updating give STALE, the updating message and
                    // state.progress; 0 results on an idle guide with no message give EMPTY.
                    SectionStatus status = "stale".equals(snapshot.generation.guideStatus)
                            || state.updating || !state.message.isEmpty()
                            ? SectionStatus.STALE : results.isEmpty()
                            ? SectionStatus.EMPTY : SectionStatus.READY;
                    // Page 0 gets no previous cursor, and a next cursor exists only when the
                    // snapshot says there are more hits; progress is 100 unless the guide is
                    // updating.
                    DiscoverySection section = new DiscoverySection(
                            kind(), status, results,
                            page > 0 ? ProviderSupport.cursor(page - 1) : null,
                            snapshot.hasMore ? ProviderSupport.cursor(page + 1) : null,
                            ProviderSupport.scope(request),
                            state.updating ? "Updating guide; showing saved results."
                                            : status == SectionStatus.STALE ? "Showing saved guide information." : "",
                            state.updating ? state.progress : 100);
                    // Stored even if delivery is skipped, so a later guide state change can
                    // re-send these results as stale.
                    watch.previous.set(section);
                    if (!watch.canceled()) callback.accept(section);
                });
    }

    /**
     * Sets closed under the same lock that search uses, so no Watch can be added after the list is
     * cleared.
     */
    @Override public void close() {
        synchronized (watches) {
            closed = true;
            for (Watch watch : watches) guide.removeListener(watch);
            watches.clear();
        }
        guide.removeCanceledQueries();
    }

    /**
     * Guide state listener for one search; it shares the provider's closed flag and access.
     */
    private final class Watch implements Consumer<GuideSearchRepository.State> {
        final DiscoveryRequest request;
        final BooleanSupplier canceled;
        final Consumer<DiscoverySection> deliver;
        /**
         * The last section from the search callback; null until the first snapshot, which makes
         * state updates send LOADING or an empty error instead of STALE.
         */
        final AtomicReference<DiscoverySection> previous = new AtomicReference<DiscoverySection>();

        Watch(DiscoveryRequest request, BooleanSupplier canceled, Consumer<DiscoverySection> deliver) {
            this.request = request;
            this.canceled = canceled;
            this.deliver = deliver;
        }

        /**
         * True once the provider is closed, the caller cancels, or the request is no longer
         * current for the access profile and revision.
         */
        boolean canceled() {
            return closed || canceled.getAsBoolean() || !ProviderSupport.current(request, access);
        }

        @Override public void accept(GuideSearchRepository.State state) {
            // Canceled watches unregister themselves on the next state change.
            if (canceled()) { guide.removeListener(this); return; }
            // While the guide updates, the previous results and cursors are re-sent as STALE, or
            // an empty LOADING section is sent if there were none; the message and progress come
            // from the guide state.
            if (state.updating) {
                DiscoverySection old = previous.get();
                deliver.accept(new DiscoverySection(kind(),
                        old == null ? SectionStatus.LOADING : SectionStatus.STALE,
                        old == null ? Collections.<DiscoveryResult>emptyList() : old.results,
                        old == null ? null : old.previousCursor,
                        old == null ? null : old.nextCursor,
                        ProviderSupport.scope(request), state.message, state.progress));
            } else if (!state.ready || !state.message.isEmpty()) {
                // Reached when the guide is not ready or has a message. With previous results the
                // section is STALE. Without them it is UNAVAILABLE with a default text when there
                // is no message, or ERROR with the guide's message. A ready, idle guide with no
                // message sends nothing here.
                DiscoverySection old = previous.get();
                deliver.accept(new DiscoverySection(kind(),
                        old != null ? SectionStatus.STALE
                        : state.message.isEmpty() ? SectionStatus.UNAVAILABLE : SectionStatus.ERROR,
                        old == null ? Collections.<DiscoveryResult>emptyList() : old.results,
                        old == null ? null : old.previousCursor,
                        old == null ? null : old.nextCursor,
                        ProviderSupport.scope(request),
                        state.message.isEmpty() ? "Guide is not available yet." : state.message,
                        state.progress));
            }
        }
    }
}
