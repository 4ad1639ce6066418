/*
 * Keeps a bounded, rolling on-disk window of live media segments and initialization maps, and
 * rewrites an HLS playlist named live.m3u8 each time that window changes. A caller gets a Writer
 * from begin() or append() and streams bytes into pending.tmp. commit() then renames that file to
 * the next s<n>.ts, adds it to the advertised list and evicts by age; storeMap() saves m<n>.mp4
 * maps that segments reference. Evicted segments move to a retired list and are deleted only when
 * no Reader pins them and either a two-second grace has passed or space is needed. Ring state
 * changes under the ring's monitor, and every charged byte is checked against a size cap and an
 * externally sampled free-space budget.
 */
package com.belrotra.currytv.playback;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/** Bounded filesystem ring of live segments and their HLS manifest. */
public final class TimeshiftRing implements Closeable {
    /**
     * Hard ceilings: the constructor clamps the caller's limits to these, so a larger request
     * still yields at most 256 MiB and ten minutes.
     */
    public static final long MAX_BYTES = 256L * 1024L * 1024L;
    public static final long MAX_MS = 10L * 60L * 1000L;
    /**
     * Unless space is forced, a retired segment is kept at least this long, so a player that just
     * fetched the previous playlist can still request it.
     */
    private static final long READER_GRACE_NANOS = 2_000_000_000L;
    /**
     * requireBudget calls the budget supplier at most once per this interval and uses cached
     * figures in between.
     */
    private static final long BUDGET_POLL_NANOS = 1_000_000_000L;

    private final File dir;
    private final LongSupplier clockNanos;
    private final long maxBytes, maxMs;
    private final LongSupplier budget;
    /**
     * Long.MIN_VALUE in budgetSampleAt means the budget was never sampled; budgetAllocated is
     * bytes this ring has charged and not yet refunded.
     */
    private long budgetSampleAt = Long.MIN_VALUE, budgetRemaining, budgetAllocated;
    /**
     * Set on the first sample to that reading plus bytes already allocated; it then caps total
     * allocation even if the supplier later reports more.
     */
    private long budgetCeiling = Long.MAX_VALUE;
    /**
     * bytes counts segment and map files; duration sums only visible entries; serial and mapSerial
     * give the numbers for the next s and m files.
     */
    private long bytes, duration, serial, mapSerial, discontinuitySequence;
    private boolean closed;
    private Writer active;
    private String currentMap;
    /**
     * visible is the playlist order, oldest first; retired holds evicted entries whose files may
     * still exist.
     */
    private final LinkedList<Entry> visible = new LinkedList<>();
    private final List<Entry> retired = new ArrayList<>();
    /**
     * pins maps a file name to its count of open Readers; maps maps a stored init map name to its
     * size in bytes.
     */
    private final Map<String, Integer> pins = new HashMap<>();
    private final Map<String, Long> maps = new HashMap<>();

    /**
     * Package-private so a test can supply its own nanosecond clock; the public constructor uses
     * System.nanoTime.
     */
    TimeshiftRing(File dir, long maxBytes, long maxMs, LongSupplier budget, LongSupplier clockNanos) throws IOException {
        this.dir = dir;
        this.clockNanos = clockNanos;
        this.maxBytes = Math.min(MAX_BYTES, maxBytes);
        this.maxMs = Math.min(MAX_MS, maxMs);
        this.budget = budget;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Live rewind storage is unavailable");
    }

    public TimeshiftRing(File dir, long maxBytes, long maxMs, LongSupplier usableBudget) throws IOException {
        this(dir, maxBytes, maxMs, usableBudget, () -> System.nanoTime());
    }

    public File directory() { return dir; }

    /**
     * One segment's metadata; sequence equals the number in its file name, and retiredAt is the
     * clock reading taken when it left the playlist.
     */
    static final class Entry {
        String name;
        long sequence;
        long duration, bytes;
        boolean discontinuity;
        String map;
        long retiredAt;
    }

    /**
     * Collects one segment in the shared pending.tmp file; begin() allows only one active Writer,
     * and either commit() or close() ends it.
     */
    public final class Writer extends OutputStream {
        private final File file;
        private final FileOutputStream out;
        private final long expectedMs;
        private long count;
        private boolean done;

