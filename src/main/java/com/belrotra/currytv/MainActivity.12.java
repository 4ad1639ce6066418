package com.belrotra.currytv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.belrotra.currytv.auth.ActivationClient;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.data.GuideSearchRepository;
import com.belrotra.currytv.discovery.DiscoveryKind;
import com.belrotra.currytv.features.ConnectionDiagnostics;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.ProfileUi;
import com.belrotra.currytv.features.SeriesJobService;
import com.belrotra.currytv.features.SeriesManager;
import com.belrotra.currytv.features.SeriesRule;
import com.belrotra.currytv.features.SeriesUi;
import com.belrotra.currytv.features.UiActionScope;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.playback.PlaybackFormat;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.ui.NavigationState;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final class ApplicationGuide {
        /**
         * One repository is shared by all activity instances. It is built lazily from the
         * application context so it never holds an Activity.
         */
        private static GuideSearchRepository instance;
        static synchronized GuideSearchRepository get(Context context) {
            if (instance == null) instance = new GuideSearchRepository(context.getApplicationContext());
            return instance;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Background work runs on at most three threads at once.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private CatalogRepository catalog;
    private ActivationClient activation;
    private SeriesManager series;
    private PlaybackEngine engine;
    private RecordingManager recorder;
    private NavigationState navigation;
    private final Map<String, TextView> recordingLabels = new HashMap<>();

    private volatile boolean active;
    private Channel currentChannel;
    private String currentRecordingId;
    private String currentRecordingTitle;
    private volatile boolean destroyed;
    private boolean metadataLoading;
    private boolean multiView;
    private volatile int playbackRequest;
    private Channel previousChannel;
    private ProfileUi profileUi;
    private ProfileStore profiles;
    private volatile boolean ready;
    private boolean resumeOnPlayerReturn;
    private boolean resumePlayback;
    private volatile boolean resumed;
    private int scaleMode;
    private Channel selectedChannel;

    private String observedProfileId = "";
    /**
     * These observed values are updated only by onProfileDataChanged.
     */
    private long observedProfileRevision = -1L;
    private final Set<String> knownProfileIds = new HashSet<>();
    private final Set<Dialog> appDialogs = new HashSet<>();
    private boolean startupResumePending = true;
    private String playerMessage = "Choose a channel to watch";
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    private final List<Integer> recents = new ArrayList<>();
    private List<Recording> recordings = Collections.emptyList();
    private String librarySignature = "";

    private void syncProfilePreferences() {
        if (profiles == null) return;
        favorites.clear(); favorites.addAll(profiles.favorites());
        recents.clear(); recents.addAll(profiles.recents());
        scaleMode = profiles.scaleMode();
    }

    private String activeProfileName() {
        if (profiles != null) {
            for (ProfileStore.Profile profile : profiles.listProfiles()) {
                if (profile.id.equals(profiles.activeId())) return profile.name;
            }
        }
        // Used when there is no ProfileStore or the active id is not listed.
        return "Household";
    }

    private boolean canSeePrograms(Channel channel) {
        // Without a ProfileStore, every channel shows programs and keeps its own name.
        return profiles == null || profiles.canSeePrograms(channel);
    }

    private String channelDisplayName(Channel channel) {
        return profiles == null ? channel.name : profiles.displayName(channel);
    }

    private List<Channel> presentedChannels(List<Channel> source, boolean group) {
        if (profiles == null) return source;
        List<Channel> filtered = profiles.project(source);
        if (!group || profiles.groups().isEmpty()) return filtered;
        // Each group is shown once, as its first member that is presented.
        Map<String, List<String>> groups = profiles.groups();
        Map<String, String> byMember = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : groups.entrySet()) {
            // putIfAbsent means a channel listed in several groups belongs to the first group met
            // while iterating groups().
            for (String member : entry.getValue()) byMember.putIfAbsent(member, entry.getKey());
        }
        Set<String> rendered = new HashSet<>();
        List<Channel> merged = new ArrayList<>();
        Map<String, Channel> presentedById = new HashMap<>();
        for (Channel channel : filtered) presentedById.put(channel.stableId, channel);
        for (Channel channel : filtered) {
            String groupId = byMember.get(channel.stableId);
            if (groupId != null) {
                // Only the first presented member of a group reaches this point. Later members are
                // skipped.
                if (!rendered.add(groupId)) continue;
                Channel selected = channel;
                // The representative is the first presented member in the group's own order,
                // placed where the group's first presented channel appears in filtered order. The
                // channel itself is always in presentedById, so a representative is always found.
                for (String member : groups.get(groupId)) {
                    if (presentedById.containsKey(member)) { selected = presentedById.get(member); break; }
                }
                channel = selected;
            }
            merged.add(channel);
        }
        return merged;
    }

    private boolean ensureChannelAccess(Channel channel, Runnable continuation) {
        if (channel == null) return false;
        if (profiles == null || profiles.allowed(channel)) return true;
        if (profileUi != null && resumed) {
            startupResumePending = false;
            // Bumping the request counter makes any older pending unlock callback stale. The
            // callback rechecks everything, because the unlock may finish after the activity
            // paused, the profile switched, another request started or the channel was locked
            // again.
            final int request = ++playbackRequest;
            final String profileId = profiles.activeId();
            profileUi.requestChannel(channel, () -> {
                if (destroyed || !resumed || request != playbackRequest
                        || !profileId.equals(profiles.activeId())
                        || !profiles.allowed(channel)) return;
                continuation.run();
            });
        }
        // Returns false even when an unlock prompt was shown. The caller must stop here, and the
        // continuation runs later only if every recheck passes.
        return false;
    }

    private void onProfileDataChanged() {
        // Profile changes are ignored until startup has finished.
        if (destroyed || !ready || profiles == null) return;
        // Open dialogs captured the old profile state, so they are closed first.
        dismissAppDialogs();
        String activeId = profiles.activeId();
        // Compared before observedProfileId is updated below, so this detects a switch since the
        // last pass.
        boolean activeProfileChanged = !activeId.equals(observedProfileId);
        refreshDiscoveryScope();
        Set<String> currentProfileIds = new HashSet<>();
        for (ProfileStore.Profile profile : profiles.listProfiles()) currentProfileIds.add(profile.id);
        // Profiles that disappeared since the last pass have their series rules handed to
        // SeriesManager on a worker thread.
        for (String removed : new HashSet<>(knownProfileIds)) {
            if (!currentProfileIds.contains(removed) && series != null) {
                workers.execute(() -> series.adoptRemovedProfile(removed));
            }
        }
        knownProfileIds.clear();
        knownProfileIds.addAll(currentProfileIds);

        boolean removedPlaybackSource = false;
        // All four panes are checked. The channel actually playing is preferred over the pane's
        // requested channel.
        for (int index = 0; index < 4; index++) {
            PlaybackEngine pane = paneEngine(index);
            Channel pipeline = pane == null ? null : pane.actualChannel();
            if (pipeline == null) pipeline = paneChannel(index);
            if (pipeline != null && !profiles.allowed(pipeline)) removedPlaybackSource = true;
        }
        if (activeProfileChanged || removedPlaybackSource) {
            // Invalidates pending unlock callbacks and playback requests made under the old
            // profile.
            playbackRequest++;
            startupResumePending = false; resumePlayback = false; resumeOnPlayerReturn = false;
            closeMultiview();
            if (engine != null) engine.stop();
            if (currentRecordingId != null) { recorder.releasePlayback(currentRecordingId); currentRecordingId = null; currentRecordingTitle = null; }
            currentChannel = null; selectedChannel = null; previousChannel = null;
            // Navigation restarts on today's page.
            navigation = new NavigationState(day(System.currentTimeMillis()));
        }
        // Even without a profile switch, a recording that is no longer visible to this profile is
        // stopped and released.
        if (currentRecordingId != null) {
            boolean visible = false;
            for (Recording recording : recordings) if (recording.id.equals(currentRecordingId) && canSeeRecording(recording)) visible = true;
            if (!visible) { engine.stop(); recorder.releasePlayback(currentRecordingId); currentRecordingId = null; currentRecordingTitle = null; navigation = new NavigationState(day(System.currentTimeMillis())); }
        }

        // Cached recordings and labels belong to the previous scope. They are reloaded only when
        // resumed.
        recordings = Collections.emptyList();
        recordingLabels.clear();
        observedProfileId = activeId;
        observedProfileRevision = profiles.revision();
        syncProfilePreferences();
        for (int index = 0; index < 4; index++) {
            PlaybackEngine pane = paneEngine(index);
            if (pane != null) pane.setScaleMode(scaleMode);
        }
        librarySignature = "";
        if (resumed) { render(); refreshRecordings(false); }
    }

    private void attemptStartupRestore() {
        // startupResumePending stays set until every precondition holds, so later calls retry the
        // restore.
        if (!startupResumePending || destroyed || !ready || !resumed || !liveAccess() || metadataLoading || profiles == null) {
            return;
        }
        // Cleared before the restoreEnabled check, so a startup restore is attempted at most once.
        startupResumePending = false;
        if (!profiles.restoreEnabled()) return;
        String lastChannel = profiles.lastSuccessfulChannel();
        Channel channel = channelForStableId(lastChannel);
        if (channel == null) {
            // No message when the stored value is empty.
            if (!lastChannel.isEmpty()) toast("Your last channel is unavailable in the enabled playlists.");
            return;
        }
        if (!profiles.allowed(channel)) {
            playerMessage = "Your last channel is locked. Choose Resume channel to unlock.";
            render();
            return;
        }
        watch(channel);
        setOverlay(false);
    }

    private Channel channelForStableId(String stableId) {
        // Accepts ids like "play:42", which looks up catalog channel 42. A missing prefix,
        // non-digits or an int overflow all give null.
        if (stableId == null || !stableId.startsWith("play:")) return null;
        try { return catalog.channel(Integer.parseInt(stableId.substring("play:".length()))); }
        catch (NumberFormatException ignored) { return null; }
    }

    private void resumeLastChannel() {
        // A manual resume cancels the automatic startup restore.
        startupResumePending = false;
        String lastChannel = profiles.lastSuccessfulChannel();
        Channel channel = channelForStableId(lastChannel);
        if (channel == null) toast("The last channel is not in the enabled playlists.");
        else watch(channel);
    }

    private void showProgramSearch() {
        showSharedSearch(DiscoveryKind.AIRING);
    }

    private void showCreateSeries(Channel channel, Program program) {
        // After an unlock, the continuation re-enters this method and passes the access check.
        if (!ensureChannelAccess(channel, () -> showCreateSeries(channel, program))) return;
        if (!PlaybackFormat.canRecord(channel.source, channel.streamUrl)) {
            notice("Series recording unavailable", "This feed supports live viewing. Recording rules are available for HLS channels.");
            return;
        }
        UiActionScope scope = captureUiScope(false);
        SeriesUi.showCreate(this, profiles.activeId(), channel, program,
                () -> validUiScope(scope) && profiles.allowed(channel) && liveAccess(), () -> {
                    SeriesJobService.request(this);
                    refreshRecordings(true);
                });
    }

    private void showSeriesRules() {
        startupResumePending = false;
        String profileId = profiles.activeId();
        UiActionScope scope = captureUiScope(false);
        SeriesUi.showRules(this, profileId, false, rule -> {
            Channel channel = catalog.channel(rule.channelId);
            return channel != null && canSeePrograms(channel);
        }, rule -> {
            Channel channel = catalog.channel(rule.channelId);
            // After unlocking the rule's channel, the rules dialog reopens.
            if (channel != null) ensureChannelAccess(channel, this::showSeriesRules);
        }, () -> validUiScope(scope), () -> refreshRecordings(true));
    }

    private void showConnectionChecks() {
        startupResumePending = false;
        ConnectionDiagnostics.show(this, catalog, activation, recorder, selectedEngine(), new ConnectionDiagnostics.Actions() {
        @Override public void verifyAccess() {
            if (active) checkEntitlement(); else showActivation(null);
        }
        @Override public void refreshChannels() { refreshMetadata(true); }
        @Override public void refreshGuides() { refreshPlaylistGuide(true); }
        @Override public ConnectionDiagnostics.RuleCounts seriesCounts() {
            int total = 0, enabled = 0, attention = 0, conflicts = 0;
            for (SeriesRule rule : series.rules(profiles.activeId(), false)) {
                total++;
                if (rule.enabled) enabled++;
                // States are matched by keyword in a fixed locale. One state can count toward both
                // attention and conflicts.
                String state = rule.state.toLowerCase(Locale.US);
                if (state.contains("paused") || state.contains("space")) attention++;
                if (state.contains("conflict") || state.contains("overlap")) conflicts++;
            }
            return new ConnectionDiagnostics.RuleCounts(total, enabled, attention, conflicts);
        }
        });
    }

    private void showLiveRewind() {
        // Rewind needs exactly one live channel on the player page. Recording playback and
        // multiview are excluded.
        if (navigation.current().page != NavigationState.Page.PLAYER || currentRecordingId != null
                || currentChannel == null || multiView) {
            notice("Live rewind", "Open one live channel in the player to use rewind. Rewind uses "
                    + "its available stream window or up to 256 MiB / ten minutes of temporary "
                    + "storage, while preserving recording space. Buffers end when you leave or "
                    + "change channel.");
            return;
        }
        PlaybackEngine source = selectedEngine();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Seek controls appear only with a timeshift window. Pause or continue is always offered.
        if (source.timeshiftState().available) {
            labels.add("Rewind 30 seconds");
            // Steps of 30_000 ms, which is 30 seconds each way.
            actions.add(() -> { source.seekBy(-30_000L); armOverlayTimer(); });
            labels.add("Forward 30 seconds");
            actions.add(() -> { source.seekBy(30_000L); armOverlayTimer(); });
            labels.add("Go live");
            actions.add(source::goLive);
        }
        // The label reflects the playback state when the menu opens.
        labels.add(source.desiredPlayback() ? "Pause live TV" : "Continue watching");
        actions.add(() -> {
            if (source.desiredPlayback()) source.pauseLive(); else source.continueLive();
            updatePauseButton();
        });
        Program current = catalog.now(currentChannel.id, System.currentTimeMillis());
        if (current != null && source.canRestartProgram(current.startMs)) {
            labels.add("Restart current program");
            actions.add(() -> source.restartProgram(current.startMs));
        }
        String state = source.timeshiftState().available
                ? "Available window: " + duration(source.timeshiftState().windowMs)
                + " \u00b7 Behind live: " + duration(source.timeshiftState().behindLiveMs)
                : source.timeshiftState().reason;
        state += "\nRewind starts from retained media. Program restart is offered only with a "
                + "verified broadcast-time anchor.";
        choose("Live rewind", state, labels, actions);
    }

    private void showAlternateFeeds(Channel selected) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (Channel candidate : profiles.backupCandidates(selected, catalog.cached().channels)) {
            labels.add(channelDisplayName(candidate) + " [" + candidate.source.toUpperCase(Locale.US) + "]");
            actions.add(() -> watch(candidate));
        }
        choose("Approved alternate feeds",
                "These routes were explicitly grouped. Each feed keeps its identity and source.",
                labels, actions);
    }

    private boolean canSeeRecording(Recording recording) {
        Channel channel = catalog.channel(recording.channelId);
        // An authorized owner sees every recording. Other profiles see only recordings whose
        // channel still exists and shows programs.
        return profiles == null || profiles.ownerAuthorized()
                || (channel != null && canSeePrograms(channel));
    }

    private boolean ensureRecordingAccess(Recording recording, Runnable continuation) {
        if (canSeeRecording(recording)) return true;
        if (profileUi == null) return false;
        Channel channel = catalog.channel(recording.channelId);
        // With the channel gone from the catalog, only the owner prompt can grant access.
        if (channel != null) return ensureChannelAccess(channel, continuation);
        profileUi.requestOwner(continuation);
        return false;
    }

    private void dismissAppDialogs() {
        // Iterates a copy so that listeners that change appDialogs during dismissal do not disturb
        // the loop.
        for (Dialog dialog : new ArrayList<>(appDialogs)) dialog.dismiss();
        appDialogs.clear();
    }

    private Program recordingProgram(Channel channel, String title, long start, long end) {
        for (Program program : catalog.programsFor(channel.id)) {
            // Same title and end, with start inside [startMs, endMs). For a program running 1000
            // to 2000, a recording starting at 1500 and ending at 2000 matches.
            if (program.title.equals(title) && program.endMs == end && program.startMs <= start
                    && start < program.endMs) {
                return program;
            }
        }
        // With no guide entry, a program is built from the recording's own title and times.
        return new Program(channel.id, title, "", start, end);
    }

    private UiActionScope captureUiScope(boolean scheduleEnabled) {
        return new UiActionScope(profiles.activeId(), profiles.revision(), scheduleEnabled);
    }

    private boolean validUiScope(UiActionScope scope) {
        return profiles != null && scope.valid(profiles.activeId(), profiles.revision(),
                resumed && !destroyed, profiles.ownerAuthorized());
    }

    /**
     * Scope is checked before queuing, on the worker before mutating, and on the main thread
     * before reporting. A profile change at any point drops the result.
     */
    private void ownerMutation(UiActionScope scope, Runnable mutation, String success) {
        if (!validUiScope(scope)) return;
        workers.execute(() -> {
            try {
                if (!validUiScope(scope)) return;
                mutation.run();
                main.post(() -> { if (validUiScope(scope)) { toast(success); refreshRecordings(true); } });
            } catch (Exception error) {
                main.post(() -> { if (validUiScope(scope)) notice("Recording not changed", customerError(error, "The change could not be completed.")); });
            }
        });
    }

    private boolean hasPlaybackSurface(NavigationState.Page page) {
        // && binds tighter than ||. The player page always counts, and the other listed pages
        // count only while a channel is current.
        return page == NavigationState.Page.PLAYER
                || currentChannel != null && (page == NavigationState.Page.LIVE
                || page == NavigationState.Page.GUIDE || page == NavigationState.Page.FAVORITES
                || page == NavigationState.Page.RECENTS);
    }

    private void suspendVisiblePlayback() {
        if (engine == null) return;
        // Sticky OR: suspending again while paused does not erase an earlier intent to resume.
        resumeOnPlayerReturn = resumeOnPlayerReturn || engine.desiredPlayback();
        engine.pause();
    }

    private String sharedCaptureWarning(Recording recording) {
        // Deduplicates profiles in first-reference order. The count is distinct profiles, not
        // references.
        Set<String> profileIds = new LinkedHashSet<>();
        for (Recording.Reference reference : recording.references) profileIds.add(reference.profileId);
        List<String> names = new ArrayList<>();
        for (String profileId : profileIds) {
            // Ids not found in the profile list are shown as "Removed profile". With duplicate
            // ids, the last match wins.
            String name = "Removed profile";
            for (ProfileStore.Profile profile : profiles.listProfiles()) if (profile.id.equals(profileId)) name = profile.name;
            names.add(name);
        }
        return "The video captured so far will be kept. This stops the shared capture for "
                + profileIds.size() + " profile(s): " + TextUtils.join(", ", names) + ".";
    }

    private List<Channel> matchingChannels(String query, String category) {
        // Without profiles or with a blank query, the plain catalog filter is used.
        if (profiles == null || query == null || query.trim().isEmpty()) {
            return catalog.cached().filter(query, category);
        }
        Set<Integer> seen = new HashSet<>();
        for (Channel channel : catalog.cached().filter(query, category)) seen.add(channel.id);
        String normalizedQuery = normalizedSearch(query);
        List<Channel> matches = new ArrayList<>();
        // Walks the whole category so results keep catalog order. Base matches are kept, and
        // renamed channels also match on their display name.
        for (Channel candidate : catalog.cached().filter("", category)) {
            if (seen.contains(candidate.id)) { matches.add(candidate); continue; }
            // Channels that are not renamed were already matched by the base filter.
            boolean renamed = !profiles.displayName(candidate).equals(candidate.name);
            if (renamed && tokensMatch(normalizedQuery, normalizedSearch(profiles.displayName(candidate)))) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    private static String normalizedSearch(String value) {
        // NFKD followed by mark removal folds accents, and punctuation runs become single spaces.
        // For example, "Café—Plus!" becomes "cafe plus".
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKD);
        return decomposed.replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.US)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

}
