/*
 * Checks for a newer release of the app, shows update dialogs through the host, downloads the APK,
 * checks it again and hands it to Android's installer. Each operation follows the same path:
 * UI-side code sets a state flag and submits blocking backend work to the executor, and that work
 * posts a continuation back through ui.post to update flags, status text and SharedPreferences.
 * refresh handles discovery, download fetches the APK and install re-checks it and launches the
 * installer, while offer and renderSettings decide which dialog is shown. foreground and closed
 * are read by executor tasks so they can abandon work, and preferences carry state across visits
 * to system settings or the installer. onForeground must run before any check proceeds, and close
 * stops timers, downloads and an owned executor.
 */
package com.belrotra.currytv.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns update discovery, settings UX, downloads, verification and handoff to
 * Android's installer. Network and APK work happens on one background thread;
 * every state transition and dialog mutation happens on its owning Activity's
 * UI thread.
 */
public final class UpdateController implements AutoCloseable {
    /**
     * Callbacks from the hosting screen: the three boolean queries decide whether dialogs may
     * appear, and the other methods receive the dialog to display, a non-modal notice and
     * availability changes.
     */
    public interface Host {
        boolean canShowUpdatePrompt();
        boolean isPlaybackVisible();
        boolean isRecordingActive();
        void showUpdateDialog(AlertDialog dialog);
        void showNonModalUpdateNotice(String text);
        void onUpdateAvailabilityChanged(boolean available);
    }

    /**
     * Source of the current time in milliseconds; it drives fetch timestamps, automatic delays and
     * reminder deadlines.
     */
    interface Clock { long now(); }
    /**
     * Posts work to the UI thread and manages one two-button dialog at a time; progress rewrites
     * that dialog's message and does nothing by default.
     */
    interface Ui {
        void post(Runnable action);
        void show(String title, String message, String positive, Runnable positiveAction,
                  String negative, Runnable negativeAction);
        default void progress(String message) {}
        void dismiss();
    }
    /**
     * Blocking operations run from executor tasks: the installed version code and name, fetching
     * the latest release, finding a file already prepared for a release (exception or null when
     * none), and downloading one with cancellation and progress callbacks.
     */
    interface Backend {
        long installedCode() throws IOException;
        String installedVersion() throws IOException;
        UpdateRelease fetch() throws IOException;
        File ready(UpdateRelease release) throws IOException;
        File download(UpdateRelease release, UpdateRepository.Cancellation cancellation,
                      UpdateRepository.Progress progress) throws IOException;
    }
    /**
     * Installer hooks: allowed reports whether this app may install packages, settings opens the
     * screen that grants it, and launch starts installing the given APK.
     */
    interface InstallGateway {
        boolean allowed();
        void settings() throws IOException;
        void launch(File apk) throws IOException;
    }
    interface Scheduler {
        void postDelayed(Runnable command, long delayMillis);
        void remove(Runnable command);
    }

    /**
     * Backend built on ApkVerifier and UpdateRepository, both created from the application
     * context; the catalog lookup uses this app's own package name.
     */
    private static final class AndroidBackend implements Backend {
        private final ApkVerifier verifier; private final UpdateRepository repository; private final String packageName;
        AndroidBackend(Context context) {
            Context app = context.getApplicationContext(); verifier = new ApkVerifier(app);
            repository = new UpdateRepository(app, verifier); packageName = app.getPackageName();
        }
        public long installedCode() throws IOException { return verifier.installed().versionCode; }
        public String installedVersion() throws IOException { return verifier.installed().versionName; }
        public UpdateRelease fetch() throws IOException { return repository.fetch(packageName); }
        public File ready(UpdateRelease release) throws IOException { return repository.ready(release); }
        public File download(UpdateRelease release, UpdateRepository.Cancellation cancellation,
                              UpdateRepository.Progress progress) throws IOException { return repository.download(release, cancellation, progress); }
    }

    /**
     * Uses a Handler on the main looper, so delayed checks run on the UI thread along with the
     * rest of the state changes.
     */
    private static final class AndroidScheduler implements Scheduler {
        private final Handler handler = new Handler(Looper.getMainLooper());
        public void postDelayed(Runnable command, long delayMillis) { handler.postDelayed(command, delayMillis); }
        public void remove(Runnable command) { handler.removeCallbacks(command); }
    }

