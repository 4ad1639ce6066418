/*
 * Exercises the Search page against stub servers: airings, channels and games found by a search
 * each open their details or play, and the library sections ask for verification. Every assertion
 * passes the current screen text as its message, so a failure shows what was on screen. The
 * catalog stub host is reset after each test.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.belrotra.currytv.model.Channel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServers;

/**
 * Job 8: the Search page. Its Movies and Series sections ask the licence server for the P / PX
 * library, which the stand-in refuses, so the search that opens results runs by section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SearchJobTest {
    @After
    public void resetStubs() {
        StubServers.reset("catalog.example");
    }

    @Test
    public void airingsChannelsAndGamesFoundBySearchOpenTheirDetailsOrPlay() throws Exception {
        // The guide listings start half an hour ago (1_800_000 ms), so the airing found below is a
        // current one.
        StubServers.serveGuide(System.currentTimeMillis() - 1_800_000L);
        MainActivity activity = App.start();
        App.activate(activity);
        App.click(activity, "Programs");
        // The lowercase query still finds the title written with a capital letter.
        App.type(activity, "boston");
        assertTrue(App.screen(activity), App.waitForText(activity, "[NBC Sports Boston now\nNBC Sports Boston · ", 10_000));
        App.click(activity, "NBC Sports Boston now");
        assertTrue(App.screen(activity), App.screen(activity).contains("[NBC Sports Boston now] [NBC Sports Boston  ·  "));
        App.click(activity, "Back");

        App.click(activity, "Channels");
        assertTrue(App.screen(activity), App.waitForText(activity, "[ABC 7 Boston\nBoston · Local TV]", 10_000));
        App.click(activity, "ABC 7 Boston");
        // Opening a channel result tunes it; currentChannel is read reflectively from the
        // activity.
        assertEquals("ABC 7 Boston", App.<Channel>get(activity, "currentChannel").name);
        assertTrue(App.screen(activity), App.screen(activity).contains("[‹ Back] [ABC 7 Boston]"));
        App.key(activity, KeyEvent.KEYCODE_BACK);

        App.click(activity, "Games");
        assertTrue(App.screen(activity), App.waitForText(activity, "[Los Angeles Lakers at Boston Celtics\nNBA · ", 20_000));
        App.click(activity, "Los Angeles Lakers at Boston Celtics");
        // The game's details list candidate channels, and clicking one of them tunes that channel.
        assertTrue(App.screen(activity), App.screen(activity).contains("[Broadcaster candidates; event coverage may vary.]"));
        App.click(activity, "ESPN");
        assertEquals("ESPN", App.<Channel>get(activity, "currentChannel").name);
    }

    @Test
    public void theLibrarySectionsOfASearchAreRefusedAndAskForVerification() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        // With no saved activation, the library sections are refused, and the page offers
        // activation instead.
        App.click(activity, "Search");
        assertTrue(App.screen(activity), App.waitForText(activity,
                "[Library access needs verification. Open Settings to verify Help access and retry.]", 10_000));
        assertTrue(App.screen(activity).contains("[Activate Curry TV]"));
    }
}
