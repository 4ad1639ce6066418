/*
 * Builds and shows a dialog with a scrolling plain-text report on this TV's network, access,
 * catalog, player and recordings, plus buttons to rerun checks, open settings or save the report.
 * show creates the dialog and starts check 0. run samples the player on the calling thread, then
 * on one worker thread optionally verifies access or reloads data and calls collect, posting the
 * text back to the main looper. A run's result is dropped once its request is canceled or the
 * activity is finishing. Dismissing the dialog closes the guard, clears pending main-thread posts
 * and shuts the worker down.
 */
package com.belrotra.currytv.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AtomicFile;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrotra.currytv.auth.ActivationClient;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.recording.SpaceInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Dialog running local network, access, catalog, player and recording checks. */
public final class ConnectionDiagnostics {
    /**
     * When an Actions instance is supplied, the access and refresh buttons call it and dismiss the
     * dialog instead of running operations 1 to 3 inside the dialog.
     */
    public interface Actions {
        void verifyAccess();
        void refreshChannels();
        void refreshGuides();

        /**
         * A null result, the default, leaves the series line out of the report.
         */
        default RuleCounts seriesCounts() { return null; }
    }

    public static final class RuleCounts {
        public final int total;
        public final int enabled;
        public final int paused;
        public final int conflicts;

        /**
         * Negative counts are clamped to zero, so -3 is stored as 0.
         */
        public RuleCounts(int total, int enabled, int paused, int conflicts) {
            this.total = Math.max(0, total);
            this.enabled = Math.max(0, enabled);
            this.paused = Math.max(0, paused);
            this.conflicts = Math.max(0, conflicts);
        }
    }

    private final Activity activity;
    private final CatalogRepository repository;
    private final ActivationClient activation;
    private final RecordingManager recordings;
    private final PlaybackEngine engine;
    private final Actions actions;
    private final TextView output;
    /**
     * Not final because it is assigned after the buttons; their lambdas read it only when clicked,
     * which happens after the dialog exists.
     */
    private AlertDialog dialog;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every run takes a request number from this guard. Results are shown only while
     * guard.canceled(request) is false. A save takes none, so it cancels no queued or running check.
     */
    private final SearchRequestGuard guard = new SearchRequestGuard();
    /**
     * A single thread runs checks and saves one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "connection-checks"));
    /**
     * Text of the last report shown; it stays empty until a run finishes, and save refuses to
     * write while it is empty.
     */
    private String report = "";

    private ConnectionDiagnostics(Activity a, CatalogRepository repo, ActivationClient act,
                                  RecordingManager rec, PlaybackEngine eng, Actions actions) {
        this.activity = a;
        this.repository = repo;
        this.activation = act;
        this.recordings = rec;
        this.engine = eng;
        this.actions = actions;
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 12, 24, 12);
        ScrollView scroll = new ScrollView(a);
        output = new TextView(a);
        output.setTextIsSelectable(true);
        output.setText("Checking this TV…");
        scroll.addView(output);
        // The scroll area is 290 dp tall, converted to pixels with the display density; at density
        // 2.0 that is 580 px.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(a.getResources().getDisplayMetrics().density * 290)));
        // Operation codes used by run: 0 is the plain check, 1 verifies access, 2 refreshes source
        // channels, 3 refreshes program guides.
        add(root, "Check again", () -> run(0));
        add(root, "Verify access", () -> {
            if (this.actions != null) { this.actions.verifyAccess(); dialog.dismiss(); }
            else run(1);
        });
        add(root, "Refresh source channels", () -> {
            if (this.actions != null) { this.actions.refreshChannels(); dialog.dismiss(); }
            else run(2);
        });
        add(root, "Refresh program guides", () -> {
            if (this.actions != null) { this.actions.refreshGuides(); dialog.dismiss(); }
            else run(3);
        });
        add(root, "Open TV network settings", () -> {
            // If the Wi-Fi settings screen cannot be opened, general Settings is tried; if that
            // also fails, the hint is written into the report area.
            try { a.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
            catch (ActivityNotFoundException ignored) {
                try { a.startActivity(new Intent(Settings.ACTION_SETTINGS)); }
                catch (ActivityNotFoundException secondIgnored) {
                    output.setText("TV settings could not be opened. Use the remote Home button to open Settings.");
                }
            }
        });
        add(root, "Save private local report", this::save);
        dialog = new AlertDialog.Builder(a).setTitle("Connection checks").setView(root)
                .setNegativeButton("Close", null).create();
        final DialogLifecycle lifecycle = new DialogLifecycle(a, dialog);
        // Everything started by this dialog is stopped here, so no posted result can reach a
        // closed dialog.
        dialog.setOnDismissListener(d -> {
            lifecycle.close(); guard.close(); main.removeCallbacksAndMessages(null); worker.shutdownNow();
        });
    }

