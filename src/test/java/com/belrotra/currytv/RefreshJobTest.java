/*
 * Checks that the Settings refresh loads channels, the guide and sports from stub servers, and
 * that failed loads leave cached data in place. Before the activity starts, a cached P playlist is
 * written into the app's files directory, and the guide and scoreboard hosts are given handlers
 * that answer 503. Later, resetting a host drops its 503 handler, so one run shows each load first
 * failing and then recovering. The after-method resets every host the test touched.
 */
package com.belrotra.currytv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RefreshJobTest {
    @After
    public void resetStubs() {
        // Resets every host this test may change, including the two given failing handlers.
        for (String host : new String[]{"catalog.example", "guide-host.example", "site.api.espn.com"}) {
            StubServers.reset(host);
        }
    }

    @Test
    public void refreshBringsTheCatalogGuidePlaylistGuideAndSportsFromTheStandIns() throws Exception {
        File metadata = new File(RuntimeEnvironment.getApplication().getFilesDir(), "curry-metadata");
        metadata.mkdirs();
        // A one-channel M3U file with a tvg-id and a group; the Settings line counts it as 1
        // channel from the saved list.
        Files.write(new File(metadata, "playlist-p.m3u").toPath(), ("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"news.one\" group-title=\"News\",News One\n"
                + "https://streams.example/news.m3u8\n").getBytes(UTF_8));
        StubServers.start();
        // Empty-bodied 503 answers make both the guide load and the sports load fail.
        StubServers.handle("guide-host.example", exchange -> StubServers.send(exchange, 503, "text/plain", new byte[0]));
        StubServers.handle("site.api.espn.com", exchange -> StubServers.send(exchange, 503, "text/plain", new byte[0]));
        MainActivity app = App.start();
        App.activate(app);
        App.click(app, "More");
        App.click(app, "Settings");
        // The playlist download is refused (no saved activation): the cached list stays.
        assertTrue(App.waitForText(app, "P · 1 channels · Saved list · refresh pending · Guide: no current listings", 20_000));

        // The guide listings start one minute ago, so they count as current once the guide host
        // answers again.
        StubServers.serveGuide(System.currentTimeMillis() - 60_000L);
        StubServers.reset("guide-host.example");
        App.click(app, "Refresh channels and guide");
        assertTrue(App.waitForText(app, "P · 1 channels · Saved list · refresh pending · Guide: updated", 20_000));
        App.click(app, "Home");
        // The Home row pairs a channel with its now-playing title, which only the refreshed guide
        // supplies.
        assertTrue(App.screen(app).contains("[ESPN\nNow: ESPN now]"));

        // Sports: a failed schedule load, then Refresh once the scoreboard answers.
        App.click(app, "More");
        App.click(app, "Sports");
        assertTrue(App.waitForText(app, "The schedule could not refresh.", 20_000));
        // Dropping the 503 handler lets the second sports Refresh reach the scoreboard.
        StubServers.reset("site.api.espn.com");
        App.click(app, "Refresh");
        assertTrue(App.waitForText(app, "Kansas City Chiefs", 20_000));
    }
}
