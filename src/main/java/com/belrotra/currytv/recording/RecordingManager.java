/*
 * Keeps the ledger of TV recordings in a JSON file written through AtomicFile, and coordinates
 * scheduling, capture bookkeeping, playback references and disk space around it. Most operations
 * take the process-wide LOCK, reload the ledger from disk, change that fresh list and save it
 * back. Between calls only folder locations and the series JSON stay in memory. Scheduling goes
 * through transact and requestLocked, which check overlaps and space before exact alarms are
 * armed; claim then moves an entry to recording, checkWrite and progress run while it captures,
 * stopped reports stop requests, and finish or failStart settle the outcome. Space rules come from
 * StoragePolicy: a device reserve stays free, pending recordings reserve their estimated size, and
 * eligible recordings are deleted oldest first when room is needed, only on volumes remembered in
 * shared preferences.
 */
package com.belrotra.currytv.recording;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StatFs;
import android.util.AtomicFile;

import com.belrotra.currytv.features.SeriesJobService;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingManager {
    public static final String UNSUPPORTED_RECORDING = "Recording is available on HLS channels; this feed supports live viewing.";
    /**
     * Shared-preferences file holding the "known" set of volume paths ever seen and the "selected"
     * volume path.
     */
    private static final String PREFERENCES = "recording-storage";

    /**
     * Process-wide monitor shared by every RecordingManager instance; nested synchronized blocks
     * work because Java monitors are reentrant, as when stopShared calls stop while already
     * holding it.
     */
    static final Object LOCK = new Object();
    /**
     * Ids whose capture should stop, held only in memory beside the persisted stopRequested flag;
     * claim and finish clear an id again.
     */
    private static final Set<String> STOP = new HashSet<>();
    /**
     * Playback reference counts per recording id, raised by acquirePlaybackFile and lowered by
     * releasePlayback; any entry here blocks deletion and counts as playing for cleanup
     * eligibility.
     */
    private static final Map<String, Integer> PLAYING = new HashMap<>();
    /**
     * Set once the first construction in this process has handled leftover "recording" entries, so
     * later instances skip that recovery.
     */
    private static boolean recovered;
    /**
     * Single id set through setPlaying, counted as playing alongside the PLAYING counts.
     */
    private static String legacyPlayingId;

    private final Context context;
    private final AtomicFile ledger;
    /**
     * Current recording volume; storageVolume rewrites it, and folder falls back to it for ids
     * with no entry in locations.
     */
    private File root;
    /**
     * Series JSON from the most recent load; save writes it back as the "series" member.
     */
    private JSONObject seriesData = new JSONObject();
    /**
     * Folder of each recording id as read from the ledger or created here, so a recording keeps
     * resolving to its original volume after the selected volume changes.
     */
    private final Map<String, File> locations = new HashMap<>();

    /**
     * View of one loaded ledger handed to a Transaction; only transact creates it, and the changes
     * made to its list and series object are what transact saves.
     */
    public final class Ledger {
        public final List<Recording> recordings;
        /**
         * Starts as the seriesData object just loaded by transact; a transaction may replace it,
         * and transact copies it back before saving.
         */
        public JSONObject series;

        private Ledger(List<Recording> recordings) {
            this.recordings = recordings;
            series = seriesData;
        }

        public Recording find(String id) { return RecordingManager.this.find(recordings, id); }
        /**
         * Adds or joins a recording in this ledger's list through requestLocked; alarms are armed
         * by transact after the save, not here.
         */
        public Recording request(Channel channel, Program program, String profile,
                                 String rule, boolean protect, boolean automatic) {
            return requestLocked(recordings, channel, program, profile, rule, protect, automatic);
        }

        /**
         * Drops only the reference matching both profile and rule, and only while the recording is
         * still scheduled. When no references remain the entry is cancelled and its alarm removed;
         * otherwise it stays scheduled for the remaining profiles.
         */
        public void cancelFutureReference(Recording recording, String profile, String rule) {
            if (!"scheduled".equals(recording.status)) return;
            recording.references.removeIf(reference ->
                reference.profileId.equals(profile) && reference.ruleId.equals(rule));
            recording.refreshProtection();
            if (recording.references.isEmpty()) {
                recording.status = "cancelled";
                recording.reason = "Series request cancelled";
                recording.finishedAt = System.currentTimeMillis();
                cancelAlarm(recording);
            }
        }

        /**
         * Moves a future scheduled recording to a corrected airing time after checking overlap and
         * space. A recording that is no longer scheduled or whose start has already passed is left
         * unchanged without an error.
         */
        public void reschedule(Recording recording, Program program) {
            if (!"scheduled".equals(recording.status) ||
                recording.startMs <= System.currentTimeMillis()) return;
            for (Recording other : recordings) {
                if (other == recording || !pending(other)) continue;
                // Intervals are half-open: another recording 20:00–21:00 and a corrected airing
                // 21:00–22:00 give 21:00 < 21:00, which is false, so back-to-back airings do not
                // conflict.
                if (program.startMs < other.endMs && program.endMs > other.startMs) {
                    throw new IllegalStateException("The corrected time conflicts with another recording.");
                }
            }
            File oldParent = folder(recording.id).getParentFile();
            // The recording is removed from the list before reserved space is summed, so its own
            // old estimate is not counted against its new time. The check runs on the volume that
            // already holds its folder, not on the selected one.
            SpaceInfo info = spaceLockedOnVolume(program.endMs - program.startMs,
                without(recordings, recording), oldParent);
            // New times are accepted only if the estimate fits in usable space as it stands,
            // without counting eligible recordings that could be deleted.
            if (!availableVolume(folder(recording.id).getParentFile()) || info.estimatedBytes > info.usableBytes) {
                throw new IllegalStateException("Series paused: insufficient safe recording space or storage unavailable.");
            }
            // The old alarm is cancelled here; transact arms a new one at the updated start after
            // saving.
            cancelAlarm(recording);
            recording.startMs = recording.airingStartMs = program.startMs;
            recording.endMs = recording.airingEndMs = program.endMs;
        }
    }

    /**
     * Work that transact runs against a freshly loaded ledger; checked exceptions it throws are
     * wrapped, and runtime ones pass through unchanged.
     */
    public interface Transaction<T> { T apply(Ledger ledger) throws Exception; }

    /**
     * Picks the external recordings directory, or files/recordings when there is none.
     * storageVolume then records the connected volumes as known and switches root to the selected
     * one before the ledger is read, because load rejects entries whose parent volume is not
     * known.
     */
    public RecordingManager(Context context) {
        this.context = context.getApplicationContext();
        File external = this.context.getExternalFilesDir("recordings");
        root = external != null ? external : new File(this.context.getFilesDir(), "recordings");
        if (!root.isDirectory()) root.mkdirs();
        storageVolume();
        ledger = new AtomicFile(new File(this.context.getFilesDir(), "recordings-v1.json"));
        boolean interrupted = false;
        synchronized (LOCK) {
            // Recovery runs once per process: a "recording" entry found at this point has no
            // capture in this process, so it becomes interrupted with its size measured from disk.
            if (!recovered) {
                List<Recording> recordings = load();
                for (Recording recording : recordings) {
                    if (!"recording".equals(recording.status)) continue;
                    recording.status = "interrupted";
                    recording.finishedAt = System.currentTimeMillis();
                    recording.reason = "The device or app restarted. Any playable portion has been saved.";
                    recording.bytes = folderBytes(folder(recording.id));
                    interrupted = true;
                }
                // Saved only when something changed, so a clean start does not rewrite the ledger.
                if (interrupted) save(recordings);
                recovered = true;
                // Set even when nothing was interrupted, so the first instance in each process
                // always re-arms alarms and fails scheduled entries whose end has passed.
                interrupted = true;
            }
        }
        if (interrupted) reschedule();
    }

    /**
     * Copy of the list minus one entry, used so space checks ignore the recording being moved.
     */
    private static List<Recording> without(List<Recording> recordings, Recording removed) {
        List<Recording> result = new ArrayList<>(recordings);
        result.remove(removed);
        return result;
    }

    /**
     * Loads the ledger, runs the transaction on it and, only if it returns, saves the list and
     * series and arms an alarm for every scheduled entry. An exception leaves the ledger file
     * unchanged. Re-arming all scheduled entries also refreshes any alarm whose start time the
     * transaction changed.
     */
    public <T> T transact(Transaction<T> transaction) {
        synchronized (LOCK) {
            List<Recording> recordings = load();
            Ledger state = new Ledger(recordings);
            try {
                T result = transaction.apply(state);
                // Picks up a series object the transaction may have replaced, since save writes
                // seriesData.
                seriesData = state.series;
                save(recordings);
                for (Recording recording : recordings) {
                    if ("scheduled".equals(recording.status)) alarm(recording);
                }
                return result;
            } catch (RuntimeException e) { throw e; }
            catch (Exception e) {
                // Checked exceptions become an IllegalStateException with a fixed message; runtime
                // ones keep their own type and message.
                throw new IllegalStateException("Cannot safely update recording rules.", e);
            }
        }
    }

    /**
     * Owners see every recording; other profiles see only those they hold a reference on. The
     * result keeps the newest-first order of list().
     */
    public List<Recording> libraryFor(String profileId, boolean owner) {
        List<Recording> visible = new ArrayList<>();
        for (Recording recording : list()) if (owner || recording.ownedBy(profileId)) visible.add(recording);
        return visible;
    }

    /**
     * Fails fast with UNSUPPORTED_RECORDING when PlaybackFormat reports that the channel's source
     * and URL cannot be recorded.
     */
    public static void requireRecordable(Channel channel) {
        if (channel == null) throw new IllegalArgumentException("Choose a playable channel first.");
        if (!PlaybackFormat.canRecord(channel.source, channel.streamUrl)) {
            throw new IllegalArgumentException(UNSUPPORTED_RECORDING);
        }
    }

    /**
     * Schedules or joins a manual request for one profile. If the resulting entry is scheduled to
     * start within two seconds, the service is started at once instead of waiting for the alarm
     * that transact arms.
     */
    public Recording scheduleFor(Channel channel, Program program, String profileId, boolean protect) {
        requireRecordable(channel);
        Recording recording = transact(state ->
            state.request(channel, program, profileId, "", protect, false));
        if ("scheduled".equals(recording.status) &&
            recording.startMs <= System.currentTimeMillis() + 2000) {
            startService(recording.id);
        }
        return recording;
    }

    /**
     * Runs inside a transaction with the loaded list. It either adds the profile's reference to an
     * entry for the same airing or appends a new entry, and it leaves saving and alarms to
     * transact.
     */
    private Recording requestLocked(List<Recording> recordings, Channel channel, Program program,
                                    String profileId, String ruleId, boolean protect,
                                    boolean automatic) {
        if (channel == null || channel.streamUrl.isEmpty() || profileId == null || profileId.isEmpty()) {
            throw new IllegalArgumentException("Choose a playable channel and profile first.");
        }
        requireRecordable(channel);
        // The return value is not used; this call comes before anything touches the list, so if it
        // throws, no entry changes.
        HlsManifest.network(URI.create(channel.streamUrl), channel.streamUrl);
        long now = System.currentTimeMillis();
        // Recording starts no earlier than now: for an airing 20:00–21:00 requested at 20:15,
        // start is 20:15 and end is 21:00, a 45-minute span.
        long start = Math.max(now, program.startMs);
        long end = program.endMs;
        // Rejects spans that are empty, negative or longer than 86,400,000 ms, which is 24 hours.
        if (end <= start || end - start > 24L * 60L * 60L * 1000L) {
            throw new IllegalArgumentException("Choose a recording length between one minute and 24 hours.");
        }
        // A live entry for the same route and the exact same airing times is shared rather than
        // duplicated. This comes before the overlap and space checks, so joining never fails them.
        // Cancelled or failed entries are passed over, so a new entry can take their place.
        for (Recording existing : recordings) {
            if (existing.routeId.equals(channel.stableId) &&
                existing.airingStartMs == program.startMs && existing.airingEndMs == program.endMs &&
                !"cancelled".equals(existing.status) && !"failed".equals(existing.status)) {
                existing.reference(profileId, ruleId, protect);
                return existing;
            }
        }
        // Refreshes root so a new folder goes on the currently selected, connected volume.
        storageVolume();
        for (Recording existing : recordings) {
            // Any overlap with a scheduled or running entry is refused, using the same half-open
            // test as Ledger.reschedule.
            if (pending(existing) && start < existing.endMs && end > existing.startMs) {
                throw new IllegalStateException("Another recording overlaps this airing. Only one physical recording can run at a time.");
            }
        }
        SpaceInfo space = spaceLocked(end - start, recordings);
        // Series requests must fit in usable space as it stands. Manual requests pass when the
        // planning ceiling covers the estimate, and that ceiling also counts eligible recordings
        // that could be deleted.
        if (automatic ? space.estimatedBytes > space.usableBytes : !space.enough) {
            throw new IllegalStateException(automatic
                ? "Series paused: insufficient safe recording space. Delete recordings or connect storage before retrying."
                : space.message);
        }
        Recording recording = new Recording();
        recording.id = UUID.randomUUID().toString();
        // Titles are cut to their first 300 characters.
        recording.title = program.title.length() > 300 ? program.title.substring(0, 300) : program.title;
        recording.channelId = channel.id;
        recording.channelName = channel.name;
        recording.streamUrl = channel.streamUrl;
        recording.routeId = channel.stableId;
        recording.episodeId = program.episodeId;
        recording.startMs = start;
        recording.endMs = end;
        recording.airingStartMs = program.startMs;
        recording.airingEndMs = program.endMs;
        recording.createdAt = now;
        recording.automatic = automatic;
        // The absolute folder path is stored so load finds this recording on the same volume
        // later.
        recording.path = folder(recording.id).getAbsolutePath();
        recording.reference(profileId, ruleId, protect);
        // Cached so folder returns this path at once, before the ledger is saved and reloaded.
        locations.put(recording.id, new File(recording.path));
        recordings.add(recording);
        return recording;
    }

    /**
     * Changes the protect flag only on the given profile's own references, even when an owner acts
     * on another profile's recording, then recomputes the overall protection.
     */
    public void protectFor(String id, String profileId, boolean owner, boolean value) {
        transact(state -> {
            Recording recording = require(state.recordings, id);
            if (!owner && !recording.ownedBy(profileId)) {
                throw new SecurityException("This recording belongs to another profile.");
            }
            for (Recording.Reference reference : recording.references) {
                if (reference.profileId.equals(profileId)) reference.protect = value;
            }
            recording.refreshProtection();
            return null;
        });
    }

    public void cancelFor(String id, String profileId, boolean owner) {
        removeReference(id, profileId, owner, false);
    }

    public void deleteFor(String id, String profileId, boolean owner) {
        removeReference(id, profileId, owner, true);
    }

    /**
     * Shared by cancel and delete for one profile. First, series occurrences that point at this
     * recording are marked cancelled. Then the files are removed only when a deletion was asked
     * and the profile is the sole referrer; otherwise only that profile's references go.
     */
    private void removeReference(String id, String profileId, boolean owner, boolean delete) {
        transact(state -> {
            Recording recording = require(state.recordings, id);
            if (!recording.ownedBy(profileId)) {
                throw new SecurityException("Choose the owning profile to remove its recording reference.");
            }
            // A deletion is refused while this profile's own reference is protected; protection
            // held by other profiles does not block it here.
            if (delete) {
                for (Recording.Reference reference : recording.references) {
                    if (reference.profileId.equals(profileId) && reference.protect) {
                        throw new IllegalStateException("Unprotect your recording before deleting it.");
                    }
                }
            }
            // True when every reference belongs to this profile, including when there are no
            // references at all.
            boolean onlyOwner = true;
            for (Recording.Reference reference : recording.references) {
                if (!reference.profileId.equals(profileId)) onlyOwner = false;
            }
            if (delete && onlyOwner && (pending(recording) || isPlaying(id))) {
                throw new IllegalStateException("Stop recording or playback before deleting this recording.");
            }
            // For each series rule of this profile that has an occurrences object, every
            // occurrence key whose value is this id is appended to the rule's "cancelled" array,
            // which is created when missing.
            JSONArray rules = state.series.optJSONArray("rules");
            if (rules != null) {
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    if (!profileId.equals(rule.optString("profile"))) continue;
                    JSONObject occurrences = rule.optJSONObject("occurrences");
                    if (occurrences == null) continue;
                    JSONArray cancelled = rule.optJSONArray("cancelled");
                    if (cancelled == null) {
                        cancelled = new JSONArray();
                        rule.put("cancelled", cancelled);
                    }
                    Iterator<String> keys = occurrences.keys();
                    while (keys.hasNext()) {
                        String occurrence = keys.next();
                        if (id.equals(occurrences.optString(occurrence))) cancelled.put(occurrence);
                    }
                }
            }
            // Physical deletion needs the recording's own volume connected. The folder goes before
            // the entry, so a failed removal throws and transact saves nothing.
            if (delete && onlyOwner) {
                if (!availableVolume(folder(id).getParentFile())) {
                    throw new IllegalStateException("Reconnect recording storage first.");
                }
                deleteFolder(folder(id));
                state.recordings.remove(recording);
            } else {
                // When none of the profile's references remain on the entry, a scheduled entry is
                // cancelled and a running one is flagged to stop. A finished entry keeps its files
                // even with no references left.
                recording.references.removeIf(reference -> reference.profileId.equals(profileId));
                recording.refreshProtection();
                if (recording.references.isEmpty()) {
                    if ("scheduled".equals(recording.status)) {
                        recording.status = "cancelled";
                        recording.finishedAt = System.currentTimeMillis();
                        cancelAlarm(recording);
                    } else if ("recording".equals(recording.status)) {
                        recording.stopRequested = true;
                        STOP.add(id);
                    }
                }
            }
            return null;
        });
    }

    /**
     * Stops a recording for every profile at once, and only for an owner who has confirmed. The
     * existence check runs first, so a missing id reports that instead of the authorization error.
     */
    public void stopShared(String id, String profileId, boolean owner, boolean confirmed) {
        synchronized (LOCK) {
            List<Recording> recordings = load();
            require(recordings, id);
            if (!owner || !confirmed) {
                throw new SecurityException("Owner authorization and confirmation of affected profiles are required.");
            }
            stop(id);
        }
    }

    /**
     * Checks ownership before taking a playback reference; null covers both an unknown id and a
     * recording this profile cannot see.
     */
    public File acquirePlaybackFileFor(String id, String profileId, boolean owner) {
        synchronized (LOCK) {
            Recording recording = find(load(), id);
            if (recording == null || (!owner && !recording.ownedBy(profileId))) return null;
            return acquirePlaybackFile(id);
        }
    }

    /**
     * Newest createdAt first; each call returns a freshly loaded list that the caller may modify.
     */
    public List<Recording> list() {
        synchronized (LOCK) {
            List<Recording> recordings = load();
            Collections.sort(recordings, (left, right) -> Long.compare(right.createdAt, left.createdAt));
            return recordings;
        }
    }

    public SpaceInfo space(long durationMs) {
        synchronized (LOCK) {
            return spaceLocked(durationMs, load());
        }
    }

    /**
     * Single-household entry point: a null or blank title falls back to the channel name, and the
     * request is filed under the "household" profile with no rule.
     */
    public Recording schedule(Channel channel, String title, long start, long end, boolean protect) {
        Program program = new Program(channel.id, title == null || title.trim().isEmpty() ? channel.name : title,
            "", start, end);
        return scheduleFor(channel, program, "household", protect);
    }

    /**
     * A scheduled entry is cancelled along with its alarm. A running one is only flagged, both in
     * the ledger and in STOP, and the capture ends it. Other statuses stay as they are, though the
     * ledger is still saved.
     */
    public void stop(String id) {
        synchronized (LOCK) {
            List<Recording> recordings = load();
            Recording recording = find(recordings, id);
            if (recording == null) return;
            if ("scheduled".equals(recording.status)) {
                recording.status = "cancelled";
                recording.reason = "Cancelled by you";
                recording.finishedAt = System.currentTimeMillis();
                cancelAlarm(recording);
            } else if ("recording".equals(recording.status)) {
                recording.stopRequested = true;
                STOP.add(id);
            }
            save(recordings);
        }
    }

    public void cancel(String id) { stop(id); }

    /**
     * Household-only form of protectFor; turning protection on also takes the recording out of the
     * danger zone.
     */
    public void protect(String id, boolean value) {
        synchronized (LOCK) {
            List<Recording> recordings = load();
            Recording recording = require(recordings, id);
            for (Recording.Reference reference : recording.references) {
                if (reference.profileId.equals("household")) reference.protect = value;
            }
            recording.refreshProtection();
            if (value) recording.danger = false;
            save(recordings);
        }
    }

    /**
     * Entering the danger zone is refused for protected, scheduled or running entries; leaving it
     * is always allowed.
     */
    public void danger(String id, boolean enabled) {
        synchronized (LOCK) {
            List<Recording> recordings = load();
            Recording recording = require(recordings, id);
            if (enabled && (recording.protectedRecording || pending(recording))) {
                throw new IllegalStateException("Protected, scheduled, and active recordings cannot enter the danger zone.");
            }
            recording.danger = enabled;
            save(recordings);
        }
    }

    /**
     * Checks run in this order: protection, then recording or playback, then volume presence.
     * Files go before the ledger entry, so a failed removal keeps the entry.
     */
    public void delete(String id) {
        synchronized (LOCK) {
            List<Recording> recordings = load();
            Recording recording = require(recordings, id);
            if (recording.protectedRecording) {
                throw new IllegalStateException("Unprotect this recording before deleting it.");
            }
            if (pending(recording) || isPlaying(id)) {
                throw new IllegalStateException("Stop recording or playback before deleting this recording.");
            }
            if (!availableVolume(folder(id).getParentFile())) {
                throw new IllegalStateException("Reconnect this recording's storage device before deleting it.");
            }
            deleteFolder(folder(id));
            recordings.remove(recording);
            save(recordings);
        }
    }

    /**
     * Deletes every eligible recording on the currently selected volume and returns the bytes they
     * held, each measured just before its deletion. It loops over a copy because entries are
     * removed from the list inside the loop.
     */
    public long cleanupEligible() {
        synchronized (LOCK) {
            File volume = storageVolume();
            List<Recording> recordings = load();
            long freed = 0;
            for (Recording recording : new ArrayList<>(recordings)) {
                if (!eligible(recording)) continue;
                // Recordings on other volumes are skipped, and so are all of them when the
                // selected volume is not a writable connected directory.
                if (!folder(recording.id).getParentFile().equals(volume) || !availableVolume(volume)) continue;
                freed += folderBytes(folder(recording.id));
                try {
                    deleteFolder(folder(recording.id));
                } catch (IllegalStateException error) {
                    // Recordings already deleted in this pass leave the ledger before the failure
                    // is reported.
                    save(recordings);
                    throw error;
                }
                recordings.remove(recording);
            }
            save(recordings);
            return freed;
        }
    }

    /**
     * Looks the recording up again in the fresh ledger, so a stale object cannot reach a scheduled
     * or running capture. Unlike acquirePlaybackFile, it takes no playback reference.
     */
    public File playbackFile(Recording recording) {
        synchronized (LOCK) {
            Recording current = recording == null ? null : find(load(), recording.id);
            if (current == null || pending(current)) return null;
            File index = new File(folder(current.id), "index.m3u8");
            return index.isFile() ? index : null;
        }
    }

    /**
     * Returns the finished playlist and counts one more viewer. Each successful call needs a
     * matching releasePlayback, or the recording stays blocked from deletion.
     */
    public File acquirePlaybackFile(String id) {
        synchronized (LOCK) {
            Recording recording = find(load(), id);
            File index = recording == null || pending(recording) ? null
                : new File(folder(id), "index.m3u8");
            if (index == null || !index.isFile()) return null;
            // Example: two players acquire the same id, so the count is 2; one release leaves 1,
            // and the second removes the key.
            PLAYING.put(id, PLAYING.getOrDefault(id, 0) + 1);
            return index;
        }
    }

    /**
     * Ids with no count are ignored, so an extra release cannot push a count below zero.
     */
    public void releasePlayback(String id) {
        synchronized (LOCK) {
            Integer active = PLAYING.get(id);
            if (active == null) return;
            if (active <= 1) PLAYING.remove(id); else PLAYING.put(id, active - 1);
        }
    }

    /**
     * Marks one id as playing with no count; a later call replaces it, and null clears it.
     */
    public static void setPlaying(String id) { synchronized (LOCK) { legacyPlayingId = id; } }

    /**
     * PLAYING and legacyPlayingId are read here without locking; every write to them happens under
     * LOCK.
     */
    private static boolean isPlaying(String id) {
        return id.equals(legacyPlayingId) || PLAYING.containsKey(id);
    }

    public File storageDirectory() { return storageVolume(); }

    /**
     * Returns each external recordings directory that exists or can be created and is writable,
     * and falls back to the internal directory only when none qualify. Every returned path joins
     * the "known" set, which only grows, so a volume seen once stays known after removal and its
     * ledger entries still load.
     */
    public List<File> storageVolumes() {
        synchronized (LOCK) {
        List<File> volumes = new ArrayList<>();
        File[] external = context.getExternalFilesDirs("recordings");
        if (external != null) {
            for (File file : external) {
                if (file == null) continue;
                if ((file.isDirectory() || file.mkdirs()) && file.canWrite()) volumes.add(file);
            }
        }
        if (volumes.isEmpty()) {
            File internal = new File(context.getFilesDir(), "recordings");
            if (internal.isDirectory() || internal.mkdirs()) volumes.add(internal);
        }
        // A copy is taken because the set returned by getStringSet must not be modified in place.
        Set<String> known = new HashSet<>(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getStringSet("known", Collections.emptySet()));
        for (File volume : volumes) known.add(volume.getAbsolutePath());
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putStringSet("known", known).apply();
        return volumes;
        }
    }

    /**
     * Prefers the saved selection when it is among the connected volumes, otherwise the first
     * connected one; with no volumes at all, root keeps its previous value. In each case root is
     * updated as a side effect.
     */
    public File storageVolume() {
        synchronized (LOCK) {
        List<File> volumes = storageVolumes();
        String selected = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("selected", "");
        for (File volume : volumes) {
            if (volume.getAbsolutePath().equals(selected)) { root = volume; return volume; }
        }
        if (!volumes.isEmpty()) root = volumes.get(0);
        return root;
        }
    }

    /**
     * Only a volume that is connected right now can be selected. File.equals compares paths, so
     * the argument must use the same path form that storageVolumes returns.
     */
    public void setStorageVolume(File selected) {
        synchronized (LOCK) {
        for (File volume : storageVolumes()) {
            if (volume.equals(selected)) {
                root = volume;
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString("selected", volume.getAbsolutePath()).apply();
                return;
            }
        }
        throw new IllegalArgumentException("Choose one of the connected recording storage locations.");
        }
    }

    /**
     * Scheduled entries whose end has passed are failed. The rest get their alarm armed again,
     * including ones whose start has already passed, which then fire about 500 ms from now.
     */
    public void reschedule() {
        synchronized (LOCK) {
        boolean changed = false;
        List<Recording> recordings = load();
        long now = System.currentTimeMillis();
        for (Recording recording : recordings) {
            if (!"scheduled".equals(recording.status)) continue;
            if (recording.endMs <= now) {
                recording.status = "failed";
                recording.reason = "The device was unavailable during the scheduled recording.";
                recording.finishedAt = now;
                changed = true;
            } else {
                alarm(recording);
            }
        }
        if (changed) save(recordings);
        }
    }

    /**
     * Moves a scheduled recording to recording and returns it. It returns null when the entry is
     * missing, is not scheduled, is still more than two seconds away, or cannot start; in the last
     * case it is saved as failed with the reason.
     */
    Recording claim(String id) {
        synchronized (LOCK) {
        List<Recording> recordings = load();
        Recording recording = find(recordings, id);
        long now = System.currentTimeMillis();
        if (recording == null || !"scheduled".equals(recording.status)) return null;
        // An alarm that fires early re-arms itself instead of starting.
        if (recording.startMs > now + 2000) { alarm(recording); return null; }
        try {
            if (recording.endMs <= now) throw new IllegalStateException("The recording time has already passed.");
            // Only one capture may run at a time, whatever volume it writes to.
            for (Recording other : recordings) {
                if (!other.id.equals(id) && "recording".equals(other.status)) {
                    throw new IllegalStateException("Another recording is already running.");
                }
            }
            File volume = folder(id).getParentFile();
            if (!availableVolume(volume)) {
                throw new IllegalStateException("The recording storage device is disconnected or unavailable. Reconnect it and schedule again.");
            }
            // Room is made for the rest of the airing at the entry's bitrate. Entries requested
            // only by series rules may not delete eligible recordings to get that room.
            makeRoom(StoragePolicy.estimate(recording.endMs - now, recording.bitrate), recordings, volume,
                id, !recording.onlyAutomaticReferences());
            recording.status = "recording";
            recording.actualStartMs = now;
            recording.stopRequested = false;
            STOP.remove(id);
            // Example: a startMs of 20:00:00 claimed at 20:02:00 is 120,000 ms late, above the
            // 60,000 ms limit, so the reason warns that earlier video is lost.
            recording.reason = now - recording.startMs > 60000L
                ? "Started late because the device was unavailable. Earlier video cannot be recovered." : "Recording live";
            // The folder is created only after space is secured; a failure here still lands in the
            // catch below and ends as failed.
            if (!folder(id).isDirectory() && !folder(id).mkdirs()) throw new IllegalStateException("Cannot create the recording folder.");
            save(recordings);
            cancelAlarm(recording);
            return recording;
        } catch (Exception e) {
            recording.status = "failed";
            recording.reason = readable(e);
            recording.finishedAt = now;
            save(recordings);
            cancelAlarm(recording);
            return null;
        }
        }
    }

    /**
     * Before a write of more bytes, checks that free space stays above the device reserve plus all
     * other pending reservations, with eligible recordings deleted when allowed. If the id is no
     * longer in the ledger, no deletion is allowed. Any runtime failure, including a disconnected
     * volume, becomes an IOException with a fixed message.
     */
    void checkWrite(String id, long more) throws IOException {
        synchronized (LOCK) {
        try {
            List<Recording> recordings = load();
            Recording recording = find(recordings, id);
            // Keep an extra 1 MiB of headroom beyond the bytes about to be written.
            makeRoom(1048576L + more, recordings, folder(id).getParentFile(),
                id, recording != null && !recording.onlyAutomaticReferences());
        } catch (RuntimeException e) {
            throw new IOException("Storage safety reserve reached. Recording stopped to keep the device working; the playable portion has been saved.");
        }
        }
    }

    /**
     * Reports stop requests made in this process only, since STOP is not persisted.
     */
    boolean stopped(String id) { synchronized (LOCK) { return STOP.contains(id); } }

    /**
     * Stores capture progress and saves the whole ledger on each call.
     */
    void progress(String id, long bytes, long duration, long bitrate) {
        synchronized (LOCK) {
        List<Recording> recordings = load();
        Recording recording = find(recordings, id);
        if (recording == null) return;
        recording.bytes = bytes;
        recording.recordedMs = duration;
        // Floors the bitrate at 1,000,000: a reported 600,000 is stored as 1,000,000, so estimates
        // built from it never fall below that rate.
        recording.bitrate = Math.max(1_000_000L, bitrate);
        save(recordings);
        }
    }

    void finish(String id, RecordingCapture.Result result) {
        synchronized (LOCK) {
        List<Recording> recordings = load();
        Recording recording = find(recordings, id);
        if (recording == null) return;
        // Complete when the capture says so, partial when at least one segment was written, failed
        // otherwise; the size is measured from the folder rather than taken from the result.
        recording.status = result.complete ? "complete" :
            result.segments > 0 ? "partial" : "failed";
        recording.reason = result.reason;
        recording.bytes = folderBytes(folder(id));
        recording.recordedMs = result.durationMs;
        recording.finishedAt = System.currentTimeMillis();
        recording.stopRequested = false;
        STOP.remove(id);
        save(recordings);
        }
        // Runs after the lock is released, once the outcome is saved.
        SeriesJobService.request(context);
    }

    /**
     * Applies only while the entry is still scheduled, so it cannot overwrite a capture that claim
     * has already started.
     */
    void failStart(String id, String reason) {
        synchronized (LOCK) {
        List<Recording> recordings = load();
        Recording recording = find(recordings, id);
        if (recording == null || !"scheduled".equals(recording.status)) return;
        recording.status = "failed";
        recording.reason = reason;
        recording.finishedAt = System.currentTimeMillis();
        save(recordings);
        cancelAlarm(recording);
        }
    }

    /**
     * Space figures for the selected volume.
     */
    private SpaceInfo spaceLocked(long durationMs, List<Recording> recordings) {
        return spaceLockedOnVolume(durationMs, recordings, storageVolume());
    }

    /**
     * Builds the SpaceInfo used before scheduling. Reserved bytes cover every pending recording on
     * the volume. Usable space is free minus the device reserve minus the reservation, floored at
     * zero. Example: free 10 GB, reserve 2 GB and reserved 3 GB give 5 GB usable; with 15 GB
     * reserved, the reservation is capped at the 10 GB free and usable becomes 0.
     */
    private SpaceInfo spaceLockedOnVolume(long durationMs, List<Recording> recordings, File volume) {
        if (!availableVolume(volume)) throw new IllegalStateException("Recording storage is disconnected or unavailable.");
        StatFs stat = new StatFs(volume.getAbsolutePath());
        SpaceInfo info = new SpaceInfo();
        info.totalBytes = stat.getTotalBytes();
        info.freeBytes = stat.getAvailableBytes();
        info.reserveBytes = StoragePolicy.reserve(info.totalBytes);
        info.reservedBytes = reservedFor(recordings, volume, null);
        info.usableBytes = Math.max(0, info.freeBytes - info.reserveBytes - Math.min(info.freeBytes, info.reservedBytes));
        // The new recording is always estimated at the default bitrate, since nothing has been
        // measured for it yet.
        info.estimatedBytes = StoragePolicy.estimate(durationMs, StoragePolicy.DEFAULT_BITRATE_BITS_SEC);
        info.estimatedMinutes = StoragePolicy.safeMinutes(Math.max(0, info.freeBytes - info.reservedBytes),
            info.reserveBytes, StoragePolicy.DEFAULT_BITRATE_BITS_SEC);
        for (Recording recording : recordings) {
            if (eligible(recording) && folder(recording.id).getParentFile().equals(volume)) {
                info.eligibleCount++;
                info.eligibleBytes += folderBytes(folder(recording.id));
            }
        }
        // The planning ceiling also counts eligible recordings as reclaimable: free 10 GB, reserve
        // 2 GB, eligible 4 GB and reserved 3 GB give 12 GB reclaimable and a 9 GB ceiling. The sum
        // saturates at Long.MAX_VALUE instead of overflowing.
        long availableAfterReserve = Math.max(0, info.freeBytes - info.reserveBytes);
        long reclaimable = info.eligibleBytes > Long.MAX_VALUE - availableAfterReserve
            ? Long.MAX_VALUE : availableAfterReserve + info.eligibleBytes;
        long planningCeiling = Math.max(0, reclaimable - Math.min(reclaimable, info.reservedBytes));
        info.enough = info.estimatedBytes <= planningCeiling;
        info.message = "Device storage: " + StoragePolicy.formatBytes(info.freeBytes) + " free. " +
            "Keep " + StoragePolicy.formatBytes(info.reserveBytes) + " reserved for the device. " +
            "About " + info.estimatedMinutes + " minutes can be recorded at the safe 8 Mbps estimate (25% margin included).";
        if (info.reservedBytes > 0) info.message += " " + StoragePolicy.formatBytes(info.reservedBytes) + " is reserved for pending recordings.";
        if (durationMs > 0) {
            info.message += " This recording needs about " +
                StoragePolicy.formatBytes(info.estimatedBytes) + ".";
        }
        if (info.eligibleCount > 0) {
            info.message += " " + info.eligibleCount + " unprotected eligible recording(s), "
                + StoragePolicy.formatBytes(info.eligibleBytes)
                + ", may be removed oldest first if space is needed.";
        }
        // enough already allows for deletions, so the second note appears when the estimate fits
        // only after eligible recordings are removed at start.
        if (!info.enough) {
            info.message += " Not enough safe space. Shorten the recording or delete your own recordings before trying again.";
        } else if (info.estimatedBytes > info.usableBytes) {
            info.message += " Space will be made by deleting eligible recordings when this recording starts.";
        }
        info.message += " Protected recordings are never automatically deleted. " +
            "Recordings become eligible after 7 days or when you put them in the danger zone. " +
            "Other apps and system files are never deleted.";
        return info;
    }

    /**
     * Deletes eligible recordings on the given volume, earliest finishedAt first, until free space
     * minus the device reserve covers the need plus other pending reservations, and throws if it
     * still does not. The volume is re-read before each candidate so every deletion's effect is
     * seen. Removed entries also leave the caller's list and are saved here, so the caller's later
     * save matches.
     */
    private void makeRoom(long needed, List<Recording> recordings, File volume, String reservedId,
                          boolean allowAutomaticDeletion) {
        if (!availableVolume(volume)) throw new IllegalStateException("Recording storage is disconnected or unavailable.");
        StatFs stat = new StatFs(volume.getAbsolutePath());
        long reserve = StoragePolicy.reserve(stat.getTotalBytes());
        long otherPending = reservedFor(recordings, volume, reservedId);
        // Saturating addition: when otherPending is near Long.MAX_VALUE the need becomes
        // Long.MAX_VALUE rather than wrapping to a negative value.
        long reservedNeed = needed > Long.MAX_VALUE - otherPending ? Long.MAX_VALUE : needed + otherPending;
        boolean changed = false;
        List<Recording> candidates = new ArrayList<>(recordings);
        // Ordered by finishedAt, so recordings that finished longest ago go first; entries that
        // are not eligible stay in the list and are passed over.
        Collections.sort(candidates, Comparator.comparingLong(recording -> recording.finishedAt));
        for (Recording recording : candidates) {
            stat.restat(volume.getAbsolutePath());
            if (stat.getAvailableBytes() - reserve >= reservedNeed) break;
            if (allowAutomaticDeletion && eligible(recording) && folder(recording.id).getParentFile().equals(volume)) {
                deleteFolder(folder(recording.id));
                recordings.remove(recording);
                changed = true;
            }
        }
        if (changed) save(recordings);
        stat.restat(volume.getAbsolutePath());
        if (stat.getAvailableBytes() - reserve < reservedNeed) {
            throw new IllegalStateException("Storage safety reserve reached. Free space or shorten the recording. Protected recordings have been kept.");
        }
    }

    /**
     * Sums the estimated remaining size of scheduled and running recordings on one volume,
     * skipping ignoredId. Elapsed time is not counted because each span starts at now or later,
     * and the measured bitrate is used once at least 30 s have been recorded. Example: a recording
     * running 20:00–21:00, checked at 20:30, reserves 30 minutes.
     */
    private long reservedFor(List<Recording> recordings, File volume, String ignoredId) {
        long now = System.currentTimeMillis();
        long total = 0;
        for (Recording recording : recordings) {
            if (!pending(recording) || recording.id.equals(ignoredId) ||
                !folder(recording.id).getParentFile().equals(volume)) continue;
            long startingAt = Math.max(now, recording.startMs);
            long bitrate = recording.recordedMs >= 30_000 ? recording.bitrate : StoragePolicy.DEFAULT_BITRATE_BITS_SEC;
            long estimate = StoragePolicy.estimate(Math.max(0, recording.endMs - startingAt), bitrate);
            // Saturates at Long.MAX_VALUE instead of overflowing.
            if (Long.MAX_VALUE - total < estimate) return Long.MAX_VALUE;
            total += estimate;
        }
        return total;
    }

    /**
     * Delegates to StoragePolicy with the current play state and the current time.
     */
    private boolean eligible(Recording recording) {
        return StoragePolicy.eligible(recording.status, recording.protectedRecording,
            isPlaying(recording.id), recording.danger, recording.finishedAt, System.currentTimeMillis());
    }

    private boolean pending(Recording recording) {
        return "scheduled".equals(recording.status) || "recording".equals(recording.status);
    }

    /**
     * Accepts only ids of exactly 36 hex digits and hyphens, the length of a UUID string, so no
     * separator or dot can appear in the id. A location recorded earlier wins over root.
     */
    private File folder(String id) {
        if (id == null || !id.matches("[a-fA-F0-9-]{36}")) {
            throw new IllegalArgumentException("Invalid recording identifier");
        }
        File known = locations.get(id);
        return known == null ? new File(root, id) : known;
    }

    private Recording find(List<Recording> recordings, String id) {
        for (Recording recording : recordings) if (recording.id.equals(id)) return recording;
        return null;
    }

    private Recording require(List<Recording> recordings, String id) {
        Recording recording = find(recordings, id);
        if (recording == null) throw new IllegalArgumentException("This recording no longer exists.");
        return recording;
    }

    /**
     * Reads the ledger, up to 4 MiB, and rebuilds the list while updating seriesData and
     * locations. Each entry needs a valid id and a folder named after that id directly under a
     * known volume. A failure in any entry discards the whole file and falls back to scanning the
     * connected volumes.
     */
    private List<Recording> load() {
        List<Recording> result = new ArrayList<>();
        try {
            try (FileInputStream input = ledger.openRead()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (output.size() + read > 4 * 1024 * 1024) throw new IOException("Ledger too large");
                    output.write(buffer, 0, read);
                }
                JSONObject object = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                seriesData = object.optJSONObject("series");
                if (seriesData == null) seriesData = new JSONObject();
                JSONArray array = object.getJSONArray("recordings");
                for (int index = 0; index < array.length(); index++) {
                    Recording recording = Recording.from(array.getJSONObject(index));
                    if (!recording.id.matches("[a-fA-F0-9-]{36}")) throw new IOException("Invalid recording identifier");
                    File location = recording.path.isEmpty() ? new File(root, recording.id) : new File(recording.path);
                    if (!location.getName().equals(recording.id) || !knownVolume(location.getParentFile())) {
                        throw new IOException("Invalid recording location");
                    }
                    locations.put(recording.id, location);
                    result.add(recording);
                }
            }
        } catch (Exception e) {
            // The ledger is missing or unreadable: rebuild entries from playable folders on disk.
            result.clear();
            // Only volumes connected now are scanned, and only folders holding an index.m3u8
            // playlist are kept, so scheduled entries and folders without a playlist are not
            // rebuilt.
            for (File base : storageVolumes()) {
                File[] folders = base.listFiles();
                if (folders == null) continue;
                for (File folder : folders) {
                    if (!folder.isDirectory() || !folder.getName().matches("[a-fA-F0-9-]{36}") ||
                        !new File(folder, "index.m3u8").isFile()) continue;
                    Recording recording = new Recording();
                    recording.id = folder.getName();
                    recording.title = "Recovered recording";
                    recording.status = "interrupted";
                    recording.reason = "Recording metadata was recovered after an interruption. Protected until you review it.";
                    // Recovered entries start protected under a household reference, so delete
                    // refuses them until they are unprotected.
                    recording.protectedRecording = true;
                    recording.references.add(new Recording.Reference("household", "", true));
                    recording.routeId = "play:" + recording.channelId;
                    recording.path = folder.getAbsolutePath();
                    locations.put(recording.id, folder);
                    recording.bytes = folderBytes(folder);
                    // Both timestamps come from the folder's last modification time, which places
                    // the entry in the list and makeRoom orderings.
                    recording.createdAt = recording.finishedAt = folder.lastModified();
                    result.add(recording);
                }
            }
        }
        return result;
    }

    /**
     * Runs before every save. While the ledger on disk is still version 1, its exact bytes are
     * copied once to a separate backup file and read back for comparison, so the first version-2
     * write cannot lose the original. A ledger that does not parse is treated as version 1 and
     * backed up as raw bytes.
     */
    private void preserveLegacyLedger() throws Exception {
        File live = ledger.getBaseFile();
        // AtomicFile keeps a ".bak" file during writes, so either file means a ledger exists; with
        // neither there is nothing to preserve.
        if (!live.exists() && !new File(live.getPath() + ".bak").exists()) return;
        byte[] currentBytes;
        try (FileInputStream input = ledger.openRead()) { currentBytes = ledgerBytes(input); }
        int currentVersion = 1;
        try {
            JSONObject current = new JSONObject(new String(currentBytes, StandardCharsets.UTF_8));
            currentVersion = current.optInt("version", 1);
        } catch (JSONException ignored) { }
        if (currentVersion >= 2) return;

        File backup = new File(context.getFilesDir(), "recordings-v1-migration-backup.json");
        AtomicFile backupFile = new AtomicFile(backup);
        if (!backup.isFile() && !new File(backup.getPath() + ".bak").isFile()) {
            // The backup path exists but is not a regular file, so nothing is written over it.
            if (backup.exists()) throw new IOException("Cannot preserve the original recording metadata.");
            FileOutputStream output = null;
            try {
                output = backupFile.startWrite();
                output.write(currentBytes);
                backupFile.finishWrite(output);
            } catch (Exception e) {
                if (output != null) backupFile.failWrite(output);
                throw e;
            }
            try (FileInputStream verifyInput = backupFile.openRead()) {
                if (!Arrays.equals(currentBytes, ledgerBytes(verifyInput))) {
                    throw new IOException("Cannot verify the original recording metadata backup.");
                }
            }
            return;
        }

        // A backup already exists. It passes when its bytes match the current ledger, or when it
        // is itself a pre-version-2 ledger with a recordings array; otherwise the save is refused.
        byte[] existingBytes;
        try (FileInputStream input = backupFile.openRead()) { existingBytes = ledgerBytes(input); }
        if (Arrays.equals(currentBytes, existingBytes)) return;
        JSONObject existing = new JSONObject(new String(existingBytes, StandardCharsets.UTF_8));
        if (existing.optInt("version", 1) < 2 && existing.optJSONArray("recordings") != null) return;
        throw new IOException("The original recording migration backup cannot be verified.");
    }

    /**
     * Same 4 MiB cap as load, checked before each chunk is appended.
     */
    private static byte[] ledgerBytes(FileInputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > 4 * 1024 * 1024) {
                throw new IOException("Recording metadata exceeds the safety limit.");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Writes version 2 with the recordings and the current seriesData through AtomicFile, so an
     * interrupted write leaves the old file in place. Any failure, including one from the legacy
     * backup, discards the partial write and becomes one IllegalStateException.
     */
    private void save(List<Recording> recordings) {
        FileOutputStream output = null;
        try {
            preserveLegacyLedger();
            JSONArray array = new JSONArray();
            for (Recording recording : recordings) array.put(recording.json());
            byte[] bytes = new JSONObject().put("version", 2).put("recordings", array)
                .put("series", seriesData).toString()
                .getBytes(StandardCharsets.UTF_8);
            output = ledger.startWrite();
            output.write(bytes);
            ledger.finishWrite(output);
        } catch (Exception e) {
            if (output != null) ledger.failWrite(output);
            throw new IllegalStateException("Cannot safely save the recording list. Check device storage.");
        }
    }

    /**
     * Recursively sums file sizes, counting only paths that owned accepts; anything unreadable or
     * outside a known volume counts as 0 rather than failing.
     */
    private long folderBytes(File directory) {
        try {
            if (!owned(directory)) return 0;
            if (directory.isFile()) return directory.length();
            long total = 0;
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) total += folderBytes(file);
            return total;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The internal recordings directory is always known; external ones only after storageVolumes
     * has recorded them.
     */
    private boolean knownVolume(File volume) {
        if (volume == null) return false;
        if (volume.equals(new File(context.getFilesDir(), "recordings"))) return true;
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getStringSet("known", Collections.emptySet()).contains(volume.getAbsolutePath());
    }

    /**
     * A volume is usable only when it is among the connected volumes and is a writable directory;
     * this also refreshes the known set through storageVolumes.
     */
    private boolean availableVolume(File volume) {
        for (File candidate : storageVolumes()) {
            if (candidate.equals(volume)) return volume.isDirectory() && volume.canWrite();
        }
        return false;
    }

    /**
     * A path is owned only when its canonical and absolute forms match, which rejects symbolic
     * links and dot steps along it, and some ancestor, not the path itself, is a known volume.
     * Example: <volume>/<id>/seg.ts is owned through <volume>, while <volume> alone is not unless
     * one of its own ancestors is known.
     */
    private boolean owned(File target) throws IOException {
        if (!target.getCanonicalPath().equals(target.getAbsolutePath())) return false;
        File parent = target.getParentFile();
        while (parent != null) {
            if (knownVolume(parent)) return true;
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * Deletes depth first, checking ownership at every level. A failure midway leaves what was
     * already deleted removed and is reported as an IllegalStateException.
     */
    private void deleteFolder(File target) {
        try {
            if (!owned(target)) throw new IOException("Unsafe recording path");
            if (target.isDirectory()) {
                File[] files = target.listFiles();
                if (files != null) for (File file : files) deleteFolder(file);
            }
            if (target.exists() && !target.delete()) throw new IOException("Cannot remove recording file");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot remove this recording safely. No other app files were changed.");
        }
    }

    /**
     * Each recording gets its own action because request code 0 is shared and extras do not tell
     * PendingIntents apart; FLAG_UPDATE_CURRENT keeps the extra current on an existing one.
     */
    private PendingIntent alarmIntent(Recording recording) {
        Intent intent = new Intent(context, RecordingAlarmReceiver.class)
            .setAction("com.belrotra.currytv.RECORD." + recording.id)
            .putExtra("recordingId", recording.id);
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Fires at startMs, or 500 ms from now if that has passed; setting the same PendingIntent
     * again replaces any earlier alarm for this recording.
     */
    private void alarm(Recording recording) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        long trigger = Math.max(System.currentTimeMillis() + 500, recording.startMs);
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarmIntent(recording));
    }

    private void cancelAlarm(Recording recording) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.cancel(alarmIntent(recording));
    }

    /**
     * From API 26 on, the service is started with startForegroundService; earlier versions use
     * startService.
     */
    void startService(String id) {
        Intent intent = new Intent(context, RecordingService.class).putExtra("recordingId", id);
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * Falls back to a generic hint when the exception carries no message.
     */
    private String readable(Exception e) {
        return e.getMessage() == null ? "Recording could not start. Check network and storage." : e.getMessage();
    }
}
