/*
 * Follows the movie library up to the point where access is refused, and checks the saved-position
 * rules of VodProgressStore. The first test opens Movies and expects the verification message,
 * with activation still off. The second saves a position for a title and shows its details by
 * calling showVodPlayable. It then checks the rules for another profile and for a nearly finished
 * title. Finally it expects Resume to meet the same refusal without starting playback.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodProgressStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The library (pages, details, episodes, playback tickets) comes only from the licence server,
 * which refuses this device: these tests follow the app up to that refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LibraryJobTest {
    @Test
    public void theMoviesPageAsksForVerifiedLibraryAccess() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        App.click(activity, "Movies");
        assertTrue(App.screen(activity), App.waitForText(activity,
                "[Library access needs verification. Open Settings to verify Help access and retry.]", 10_000));
        assertTrue(App.screen(activity).contains("[Activate Curry TV]"));
        assertFalse(App.get(activity, "active"));
    }

    @Test
    public void titleDetailsResumeFromTheSavedPositionAndPlayingAsksTheLibrary() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        VodProgressStore progress = App.get(activity, "vodProgress");
        String profile = ((ProfileStore) App.get(activity, "profiles")).activeId();
        VodItem movie = new VodItem("p", "lib", "vod", "7", "Small Movie", "3");
        // A position saved by an earlier viewing, read as openVodDetail reads it with the details.
        progress.save(profile, movie, 95_000, 600_000);
        App.call(activity, "showVodPlayable", movie, progress.position(profile, movie));
        assertTrue(App.screen(activity), App.screen(activity).contains("[Small Movie] [Details are limited for this title.] [Resume · 1:35] [Play from beginning]"));
        // Another profile has nothing to resume, nor has a title watched to its last ten seconds.
        assertEquals(0, progress.position("kids", movie));
        // 591,000 of 600,000 ms leaves 9 seconds, which is inside the last ten, so the position
        // reads as 0.
        progress.save(profile, movie, 591_000, 600_000);
        assertEquals(0, progress.position(profile, movie));

        App.click(activity, "Resume");
        assertTrue(App.screen(activity), App.waitForText(activity,
                "[Library access needs verification. Open Settings to verify Help access and retry.]", 10_000));
        // No title becomes current after the refusal.
        assertEquals(null, App.get(activity, "currentVod"));
    }
}
