/*
 * Drives the Live page's guide against a stub guide server. The first test starts with no guide,
 * refreshes once the stub begins serving one, and then moves the view by three hours and by days,
 * checking the date heading and whether a current program is marked. The second test starts with
 * the guide already served, opens the current program's details, watches its channel, and
 * schedules a listing on the next day. The stub host is reset after each test so that a served
 * guide does not carry over.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.belrotra.currytv.recording.RecordingManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StubServers;

/** Job 5: the TV guide on the Live page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class GuideJobTest {
    @After
    public void resetStubs() {
        StubServers.reset("catalog.example");
    }

    @Test
    public void theGuideShowsADayAndMovesByDayByThreeHoursAndBackToNow() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        App.click(activity, "Live");
        // Without a guide the channels stay listed; Refresh fetches it.
        assertTrue(App.screen(activity), App.screen(activity).contains("[Guide is temporarily unavailable; channels can still play.]"));
        assertTrue(App.screen(activity).contains("[No listings]"));
        // The stub guide is served with a time 1,800,000 ms (30 minutes) before now; the test
        // expects a program airing at the current time.
        StubServers.serveGuide(System.currentTimeMillis() - 1_800_000L);
        App.click(activity, "Refresh");
        assertTrue(App.screen(activity), App.waitForText(activity, "ESPN now]", 10_000));
        assertTrue(App.screen(activity).contains("[Guide updated.]"));
        // The heading uses the same format as day(), so day(0) is today's heading.
        assertTrue(App.screen(activity).contains("[" + day(0) + "]"));
        // The next window has nothing airing now; the one before it holds now again.
        App.click(activity, "3h ›");
        assertFalse(App.screen(activity), App.screen(activity).contains("[NOW · "));
        App.click(activity, "‹ 3h");
        assertTrue(App.screen(activity), App.screen(activity).contains("[NOW · "));
        App.click(activity, "Day ›");
        assertTrue(App.screen(activity), App.screen(activity).contains("[" + day(1) + "]"));
        assertTrue(App.screen(activity).contains("ESPN tomorrow]"));
        assertFalse(App.screen(activity).contains("[NOW · "));
        App.click(activity, "Now");
        assertTrue(App.screen(activity), App.screen(activity).contains("[" + day(0) + "]"));
        assertTrue(App.screen(activity).contains("[NOW · "));
        App.click(activity, "‹ Day");
        assertTrue(App.screen(activity), App.screen(activity).contains("[" + day(-1) + "]"));
        // One day back from today, no program is airing now.
        assertFalse(App.screen(activity).contains("ESPN now]"));
    }

    @Test
    public void aProgramsDetailsWatchItsChannelOrScheduleItsRecording() throws Exception {
        // Served before the app starts, so the Live page has a guide without pressing Refresh.
        StubServers.serveGuide(System.currentTimeMillis() - 1_800_000L);
        MainActivity activity = App.start();
        App.activate(activity);
        App.click(activity, "Live");
        // The current program's row begins with "NOW · "; clicking it opens its details.
        App.click(activity, "NOW · ");
        String details = App.screen(activity);
        assertTrue(details, details.contains("[ESPN now] [ESPN  ·  ") && details.contains("[Record remaining program]")
                && details.contains("[Record series]"));
        App.click(activity, "Watch channel live");
        assertTrue(App.screen(activity), App.screen(activity).contains("[ESPN]"));
        assertTrue(App.screen(activity).contains("ESPN now  |  Next "));

        App.key(activity, KeyEvent.KEYCODE_BACK);
        App.click(activity, "Day ›");
        // Opens the 1:00 AM listing on the next day, which has not started yet.
        App.click(activity, "1:00 AM–");
        // A listing yet to start is scheduled for its own times (RecordingJobTest goes on from the confirmation).
        ShadowStatFs.registerStats(App.<RecordingManager>get(activity, "recorder").storageVolume(), 1 << 24, 1 << 23, 1 << 23);
        App.click(activity, "Schedule recording");
        assertTrue(App.screen(activity), App.waitForText(activity, "[Confirm recording]", 5_000));
        String confirmation = App.screen(activity);
        // substring(5) drops the three-letter weekday and its ", " from day(1), leaving month and
        // day; the 1:00 to 2:00 AM listing gives a 1:00:00 duration.
        assertTrue(confirmation, confirmation.contains("[ESPN\n" + day(1).substring(5) + ", 1:00 AM – ")
                && confirmation.contains(", 2:00 AM\n1:00:00]"));
    }

    /**
     * Builds the heading the guide shows for today plus offset days, using the default locale and
     * time zone so it matches the app's heading.
     */
    private static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(day.getTime());
    }
}
