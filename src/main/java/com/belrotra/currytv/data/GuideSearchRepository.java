/*
 * Keeps one searchable program index in step with the newest submitted catalog snapshot, using two
 * threads that hand work to each other through fields guarded by the repository monitor. update
 * and retry record a numbered generation and wake the builder. The builder hashes the snapshot
 * into a 64-character key, builds the index for that key and queues the result as a publication.
 * The query worker then opens that key as the live index, writes the key to a marker file in the
 * cache and reruns pending searches; when no index is live it first tries to reopen the key stored
 * in the marker. Progress, completion and failure reach listeners only for the newest generation,
 * and old index files are pruned down to three while keys in use are kept.
 */
package com.belrotra.currytv.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AtomicFile;

import com.belrotra.currytv.features.ProgramSearchIndex;
import com.belrotra.currytv.features.SearchDiagnostics;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Builds a content-keyed program search index for the newest catalog snapshot
 * on a single builder thread, then publishes it and runs searches on a separate
 * query worker. The key of the published index is stored on disk so it can be
 * reopened later. Listener and search callbacks never run while the repository
 * monitor is held.
 */
public final class GuideSearchRepository implements AutoCloseable {
    /**
     * Immutable view handed to listeners: progress is -1 before any build and after a failure, 0
     * to 99 while building and 100 once published; message is the error text, else the syncing
     * text while updating, else empty.
     */
    public static final class State {
        public final boolean ready;
        public final boolean updating;
        public final int progress;
        public final String message;

        State(boolean ready, boolean updating, int progress, String message) {
            this.ready = ready;
            this.updating = updating;
            this.progress = progress;
            this.message = message;
        }
    }

    /**
     * Pruning aims for this many index files, but protected keys can leave more in place.
     */
    private static final int MAX_RETAINED_INDEXES = 3;
    /**
     * When the pending list is full, the oldest query is dropped to make room for the new one.
     */
    private static final int MAX_PENDING_QUERIES = 32;
    /**
     * Cache file name that holds the key of the last published index.
     */
    private static final String MARKER = "guide-discovery-current-v3";
    /**
     * prune only considers cache files that start with this prefix and end in .db.
     */
    private static final String PREFIX = "guide-discovery-v3-";

    /**
     * Pairs a snapshot with its id from requestedGeneration, so late progress, publications and
     * failures can be told apart from the newest request.
     */
    private static final class Generation {
        final long id;
        final CatalogRepository.Snapshot snapshot;

        Generation(long id, CatalogRepository.Snapshot snapshot) {
            this.id = id;
            this.snapshot = snapshot;
        }
    }

    /**
     * A built key waiting for the query worker to make it the live index; only the highest
     * generation is kept.
     */
    private static final class Publication {
        final Generation generation;
        final String key;

        Publication(Generation generation, String key) {
            this.generation = generation;
            this.key = key;
        }
    }

    /**
     * A pending search; it stays in the pending list after delivery and runs again whenever dirty
     * is set, so its callback can fire once per newly published or restored index until it is
     * canceled or fails.
     */
    private static final class Query {
        /**
         * Volatile because it is set when a caller callback throws, which can happen on the query
         * worker outside the lock.
         */
        volatile boolean failed;
        /**
         * Starts true so a new query runs on the next drain; guarded by the repository monitor.
         */
        boolean dirty = true;
        final String query;
        final LongSupplier clock;
        final int page;
        final Predicate<Channel> allowed;
        final BooleanSupplier canceled;
        final Consumer<ProgramSearchIndex.Page> deliver;

        Query(
                String query,
                LongSupplier clock,
                int page,
                Predicate<Channel> allowed,
                BooleanSupplier canceled,
                Consumer<ProgramSearchIndex.Page> deliver
        ) {
            this.query = query;
            // The clock is read on every run, so it is checked for null up front; the other
            // callbacks are not checked here.
            this.clock = Objects.requireNonNull(clock);
            this.page = page;
            this.allowed = allowed;
            this.canceled = canceled;
            this.deliver = deliver;
        }
    }

