/*
 * Holds the text rules the providers share, so their sections rank alike. bounded caps a query at
 * the library's byte limit, and tokens splits the normalized query into words. matches and rank
 * test those words against titles as word prefixes, and snippet picks a window of long text around
 * the first hit. All matching runs on CatalogRepository's normalized form, so its folding decides
 * what counts as equal.
 */
package com.belrotra.currytv.discovery;

import com.belrotra.currytv.data.CatalogRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Query bounds, text folding, matching and ranking shared by the discovery providers. */
public final class QueryText {
    /**
     * The library search refuses queries over 200 UTF-8 bytes.
     */
    private static final int MAX_BYTES = 200;
    private static final int SNIPPET_CHARS = 140;

    private QueryText() {}

    /**
     * Null gives "". A NUL becomes a space, and the text is cut at a whole code point so it
     * encodes to at most 200 UTF-8 bytes.
     */
    public static String bounded(String query) {
        String value = query == null ? "" : query.replace('\0', ' ');
        int bytes = 0;
        // The loop walks by code point, so a surrogate pair is counted once, as 4 bytes, and is
        // never split. Example: 199 ASCII letters followed by "é" make 201 bytes, so the result is
        // the 199 letters.
        for (int i = 0; i < value.length(); ) {
            int point = value.codePointAt(i);
            // A lone surrogate is counted as 3 bytes, more than the 1 its replacement takes.
            bytes += point < 0x80 ? 1 : point < 0x800 ? 2 : point < 0x10000 ? 3 : 4;
            if (bytes > MAX_BYTES) return value.substring(0, i);
            i += Character.charCount(point);
        }
        return value;
    }

    /** CatalogRepository's folding, which the guide index stores as its title key. */
    public static String normalize(String text) {
        return CatalogRepository.normalize(text);
    }

    /** The words of the bounded, normalized query; none for an empty query. */
    public static List<String> tokens(String query) {
        String value = normalize(bounded(query));
        return value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split(" "));
    }

    /**
     * True when every query word starts a word of the text, as the guide index matches "word*".
     * An empty query matches everything.
     */
    public static boolean matches(String query, String text) {
        return prefixes(tokens(query), normalize(text));
    }

    /**
     * The tiers of the guide index's SQL: 0 the title equals the query, 1 every query word is a
     * word of the title, 2 every query word starts a title word, 3 the title and text together
     * match, and -1 no match.
     */
    public static int rank(String query, String title, String text) {
        String key = normalize(title);
        if (key.equals(normalize(bounded(query)))) return 0;
        List<String> tokens = tokens(query);
        boolean words = true;
        // Padding both sides with spaces makes this a whole-word test. For key "evening news", the
        // token "news" is found but "new" is not, which drops the title to rank 2. With no tokens,
        // words stays true, so an empty query ranks 1.
        for (String token : tokens) words &= (" " + key + " ").contains(" " + token + " ");
        if (words) return 1;
        if (prefixes(tokens, key)) return 2;
        return matches(query, title + " " + text) ? 3 : -1;
    }

    /**
     * Up to about 140 characters of the text, starting a few words before the first word a query
     * word starts. Cut ends are marked with "…"; whitespace runs become one space.
     */
    public static String snippet(String query, String text) {
        String value = text == null ? "" : text.trim();
        String[] words = value.split("\\s+");
        int first = 0;
        // Text of 140 characters or fewer is shown from its start; only longer text looks for a
        // query hit.
        if (value.length() > SNIPPET_CHARS) {
            List<String> tokens = tokens(query);
            search:
            for (int i = 0; i < words.length; i++) {
                for (String token : tokens) {
                    // Starting four words before the hit gives context. With no hit, first stays 0
                    // and the snippet starts at the beginning of the text.
                    if ((" " + normalize(words[i])).contains(" " + token)) { first = Math.max(0, i - 4); break search; }
                }
            }
        }
        StringBuilder out = new StringBuilder(first > 0 ? "…" : "");
        int i = first;
        // The first word is always taken, so a very long word still shows.
        for (; i < words.length && (i == first || out.length() + words[i].length() < SNIPPET_CHARS); i++) {
            if (i > first) out.append(' ');
            out.append(words[i]);
        }
        // Only a cut tail gets the closing mark; reaching the last word leaves none.
        if (i < words.length) out.append('…');
        return out.toString();
    }

    // Whole-word prefix test on normalized text: "new" starts a word of "evening news".
    private static boolean prefixes(List<String> tokens, String normalized) {
        String padded = " " + normalized;
        for (String token : tokens) if (!padded.contains(" " + token)) return false;
        return true;
    }
}
