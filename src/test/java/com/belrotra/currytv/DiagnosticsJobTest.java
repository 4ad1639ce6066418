/*
 * Runs the connection-check screen against a cached playlist and one series rule, then checks each
 * line of the resulting report. A two-entry M3U file is written into the app's metadata folder
 * before the activity starts, and a series rule is created for the active profile. The test then
 * goes to Settings, waits for the guide and opens the report. Saving the report must write it to
 * connection-report.txt in the app's files directory.
 */
package com.belrotra.currytv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.SeriesManager;
import com.belrotra.currytv.model.Program;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DiagnosticsJobTest {
    @Test
    public void connectionChecksReportAccessChannelsGuidesAndSeries() throws Exception {
        File metadata = new File(RuntimeEnvironment.getApplication().getFilesDir(), "curry-metadata");
        // Files.write does not create missing folders, so the metadata folder has to exist first.
        metadata.mkdirs();
        // Two channels, each with a tvg-id and the News group; the report is expected to count
        // both and to find guide data for only one.
        Files.write(new File(metadata, "playlist-p.m3u").toPath(), ("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"news.one\" group-title=\"News\",News One\n"
                + "https://streams.example/news.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"not.in.guide\" group-title=\"News\",News Two\n"
                + "https://streams.example/two.m3u8\n").getBytes(UTF_8));
        MainActivity app = App.start();
        App.activate(app);
        long now = System.currentTimeMillis();
        SeriesManager series = App.get(app, "series");
        CatalogRepository catalog = App.get(app, "catalog");
        // One enabled rule on channel 1, for a one-hour program starting now; the report counts it
        // as 1 enabled, 0 paused and 0 conflicts.
        series.create(App.<ProfileStore>get(app, "profiles").activeId(), catalog.channel(1),
                new Program(1, "Game Night", "", now, now + 3_600_000L), false);
        App.click(app, "More");
        App.click(app, "Settings");
        // The report is opened only after the guide has loaded, so that its guide line reads as
        // available.
        assertTrue(App.waitForText(app, "Guide: updated", 20_000));

        App.click(app, "Connection checks");
        assertTrue(App.waitForText(app, "[Local connection report", 20_000));
        String report = App.screen(app);
        assertTrue(report.contains("Access: not currently verified; use Verify access"));
        assertTrue(report.contains("CURRY: 125 channels"));
        // The playlist download is refused (no saved activation): the cached list is reported.
        assertTrue(report.contains("P: 2 channels · 1 with guides"));
        assertTrue(report.contains("Channels: cached · cache less than a minute ago"));
        assertTrue(report.contains("Guide: available · cache less than a minute ago"));
        assertTrue(report.contains("Series rules for the current authorized profile: 1 · enabled 1 · paused 0 · conflicts 0"));

        App.click(app, "Save private local report");
        assertTrue(App.waitForText(app, "Private local report saved.", 10_000));
        // The saved file starts with the same heading the screen shows, without the surrounding
        // bracket.
        assertTrue(new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "connection-report.txt").toPath()), UTF_8).startsWith("Local connection report"));
    }
}
