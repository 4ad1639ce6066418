/*
 * Parses an XMLTV guide from a byte stream with a SAX parser and keeps only programmes on
 * requested channels that overlap a 14-day window starting at a given time. parse configures the
 * reader to refuse DTDs and external entities, and wraps the caller's stream so the parser cannot
 * close it and stops once the thread is interrupted. A single Handler tracks element depth and
 * gathers one programme's fields at a time in its own fields. On each closing programme element it
 * stores a deduplicated Listing under that channel, and result then sorts each channel's listings.
 * repairedId separately turns text that was UTF-8 read as windows-1252 back into the intended
 * characters.
 */
package com.belrotra.currytv.data;

import com.belrotra.currytv.model.Program;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlTvGuide {
    /**
     * Immutable guide row with value equality over all six fields, so identical programmes
     * collapse to one entry when added to a set.
     */
    public static final class Listing {
        public final String episodeId;
        public final int newState;
        public final String title;
        public final String description;
        public final long startMs;
        public final long endMs;

        /**
         * Defaults to an empty episode id and Program.UNKNOWN for the new/repeat state.
         */
        Listing(final String title, final String description, final long startMs, final long endMs) {
            this(title, description, startMs, endMs, "", Program.UNKNOWN);
        }

        Listing(
            final String title,
            final String description,
            final long startMs,
            final long endMs,
            final String episodeId,
            final int newState) {
            // A null episode id becomes "" so equals and hashCode can call its methods.
            this.episodeId = episodeId == null ? "" : episodeId;
            this.newState = newState;
            this.title = title;
            this.description = description;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        @Override public boolean equals(final Object other) {
            if (this == other) return true;
            if (!(other instanceof Listing)) return false;
            final Listing listing = (Listing) other;
            return startMs == listing.startMs && endMs == listing.endMs && title.equals(listing.title) &&
                description.equals(listing.description) && episodeId.equals(listing.episodeId) &&
                newState == listing.newState;
        }

        @Override public int hashCode() {
            int result = title.hashCode();
            result = 31 * result + (int) (startMs ^ (startMs >>> 32));
            result = 31 * result + (int) (endMs ^ (endMs >>> 32));
            result = 31 * result + description.hashCode();
            result = 31 * result + episodeId.hashCode() + newState;
            return result;
        }
    }

    /**
     * Group 1 holds year, month, day, hour and minute as 12 digits plus optional seconds; group 2
     * holds an optional zone after whitespace, either a signed four-digit offset or UTC, GMT or Z.
     */
    private static final Pattern XMLTV_TIME =
        Pattern.compile("^(\\d{12}(?:\\d{2})?)(?:\\s+([+-]\\d{4}|UTC|GMT|Z))?$");
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * Limit on distinct listings kept across all channels together; duplicate rows do not count
     * toward it.
     */
    private static final int MAX_LISTINGS = 300_000;
    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    private XmlTvGuide() {
    }

    /**
     * Returns channel id to time-sorted listings for the requested ids only; a requested id with
     * no usable programmes has no key. The result and its lists cannot be modified, and the caller
     * still owns and must close the input.
     */
    public static Map<String, List<Listing>> parse(
        final InputStream input,
        final Set<String> wantedIds,
        final long nowMs) throws Exception {
        if (input == null || wantedIds == null) {
            throw new IllegalArgumentException("XMLTV input and requested IDs are required");
        }
        checkInterrupted();
        // Copied so the handler sees a fixed set even if the caller changes theirs during parsing.
        final Handler handler = new Handler(new HashSet<>(wantedIds), nowMs);
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        final XMLReader reader = factory.newSAXParser().getXMLReader();
        // Unsupported features are skipped, but the handler's resolveEntity and startDTD callbacks
        // still refuse entities and DTDs on readers that lack them.
        optionalFeature(reader, "http://apache.org/xml/features/disallow-doctype-decl", true);
        optionalFeature(reader, "http://xml.org/sax/features/external-general-entities", false);
        optionalFeature(reader, "http://xml.org/sax/features/external-parameter-entities", false);
        optionalFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Unlike the features, this property is required: the handler only hears about DTDs
        // through the lexical-handler interface, so a reader that rejects it throws here.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        reader.setEntityResolver(handler);
        reader.parse(new InputSource(new CallerOwnedInput(input)));
        // Catches an interrupt that arrived after the last read but before the result is built.
        checkInterrupted();
        return handler.result();
    }

    /**
     * Example: the two characters "Ã©" encode in windows-1252 to bytes C3 A9, which decode as
     * UTF-8 to "é", so "é" is returned; plain ASCII decodes to itself and is returned unchanged.
     */
    public static String repairedId(final String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            final String decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(WINDOWS_1252.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value)))
                .toString();
            // Only accepted if re-encoding the decoded text as UTF-8 and reading it as
            // windows-1252 gives back the input exactly.
            if (!decoded.equals(value) &&
                new String(decoded.getBytes(StandardCharsets.UTF_8), WINDOWS_1252).equals(value)) {
                return decoded;
            }
        } catch (final CharacterCodingException ignored) {
        }
        // Reached when any character cannot be encoded as windows-1252, when the bytes are not
        // valid UTF-8, or when nothing changed.
        return value;
    }

    private static void optionalFeature(final XMLReader reader, final String feature, final boolean value) {
        try {
            reader.setFeature(feature, value);
        } catch (final SAXException ignored) {
        }
    }

    /**
     * Thread.interrupted clears the flag, so it is set again before throwing and callers further
     * up still see the interrupt.
     */
    public static void checkInterrupted() throws InterruptedIOException {
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("XMLTV parsing interrupted");
        }
    }

    /**
     * Checks for interruption before and after every read or skip, so a parse stops at the next
     * call into the stream.
     */
    private static final class CallerOwnedInput extends FilterInputStream {
        CallerOwnedInput(final InputStream input) {
            super(input);
        }

        @Override public int read() throws IOException {
            checkInterrupted();
            final int value = in.read();
            checkInterrupted();
            return value;
        }

        @Override public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            checkInterrupted();
            final int count = in.read(buffer, offset, length);
            checkInterrupted();
            return count;
        }

        @Override public long skip(final long count) throws IOException {
            checkInterrupted();
            final long value = in.skip(count);
            checkInterrupted();
            return value;
        }

        /**
         * Deliberately empty: the SAX parser may close its input when done, and this keeps the
         * caller's stream open.
         */
        @Override public void close() {
        }
    }

    /**
     * Collects programmes while the parse runs. Fields from guideId through newState describe the
     * programme currently open, and capture, captureDepth, text and textLimit describe the child
     * element whose text is being gathered.
     */
    private static final class Handler extends DefaultHandler implements LexicalHandler {
        private final Set<String> requested;
        private final long earliest;
        private final long latest;
        /**
         * Reused for every timestamp; clear is called before each use, and non-lenient mode makes
         * invalid fields such as month 13 throw instead of rolling over.
         */
        private final GregorianCalendar clock = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        /**
         * Keyed by channel id in the order each channel first got a kept programme, which result
         * keeps in its output.
         */
        private final Map<String, Set<Listing>> retained = new LinkedHashMap<>();
        private final ExactTextPool textPool = new ExactTextPool();
        /**
         * Incremented at the start of startElement and decremented at the very end of endElement,
         * so the root is depth 1, programme 2 and its children 3.
         */
        private int depth;
        private int saved;
        /**
         * Non-null only while the current programme passed the channel and time checks; it gates
         * all child capture and the final store.
         */
        private String guideId;
        private long start;
        private long end;
        private String title;
        private String description;
        private String episodeId;
        private String episodeSystem;
        private int newState;
        /**
         * Non-null only while a title, desc or episode-num element is open; characters appends to
         * it only then.
         */
        private StringBuilder text;
        private String capture;
        private int captureDepth;
        private int textLimit;

        Handler(final Set<String> requested, final long nowMs) {
            this.requested = requested;
            earliest = nowMs;
            // Saturates at Long.MAX_VALUE instead of overflowing when nowMs is within 14 days of
            // the maximum.
            latest = nowMs > Long.MAX_VALUE - DAY_MS * 14L ? Long.MAX_VALUE : nowMs + DAY_MS * 14L;
            clock.setLenient(false);
        }

        @Override public void startElement(
            final String uri,
            final String local,
            final String name,
            final Attributes attributes) throws SAXException {
            cancelled();
            depth++;
            // The first element must be named tv or the whole parse fails.
            if (depth == 1 && !"tv".equals(name)) {
                throw new SAXException("XMLTV tv root required");
            }
            // Per-programme fields are reset for every programme, including ones that are later
            // skipped, so nothing leaks from the previous one.
            if (depth == 2 && "programme".equals(name)) {
                guideId = null;
                title = null;
                description = null;
                episodeId = "";
                episodeSystem = "";
                newState = Program.UNKNOWN;
                final String id = attributes.getValue("channel");
                if (requested.contains(id)) {
                    start = timestamp(attributes.getValue("start"));
                    end = timestamp(attributes.getValue("stop"));
                    // Kept only with both times parsed, a positive length of at most 7 days, and
                    // overlap with the window: a programme ending exactly at nowMs is dropped, one
                    // ending a millisecond later is kept.
                    if (start != Long.MIN_VALUE && end != Long.MIN_VALUE && end > start &&
                        end - start <= 7L * DAY_MS && end > earliest && start < latest) {
                        guideId = id;
                    }
                }
                return;
            }
            if (depth == 3 && guideId != null) {
                // A previously-shown child always wins: it overrides an earlier new, and a later
                // new cannot undo it.
                if ("previously-shown".equals(name)) newState = Program.REPEAT;
                if ("new".equals(name) && newState != Program.REPEAT) newState = Program.NEW;
                // Only the first episode-num that yields non-empty text is used; its system
                // attribute is cut to 100 characters.
                if ("episode-num".equals(name) && episodeId.isEmpty()) {
                    capture = name;
                    captureDepth = depth;
                    textLimit = 300;
                    text = new StringBuilder();
                    episodeSystem = attributes.getValue("system");
                    if (episodeSystem != null && episodeSystem.length() > 100) {
                        episodeSystem = episodeSystem.substring(0, 100);
                    }
                } else if (("title".equals(name) && title == null) ||
                    ("desc".equals(name) && description == null)) {
                    // An empty title leaves title null so a later title element is still tried,
                    // whereas any desc, even empty, sets description and blocks later ones.
                    capture = name;
                    captureDepth = depth;
                    textLimit = "title".equals(name) ? 1_000 : 8_000;
                    text = new StringBuilder();
                }
            }
        }

        @Override public void characters(final char[] chars, final int offset, final int length)
            throws SAXException {
            cancelled();
            // Text from nested elements inside the captured one is appended too; anything past
            // textLimit is dropped across all chunks.
            if (text != null && text.length() < textLimit) {
                text.append(chars, offset, Math.min(length, textLimit - text.length()));
            }
        }

        @Override public void endElement(final String uri, final String local, final String name)
            throws SAXException {
            cancelled();
            if (text != null && depth == captureDepth) {
                // Truncation can split a surrogate pair, so a trailing high surrogate is removed
                // rather than kept as a broken character.
                if (text.length() > 0 &&
                    Character.isHighSurrogate(text.charAt(text.length() - 1))) {
                    text.setLength(text.length() - 1);
                }
                final String value = text.toString().trim();
                if ("title".equals(capture)) {
                    title = value.isEmpty() ? null : value;
                } else if ("episode-num".equals(capture)) {
                    if (!value.isEmpty()) {
                        // Stored as system plus colon plus text, for example "xmltv_ns" and "1.2."
                        // give "xmltv_ns:1.2."; a missing system becomes "unknown".
                        episodeId = (episodeSystem == null ? "unknown" : episodeSystem) + ":" + value;
                    }
                } else {
                    description = value;
                }
                text = null;
                capture = null;
            }
            if (depth == 2 && "programme".equals(name)) {
                // A programme without a non-empty title is discarded even when its channel and
                // times were accepted.
                if (guideId != null && title != null) {
                    Set<Listing> rows = retained.get(guideId);
                    if (rows == null) {
                        rows = new LinkedHashSet<>();
                        retained.put(textPool.canonical(guideId), rows);
                    }
                    // The set only grows when no equal Listing exists for this channel, so the
                    // retained counter and the limit check run only for new rows.
                    if (rows.add(new Listing(
                        textPool.canonical(title),
                        textPool.canonical(description == null ? "" : description),
                        start,
                        end,
                        textPool.canonical(episodeId),
                        newState))) {
                        textPool.retainRow();
                        // The limit is exceeded on the 300,001st distinct row, which fails the
                        // whole parse instead of returning a partial guide.
                        if (++saved > MAX_LISTINGS) {
                            throw new SAXException("XMLTV retained programme limit exceeded");
                        }
                    }
                }
                guideId = null;
            }
            // Runs for every element, after the programme check, which relies on depth still being
            // 2 for the closing programme tag.
            depth--;
        }

        /**
         * Converts an XMLTV time to epoch milliseconds, returning Long.MIN_VALUE for anything
         * missing, malformed or out of range.
         */
        private long timestamp(final String value) {
            if (value == null) return Long.MIN_VALUE;
            final Matcher matcher = XMLTV_TIME.matcher(value.trim());
            if (!matcher.matches()) return Long.MIN_VALUE;
            final String digits = matcher.group(1);
            final String zone = matcher.group(2);
            try {
                final int year = Integer.parseInt(digits.substring(0, 4));
                // Year zero is rejected explicitly because the calendar would accept it and read
                // it as a year before the common era.
                if (year == 0) return Long.MIN_VALUE;
                final int offset;
                if (zone == null || (zone.charAt(0) != '+' && zone.charAt(0) != '-')) {
                    offset = 0;
                } else {
                    final int hours = Integer.parseInt(zone.substring(1, 3));
                    final int minutes = Integer.parseInt(zone.substring(3, 5));
                    // Example: "+0130" gives hours 1 and minutes 30, so offset is 90 × 60,000 =
                    // 5,400,000 ms; for "-0130" it is negative.
                    if (hours > 23 || minutes > 59) return Long.MIN_VALUE;
                    offset = (zone.charAt(0) == '-' ? -1 : 1) * (hours * 60 + minutes) * 60_000;
                }
                clock.clear();
                clock.set(
                    year,
                    Integer.parseInt(digits.substring(4, 6)) - 1,
                    Integer.parseInt(digits.substring(6, 8)),
                    Integer.parseInt(digits.substring(8, 10)),
                    Integer.parseInt(digits.substring(10, 12)),
                    digits.length() == 14 ? Integer.parseInt(digits.substring(12, 14)) : 0);
                // The fields are read as UTC and the offset is subtracted, so 12:00 at +0130
                // becomes 10:30 UTC.
                return clock.getTimeInMillis() - offset;
            } catch (final IllegalArgumentException ignored) {
                // Covers bad digits from parseInt as well as calendar fields rejected by the
                // non-lenient clock.
                return Long.MIN_VALUE;
            }
        }

        /**
         * Sorts each channel's rows by start, then end, then title; rows equal on all three keep
         * their insertion order because the sort is stable.
         */
        Map<String, List<Listing>> result() throws InterruptedIOException {
            final LinkedHashMap<String, List<Listing>> output = new LinkedHashMap<>();
            for (final Map.Entry<String, Set<Listing>> item : retained.entrySet()) {
                checkInterrupted();
                final List<Listing> rows = new ArrayList<>(item.getValue());
                Collections.sort(rows, new Comparator<Listing>() {
                    @Override public int compare(final Listing first, final Listing second) {
                        int result = Long.compare(first.startMs, second.startMs);
                        if (result == 0) result = Long.compare(first.endMs, second.endMs);
                        if (result == 0) result = first.title.compareTo(second.title);
                        return result;
                    }
                });
                output.put(item.getKey(), Collections.unmodifiableList(rows));
            }
            return Collections.unmodifiableMap(output);
        }

        /**
         * Wraps the interrupt in a SAXException because SAX callbacks may only throw that type.
         */
        private void cancelled() throws SAXException {
            try {
                checkInterrupted();
            } catch (final InterruptedIOException cause) {
                throw new SAXException(cause);
            }
        }

        /**
         * Any external entity reference fails the parse instead of being fetched.
         */
        @Override public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException {
            throw new SAXException("XMLTV external entities are forbidden");
        }

        /**
         * Any DOCTYPE fails the parse, covering readers that ignored the disallow-doctype-decl
         * feature.
         */
        @Override public void startDTD(final String name, final String publicId, final String systemId)
            throws SAXException {
            throw new SAXException("XMLTV DTDs are forbidden");
        }

        @Override public void endDTD() {
        }

        @Override public void startEntity(final String name) {
        }

        @Override public void endEntity(final String name) {
        }

        @Override public void startCDATA() {
        }

        @Override public void endCDATA() {
        }

        @Override public void comment(final char[] chars, final int start, final int length)
            throws SAXException {
            cancelled();
        }

        /**
         * Recoverable parse errors are rethrown as well, so malformed input never yields partial
         * results.
         */
        @Override public void error(final SAXParseException exception) throws SAXException {
            throw exception;
        }

        @Override public void fatalError(final SAXParseException exception) throws SAXException {
            throw exception;
        }
    }
}
