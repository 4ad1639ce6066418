/*
 * Opens the Sports page and checks the game rows for each league, the team filter, and watching a
 * game on its channel. The page opens on the football games, and the MLB and NBA buttons switch
 * the list. The team filter applies within the selected league, so a baseball team finds no game
 * under NBA while a basketball team finds its own.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrotra.currytv.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7: Sports, the day's MLB, NFL and NBA games from the scoreboard stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SportsJobTest {
    @Test
    public void theDaysGamesByLeagueAndTeamWatchOnTheirChannel() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        App.click(activity, "More");
        App.click(activity, "Sports");
        // Row text separates the teams and the score with runs of spaces, which the expected
        // strings copy exactly.
        assertTrue(App.screen(activity), App.waitForText(activity, "[Buffalo Bills  at  Kansas City Chiefs   24–27]", 10_000));
        assertTrue(App.screen(activity).contains("[Watch CBS 2 Buffalo]"));
        App.click(activity, "MLB");
        assertTrue(App.screen(activity), App.waitForText(activity, "[Boston Red Sox  at  New York Yankees   3–5]", 10_000));
        assertTrue(App.screen(activity).contains("[Watch MLB Network]"));
        App.click(activity, "NBA");
        assertTrue(App.screen(activity), App.waitForText(activity, "[Miami Heat  at  New York Knicks   50–54]", 10_000));

        // The team filter: an MLB team plays no NBA game; the Celtics play one.
        App.click(activity, "Find team or city");
        App.type(activity, "Yankees");
        App.click(activity, "Search");
        assertTrue(App.screen(activity), App.screen(activity).contains(
                "[No games match this team on the selected day. Clear the team filter or choose another day.]"));
        // Once set, the filter button is labelled with its team, and clicking it opens the field
        // again for a new name.
        App.click(activity, "Team: Yankees");
        // The lowercase name still matches the team written with a capital letter.
        App.type(activity, "celtics");
        App.click(activity, "Search");
        assertTrue(App.screen(activity), App.screen(activity).contains("[Los Angeles Lakers  at  Boston Celtics]"));
        // The Knicks game, listed before the filter, is now hidden.
        assertFalse(App.screen(activity).contains("New York Knicks"));
        // Watch tunes the game's channel and opens the player with a Back button.
        App.click(activity, "Watch ESPN");
        assertEquals("ESPN", App.<Channel>get(activity, "currentChannel").name);
        assertTrue(App.screen(activity), App.screen(activity).contains("[‹ Back] [ESPN]"));
    }
}