    private final Context context;
    /**
     * Runs buildLoop; shutdownNow in close interrupts it.
     */
    private final ExecutorService builder = Executors.newSingleThreadExecutor();
    /**
     * One worker thread with a queue of two; queryScheduled normally keeps at most one drain
     * submitted, and a submission beyond the queue's capacity is rejected.
     */
    private final ExecutorService queries = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2)
    );
    /**
     * Guarded by the monitor and kept to at most MAX_PENDING_QUERIES entries.
     */
    private final List<Query> pending = new ArrayList<>();
    private final List<Consumer<State>> listeners = new ArrayList<>();

    /**
     * Newest generation not yet taken by the builder; a newer update replaces it, so a snapshot
     * superseded before the builder takes it is never built.
     */
    private Generation latest;
    private Publication publication;
    /**
     * Read and written only on the query worker, as are currentKey and publishedGeneration, so no
     * lock is taken around them.
     */
    private ProgramSearchIndex index;
    private String currentKey;
    /**
     * True while a buildLoop task is submitted or running.
     */
    private boolean scheduled;
    private boolean queryScheduled;
    /**
     * Asks the query worker to try the stored index for lastSubmitted; the worker acts on it only
     * while no index is live.
     */
    private boolean restoreRequested;
    /**
     * Compared by identity, so resubmitting the same object is ignored while an equal but distinct
     * snapshot starts a new generation.
     */
    private CatalogRepository.Snapshot lastSubmitted;
    private volatile boolean closed;
    /**
     * Id of the newest generation; only that generation may change progress, updating and error.
     */
    private long requestedGeneration;
    private long publishedGeneration;
    private volatile boolean ready;
    private volatile boolean updating;
    private volatile int progress = -1;
    private volatile String error = "";
    /**
     * Key kept from pruning for the live index or for one being reopened.
     */
    private volatile String protectedKey;
    private volatile String buildingKey;
    private volatile String publishingKey;
    /**
     * Counts "build" stages reported to the builder's diagnostics.
     */
    private volatile long builds;

    public GuideSearchRepository(Context context) {
        // Holds the application context, which outlives any single screen.
        this.context = context.getApplicationContext();
    }

    /** Submits a catalog snapshot for indexing. A running builder picks up only the newest one. */
    public void update(CatalogRepository.Snapshot snapshot) {
        synchronized (this) {
            // Null snapshots and the object already submitted are ignored; listeners hear the new
            // updating state only after the lock is released.
            if (closed || snapshot == null || snapshot == lastSubmitted) return;
            lastSubmitted = snapshot;
            enqueueBuildLocked(snapshot);
        }
        notifyState();
    }

    /** Rebuilds the last submitted snapshot after a failed refresh. */
    public void retry() {
        synchronized (this) {
            // Acts only after a failure: there must be an error, no build in flight and a snapshot
            // to rebuild.
            if (closed || updating || lastSubmitted == null || error.isEmpty()) return;
            enqueueBuildLocked(lastSubmitted);
        }
        notifyState();
    }

    private void enqueueBuildLocked(CatalogRepository.Snapshot snapshot) {
        // Pre-increment gives ids 1, 2, 3 and so on; overwriting latest drops any snapshot the
        // builder has not yet taken.
        latest = new Generation(++requestedGeneration, snapshot);
        updating = true;
        error = "";
        progress = 0;
        // Also lets the query worker reopen the stored index while the build runs, if none is live
        // yet.
        restoreRequested = true;
        signalQueriesLocked();
        // A running loop picks up latest on its next pass, so no second task is submitted.
        if (!scheduled) {
            scheduled = true;
            builder.execute(this::buildLoop);
        }
    }

    public State state() {
        // Reads volatile fields without the lock, so a state taken during a change may combine old
        // and new values.
        return new State(
                ready,
                updating,
                progress,
                error.isEmpty() ? (updating ? "Synchronizing guide…" : "") : error
        );
    }

    public void addListener(Consumer<State> listener) {
        State current;
        synchronized (this) {
            if (closed) return;
            listeners.add(listener);
            // Taken under the lock so the listener starts from the state current at registration.
            current = state();
        }
        // Deliver outside the lock so the listener cannot reenter while it is held.
        try {
            listener.accept(current);
        } catch (RuntimeException ignored) {
        }
    }

    public synchronized void removeListener(Consumer<State> listener) {
        listeners.remove(listener);
    }

    /** Drops pending queries whose caller canceled them or whose callbacks failed. */
    public synchronized void removeCanceledQueries() {
        // discard runs the callers' cancellation callbacks while the monitor is held.
        pending.removeIf(this::discard);
    }

    public long buildCount() {
        return builds;
    }

    /** Queues a search with a fixed clock. This never waits for indexing. */
    public void search(
            String query,
            long nowMs,
            int page,
            Predicate<Channel> allowed,
            BooleanSupplier canceled,
            Consumer<ProgramSearchIndex.Page> callback
    ) {
        search(query, () -> nowMs, page, allowed, canceled, callback);
    }

    /** Queues a search; the clock is read when the query actually runs. */
    public void search(
            String query,
            LongSupplier nowMs,
            int page,
            Predicate<Channel> allowed,
            BooleanSupplier canceled,
            Consumer<ProgramSearchIndex.Page> callback
    ) {
        // Only pages 0 through 1,000,000 are accepted, checked before anything is queued.
        if (page < 0 || page > 1_000_000) throw new IllegalArgumentException("Invalid page");
        Query request = new Query(query, nowMs, page, allowed, canceled, callback);
        synchronized (this) {
            // A query already canceled when submitted is dropped without running.
            if (closed || discard(request)) {
                return;
            }
            pending.removeIf(this::discard);
            // Example: with 32 live queries, the oldest is removed and the new one becomes the
            // 32nd.
            if (pending.size() >= MAX_PENDING_QUERIES) pending.remove(0);
            pending.add(request);
            signalQueriesLocked();
        }
    }

    /** A query is dropped once it failed or its caller reports it canceled. */
    private boolean discard(Query query) {
        try {
            // A throwing cancellation callback marks the query failed, so later checks drop it
            // without calling that callback again.
            return query.failed || query.canceled.getAsBoolean();
        } catch (RuntimeException callerCallbackFailure) {
            query.failed = true;
            return true;
        }
    }

    /**
     * Builds generations one at a time until latest is empty or the repository closes; scheduled
     * is cleared under the same lock that enqueueBuildLocked checks, so a snapshot submitted as
     * the loop exits is either taken here or gets a fresh task.
     */
    private void buildLoop() {
        while (!closed) {
            Generation generation;
            synchronized (this) {
                generation = latest;
                latest = null;
                if (generation == null) {
                    scheduled = false;
                    return;
                }
            }
            try {
                CatalogRepository.Snapshot snapshot = generation.snapshot;
                // Identical catalog content yields the same key, so an unchanged catalog maps to
                // the index and marker it already has.
                String key = fingerprint(snapshot);
                synchronized (this) {
                    buildingKey = key;
                }
                long expected = 0L;
                // Total program count, used as the denominator for progress.
                for (List<Program> programs : snapshot.programs.values()) expected += programs.size();
                long totalPrograms = expected;
                SearchDiagnostics diagnostics = new SearchDiagnostics() {
                    @Override
                    public void stage(String stage, long ignoredElapsed, long completed, long ignoredDocuments, long ignoredCharacters) {
                        if ("build".equals(stage)) builds++;
                        if ("progress".equals(stage)) {
                            boolean publish;
                            synchronized (GuideSearchRepository.this) {
                                // Progress from a superseded generation is dropped. Example: 150
                                // of 400 programs gives 37, while 400 of 400 gives 100 capped to
                                // 99, since 100 is set only on publish; an empty catalog reports
                                // 100 at once.
                                publish = generation.id == requestedGeneration;
                                if (publish) {
                                    progress = totalPrograms == 0L ? 100
                                            : (int) Math.min(99L,
                                            completed * 100L / totalPrograms);
                                }
                            }
                            if (publish) notifyState();
                        }
                    }

                    @Override
                    public void canceled(String ignoredStage, long completed) {
                    }
                };
                // The staged handle is closed once built; the query worker opens the key again
                // when publishing.
                try (ProgramSearchIndex staged = new ProgramSearchIndex(context, key, diagnostics)) {
                    // Only close() stops indexing.
                    staged.ensure(snapshot, () -> closed);
                }
                synchronized (this) {
                    if (closed) return;
                    // Keeps the newest generation when builds finish faster than the worker
                    // publishes them.
                    if (publication == null || publication.generation.id < generation.id) {
                        publication = new Publication(generation, key);
                    }
                    signalQueriesLocked();
                }
                prune(key);
            } catch (CancellationException canceled) {
                // A cancellation that does not come from close leaves the loop running so it can
                // take the next generation.
                if (closed) return;
            } catch (RuntimeException terminal) {
                // Other failures are reported only if this is still the newest generation, and the
                // loop then continues.
                failGeneration(generation.id);
            }
        }
    }

    private void failGeneration(long generationId) {
        boolean publish = false;
        synchronized (this) {
            // A failure of a superseded generation stays silent, because a newer build is already
            // reporting its own state.
            if (!closed && generationId == requestedGeneration) {
                publish = true;
                updating = false;
                progress = -1;
                error = "Guide search unavailable. Try again.";
            }
        }
        if (publish) notifyState();
    }

    /**
     * Schedules the single query worker, which publishes built indexes, restores
     * the stored index and runs pending searches.
     */
    private void signalQueriesLocked() {
        if (closed || queryScheduled) return;
        queryScheduled = true;
        try {
            // RejectedExecutionException, from a full queue or a shut-down executor, resets the
            // flag so a later signal can retry, and propagates to the caller of update, retry or
            // search.
            queries.execute(this::drainQueries);
        } catch (RejectedExecutionException repositoryClosed) {
            queryScheduled = false;
            throw repositoryClosed;
        }
    }

    /**
     * Each pass takes at most one publication, else one restore attempt, then runs every dirty
     * query against the live index; passes repeat until no publication, restore request or dirty
     * query remains, and that check shares the lock with clearing queryScheduled so a concurrent
     * signal is not lost.
     */
    private void drainQueries() {
        try {
            while (true) {
                Publication publish;
                CatalogRepository.Snapshot restore;
                synchronized (this) {
                    if (closed) {
                        queryScheduled = false;
                        return;
                    }
                    publish = publication;
                    publication = null;
                    publishingKey = publish == null ? null : publish.key;
                    restore = restoreRequested ? lastSubmitted : null;
                    restoreRequested = false;
                }
                try {
                    if (publish != null) {
                        publish(publish);
                    } else if (index == null && restore != null) {
                        restore(restore);
                    }
                } finally {
                    // Cleared in finally so a failed publish no longer shields its key from
                    // pruning.
                    publishingKey = null;
                }
                List<Query> immediate = new ArrayList<>();
                synchronized (this) {
                    pending.removeIf(this::discard);
                    for (Query query : pending) {
                        // Clearing dirty before running means a publication arriving mid-search
                        // sets it again and the query reruns.
                        if (query.dirty) {
                            query.dirty = false;
                            immediate.add(query);
                        }
                    }
                }
                // Without a live index, dirty queries are consumed but not run; publish or restore
                // marks them dirty again once an index exists.
                ProgramSearchIndex current = index;
                if (current != null) {
                    for (Query query : immediate) run(query);
                }
                synchronized (this) {
                    boolean more = false;
                    for (Query query : pending) more |= query.dirty;
                    if (publication == null && !restoreRequested && !more) {
                        queryScheduled = false;
                        return;
                    }
                }
            }
        } catch (RuntimeException terminal) {
            // An unexpected failure ends this drain; remaining work waits for the next signal.
            queryFailed();
            synchronized (this) {
                queryScheduled = false;
            }
        } finally {
            // Only this worker touches the index, so close relies on a drain to release it.
            if (closed && index != null) {
                try { index.close(); } catch (RuntimeException ignored) { }
                index = null;
            }
        }
    }

    private void publish(Publication target) {
        // A generation older than the one already live is skipped.
        if (closed || target.generation.id < publishedGeneration) return;
        try {
            CatalogRepository.Snapshot snapshot = target.generation.snapshot;
            String key = target.key;
            // A new key opens its own index and swaps it in before closing the old one; the same
            // key reuses the live index.
            if (!key.equals(currentKey)) {
                ProgramSearchIndex staged = new ProgramSearchIndex(context, key, SearchDiagnostics.NONE);
                boolean activated = false;
                try {
                    staged.ensure(snapshot, () -> closed);
                    ProgramSearchIndex previous = index;
                    index = staged;
                    currentKey = key;
                    protectedKey = key;
                    activated = true;
                    if (previous != null) previous.close();
                } finally {
                    // A failed or canceled open closes the staged handle instead of leaving it
                    // open.
                    if (!activated) staged.close();
                }
            } else {
                index.ensure(snapshot, () -> closed);
            }
            // The marker is written only after the index is live, so restore reopens a key that
            // was actually published; a write failure is ignored.
            remember(key);
            publishedGeneration = target.generation.id;
            ready = true;
            synchronized (this) {
                // Only the newest generation ends the updating state, but an older one still
                // becomes searchable.
                if (target.generation.id == requestedGeneration) {
                    updating = false;
                    error = "";
                    progress = 100;
                }
                // Rerun pending queries against the newly published index.
                for (Query pendingQuery : pending) pendingQuery.dirty = true;
            }
            notifyState();
            prune(key);
        } catch (CancellationException ignored) {
            // Canceled by close().
        } catch (RuntimeException terminal) {
            failGeneration(target.generation.id);
        }
    }

    private void run(Query query) {
        try {
            if (closed || discard(query)) return;
            ProgramSearchIndex.Page result = index.search(
                    query.query,
                    query.clock.getAsLong(),
                    query.page,
                    query.allowed,
                    // Stops on close() or caller cancellation.
                    () -> closed || (query.canceled.getAsBoolean())
            );
            // Skip delivery if the caller canceled during the search.
            if (!closed && !discard(query)) {
                query.deliver.accept(result);
            }
        } catch (CancellationException ignored) {
            // lifecycle cleanup, not a user-visible failure.
        } catch (RuntimeException terminal) {
            // A throwing search or callback marks only this query failed and sets the shared
            // error.
            query.failed = true;
            queryFailed();
        }
    }

    private void queryFailed() {
        synchronized (this) {
            if (closed) return;
            // Sets the error without clearing updating or progress.
            error = "Guide search unavailable. Try again.";
        }
        notifyState();
    }

    private void notifyState() {
        // The copy lets a listener add or remove listeners during delivery.
        State current = state();
        List<Consumer<State>> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Consumer<State> listener : snapshot) {
            try {
                listener.accept(current);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Created on each call; AtomicFile replaces the whole file on finishWrite, so a reader sees
     * either the old or the new key.
     */
    private AtomicFile marker() {
        return new AtomicFile(new File(context.getCacheDir(), MARKER));
    }

    private void remember(String key) {
        AtomicFile file = marker();
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(key.getBytes(StandardCharsets.US_ASCII));
            file.finishWrite(output);
        } catch (IOException storageFailure) {
            // A failed write is abandoned and the previous marker stays in place.
            if (output != null) file.failWrite(output);
        }
    }

    private void restore(CatalogRepository.Snapshot snapshot) {
        if (closed || index != null) return;
        ProgramSearchIndex restored = null;
        try (FileInputStream input = marker().openRead()) {
            // One spare byte detects a longer file: only a read of exactly 64 bytes passes, the
            // length of a SHA-256 hex key.
            byte[] value = new byte[65];
            int read = input.read(value);
            if (read != 64) return;
            String key = new String(value, 0, read, StandardCharsets.US_ASCII);
            // Lowercase hex matches what fingerprint produces.
            if (!key.matches("[a-f0-9]{64}")) return;
            synchronized (this) {
                // Keep the stored index from being pruned while it is reopened.
                protectedKey = key;
            }
            restored = new ProgramSearchIndex(context, key, SearchDiagnostics.NONE);
            // On false, the handle is closed in finally and the worker waits for the build's
            // publication instead.
            if (restored.reopen(snapshot)) {
                index = restored;
                currentKey = key;
                ready = true;
                synchronized (this) {
                    for (Query query : pending) query.dirty = true;
                }
                notifyState();
                // Cleared so finally does not close the adopted index.
                restored = null;
            }
        } catch (IOException | RuntimeException absent) {
        } finally {
            if (restored != null && restored != index) {
                try {
                    restored.close();
                } catch (RuntimeException ignored) {
                }
            }
            if (index == null) protectedKey = null;
        }
    }

    /**
     * Hashes channels in ascending id order so map iteration order cannot change the key, skipping
     * ids without a channel; numbers are 8 bytes and strings are length-prefixed, so title "ab"
     * with description "c" hashes differently from "a" and "bc".
     */
    private static String fingerprint(CatalogRepository.Snapshot snapshot) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            List<Integer> ids = new ArrayList<>(snapshot.programs.keySet());
            Collections.sort(ids);
            for (int channelId : ids) {
                Channel channel = snapshot.channel(channelId);
                if (channel == null) continue;
                number(digest, channelId);
                text(digest, channel.source);
                List<Program> programs = snapshot.programsFor(channelId);
                number(digest, programs.size());
                for (Program program : programs) {
                    number(digest, program.channelId);
                    number(digest, program.startMs);
                    number(digest, program.endMs);
                    number(digest, program.newState);
                    text(digest, program.title);
                    text(digest, program.description);
                    text(digest, program.episodeId);
                }
            }
            StringBuilder value = new StringBuilder();
            // Two hex digits for each byte of the 32-byte digest give the 64-character key.
            for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return value.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void number(MessageDigest digest, long value) {
        // Little-endian: 5 becomes 05 00 00 00 00 00 00 00.
        for (int i = 0; i < Long.BYTES; i++) digest.update((byte) (value >>> (i * Byte.SIZE)));
    }

    private static void text(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        number(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Under the lock, deletes the least recently modified unprotected index files until three
     * remain; if protected files fill the rest, more than three stay. Example: five files whose
     * two oldest are unprotected leave three.
     */
    private void prune(String activeKey) {
        synchronized (this) {
        File[] existing = context.getCacheDir().listFiles((ignored, name) ->
                name.startsWith(PREFIX) && name.endsWith(".db"));
        if (existing == null || existing.length <= MAX_RETAINED_INDEXES) return;

        // Keys in use by the builder, the publisher or the mounted index are never deleted.
        Set<String> protectedKeys = new HashSet<>();
        protectedKeys.add(activeKey);
        protectedKeys.add(protectedKey);
        protectedKeys.add(buildingKey);
        protectedKeys.add(publishingKey);
        Publication captured = publication;
        if (captured != null) protectedKeys.add(captured.key);

        Arrays.sort(existing, Comparator.comparingLong(File::lastModified));
        int remaining = existing.length;
        for (File candidate : existing) {
            if (remaining <= MAX_RETAINED_INDEXES) return;
            // Strips PREFIX and the three-character .db suffix to recover the key.
            String candidateKey = candidate.getName()
                    .substring(PREFIX.length(), candidate.getName().length() - 3);
            if (protectedKeys.contains(candidateKey)) continue;
            // deleteDatabase also removes the database's journal and related files.
            SQLiteDatabase.deleteDatabase(candidate);
            remaining--;
        }
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        listeners.clear();
        pending.clear();
        latest = null;
        lastSubmitted = null;
        publication = null;
        restoreRequested = false;
        builder.shutdownNow();
        if (!queryScheduled) {
            queryScheduled = true;
            // The query worker closes the index once it sees the closed flag.
            queries.execute(this::drainQueries);
        }
        queries.shutdown();
    }
}
