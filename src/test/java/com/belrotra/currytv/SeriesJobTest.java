/*
 * Tests series recording rules end to end. One test makes a rule from a program's details in the
 * guide and lets a guide refresh run the series job, which schedules the airing; it then checks
 * the JobScheduler's pending jobs and that disabling the rule removes the airing. The other test
 * starts SeriesJobService directly through run(), which builds job parameters by hand and polls
 * the shadow until the job finishes. run() returns that shadow so the test can read whether the
 * job asked to be rescheduled.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.features.SeriesJobService;
import com.belrotra.currytv.features.SeriesManager;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.recording.RecordingManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StubServers;

/** Job 14: series rules, made from program details, listed, and the series job that schedules their airings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SeriesJobTest {
    @After
    public void resetStubs() {
        StubServers.reset("catalog.example");
    }

    @Test
    public void aRuleMadeFromProgramDetailsIsListedAndTheSeriesJobSchedulesItsAiring() throws Exception {
        StubServers.serveGuide(System.currentTimeMillis() - 1_800_000L);
        MainActivity activity = App.start();
        App.activate(activity);
        // Reports 16777216 blocks with half of them free and available for the recorder's volume,
        // which Robolectric's StatFs otherwise leaves with no figures.
        ShadowStatFs.registerStats(App.<RecordingManager>get(activity, "recorder").storageVolume(), 1 << 24, 1 << 23, 1 << 23);
        App.click(activity, "Live");
        // Going one day ahead and picking the 1:00 AM slot selects a program that airs tomorrow.
        App.click(activity, "Day ›");
        App.click(activity, "1:00 AM–");
        App.click(activity, "Record series");
        // The rule form shows an exact-title match and the feed the rule records from.
        assertTrue(App.screen(activity), App.screen(activity).contains("[Exact title: ESPN tomorrow\nFeed: ESPN (curry)"));
        App.click(activity, "Create rule");
        App.click(activity, "Recordings");
        App.click(activity, "Series rules");
        assertTrue(App.screen(activity), App.waitForText(activity, "[On: ESPN tomorrow · ESPN (curry)\nReady]", 5_000));
        // Creating a rule schedules nothing by itself; the list stays empty until the series job
        // runs.
        assertTrue(App.screen(activity).contains("[No recordings yet."));
        App.click(activity, "Close");

        // A guide refresh runs the series job, which schedules the rule's airing.
        App.click(activity, "Live");
        App.click(activity, "Refresh");
        // idle(1000) gives the refresh, and the job it starts, time to finish before Recordings is
        // read.
        App.idle(1000);
        App.click(activity, "Recordings");
        assertTrue(App.screen(activity), App.waitForText(activity, "[ESPN tomorrow\nESPN · ", 5_000));
        assertTrue(App.screen(activity).contains(", 1:00 AM · scheduled"));
        App.click(activity, "Series rules");
        // The rule's status counts one scheduled airing and no later ones.
        assertTrue(App.screen(activity), App.waitForText(activity, "all matching airings, including repeats · 1 pending; 0 further", 5_000));
        List<Integer> jobs = new ArrayList<>();
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) jobs.add(job.getId());
        // Both ids must be pending; 6172 is also the job id that run() below gives the series job.
        assertTrue(jobs.toString(), jobs.contains(6171) && jobs.contains(6172));

        // Turning the rule off cancels the airing it scheduled.
        App.click(activity, "On: ESPN tomorrow");
        App.click(activity, "Disable future airings");
        assertTrue(App.screen(activity), App.waitForText(activity, "[Off: ESPN tomorrow · ESPN (curry)\nDisabled]", 5_000));
        // Disabling the rule also removes the airing it had scheduled.
        assertTrue(App.screen(activity), App.screen(activity).contains("[No recordings yet."));
    }

    @Test
    public void theSeriesJobRunsOnlyForAnEnabledRuleAndRetriesWhileTheLicenceRefuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no rules at all, the job finishes and does not ask to be rescheduled.
        ShadowJobService idle = run();
        assertTrue(idle.getIsJobFinished());
        assertFalse(idle.getIsRescheduleNeeded());

        CatalogRepository catalog = new CatalogRepository(context);
        // The program starts one hour from now and lasts one hour.
        long start = System.currentTimeMillis() + 3_600_000L;
        new SeriesManager(context).create("household", catalog.channel(1),
                new Program(1, "ESPN tomorrow", "", start, start + 3_600_000L), false);
        ShadowJobService refused = run();
        assertTrue(refused.getIsJobFinished());
        // With an enabled rule but a refused licence, the job finishes and asks to be rescheduled,
        // and no recording is made for the household profile.
        assertTrue(refused.getIsRescheduleNeeded());
        assertEquals(0, new RecordingManager(context).libraryFor("household", true).size());
    }

    /** Runs the series job as the job scheduler does and waits for it to finish. */
    private static ShadowJobService run() throws Exception {
        SeriesJobService service = Robolectric.buildService(SeriesJobService.class).create().get();
        // Only the job id, 6172, is set; every other field is null, zero or false.
        service.onStartJob(new JobParameters(null, null, 6172, null, null, null, 0, false, false, false, null, null, null));
        // The result of waitFor is ignored here; the callers' assertions on getIsJobFinished catch
        // a job that never finished.
        App.waitFor(() -> shadowOf(service).getIsJobFinished(), 10_000);
        return shadowOf(service);
    }
}
