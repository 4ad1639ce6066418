/*
 * Schedules a persisted 30-minute job and a one-shot refill job, both run by onStartJob on one
 * worker thread. Each run passes the current profile ids to reconcileProfiles and stops if no
 * household rule is enabled. It then checks activation, refreshes the enabled playlists and their
 * guide, and reconciles Series rules against that guide. The tasks map ties a job id to its
 * running Future so onStopJob and onDestroy can interrupt it, and the task checks the interrupt
 * flag between steps.
 */
package com.belrotra.currytv.features;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.belrotra.currytv.auth.ActivationClient;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Background guide refresh followed by Series reconciliation. */
public final class SeriesJobService extends JobService {
    /**
     * Separate ids keep the periodic and one-shot jobs from replacing each other, because
     * scheduling with the same id replaces the pending job.
     */
    private static final int PERIODIC = 6171;
    private static final int REFILL = 6172;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();

    public static void install(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        // Runs every 30 minutes within a 10-minute flex window, on any network, and persists
        // across reboots.
        scheduler.schedule(new JobInfo.Builder(PERIODIC,
                new ComponentName(context, SeriesJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(30 * 60_000L, 10 * 60_000L)
                .setPersisted(true).build());
    }

    public static void request(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            // Runs once after at least one second. Scheduling failures are ignored, so a failed
            // request never throws to the caller.
            scheduler.schedule(new JobInfo.Builder(REFILL,
                    new ComponentName(context, SeriesJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1_000).setPersisted(true).build());
        } catch (RuntimeException ignored) {
        }
    }

    public static void guideChanged(Context context, CatalogRepository.Snapshot snapshot) {
        new SeriesManager(context).reconcile(snapshot);
    }

    public static void guideChanged(Context context, List<Channel> channels, List<Program> programs) {
        new SeriesManager(context).reconcile(channels, programs);
    }

    /** Verifies activation before refreshing guides and reconciling Series rules. */
    @Override
    public boolean onStartJob(JobParameters parameters) {
        // The work runs off the main thread. Returning true tells the scheduler the job is still
        // running until jobFinished is called in the finally block.
        Future<?> task = worker.submit(() -> {
        boolean reschedule = false;
        try {
            Set<String> profiles = new HashSet<>();
            for (ProfileStore.Profile profile : new ProfileStore(this, null).listProfiles()) {
                profiles.add(profile.id);
            }
            SeriesManager series = new SeriesManager(this);
            series.reconcileProfiles(profiles);
            boolean enabled = false;
            // Without any enabled rule there is nothing to reconcile, so the job finishes without
            // asking for a retry.
            for (SeriesRule rule : series.rules("household", true)) {
                if (rule.enabled) {
                    enabled = true;
                    break;
                }
            }
            if (!enabled) {
                return;
            }
            ActivationClient activation = new ActivationClient(this);
            // A failed activation check asks for a retry rather than skipping the run.
            if (!activation.check().ok) {
                reschedule = true;
                return;
            }
            CatalogRepository catalog = new CatalogRepository(this);
            SharedPreferences uiState = getSharedPreferences("curry_tv_ui", MODE_PRIVATE);
            Set<String> playlists = new LinkedHashSet<>();
            // The p playlist is on unless turned off, and px is off unless turned on; insertion
            // order keeps p first.
            if (uiState.getBoolean("playlist_p_enabled", true)) {
                playlists.add("p");
            }
            if (uiState.getBoolean("playlist_px_enabled", false)) {
                playlists.add("px");
            }
            catalog.configurePlaylists(playlists, activation::downloadPlaylist);
            catalog.load(false);
            // onStopJob and onDestroy cancel with interruption; this check stops the run before
            // the guide is loaded.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            CatalogRepository.Snapshot guide = catalog.loadPlaylistGuide(false);
            // Rules are reconciled only if activation is still cached as active after the refresh.
            if (!Thread.currentThread().isInterrupted() && activation.isCachedActive()) {
                series.reconcile(guide);
            }
        } catch (Exception refreshUnavailable) {
            // Any failure during the refresh asks the scheduler to retry the job later.
            reschedule = true;
        } finally {
            // Removing the entry before jobFinished keeps the map limited to running jobs.
            tasks.remove(parameters.getJobId());
            jobFinished(parameters, reschedule);
        }
        });
        tasks.put(parameters.getJobId(), task);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Future<?> task = tasks.remove(parameters.getJobId());
        if (task != null) {
            task.cancel(true);
        }
        // Returning true asks the scheduler to run the stopped job again.
        return true;
    }

    @Override
    public void onDestroy() {
        for (Future<?> task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
        worker.shutdownNow();
        super.onDestroy();
    }
}
