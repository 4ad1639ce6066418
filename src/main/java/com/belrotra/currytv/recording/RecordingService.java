/*
 * Runs scheduled recordings as a started foreground service, admitting one capture at a time.
 * onStartCommand checks the recordingId extra, handles stop requests through RecordingManager,
 * promotes the service to foreground, and claims the activeId slot under the service lock before
 * handing the work to a single-thread executor. capture checks activation, claims the recording,
 * opens a ChannelLease, holds a time-bounded partial wake lock and runs RecordingCapture with a
 * guard that polls for a stop request, service shutdown or lost activation. Each capture path ends
 * in the finally block, which releases the lease and wake lock, clears activeId and stops the
 * service.
 */
package com.belrotra.currytv.recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.belrotra.currytv.auth.ActivationClient;
import com.belrotra.currytv.playback.ChannelLease;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Foreground service that captures one recording at a time on a single worker thread.
public final class RecordingService extends Service {
    public static final String ACTION_STOP = "com.belrotra.currytv.STOP_RECORDING";
    private static final String CHANNEL = "curry-recordings";
    private static final int NOTIFICATION = 401;
    /**
     * Captures run here, off the main thread; the activeId check in onStartCommand admits only one
     * capture at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private RecordingManager manager;
    /**
     * Null means idle. It is written under the service monitor, but the stop branch and onDestroy
     * read it without the lock.
     */
    private volatile String activeId;
    /**
     * Set only by onDestroy; the worker's guard reads it to end the capture, and it is checked
     * again afterwards to mark the result incomplete.
     */
    private volatile boolean shuttingDown;
    private PowerManager.WakeLock wakeLock;

