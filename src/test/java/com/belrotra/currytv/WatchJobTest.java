/*
 * Plays a catalogue channel end to end: the activation gate, an unreachable stream and its retry,
 * a buffering check after a long play, remote keys, pause, and a locked category that needs the
 * owner PIN. Through App it reaches into the activity's private catalog, engine, main handler,
 * hideOverlay runnable and playerMessage. It also stubs the catalogue host through StubServers.
 * The steps run in order, and each starts from the screen and channel the step before left.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.playback.PlaybackEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServers;

/** Job 4: watching a channel, with issue 7's overlay rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class WatchJobTest {
    /**
     * Removes any handler installed during the test, such as the 404 one, so later tests see the
     * stub host's own files.
     */
    @After
    public void resetStubs() {
        StubServers.reset("catalog.example");
    }

    @Test
    public void watchPlaysTheChannelsStreamAndTheRemoteDrivesThePlayer() throws Exception {
        MainActivity app = App.start();
        CatalogRepository catalog = App.get(app, "catalog");
        // Channel 1 is the one the player screen later titles ESPN.
        Channel espn = catalog.channel(1);
        // Without a verified activation nothing plays: the activation screen says why.
        App.call(app, "watch", espn);
        assertTrue(App.screen(app), App.screen(app).contains("[Verify your Help access to watch live TV. Your saved recordings remain available.]"));
        // desiredPlayback false shows that the refused watch never asked the engine to play.
        assertFalse(((PlaybackEngine) App.get(app, "engine")).desiredPlayback());

        App.activate(app);
        PlaybackEngine engine = App.get(app, "engine");
        Handler main = App.get(app, "main");
        // hideOverlay is the Runnable posted to the main Handler to hide the controls, so
        // hasCallbacks on it tells whether the auto-hide timer is armed.
        Runnable hideTimer = App.get(app, "hideOverlay");

        // The gateway can't be reached: the controls stay up while the engine buffers and retries.
        StubServers.handle("catalog.example", exchange -> StubServers.send(exchange, 404, "text/plain", new byte[0]));
        App.call(app, "watch", espn);
        ExoPlayer player = App.get(engine, "player");
        // The player is given the channel's own streamUrl even though the host answers 404.
        assertEquals(espn.streamUrl, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(App.screen(app), App.screen(app).contains("[‹ Back] [ESPN]") && App.screen(app).contains("[Loading live TV…]"));
        // While loading, Hide controls leaves them up: Retry is still shown and no hide timer is
        // posted.
        App.click(app, "Hide controls");
        assertTrue(App.screen(app).contains("[Retry]"));
        assertFalse(main.hasCallbacks(hideTimer));
        // The engine retries before giving up, so the failure message may take up to 30 s to
        // appear.
        assertTrue(App.waitForText(app, "[The stream could not be reached. Choose Retry or another channel.]", 30_000));

        // Retry plays it from the stand-in; once the engine reports ready the hide timer is armed.
        StubServers.reset("catalog.example");
        App.click(app, "Retry");
        // The wait is on the timer rather than on text because the timer is posted only once the
        // engine reports ready.
        assertTrue(App.screen(app), App.waitFor(() -> main.hasCallbacks(hideTimer), 10_000));
        assertTrue(App.screen(app), App.screen(app).contains("[Playing live]"));

        // After over 30 s of playing, going live rebuffers briefly: the buffering watchdog's next
        // check leaves the healthy feed playing.
        long playingSince = SystemClock.elapsedRealtime();
        // Waits until more than 31 s have passed since playing began, so the play counts as over
        // 30 s.
        assertTrue(App.waitFor(() -> SystemClock.elapsedRealtime() > playingSince + 31_000, 60_000));
        engine.goLive();
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        ((Runnable) App.get(engine, "bufferingWatchdog")).run();
        assertEquals("Loading live TV…", App.get(app, "playerMessage"));
        assertTrue(App.screen(app), App.waitForText(app, "[Playing live]", 10_000));

        // OK shows hidden controls; with them hidden, Up and Down change channel (wrapping round).
        App.click(app, "Hide controls");
        assertFalse(App.screen(app).contains("[Retry]"));
        // DPAD_CENTER is the OK key, and it brings the hidden controls back.
        App.key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(App.screen(app).contains("[Retry]"));
        App.click(app, "Hide controls");
        App.key(app, KeyEvent.KEYCODE_DPAD_UP);
        // Up from ESPN lands on NFL Game Feed 2, and the Down below comes back.
        assertTrue(App.screen(app), App.screen(app).contains("[‹ Back] [NFL Game Feed 2]"));
        // Waits until the engine allows auto-hide, so the next Hide controls really hides them
        // before the key is pressed.
        assertTrue(App.waitFor(engine::canAutoHideControls, 10_000));
        App.click(app, "Hide controls");
        App.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(App.screen(app), App.screen(app).contains("[‹ Back] [ESPN]"));
        // Previous channel returns to the channel watched before the last change.
        App.click(app, "Previous channel");
        assertTrue(App.screen(app), App.screen(app).contains("[‹ Back] [NFL Game Feed 2]"));

        // Pause and Play pause and continue the live channel.
        assertTrue(App.waitFor(engine::canAutoHideControls, 10_000));
        App.click(app, "Pause");
        assertTrue(App.screen(app), App.screen(app).contains("[Play]") && !engine.desiredPlayback());
        App.click(app, "Play");
        assertTrue(App.screen(app), App.screen(app).contains("[Pause]") && engine.desiredPlayback());

        // With the News category locked, CNN chosen on Home asks for the owner PIN: a wrong one
        // asks again and nothing plays, the right one plays CNN at once.
        App.click(app, "‹ Back");
        App.click(app, "More");
        App.click(app, "Settings");
        App.click(app, "Owner PIN and category locks");
        App.click(app, "Set owner PIN");
        App.type(app, "1357", "1357");
        App.click(app, "Save");
        App.click(app, "OK");
        App.click(app, "Owner PIN and category locks");
        App.click(app, "Category locks");
        App.click(app, "Household");
        // Choosing the open News entry for Household locks that category.
        App.click(app, "Open · News");
        App.click(app, "Close");
        App.click(app, "Owner PIN and category locks");
        App.click(app, "Lock now");
        // Back leaves Settings for Home, where the News category is chosen.
        App.key(app, KeyEvent.KEYCODE_BACK);
        App.click(app, "News");
        App.click(app, "CNN");
        assertTrue(App.screen(app), App.screen(app).contains("[Unlock CNN]"));
        App.type(app, "1111");
        App.click(app, "OK");
        // A wrong PIN asks again and does not start CNN.
        assertTrue(App.screen(app), App.screen(app).contains("[Wrong PIN. Try again.]")
                && !App.screen(app).contains("[‹ Back] [CNN]"));
        App.type(app, "1357");
        App.click(app, "OK");
        assertTrue(App.screen(app), App.screen(app).contains("[‹ Back] [CNN]"));
    }
}
