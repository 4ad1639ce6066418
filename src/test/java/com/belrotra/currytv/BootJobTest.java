/*
 * Checks that the recording boot receiver rebuilds scheduled work from stored recordings after
 * each of four system broadcasts. The test stores two recordings through RecordingManager and lets
 * one of them pass its end time. For each broadcast it empties the shadow alarm manager and job
 * scheduler, delivers the broadcast, and runs the main looper so the receiver executes. Each round
 * must leave exactly one alarm, for the future recording, and two jobs; the past recording must
 * end up failed with a reason, and an unrelated broadcast must schedule no jobs.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingBootReceiver;
import com.belrotra.currytv.recording.RecordingCaptureTest;
import com.belrotra.currytv.recording.RecordingManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

/** Boot, app update and clock changes: RecordingBootReceiver re-arms recording alarms and the series job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class BootJobTest {
    /**
     * Robolectric's application; the recorder, the broadcasts and both system services share it,
     * so alarms and jobs set by the receiver are visible through these fields.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Test
    public void rearmsRecordingsAndTheSeriesJobAfterBootUpdateAndClockChanges() throws Exception {
        RecordingManager recorder = new RecordingManager(app);
        // Registers the storage path with half of its 2^24 blocks free and available, so
        // scheduling is not refused for lack of space.
        ShadowStatFs.registerStats(recorder.storageVolume(), 1 << 24, 1 << 23, 1 << 23);
        // The later recording starts one hour (3,600,000 ms) after now.
        long now = System.currentTimeMillis(), start = now + 3_600_000;
        // A program ending about 2.2 seconds after now, so it is already over when the broadcasts
        // arrive.
        Recording missed = recorder.scheduleFor(RecordingCaptureTest.NEWS, new Program(5, "Short news", "", now + 2_100, now + 2_200), "household", false);
        Recording later = recorder.scheduleFor(RecordingCaptureTest.NEWS, new Program(5, "Film", "", start, start + 1_800_000), "household", false);
        // Sleeps until 50 ms after the short program's end; Math.max keeps the sleep at zero if
        // that moment has already passed.
        Thread.sleep(Math.max(0, missed.endMs - System.currentTimeMillis() + 50));

        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // What a reboot clears.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
            jobs.cancelAll();
            app.sendBroadcast(new Intent(action));
            // The broadcast is only queued on the main looper; idling it runs the receiver before
            // the checks.
            shadowOf(Looper.getMainLooper()).idle();

            List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
            // Only the future recording gets an alarm: the one that already ended is not re-armed.
            assertEquals(action, 1, armed.size());
            assertEquals(start, armed.get(0).triggerAtTime);
            // The alarm's PendingIntent carries the recording id as the "recordingId" extra, which
            // ties this alarm to the later recording.
            assertEquals(later.id, shadowOf(armed.get(0).operation).getSavedIntent().getStringExtra("recordingId"));
            List<JobInfo> pending = jobs.getAllPendingJobs();
            assertEquals(action, 2, pending.size());
            // Of the two jobs, the first must be persisted, and exactly one of them is periodic
            // because the two isPeriodic flags must differ.
            assertTrue(pending.get(0).isPersisted() && pending.get(0).isPeriodic() != pending.get(1).isPeriodic());
        }
        // After the broadcasts, the missed recording is expected at index 1 of the list, marked
        // failed with this reason.
        Recording failed = recorder.list().get(1);
        assertEquals(missed.id, failed.id);
        assertEquals("failed", failed.status);
        assertEquals("The device was unavailable during the scheduled recording.", failed.reason);

        // Other broadcasts leave alarms and jobs alone.
        jobs.cancelAll();
        // Calls onReceive directly rather than through a broadcast, so it runs at once without
        // idling the looper.
        new RecordingBootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
