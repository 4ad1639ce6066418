/*
 * Coordinates one provider per kind. submit takes a new ticket, posts LOADING sections at once
 * and, after a 200 ms debounce, starts each selected kind. Each kind has a single-thread worker
 * with a one-slot queue that discards the oldest waiting task, so per kind at most one search runs
 * and one waits. Every start bumps that kind's operation counter. Provider callbacks and posted
 * sections are dropped unless the ticket, operation, listener and attachment still match. All
 * fields are guarded by the controller's monitor, and listener calls run on the delivery executor
 * while that monitor is held.
 */
package com.belrotra.currytv.discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Coordinator that schedules bounded provider work and drops stale completions. */
public final class DiscoveryController implements AutoCloseable {
    /**
     * Called on the delivery executor with the ticket from submit, so the receiver can match
     * sections to its query.
     */
    public interface Listener { void onSection(long ticket, DiscoverySection section); }

    private final Executor delivery;
    private final EnumMap<DiscoveryKind, DiscoveryProvider> providers =
            new EnumMap<DiscoveryKind, DiscoveryProvider>(DiscoveryKind.class);
    private final EnumMap<DiscoveryKind, ExecutorService> workers =
            new EnumMap<DiscoveryKind, ExecutorService>(DiscoveryKind.class);
    /**
     * Per-kind counter raised by each start; together with ticket it marks which completion is
     * current.
     */
    private final EnumMap<DiscoveryKind, Long> operations =
            new EnumMap<DiscoveryKind, Long>(DiscoveryKind.class);
    private final EnumMap<DiscoveryKind, Future<?>> running =
            new EnumMap<DiscoveryKind, Future<?>>(DiscoveryKind.class);
    private final EnumMap<DiscoveryKind, DiscoverySection> sections =
            new EnumMap<DiscoveryKind, DiscoverySection>(DiscoveryKind.class);
    /**
     * Cursor of the latest start for each kind, reused by retry.
     */
    private final EnumMap<DiscoveryKind, String> cursors =
            new EnumMap<DiscoveryKind, String>(DiscoveryKind.class);
    private final ScheduledExecutorService debounce =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pending;
    private Listener listener;
    /**
     * Raised by each submit and by close; older tickets make pending work and posts no-ops.
     */
    private long ticket;
    /**
     * Raised on every attach and detach, so posts queued for an earlier attachment are dropped
     * even when the same listener object attaches again.
     */
    private long attachment;
    private boolean closed;
    private DiscoveryRequest request;