    @Override public void onCreate() {
        super.onCreate();
        manager = new RecordingManager(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Curry TV recordings", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Recording progress, storage stops, and scheduled recording results");
            NotificationManager system = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (system != null) system.createNotificationChannel(channel);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String id = intent == null ? null : intent.getStringExtra("recordingId");
        // The id must be exactly 36 hex digits or hyphens. Bad commands stop the service only when
        // nothing is active, so a stray intent cannot end a running capture.
        if (id == null || !id.matches("[a-fA-F0-9-]{36}")) {
            if (activeId == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(intent.getAction())) {
            boolean sharedOccurrence = false;
            // The whole list is scanned with no early exit; a match with more than one reference
            // turns the stop request into a no-op.
            for (Recording existing : manager.list()) if (existing.id.equals(id) && existing.references.size() > 1) sharedOccurrence = true;
            if (sharedOccurrence) return START_NOT_STICKY; // Other schedules still reference this recording.
            manager.stop(id);
            // When a capture is running, the service is not stopped here; the guard sees
            // manager.stopped(id), and the capture's finally block stops the service.
            if (activeId == null) stopSelf();
            return START_NOT_STICKY;
        }
        // Promote to foreground on every start command, including repeated ones.
        startForeground(NOTIFICATION, notification("Preparing recording", "Checking activation and safe storage…", id, true));
        // Checking and setting under one lock keeps two start commands from both claiming the
        // slot; the finally block in capture clears it under the same monitor.
        synchronized (this) {
            if (activeId != null) {
                // A repeated start for the active recording is ignored; a different recording fails.
                if (!activeId.equals(id)) manager.failStart(id, "Another recording is already running. Only one recording can run at a time.");
                return START_NOT_STICKY;
            }
            activeId = id;
        }
        worker.execute(() -> capture(id));
        return START_NOT_STICKY;
    }

    private void capture(String id) {
        ChannelLease lease = null;
        Recording recording = null;
        try {
            ActivationClient activation = new ActivationClient(this);
            // On failure, the recording is never claimed: the manager records the failure and a
            // result notification is posted.
            ActivationClient.Result active = activation.check();
            if (!active.ok) {
                manager.failStart(id, "Recording could not start: " + active.message);
                resultNotification("Recording did not start", active.message);
                return;
            }
            // A null claim means the recording cannot be started; statusReason then supplies its
            // stored reason, or a generic message if it is gone.
            recording = manager.claim(id);
            if (recording == null) {
                resultNotification("Recording did not start", statusReason(id));
                return;
            }
            lease = new ChannelLease(false);
            lease.start(recording.channelId);
            // Channel 9 must report ready before capture starts.
            if (recording.channelId == 9 && !lease.awaitReady(8_000)) {
                throw new IllegalStateException("This channel could not be woken for recording. Retry the recording.");
            }
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CurryTV:Recording");
                // The timeout is the time left until the end plus one minute, clamped to 1
                // minute–25 hours. If the end is 30 min away, that is 1,860,000 ms; an end already
                // passed gives 60,000 ms; an end 30 h away gives 25 h.
                long remaining = recording.endMs - System.currentTimeMillis() + 60_000L;
                wakeLock.acquire(Math.min(25L * 60 * 60 * 1000, Math.max(60_000L, remaining)));
            }
            update("Recording in progress", "Recording live. Keep this device powered and connected to the internet.", id);
            final ChannelLease recordingLease = lease;
            // One-element arrays let the anonymous guard update state held in effectively final
            // locals.
            final long[] lastUpdate = new long[1];
            final String[] activationFailure = new String[1];
            RecordingCapture.Guard guard = new RecordingCapture.Guard() {
                public boolean stopped() {
                    // Once activationFailure is set, the guard keeps returning true without
                    // calling check again.
                    if (shuttingDown || manager.stopped(id) || activationFailure[0] != null) return true;
                    // Re-check activation only when the cached state is no longer active.
                    if (!activation.isCachedActive()) {
                        ActivationClient.Result status = activation.check();
                        if (!status.ok) {
                            activationFailure[0] = "Recording stopped: " + status.message + " Any playable portion has been saved.";
                            return true;
                        }
                    }
                    return false;
                }
                public void beforeWrite(long projectedBytes) throws Exception {
                    // Stopping is tested before the manager's write check, so a stopped capture
                    // throws instead of writing.
                    if (stopped()) throw new IOException("Recording stopped before the next disk write");
                    manager.checkWrite(id, projectedBytes);
                }
                public void progress(long bytes, long durationMs, long bitrate) {
                    recordingLease.markPlaying();
                    manager.progress(id, bytes, durationMs, bitrate);
                    // Updates are throttled to one every 5 s of elapsedRealtime; because
                    // lastUpdate starts at 0, the first progress call normally posts.
                    if (SystemClock.elapsedRealtime() - lastUpdate[0] > 5_000) {
                        lastUpdate[0] = SystemClock.elapsedRealtime();
                        // Minutes use integer division, so 125,000 ms shows as 2 min.
                        update("Recording in progress", "Saved " + StoragePolicy.formatBytes(bytes) + " • " + durationMs / 60_000 + " min. Keep the TV device powered and online.", id);
                    }
                }
            };
            RecordingCapture capture = new RecordingCapture(URI.create(recording.streamUrl), new File(recording.path), guard);
            RecordingCapture.Result result = capture.run(recording.endMs);
            if (shuttingDown) { result.complete = false; result.reason = "Recording interrupted when the service stopped. Any playable portion has been saved."; }
            // This is applied after the shutdown override, so an activation failure's reason wins
            // when both hold.
            if (activationFailure[0] != null) { result.complete = false; result.reason = activationFailure[0]; }
            manager.finish(id, result);
            // The title is chosen as follows: a complete result is saved, an incomplete result
            // with segments is partial, and anything else did not finish.
            resultNotification(result.complete ? "Recording saved" : (result.segments > 0 ? "Partial recording saved" : "Recording did not finish"), result.reason);
        } catch (Exception ex) {
            // Before the claim, the failure is recorded as a failed start; after it, a synthetic
            // result is finished, with segments set to 1 only if index.m3u8 exists under the
            // recording path.
            if (recording == null) manager.failStart(id, "Recording could not start. Check activation, network, and device storage.");
            else {
                RecordingCapture.Result interrupted = new RecordingCapture.Result();
                interrupted.reason = "Recording interrupted. Any playable portion has been saved. Check network and storage.";
                interrupted.segments = new File(recording.path, "index.m3u8").isFile() ? 1 : 0;
                manager.finish(id, interrupted);
            }
            resultNotification("Recording interrupted", "Check activation, network, and storage. Any playable portion has been saved.");
        } finally {
            if (lease != null) lease.release();
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
            synchronized (this) { activeId = null; }
            // This removes the ongoing progress notification. The result notification uses id
            // NOTIFICATION + 1, so it stays visible.
            stopForeground(true);
            stopSelf();
        }
    }

    private String statusReason(String id) {
        for (Recording recording : manager.list()) if (recording.id.equals(id)) return recording.reason;
        return "This recording is no longer scheduled.";
    }

    private void update(String title, String text, String id) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION, notification(title, text, id, true));
    }

    private void resultNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION + 1, notification(title, text, null, false));
    }

    private Notification notification(String title, String text, String id, boolean ongoing) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOngoing(ongoing).setOnlyAlertOnce(true);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping opens the app's launch activity; no content intent is set if the package has no
        // launcher entry.
        if (open != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    @Override public void onDestroy() {
        shuttingDown = true;
        // Stops the active recording in the manager. shutdown lets the running capture finish but
        // takes no new tasks, and the guard sees shuttingDown.
        if (activeId != null) manager.stop(activeId);
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
