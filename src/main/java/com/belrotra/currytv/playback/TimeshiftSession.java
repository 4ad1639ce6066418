/*
 * Captures a live feed into a disk-backed rewind ring on its own daemon worker thread, then tells
 * a listener when enough has been stored to play. The worker reads the first bytes of the
 * response. An HLS playlist is followed down to a media playlist, which is polled while each new
 * segment is downloaded into the ring. Anything else is read as 188-byte transport-stream packets,
 * and TsSegmenter cuts those into ring segments. Every HTTP request goes through open, which keeps
 * the one live connection in shared volatile fields. close sets a cancel flag and interrupts the
 * worker, and check turns that into an InterruptedIOException at each step.
 */
package com.belrotra.currytv.playback;

import com.belrotra.currytv.recording.HlsManifest;
import com.belrotra.currytv.recording.StoragePolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

public final class TimeshiftSession implements Closeable {
    /**
     * Every callback is invoked from the worker thread; at the end of an uncancelled capture
     * exactly one of onUnavailable or onFailure is called, and onReady may precede it.
     */
    public interface Listener {
        void onReady(File playlist);
        void onUnavailable(String reason);   // expected unsupported format
        void onFailure(String message);
    }

    /**
     * Byte and time caps handed to TimeshiftRing: 256 MiB and ten minutes of media.
     */
    private static final long MAX_BYTES = 256L * 1024L * 1024L;
    private static final long MAX_MS = 10L * 60L * 1000L;
    /**
     * 24 MiB: the most bytes accepted from one non-transport-stream response in open, and also how
     * far a transport stream may run without becoming ready.
     */
    private static final long SEGMENT_BYTES = 24L * 1024L * 1024L;
    /**
     * Readiness needs at least two published segments and at least 2000 ms of stored duration.
     */
    private static final int TARGET_SEGMENTS = 2;
    private static final long TARGET_MS = 2_000L;
    private static final long TS_INSPECTION_LIMIT = SEGMENT_BYTES;
    /**
     * 30 seconds expressed in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long TS_INSPECTION_TIME = 30_000_000_000L;
    /**
     * Absolute paths of live-rewind parent directories already swept in this process, so stale
     * session- directories are deleted once per parent; guarded by locking the set itself.
     */
    private static final Set<String> CLEANED = new HashSet<>();
    private final String address;
    private final Listener listener;
    private final Thread worker;
    private final TimeshiftRing ring;
    /**
     * The single in-flight request, replaced by open and cleared by closeRequest.
     */
    private volatile HttpURLConnection connection;
    private volatile InputStream input;
    private volatile boolean cancelled;
    private volatile boolean ready;
    private volatile boolean workerFinished;
    private int initialSegments;
    private boolean started;
    private TimeshiftRing.Writer tsWriter;
    private OutputStream tsOutput;
    private long inputBytes;
    /**
     * Once set, the reader returned by open stops applying the per-segment byte cap, because the
     * continuous stream would pass it.
     */
    private volatile boolean transportStream;
    /**
     * Final URL of the latest response after redirects, used as the base for the playlist that was
     * fetched.
     */
    private URI resolvedUri;
    private UpstreamGate upstreamGate;

    /**
     * The worker reads the gate when capture begins, so this must be called before start.
     */
    TimeshiftSession waitFor(UpstreamGate gate) {
        upstreamGate = gate;
        return this;
    }

    public TimeshiftSession(File root, String address, LongSupplier availableSpace,
                            Listener listener) throws IOException {
        this.address = address;
        this.listener = listener;
        // The sweep runs only when the root's parent is named live-rewind and the path is new to
        // CLEANED.
        synchronized (CLEANED) {
            File parent = root.getParentFile();
            if (parent != null && parent.getName().equals("live-rewind") && CLEANED.add(parent.getAbsolutePath())) {
                File[] olderSessions = parent.listFiles();
                if (olderSessions != null) {
                    for (File child : olderSessions) {
                        if (child.getName().startsWith("session-")) removeOld(child);
                    }
                }
            }
        }
        // The usable space is the lower of the platform figure and the disk's free space minus the
        // recording reserve, clamped at zero; for example, 5 GB free, a 2 GB reserve and 10 GB
        // from the platform give 3 GB.
        ring = new TimeshiftRing(root, MAX_BYTES, MAX_MS, () -> {
            long platformSpace = availableSpace.getAsLong();
            long rewindSpace = Math.max(0L, root.getUsableSpace() - StoragePolicy.reserve(root.getTotalSpace()));
            return Math.min(platformSpace, rewindSpace);
        });
        // The thread is only created here; start or close launches it.
        worker = new Thread(this::capture, "live-rewind");
        worker.setDaemon(true);
    }

