/*
 * Keeps programme guide listings for channels from the two imported playlist sources "p" and "px",
 * backed by a per-source binary cache on disk and refreshed from one gzip-compressed guide
 * download that XmlTvGuide parses. cachedPrograms loads each source's cache once through
 * ensureSources and read, then turns the listings that match each channel into Program rows.
 * refresh downloads and parses outside the lock, then merges the result with still-current cached
 * rows, saves it and writes the cache back. Both paths share saved, fetched and the throttle
 * fields under the instance lock, while statuses is a concurrent map so status can read it without
 * locking. A generation counter lets only the newest refresh publish its outcome.
 */
package com.belrotra.currytv.data;

import android.util.AtomicFile;

import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class PlaylistGuideRepository {
    private static final String ADDRESS = "https://guide-host.example/dl/carnage_epg_low_cache.xml.gz";
    /**
     * Caps the bytes read from a cache file and the bytes write may produce, so any file that
     * write completes can also be read back.
     */
    private static final int MAX_CACHE_BYTES = 64 * 1024 * 1024;
    /**
     * Thirty minutes, used both as the refresh throttle and as the bucket size for the
     * cache-busting query value in openGuide.
     */
    private static final long REFRESH_MS = 30L * 60L * 1000L;
    private final File directory;
    private final Loader loader;
    /**
     * Per source, guide channel id to its listings; read walks these values in insertion order
     * when looking for listings to share.
     */
    private final Map<String, Map<String, List<XmlTvGuide.Listing>>> saved = new LinkedHashMap<>();
    /**
     * Fetch time per source, taken from a cache header or set on save, and written into the next
     * cache header.
     */
    private final Map<String, Long> fetched = new HashMap<>();
    /**
     * Values are "disabled", "cached", "available", "stale" or "unavailable".
     */
    private final Map<String, String> statuses = new ConcurrentHashMap<>();
    private long lastAttempt;
    private Set<String> lastRequested = Collections.emptySet();
    private Set<String> lastSources = Collections.emptySet();
    /**
     * Incremented by each refresh that gets past the throttle; a refresh whose value no longer
     * matches was superseded and publishes nothing.
     */
    private long generation;

    public PlaylistGuideRepository(final File directory) {
        // Uses openGuide as the loader; the package-private constructor lets another loader be
        // supplied.
        this(directory, new Loader() { public InputStream open() throws Exception { return openGuide(); } });
    }

    PlaylistGuideRepository(File directory, Loader loader) {
        this.directory = directory;
        this.loader = loader;
    }

    /**
     * Unlocked read of the concurrent map; a source never recorded reports "disabled".
     */
    public String status(String sourceId) {
        String status = statuses.get(sourceId);
        return status == null ? "disabled" : status;
    }

    /**
     * The result is keyed by channel id in channel order, and channels with no matching listings
     * are left out. An IllegalArgumentException from the budget or a Program constructor discards
     * the whole result: every source in use is marked unavailable and an empty map comes back.
     */
    public synchronized Map<Integer, List<Program>> cachedPrograms(List<Channel> channels) {
        Set<String> sources = ensureSources(channels); LinkedHashMap<Integer, List<Program>> programs = new LinkedHashMap<>();
        ExactTextPool.Budget budget = new ExactTextPool.Budget();
        try {
            for (Channel channel : channels) {
                if (!imported(channel)) continue;
                List<XmlTvGuide.Listing> listings = lookup(saved.get(channel.source), channel.tvgId);
                if (listings == null) continue;
                ArrayList<Program> list = new ArrayList<>();
                for (XmlTvGuide.Listing listing : listings) {
                    budget.program(); list.add(new Program(channel.id, listing.title, listing.description,
                            listing.startMs, listing.endMs, listing.episodeId, listing.newState));
                }
                if (!list.isEmpty()) programs.put(channel.id, list);
            }
        } catch (IllegalArgumentException error) {
            for (String source : sources) statuses.put(source, "unavailable");
            return Collections.emptyMap();
        }
        updateStatuses(channels, sources);
        return programs;
    }

    /**
     * Returns the imported sources in first-seen channel order. A source that is not in use is
     * marked disabled, but it stays in saved once loaded, so its cache file is read at most once
     * per repository.
     */
    private Set<String> ensureSources(List<Channel> channels) {
        LinkedHashSet<String> sources = new LinkedHashSet<>();
        for (Channel channel : channels) if (imported(channel)) sources.add(channel.source);
        for (String source : Arrays.asList("p", "px")) {
            if (!sources.contains(source)) { statuses.put(source, "disabled"); continue; }
            if (saved.containsKey(source)) continue;
            // Seed the pool with text already held by other sources so the cached rows can share it.
            ExactTextPool pool = new ExactTextPool();
            // Identity rather than equals, so a listing object shared by several channels or
            // sources is fed to the pool only once.
            Set<XmlTvGuide.Listing> seen = Collections.newSetFromMap(new IdentityHashMap<XmlTvGuide.Listing, Boolean>());
            for (Map<String, List<XmlTvGuide.Listing>> guide : saved.values()) {
                for (List<XmlTvGuide.Listing> list : guide.values()) {
                    for (XmlTvGuide.Listing listing : list) if (seen.add(listing)) {
                        pool.canonical(listing.title); pool.canonical(listing.description);
                        pool.canonical(listing.episodeId); pool.retainRow();
                    }
                }
            }
            read(source, pool);
        }
        return sources;
    }

    /**
     * Judges each source only by listings that match its current channels. For example, if every
     * matched row has ended, the source becomes "stale". An "available" status from a fresh
     * download is kept while any row is current; otherwise a current source shows "cached".
     */
    private void updateStatuses(List<Channel> channels, Set<String> sources) {
        for (String source : sources) {
            long now = System.currentTimeMillis(); boolean known = false, future = false;
            for (Channel channel : channels) if (source.equals(channel.source)) {
                List<XmlTvGuide.Listing> listings = lookup(saved.get(source), channel.tvgId);
                if (listings == null) continue;
                for (XmlTvGuide.Listing listing : listings) { known = true; if (listing.endMs > now) future = true; }
            }
            if (!known) statuses.put(source, "unavailable");
            else if (!future) statuses.put(source, "stale");
            else if (!"available".equals(statuses.get(source))) statuses.put(source, "cached");
        }
    }

    /**
     * Blocks on the network, but the lock is held only for bookkeeping before and after the
     * download, so cachedPrograms can run meanwhile. Without force, a call within thirty minutes
     * of the last attempt with the same ids and sources returns at once: calls at 0 and 10 minutes
     * download once, and a call at 31 minutes downloads again.
     */
    public void refresh(List<Channel> channels, boolean force) {
        Set<String> requested = new LinkedHashSet<>(), sources = new LinkedHashSet<>();
        long run;
        synchronized (this) {
            ensureSources(channels);
            for (Channel channel : channels) if (imported(channel)) { sources.add(channel.source);
                // Each id is expanded with its repaired forms so that the parser keeps rows filed
                // under any of them.
                if (!channel.tvgId.isEmpty()) requested.addAll(candidateIds(channel.tvgId)); }
            long now = System.currentTimeMillis();
            if (sources.isEmpty() || requested.isEmpty() || (!force
                    && now - lastAttempt < REFRESH_MS && requested.equals(lastRequested)
                    && sources.equals(lastSources))) return;
            // lastAttempt is set before the download, so a failed download is throttled just like
            // a successful one.
            run = ++generation; lastAttempt = now; lastRequested = requested; lastSources = sources;
        }
        // Try-with-resources closes the stream; for openGuide that also disconnects the
        // connection.
        try (InputStream input = loader.open()) {
            Map<String, List<XmlTvGuide.Listing>> incoming = XmlTvGuide.parse(input, requested, System.currentTimeMillis());
            // An interrupt during parsing is routed to the failure path below.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            synchronized (this) {
                // A newer refresh has started; its result wins.
                if (run != generation) return;
                for (String source : sources) {
                    Map<String, List<XmlTvGuide.Listing>> matched = new LinkedHashMap<>();
                    for (Channel channel : channels) if (source.equals(channel.source)) {
                        // Candidates are tried original-first, so an exact id wins over a repaired
                        // one.
                        String id = matchingId(incoming, channel.tvgId);
                        if (id != null) matched.put(id, incoming.get(id));
                    }
                    boolean incomingCurrent = hasFuture(matched);
                    Map<String, List<XmlTvGuide.Listing>> old = saved.get(source);
                    // Keep still-current cached listings for channels the download has nothing current for.
                    for (Channel channel : channels) if (source.equals(channel.source)) {
                        String oldId = matchingId(old, channel.tvgId), newId = matchingId(matched, channel.tvgId);
                        // An old entry is kept only if it still has a current row and the download
                        // has no current row for the same channel. It is then stored under the new
                        // id when one exists, replacing the expired download rows, and otherwise
                        // under the old id.
                        if (oldId == null || !hasFuture(Collections.singletonMap(oldId, old.get(oldId)))) continue;
                        if (newId != null && hasFuture(Collections.singletonMap(newId, matched.get(newId)))) continue;
                        matched.put(newId == null ? oldId : newId, old.get(oldId));
                    }
                    boolean current = hasFuture(matched);
                    // Nothing is saved when no channel matched, or when the merged set has nothing
                    // current while the old data still does; the existing cache then stays in
                    // force.
                    if (matched.isEmpty() || (!current && hasFuture(old))) {
                        statuses.put(source, hasFuture(old) ? "cached" : "unavailable");
                        continue;
                    }
                    saved.put(source, matched); fetched.put(source, System.currentTimeMillis());
                    // "available" needs current rows from the download itself; current rows that
                    // come only from kept cache give "cached"; no current rows at all give
                    // "stale".
                    statuses.put(source, current ? incomingCurrent ? "available" : "cached" : "stale");
                    write(source, matched);
                }
                updateStatuses(channels, sources);
            }
        } catch (Exception error) {
            synchronized (this) {
                if (run != generation) return;
                for (String source : sources) statuses.put(source, "cached");
                updateStatuses(channels, sources);
            }
        }
    }

    private static boolean imported(Channel channel) {
        return "p".equals(channel.source) || "px".equals(channel.source);
    }

    /**
     * Returns null for a missing guide or an empty channel id.
     */
    private static String matchingId(Map<String, ?> guide, String channelId) {
        if (guide == null || channelId.isEmpty()) return null;
        for (String id : candidateIds(channelId)) if (guide.containsKey(id)) return id;
        return null;
    }
    /**
     * Holds the original id first, then up to three successive repairs, stopping early once a
     * repair repeats an id already present; the result has between one and four entries.
     */
    private static Set<String> candidateIds(String id) {
        LinkedHashSet<String> result = new LinkedHashSet<>(); result.add(id);
        for (int index = 0; index < 3; index++) { id = XmlTvGuide.repairedId(id); if (!result.add(id)) break; }
        return result;
    }

    private static List<XmlTvGuide.Listing> lookup(Map<String, List<XmlTvGuide.Listing>> guide, String channelId) {
        String id = matchingId(guide, channelId); return id == null ? null : guide.get(id);
    }

    /**
     * Compares each end time against a fresh clock reading and returns true on the first row that
     * has not ended.
     */
    private static boolean hasFuture(Map<String, List<XmlTvGuide.Listing>> guide) {
        if (guide == null) return false;
        for (List<XmlTvGuide.Listing> list : guide.values()) for (XmlTvGuide.Listing listing : list)
            if (listing.endMs > System.currentTimeMillis()) return true; return false;
    }

    /**
     * Any error, including an invalid header, a broken limit or trailing bytes, empties the whole
     * guide rather than keeping a partial one. Either way a map is stored, so ensureSources never
     * retries the file, and the status is set to "cached" for updateStatuses to correct.
     */
    private void read(String source, ExactTextPool pool) {
        Map<String, List<XmlTvGuide.Listing>> guide = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        // The cache is read through AtomicFile, capped at the byte limit and a thirty-second
        // deadline. Its layout is an int version, a long fetch time and an int channel count; each
        // channel then has a UTF id, an int row count and rows of start, stop, title and
        // description, plus episode id and new state in the newer layout.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new LimitedInputStream(new AtomicFile(
                readCacheFile(source)).openRead(), MAX_CACHE_BYTES, System.currentTimeMillis() + 30_000)))) {
            // 1129334577 is the v1 layout, 1129334578 adds episode id and new state per row.
            int version = input.readInt(); if (version != 1129334577 && version != 1129334578) throw new IOException("Guide cache format rejected");
            fetched.put(source, input.readLong()); int channels = input.readInt();
            if (channels < 0 || channels > 20000) throw new IOException("Guide cache channel limit exceeded");
            Set<String> seen = new HashSet<>(); int total = 0;
            for (int c = 0; c < channels; c++) {
                String id = pool.canonical(input.readUTF()); int count = input.readInt();
                // Empty or duplicate ids, and per-channel counts outside 0 to 300000, reject the
                // file.
                if (id.isEmpty() || !seen.add(id) || count < 0 || count > 300000) throw new IOException("Guide cache row rejected");
                List<XmlTvGuide.Listing> listings = new ArrayList<>(); int sharedIndex = 0; List<XmlTvGuide.Listing> shared = null;
                for (Map<String, List<XmlTvGuide.Listing>> oldGuide : saved.values()) if (oldGuide.containsKey(id)) { shared = oldGuide.get(id); break; }
                for (int i = 0; i < count; i++) {
                    // The total counts every row, including rows skipped below, across all
                    // channels.
                    if (++total > 300000) throw new IOException("Guide cache limit exceeded");
                    long start = input.readLong(), stop = input.readLong(); String title = input.readUTF(), text = input.readUTF();
                    String episode = version == 1129334578 ? input.readUTF() : ""; int newState = version == 1129334578 ? input.readInt() : 0;
                    if (episode.length() > 500 || newState < 0 || newState > 2) throw new IOException("Guide metadata rejected");
                    if (title.isEmpty() || title.length() > 1000 || text.length() > 8000) throw new IOException("Guide cache text rejected");
                    // Drops rows with a non-positive start, a stop not after the start, a stop
                    // already past, or a length over seven days (604800000 ms = 7 × 24 × 3600 ×
                    // 1000).
                    if (start <= 0 || stop <= start || stop <= now || stop - start > 604800000L) continue;
                    // Reuse the identical listing another source already holds instead of allocating a new one.
                    while (shared != null && sharedIndex < shared.size() && shared.get(sharedIndex).endMs <= now) sharedIndex++;
                    XmlTvGuide.Listing current = shared != null && sharedIndex < shared.size() ? shared.get(sharedIndex) : null;
                    if (current == null || current.startMs != start || current.endMs != stop || !current.title.equals(title) || !current.description.equals(text) || !current.episodeId.equals(episode) || current.newState != newState) {
                        pool.retainRow(); current = new XmlTvGuide.Listing(pool.canonical(title), pool.canonical(text), start, stop, pool.canonical(episode), newState);
                    }
                    sharedIndex++; listings.add(current);
                }
                // A channel whose rows were all skipped is left out of the guide entirely.
                if (listings.isEmpty()) continue;
                // When the whole list equals one already held for that id, the held list object is
                // reused in place of the new one.
                for (Map<String, List<XmlTvGuide.Listing>> oldGuide : saved.values()) {
                    List<XmlTvGuide.Listing> old = oldGuide.get(id);
                    if (sameListings(listings, old)) { listings = old; break; }
                }
                guide.put(id, listings);
            }
            // Bytes after the last channel mean the file is malformed.
            if (input.read() != -1) throw new IOException("Guide cache has trailing data");
        } catch (Exception ignored) { guide.clear(); }
        saved.put(source, guide); statuses.put(source, "cached");
    }

    /**
     * Uses the newer file name when it or its AtomicFile backup exists, and otherwise the older
     * name; the version in the header, not the name, decides how read parses it.
     */
    private File readCacheFile(String source) {
        File file = cacheFile(source); if (file.isFile() || new File(file.getPath() + ".bak").isFile()) return file;
        return new File(directory, "playlist-guide-" + source + "-v1.bin");
    }

    private File cacheFile(String source) {
        return new File(directory, "playlist-guide-" + source + "-v2.bin");
    }

    /**
     * Compares the lists pairwise in order with equals, and also compares descriptions explicitly.
     */
    private static boolean sameListings(List<XmlTvGuide.Listing> first, List<XmlTvGuide.Listing> second) {
        if (second == null || first.size() != second.size()) return false;
        for (int index = 0; index < first.size(); index++) {
            XmlTvGuide.Listing left = first.get(index), right = second.get(index);
            if (!left.equals(right) || !left.description.equals(right.description)) return false;
        }
        return true;
    }

    /**
     * Always writes the newer layout. If the directory cannot be created it returns silently; on
     * any other failure AtomicFile's failWrite discards the partial write and leaves the previous
     * file in place.
     */
    private void write(String source, Map<String, List<XmlTvGuide.Listing>> guide) {
        if (!directory.isDirectory() && !directory.mkdirs()) return;
        AtomicFile atomic = new AtomicFile(cacheFile(source)); FileOutputStream output = null;
        try { output = atomic.startWrite(); } catch (Exception ignored) { }
        try {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(output));
            data.writeInt(1129334578); data.writeLong(fetched.get(source)); data.writeInt(guide.size());
            for (Map.Entry<String, List<XmlTvGuide.Listing>> channel : guide.entrySet()) {
                data.writeUTF(channel.getKey()); data.writeInt(channel.getValue().size());
                for (XmlTvGuide.Listing listing : channel.getValue()) {
                    data.writeLong(listing.startMs); data.writeLong(listing.endMs); data.writeUTF(listing.title);
                    data.writeUTF(listing.description); data.writeUTF(listing.episodeId); data.writeInt(listing.newState);
                    // Checked after each row, so a finished file never exceeds the limit that read
                    // enforces.
                    if (data.size() > MAX_CACHE_BYTES) throw new IOException("Guide cache limit exceeded");
                }
            }
            data.flush(); atomic.finishWrite(output);
        } catch (Exception ignored) { if (output != null) atomic.failWrite(output); }
    }

    /**
     * The query value is the current half-hour bucket of the clock, so the address changes every
     * thirty minutes; at 5,400,000 ms the value is 3.
     */
    public static InputStream openGuide() throws Exception {
        URL url = new URL(ADDRESS + "?v=" + (System.currentTimeMillis() / REFRESH_MS));
        // Redirects are followed by hand so every hop is checked against the guide host.
        for (int hop = 0; hop < 4; hop++) {
            // Each hop must use https on the default or 443 port, to the guide host, with no user
            // info.
            if (!"https".equals(url.getProtocol()) || !"guide-host.example".equalsIgnoreCase(url.getHost())
                    || url.getUserInfo() != null || url.getPort() != -1 && url.getPort() != 443)
                throw new IOException("Guide address rejected");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
            connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
            // Identity encoding asks for no transport compression; gzip inside the body is
            // unwrapped below.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache"); connection.setRequestProperty("User-Agent", "CurryTVAndroid/1.1");
            try {
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Guide redirect unavailable");
                    // A relative Location resolves against the current address. With four hops, at
                    // most three redirects are followed.
                    url = new URL(url, location); connection.disconnect(); continue;
                }
                // Rejects any non-200 code or a declared length above 32 MiB (33554432 = 32 × 1024
                // × 1024); an unknown length of -1 passes and is capped by the stream limit
                // instead.
                if (code != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() > 33554432L) throw new IOException("Guide unavailable");
                // One two-minute deadline covers the whole body across every wrapped stream.
                long deadline = System.currentTimeMillis() + 120_000L;
                LimitedInputStream raw = new LimitedInputStream(connection.getInputStream(), 33554432L, deadline);
                // Unwrap up to two gzip layers, detected by the gzip magic bytes.
                for (int layer = 0; layer < 2; layer++) {
                    PushbackInputStream pushback = new PushbackInputStream(raw, 2);
                    // Two bytes are peeked and pushed back in reverse order, so the stream is
                    // unchanged; 31 and 139 are the gzip magic. Each layer is capped at 256 MiB
                    // (268435456 bytes), and the second pass handles a body compressed twice.
                    int first = pushback.read(), second = pushback.read();
                    if (second >= 0) pushback.unread(second); if (first >= 0) pushback.unread(first);
                    raw = first == 31 && second == 139 ? new LimitedInputStream(new GZIPInputStream(pushback), 268435456L, deadline)
                            : new LimitedInputStream(pushback, 268435456L, deadline);
                }
                // Closing the returned stream also disconnects the connection.
                return new FilterInputStream(raw) { public void close() throws IOException {
                    try { super.close(); } finally { connection.disconnect(); } } };
            } catch (Exception error) { connection.disconnect(); throw new IOException("Playlist guide request failed"); }
        }
        throw new IOException("Guide redirects exceeded");
    }

    interface Loader { InputStream open() throws Exception; }
    /**
     * Counts the bytes passing through both read methods and fails once the limit is exceeded, the
     * deadline has passed or the thread is interrupted.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private final long limit, deadline; private long count;
        LimitedInputStream(InputStream input, long limit, long deadline) { super(input); this.limit = limit; this.deadline = deadline; }
        private void consumed(int delta) throws IOException {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Guide cancelled");
            if (System.currentTimeMillis() > deadline) throw new IOException("Guide limit exceeded");
            // A zero-byte check before each read catches an interrupt or a passed deadline; end of
            // stream adds nothing to the count.
            if (delta <= 0) return;
            count += delta; if (count > limit) throw new IOException("Guide limit exceeded");
        }
        public int read() throws IOException { consumed(0); int value = in.read(); consumed(value >= 0 ? 1 : 0); return value; }
        public int read(byte[] buffer, int offset, int length) throws IOException {
            consumed(0); int read = in.read(buffer, offset, length); consumed(read); return read;
        }
    }
}
