/*
 * Checks CatalogRepository against the channel list bundled with the app and against a stub
 * catalogue host. On the bundled list it checks counts, categories, filters, stream URLs and
 * broadcast matching. It checks that a refresh keeps what it had when the served list no longer
 * matches the playback map, and that a guide saved to disk is read back by a fresh instance.
 * catalogStatus and guideStatus tell where a snapshot came from: "bundled", "cached" or
 * "available". StubServers is started before each test and reset after it, so served content does
 * not carry across tests.
 */
package com.belrotra.currytv.data;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrotra.currytv.model.Channel;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    /**
     * The stub host's file tree for the catalogue, read here to build a changed copy.
     */
    private static final File TV = new File(StubServers.FILES, "catalog.example/tv");
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixed once, so the guide times served and the times looked up agree.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void startStubs() throws Exception {
        StubServers.start();
    }

    @After
    public void resetStubs() {
        StubServers.reset("catalog.example");
    }

    @Test
    public void listsTheBundledChannelsWithTheirCategories() {
        CatalogRepository catalog = new CatalogRepository(context);
        CatalogRepository.Snapshot snapshot = catalog.cached();
        assertEquals("bundled", snapshot.catalogStatus);
        assertEquals(125, snapshot.channels.size());
        // An empty query with a category gives every channel in it, here 9 of the 125.
        assertEquals(9, snapshot.filter("", "All news").size());
        assertEquals(2, snapshot.filter("chicago", "Local TV").size());
        Channel sacramento = catalog.channel(155);
        assertEquals("Local TV", sacramento.category);
        // The gateway URL carries the channel's id as its c parameter, here 155.
        assertEquals("https://catalog.example/tv/gateway-sac.php?c=155", sacramento.streamUrl);
        assertTrue(sacramento.aliases.contains("Kings"));
        assertTrue(catalog.channel(151).backupGuide);
        assertEquals(Collections.singletonList(catalog.channel(1)),
                SportsRepository.matchBroadcastChannels("ESPN", snapshot.channels));
        assertEquals(16, SportsRepository.matchBroadcastChannels("FOX", snapshot.channels).size());
    }

    @Test
    public void aRefreshTakesTheServedCatalogOnlyWhenItMatchesTheTrustedMap() throws Exception {
        // The upstream catalog renamed its entries: only the three priority channels still match.
        String renamed = new String(Files.readAllBytes(new File(TV, "channels.json").toPath()), UTF_8)
                .replace("\"n\": \"", "\"n\": \"Renamed ");
        // Serves the renamed list for channels.json and the app's own playback map asset for every
        // other path.
        StubServers.handle("catalog.example", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/tv/channels.json")) {
                StubServers.send(exchange, 200, "application/json", renamed.getBytes(UTF_8));
            } else {
                StubServers.serveFile(exchange, new File("src/main/assets/curry-playback-map.json"));
            }
        });
        CatalogRepository catalog = new CatalogRepository(context);
        // No extra playlists are configured, so only the served catalogue is loaded.
        catalog.configurePlaylists(Collections.emptySet(), null);
        // The refused download leaves the snapshot "cached" with its 125 channels, and a new
        // instance still reads "bundled", so nothing from it was stored.
        assertEquals("cached", catalog.load(true).catalogStatus);
        assertEquals(125, catalog.cached().channels.size());
        assertEquals("bundled", new CatalogRepository(context).cached().catalogStatus);

        StubServers.reset("catalog.example");
        // The guide is served as generated 1,800,000 ms, that is 30 minutes, ago.
        StubServers.serveGuide(now - 1_800_000L);
        CatalogRepository.Snapshot refreshed = catalog.load(true);
        // With the stub's own matching files the refresh is "available", and a new instance now
        // reads "cached", so the accepted catalogue was stored.
        assertEquals("available", refreshed.catalogStatus);
        assertEquals(125, refreshed.channels.size());
        assertEquals("cached", new CatalogRepository(context).cached().catalogStatus);
    }

    @Test
    public void aCachedGuideMapsProgramsToChannels() throws Exception {
        StubServers.serveGuide(now - 1_800_000L);
        new CatalogRepository(context).load(true);
        // With the stub reset, the restarted instance can get the guide only from what the first
        // one saved.
        StubServers.reset("catalog.example");

        CatalogRepository restarted = new CatalogRepository(context);
        assertEquals("cached", restarted.cached().guideStatus);
        assertEquals("ESPN now", restarted.now(1, now).title);
        // A backup row shows its network's guide.
        assertEquals("ESPN now", restarted.now(151, now).title);
        assertEquals("CBS 13 Sacramento next", restarted.next(155, now).title);
    }
}
