/*
 * Exercises live pause, 30-second rewind and forward, going live, and restarting the current
 * program on a timeshift stream. A stub guide whose programs start now is served. The app then
 * waits until channel 1 has a current program and the engine reports timeshift as available. Each
 * action is chosen from the Live rewind menu, and positions are checked through behindLiveMs
 * within tolerances rather than as exact values. The stub host is reset after the test.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.playback.PlaybackEngine;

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
        MainActivity activity = App.start();
        // A guide whose current programs begin now, so their start lies in the gateway's
        // one-minute live window.
        long programStart = System.currentTimeMillis() / 1000 * 1000;
        StubServers.serveGuide(programStart);
        App.activate(activity);
        CatalogRepository catalog = App.get(activity, "catalog");
        // Waits until the catalog has a current program for channel 1, meaning the guide has
        // loaded, before watching it.
        assertTrue(App.waitFor(() -> catalog.now(1, System.currentTimeMillis()) != null, 10_000));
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
        // A 30-second rewind must add between 25 and 40 seconds of delay behind live.
        assertTrue(live + " then " + rewound, rewound > live + 25_000 && rewound < live + 40_000);
        rewindMenu(activity, "Forward 30 seconds");
        // Forward must take back more than 20 seconds of that delay.
        assertTrue(rewound + " then " + engine.timeshiftState().behindLiveMs, engine.timeshiftState().behindLiveMs < rewound - 20_000);
        rewindMenu(activity, "Rewind 30 seconds");
        rewindMenu(activity, "Go live");
        // Going live from a rewound position must land within 15 seconds of live.
        assertTrue(String.valueOf(engine.timeshiftState().behindLiveMs), engine.timeshiftState().behindLiveMs < 15_000);

        rewindMenu(activity, "Restart current program");
        long sinceStart = System.currentTimeMillis() - programStart;
        long behind = engine.timeshiftState().behindLiveMs;
        // Restarting seeks to the program start, so the delay behind live should match the time
        // since programStart to within 8 seconds.
        assertTrue(sinceStart + " vs " + behind, Math.abs(behind - sinceStart) < 8_000);
    }

    /**
     * Opens the Live rewind menu, picks the action, and idles 300 ms so the engine's state has
     * updated before the caller reads it.
     */
    private static void rewindMenu(MainActivity activity, String action) throws Exception {
        App.click(activity, "Live rewind");
        App.click(activity, action);
        App.idle(300);
    }
}