    /**
     * Depth-first delete: children first so each directory is empty by the time delete is called;
     * failed deletes are ignored.
     */
    private static void removeOld(File target) {
        File[] children = target.listFiles();
        if (children != null) for (File child : children) removeOld(child);
        target.delete();
    }

    /**
     * Synchronized with close so the worker is started at most once.
     */
    public synchronized void start() {
        if (started) return;
        started = true;
        worker.start();
    }

    public boolean isClosed() { return workerFinished; }

    public TimeshiftRing ring() { return ring; }

    public boolean ready() { return ready; }

    private void capture() {
        String failure = null;
        String unavailable = null;
        // endCapture is paired only with a beginCapture that returned normally.
        boolean workerOwnsGate = false;
        try {
            if (upstreamGate != null) {
                upstreamGate.beginCapture();
                workerOwnsGate = true;
            }
            check();
            InputStream stream = open(new URI(address), -1, -1);
            BufferedInputStream buffered = new BufferedInputStream(stream, 32 * 1024);
            input = buffered;
            // The 512-byte probe fits inside the 1024-byte mark, so reset puts those bytes back
            // for whichever parser follows; a failed or empty read leaves start empty and selects
            // the transport-stream path.
            buffered.mark(1024);
            byte[] probe = new byte[512];
            int read = buffered.read(probe);
            buffered.reset();
            String start = read > 0 ? new String(probe, 0, read, StandardCharsets.UTF_8).trim() : "";
            if (start.startsWith("#EXTM3U")) {
                String playlist = readText(buffered);
                // Taken before closeRequest and before captureHls makes more requests, because
                // each open overwrites resolvedUri.
                URI playlistUri = resolvedUri;
                closeRequest();
                captureHls(playlistUri, playlist);
            } else {
                transportStream = true;
                captureTs(buffered);
            }
        } catch (Unsupported format) {
            unavailable = format.getMessage();
        } catch (Exception ignored) {
            // Exceptions caused by cancellation produce no message.
            if (!cancelled) failure = "Live rewind capture stopped. The feed or recording space is unavailable.";
        } finally {
            // This stays the close-error text unless closeRequest returns normally, in which case
            // it becomes the capture failure, which may be null.
            String closeFailure = "The live connection could not close normally.";
            try {
                closeRequest();
                closeFailure = failure;
            } catch (RuntimeException resourceProblem) {
            }
            boolean storageClosed = true;
            try {
                try {
                    // The segment writer is closed before the ring; the ring still closes in
                    // finally if the writer's close fails.
                    if (tsWriter != null) tsWriter.close();
                } catch (IOException ignored) {
                    storageClosed = false;
                } finally {
                    try {
                        ring.close();
                    } catch (IOException ignored) {
                        storageClosed = false;
                    }
                }
            } finally {
                // In the outer finally so the gate is released and the finished flag set even if
                // closing the ring throws an unchecked exception.
                if (workerOwnsGate) upstreamGate.endCapture();
                workerFinished = true;
            }
            if (!storageClosed) closeFailure = "Live rewind storage could not close normally.";
            // Priority: an unsupported-format reason beats any failure, including a storage close
            // failure, and the generic ended message is used only when both are null.
            if (!cancelled) {
                if (unavailable != null) {
                    listener.onUnavailable(unavailable);
                } else if (closeFailure != null) {
                    listener.onFailure(closeFailure);
                } else {
                    listener.onFailure("The live feed ended.");
                }
            }
        }
    }

