/*
 * Drives recording from the channel actions menu: recording now, the free-space check, a custom
 * duration, and scheduling a guide listing. The first test starts a recording and hands the
 * service start intent to a service built by Robolectric. It then follows the failure the service
 * reports into the recording list, a notification and the Recordings page. The second test first
 * meets the storage warning with no space registered, then registers space and checks
 * custom-duration input. It schedules a listing two hours ahead, fires its alarm, and has an
 * overlapping listing refused.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.recording.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Record now, a custom and a scheduled recording, and the space check, from the channel actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RecordingJobTest {
    /**
     * Robolectric's application; started services and the alarm and notification services are read
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordNowStartsTheServiceWhichChecksActivationFirst() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        RecordingManager recorder = App.get(activity, "recorder");
        // Half of the volume's 2^24 blocks are free, enough for the 30-minute recording to pass
        // the space check.
        ShadowStatFs.registerStats(recorder.storageVolume(), 1 << 24, 1 << 23, 1 << 23);
        App.click(activity, "Channel actions");
        App.click(activity, "Record now");
        App.click(activity, "30 minutes");
        assertTrue(App.waitForText(activity, "[Confirm recording]", 5_000));
        App.click(activity, "Start recording");
        assertTrue(App.waitFor(() -> "Recording started".equals(ShadowToast.getTextOfLatestToast()), 5_000));

        // The service captures only for a verified activation; the app holds none the service can check.
        Intent start = shadowOf(app).getNextStartedService();
        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        // The worker marks the recording failed, then posts the result notification.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the only recording is failed and notification id 402 has been posted.
        assertTrue(App.waitFor(() -> "failed".equals(recorder.list().get(0).status)
                && shadowOf(notifications).getNotification(402) != null, 5_000));
        // The failed recording is the one the service intent named.
        assertEquals(start.getStringExtra("recordingId"), recorder.list().get(0).id);
        assertEquals("Recording did not start", shadowOf(shadowOf(notifications).getNotification(402)).getContentTitle());
        App.click(activity, "Recordings");
        assertTrue(App.waitForText(activity,
                " · failed · 0 B\nRecording could not start: Choose Use Help activation, or enter your active Help code.", 5_000));
    }

    @Test
    public void customAndScheduledRecordingsPassTheSpaceCheck() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        // Storage with no free space: a warning offers other storage, not the recording.
        App.click(activity, "Channel actions");
        App.click(activity, "Record now");
        App.click(activity, "30 minutes");
        assertTrue(App.waitForText(activity, "[Storage warning]", 5_000));
        String warning = App.screen(activity);
        assertTrue(warning, warning.contains("Not enough safe space") && warning.contains("[Choose recording storage]"));
        assertFalse(warning.contains("Start recording"));
        App.click(activity, "Cancel");

        RecordingManager recorder = App.get(activity, "recorder");
        // Registers space before the custom durations so the check can reach the confirmation.
        ShadowStatFs.registerStats(recorder.storageVolume(), 1 << 24, 1 << 23, 1 << 23);
        App.click(activity, "Channel actions");
        App.click(activity, "Record now");
        App.click(activity, "Custom duration");
        // 0 minutes is outside 1–1440, so no confirmation opens and a toast states the range.
        App.type(activity, "0");
        App.click(activity, "Check space");
        assertEquals("Enter a duration from 1 to 1440 minutes.", ShadowToast.getTextOfLatestToast());
        App.click(activity, "Channel actions");
        App.click(activity, "Record now");
        App.click(activity, "Custom duration");
        App.type(activity, "45");
        App.click(activity, "Check space");
        assertTrue(App.waitForText(activity, "[Confirm recording]", 5_000));
        assertTrue(App.screen(activity).contains("Estimated for this recording: 3.2 GiB"));
        // Cancelling leaves no recording, so the scheduled one below is first in the list.
        App.click(activity, "Cancel");

        // A guide listing two hours ahead is scheduled: its alarm starts the recording service.
        long start = (System.currentTimeMillis() / 60_000 + 120) * 60_000;
        // Calls confirmRecording by name on the selected or first channel, with a 30-minute
        // (1,800,000 ms) listing.
        App.call(activity, "confirmRecording", App.call(activity, "selectedOrFirst"), "Evening news", start, start + 1_800_000L);
        assertTrue(App.waitForText(activity, "[Schedule recording]", 5_000));
        App.click(activity, "Schedule recording");
        assertTrue(App.waitFor(() -> "Recording scheduled".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        Recording scheduled = recorder.list().get(0);
        assertEquals("scheduled", scheduled.status);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The scheduled recording's alarm is the next one due and triggers at the listing's start.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start, alarm.triggerAtTime);
        // Firing the alarm and idling delivers it, which starts the recording service for that
        // recording.
        alarms.fireAlarm(alarm);
        App.idle(100);
        assertEquals(scheduled.id, shadowOf(app).getNextStartedService().getStringExtra("recordingId"));

        // Only one recording runs at a time: an overlapping one is refused.
        App.call(activity, "confirmRecording", App.call(activity, "selectedOrFirst"), "Late show", start + 600_000L, start + 2_400_000L);
        assertTrue(App.waitForText(activity, "[Schedule recording]", 5_000));
        App.click(activity, "Schedule recording");
        assertTrue(App.waitForText(activity, "Another recording overlaps this airing.", 5_000));
        // The refused listing is not added.
        assertEquals(1, recorder.list().size());
    }
}
