/*
 * Walks every button on the Settings page and checks where each one leads. The helper opens()
 * clicks a button, waits for the text of what it opens, then closes it. The P playlist is switched
 * off in the UI preferences before activation, so only Curry TV channels load. For buttons that
 * open no page, the test reads the toast or the started activity's intent through Robolectric
 * shadows.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SettingsJobTest {
    @Test
    public void everySettingsButtonLeadsWhereItSays() throws Exception {
        MainActivity app = App.start();
        // Curry TV channels only: the P library needs a saved activation, which the licence
        // stand-in never gives, and a search would end in its refusal.
        app.getSharedPreferences("curry_tv_ui", Context.MODE_PRIVATE).edit()
                .putBoolean("playlist_p_enabled", false).commit();
        App.activate(app);
        App.click(app, "More");
        App.click(app, "Settings");

        // Each opens call uses the button's label as its assertion message, so a failure names the
        // button that broke.
        opens(app, "Profiles ·", "[Household (owner) · Active]", "Close");
        opens(app, "Manage channels", "[Rename, hide or move a channel]", "Close");
        opens(app, "Alternate feed groups", "[New group]", "Close");
        opens(app, "Owner PIN and category locks", "[Set owner PIN]", "Close");
        // This toggle changes its own label and opens nothing.
        App.click(app, "Open last channel: On");
        assertTrue(App.screen(app).contains("[Open last channel: Off]"));
        opens(app, "Movies and series category access", "[Create another viewing profile", "OK");
        opens(app, "App updates", "[Installed version", "Close");
        // Check for updates leads to the same App updates page.
        opens(app, "Check for updates", "[App updates]", "Close");
        opens(app, "Series recordings", "[No series rules.", "OK");
        opens(app, "Connection checks", "[Local connection report", "Close");
        opens(app, "Live rewind help", "[Open one live channel in the player to use rewind.", "OK");
        opens(app, "Choose device / USB recording storage", "[Device storage (selected)", "Back");
        opens(app, "Review Danger Zone", "[No recordings are eligible for cleanup.]", "Back");

        App.click(app, "Open Help");
        // With no Help companion installed, the button only shows a toast.
        assertEquals("Help is not installed. Install the Help companion, then activate it first.",
                ShadowToast.getTextOfLatestToast());
        App.click(app, "App help and download info");
        assertEquals("https://app-help.example/tv/curry-app.html",
                shadowOf(app).getNextStartedActivity().getDataString());
        App.click(app, "Refresh channels and guide");
        // String.valueOf turns a missing toast text into "null", so startsWith never runs on null
        // before any toast appears.
        assertTrue(App.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Channel lists refreshed."), 20_000));

        App.click(app, "Programs search");
        // The search page opens with its Airings section checked.
        assertTrue(App.screen(app).contains("[› Search]") && App.screen(app).contains("[✓ Airings]"));
        App.key(app, KeyEvent.KEYCODE_BACK);
        App.click(app, "Change access / playlist");
        assertTrue(App.screen(app).contains("[Choose your playlist]"));
        // Cancel leaves the playlist setup without changing access.
        App.click(app, "Cancel setup");

        // The licence stand-in refuses the check: Settings stays, in saved-recordings mode.
        App.click(app, "Verify Help access");
        assertTrue(App.waitForText(app, "[Activate with Help or code]", 20_000));
        App.click(app, "Activate with Help or code");
        assertTrue(App.screen(app).contains("[Use Help activation]"));
    }

    /** Clicks button, checks that what it opens shows text, and closes it with close. */
    private static void opens(MainActivity app, String button, String text, String close) throws Exception {
        App.click(app, button);
        // Waits up to ten seconds, because some pages load their content after they open.
        assertTrue(button, App.waitForText(app, text, 10_000));
        App.click(app, close);
    }
}
