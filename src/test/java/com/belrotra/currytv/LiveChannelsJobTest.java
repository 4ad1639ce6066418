/*
 * Walks Home's channel list through paging, category and source filters, a saved group, search,
 * and the preview column, using the bundled 125-channel catalog. Each step reads the screen text
 * and checks the shown count and which rows are present. The group is saved directly through
 * ProfileStore, and the search text is set on the dialog's field rather than typed with key
 * events. The test ends by playing the focused search result.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belrotra.currytv.features.ProfileStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: browsing the live channels on Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LiveChannelsJobTest {
    @Test
    public void homeListsPagesFiltersSearchesAndPreviewsTheBundledChannels() throws Exception {
        MainActivity app = App.start();
        App.activate(app);
        String home = App.screen(app);
        // A page holds up to 80 rows, so 125 channels span 1–80 and 81–125.
        assertTrue(home, home.contains("[125 channels shown]") && home.contains("[1–80 of 125]"));
        assertTrue(home, home.contains("[ESPN\n") && !home.contains("[ABC 7 Miami\n"));
        App.click(app, "Next ›");
        assertTrue(App.screen(app), App.screen(app).contains("[81–125 of 125]") && App.screen(app).contains("[ABC 7 Miami\n"));

        // A category goes back to its first page; a list of up to 80 has no pager.
        App.click(app, "News");
        String news = App.screen(app);
        assertTrue(news, news.contains("[› News]") && news.contains("[9 channels shown]") && news.contains("[CNN\n"));
        assertFalse(news, news.contains("Next ›") || news.contains("[ESPN\n"));

        // The P playlist's list is refused by the licence stand-in: that source has no channels.
        App.click(app, "P playlist");
        assertTrue(App.screen(app), App.screen(app).contains("[0 channels shown]")
                && App.screen(app).contains("[No channels match. Try a shorter name, city, team, or choose All.]"));

        // A group filter lists its members; under All the group shows once, as its first member.
        ProfileStore profiles = App.get(app, "profiles");
        // Saves a two-channel group, whose name then appears as a filter.
        profiles.saveGroup("ESPN feeds", Arrays.asList("play:151", "play:1"));
        // Gives the Home list time to pick up the new group before its filter is clicked.
        App.idle(300);
        App.click(app, "ESPN feeds");
        String group = App.screen(app);
        assertTrue(group, group.contains("[2 channels shown]") && group.contains("[ESPN Backup\n") && group.contains("[ESPN\n"));
        App.click(app, "All");
        String all = App.screen(app);
        // Under All, the group's two members collapse into one row: 125 − 2 + 1 = 124.
        assertTrue(all, all.contains("[124 channels shown]") && all.contains("[ESPN Backup\n") && !all.contains("[ESPN\n"));

        // The search box matches names, cities and teams.
        App.click(app, "Search channels, city or team");
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) search.findViewById(android.R.id.custom)).getChildAt(0)).setText("chicago");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the search result apply before the screen is read.
        App.idle(200);
        String found = App.screen(app);
        assertTrue(found, found.contains("[Search: chicago]") && found.contains("[3 channels shown]")
                && found.contains("[Marquee Sports Network\n") && found.contains("[ABC 7 Chicago\n"));

        // The preview column follows the focused row, and Watch selected plays that channel.
        assertTrue(found, found.contains("[Marquee Sports Network\nCurrent listing unavailable]"));
        // Moving focus alone, without a click, updates the preview.
        App.find(app.getWindow().getDecorView(), "ABC 7 Chicago").requestFocus();
        assertTrue(App.screen(app), App.screen(app).contains("[ABC 7 Chicago\nCurrent listing unavailable]"));
        App.click(app, "Watch selected");
        String player = App.screen(app);
        assertTrue(player, player.contains("[‹ Back] [ABC 7 Chicago]"));
    }
}
