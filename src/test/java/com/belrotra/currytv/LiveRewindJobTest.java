package com.belrotra.currytv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.playback.PlaybackEngine;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LiveRewindJobTest {
    @After
    public void resetStubs() {
        StubServers.reset("catalog.example");
    }

    @Test
    public void pausesRewindsForwardsGoesLiveAndRestartsTheCurrentProgram() throws Exception {
        StubServers.start();
        long[] programStart = new long[1];
        // A guide whose current programs begin when it is served, so their start lies in the
        // gateway's one-minute live window; the channel lists come from the files.
        StubServers.handle("catalog.example", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/tv/curry-guide.php")) {
                StubServers.serveFile(exchange, new File(StubServers.FILES, "catalog.example" + exchange.getRequestURI().getPath()));
                return;
            }
            programStart[0] = System.currentTimeMillis() / 1000 * 1000;
            StubServers.send(exchange, 200, "application/json", guide(programStart[0] / 1000).getBytes(UTF_8));
        });
        MainActivity activity = App.start();
        App.activate(activity);
        CatalogRepository catalog = App.get(activity, "catalog");
        assertTrue(App.waitFor(() -> catalog.now(1, System.currentTimeMillis()) != null, 10_000));
        StubServers.reset("catalog.example");
        App.call(activity, "watch", catalog.channel(1));
        PlaybackEngine engine = App.get(activity, "engine");
        assertTrue(App.waitFor(() -> engine.timeshiftState().available, 20_000));

        rewindMenu(activity, "Pause live TV");
        assertFalse(engine.desiredPlayback());
        assertTrue(App.screen(activity), App.screen(activity).contains("[Live TV paused; the retained live window keeps updating.]"));
        rewindMenu(activity, "Continue watching");
        assertTrue(engine.desiredPlayback());

        long live = engine.timeshiftState().behindLiveMs;
        rewindMenu(activity, "Rewind 30 seconds");
        long rewound = engine.timeshiftState().behindLiveMs;
        assertTrue(live + " then " + rewound, rewound > live + 25_000 && rewound < live + 40_000);
        rewindMenu(activity, "Forward 30 seconds");
        assertTrue(rewound + " then " + engine.timeshiftState().behindLiveMs, engine.timeshiftState().behindLiveMs < rewound - 20_000);
        rewindMenu(activity, "Rewind 30 seconds");
        rewindMenu(activity, "Go live");
        assertTrue(String.valueOf(engine.timeshiftState().behindLiveMs), engine.timeshiftState().behindLiveMs < 15_000);

        rewindMenu(activity, "Restart current program");
        long sinceStart = System.currentTimeMillis() - programStart[0];
        long behind = engine.timeshiftState().behindLiveMs;
        assertTrue(sinceStart + " vs " + behind, Math.abs(behind - sinceStart) < 8_000);
    }

    private static void rewindMenu(MainActivity activity, String action) throws Exception {
        App.click(activity, "Live rewind");
        App.click(activity, action);
        App.idle(300);
    }

    /** Every catalog channel has one hour-long program starting at startSeconds. */
    private static String guide(long startSeconds) {
        try {
            JSONArray channels = new JSONArray(new String(Files.readAllBytes(
                    new File(StubServers.FILES, "catalog.example/tv/channels.json").toPath()), UTF_8));
            JSONArray rows = new JSONArray();
            JSONObject programs = new JSONObject();
            for (int i = 0; i < channels.length(); i++) {
                String id = channels.getJSONObject(i).getString("sid");
                rows.put(new JSONObject().put("i", i).put("id", id));
                programs.put(id, new JSONArray().put(new JSONObject().put("start", startSeconds)
                        .put("end", startSeconds + 3600).put("title", "Live at " + startSeconds)));
            }
            return new JSONObject().put("generated", startSeconds).put("channels", rows)
                    .put("programs", programs).toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
