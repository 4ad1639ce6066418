/*
 * Parses HLS playlist text into either media segments or master-playlist variants, and rejects
 * content it cannot record. parse reads the lines once and holds tag values such as duration, key,
 * init map, byte range and variant bandwidth in local state until the next URI line consumes them.
 * Key and map state carry forward to later segments until another tag replaces them. Duration,
 * byte range and discontinuity apply to one segment only. bestVariant then picks one variant and
 * refuses any whose audio group was declared with its own URI.
 */
package com.belrotra.currytv.recording;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Small HLS parser: media playlists plus master-playlist variants and external audio groups. */
public final class HlsManifest {
    /**
     * One media segment, with the key, IV and init map in force when its URI line was read; -1 in
     * an offset or length field means no byte range was given.
     */
    public static final class Segment {
        public URI uri;
        public long sequence;
        public double duration;
        public URI keyUri; public String keyIv;
        public URI mapUri; public long mapOffset = -1L, mapLength = -1L;
        public URI mapKeyUri; public String mapKeyIv;
        public boolean discontinuity;
        public long offset = -1L, length = -1L;
    }

    public static final class Variant {
        public URI uri;
        public long bandwidth;
        public String audioGroup;
    }

    public final List<Segment> segments = new ArrayList<>();
    public final List<Variant> variants = new ArrayList<>();
    /**
     * GROUP-IDs of audio renditions that carry their own URI, so the audio for variants in those
     * groups lives in separate playlists.
     */
    private final Set<String> externalAudio = new HashSet<>();
    /**
     * Stays at 6 seconds unless an EXT-X-TARGETDURATION tag sets it.
     */
    public double targetDuration = 6d;
    public boolean endList;

    /**
     * Prefers the highest bandwidth at or under 8,000,000 and otherwise falls back to the lowest:
     * for 3M, 6M and 12M it returns 6M, and for 10M and 12M it returns 10M. Returns null when
     * there are no variants, and throws if the chosen variant's audio group has external audio.
     */
    public URI bestVariant() {
        Variant best = null, capped = null;
        for (Variant variant : variants) {
            if (best == null || variant.bandwidth < best.bandwidth) best = variant;
            if (variant.bandwidth <= 8_000_000L && (capped == null || variant.bandwidth > capped.bandwidth)) capped = variant;
        }
        Variant selected = capped != null ? capped : best;
        if (selected != null && externalAudio.contains(selected.audioGroup)) {
            throw new IllegalArgumentException("This channel uses separate audio tracks. Live viewing works, but recording this stream is not supported yet.");
        }
        return selected == null ? null : selected.uri;
    }

