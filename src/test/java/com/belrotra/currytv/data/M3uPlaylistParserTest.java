/*
 * Parses a small M3U text with M3uPlaylistParser.parse, checking the fields taken from EXTINF
 * attributes and that one bad entry makes the whole parse throw.
 */
package com.belrotra.currytv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class M3uPlaylistParserTest {
    /**
     * The second entry has nothing after its comma, so its name must come from tvg-name; the first
     * entry's group-title keeps the comma inside its quotes.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"news.one\" group-title=\"News, World\",News One\n"
            + "https://streams.example/news.m3u8\n"
            + "#EXTINF:-1 tvg-name=\"Sports Two\" group-title=\"Sports\",\n"
            + "https://streams.example/sports.m3u8\n";

    @Test
    public void parsesChannelsAndRefusesABadEntry() {
        List<M3uPlaylistParser.Entry> entries = M3uPlaylistParser.parse(PLAYLIST);
        assertEquals(2, entries.size());
        assertEquals("News One", entries.get(0).name);
        assertEquals("news.one", entries.get(0).tvgId);
        assertEquals("News, World", entries.get(0).group);
        assertEquals("Sports Two", entries.get(1).name);
        assertEquals("https://streams.example/sports.m3u8", entries.get(1).streamUrl);

        // Adding one entry with an ftp URL makes the whole playlist throw
        // IllegalArgumentException, not just that entry.
        assertThrows(IllegalArgumentException.class, () -> M3uPlaylistParser.parse(
                PLAYLIST + "#EXTINF:-1,Bad\nftp://streams.example/bad.ts\n"));
    }
}