        Writer(File file, long expectedMs) throws IOException {
            this.expectedMs = expectedMs;
            this.file = file;
            this.out = new FileOutputStream(file);
        }

        /**
         * Routes single bytes through the array path, so room and budget checks still apply.
         */
        @Override public void write(int value) throws IOException { write(new byte[]{(byte) value}, 0, 1); }

        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            synchronized (TimeshiftRing.this) {
                ensureOpen();
                if (done) throw new IOException("Capture closed");
                // May evict old segments; it throws before anything is written if the byte cap or
                // the budget cannot cover this chunk plus the playlist allowance.
                makeRoom(length);
                // Counted before the write, so a failed write is refunded by close() with the rest.
                consumeBudget(length);
                bytes += length;
                count += length;
                out.write(buffer, offset, length);
            }
        }

        public void commit(long durationMs, boolean discontinuity, String map) throws IOException {
            synchronized (TimeshiftRing.this) {
                ensureOpen();
                // The duration must be positive and within the window reserved in begin(), because
                // eviction there was sized to that value.
                if (done || count == 0 || durationMs <= 0 || durationMs > expectedMs)
                    throw new IOException("Invalid live segment");
                // Syncs before the rename, so the published name never points at data still held
                // only in OS buffers.
                out.getFD().sync(); out.close();
                Entry entry = new Entry();
                // Example: with serial 41 the file becomes s41.ts with media sequence 41, and
                // serial moves to 42.
                entry.name = "s" + serial + ".ts";
                entry.sequence = serial++;
                entry.duration = durationMs;
                entry.bytes = count;
                entry.discontinuity = discontinuity;
                entry.map = map;
                if (!file.renameTo(new File(dir, entry.name))) {
                    throw new IOException("Cannot publish live segment");
                }
                done = true; active = null;
                visible.add(entry); duration += durationMs;
                while (duration > maxMs && visible.size() > 1) retireFirst();
                // Each retireFirst already republished; this call adds the new segment even when
                // nothing was retired.
                publish();
            }
        }

