/*
 * Checks QueryText's word-start matching, the snippet window around a match, and how a query is
 * cut down and cleaned before search.
 */
package com.belrotra.currytv.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryTextTest {
    @Test
    public void matchesWordStartsOnlyAndShowsTheMatchInASnippet() {
        // Words match from their start only.
        assertEquals(-1, QueryText.rank("ning", "The Evening News", "Headlines"));
        assertTrue(QueryText.matches("", "anything"));

        // The match sits 240 characters in, after 40 six-character words, so the snippet is cut on
        // both sides, marked with ellipses, and kept to at most 141 characters.
        String text = "Words ".repeat(40) + "then the weather report " + "and more ".repeat(40);
        String snippet = QueryText.snippet("weather", text);
        assertTrue(snippet, snippet.startsWith("…Words Words then the weather report and"));
        assertTrue(snippet, snippet.endsWith("…") && snippet.length() <= 141);
    }

    @Test
    public void boundsAQueryToWhatTheLibrarySearchTakes() {
        // A character that no longer fits is left out whole.
        String cut = QueryText.bounded("a".repeat(198) + "😀");
        assertEquals("a".repeat(198), cut);
        // A NUL char becomes a space, and null gives an empty query.
        assertEquals("a b", QueryText.bounded("a\0b"));
        assertEquals("", QueryText.bounded(null));
    }
}
