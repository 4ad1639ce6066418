/*
 * Builds a four-screen multiview from a playing channel and then takes it back down to a single
 * channel. The test adds three screens through the add menu, checking that the audio marker ♪
 * follows the newest, selected screen. It then checks the full-grid menu, full screen and back,
 * and removal of the selected screen. Closing must leave the activity out of multiview, on the
 * channel of the screen that was selected, at full volume.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.playback.PlaybackEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MultiviewJobTest {
    @Test
    public void addsFourScreensGoesFullScreenAndBackThenClosesKeepingOneChannel() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        App.call(activity, "watch", ((CatalogRepository) App.get(activity, "catalog")).channel(1));
        App.click(activity, "Multiview · up to 4");
        App.click(activity, "Add a live channel");
        App.click(activity, "ESPN2");
        // The grid: audio follows the newly added, selected screen.
        assertTrue(App.screen(activity), App.screen(activity).startsWith("[1 · ESPN\n"));
        assertTrue(App.screen(activity).contains("[♪ 2 · ESPN2\n"));
        // Centre on the selected screen opens its menu.
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        App.click(activity, "+ Add screen");
        App.click(activity, "ESPNews");
        // Three screens leave a fourth cell to add from.
        App.click(activity, "+ Add screen");
        App.click(activity, "Category: All");
        App.click(activity, "News");
        App.click(activity, "CNN");
        String grid = App.screen(activity);
        assertTrue(grid, grid.contains("[♪ 4 · CNN\n") && grid.contains("[3 · ESPNews\n"));
        // Splitting on "Playing live" into five pieces means four occurrences, one for each
        // playing screen.
        assertTrue(App.waitFor(() -> App.screen(activity).split("Playing live").length == 5, 10_000));

        // A full grid offers no more screens.
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(App.screen(activity).contains("[Screen 4 · CNN]"));
        assertFalse(App.screen(activity).contains("+ Add screen"));
        App.click(activity, "Full screen");
        assertTrue(App.screen(activity), App.screen(activity).startsWith("[♪ 4 · CNN\n"));
        assertFalse(App.screen(activity).contains("ESPN"));
        App.key(activity, KeyEvent.KEYCODE_BACK);
        // Back from full screen restores exactly the grid text from before.
        assertEquals(grid, App.screen(activity));

        // Removing the selected screen hands selection and audio to its nearest neighbour.
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Removes screen 4, the selected one.
        App.click(activity, "Remove this screen");
        assertTrue(App.screen(activity), App.screen(activity).contains("[♪ 2 · ESPN2\n"));
        assertTrue(App.screen(activity).contains("[+ Add screen]"));
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        App.click(activity, "Close multiview · keep this channel");
        assertFalse(App.get(activity, "multiView"));
        // The channel of the surviving selected screen becomes the current channel.
        assertEquals("ESPN2", ((Channel) App.get(activity, "currentChannel")).name);
        // The kept screen plays with sound again.
        assertEquals(1f, ((PlaybackEngine) App.get(activity, "engine")).volume(), 0f);
        assertTrue(App.screen(activity), App.screen(activity).startsWith("[‹ Back] [ESPN2] [CURRY TV]"));
    }
}