    public static HlsManifest parse(URI base, String text) {
        if (text == null || !text.trim().startsWith("#EXTM3U")) throw new IllegalArgumentException("Not an HLS playlist");
        HlsManifest manifest = new HlsManifest();
        // Pending values use -1 as unset; sequence starts at 0 when no EXT-X-MEDIA-SEQUENCE comes
        // before the first segment.
        long sequence = 0L, pendingVariantBandwidth = -1L;
        double pendingDuration = -1d;
        String pendingAudioGroup = null;
        URI key = null, map = null, mapKey = null;
        String iv = null, mapIv = null;
        long mapOffset = -1L, mapLength = -1L;
        boolean discontinuity = false;
        long byterangeLength = -1L, byterangeOffset = -1L, nextOffset = -1L;
        URI lastUri = null;
        // Splits on both LF and CRLF endings, and trims each line so that indented tags still
        // match.
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sequence = nonnegativeLong(after(line));
            else if (line.startsWith("#EXT-X-TARGETDURATION:")) manifest.targetDuration = positiveDouble(after(line));
            else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attributes = attrs(after(line));
                // A STREAM-INF without a valid BANDWIDTH throws, so every variant has a known
                // bandwidth.
                pendingVariantBandwidth = nonnegativeLong(attributes.get("BANDWIDTH"));
                pendingAudioGroup = attributes.get("AUDIO");
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attributes = attrs(after(line));
                // Only audio renditions with a URI are noted; renditions without a URI are not
                // added and do not block a variant.
                if ("AUDIO".equals(attributes.get("TYPE")) && attributes.get("URI") != null) manifest.externalAudio.add(attributes.get("GROUP-ID"));
            }
            else if (line.startsWith("#EXTINF:")) pendingDuration = positiveDouble(after(line).split(",", 2)[0]);
            else if (line.equals("#EXT-X-DISCONTINUITY")) discontinuity = true;
            else if (line.equals("#EXT-X-ENDLIST")) manifest.endList = true;
            else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attributes = attrs(after(line));
                String method = attributes.get("METHOD");
                // METHOD=NONE clears encryption for the following segments. AES-128 is accepted
                // only with no KEYFORMAT or with identity, and any other method or format rejects
                // the whole playlist.
                if ("NONE".equals(method)) { key = null; iv = null; }
                else if ("AES-128".equals(method)
                        && (attributes.get("KEYFORMAT") == null || "identity".equals(attributes.get("KEYFORMAT")))) {
                    key = network(base, attributes.get("URI"));
                    iv = attributes.get("IV");
                    // The IV must be 0x followed by 1 to 32 hex digits, which is at most 128 bits.
                    if (iv != null && !iv.matches("0[xX][0-9a-fA-F]{1,32}")) {
                        throw new IllegalArgumentException("Invalid AES IV");
                    }
                } else throw new IllegalArgumentException("This stream uses unsupported encryption");
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> attributes = attrs(after(line));
                map = network(base, attributes.get("URI"));
                // Under HLS, an AES-128 encrypted init map needs an explicit IV, because it has no
                // media sequence number to derive one from.
                if (key != null && iv == null) throw new IllegalArgumentException("Encrypted initialization map requires an IV");
                long[] range = range(attributes.get("BYTERANGE"));
                mapLength = range[0]; mapOffset = range[1];
                if (mapLength >= 0L && mapOffset < 0L) throw new IllegalArgumentException("Initialization map needs an explicit offset");
                // The map keeps the key and IV in force at this tag, so a later key change affects
                // segments but not this map.
                mapKey = key; mapIv = iv;
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                long[] range = range(after(line));
                byterangeLength = range[0]; byterangeOffset = range[1];
            } else if (!line.startsWith("#")) {
                // Any line that is not a tag is a URI and is resolved against the playlist URI.
                URI uri = network(base, line);
                // A URI right after STREAM-INF becomes a variant and skips segment handling, which
                // leaves any pending duration untouched.
                if (pendingVariantBandwidth >= 0L) {
                    Variant variant = new Variant();
                    variant.uri = uri; variant.bandwidth = pendingVariantBandwidth; variant.audioGroup = pendingAudioGroup;
                    manifest.variants.add(variant);
                    pendingVariantBandwidth = -1L; pendingAudioGroup = null;
                    continue;
                }
                // Every segment needs a preceding EXTINF; a URI line without one rejects the
                // playlist.
                if (pendingDuration <= 0d) throw new IllegalArgumentException("Segment has no duration");
                Segment segment = new Segment();
                segment.uri = uri; segment.sequence = sequence++; segment.duration = pendingDuration;
                segment.keyUri = key; segment.keyIv = iv; segment.mapUri = map;
                segment.mapKeyUri = mapKey; segment.mapKeyIv = mapIv;
                segment.mapOffset = mapOffset; segment.mapLength = mapLength;
                // Discontinuity and duration are consumed by this segment only.
                segment.discontinuity = discontinuity; discontinuity = false; pendingDuration = -1d;
                // Without an explicit offset, the range continues where the previous segment
                // ended, but only if that segment had a range and the same URI. For example,
                // 1000@0 followed by 500 on the same file gives an offset of 1000 and a next
                // offset of 1500.
                if (byterangeLength >= 0L) {
                    segment.length = byterangeLength;
                    if (byterangeOffset >= 0L) segment.offset = byterangeOffset;
                    else if (lastUri != null && lastUri.equals(uri) && nextOffset >= 0L) segment.offset = nextOffset;
                    else throw new IllegalArgumentException("Byte range has no previous offset");
                    nextOffset = segment.offset + segment.length;
                } else nextOffset = -1L;
                // The byte range is cleared because it applies to one segment; lastUri lets the
                // next segment check for continuation.
                byterangeLength = -1L; byterangeOffset = -1L; lastUri = uri;
                manifest.segments.add(segment);
            }
        }
        // A media playlist with no segments and a master playlist with no variants are both
        // rejected.
        if (manifest.segments.isEmpty() && manifest.variants.isEmpty()) {
            throw new IllegalArgumentException("Playlist contains no playable segments");
        }
        return manifest;
    }

    /**
     * Resolves relative references against base and accepts only absolute http or https URIs that
     * have a host, so file and other schemes throw.
     */
    static URI network(URI base, String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Missing playlist URI");
        URI uri = base.resolve(value);
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
            throw new IllegalArgumentException("Unsupported playlist URI");
        }
        return uri;
    }
    /**
     * Returns everything after the first colon; callers pass only lines whose tag prefix ends in
     * one.
     */
    static String after(String line) { return line.substring(line.indexOf(':') + 1); }
    /**
     * Null or malformed text, or a negative value, becomes an IllegalArgumentException, so a
     * missing attribute fails the parse.
     */
    static long nonnegativeLong(String text) {
        try {
            long value = Long.parseLong(text);
            if (value < 0L) throw new NumberFormatException();
            return value;
        } catch (RuntimeException ignored) { throw new IllegalArgumentException("Invalid playlist number"); }
    }
    /**
     * Accepts finite values above 0 and up to 86,400 seconds; null text throws as well.
     */
    static double positiveDouble(String text) {
        try { double value = Double.parseDouble(text); if (!Double.isFinite(value) || value <= 0 || value > 24*3600d) throw new NumberFormatException(); return value; }
        catch (RuntimeException ignored) { throw new IllegalArgumentException("Invalid segment duration"); }
    }
    static long[] range(String text) {
        if (text == null) return new long[]{-1L, -1L};
        String[] parts = text.split("@", -1);
        long length = nonnegativeLong(parts[0]);
        if (length == 0L || parts.length > 2) throw new IllegalArgumentException("Invalid byte range");
        long offset = parts.length == 2 ? nonnegativeLong(parts[1]) : -1L;
        if (offset > Long.MAX_VALUE - length) throw new IllegalArgumentException("Byte range overflow");
        return new long[]{length, offset};
    }
    /**
     * Splits an attribute list into ordered KEY=VALUE pairs; quoted values keep commas and spaces,
     * and unquoted values are trimmed. For example, BANDWIDTH=800000,CODECS="a,b" gives BANDWIDTH
     * 800000 and CODECS a,b. Parsing stops when no further = is found, and an unclosed quote
     * throws.
     */
    static Map<String, String> attrs(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = 0;
        while (i < text.length()) {
            int eq = text.indexOf('=', i); if (eq < 0) break;
            String key = text.substring(i, eq).trim();
            String value;
            int comma;
            if (eq + 1 < text.length() && text.charAt(eq + 1) == '"') {
                int end = text.indexOf('"', eq + 2); if (end < 0) throw new IllegalArgumentException("Unclosed HLS attribute");
                value = text.substring(eq + 2, end); comma = end + 1;
            } else { comma = text.indexOf(',', eq + 1); if (comma < 0) comma = text.length(); value = text.substring(eq + 1, comma).trim(); }
            // Steps past the comma between pairs so the next key starts after it.
            map.put(key, value); i = comma < text.length() && text.charAt(comma) == ',' ? comma + 1 : comma;
        }
        return map;
    }
}