    public static AlertDialog show(Activity a, CatalogRepository repo, ActivationClient act,
                                   RecordingManager rec, PlaybackEngine eng) {
        return show(a, repo, act, rec, eng, null);
    }

    public static AlertDialog show(Activity a, CatalogRepository repo, ActivationClient act,
                                   RecordingManager rec, PlaybackEngine eng, Actions actions) {
        ConnectionDiagnostics d = new ConnectionDiagnostics(a, repo, act, rec, eng, actions);
        // The dialog is shown before run so the "Checking" text is visible while the worker runs.
        d.dialog.show(); d.run(0); return d.dialog;
    }

    private void add(LinearLayout root, String label, Runnable action) {
        Button b = new Button(activity); b.setText(label); root.addView(b);
        b.setOnClickListener(v -> action.run());
    }

    private void run(int operation) {
        final long request = guard.next();
        // Operations other than 1 to 3 show the generic checking text.
        output.setText(operation == 1 ? "Verifying access…"
                : operation == 2 ? "Refreshing source channels…"
                : operation == 3 ? "Refreshing program guides…" : "Checking this TV…");
        PlaybackEngine.Diagnostics engineState = null;
        // The player state is sampled here on the calling thread before work is handed off; a
        // missing engine or a RuntimeException leaves it null, and the report then says "status
        // unavailable".
        try { if (engine != null) engineState = engine.diagnostics(); }
        catch (RuntimeException ignored) {}
        final PlaybackEngine.Diagnostics playback = engineState;
        worker.execute(() -> {
            try {
                // Only operation 1 with an activation client contacts the access service; in every
                // other case access stays null, and collect reports the cached access state
                // instead.
                ActivationClient.Result access = operation == 1 && activation != null
                        ? activation.check() : null;
                // Cancellation is checked between steps so a newer run or a dismissal skips the
                // remaining work.
                if (guard.canceled(request)) return;
                if (operation == 2) repository.load(true);
                if (operation == 3) repository.loadPlaylistGuide(true);
                if (guard.canceled(request)) return;
                final String built = collect(playback, access);
                main.post(() -> {
                    // The request is checked again on the main thread, because a newer run or a
                    // dismissal can happen after the worker posts.
                    if (guard.canceled(request) || activity.isFinishing()
                            || activity.isDestroyed()) return;
                    report = built; output.setText(built);
                });
            } catch (RuntimeException ignored) {
                main.post(() -> {
                    if (!guard.canceled(request)) output.setText(
                            "Checks could not finish. Close and retry. No outage cause has been inferred.");
                });
            }
        });
    }

