package com.belrotra.currytv.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class QueryTextTest {
    @Test
    public void ranksInTheGuideIndexTiersAndShowsTheMatchInASnippet() {
        assertEquals(0, QueryText.rank("CAFÉ & co", "Cafe and Co.", ""));
        assertEquals(1, QueryText.rank("news evening", "The Evening News", ""));
        assertEquals(2, QueryText.rank("even new", "The Evening News", ""));
        assertEquals(3, QueryText.rank("weather", "The Evening News", "Local weather and sport"));
        // Words match from their start only.
        assertEquals(-1, QueryText.rank("ning", "The Evening News", "Headlines"));
        assertTrue(QueryText.matches("", "anything"));

        String text = "Words ".repeat(40) + "then the weather report " + "and more ".repeat(40);
        String snippet = QueryText.snippet("weather", text);
        assertTrue(snippet, snippet.startsWith("…Words Words then the weather report and"));
        assertTrue(snippet, snippet.endsWith("…") && snippet.length() <= 141);
    }

    @Test
    public void boundsAQueryToWhatTheLibrarySearchTakes() {
        assertEquals(200, QueryText.bounded("a".repeat(300)).length());
        assertEquals(100, QueryText.bounded("é".repeat(150)).length());
        // A character that no longer fits is left out whole.
        String cut = QueryText.bounded("a".repeat(198) + "😀");
        assertEquals("a".repeat(198), cut);
        assertTrue(QueryText.bounded("😀".repeat(60)).getBytes(StandardCharsets.UTF_8).length == 200);
        assertEquals("a b", QueryText.bounded("a\0b"));
        assertEquals("", QueryText.bounded(null));
    }
}