        @Override public void close() throws IOException {
            synchronized (TimeshiftRing.this) {
                if (done) return;
                done = true; out.close();
                // Refunds only if the file really went away; after a successful commit, done is
                // set and this returns at once.
                if (file.delete()) { bytes -= count; releaseBudget(count); }
                active = null;
            }
        }
    }

    /**
     * A stream over one buffer file that pins it, so collect and close skip that file until this
     * Reader is closed.
     */
    public final class Reader extends FilterInputStream {
        private final String name; private boolean done;
        Reader(String name, InputStream in) { super(in); this.name = name; }
        @Override public void close() throws IOException {
            // The done flag makes repeated close calls release the pin only once.
            if (done) return; done = true; super.close();
            synchronized (TimeshiftRing.this) {
                // A missing entry counts as one pin, so the count reaches zero and the key is
                // removed rather than going negative.
                int count = pins.getOrDefault(name, 1) - 1;
                if (count == 0) pins.remove(name); else pins.put(name, count);
                collect(false);
                // Pinned files outlive close() of the ring; a Reader closing afterwards removes
                // the unpinned files.
                if (closed) deleteUnpinned();
            }
        }
    }

    public synchronized Writer begin() throws IOException {
        // Reserves up to 15 seconds per segment, or the whole window if that is shorter.
        return begin(Math.min(15_000L, maxMs));
    }

    private synchronized Writer begin(long expectedMs) throws IOException {
        ensureOpen();
        if (active != null) throw new IOException("Capture already writing");
        if (expectedMs <= 0 || expectedMs > maxMs) throw new IOException("Segment duration exceeds live window");
        collect(false);
        // Retired but undeleted segments count too. Each pass force-deletes unpinned retired
        // files, then evicts the oldest visible segment; e.g. 590000 ms retained plus 15000 ms
        // expected exceeds 600000, so one retirement is needed.
        while (retainedDuration() + expectedMs > maxMs) {
            collect(true);
            if (retainedDuration() + expectedMs <= maxMs) break;
            retireFirst();
            collect(true);
        }
        if (retainedDuration() + expectedMs > maxMs) {
            throw new IOException("Live rewind is waiting for a pinned reader");
        }
        // Every Writer uses pending.tmp, which works only because active allows one Writer at a
        // time.
        return active = new Writer(new File(dir, "pending.tmp"), expectedMs);
    }

    private long retainedDuration() {
        long retired = 0;
        for (Entry entry : this.retired) retired += entry.duration;
        return duration + retired;
    }

    public void append(InputStream source, long durationMs, boolean discontinuity, String map) throws IOException {
        // Reserves exactly the stated duration, so commit accepts the segment only at or under
        // that length.
        Writer writer = begin(durationMs);
        try {
            byte[] buffer = new byte[16 * 1024]; int count;
            while ((count = source.read(buffer)) >= 0) if (count > 0) writer.write(buffer, 0, count);
            writer.commit(durationMs, discontinuity, map);
        } finally { writer.close(); }
    }

    public synchronized String storeMap(InputStream source) throws IOException {
        ensureOpen();
        // The serial advances even if storing fails, so a name is never reused.
        String name = "m" + mapSerial++ + ".mp4";
        File out = new File(dir, name);
        long count = 0;
        try (FileOutputStream sink = new FileOutputStream(out)) {
            byte[] buffer = new byte[16 * 1024]; int read;
            while ((read = source.read(buffer)) >= 0) {
                if (read == 0) continue;
                makeRoom(read); consumeBudget(read);
                bytes += read; count += read; sink.write(buffer, 0, read);
                // Checked after the write, so a map can pass 4 MiB by up to one 16 KiB chunk
                // before this throws and the catch deletes it.
                if (count > 4L * 1024L * 1024L) throw new IOException("Initialization map is too large");
            }
        } catch (IOException error) {
            if (out.delete()) { bytes -= count; releaseBudget(count); }
            throw error;
        }
        // The newest map becomes current, which keeps collect from deleting it until a later map
        // takes its place.
        maps.put(name, count); currentMap = name;
        return name;
    }

    public synchronized Reader open(String name) throws IOException {
        ensureOpen();
        // Only s or m names with digits and a .ts or .mp4 suffix pass, which keeps out the
        // playlist, temporary files and names containing separators.
        if (!name.matches("[sm][0-9]+\\.(ts|mp4)")) throw new IOException("Unknown buffer file");
        File file = new File(dir, name);
        Reader reader = new Reader(name, new FileInputStream(file));
        // The pin is taken only after the stream opens, so a missing file throws without leaving a
        // pin.
        pins.put(name, pins.getOrDefault(name, 0) + 1);
        return reader;
    }

    public synchronized Closeable pin(File file) throws IOException {
        String name = file.getName();
        // Ring files other than the playlist are pinned through open, which throws for names it
        // rejects such as pending.tmp; a file outside the directory gets a no-op handle.
        if (file.getParentFile().equals(dir) && !name.equals("live.m3u8")) return open(name);
        return () -> {};
    }

    /**
     * Example: a first reading of 100 MB free with nothing allocated sets the ceiling to 100 MB;
     * once 30 MB is allocated, a later reading of 50 MB leaves 50 MB remaining, and a reading of
     * 90 MB leaves only 70 MB.
     */
    private void requireBudget(long added) throws IOException {
        long now = clockNanos.getAsLong();
        // Resamples on first use, after the poll interval, or when the clock has moved backwards.
        if (budgetSampleAt == Long.MIN_VALUE || now - budgetSampleAt >= BUDGET_POLL_NANOS || now < budgetSampleAt) {
            // A supplier that throws or returns a negative value is read as zero free bytes, which
            // stops further writes.
            long runtime = 0; try { runtime = Math.max(0, budget.getAsLong()); } catch (RuntimeException ignored) {}
            if (budgetSampleAt == Long.MIN_VALUE) budgetCeiling = saturatedAdd(runtime, budgetAllocated);
            budgetRemaining = Math.min(runtime, Math.max(0, budgetCeiling - budgetAllocated));
            budgetSampleAt = now;
        }
        if (added < 0 || added > budgetRemaining || added > Math.max(0, budgetCeiling - budgetAllocated)) {
            throw new IOException("Live rewind stopped to preserve recording space");
        }
    }
    private void consumeBudget(long added) { budgetRemaining -= added; budgetAllocated += added; }
    /**
     * Freed bytes return to remaining, but never beyond the headroom left under the ceiling.
     */
    private void releaseBudget(long freed) {
        budgetAllocated = Math.max(0, budgetAllocated - freed);
        budgetRemaining = Math.min(
                Math.max(0, budgetCeiling - budgetAllocated), saturatedAdd(budgetRemaining, freed));
    }

    /**
     * Reserves the playlist allowance on top of the request and evicts in the same order as
     * begin(); retireFirst throws once only one visible segment is left.
     */
    private void makeRoom(long required) throws IOException {
        ensureOpen();
        if (required > maxBytes) throw new IOException("Live buffer capacity exceeded");
        collect(false);
        while (bytes + required + manifestAllowance() > maxBytes) {
            collect(true);
            if (bytes + required + manifestAllowance() <= maxBytes) break;
            retireFirst();
            collect(true);
        }
        requireBudget(required + manifestAllowance());
    }
    /**
     * Example: with 10 visible segments this reserves 512 + 256 * 12 = 3584 bytes for the next
     * playlist.
     */
    private long manifestAllowance() { return 512L + 256L * (visible.size() + 2); }
    private void retireFirst() throws IOException {
        if (visible.size() <= 1) throw new IOException("Live rewind cannot evict its final advertised segment");
        Entry entry = visible.removeFirst(); duration -= entry.duration;
        // HLS counts discontinuities that have scrolled out of the playlist, so removing a flagged
        // entry advances the sequence.
        if (entry.discontinuity) discontinuitySequence++;
        // If the shorter playlist cannot be published, the entry and counters are restored, so
        // state still matches the playlist players see.
        try { publish(); } catch (IOException error) {
            visible.addFirst(entry); duration += entry.duration;
            if (entry.discontinuity) discontinuitySequence--; throw error;
        }
        // The file stays on disk, so readers of the previous playlist can finish during the grace
        // period.
        entry.retiredAt = clockNanos.getAsLong(); retired.add(entry); collect(false);
    }
    /**
     * With force false, only entries retired at least two seconds ago are deleted; force skips the
     * grace period, but pinned files are never deleted.
     */
    private void collect(boolean force) {
        long now = clockNanos.getAsLong(); Iterator<Entry> segments = retired.iterator();
        while (segments.hasNext()) {
            Entry entry = segments.next();
            if (!pins.containsKey(entry.name) && (force || now - entry.retiredAt >= READER_GRACE_NANOS)) {
                File file = new File(dir, entry.name);
                // A file already gone counts as freed; one that fails to delete stays listed and
                // is retried on a later pass.
                if (!file.exists() || file.delete()) { bytes -= entry.bytes; releaseBudget(entry.bytes); segments.remove(); }
            }
        }
        Set<String> live = new HashSet<>();
        for (Entry entry : visible) if (entry.map != null) live.add(entry.map);
        for (Entry entry : retired) if (entry.map != null) live.add(entry.map);
        Iterator<Map.Entry<String, Long>> previous = maps.entrySet().iterator();
        while (previous.hasNext()) {
            Map.Entry<String, Long> map = previous.next();
            // A map is kept while it is current, referenced by any visible or retired entry, or
            // pinned by a Reader.
            if (map.getKey().equals(currentMap) || live.contains(map.getKey()) || pins.containsKey(map.getKey())) continue;
            if (new File(dir, map.getKey()).delete()) {
                bytes -= map.getValue(); releaseBudget(map.getValue()); previous.remove();
            }
        }
    }

    public synchronized String manifest() {
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:");
        // Target duration is the longest segment rounded up to whole seconds, at least 1; 14001 ms
        // gives 15.
        long target = 1; for (Entry entry : visible) target = Math.max(target, (entry.duration + 999) / 1000);
        // With an empty playlist, the media sequence is the number the next segment will get.
        out.append(target).append("\n#EXT-X-MEDIA-SEQUENCE:")
                .append(visible.isEmpty() ? serial : visible.getFirst().sequence)
                .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:")
                .append(discontinuitySequence).append('\n');
        String lastMap = null;
        for (Entry entry : visible) {
            if (entry.discontinuity) out.append("#EXT-X-DISCONTINUITY\n");
            // A map tag is written only when the map differs from the last one written; entries
            // with no map leave the last one in effect.
            if (entry.map != null && !entry.map.equals(lastMap)) {
                lastMap = entry.map;
                out.append("#EXT-X-MAP:URI=\"").append(lastMap).append("\"\n");
            }
            // Locale.US forces a period as the decimal separator; 6500 ms prints as 6.500.
            out.append("#EXTINF:").append(String.format(
                    Locale.US, "%.3f", entry.duration / 1000.0)).append(",\n")
                    .append(entry.name).append('\n');
        }
        return out.toString();
    }

    private void publish() throws IOException {
        // Writes index.tmp, then renames it over live.m3u8, so players see either the old or the
        // new playlist in full.
        byte[] manifest = manifest().getBytes(StandardCharsets.UTF_8);
        File temporary = new File(dir, "index.tmp"); File live = new File(dir, "live.m3u8");
        long oldLength = live.length();
        // Old and new playlists both sit on disk until the rename, so both lengths are checked
        // against the cap.
        if (bytes + oldLength + manifest.length > maxBytes) {
            throw new IOException("Insufficient space for live timeline");
        }
        requireBudget(manifest.length);
        consumeBudget(manifest.length);
        boolean published = false;
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(manifest); out.getFD().sync(); }
            if (!temporary.renameTo(live)) {
                // Only on Windows-style filesystems fall back to an atomic replacing move.
                if (File.separatorChar != '\\') throw new IOException("Cannot atomically publish live timeline");
                try {
                    // Reaches the java.nio.file move through reflection and asks for a replacing,
                    // atomic move.
                    Class<?> pathCls = Class.forName("java.nio.file.Path");
                    Class<?> optionCls = Class.forName("java.nio.file.CopyOption");
                    Class<?> standard = Class.forName("java.nio.file.StandardCopyOption");
                    Object options = Array.newInstance(optionCls, 2);
                    Array.set(options, 0, standard.getField("REPLACE_EXISTING").get(null));
                    Array.set(options, 1, standard.getField("ATOMIC_MOVE").get(null));
                    Object from = File.class.getMethod("toPath").invoke(temporary);
                    Object to = File.class.getMethod("toPath").invoke(live);
                    Class.forName("java.nio.file.Files").getMethod("move", pathCls, pathCls, options.getClass())
                            .invoke(null, from, to, options);
                } catch (Exception error) {
                    throw new IOException("Cannot atomically publish live timeline", error);
                }
            }
            published = true;
            // The replaced playlist's bytes are refunded only once the new one is in place.
            releaseBudget(oldLength);
        } finally {
            // On failure, the new playlist's charge is refunded only once index.tmp is confirmed
            // gone.
            if (!published && (!temporary.exists() || temporary.delete())) {
                releaseBudget(manifest.length);
            }
        }
    }

    public synchronized long durationMs() { return duration; }
    public synchronized int segments() { return visible.size(); }
    /**
     * Unlike bytes, this lists the directory and sums real file sizes, including the playlist and
     * any pending.tmp.
     */
    public synchronized long diskBytes() {
        File[] files = dir.listFiles();
        long total = 0; if (files != null) for (File file : files) total += file.length();
        return total;
    }
    private void ensureOpen() throws IOException { if (closed) throw new IOException("Live buffer closed"); }
    @Override public synchronized void close() throws IOException {
        // Closing the active Writer first deletes pending.tmp and refunds it before state is
        // cleared.
        if (closed) return; if (active != null) active.close(); closed = true; visible.clear();
        // Pins are kept, so files still being read survive until their Readers close.
        retired.clear(); maps.clear(); duration = 0; deleteUnpinned();
    }
    private void deleteUnpinned() {
        File[] files = dir.listFiles(); if (files == null) return;
        for (File file : files) if (!pins.containsKey(file.getName())) file.delete();
    }

    private static long saturatedAdd(long first, long second) {
        // Returns Long.MAX_VALUE when the sum would overflow, for a non-negative second operand.
        return first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
    }
}