    /**
     * Ui built on the Activity; it keeps the last created dialog so progress and dismiss act on
     * it, and passes every dialog to the host for display.
     */
    private static final class AndroidUi implements Ui {
        private final Activity activity; private final Host host;
        private AlertDialog dialog;
        AndroidUi(Activity activity, Host host) { this.activity = activity; this.host = host; }
        public void post(Runnable action) { activity.runOnUiThread(action); }
        public void show(String title, String message, String positive, Runnable positiveAction,
                          String negative, Runnable negativeAction) {
            // A dialog cannot be attached to a finishing or destroyed Activity, so the request is
            // dropped without showing anything.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
            if (positive != null) builder.setPositiveButton(positive, (d, w) -> positiveAction.run());
            if (negative != null) builder.setNegativeButton(negative, (d, w) -> negativeAction.run());
            dialog = builder.create();
            // Back press or touch outside runs the same action as the negative button, so wrappers
            // such as the one that clears modal still run.
            dialog.setOnCancelListener(d -> negativeAction.run());
            host.showUpdateDialog(dialog);
        }
        /**
         * Only a dialog that is currently on screen gets the new message; progress arriving before
         * or after it is discarded.
         */
        public void progress(String message) { if (dialog != null && dialog.isShowing()) dialog.setMessage(message); }
        public void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
    }

    /**
     * Private preferences store the cached release JSON, the reminder code and deadline, the last
     * fetch outcome, and the pending flags that survive a trip to system settings or the
     * installer.
     */
    private final SharedPreferences prefs;
    /**
     * Only the public constructor sets this, because it created the executor itself; close shuts
     * it down, and an injected executor is left running.
     */
    private ExecutorService ownedExecutor;
    private final Executor executor;
    private final Host host;
    private final Clock clock;
    private final Backend backend;
    private final InstallGateway installer;
    private final Ui ui;
    private final Scheduler scheduler;
    /**
     * The pending delayed refresh; its run method compares itself with this field, so a runnable
     * that has been replaced or cancelled does nothing.
     */
    private Runnable scheduledCheck;
    /**
     * True when the check in progress was requested by the user; a request arriving during a check
     * is ORed in and replayed afterwards.
     */
    private boolean manualCheck;
    /**
     * Set when the user closes settings while a check runs, so the result is not shown and an
     * available update is deferred through later.
     */
    private boolean checkDismissed;
    /**
     * -1 means no fetch has finished in this process; together with lastFetchFailed it is passed
     * to UpdatePolicy to time automatic checks.
     */
    private long lastFetchCompleted = -1L;
    private boolean lastFetchFailed;

    /**
     * Volatile because executor tasks read it to drop a fetching check once the app has gone to
     * the background.
     */
    private volatile boolean foreground;
    /**
     * Allows one automatic offer dialog; it is cleared when that dialog is shown or deferred and
     * set again by new versions and finished downloads.
     */
    private boolean queued;
    private boolean checking;
    private boolean downloading;
    private boolean verifying;
    private boolean settingsOpen;
    /**
     * True while a dialog opened through show is up; either button, cancel or dismiss clears it.
     */
    private boolean modal;
    private volatile boolean closed;

    private long installedCode;
    private String installedVersion = "";
    /**
     * The last known release, from the preference cache or a fetch; readyFile is the APK ready to
     * install for it, and null means the user is offered a download.
     */
    private UpdateRelease release;
    private File readyFile;
    private String status = "Check for a newer version of Curry TV.";
    private UpdateRepository.Cancellation cancellation;
    /**
     * Version code that has already produced the non-modal playback notice, so each version shows
     * that notice once.
     */
    private long noticedCode;

