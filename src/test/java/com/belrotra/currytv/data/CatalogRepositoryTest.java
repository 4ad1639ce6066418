package com.belrotra.currytv.data;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrotra.currytv.model.Channel;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    private static final File TV = new File(StubServers.FILES, "catalog.example/tv");
    private final Context context = RuntimeEnvironment.getApplication();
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
        assertEquals(9, snapshot.filter("", "All news").size());
        assertEquals(2, snapshot.filter("chicago", "Local TV").size());
        Channel sacramento = catalog.channel(155);
        assertEquals("Local TV", sacramento.category);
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
        String renamed = read("channels.json").replace("\"n\": \"", "\"n\": \"Renamed ");
        serve("/tv/channels.json", renamed);
        CatalogRepository catalog = new CatalogRepository(context);
        catalog.configurePlaylists(Collections.emptySet(), null);
        assertEquals("cached", catalog.load(true).catalogStatus);
        assertEquals(125, catalog.cached().channels.size());
        assertEquals("bundled", new CatalogRepository(context).cached().catalogStatus);

        serve(null, null);
        CatalogRepository.Snapshot refreshed = catalog.load(true);
        assertEquals("available", refreshed.catalogStatus);
        assertEquals(125, refreshed.channels.size());
        assertEquals("cached", new CatalogRepository(context).cached().catalogStatus);
    }

    @Test
    public void aCachedGuideMapsProgramsToChannels() throws Exception {
        serve(null, null);
        new CatalogRepository(context).load(true);
        StubServers.reset("catalog.example");

        CatalogRepository restarted = new CatalogRepository(context);
        assertEquals("cached", restarted.cached().guideStatus);
        assertEquals("ESPN now", restarted.now(1, now).title);
        // A backup row shows its network's guide.
        assertEquals("ESPN now", restarted.now(151, now).title);
        assertEquals("CBS 13 Sacramento next", restarted.next(155, now).title);
    }

    /** Answers path with body, the guide scripts with a guide made from the served catalog, the rest from files. */
    private void serve(String path, String body) {
        StubServers.handle("catalog.example", exchange -> {
            String requested = exchange.getRequestURI().getPath();
            if (requested.equals(path)) {
                StubServers.send(exchange, 200, "application/json", body.getBytes(UTF_8));
            } else if (requested.equals("/tv/curry-guide.php") || requested.equals("/tv/tv-curry-guide.json")) {
                StubServers.send(exchange, 200, "application/json", guide().getBytes(UTF_8));
            } else {
                StubServers.serveFile(exchange, new File(TV.getParentFile(), requested));
            }
        });
    }

    private String guide() {
        try {
            JSONArray catalog = new JSONArray(read("channels.json"));
            JSONArray rows = new JSONArray();
            JSONObject programs = new JSONObject();
            long hour = 60 * 60;
            long start = now / 1000 - hour / 2;
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.getJSONObject(i);
                String id = entry.getString("sid");
                rows.put(new JSONObject().put("i", i).put("id", id));
                programs.put(id, new JSONArray()
                        .put(new JSONObject().put("start", start).put("end", start + hour).put("title", entry.getString("n") + " now"))
                        .put(new JSONObject().put("start", start + hour).put("end", start + 2 * hour).put("title", entry.getString("n") + " next")));
            }
            return new JSONObject().put("generated", now / 1000).put("channels", rows).put("programs", programs).toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(TV, name).toPath()), UTF_8);
    }
}
