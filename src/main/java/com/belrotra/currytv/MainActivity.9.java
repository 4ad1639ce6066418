package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.ProfileUi;
import com.belrotra.currytv.features.UiActionScope;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.playback.PlaybackFormat;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.recording.SpaceInfo;
import com.belrotra.currytv.recording.StoragePolicy;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.updates.UpdateController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class MainActivity extends Activity {
    private CatalogRepository catalog;
    private ProfileUi profileUi;
    private ProfileStore profiles;
    private RecordingManager recorder;
    private Channel selectedChannel;
    private TextView recordingSpace;
    private PlaybackEngine engine;
    private NavigationState navigation;
    private UpdateController updates;
    private SpaceInfo space;
    private Channel currentChannel;
    private String currentRecordingId;
    private String currentRecordingTitle;
    private boolean recordRefreshBusy;
    private final Map<String, TextView> recordingLabels = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Up to three background tasks can run at once, so each re-checks profile state before acting.
     * Results are posted back to the main thread.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private final AtomicLong liveBufferBudget = new AtomicLong();
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    private List<Recording> recordings = Collections.emptyList();
    // Snapshot of id/status/protection/danger per recording, used to skip needless re-renders.
    private String librarySignature = "";
    private volatile boolean destroyed;
    /**
     * Volatile so worker threads see the latest request number. It is only incremented on the main
     * thread.
     */
    private volatile int playbackRequest;
    private void channelActions(Channel c) {
        // Without access, the menu reopens itself once access is granted.
        if (!canSeePrograms(c)) {
            ensureChannelAccess(c, () -> channelActions(c));
            return;
        }
        selectedChannel = c;
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        labels.add("Watch " + c.name); a.add(() -> watch(c));
        labels.add(favorites.contains(c.id) ? "Remove favorite" : "Add favorite"); a.add(() -> { toggleFavorite(c); render(); });
        labels.add("Record now"); a.add(() -> recordNow(c));
        Program p = catalog.now(c.id, System.currentTimeMillis());
        if (p != null) { labels.add("Current program details"); a.add(() -> programDetails(c, p)); }
        labels.add("Upcoming programs / schedule"); a.add(() -> channelPrograms(c));
        labels.add("Rename, hide or reorder channels"); a.add(() -> profileUi.showChannels());
        // Alternate feeds appear only when a profile store exists and it finds backup candidates
        // among the cached channels.
        if (profiles != null && !profiles.backupCandidates(c, catalog.cached().channels).isEmpty()) {
            labels.add("Alternate feeds"); a.add(() -> showAlternateFeeds(c));
        }
        choose(c.name, c.category + (c.city.isEmpty() ? "" : " · " + c.city)
                + (c.backupGuide ? "\nBackup feed uses the network guide; programming can differ." : ""), labels, a);
    }
    private void channelPrograms(Channel c) {
        if (!ensureChannelAccess(c, () -> channelPrograms(c))) return;
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        for (Program p : catalog.programsFor(c.id)) {
            // Programs already in progress are still listed; only ones that have ended are
            // dropped.
            if (p.endMs > System.currentTimeMillis()) {
                labels.add(fullTime(p.startMs) + "  " + p.title); actions.add(() -> programDetails(c, p));
            }
        }
        if (labels.isEmpty()) { toast("No upcoming listings are supplied for this channel. Use Record now with a duration."); return; }
        choose(c.name + " · upcoming", "Times use your TV's timezone.", labels, actions);
    }
    private void recordNow(Channel c) {
        if (!PlaybackFormat.canRecord(c.source, c.streamUrl)) {
            notice("Recording unavailable", "This stream supports live viewing. Recording is available on HLS channels.");
            return;
        }
        if (!liveAccess()) { denyActivation("Verify Help access to start or schedule new recordings. Saved recordings remain available."); return; }
        long start = System.currentTimeMillis();
        Program current = catalog.now(c.id, start);
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        if (current != null) {
            labels.add("Until this program ends · " + time(current.endMs));
            // Recording runs from the tap until the program's scheduled end. confirmRecording
            // rejects it if that end has already passed.
            a.add(() -> confirmRecording(c, current.title, System.currentTimeMillis(), current.endMs));
        }
        for (int minutes : new int[]{30, 60, 90, 120, 180}) {
            labels.add(minutes + " minutes");
            // The start is taken when the option is chosen, not when the menu was built. 180
            // minutes gives s + 10,800,000 ms.
            a.add(() -> { long s = System.currentTimeMillis(); confirmRecording(c, c.name + " · " + fullTime(s), s, s + minutes * 60_000L); });
        }
        labels.add("Custom duration"); a.add(() -> customRecording(c));
        choose("Record " + c.name, "Recordings save from the moment capture starts. Live pause is not a saved recording. The TV must stay powered and connected.", labels, a);
    }
    private void customRecording(Channel c) {
        EditText minutes = edit("Minutes (1–1440)", "60", InputType.TYPE_CLASS_NUMBER);
        showDialog(new AlertDialog.Builder(this).setTitle("Recording duration").setView(minutes)
                .setNegativeButton("Cancel", null).setPositiveButton("Check space", (d, w) -> {
                    try {
                        int m = Integer.parseInt(minutes.getText().toString().trim());
                        // Parse errors and out-of-range values fall into the same catch and the
                        // same message. 1440 minutes is 24 h, or 86,400,000 ms.
                        if (m < 1 || m > 1440) throw new IllegalArgumentException();
                        // 60_000L forces long arithmetic. For example, 90 minutes gives s +
                        // 5,400,000 ms.
                        long s = System.currentTimeMillis(); confirmRecording(c, c.name + " · " + fullTime(s), s, s + m * 60_000L);
                    } catch (Exception e) { toast("Enter a duration from 1 to 1440 minutes."); }
                }).create());
    }
    private void confirmRecording(Channel c, String title, long start, long end) {
        // Called from earlier dialogs, so the channel and its source may no longer be valid by
        // now.
        if (c == null || !discoverySources().contains(c.source)) {
            toast("This channel source is no longer available.");
            return;
        }
        if (!ensureChannelAccess(c, () -> confirmRecording(c, title, start, end))) return;
        if (!PlaybackFormat.canRecord(c.source, c.streamUrl)) {
            notice("Recording unavailable", "This stream supports live viewing. Recording is available on HLS channels.");
            return;
        }
        if (!liveAccess()) { denyActivation("Verify Help access before starting a new recording."); return; }
        // A program that started in the past is recorded from now. The space estimate and the
        // confirmation use this clipped start.
        long safeStart = Math.max(System.currentTimeMillis(), start);
        if (end <= safeStart) { toast("This program has already ended."); return; }
        toast("Checking recording space…");
        UiActionScope scope = captureUiScope(false);
        workers.execute(() -> {
            try {
                SpaceInfo info = recorder.space(end - safeStart);
                main.post(() -> {
                    // Scope, profile permission and live access may have changed while the space
                    // check ran, so they are checked again before the dialog opens.
                    if (!validUiScope(scope) || !profiles.allowed(c)) return;
                    if (!liveAccess()) return;
                    showRecordingConfirmation(c, title, safeStart, end, info);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (validUiScope(scope)) toast("Storage could not be checked. Choose another location in Settings and retry.");
                });
            }
        });
    }
    private void showRecordingConfirmation(final Channel c, String title, long start, long end, SpaceInfo info) {
        LinearLayout c2 = dialogColumn();
        c2.addView(text(c.name + "\n" + fullTime(start) + " – " + fullTime(end) + "\n"
                + duration(end - start), 17, 0xfff4f8ff));
        c2.addView(text(spaceDescription(info, true), 16, info.enough ? 0xffb7cce2 : 0xffffb3a7));
        c2.addView(text("Estimates include 25% headroom. Actual size depends on the stream. "
                + "Scheduled jobs reserve estimated space. Capture stops safely before the protected storage reserve is reached.", 14, 0xffb7cce2));
        CheckBox protect = new CheckBox(this);
        protect.setText("Protect this recording from automatic cleanup");
        protect.setTextColor(0xfff4f8ff); protect.setTextSize(16); protect.setMinHeight(dp(48));
        c2.addView(protect);
        c2.addView(text("Danger Zone: finished, unprotected recordings become eligible after 7 days, or immediately when you move them there. "
                + "Eligible files may be removed oldest first when space is needed. Protected and currently playing files are kept. "
                + "You can protect files any time in Recordings.", 14, 0xffb7cce2));
        c2.addView(text("Only one recording runs at a time; overlapping schedules are rejected. Keep the TV powered and connected. "
                + "Recording continues when you leave the app; unplugging or force-stopping can interrupt it. "
                + "Uninstalling Curry TV removes its app-private recordings. A channel/provider may limit simultaneous connections.", 14, 0xffb7cce2));
        // The dialog is built before its buttons so their actions can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(info.enough ? "Confirm recording" : "Storage warning")
                .setView(wrap(c2)).setNegativeButton("Cancel", null).create();
        // A start more than 60 s (60,000 ms) ahead counts as a schedule. The same threshold picks
        // the toast in saveRecording.
        if (info.enough) c2.addView(button(start > System.currentTimeMillis() + 60_000L ? "Schedule recording" : "Start recording",
                "record-confirm", () -> { dialog.dismiss(); saveRecording(c, title, start, end, protect.isChecked()); }));
        else if (info.eligibleBytes > 0) c2.addView(button("Review Danger Zone", "record-review-cleanup", () -> {
            dialog.dismiss(); navigate(NavigationState.Page.RECORDINGS); showDangerZone();
        }));
        if (!info.enough) c2.addView(button("Choose recording storage", "record-choose-storage", () -> {
            dialog.dismiss(); chooseStorage();
        }));
        showDialog(dialog);
    }
    private void saveRecording(Channel c, String title, long start, long end, boolean protect) {
        if (!ensureChannelAccess(c, () -> saveRecording(c, title, start, end, protect))) return;
        if (!liveAccess()) {
            denyActivation("Verify Help access before starting a new recording.");
            return;
        }
        String profile = profiles.activeId();
        long revision = profiles.revision();
        workers.execute(() -> {
            try {
                // A profile switch or revision bump between the tap and this worker run drops the
                // request silently.
                if (!profile.equals(profiles.activeId()) || revision != profiles.revision() || !profiles.allowed(c)) return;
                Program program = recordingProgram(c, title, start, end);
                recorder.scheduleFor(c, program, profile, protect);
                main.post(() -> {
                    if (!destroyed) {
                        toast(start > System.currentTimeMillis() + 60_000L ? "Recording scheduled" : "Recording started");
                        refreshRecordings(true);
                    }
                });
            } catch (Exception e) {
                String safe = customerError(e, "Recording could not start. Check available space and try again.");
                main.post(() -> notice("Recording was not scheduled", safe));
            }
        });
    }
    private void refreshRecordings(boolean render) {
        // A refresh asked for while another is in flight is dropped, not queued. The flag is
        // cleared on the main thread on both the success and failure paths.
        if (destroyed || recorder == null || recordRefreshBusy) return;
        recordRefreshBusy = true;
        workers.execute(() -> {
            // With no profile store, the library is read for "household" at revision 0, and the
            // profile-change check after loading is skipped.
            final String profile = profiles == null ? "household" : profiles.activeId();
            final long revision = profiles == null ? 0L : profiles.revision();
            List<Recording> next;SpaceInfo nextSpace;
            // space(0) asks for no extra bytes and serves as a plain snapshot of current storage.
            try { next = recorder.libraryFor(profile, false); nextSpace = recorder.space(0); }
            catch (Exception e) { main.post(() -> { recordRefreshBusy = false; if (render) toast("Recording storage could not be read."); }); return; }
            main.post(() -> {
                recordRefreshBusy = false;
                if (destroyed) return;
                // The active profile changed while loading: reload for the new one.
                if (profiles != null && (!profile.equals(profiles.activeId()) || revision != profiles.revision())) {
                    // The flag was already cleared above, so this reload is not dropped by the
                    // busy check.
                    refreshRecordings(render); return;
                }
                if (updates != null) updates.onRecordingStateChanged();
                // The live buffer budget follows the usable bytes from the latest space snapshot.
                recordings = next; space = nextSpace; liveBufferBudget.set(nextSpace.usableBytes);
                StringBuilder sig = new StringBuilder();
                for (Recording r : next) sig.append(r.id).append(':').append(r.status)
                        .append(':').append(r.protectedRecording)
                        .append(':').append(r.danger).append(';');
                boolean same = sig.toString().equals(librarySignature); librarySignature = sig.toString();
                // Off the Recordings page, or when nothing changed and no render was forced, only
                // the existing labels and the space line are updated in place, which avoids
                // rebuilding the list.
                if (navigation.current().page != NavigationState.Page.RECORDINGS || (!render && same)) {
                    // Recordings without a button from the last render have no entry and are
                    // skipped.
                    for (Recording r : next) { TextView item = recordingLabels.get(r.id); if (item != null) item.setText(recordingLabel(r)); }
                    if (recordingSpace != null) recordingSpace.setText(spaceDescription(nextSpace, false));
                } else render();
            });
        });
    }
    private void renderRecordings(LinearLayout root) {
        LinearLayout actions = row();
        actions.addView(button("Danger Zone", "recordings-danger", this::showDangerZone));
        actions.addView(button("Storage location", "recordings-volume", this::chooseStorage));
        actions.addView(button("Refresh", "recordings-refresh", () -> refreshRecordings(true)));
        actions.addView(button("Series rules", "recordings-series", this::showSeriesRules));
        root.addView(actions);
        recordingSpace = text(space == null ? "Checking available storage…" : spaceDescription(space, false), 14, 0xffb7cce2);
        root.addView(recordingSpace);
        root.addView(text("Smart Recording helps you manage recordings and storage. Protect recordings you want to keep. "
                + "Unprotected finished files are eligible for cleanup after 7 days; manually marked Danger Zone files are "
                + "eligible sooner. Uninstalling this app removes app-private recordings.", 13, 0xffb7cce2));
        ScrollView sc = scrollForPage(); LinearLayout list = column();
        if (recordings.isEmpty()) list.addView(text("No recordings yet. Press Menu on a live channel, choose Record, or select a future guide listing to schedule it.", 17, 0xffb7cce2));
        for (Recording r : recordings) {
            Button item = button(recordingLabel(r), "recording:" + r.id, () -> recordingActions(r)); item.setMinHeight(dp(72));
            recordingLabels.put(r.id, item); list.addView(item, new LinearLayout.LayoutParams(-1, -2));
        }
        sc.addView(list); root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        // Posting lets this first render finish before the load starts. render=false means the
        // result only fills in labels unless the library signature changes.
        if (space == null) main.post(() -> refreshRecordings(false));
    }
    private String recordingLabel(Recording r) {
        Channel c = catalog.channel(r.channelId); String status = r.status == null ? "unknown" : r.status;
        // Locked recordings show neither title nor details.
        if (!canSeeRecording(r)) return "Locked recording\nEnter the owner PIN to view";
        String label = r.title + "\n" + (c == null ? "Channel " + r.channelId : c.name)
                + " · " + fullTime(r.startMs) + " · " + status
                + " · " + StoragePolicy.formatBytes(r.bytes);
        // Protection takes precedence, so a protected file never shows the Danger Zone tag.
        if (r.protectedRecording) label += " · PROTECTED";
        else if (isEligible(r)) label += " · DANGER ZONE";
        if (r.reason != null && !r.reason.isEmpty()) label += "\n" + r.reason;
        return label;
    }
    private boolean isEligible(Recording r) {
        // Whether this recording is the one playing is passed in, so the policy sees the file
        // currently in playback.
        return StoragePolicy.eligible(r.status, r.protectedRecording, r.id.equals(currentRecordingId),
                r.danger, r.finishedAt, System.currentTimeMillis());
    }
    private void recordingActions(Recording r) {
        if (!ensureRecordingAccess(r, () -> recordingActions(r))) return;
        String profile = profiles.activeId();
        // Owner authorization is read once when the menu opens and reused for cancel, protect and
        // delete. Stopping reads it again after the owner prompt.
        boolean admin = profiles.ownerAuthorized();
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        // Playback is offered only for recordings that have stopped capturing and contain at least
        // one byte.
        if (!"scheduled".equals(r.status) && !"recording".equals(r.status) && r.bytes > 0) {
            labels.add("Play saved recording"); a.add(() -> playRecording(r));
        }
        if ("recording".equals(r.status)) {
            labels.add("Stop and keep captured video");
            a.add(() -> confirmAction("Stop recording?", sharedCaptureWarning(r),
                    "Stop recording", () -> profileUi.requestOwner(() -> recordMutation(() -> recorder.stopShared(r.id, profile, profiles.ownerAuthorized(), true), "Recording stopped"))));
        }
        if ("scheduled".equals(r.status)) {
            labels.add("Cancel scheduled recording");
            a.add(() -> confirmAction("Cancel this schedule?", r.title,
                    "Cancel schedule",
                    () -> recordMutation(() -> recorder.cancelFor(r.id, profile, admin), "Schedule cancelled")));
        }
        labels.add(r.protectedRecording ? "Remove protection" : "Protect · always keep");
        a.add(() -> {
            if (r.protectedRecording) confirmAction("Remove protection?"
                    , "Once unprotected, this file may be cleaned up after 7 days or when marked for the Danger Zone.",
                    "Remove protection", () -> recordMutation(
                            () -> recorder.protectFor(r.id, profile, admin, false), "Protection removed"));
            else recordMutation(() -> recorder.protectFor(r.id, profile, admin, true), "Recording protected");
        });
        // Danger Zone and delete are offered only for unprotected recordings that are neither
        // scheduled nor recording.
        if (!"scheduled".equals(r.status) && !"recording".equals(r.status) && !r.protectedRecording) {
            labels.add(r.danger ? "Remove manual Danger Zone mark" : "Move to Danger Zone");
            a.add(() -> confirmAction(r.danger ? "Remove Danger Zone mark?" : "Move to Danger Zone?",
                    r.danger ? "This removes its manual mark. It can still become eligible automatically after 7 days."
                            : "This file becomes eligible for automatic cleanup immediately. Protect it if you want to keep it.",
                    r.danger ? "Remove mark" : "Move to Danger Zone",
                    () -> profileUi.requestOwner(() -> recordMutation(() -> recorder.danger(r.id, !r.danger), "Recording updated"))));
            labels.add("Delete permanently");
            a.add(() -> confirmAction("Delete this recording?", r.title
                            + "\nThis permanently removes its saved video. Protected recordings cannot be deleted until protection is removed.",
                    "Delete permanently",
                    () -> recordMutation(() -> recorder.deleteFor(r.id, profile, admin), "Recording deleted")));
        }
        choose("Recording actions", recordingLabel(r) + "\nEnd: " + fullTime(r.endMs)
                + (r.id.equals(currentRecordingId) ? "\nCurrently playing recordings are kept." : ""), labels, a);
    }
    private void playRecording(Recording r) {
        if (!ensureRecordingAccess(r, () -> playRecording(r))) return;
        String profile = profiles.activeId(); long revision = profiles.revision();
        // Each call takes a new number. Only the result whose number still matches playbackRequest
        // may start playback or show an error, so older requests lose quietly.
        int request = ++playbackRequest;
        workers.execute(() -> {
            File file = null;
            try {
                // Acquiring pins the file for playback. Every path after a successful acquire must
                // call releasePlayback exactly once, either when it is dropped or when it is
                // replaced later as currentRecordingId.
                file = recorder.acquirePlaybackFileFor(r.id, profile, false);
                if (file == null) throw new IllegalStateException("Recording storage is not available. Reconnect its USB drive if it was stored there.");
                File resolved = file;
                main.post(() -> {
                    // A newer request, profile change or lost access releases the acquired file unused.
                    if (destroyed || request != playbackRequest || !profile.equals(profiles.activeId())
                            || revision != profiles.revision() || !canSeeRecording(r)) {
                        // This result is stale, so the acquired file is released without being
                        // played.
                        recorder.releasePlayback(r.id); return;
                    }
                    closeMultiview();
                    engine.stop();
                    // The previously playing recording is released before currentRecordingId is
                    // overwritten, otherwise its pin would never be dropped.
                    if (currentRecordingId != null) recorder.releasePlayback(currentRecordingId);
                    stopVod();
                    currentChannel = null; currentRecordingId = r.id; currentRecordingTitle = r.title;
                    try { engine.playRecording(resolved); openPlayer(); }
                    catch (Exception playError) {
                        // Undoes the state set just above so a failed open leaves no recording
                        // marked as playing or pinned.
                        recorder.releasePlayback(r.id); currentRecordingId = null; currentRecordingTitle = null;
                        notice("Recording unavailable", "This recording could not be opened. Check its storage and try again.");
                    }
                });
            } catch (Exception e) {
                // file is still null when the acquire itself failed or returned null, and then
                // there is nothing to release.
                if (file != null) recorder.releasePlayback(r.id);
                String safe = customerError(e, "This recording cannot be read. Check that its storage is connected.");
                main.post(() -> { if (!destroyed && request == playbackRequest) notice("Recording unavailable", safe); });
            }
        });
    }
    private void recordMutation(Runnable action, String success) {
        // The profile and revision are captured on the main thread. If either changed before the
        // worker runs, the mutation is skipped with no message.
        String profile=profiles.activeId(); long revision=profiles.revision();
        workers.execute(() -> {
            try {
                if (!profile.equals(profiles.activeId()) || revision != profiles.revision()) return;
                action.run(); main.post(() -> { toast(success); refreshRecordings(true); });
            }
            catch (Exception e) { String safe=customerError(e, "The recording could not be updated."); main.post(() -> notice("Recording not changed", safe)); }
        });
    }
}