    /**
     * Uses a single daemon thread, so backend work runs one task at a time and does not keep the
     * process alive.
     */
    public UpdateController(Activity activity, Host host) {
        this(activity.getApplicationContext(), host, () -> System.currentTimeMillis(),
                new AndroidBackend(activity), new UpdateInstaller(activity),
                Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "curry-updates"); thread.setDaemon(true); return thread;
                }), new AndroidUi(activity, host));
        // The executor built above is an ExecutorService, so the cast holds; storing it marks the
        // executor as owned and lets close shut it down.
        this.ownedExecutor = (ExecutorService) executor;
    }

    /**
     * Same as the full constructor but uses the main-looper scheduler.
     */
    UpdateController(Context context, Host host, Clock clock, Backend backend,
                     InstallGateway installer, Executor executor, Ui ui) {
        this(context, host, clock, backend, installer, executor, ui, new AndroidScheduler());
    }

    UpdateController(Context context, Host host, Clock clock, Backend backend,
                     InstallGateway installer, Executor executor, Ui ui, Scheduler scheduler) {
        this.prefs = context.getSharedPreferences("curry_tv_updates", Context.MODE_PRIVATE);
        this.host = host; this.clock = clock; this.backend = backend; this.installer = installer;
        this.executor = executor; this.ui = ui; this.scheduler = scheduler;
        // Restores the cached release for this package; if UpdateRelease.select throws, the stale
        // entry is deleted. A restored release starts queued so it can be offered once the
        // installed version is known.
        String cached = prefs.getString("release", null);
        if (cached != null) {
            try { release = UpdateRelease.select(cached, context.getPackageName()); }
            catch (IOException ignored) { prefs.edit().remove("release").apply(); }
        }
        queued = release != null;
    }

    /**
     * Marks the controller visible and starts a check. Returning from the permission screen
     * (settings_pending) clears ready_deferred and re-queues the offer, while returning from the
     * installer only clears installer_pending; commit writes before refresh runs.
     */
    public void onForeground() {
        if (closed) return;
        foreground = true;
        if (prefs.getBoolean("settings_pending", false)) {
            prefs.edit().remove("settings_pending").putBoolean("ready_deferred", false).commit();
            queued = true;
        }
        if (prefs.getBoolean("installer_pending", false)) {
            prefs.edit().remove("installer_pending").commit();
        }
        refresh(false);
    }

    /**
     * Stops the timer and removes any dialog. A running download continues, but its dialogs wait
     * until presentation is possible again.
     */
    public void onBackground() {
        foreground = false;
        settingsOpen = false;
        cancelScheduledCheck();
        dismiss();
    }

    /**
     * If a dialog is open but can no longer be shown, for example because playback became visible,
     * it is closed and re-queued so offer can show it again or post the notice.
     */
    public void onSurfaceChanged() {
        if (closed) return;
        if (modal && !canPresent()) { dismiss(); queued = true; }
        offer();
    }

    /**
     * When recording ends, the pending offer may appear; when it starts with settings open,
     * settings are redrawn so the install screen shows the recording warning.
     */
    public void onRecordingStateChanged() {
        if (closed) return;
        if (!host.isRecordingActive()) offer();
        else if (settingsOpen && canPresent()) renderSettings();
    }

    /**
     * Clearing checkDismissed ensures the result of a check already in progress is shown on this
     * settings screen.
     */
    public void showSettings() { if (closed) return; settingsOpen = true; checkDismissed = false; if (canPresent()) renderSettings(); }

    /**
     * A user-requested check: it always fetches, and the result is shown on the settings screen.
     */
    public void checkNow() {
        if (closed) return;
        settingsOpen = true; checkDismissed = false; refresh(true);
    }

    /**
     * requested forces a network fetch; otherwise UpdatePolicy.dueAutomatic decides, and a run
     * without a fetch only re-reads the installed version and re-evaluates the cached release.
     */
    private void refresh(boolean requested) {
        if (closed || !foreground) return;
        // No check starts during a download or verification; a manual request only redraws the
        // progress screen, and the timer is re-armed.
        if (downloading || verifying) {
            if (requested && canPresent()) renderSettings();
            scheduleNextCheck(); return;
        }
        // Only one check runs at a time, and a manual request that arrives during an automatic
        // check is carried over to it.
        if (checking) { manualCheck |= requested; return; }
        cancelScheduledCheck();
        checking = true; manualCheck = requested; long now = clock.now(); boolean fetching = requested
                || UpdatePolicy.dueAutomatic(now, lastFetchCompleted, lastFetchFailed);
        // check_failed is written as true before the fetch, so a check that never returns stays
        // recorded as failed; the continuation overwrites it with the real outcome.
        if (fetching) prefs.edit()
                .putLong("last_attempt", now).putBoolean("check_failed", true).commit();
        if (requested && settingsOpen) { status = "Checking for updates…"; if (canPresent()) renderSettings(); }
        // The background task uses this snapshot rather than the mutable release field, which only
        // the UI side writes.
        UpdateRelease cached = release;
        executor.execute(() -> {
            if (closed) return;
            // A fetching check is dropped if the app went to background. abandonQueuedCheck
            // restarts it if the app is foreground again by then.
            if (fetching && !foreground) { abandonQueuedCheck(); return; }
            // The installed version is read first; if that fails, baselineOk stays false, the
            // fetch is skipped and the check is reported as failed.
            long installed = 0L;
            String installedName = "";
            boolean baselineOk = false;
            try {
                installed = backend.installedCode();
                installedName = backend.installedVersion();
                baselineOk = true;
            } catch (IOException ignored) {}
            if (closed) return;
            if (fetching && !foreground) { abandonQueuedCheck(); return; }

            UpdateRelease latest = cached;
            boolean fetchFailed = false;
            // Without a fetch, latest stays the cached release; for example, cached code 12 with
            // installed 11 skips the network and only looks for a ready file.
            if (baselineOk && fetching) {
                try { latest = backend.fetch(); } catch (IOException ignored) { fetchFailed = true; }
            }
            File ready = null;
            // A ready file is looked up only for a release that is newer than the installed one
            // and supported by this SDK.
            if (baselineOk && !closed && latest != null
                    && latest.versionCode > installed && latest.minSdk <= Build.VERSION.SDK_INT) {
                // A failure to find a ready file leaves ready null, and the update is then offered
                // as a download instead.
                try { ready = backend.ready(latest); } catch (IOException ignored) {}
            }
            File available = ready;
            final UpdateRelease checkedRelease = latest;
            final boolean success = baselineOk;
            final boolean repositoryFailed = fetchFailed;
            final long checkedInstalled = installed;
            final String checkedInstalledName = installedName;
            // The UI-thread continuation applies the result to state, preferences and status, then
            // shows settings or an offer; the finally block re-arms the timer on every path.
            ui.post(() -> {
                if (closed) return;
                checking = false; boolean wasManual = manualCheck; manualCheck = false;
                if (fetching) {
                    // Only runs that fetched update the timing fields, so a cache-only run does
                    // not postpone the next network check.
                    lastFetchCompleted = clock.now();
                    lastFetchFailed = !success || repositoryFailed;
                }
                try {
                    // A manual request that arrived during a run without a fetch restarts as a
                    // real fetch. Because refresh sets checking again, the scheduleNextCheck call
                    // in finally returns without arming a timer.
                    if (wasManual && !fetching) { refresh(true); return; }
                    boolean dismissed = checkDismissed; checkDismissed = false;
                    if (fetching) prefs.edit()
                            .putBoolean("check_failed", !success || repositoryFailed)
                            .apply();
                    // When the installed version could not be read, state is left as it was; a
                    // retry dialog appears only if the user is on settings or asked for the check
                    // and did not close it.
                    if (!success) {
                        status = "Couldn't check for updates. Check your connection and try again.";
                        if (!dismissed && (wasManual || settingsOpen) && canPresent()) {
                            show("App updates", versionText() + status,
                                    "Retry", this::checkNow, "Close", this::closeSettings);
                        }
                        return;
                    }
                    installedCode = checkedInstalled; installedVersion = checkedInstalledName;
                    // A changed version code clears ready_deferred and re-queues the offer; for
                    // example, cached 12 replaced by fetched 13 is offered again even if 12 was
                    // deferred.
                    long previousVersion = release == null ? 0L : release.versionCode;
                    release = checkedRelease; readyFile = available;
                    if (release != null && release.versionCode > installedCode) {
                        if (release.minSdk > Build.VERSION.SDK_INT) {
                            queued = false;
                            status = "The available update requires a newer Android version than this TV supports.";
                            prefs.edit().remove("release").apply();
                        } else {
                            prefs.edit().putString("release", release.catalogJson()).apply();
                            if (previousVersion != release.versionCode) {
                                prefs.edit().remove("ready_deferred").apply();
                                queued = true;
                            } else if (!prefs.getBoolean("ready_deferred", false)) queued = true;
                            status = readyFile == null ? "Curry TV " + release.versionName + " is available."
                                    : "Curry TV " + release.versionName + " is downloaded and ready to install.";
                        }
                    } else {
                        // With nothing newer installed or known, the release, ready file and every
                        // pending preference flag are cleared.
                        release = null; readyFile = null; queued = false;
                        prefs.edit()
                                .remove("release").remove("installer_pending")
                                .remove("settings_pending").remove("ready_deferred").apply();
                        status = "Curry TV is up to date.";
                    }
                    // apply updates the in-memory preferences at once, so a fetching run sees the
                    // value just written, and a run without a fetch sees the outcome of the last
                    // fetch.
                    boolean checkFailed = prefs.getBoolean("check_failed", false);
                    if (checkFailed) {
                        status = available() ? status
                                + "\n\nCouldn't check for updates. Check your connection and try again."
                                : "Couldn't check for updates. Check your connection and try again.";
                    }
                    // The user closed settings during the check, so an available update gets the
                    // one-day reminder instead of a dialog.
                    if (dismissed && available()) later();
                    host.onUpdateAvailabilityChanged(available());
                    if (checkFailed) {
                        if (!dismissed && (wasManual || settingsOpen) && canPresent()) {
                            show("App updates", versionText() + status,
                                    "Retry", this::checkNow, "Close", this::closeSettings);
                        } else offer();
                        return;
                    }
                    // The result goes to the settings screen if the user is looking at it;
                    // otherwise the automatic offer rules apply.
                    if (!dismissed && (wasManual || settingsOpen) && canPresent()) renderSettings();
                    else offer();
                } finally { scheduleNextCheck(); }
            });
        });
    }

    /**
     * Clears checking on the UI thread and restarts the check, keeping its manual flag, if the app
     * is in the foreground again; otherwise the next onForeground starts it.
     */
    private void abandonQueuedCheck() {
        ui.post(() -> {
            if (closed) return;
            checking = false; boolean wasManual = manualCheck; manualCheck = false;
            if (foreground) refresh(wasManual);
        });
    }

    private void cancelScheduledCheck() {
        if (scheduledCheck != null) {
            scheduler.remove(scheduledCheck);
            scheduledCheck = null;
        }
    }

    /**
     * UpdatePolicy.automaticDelay sets the wait. During a download or verification a zero delay
     * becomes five minutes, because refresh would return at once and reschedule itself. Math.max
     * gives at least one millisecond.
     */
    private void scheduleNextCheck() {
        cancelScheduledCheck();
        if (closed || !foreground || checking) return;
        long delay = UpdatePolicy.automaticDelay(clock.now(), lastFetchCompleted, lastFetchFailed);
        if (delay == 0L && (downloading || verifying)) delay = 5L * 60L * 1000L;
        scheduledCheck = new Runnable() {
            @Override public void run() {
                if (scheduledCheck != this) return;
                scheduledCheck = null;
                if (!closed && foreground) refresh(false);
            }
        };
        scheduler.postDelayed(scheduledCheck, Math.max(1L, delay));
    }

    /**
     * Dialogs need the foreground, an open controller, no visible playback and the host's consent.
     */
    private boolean canPresent() {
        return foreground && !closed && !host.isPlaybackVisible() && host.canShowUpdatePrompt();
    }

    /**
     * Before the first check installedCode is 0, so a restored cached release counts as available
     * until the real installed code replaces it.
     */
    private boolean available() {
        return release != null && release.versionCode > installedCode
                && release.minSdk <= Build.VERSION.SDK_INT;
    }

    /**
     * When the installed version name is unknown, the app name is shown in its place.
     */
    private String versionText() {
        return "Installed version: " + (installedVersion.isEmpty() ? "Curry TV" : installedVersion) + "\n\n";
    }

    /**
     * The automatic prompt path. UpdatePolicy.shouldOffer receives the version data and the
     * reminder code and deadline stored by later; a false result shows nothing.
     */
    private void offer() {
        if (!foreground || closed || checking || downloading || verifying || !available()) return;
        if (!UpdatePolicy.shouldOffer(release.versionCode, installedCode, release.minSdk,
                Build.VERSION.SDK_INT, prefs.getLong("reminder_code", 0L),
                prefs.getLong("reminder_until", 0L), clock.now())) return;
        // During playback only a notice is shown, once per version code; queued stays set, so the
        // dialog can follow after playback.
        if (host.isPlaybackVisible()) {
            if (noticedCode != release.versionCode) {
                noticedCode = release.versionCode;
                host.showNonModalUpdateNotice("Curry TV update available in Settings → App updates");
            }
            return;
        }
        // queued is consumed only when a dialog will actually be shown.
        if (!queued || modal || prefs.getBoolean("ready_deferred", false) || !canPresent()) return;
        queued = false;
        String message = versionText() + status;
        show("App updates", message, readyFile == null ? "Update now" : "Install",
                readyFile == null ? this::download : this::install, "Later", this::later);
    }

    /**
     * Stores the deferred version and a deadline 86,400,000 ms ahead; at now = 1,000,000
     * reminder_until becomes 87,400,000. It also drops the queued offer and leaves settings.
     */
    private void later() {
        // Remind again one day later.
        if (release != null) prefs.edit()
                .putLong("reminder_code", release.versionCode)
                .putLong("reminder_until", clock.now() + 86400000L).apply();
        queued = false;
        settingsOpen = false;
    }

    /**
     * Closing during a check marks its result to be suppressed; otherwise an available update is
     * deferred for a day.
     */
    private void closeSettings() {
        settingsOpen = false;
        if (checking) { checkDismissed = true; return; }
        if (available()) later();
    }

    /**
     * The screen is chosen by state, in this order: downloading, verifying, checking, then the
     * result with install, download or check actions.
     */
    private void renderSettings() {
        if (!canPresent()) return;
        if (downloading) {
            show("App updates", versionText() + "Downloading update…", null, null,
                    "Cancel", this::cancelDownload);
            return;
        }
        if (verifying) {
            show("App updates", versionText() + "Verifying update before installation…", null, null,
                    "Close", () -> settingsOpen = false);
            return;
        }
        if (checking) {
            show("App updates", versionText() + "Checking for updates…", null, null,
                    "Close", this::closeSettings);
            return;
        }
        String message = versionText() + status;
        if (available() && host.isRecordingActive()) {
            message += "\n\nA recording is active. Install after it finishes.";
        }
        if (available()) {
            show("App updates", message, readyFile == null ? "Update now" : "Install",
                    readyFile == null ? this::download : this::install, "Close", this::closeSettings);
        } else {
            show("App updates", message, "Check for updates", this::checkNow,
                    "Close", this::closeSettings);
        }
    }

    /**
     * The cancellation token and target are captured before the background work starts, so later
     * changes to the fields do not affect this download.
     */
    private void download() {
        if (closed || !available() || downloading || verifying) return;
        downloading = true; settingsOpen = true;
        UpdateRepository.Cancellation current = cancellation = new UpdateRepository.Cancellation();
        UpdateRelease target = release;
        if (canPresent()) renderSettings();
        executor.execute(() -> {
            File downloaded = null; boolean failed = false;
            try {
                // Progress arrives on the download thread and is posted to the UI; for example,
                // 3,000,000 of 12,000,000 bytes shows 25%.
                downloaded = backend.download(target, current, (done, total) ->
                        ui.post(() -> {
                            if (!closed && downloading && foreground) ui.progress(
                                "Downloading update: " + (done * 100L / total) + "%\n\nPress Cancel to stop.");
                        }));
            } catch (IOException exception) { failed = true; }
            final File result = downloaded; final boolean downloadFailed = failed;
            ui.post(() -> {
                if (closed) return;
                downloading = false; cancellation = null;
                // Cancellation is checked first, so a canceled run reports cancellation whether or
                // not the download threw.
                if (current.canceled) {
                    status = "Download canceled. You can try again.";
                    readyFile = null;
                } else if (downloadFailed) {
                    status = "Download failed. Check your connection and try again.";
                    readyFile = null;
                } else {
                    // A finished download re-queues the offer, so the install dialog can appear
                    // later if it cannot be shown now.
                    readyFile = result; queued = true;
                    status = "Curry TV " + target.versionName
                            + " is downloaded and ready to install.";
                }
                dismiss();
                // When the result is null (canceled or failed), a Retry dialog is shown; otherwise
                // settings show the Install action.
                if (canPresent()) { if (result == null) show("App updates",
                        versionText() + status, "Retry", this::download, "Close", () -> settingsOpen = false);
                else renderSettings(); }
            });
        });
    }

    /**
     * This only sets the flag on the token; the download sees it through the Cancellation object
     * it was given.
     */
    private void cancelDownload() { if (cancellation != null) cancellation.cancel(); }

    /**
     * Blocks installation while a recording runs, asks for install permission if it is missing,
     * then re-checks the file on the executor and re-reads the installed code before launching.
     */
    private void install() {
        if (closed || !foreground || !available() || readyFile == null || verifying) return;
        if (host.isRecordingActive()) {
            queued = true;
            status = "The update is ready. A recording is active; install after it finishes.";
            if (canPresent()) renderSettings(); return;
        }
        // Android 26 and later use a per-app install permission, while older systems use a
        // device-wide setting, so the instructions differ. settings_pending is committed before
        // leaving, so onForeground re-queues the offer on return.
        if (!installer.allowed()) {
            String settingsMessage = android.os.Build.VERSION.SDK_INT >= 26
                    ? "Allow Curry TV to install apps in the Android settings screen. Return to Curry TV and choose Install again."
                    : "On this Fire TV, open Settings → Device or My Fire TV → Developer options → Apps from Unknown Sources and enable installation. Return to Curry TV and choose Install again.";
            show("Allow app installation", settingsMessage, "Open settings", () -> {
                if (closed || !foreground) return;
                if (host.isRecordingActive()) {
                    status = "The update is ready. Wait for the recording to finish.";
                    renderSettings();
                    return;
                }
                prefs.edit().putBoolean("settings_pending", true).commit();
                try { installer.settings(); }
                catch (IOException exception) {
                    prefs.edit().remove("settings_pending").apply();
                    status = "Open device Settings to allow app installation, then return and choose Install.";
                    renderSettings();
                }
            }, "Back", () -> settingsOpen = true);
            return;
        }
        verifying = true; UpdateRelease target = release;
        if (canPresent()) renderSettings();
        executor.execute(() -> {
            File current = null; boolean failed = true; long latest = 0L;
            // The file is obtained again through ready instead of trusting readyFile, and a null
            // result is treated as a failed check.
            try { current = backend.ready(target); latest = backend.installedCode();
                  if (current == null) throw new IOException("Update missing"); failed = false; }
            catch (IOException ignored) {}
            File apk = current; boolean verificationFailed = failed; long installedNow = latest;
            ui.post(() -> {
                if (closed) return; verifying = false;
                if (verificationFailed) {
                    readyFile = null;
                    status = "The downloaded update could not be verified. Download it again.";
                    if (canPresent()) renderSettings(); return;
                }
                // If the installed code already reaches the target, the update was installed some
                // other way, so all update state is cleared.
                if (installedNow >= target.versionCode) {
                    installedCode = installedNow; release = null; readyFile = null;
                    host.onUpdateAvailabilityChanged(false);
                    status = "Curry TV is up to date.";
                    prefs.edit().remove("release").remove("ready_deferred").remove("installer_pending").apply();
                    if (canPresent()) renderSettings();
                    return;
                }
                // Playback or recording may have started during verification, so the update stays
                // queued instead of launching.
                if (!canPresent() || host.isRecordingActive()) {
                    queued = true;
                    status = host.isRecordingActive()
                            ? "The update is ready. Install after the recording finishes."
                            : "The update is downloaded and ready to install.";
                    if (canPresent()) renderSettings(); return;
                }
                // If the permission was revoked during verification, install is called again to
                // show the permission dialog.
                if (!installer.allowed()) {
                    install();
                    return;
                }
                // These flags are committed before the app hands off to the installer.
                // ready_deferred stops the same version from being offered again automatically
                // after return, and onForeground clears installer_pending.
                prefs.edit().putBoolean("installer_pending", true)
                        .putBoolean("ready_deferred", true).commit();
                dismiss();
                try { installer.launch(apk); }
                catch (IOException exception) {
                    prefs.edit().remove("installer_pending").apply();
                    status = "Android installer could not open. The update is still ready.";
                    if (canPresent()) renderSettings();
                }
            });
        });
    }

    /**
     * Each button action is wrapped to clear modal first and to skip the action once the
     * controller is closed.
     */
    private void show(String title, String message, String positive, Runnable onPositive,
                       String negative, Runnable onNegative) {
        if (!canPresent()) return;
        dismiss(); modal = true;
        ui.show(title, message, positive,
                () -> { modal = false; if (onPositive != null && !closed) onPositive.run(); },
                negative, () -> { modal = false; if (onNegative != null && !closed) onNegative.run(); });
    }

    private void dismiss() { ui.dismiss(); modal = false; }

    /**
     * Only the first call has an effect. It stops the timer, any download and the dialog, and
     * pending continuations return early because closed is set.
     */
    @Override public void close() {
        if (closed) return;
        closed = true; foreground = false; cancelScheduledCheck();
        if (cancellation != null) cancellation.cancel();
        dismiss(); if (ownedExecutor != null) ownedExecutor.shutdownNow();
    }
}