    /**
     * Runs on the worker thread and only reads state; the sections follow a fixed order: app,
     * network, access, catalog, per-source counts, player, recordings, series rules, closing
     * notes.
     */
    private String collect(PlaybackEngine.Diagnostics playback, ActivationClient.Result access) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("Local connection report · ")
                .append(DateFormat.getDateTimeInstance().format(new Date(now))).append('\n');
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            // The version is printed only if it is 1 to 24 digits and dots, so "2.4.1" appears
            // while "2.4.1-beta" becomes "unreported"; any failure skips the whole line.
            sb.append("App ").append(info.versionName != null
                    && info.versionName.matches("[0-9.]{1,24}") ? info.versionName : "unreported")
                    .append(" · Android API ").append(Build.VERSION.SDK_INT).append('\n');
        } catch (Exception ignored) {}
        // known stays false when there is no connectivity service or reading it throws
        // SecurityException; connected means the active network reported capabilities.
        boolean connected = false, validated = false, known = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network n = cm.getActiveNetwork();
                NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
                connected = caps != null;
                validated = connected && caps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                known = true;
            }
        } catch (SecurityException ignored) {}
        sb.append('\n').append(DiagnosisPolicy.network(connected, validated, known)).append(".\n");
        if (access != null) sb.append("Access check: ").append(access(access)).append('\n');
        else sb.append("Access: ").append(activation != null && activation.isCachedActive()
                ? "recently verified on this TV" : "not currently verified; use Verify access")
                .append('\n');
        long expires = activation == null ? 0 : activation.getExpiresAt();
        // Expiration is in epoch seconds; the upper bound keeps the millisecond conversion from overflowing
        if (expires > 0 && expires < Long.MAX_VALUE / 1000L) {
            sb.append("Saved access expiration: ").append(DateFormat.getDateTimeInstance().format(
                    new Date(expires * 1000L))).append('\n');
        }
        CatalogRepository.Snapshot s = repository.cached();
        sb.append("\nCatalog: ").append(DiagnosisPolicy.status(s.catalogStatus))
                .append(" · ").append(s.channels.size())
                .append(" physical feeds\nLast source refresh attempt: ")
                .append(age(s.fetchedAtMs, now));
        sb.append("\nCurated guide: ").append(DiagnosisPolicy.status(s.guideStatus))
                .append(" · generated ").append(age(s.generatedAtMs, now));
        // Per source: channels, channels with guide data, total airings
        Map<String, int[]> by = new LinkedHashMap<>();
        // Only these three sources are counted; channels from any other source are skipped because
        // their map lookup returns null.
        for (String source : Arrays.asList("curry", "p", "px")) by.put(source, new int[3]);
        for (Channel c : s.channels) {
            int[] v = by.get(c.source); if (v == null) continue; v[0]++;
            List<Program> items = s.programsFor(c.id);
            // A channel with five programs adds 1 to the guided count and 5 to airings; a channel
            // with no programs adds only to the channel count.
            if (!items.isEmpty()) v[1]++; v[2] += items.size();
        }
        for (String source : Arrays.asList("curry", "p", "px")) {
            int[] v = by.get(source);
            sb.append('\n').append(source.toUpperCase(Locale.ROOT)).append(": ")
                    .append(v[0]).append(" channels · ").append(v[1])
                    .append(" with guides · ").append(v[2]).append(" airings");
            // Sources other than "curry" also get playlist and guide status lines, plus their
            // cache ages.
            if (!"curry".equals(source)) {
                sb.append("\n  Channels: ").append(DiagnosisPolicy.status(
                        repository.playlistStatus(source))).append(" · cache ")
                        .append(cacheAge("playlist-" + source + ".m3u", now));
                sb.append("\n  Guide: ").append(guideStatus(source)).append(" · cache ")
                        .append(guideAge(source, now));
            }
        }
        sb.append("\n\nCurrent player: ");
        if (playback == null) {
            sb.append("status unavailable");
        } else {
            // A nonzero error code is reported even when the player also says it is playing.
            sb.append(playback.errorCode != 0 ? "this feed reported an error"
                    : playback.isPlaying ? "playing"
                    : "not advancing at this sample; may be paused or buffering");
            // Frame counts and video size are clamped at zero, so negative values print as 0.
            sb.append("\nRendered frames: ").append(Math.max(0, playback.renderedFrames))
                    .append(" · dropped: ").append(Math.max(0, playback.droppedFrames));
            sb.append("\nVideo: ").append(Math.max(0, playback.videoWidth)).append('×')
                    .append(Math.max(0, playback.videoHeight)).append(" · audio ")
                    .append(playback.audioEnabled ? "enabled" : "off");
            sb.append("\nDecoder: ").append(DiagnosisPolicy.decoder(playback.decoderName))
                    .append(" · error code ").append(playback.errorCode);
        }
        sb.append("\nFrame totals describe this player session; use Check again to compare progress. No extra stream was opened.\n");
        if (recordings != null) {
            // The argument is one hour in milliseconds; space.enough is reported as whether that
            // hour fits.
            SpaceInfo space = recordings.space(3_600_000L);
            int scheduled = 0, active = 0, failed = 0, overlaps = 0; long lastEnd = Long.MIN_VALUE;
            List<long[]> intervals = new ArrayList<>();
            for (Recording r : recordings.list()) { if ("scheduled".equals(r.status)) scheduled++;
                if ("recording".equals(r.status)) active++;
                if ("failed".equals(r.status) || "interrupted".equals(r.status)) failed++;
                // Both scheduled and in-progress captures count toward overlaps; failed,
                // interrupted and other statuses do not.
                if ("scheduled".equals(r.status) || "recording".equals(r.status)) intervals.add(new long[]{r.startMs, r.endMs});
            }
            // Sorted by start; an interval starting before the latest end so far overlaps
            intervals.sort(Comparator.comparingLong(a -> a[0]));
            // Each interval that starts before the latest end seen so far adds one. For [0,10],
            // [5,8], [9,12] the count is 2: [5,8] starts before 10, and so does [9,12], since the
            // end stays 10. An interval starting exactly at the previous end is not counted.
            for (long[] interval : intervals) { if (interval[0] < lastEnd) overlaps++;
                lastEnd = Math.max(lastEnd, interval[1]); }
            File storage = recordings.storageDirectory();
            // Storage counts as available only if the directory is non-null, exists and is
            // writable.
            boolean storageReady = storage != null && storage.exists() && storage.canWrite();
            sb.append("\nRecording storage: ").append(storageReady ? "available" : "missing or not writable");
            String preferredStorage = activity.getSharedPreferences("recording-storage", Context.MODE_PRIVATE)
                    .getString("selected", "");
            // An empty preference means no storage was chosen, so no warning is added.
            if (!preferredStorage.isEmpty()) {
                File selected = new File(preferredStorage);
                if (!selected.isDirectory() || !selected.canWrite())
                    sb.append("\nSelected recording storage is disconnected or not writable; the recorder currently uses its available fallback.");
            }
            sb.append("\nPotential overlapping captures: ").append(overlaps);
            sb.append("\nFree: ").append(mib(space.freeBytes)).append(" MiB · safety reserve ")
                    .append(mib(space.reserveBytes)).append(" MiB · pending reservations ")
                    .append(mib(space.reservedBytes)).append(" MiB\nSafe capacity: ");
            sb.append(mib(space.usableBytes)).append(" MiB · one hour at recorder estimate: ")
                    .append(space.enough ? "fits" : "does not fit");
            sb.append("\nPending captures: ").append(scheduled).append(" · active: ").append(active)
                    .append(" · failed/interrupted: ").append(failed);
            sb.append("\nRecording conflicts depend on the requested airing; open Recordings to review schedules and series. No recordings were deleted.");
        }
        // Series counts come only from the Actions callback; without one, or when it returns null,
        // the line is omitted.
        ConnectionDiagnostics.RuleCounts series = actions == null ? null : actions.seriesCounts();
        if (series != null) sb.append("\nSeries rules for the current authorized profile: ").append(series.total)
                .append(" · enabled ").append(series.enabled).append(" · paused ").append(series.paused)
                .append(" · conflicts ").append(series.conflicts);
        sb.append("\n\nNetwork validation, Help access and individual feeds are separate checks. Buffering alone does not identify an ISP, provider, DNS or TLS outage.\n"
                + "This report excludes channel titles, URLs, credentials, activation codes, account/device identifiers and Wi-Fi names. It stays in app-private storage unless you choose to copy its text.");
        return sb.toString();
    }

    /**
     * The method is looked up by name at run time; if it is missing, throws, or returns something
     * other than a String, the result is "unconfirmed".
     */
    private String guideStatus(String source) {
        try {
            Object value = repository.getClass()
                    .getMethod("playlistGuideStatus", String.class).invoke(repository, source);
            String text = value instanceof String ? (String) value : null;
            return DiagnosisPolicy.status(text);
        } catch (Exception ignored) { return "unconfirmed"; }
    }

    /**
     * The file starts with an int marker (v1 or v2 layout) followed by a long timestamp. As in
     * PlaylistGuideRepository, the v2 file is read when it or its backup exists, else the v1 file.
     * A missing file, a short file or a different marker yields "age unavailable".
     */
    private String guideAge(String source, long now) {
        // The v2 name is also chosen when only its ".bak" file exists, because AtomicFile can read
        // from that backup.
        File directory = new File(activity.getFilesDir(), "curry-metadata");
        File file = new File(directory, "playlist-guide-" + source + "-v2.bin");
        if (!file.isFile() && !new File(file.getPath() + ".bak").isFile())
            file = new File(directory, "playlist-guide-" + source + "-v1.bin");
        try (DataInputStream in = new DataInputStream(
                new AtomicFile(file).openRead())) {
            // A missing file, or one too short to hold the int, throws an IOException, which
            // yields "age unavailable"; readLong is reached only after an accepted marker.
            int marker = in.readInt();
            return marker == 0x43504731 || marker == 0x43504732 ? age(in.readLong(), now) : "age unavailable";
        } catch (IOException ignored) { return "age unavailable"; }
    }

    /**
     * The cache age is the file's last-modified time, not any timestamp stored inside the file.
     */
    private String cacheAge(String name, long now) {
        File f = new File(new File(activity.getFilesDir(), "curry-metadata"), name);
        return !f.isFile() ? "not present" : age(f.lastModified(), now);
    }

    /**
     * Timestamps more than a minute ahead of now are flagged; up to a minute ahead clamps to zero
     * and reads as "less than a minute ago". Units truncate: 150 minutes gives "2 hours ago", 3000
     * minutes gives "2 days ago".
     */
    private static String age(long then, long now) {
        if (then <= 0) return "age unavailable";
        if (then > now + 60_000L) return "TV clock differs from timestamp";
        long minutes = Math.max(0, now - then) / 60_000L;
        if (minutes < 1) return "less than a minute ago";
        if (minutes < 60) return minutes + " minutes ago";
        if (minutes < 24 * 60) return (minutes / 60) + " hours ago";
        return (minutes / (24 * 60)) + " days ago";
    }

    /**
     * Whole MiB, rounded down, with negatives shown as 0; 1,572,864 bytes gives 1.
     */
    private static long mib(long bytes) { return Math.max(0, bytes) / (1024L * 1024L); }


    /**
     * A passing result wins over any reason; a null reason gives "unconfirmed", and reasons not
     * listed here get the generic Help message.
     */
    private static String access(ActivationClient.Result r) {
        if (r.ok) return "verified";
        if (r.reason == null) return "unconfirmed";
        switch (r.reason) {
            case NETWORK: return "activation service could not be reached; TV network and feed status are separate";
            case SERVICE_UNAVAILABLE: return "activation service unavailable; retry Verify access";
            case NO_HELP_ACTIVATION: return "Help activation required; open Help";
            case HELP_UPDATE_REQUIRED: return "matching Help update required";
            case INACTIVE: return "access is inactive or expired; open Help";
            case RATE_LIMITED: return "verification temporarily limited; retry later";
            case DEVICE_MISMATCH: return "Help access could not be matched to this TV; open Help";
            case INVALID_CODE: return "Help code not accepted; open Help";
            default: return "access not verified; use the normal Help access flow";
        }
    }

    private void save() {
        // The report is captured when the button is pressed, so a later run cannot change what
        // this save writes.
        final String content = report;
        if (content.isEmpty()) { output.setText("Run the checks before saving a report."); return; }
        // Saving is queued on the same worker, so it waits behind any check already queued or
        // running.
        worker.execute(() -> {
            boolean saved = false;
            // MODE_PRIVATE without append replaces any earlier report of the same name.
            try (FileOutputStream out = activity.openFileOutput("connection-report.txt",
                    Context.MODE_PRIVATE)) {
                out.write(content.getBytes(StandardCharsets.UTF_8)); saved = true;
            } catch (IOException ignored) {}
            final boolean result = saved;
            // The notice is shown only while the dialog is open and the saved report is still the
            // one on screen.
            main.post(() -> { if (dialog.isShowing() && report == content) output.setText(content + "\n\n"
                    + (result ? "Private local report saved. Select text to copy if you need to share it."
                    : "Local report could not be saved. Select text to copy.")); });
        });
    }
}
