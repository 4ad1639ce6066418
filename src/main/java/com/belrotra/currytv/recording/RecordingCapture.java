/*
 * Records an HLS stream into a local folder as a replayable VOD copy. run polls the playlist,
 * descends through variant lists to a media playlist, and hands each new segment to capture in
 * strict sequence order. capture downloads the segment and any init map, AES-decrypts them when
 * keyed, writes them through the temp-file write, and republishes index.m3u8 after every segment
 * so the saved portion stays playable. fetch handles redirects, byte ranges, size caps and
 * retries, and records effectiveUri, which load uses as the parse base. Counters, map names and
 * playlist entries build up in the instance and are never reset by run.
 */
package com.belrotra.currytv.recording;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RecordingCapture {
    /**
     * Callbacks from the caller. stopped is polled between steps, during reads and during sleeps.
     * beforeWrite may throw to abort a save, and a message starting "Storage " is shown as the
     * reason. progress is reported after each saved segment.
     */
    public interface Guard {
        boolean stopped();

        void beforeWrite(long bytes) throws Exception;

        void progress(long bytes, long durationMs, long bitsPerSecond);
    }

    /**
     * Filled in by run. bytes includes init maps, and durationMs sums segment durations truncated
     * to whole milliseconds each.
     */
    public static final class Result {
        public boolean complete;
        public String reason = "";
        public int segments;
        public long bytes;
        public long durationMs;
    }

    private final URI source;
    private final File directory;
    private final Guard guard;
    /**
     * Keyed by map URI, range, key URI and IV, so an identical init section is downloaded and
     * written only once.
     */
    private final Map<String, String> maps = new HashMap<>();
    /**
     * One playlist text block per saved segment, in capture order, replayed in full by
     * publishPlaylist.
     */
    private final List<String> entries = new ArrayList<>();
    private final Result result = new Result();
    /**
     * Starts at 6 seconds and only ever grows; the published playlist rounds it up.
     */
    private double targetDuration = 6.0;
    /**
     * Stays -1 until the first capture, then becomes the published media sequence.
     */
    private long firstSequence = -1L;
    /**
     * Lets capture emit an EXT-X-MAP line only when the init map changes.
     */
    private String previousMap;
    /**
     * The final URI, after redirects, of the last successful fetch.
     */
    private URI effectiveUri;

    public RecordingCapture(URI source, File directory, Guard guard) {
        this.source = HlsManifest.network(source, source.toString());
        this.directory = directory;
        this.guard = guard;
    }

    /**
     * deadlineMs is a wall-clock epoch time. Exceptions from the loop become a reason in the
     * result instead of propagating.
     */
    public Result run(long deadlineMs) {
        long lastGrowth = System.currentTimeMillis();
        URI currentUri = source;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create recording folder");
            // Stays negative until a playlist with segments is seen.
            long nextSequence = -1L;
            while (!guard.stopped() && System.currentTimeMillis() < deadlineMs) {
                HlsManifest manifest = load(currentUri);
                int redirects = 0;
                while (!manifest.variants.isEmpty()) {
                    // Allows four nested variant lists; a fifth throws.
                    if (redirects++ >= 4) throw new IOException("Playlist redirects too deeply");
                    currentUri = manifest.bestVariant();
                    manifest = load(currentUri);
                }
                targetDuration = Math.max(targetDuration, manifest.targetDuration);
                if (nextSequence < 0L && !manifest.segments.isEmpty()) {
                    // An ended playlist is saved from its start; a live one starts two from the
                    // end. For example, segments 100–109 give index 8, so sequence 108.
                    int start = manifest.endList ? 0 : Math.max(0, manifest.segments.size() - 2);
                    nextSequence = manifest.segments.get(start).sequence;
                }
                // The live window has already slid past the next needed segment, so continuity is
                // lost.
                if (!manifest.segments.isEmpty() && manifest.segments.get(0).sequence > nextSequence) {
                    throw new IOException("A live segment was missed; the playable portion has been saved");
                }
                for (HlsManifest.Segment segment : manifest.segments) {
                    // Segments already saved in an earlier poll are skipped.
                    if (segment.sequence < nextSequence) continue;
                    if (guard.stopped() || System.currentTimeMillis() >= deadlineMs) break;
                    // A gap inside the listed segments.
                    if (segment.sequence != nextSequence) {
                        throw new IOException("A live segment was missed; the playable portion has been saved");
                    }
                    capture(segment);
                    nextSequence++;
                    lastGrowth = System.currentTimeMillis();
                }
                // An ended playlist ends the broadcast only when the loop above saved all of it;
                // a stop or the deadline part-way is reported below as such.
                if (manifest.endList && !guard.stopped() && System.currentTimeMillis() < deadlineMs) {
                    result.complete = true;
                    result.reason = "Broadcast ended";
                    break;
                }
                // Stall limit is the larger of 45 s and five target durations. A 10 s target gives
                // 50 s, and a 6 s target gives 45 s.
                if (System.currentTimeMillis() - lastGrowth > Math.max(45_000L,
                        (long) (manifest.targetDuration * 5_000))) {
                    throw new IOException("The broadcast stopped updating; the playable portion has been saved");
                }
                // Polls at half the target duration, clamped to 0.5–3 s: a 6 s target waits 3 s
                // and a 2 s target waits 1 s.
                pause(Math.min(3_000L, Math.max(500L, (long) (manifest.targetDuration * 500))), deadlineMs);
            }
            // Reached after a stop or the deadline. Only a deadline reached without a stop and
            // with at least one segment counts as complete.
            if (result.reason.isEmpty()) {
                result.complete = !guard.stopped() && System.currentTimeMillis() >= deadlineMs && result.segments > 0;
                result.reason = guard.stopped()
                        ? "Stopped by you; the playable portion has been saved"
                        : "Scheduled recording finished";
            }
        } catch (Exception error) {
            result.complete = false;
            result.reason = safeReason(error);
        }
        // Zero segments overrides any earlier success, including "Broadcast ended", while keeping
        // an existing reason.
        if (result.segments == 0) {
            result.complete = false;
            if (result.reason.isEmpty()) result.reason = "No playable video was received";
        }
        return result;
    }

    private HlsManifest load(URI sourceUri) throws Exception {
        // fetch sets effectiveUri just before parse reads it, so relative entries resolve against
        // the post-redirect address.
        byte[] bytes = fetch(sourceUri, -1L, -1L, 2 * 1024 * 1024);
        return HlsManifest.parse(effectiveUri, new String(bytes, StandardCharsets.UTF_8));
    }

    private void capture(HlsManifest.Segment segment) throws Exception {
        if (firstSequence < 0L) firstSequence = segment.sequence;
        String localMap = null;
        if (segment.mapUri != null) {
            String mapId = segment.mapUri + "|" + segment.mapOffset + "|" + segment.mapLength + "|"
                    + segment.mapKeyUri + "|" + segment.mapKeyIv;
            localMap = maps.get(mapId);
            if (localMap == null) {
                // Names follow the count of distinct maps: init-0.mp4, init-1.mp4, and so on.
                localMap = "init-" + maps.size() + ".mp4";
                byte[] initialization = fetch(segment.mapUri, segment.mapOffset, segment.mapLength, 16 * 1024 * 1024);
                if (segment.mapKeyUri != null) {
                    // Without an explicit IV, the map's IV is derived from the sequence of the
                    // segment that first needs it.
                    initialization = decrypt(initialization, segment.mapKeyUri, segment.mapKeyIv, segment.sequence);
                }
                write(new File(directory, localMap), initialization);
                maps.put(mapId, localMap);
                result.bytes += initialization.length;
            }
        }
        byte[] media = fetch(segment.uri, segment.offset, segment.length, 16 * 1024 * 1024);
        if (segment.keyUri != null) media = decrypt(media, segment.keyUri, segment.keyIv, segment.sequence);
        // Checked after decryption, so an empty result from either step is rejected.
        if (media.length == 0) throw new IOException("The broadcast returned an empty segment");
        String fileName = "segment-" + segment.sequence + (segment.mapUri == null ? ".ts" : ".m4s");
        write(new File(directory, fileName), media);
        StringBuilder entry = new StringBuilder();
        // A discontinuity before the first saved entry is dropped, since there is nothing earlier
        // to break from.
        if (segment.discontinuity && !entries.isEmpty()) entry.append("#EXT-X-DISCONTINUITY\n");
        if (localMap != null && !localMap.equals(previousMap)) {
            entry.append("#EXT-X-MAP:URI=\"").append(localMap).append("\"\n");
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        entry.append(String.format(Locale.US, "#EXTINF:%.6f,\n", segment.duration)).append(fileName).append('\n');
        entries.add(entry.toString());
        previousMap = localMap;
        // The playlist is published before the counters change, so if it fails, the segment file
        // stays but is not counted.
        publishPlaylist();
        result.segments++;
        result.bytes += media.length;
        result.durationMs += (long) (segment.duration * 1000.0);
        // Bits per second is bytes × 8000 / ms. For example, 3,000,000 bytes over 6000 ms gives
        // 4,000,000 bps. The default is used while no duration has accrued.
        long bitrate = result.durationMs > 0L
                ? (long) Math.min(Long.MAX_VALUE, result.bytes * 8_000.0 / result.durationMs)
                : StoragePolicy.DEFAULT_BITRATE_BITS_SEC;
        guard.progress(result.bytes, result.durationMs, bitrate);
    }

    /**
     * Rewrites the whole playlist with an end marker each time, so the folder is a complete VOD at
     * every step.
     */
    private void publishPlaylist() throws Exception {
        StringBuilder playlist = new StringBuilder();
        playlist.append("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:")
                .append((long) Math.ceil(targetDuration)).append("\n#EXT-X-MEDIA-SEQUENCE:")
                .append(firstSequence).append('\n');
        for (String entry : entries) playlist.append(entry);
        playlist.append("#EXT-X-ENDLIST\n");
        write(new File(directory, "index.m3u8"), playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    private byte[] decrypt(byte[] data, URI keyUri, String ivValue, long sequence) throws Exception {
        // The key is fetched anew for every decryption. Exactly 16 bytes are required, which means
        // AES-128.
        byte[] key = fetch(keyUri, -1L, -1L, 1024);
        if (key.length != 16) throw new IOException("The broadcast encryption key is invalid");
        byte[] iv = new byte[16];
        if (ivValue == null) {
            // Without an explicit IV the media sequence number fills the low eight bytes, big-endian.
            for (int i = 15; i >= 8; i--, sequence >>>= 8) iv[i] = (byte) sequence;
        } else {
            // Drops the two-character prefix, left-pads odd lengths, and right-aligns the bytes in
            // the 16-byte IV. For example, "0xABC" becomes 0A BC in the last two bytes.
            String hex = ivValue.substring(2);
            if ((hex.length() & 1) != 0) hex = "0" + hex;
            int offset = 16 - hex.length() / 2;
            for (int i = 0; i < hex.length(); i += 2) {
                iv[offset++] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            }
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // doFinal also removes the block padding, so the output is shorter than the ciphertext.
        return cipher.doFinal(data);
    }

    /**
     * A negative length fetches the whole resource; otherwise a byte range is requested. maximum
     * caps the bytes accepted. Any failure is retried, for three attempts in all.
     */
    private byte[] fetch(URI sourceUri, long offset, long length, int maximum) throws Exception {
        Exception lastError = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            if (guard.stopped()) throw new IOException("Stopped by you; the playable portion has been saved");
            HttpURLConnection connection = null;
            try {
                URI currentUri = sourceUri;
                int redirects = 0;
                while (true) {
                    connection = (HttpURLConnection) currentUri.toURL().openConnection();
                    // Redirects are followed by hand so each hop gets the same headers and is
                    // counted; a sixth one throws.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(12_000);
                    connection.setReadTimeout(15_000);
                    connection.setRequestProperty("User-Agent", "CurryTV/1.0 AndroidTV");
                    // Asks for an uncompressed body so byte counts match the requested range.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    if (length >= 0L) {
                        connection.setRequestProperty("Range",
                                "bytes=" + offset + "-" + (offset + length - 1L));
                    }
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                        if (redirects++ >= 5) throw new IOException("The broadcast redirected too many times");
                        currentUri = HlsManifest.network(currentUri, connection.getHeaderField("Location"));
                        connection.disconnect();
                        continue;
                    }
                    if (status < 200 || status >= 300) {
                        throw new IOException("A broadcast segment is unavailable (" + status + ")");
                    }
                    // A 200 reply to a range request would be the whole file, not the slice.
                    if (length >= 0L && status != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("The broadcast does not support required byte ranges");
                    }
                    long announced = connection.getContentLengthLong();
                    // An unknown length is reported as -1 and passes this check; the read loop
                    // still enforces the cap.
                    if (announced > maximum || length > maximum) {
                        throw new IOException("A broadcast segment is too large");
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            if (guard.stopped()) {
                                throw new IOException("Stopped by you; the playable portion has been saved");
                            }
                            // Written as a subtraction so the sum cannot overflow int.
                            if (output.size() > maximum - read) {
                                throw new IOException("A broadcast segment is too large");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    if (length >= 0L && output.size() != length) {
                        throw new IOException("The broadcast returned an incomplete segment");
                    }
                    effectiveUri = currentUri;
                    return output.toByteArray();
                }
            } catch (Exception error) {
                lastError = error;
                // The deadline is effectively unbounded, so only a stop request shortens the 350
                // ms or 700 ms backoff. After a stop, the next attempt throws at its first check.
                if (attempt < 2) pause((attempt + 1) * 350L, Long.MAX_VALUE);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        throw lastError == null ? new IOException("A broadcast segment is unavailable") : lastError;
    }

    /**
     * The whole size is offered to the guard first, then each 32 KiB chunk. The data is synced in
     * a .tmp file and only then renamed, so a failure never leaves a half-written target.
     */
    private void write(File target, byte[] bytes) throws Exception {
        guard.beforeWrite(bytes.length);
        File temporary = new File(directory, target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            for (int offset = 0; offset < bytes.length; offset += 32 * 1024) {
                int count = Math.min(32 * 1024, bytes.length - offset);
                guard.beforeWrite(count);
                output.write(bytes, offset, count);
            }
            output.getFD().sync();
        } catch (Exception error) {
            temporary.delete();
            throw error;
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Cannot save recording safely");
        }
    }

    private void pause(long milliseconds, long deadlineMs) throws InterruptedException {
        // Wakes at the earlier of the delay and the deadline, checking for a stop at least every
        // 100 ms.
        long wakeAt = Math.min(deadlineMs, System.currentTimeMillis() + milliseconds);
        while (!guard.stopped() && System.currentTimeMillis() < wakeAt) {
            Thread.sleep(Math.min(100L, Math.max(1L, wakeAt - System.currentTimeMillis())));
        }
    }

    /**
     * Only messages with known user-facing prefixes, or IllegalArgumentException messages, are
     * shown as they are; anything else, including an interrupt, gets the generic text.
     */
    private String safeReason(Exception error) {
        if (error instanceof IllegalArgumentException) {
            return error.getMessage() == null ? "The stream format cannot be recorded" : error.getMessage();
        }
        String message = error.getMessage();
        if (message != null && (message.startsWith("Storage ") || message.startsWith("A live segment")
                || message.startsWith("A broadcast segment") || message.startsWith("The broadcast")
                || message.startsWith("Stopped by you") || message.startsWith("Cannot "))) {
            return message;
        }
        return "Recording was interrupted by a connection or storage problem; any playable portion has been saved";
    }
}