    private void captureTs(InputStream stream) throws IOException {
        // The sink opens a ring writer lazily on the first bytes of each segment and buffers
        // writes. complete flushes and commits with no map id, then clears both fields so the next
        // write starts a new segment.
        TsSegmenter segmenter = new TsSegmenter(new TsSegmenter.Sink() {
            @Override public void write(byte[] bytes) throws IOException {
                check();
                if (tsWriter == null) {
                    tsWriter = ring.begin();
                    tsOutput = new BufferedOutputStream(tsWriter, 32 * 1024);
                }
                tsOutput.write(bytes);
            }
            @Override public void complete(long durationMs, boolean discontinuityBefore) throws IOException {
                check();
                tsOutput.flush();
                tsWriter.commit(durationMs, discontinuityBefore, null);
                tsWriter = null;
                tsOutput = null;
                published();
            }
        });
        byte[] packet = new byte[188];
        TsPacketReader reader = new TsPacketReader(stream);
        long started = System.nanoTime();
        while (!cancelled && reader.read(packet)) {
            inputBytes += packet.length;
            try {
                segmenter.accept(packet);
            } catch (IOException problem) {
                if (ready) throw problem;
                String message = problem.getMessage();
                if (message != null && (message.contains("space") || message.contains("storage")
                        || message.contains("capacity") || message.contains("pinned"))) {
                    throw new Unsupported("Live rewind cannot use space reserved for recordings. Live TV remains available.");
                }
                throw new Unsupported("This transport stream has no safe timing and random access points. Live TV remains available.");
            }
            // A stream still not ready after 24 MiB of packets or 30 seconds is given up as having
            // no usable timeline.
            if (!ready && (inputBytes > TS_INSPECTION_LIMIT || System.nanoTime() - started > TS_INSPECTION_TIME)) {
                throw new Unsupported("This transport stream does not expose a usable rewind timeline. Live TV remains available.");
            }
        }
        check();
        // finish lets the segmenter handle its remaining data, then EOFException sends end of
        // stream through the generic failure path.
        segmenter.finish();
        throw new EOFException();
    }

    private void captureHls(URI playlistUri, String firstPlaylist) throws IOException {
        HlsManifest manifest = null;
        String storedMapKey = null;
        String mapId = null;
        URI currentUri = playlistUri;
        String text = firstPlaylist;
        // Each pass parses the text and, if it names a variant, fetches that variant. A media
        // playlist at depth 4 still breaks out first, so up to four variant hops succeed, and a
        // fifth variant throws after its fetch.
        for (int depth = 0; depth < 5; depth++) {
            try {
                manifest = HlsManifest.parse(currentUri, text);
                URI variant = manifest.bestVariant();
                if (variant == null) break;
                text = fetchText(variant);
                currentUri = resolvedUri;
            } catch (IllegalArgumentException unsupported) {
                throw new Unsupported("This feed's encryption or separate audio cannot be saved for rewind. Live TV remains available.");
            }
            if (depth == 4) throw new Unsupported("This feed has an unsupported playlist layout. Live TV remains available.");
        }
        long lastSequence = -1;
        boolean pendingDiscontinuity = false;
        int reloads = 0;
        while (!cancelled) {
            check();
            List<HlsManifest.Segment> segments = manifest.segments;
            if (segments.isEmpty()) throw new IOException("Empty live playlist");
            long newestSequence = segments.get(segments.size() - 1).sequence;
            if (lastSequence >= 0 && newestSequence < lastSequence) {
                // The provider restarted its sequence; mark the next stored segment as a discontinuity.
                pendingDiscontinuity = true;
                lastSequence = -1;
            }
            // Without a known position, start with at most the last three segments.
            int first = lastSequence < 0 ? Math.max(0, segments.size() - 3) : 0;
            for (int index = first; index < segments.size(); index++) {
                HlsManifest.Segment segment = segments.get(index);
                // Sequences already stored are skipped, so overlapping playlist reloads add only
                // new segments.
                if (segment.sequence <= lastSequence) continue;
                check();
                if (segment.keyUri != null || segment.mapKeyUri != null) {
                    throw new Unsupported("Encrypted disk rewind is unavailable for this feed. Live TV remains available.");
                }
                // Duration must lie in (0, 60] seconds.
                if (segment.duration <= 0 || segment.duration > 60) {
                    throw new Unsupported("This feed's segment duration is outside the safe rewind limit.");
                }
                if (segment.mapUri != null) {
                    // A map is identified by its URI, offset and length and is downloaded only
                    // when that identity changes; its id then travels with every following
                    // segment.
                    String mapKey = segment.mapUri + ":" + segment.mapOffset + ':' + segment.mapLength;
                    if (!mapKey.equals(storedMapKey)) {
                        try {
                            mapId = ring.storeMap(open(segment.mapUri, segment.mapOffset, segment.mapLength));
                        } finally {
                            closeRequest();
                        }
                        storedMapKey = mapKey;
                    }
                }
                // Example: last stored 100 and next 103 means 101 and 102 were missed, so the
                // segment is flagged as a discontinuity.
                boolean sequenceGap = lastSequence >= 0 && segment.sequence > lastSequence + 1;
                // Example: 5.9955 s becomes 5996 ms; a tiny duration still yields at least 1 ms.
                long durationMs = Math.max(1, Math.round(segment.duration * 1000.0));
                try {
                    ring.append(open(segment.uri, segment.offset, segment.length), durationMs,
                            pendingDiscontinuity || sequenceGap || segment.discontinuity, mapId);
                } finally {
                    closeRequest();
                }
                // lastSequence is advanced before published, and the pending restart flag applies
                // only to the first segment stored after the restart.
                lastSequence = segment.sequence;
                published();
                pendingDiscontinuity = false;
            }
            // A finished playlist is reported as unavailable rather than as a failure.
            if (manifest.endList) throw new Unsupported("This feed ended its live playlist. Provider playback remains available.");

            try {
                // Half the target duration, clamped to 500–5000 ms: a 6 s target waits 3000 ms, a
                // 20 s target waits 5000 ms.
                long wait = Math.max(500, Math.min(5000, (long) (manifest.targetDuration * 500.0)));
                Thread.sleep(wait);
            } catch (InterruptedException cancelledWait) {
                // close interrupts the sleep; with cancelled set, the resulting exception produces
                // no message.
                throw new InterruptedIOException();
            }
            check();
            // Reloads use the last resolved URL, so a redirect is kept for later polls.
            String refreshed = fetchText(currentUri);
            currentUri = resolvedUri;
            try {
                manifest = HlsManifest.parse(currentUri, refreshed);
            } catch (IllegalArgumentException unsupported) {
                throw new Unsupported("This feed changed to an unsupported rewind format.");
            }
            // Wraps to zero instead of overflowing.
            if (++reloads == Integer.MAX_VALUE) reloads = 0;
        }
    }