    public DiscoveryController(List<DiscoveryProvider> list, Executor delivery) {
        this.delivery = Objects.requireNonNull(delivery);
        for (DiscoveryProvider provider : list) {
            DiscoveryKind kind = provider.kind();
            if (providers.put(kind, provider) != null) throw new IllegalArgumentException("Duplicate discovery kind");
            // Core and maximum size of 1 with a one-slot queue: if a task is submitted while one
            // runs and one waits, the waiting task is discarded.
            workers.put(kind, new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(1),
                    new ThreadPoolExecutor.DiscardOldestPolicy()));
            operations.put(kind, 0L);
        }
    }

    public synchronized long submit(DiscoveryRequest value) {
        if (closed) throw new IllegalStateException("Discovery is closed");
        request = Objects.requireNonNull(value);
        // A new ticket, then the debounced start and running searches are canceled and the stored
        // sections and cursors cleared before new LOADING sections go in.
        long current = ++ticket;
        if (pending != null) pending.cancel(false);
        for (Future<?> future : running.values()) future.cancel(true);
        running.clear();
        sections.clear(); cursors.clear();
        for (DiscoveryKind kind : providers.keySet()) {
            if (value.filter != null && value.filter != kind) continue;
            DiscoverySection loading = loading(kind);
            sections.put(kind, loading);
            // Posted under the kind's current operation value; the counter is not raised until
            // start runs.
            post(current, kind, operations.get(kind), loading);
        }
        // A snapshot of the counters. The debounced task skips any kind whose counter moved,
        // because a loadMore or retry has already started it. For example, CHANNEL at 4 when
        // submit runs and raised to 5 by loadMore within 200 ms is not started again.
        EnumMap<DiscoveryKind, Long> expected = new EnumMap<DiscoveryKind, Long>(operations);
        pending = debounce.schedule(() -> {
            synchronized (DiscoveryController.this) {
                // Does nothing if the controller closed or a newer submit came in during the
                // debounce.
                if (closed || ticket != current) return;
                for (DiscoveryKind kind : providers.keySet()) {
                    if ((request.filter == null || request.filter == kind)
                            && operations.get(kind).equals(expected.get(kind))) start(kind, null);
                }
            }
        }, 200L, TimeUnit.MILLISECONDS);
        return current;
    }

    /**
     * Starts at once with no debounce; ignored before the first submit, for a kind with no
     * provider, or for a kind the filter excludes.
     */
    public synchronized void loadMore(DiscoveryKind kind, String cursor) {
        if (!closed && request != null && providers.containsKey(kind)
                && (request.filter == null || request.filter == kind)) start(kind, cursor);
    }

    /**
     * Repeats the last start of that kind with the same cursor; the cursor is null when that kind
     * has not started since the last submit.
     */
    public synchronized void retry(DiscoveryKind kind) {
        if (!closed && request != null && providers.containsKey(kind)
                && (request.filter == null || request.filter == kind)) start(kind, cursors.get(kind));
    }

    /**
     * The caller must hold the monitor; submit's debounced task, loadMore and retry call it that
     * way.
     */
    private void start(DiscoveryKind kind, String cursor) {
        long current = ticket;
        long operation = operations.get(kind) + 1;
        operations.put(kind, operation);
        cursors.put(kind, cursor);
        Future<?> old = running.remove(kind);
        if (old != null) old.cancel(true);
        // Captured so the provider keeps searching this request even if a later submit replaces
        // the field.
        DiscoveryRequest scoped = request;
        DiscoverySection loading = loading(kind);
        sections.put(kind, loading);
        post(current, kind, operation, loading);
        // True once the controller closes, a newer submit arrives or a newer start runs for this
        // kind; it is also the provider's cancel signal.
        BooleanSupplier abandoned = () -> {
            synchronized (DiscoveryController.this) {
                return closed || ticket != current || operations.get(kind) != operation;
            }
        };
        running.put(kind, workers.get(kind).submit(() -> {
            try {
                providers.get(kind).search(scoped, cursor, abandoned, section -> {
                    synchronized (DiscoveryController.this) {
                        // Sections labeled with another kind are ignored.
                        if (abandoned.getAsBoolean() || section.kind != kind) return;
                        // Trimmed before storing, so attach later replays the trimmed section.
                        DiscoverySection bounded = bounded(section);
                        sections.put(kind, bounded);
                        post(current, kind, operation, bounded);
                    }
                });
            } catch (CancellationException ignored) {
                // Canceled work has nothing to report.
            } catch (RuntimeException ignored) {
                // Any other runtime failure becomes an ERROR section with a retry message, unless
                // the work was already abandoned. CancellationException is caught first because it
                // is also a RuntimeException.
                synchronized (DiscoveryController.this) {
                    if (abandoned.getAsBoolean()) return;
                    DiscoverySection failure = new DiscoverySection(kind, SectionStatus.ERROR,
                            Collections.<DiscoveryResult>emptyList(), null, null, "",
                            "Search unavailable. Try again.", -1);
                    sections.put(kind, failure);
                    post(current, kind, operation, failure);
                }
            }
        }));
    }

    private DiscoverySection loading(DiscoveryKind kind) {
        return new DiscoverySection(kind, SectionStatus.LOADING,
                Collections.<DiscoveryResult>emptyList(), null, null, "", "Searching…", -1);
    }
    /**
     * Keeps at most 36 rows for MOVIE and SERIES and 40 for other kinds, and drops AIRING targets
     * that have ended. A row whose targets have all ended is dropped and does not count toward the
     * limit; a row that had no targets is kept. READY becomes EMPTY if nothing remains. It runs
     * again at delivery, so pruning reflects the time of delivery.
     */
    private static DiscoverySection bounded(DiscoverySection section) {
        int limit = section.kind == DiscoveryKind.MOVIE || section.kind == DiscoveryKind.SERIES ? 36 : 40;
        long now = System.currentTimeMillis();
        List<DiscoveryResult> visible = new ArrayList<DiscoveryResult>();
        for (DiscoveryResult result : section.results) {
            if (visible.size() == limit) break;
            List<DiscoveryTarget> targets = new ArrayList<DiscoveryTarget>();
            for (DiscoveryTarget target : result.availability) {
                if (target.kind == DiscoveryKind.AIRING && target.endMs <= now) continue;
                targets.add(target);
            }
            // Drop rows whose only targets have already ended.
            if (targets.isEmpty() && !result.availability.isEmpty()) continue;
            // The original result is reused when no target was removed.
            DiscoveryResult delivered = targets.size() == result.availability.size() ? result
                    : new DiscoveryResult(result.stableId, result.title, result.subtitle,
                    result.snippet, result.kind, result.matchRank, targets);
            visible.add(delivered);
        }
        return new DiscoverySection(section.kind,
                section.status == SectionStatus.READY && visible.isEmpty()
                        ? SectionStatus.EMPTY : section.status,
                visible, section.previousCursor, section.nextCursor,
                section.scopeLabel, section.message, section.progress);
    }
    /**
     * Takes the listener and attachment at post time and does nothing without a listener; the
     * queued task checks them again under the monitor before it calls the listener.
     */
    private void post(long sectionTicket, DiscoveryKind kind, long operation, DiscoverySection section) {
        final Listener current = listener;
        final long currentAttachment = attachment;
        if (current == null) return;
        delivery.execute(() -> {
            synchronized (DiscoveryController.this) {
                if (!closed && ticket == sectionTicket && operations.get(kind) == operation
                        && listener == current && attachment == currentAttachment)
                    current.onSection(sectionTicket, bounded(section));
            }
        });
    }
    /**
     * Replays every stored section to the new listener with the current ticket and operation
     * values.
     */
    public synchronized void attach(Listener value) {
        if (closed) return;
        listener = Objects.requireNonNull(value); attachment++;
        for (Map.Entry<DiscoveryKind, DiscoverySection> entry : sections.entrySet())
            post(ticket, entry.getKey(), operations.get(entry.getKey()), entry.getValue());
    }
    public synchronized void detach() { listener = null; attachment++; }
    /**
     * Raising the ticket makes any queued posts fail their check; shutdownNow interrupts the
     * debounce thread and the workers.
     */
    @Override public synchronized void close() {
        if (closed) return; closed = true; ticket++; listener = null; sections.clear();
        if (pending != null) pending.cancel(false);
        for (Future<?> future : running.values()) future.cancel(true);
        debounce.shutdownNow();
        for (ExecutorService service : workers.values()) service.shutdownNow();
    }
}
