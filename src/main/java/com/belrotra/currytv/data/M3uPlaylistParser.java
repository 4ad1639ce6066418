/*
 * Turns the text of an extended M3U playlist into an unmodifiable list of channel entries,
 * throwing IllegalArgumentException on the first problem it finds. parse checks size and
 * characters up front, then walks the lines: the header must come first, and each #EXTINF line is
 * held as pending metadata until the next non-comment line, which becomes that entry's stream URL.
 * splitMetadata separates the attribute part from the display name, attributes tokenizes the
 * duration and key=value pairs, and rejectControls and requireHttp validate the resulting fields.
 * Nothing is shared between calls.
 */
package com.belrotra.currytv.data;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class M3uPlaylistParser {
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    public static final int MAX_ENTRIES = 20_000;

    public static final class Entry {
        public final String name;
        public final String tvgId;
        public final String logo;
        public final String group;
        public final String streamUrl;

        private Entry(String name, String tvgId, String logo, String group,
                      String streamUrl) {
            this.name = name;
            this.tvgId = tvgId;
            this.logo = logo;
            this.group = group;
            this.streamUrl = streamUrl;
        }
    }

    private M3uPlaylistParser() {
    }

    public static List<Entry> parse(String text) {
        if (text == null || text.isEmpty()) throw error("Playlist is empty");
        // Comparing the char count first avoids encoding oversized text; 5 million two-byte
        // characters pass it but fail the UTF-8 check, since 10,000,000 exceeds 8,388,608.
        if (text.length() > MAX_BYTES
                || text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw error("Playlist exceeds the size limit");
        }
        // Only one leading byte order mark is stripped; any other one, including a second leading
        // one, is rejected by the loop below.
        if (text.charAt(0) == '\uFEFF') text = text.substring(1);
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            // Tab, CR and LF are the only control characters allowed here, because splitting and
            // trimming consume them.
            if ((Character.isISOControl(value)
                    && value != '\n' && value != '\r' && value != '\t')
                    || value == '\uFEFF') {
                throw error("Playlist contains control characters");
            }
        }

        List<Entry> entries = new ArrayList<>();
        String pending = null;
        boolean header = false;
        // The limit of -1 keeps trailing empty pieces, which the blank-line check then skips;
        // CRLF, LF and lone CR all end a line.
        for (String raw : text.split("\\r\\n|\\n|\\r", -1)) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            // The first non-blank line must be the header, so "#EXTM3U x-tvg-url=..." is accepted
            // while "#EXTM3Ux" is rejected.
            if (!header) {
                if (!line.equals("#EXTM3U") && !line.startsWith("#EXTM3U ")
                        && !line.startsWith("#EXTM3U\t")) {
                    throw error("Response is not an extended M3U playlist");
                }
                header = true;
                continue;
            }
            if (line.startsWith("#EXTINF:")) {
                // Two #EXTINF lines in a row fail, because the first would have no stream URL.
                if (pending != null) {
                    throw error("Playlist entry is missing a stream URL");
                }
                pending = line.substring(8);
                continue;
            }
            // Other directives between #EXTINF and its URL are skipped without clearing the
            // pending metadata.
            if (line.startsWith("#")) continue;
            if (pending == null) {
                throw error("Playlist stream is missing its EXTINF metadata");
            }

            String[] split = splitMetadata(pending);
            Map<String, String> attributes = attributes(split[0]);
            String name = split[1].trim();
            // An empty display name after the comma falls back to the tvg-name attribute.
            if (name.isEmpty()) name = value(attributes, "tvg-name");
            if (name.isEmpty()) throw error("Playlist entry is missing its name");

            String tvgId = value(attributes, "tvg-id");
            String logo = value(attributes, "tvg-logo");
            String group = value(attributes, "group-title");
            rejectControls(name);
            rejectControls(tvgId);
            rejectControls(logo);
            rejectControls(group);
            // The non-comment line itself is the stream URL.
            requireHttp(line);
            if (!logo.isEmpty()) requireHttp(logo);

            // Checked before adding, so at most MAX_ENTRIES entries are returned.
            if (entries.size() >= MAX_ENTRIES) {
                throw error("Playlist exceeds the entry limit");
            }
            entries.add(new Entry(name, tvgId, logo, group, line));
            pending = null;
        }
        // A final #EXTINF with no URL after it is an error rather than being dropped.
        if (pending != null) {
            throw error("Playlist entry is missing a stream URL");
        }
        if (entries.isEmpty()) throw error("Playlist contains no channels");
        return Collections.unmodifiableList(entries);
    }

    /**
     * Splits at the first comma outside single or double quotes, returning the attribute part and
     * the name. A backslash before the open quote character does not close it, so -1
     * group-title="A, B",News yields -1 group-title="A, B" and News; no such comma is an error.
     */
    private static String[] splitMetadata(String metadata) {
        char quote = 0;
        for (int i = 0; i < metadata.length(); i++) {
            char value = metadata.charAt(i);
            if (quote != 0) {
                if (value == '\\' && i + 1 < metadata.length()
                        && metadata.charAt(i + 1) == quote) {
                    i++;
                } else if (value == quote) {
                    quote = 0;
                }
            } else if (value == '"' || value == '\'') {
                quote = value;
            } else if (value == ',') {
                return new String[]{metadata.substring(0, i),
                        metadata.substring(i + 1)};
            }
        }
        throw error("Playlist EXTINF metadata is malformed");
    }

    private static Map<String, String> attributes(String value) {
        Map<String, String> attributes = new LinkedHashMap<>();
        int i = 0;
        while (i < value.length()
                && !Character.isWhitespace(value.charAt(i))) i++;
        String duration = value.substring(0, i);
        // The duration must be a plain number such as -1 or 3.5; "1e3" or an empty token is
        // rejected.
        if (!duration.matches("[+-]?[0-9]+(?:\\.[0-9]+)?")) {
            throw error("Playlist duration is malformed");
        }

        while (i < value.length()) {
            while (i < value.length()
                    && Character.isWhitespace(value.charAt(i))) i++;
            if (i == value.length()) break;
            int start = i;
            while (i < value.length() && !Character.isWhitespace(value.charAt(i))
                    && value.charAt(i) != '=') i++;
            // Keys are lowercased, so TVG-ID and tvg-id both reach the lookups in parse.
            String key = value.substring(start, i).toLowerCase(Locale.US);
            while (i < value.length()
                    && Character.isWhitespace(value.charAt(i))) i++;
            // The i++ consumes the '=' only when the earlier checks pass, and whitespace is
            // allowed on both sides of it.
            if (key.isEmpty() || i == value.length() || value.charAt(i++) != '=') {
                throw error("Playlist attribute is malformed");
            }
            while (i < value.length()
                    && Character.isWhitespace(value.charAt(i))) i++;

            StringBuilder attribute = new StringBuilder();
            if (i < value.length() && (value.charAt(i) == '"'
                    || value.charAt(i) == '\'')) {
                char quote = value.charAt(i++);
                boolean closed = false;
                while (i < value.length()) {
                    char current = value.charAt(i++);
                    if (current == quote) {
                        closed = true;
                        break;
                    }
                    // Only a backslash before the active quote is an escape; other backslashes are
                    // kept literally, so "a\"b" gives a"b.
                    if (current == '\\' && i < value.length()
                            && value.charAt(i) == quote) {
                        current = value.charAt(i++);
                    }
                    attribute.append(current);
                }
                // An unclosed quote, or text straight after the closing quote as in "a"b, fails.
                if (!closed || (i < value.length()
                        && !Character.isWhitespace(value.charAt(i)))) {
                    throw error("Playlist quoted attribute is malformed");
                }
            } else {
                while (i < value.length()
                        && !Character.isWhitespace(value.charAt(i))) {
                    attribute.append(value.charAt(i++));
                }
            }
            // A repeated key replaces its earlier value.
            attributes.put(key, attribute.toString().trim());
        }
        return attributes;
    }

    private static String value(Map<String, String> attributes, String name) {
        String value = attributes.get(name);
        return value == null ? "" : value;
    }

    private static void rejectControls(String value) {
        for (int i = 0; i < value.length(); i++) {
            // Unlike the check in parse, this also rejects tab, which can still appear inside a
            // quoted value.
            if (Character.isISOControl(value.charAt(i))) {
                throw error("Playlist entry contains control characters");
            }
        }
    }

    /**
     * Accepts only http or https URLs with a non-empty host; any exception from parsing or
     * conversion, including the one thrown here, becomes the same error message.
     */
    private static void requireHttp(String value) {
        rejectControls(value);
        try {
            URL url = new URI(value).toURL();
            String scheme = url.getProtocol();
            if (!"http".equalsIgnoreCase(scheme)
                    && !"https".equalsIgnoreCase(scheme)
                    || url.getHost().isEmpty()) {
                throw new IllegalArgumentException();
            }
        } catch (Exception failure) {
            throw error("Playlist entry has an unsupported or malformed URL");
        }
    }

    private static IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message);
    }
}