    private void published() {
        // ready is set before the callback and never cleared, so onReady fires once; the
        // short-circuit stops counting segments after readiness.
        if (!ready && ++initialSegments >= TARGET_SEGMENTS && ring.durationMs() >= TARGET_MS && !cancelled) {
            ready = true;
            listener.onReady(new File(ring.directory(), "live.m3u8"));
        }
    }

    /**
     * The request is closed in finally, but resolvedUri keeps the URL it reached.
     */
    private String fetchText(URI uri) throws IOException {
        try {
            return readText(open(uri, -1, -1));
        } finally {
            closeRequest();
        }
    }

    private static String readText(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(32 * 1024);
        byte[] temp = new byte[8192];
        while (true) {
            int read = stream.read(temp);
            if (read < 0) return buffer.toString("UTF-8");
            if (read == 0) continue;
            // Limit of 1 MiB: a chunk that would take the buffer past 1,048,576 bytes throws
            // before it is written.
            if (buffer.size() + read > 1024 * 1024) throw new IOException("Playlist is too large");
            buffer.write(temp, 0, read);
        }
    }

    private InputStream open(URI uri, long offset, long length) throws IOException {
        // Closing first keeps only one request open at a time.
        closeRequest();
        URI current = uri;
        for (int redirect = 0; ; redirect++) {
            check();
            // The scheme is checked on every hop, so a redirect to any scheme other than http or
            // https is rejected.
            if (!"http".equalsIgnoreCase(current.getScheme()) && !"https".equalsIgnoreCase(current.getScheme())) {
                throw new IOException("Unsupported transport");
            }
            HttpURLConnection next = (HttpURLConnection) current.toURL().openConnection();
            next.setConnectTimeout(6_000);
            next.setReadTimeout(6_000);
            // Redirects are followed here so each hop passes the scheme, cancel and count checks.
            next.setInstanceFollowRedirects(false);
            next.setRequestProperty("User-Agent", "CurryTVAndroid/1.0 Media3");
            next.setRequestProperty("Referer", "https://media.example/tv/");
            // Identity encoding keeps byte offsets and lengths tied to the raw bytes the server
            // stores.
            next.setRequestProperty("Accept-Encoding", "identity");
            if (offset >= 0 && length > 0) {
                // The range end is inclusive: offset 1000 and length 500 request bytes=1000-1499.
                next.setRequestProperty("Range", "bytes=" + offset + '-' + (offset + length - 1));
            }
            // Stored before connect so closeRequest can disconnect it even if connect or the
            // status read fails.
            connection = next;
            next.connect();
            check();
            int code = next.getResponseCode();
            check();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = next.getHeaderField("Location");
                // The counter starts at 0, so five redirects are followed and a sixth redirect
                // response throws.
                if (location == null || redirect >= 5) throw new IOException("Invalid live feed redirect");
                current = current.resolve(location);
                closeRequest();
                continue;
            }
            // Recorded from the final URL before the status check, so it reflects the last
            // response received, successful or not.
            resolvedUri = URI.create(next.getURL().toString());
            if (code < 200 || code >= 300) throw new IOException("Feed request failed");
            if (offset >= 0 && length > 0) {
                String contentRange = next.getHeaderField("Content-Range");
                // A ranged request must come back as 206 with a Content-Range starting at the
                // requested offset, e.g. bytes 1000-; a full 200 body is refused.
                if (code != HttpURLConnection.HTTP_PARTIAL
                        || contentRange == null || !contentRange.startsWith("bytes " + offset + '-')) {
                    throw new Unsupported("This feed does not support safe byte ranges for rewind.");
                }
            }
            InputStream opened = next.getInputStream();
            input = opened;
            check();
            // The wrapper enforces the requested length, stopping with -1 at length bytes and
            // throwing if the body ends early, and it checks for cancellation on every read.
            return new FilterInputStream(opened) {
                private long bytes;
                @Override public int read(byte[] target, int offset, int count) throws IOException {
                    check();
                    if (length > 0 && bytes >= length) return -1;
                    // min with count keeps the int cast within range.
                    int allowed = length > 0 ? (int) Math.min(count, length - bytes) : count;
                    int read = super.read(target, offset, allowed);
                    if (read < 0) {
                        if (length > 0 && bytes < length) throw new EOFException("Incomplete live byte range");
                        return read;
                    }
                    if (read == 0) return read;
                    bytes += read;
                    // Not reached for transport streams once transportStream is set.
                    if (!transportStream && bytes > SEGMENT_BYTES) throw new IOException("Live segment exceeds safe limit");
                    return read;
                }
                @Override public int read() throws IOException {
                    byte[] one = new byte[1];
                    // Delegates to the bulk read so the length, cap and cancel checks also apply
                    // to single bytes.
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }
            };
        }
    }

    private void check() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }

    private void closeRequest() {
        // Only the worker may release the request, so it is never closed under an active read from
        // another thread.
        if (Thread.currentThread() != worker) {
            throw new IllegalStateException("Capture response belongs to the I/O worker");
        }
        // Each field is cleared before closing, so a second call finds nulls and does nothing.
        InputStream currentInput = input;
        input = null;
        HttpURLConnection currentConnection = connection;
        connection = null;
        try {
            if (currentInput != null) currentInput.close();
        } catch (IOException ignored) {
        } finally {
            // disconnect runs even if closing the stream throws.
            if (currentConnection != null) currentConnection.disconnect();
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (cancelled) return;
            cancelled = true;
            // A session that was never started still gets its worker run. Its first check throws,
            // so the cleanup in capture closes the ring and sets the finished flag, and the
            // listener stays silent.
            if (!started) {
                started = true;
                worker.start();
            }
        }
        // Outside the lock; wakes a sleeping or blocked worker so it reaches a check.
        worker.interrupt();
    }

    /**
     * Marks expected format or feed limits; its message is routed to onUnavailable instead of
     * onFailure.
     */
    private static final class Unsupported extends IOException {
        Unsupported(String message) {
            super(message);
        }
    }
}
