package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.discovery.DiscoveryKind;
import com.belrotra.currytv.discovery.DiscoveryRequest;
import com.belrotra.currytv.discovery.DiscoveryResult;
import com.belrotra.currytv.discovery.DiscoveryTarget;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.ProfileUi;
import com.belrotra.currytv.features.SeriesManager;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.ui.DiscoveryView;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.updates.UpdateController;
import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodLibraryView;
import com.belrotra.currytv.vod.VodMetadata;
import com.belrotra.currytv.vod.VodPlayback;
import com.belrotra.currytv.vod.VodProgressStore;
import com.belrotra.currytv.vod.VodRepository;
import com.belrotra.currytv.vod.VodSeries;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(3);

    private CatalogRepository catalog;
    private ProfileStore profiles;
    private ProfileUi profileUi;
    private PlaybackEngine engine;
    private RecordingManager recorder;
    private SeriesManager series;
    private VodProgressStore vodProgress;
    private UpdateController updates;

    private NavigationState navigation;
    private DiscoveryView discoveryView;
    private DiscoveryRequest displayedDiscoveryRequest;
    private VodLibraryView vodLibrary;
    private boolean activationScreenVisible;
    private AlertDialog updateDialog;
    private final Set<Dialog> appDialogs = new HashSet<>();
    private volatile boolean destroyed;
    private volatile boolean ready;
    private volatile boolean resumed;

    private String playerMessage = "Choose a channel to watch";
    private Channel currentChannel;
    private Channel selectedChannel;
    private String currentRecordingId;
    private String currentRecordingTitle;
    private boolean resumeOnPlayerReturn;
    private boolean resumePlayback;
    private VodRepository vodRepository;
    private VodItem currentVod;
    private String currentVodProfile = "";
    private long currentVodRevision;
    private volatile long detailRequest;
    private volatile int playbackRequest;
    private boolean vodLoading;
    private boolean vodFinished;
    private int vodTicketRetries;
    private long lastVodSave;

    private void openDiscoveryResult(DiscoveryResult result) {
        DiscoveryRequest request = displayedDiscoveryRequest;
        // A missing or outdated request means the shown results no longer match the current scope,
        // so nothing is opened from them.
        if (request == null || !discoveryCurrent(request)) {
            refreshDiscoveryScope();
            toast("Search access changed. Choose a current result.");
            return;
        }
        // The journey is saved before navigating away, so returning restores the search.
        saveDiscoveryJourney();
        if (result.kind == DiscoveryKind.MOVIE || result.kind == DiscoveryKind.SERIES) {
            // The request is captured now so a later source choice is checked against the results
            // that were on screen when it was offered.
            DiscoveryRequest libraryRequest = displayedDiscoveryRequest;
            List<DiscoveryTarget> library = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (DiscoveryTarget target : result.availability) {
                if (target.kind == result.kind && vodSourceEnabled(target.source)
                        && seen.add(target.source + ":" + target.providerId)) {
                    library.add(target);
                }
            }
            // With exactly one permitted source the title opens directly; with several the user
            // picks one.
            if (library.isEmpty()) {
                toast("This library source is no longer available.");
            } else if (library.size() == 1) {
                openVodAvailability(library.get(0), result.stableId, libraryRequest);
            } else {
                List<String> labels = new ArrayList<>();
                List<Runnable> actions = new ArrayList<>();
                for (DiscoveryTarget target : library) {
                    labels.add(target.source.toUpperCase(Locale.US));
                    actions.add(() -> openVodAvailability(target, result.stableId, libraryRequest));
                }
                choose(result.title, "Choose a library source.", labels, actions);
            }
            return;
        }
        if (result.kind == DiscoveryKind.GAME) {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            for (DiscoveryTarget target : result.availability) {
                if (target.kind != DiscoveryKind.CHANNEL) continue;
                Channel channel = resolveDiscoveryChannel(target.channelId);
                if (channel == null) continue;
                labels.add(channelDisplayName(channel));
                actions.add(() -> {
                    // The channel is resolved again at selection time, since access may have
                    // changed while the chooser was open.
                    Channel fresh = resolveDiscoveryChannel(target.channelId);
                    if (fresh != null) watch(fresh);
                    else toast("This channel is no longer available.");
                });
            }
            if (labels.isEmpty()) toast("No permitted broadcaster candidate is available.");
            else choose(result.title, "Broadcaster candidates; event coverage may vary.",
                    labels, actions);
            return;
        }
        // Opens the first target whose channel still resolves: a live channel directly,
        // an airing only while it matches a program that has not ended yet.
        for (DiscoveryTarget target : result.availability) {
            Channel channel = resolveDiscoveryChannel(target.channelId);
            if (channel == null) continue;
            if (target.kind == DiscoveryKind.CHANNEL) {
                watch(channel);
                return;
            }
            if (target.kind == DiscoveryKind.AIRING) {
                for (Program candidate : catalog.programsFor(channel.id)) {
                    // The time is read per candidate, so an airing that ends during the scan is
                    // not opened.
                    long now = System.currentTimeMillis();
                    if (candidate.startMs == target.startMs && candidate.endMs == target.endMs
                            && candidate.episodeId.equals(target.episodeId) && candidate.endMs > now) {
                        programDetails(channel, candidate);
                        return;
                    }
                }
            }
        }
        toast("This airing or channel is no longer available. Refresh your search.");
    }

    private void openVodAvailability(DiscoveryTarget target, String stableId, DiscoveryRequest request) {
        if (!discoveryCurrent(request) || !vodSourceEnabled(target.source)) {
            refreshDiscoveryScope();
            toast("This library source is no longer available. Choose a current result.");
            return;
        }
        openVodDetail(target.source, target.kind == DiscoveryKind.MOVIE ? "vod" : "series",
                target.providerId, null, stableId);
    }

    private void renderVodLibrary(LinearLayout root) {
        Set<String> sources = selectedPlaylists();
        String source = navigation.current().librarySource;
        // An unselected or stale source falls back to the first selected playlist, or to "p" when
        // none are selected.
        if (!sources.contains(source)) source = sources.isEmpty() ? "p" : sources.iterator().next();
        navigation.current().librarySource = source;
        if (sources.size() > 1) {
            LinearLayout picker = row();
            for (String candidate : sources) {
                String opening = candidate.equals(source) ? "› " : "";
                picker.addView(button(opening + candidate.toUpperCase(Locale.US),
                        "vod-source:" + candidate, () -> {
                            navigation.current().librarySource = candidate;
                            render();
                        }));
            }
            root.addView(picker);
        }
        // The shared library view is detached before being re-added, because Android refuses to
        // add a view that still has a parent.
        detach(vodLibrary.view());
        root.addView(vodLibrary.view(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        vodLibrary.show(source, navigation.current().page == NavigationState.Page.MOVIES
                ? "vod" : "series");
    }

    private boolean vodCurrent(VodItem item, String profile, long revision) {
        return item != null && !destroyed && profile.equals(profiles.activeId())
                && revision == discoveryRevision() && vodRepository.allowed(item);
    }

    private boolean detailCurrent(long generation, String source, String profile, long revision) {
        return resumed && !destroyed && generation == detailRequest
                && vodRepository.current(source, profile, revision);
    }

    private void openVodDetail(String source, String type, String id, String seriesId, String stableId) {
        // One generation counter serves both title details and episode pages, so opening anything
        // newer makes every older pending load discard its result.
        long generation = ++detailRequest;
        long revision = discoveryRevision();
        String profile = profiles.activeId();
        toast("Loading title details…");
        workers.execute(() -> {
            try {
                // Checked before the network call so stale requests skip the fetch.
                if (!detailCurrent(generation, source, profile, revision)) return;
                if ("series".equals(type)) {
                    VodSeries data = vodRepository.series(source, id, null, 1);
                    main.post(() -> {
                        // The stableId check keeps a response from being shown for a different
                        // title than the one the user chose.
                        if (detailCurrent(generation, source, profile, revision)
                                && data.item.stableId().equals(stableId)) showVodSeries(data);
                    });
                } else {
                    VodItem item = vodRepository.detail(source, type, id, seriesId);
                    // The saved position is read on the worker thread together with the detail
                    // fetch.
                    long resumeMs = vodProgress.position(profile, item);
                    main.post(() -> {
                        if (detailCurrent(generation, source, profile, revision)
                                && item.stableId().equals(stableId)) showVodPlayable(item, resumeMs);
                    });
                }
            } catch (Exception exception) {
                main.post(() -> {
                    if (detailCurrent(generation, source, profile, revision))
                        notice("Title unavailable",
                                "Check your connection and activation, then select the title again.");
                });
            }
        });
    }

    private void showVodPlayable(VodItem item, long resumeMs) {
        String profile = profiles.activeId();
        long revision = discoveryRevision();
        if (!vodCurrent(item, profile, revision)) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Resume is offered only for a positive saved position.
        if (resumeMs > 0L) {
            labels.add("Resume · " + duration(resumeMs));
            actions.add(() -> { if (vodCurrent(item, profile, revision)) playVod(item, resumeMs, false); });
        }
        labels.add("Play from beginning");
        actions.add(() -> { if (vodCurrent(item, profile, revision)) playVod(item, 0L, false); });
        choose(item.title, VodMetadata.details(item), labels, actions);
    }

    private void showVodSeries(VodSeries data) {
        String profile = profiles.activeId();
        long revision = discoveryRevision();
        if (!vodCurrent(data.item, profile, revision)) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (VodItem episode : data.episodes) {
            // For season 2, episode 5 this reads "S2 E5 · " followed by the episode title.
            labels.add("S" + episode.season + " E" + episode.episode + " · " + episode.title);
            actions.add(() -> {
                if (vodCurrent(episode, profile, revision))
                    openVodDetail(episode.source, episode.type, episode.id, episode.seriesId,
                            episode.stableId());
            });
        }
        if (data.page > 1) {
            labels.add("Previous episode page");
            actions.add(() -> loadVodSeries(data.item, data.selectedSeason, data.page - 1));
        }
        if (data.hasMore) {
            labels.add("Next episode page");
            actions.add(() -> loadVodSeries(data.item, data.selectedSeason, data.page + 1));
        }
        for (VodSeries.Season seasonItem : data.seasons) {
            // Every season except the selected one gets an entry; when no season is selected, all
            // are listed. The null check comes before the int comparison unboxes selectedSeason.
            if (data.selectedSeason == null || seasonItem.number != data.selectedSeason) {
                labels.add("Open " + seasonItem.name);
                actions.add(() -> loadVodSeries(data.item, seasonItem.number, 1));
            }
        }
        // For example "Choose an episode · Season 1 · Page 2".
        String summary = "Choose an episode · "
                + (data.selectedSeason == null ? "No episodes available"
                : "Season " + data.selectedSeason + " · Page " + data.page);
        choose(data.item.title, summary, labels, actions);
    }

    private void loadVodSeries(VodItem series, Integer season, int page) {
        long generation = ++detailRequest;
        long revision = discoveryRevision();
        String profile = profiles.activeId();
        if (!vodCurrent(series, profile, revision)) return;
        workers.execute(() -> {
            try {
                if (!detailCurrent(generation, series.source, profile, revision)) return;
                VodSeries data = vodRepository.series(series.source, series.id, season, page);
                main.post(() -> {
                    if (detailCurrent(generation, series.source, profile, revision)) showVodSeries(data);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (detailCurrent(generation, series.source, profile, revision))
                        notice("Episodes unavailable", "Select the series again to retry.");
                });
            }
        });
    }

    private void playVod(VodItem item, long startMs, boolean refreshTicket) {
        String profile = profiles.activeId();
        long revision = discoveryRevision();
        // vodLoading blocks a second load until the current one posts back.
        if (!resumed || !vodCurrent(item, profile, revision) || vodLoading) return;
        // Bumping the counter makes any earlier in-flight playVod or nextVodEpisode drop its
        // result when it checks the request number.
        int request = ++playbackRequest;
        vodLoading = true;
        dismissAppDialogs();
        saveDiscoveryJourney();
        // On a refresh, retryVodTicket has already saved progress, and the retry count must
        // survive so the limit holds.
        if (!refreshTicket) {
            saveVodProgress(false);
            vodTicketRetries = 0;
        }
        playerMessage = "Opening title…";
        updatePlaybackStatus();
        workers.execute(() -> {
            try {
                // Checked again on the worker, since the activity may have paused, the profile may
                // have changed or a newer request may have started while the task waited in the
                // queue.
                if (request != playbackRequest || !resumed || !vodCurrent(item, profile, revision)) return;
                // Episodes are fetched with their series as parent; movies and series items pass
                // null.
                String parentId = "episode".equals(item.type) ? item.seriesId : null;
                VodItem fresh = vodRepository.detail(item.source, item.type, item.id, parentId);
                // Throwing here sends a changed title to the same failure notice as a network
                // error.
                if (!fresh.stableId().equals(item.stableId())) throw new IOException("Title changed");
                // Checked once more after the detail fetch, because profile, revision or access
                // can change during that network call.
                if (request != playbackRequest || !resumed || !vodCurrent(fresh, profile, revision)) return;
                VodPlayback playback = vodRepository.playback(fresh);
                main.post(() -> {
                    // A result from a superseded request returns without clearing vodLoading,
                    // because the newer request now owns that flag.
                    if (request != playbackRequest) return;
                    vodLoading = false;
                    if (!resumed || !vodCurrent(fresh, profile, revision)) return;
                    closeMultiview();
                    // A recording being played back is released before the player is switched to
                    // VOD.
                    if (currentRecordingId != null) {
                        recorder.releasePlayback(currentRecordingId);
                        currentRecordingId = null;
                        currentRecordingTitle = null;
                    }
                    currentChannel = null;
                    selectedChannel = null;
                    currentVod = fresh;
                    currentVodProfile = profile;
                    currentVodRevision = revision;
                    vodFinished = false;
                    resumeOnPlayerReturn = false;
                    // If the engine rejects the stream, stopVod clears the VOD state just assigned
                    // above.
                    try {
                        engine.playVod(fresh.stableId(),
                                Uri.parse(playback.uri.toString()),
                                vodMimeType(fresh.extension), startMs);
                        openPlayer();
                    } catch (RuntimeException exception) {
                        stopVod();
                        notice("Playback unavailable", "Return to this title and retry.");
                    }
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (request != playbackRequest) return;
                    vodLoading = false;
                    if (resumed && vodCurrent(item, profile, revision)) {
                        playerMessage = "This title could not be opened. Check your connection or "
                                + "verify Help access, then retry.";
                        updatePlaybackStatus();
                        notice("Playback unavailable", playerMessage);
                    }
                });
            }
        });
    }

    /**
     * Matching is case-insensitive, so "MKV" gives video/x-matroska. A null or unknown extension
     * returns null.
     */
    private static String vodMimeType(String extension) {
        String value = extension == null ? "" : extension.toLowerCase(Locale.US);
        switch (value) {
            case "mp4":
            case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "m3u8": return "application/x-mpegURL";
            case "ts": return "video/mp2t";
            default: return null;
        }
    }

    private void retryVodTicket() {
        VodItem item = currentVod;
        if (item == null || vodLoading) return;
        // Access lost mid-playback stops the title rather than refreshing its stream.
        if (!vodCurrent(item, currentVodProfile, currentVodRevision)) {
            stopVod();
            notice("Library access changed", "Return to the library after verifying access.");
            return;
        }
        // Each fresh play allows only one stream refresh; the count is reset to 0 only when
        // refreshTicket is false.
        if (vodTicketRetries >= 1) {
            playerMessage = "This title could not continue. Return to its details to try again.";
            updatePlaybackStatus();
            showPlaybackFailure(0);
            return;
        }
        vodTicketRetries++;
        // The position is read before pausing so the refreshed stream restarts at the same point.
        long position = engine.positionMs();
        saveVodProgress(false);
        engine.pause();
        playVod(currentVod, position, true);
    }

    private void saveVodProgress(boolean completed) {
        VodItem item = currentVod;
        if (item == null || vodProgress == null || engine == null) return;
        try {
            // A completed or finished title is saved at 0, so showVodPlayable offers no Resume for
            // it next time.
            long position = completed || vodFinished ? 0L : engine.positionMs();
            vodProgress.save(currentVodProfile, item, position, engine.durationMs());
            // elapsedRealtime is monotonic, so wall-clock changes do not affect save spacing.
            lastVodSave = SystemClock.elapsedRealtime();
        } catch (RuntimeException ignored) {
            // Saving progress is best-effort.
        }
    }

    private void stopVod() {
        // Cleared even when nothing is playing, so a load that never posts back cannot block later
        // plays.
        vodLoading = false;
        if (currentVod == null) return;
        saveVodProgress(vodFinished);
        engine.stop();
        currentVod = null;
        currentVodProfile = "";
        vodLoading = false;
        resumeOnPlayerReturn = false;
        resumePlayback = false;
    }

    private void finishVod() {
        // The vodFinished guard makes repeated end-of-stream signals save and prompt only once.
        if (currentVod == null || vodFinished) return;
        vodFinished = true;
        saveVodProgress(true);
        setOverlay(true);
        playerMessage = "Video finished";
        updatePlaybackStatus();
        // The next-episode prompt is offered only for episodes while the player page is visible
        // and the activity is resumed.
        if ("episode".equals(currentVod.type) && resumed
                && navigation.current().page == NavigationState.Page.PLAYER) {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            labels.add("Next episode");
            actions.add(this::nextVodEpisode);
            labels.add("Back to library / search");
            actions.add(this::goBack);
            choose("Episode finished", currentVod.title, labels, actions);
        }
    }

    private void nextVodEpisode() {
        VodItem current = currentVod;
        if (current == null || !"episode".equals(current.type)) return;
        String profile = currentVodProfile;
        long revision = currentVodRevision;
        // The counter is claimed before the currency check, so any pending playback or lookup is
        // abandoned even when this call returns early.
        int request = ++playbackRequest;
        if (!vodCurrent(current, profile, revision)) return;
        toast("Finding the next episode…");
        workers.execute(() -> {
            try {
                if (request != playbackRequest || !resumed
                        || !vodCurrent(current, profile, revision)) return;
                VodSeries data = vodRepository.series(current.source, current.seriesId,
                        current.season, 1);
                VodItem next = null;
                Integer nextSeason = null;
                int page = 1;
                // Pages of the current season are scanned until a later episode turns up, the
                // pages run out, or 278 pages have been read.
                while (page <= 278) {
                    if (!vodCurrent(current, profile, revision) || request != playbackRequest) return;
                    for (VodItem candidate : data.episodes) {
                        // This keeps the smallest episode number above the current one, so
                        // unordered pages still yield the next episode: from episode 4, candidates
                        // 7 and 5 give 5.
                        if (candidate.episode > current.episode
                                && (next == null || candidate.episode < next.episode)) next = candidate;
                    }
                    if (next != null || !data.hasMore) break;
                    page++;
                    data = vodRepository.series(current.source, current.seriesId,
                            current.season, page);
                }
                if (next == null) {
                    // When no later episode exists in this season, the next season is the
                    // lowest-numbered later season with at least one episode, taken from the last
                    // page fetched.
                    for (VodSeries.Season seasonItem : data.seasons) {
                        if (seasonItem.number > current.season && seasonItem.total > 0
                                && (nextSeason == null || seasonItem.number < nextSeason)) {
                            nextSeason = seasonItem.number;
                        }
                    }
                    if (nextSeason != null) {
                        VodSeries nextSeries = vodRepository.series(current.source, current.seriesId,
                                nextSeason, 1);
                        // An empty first page of that season leaves next null, which reports the
                        // series as complete.
                        if (!nextSeries.episodes.isEmpty()) next = nextSeries.episodes.get(0);
                    }
                }
                VodItem result = next;
                main.post(() -> {
                    if (request != playbackRequest
                            || !vodCurrent(current, profile, revision) || !resumed) return;
                    if (result == null) notice("Series complete", "No next episode is available.");
                    else playVod(result, 0L, false);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (request == playbackRequest
                            && vodCurrent(current, profile, revision) && resumed)
                        notice("Next episode unavailable", "Return to the series details to choose an episode.");
                });
            }
        });
    }

    private void initializeUpdates() {
        updates = new UpdateController(this, new UpdateController.Host() {
            @Override
            public boolean isPlaybackVisible() {
                return navigation.current().page == NavigationState.Page.PLAYER;
            }

            @Override
            public boolean canShowUpdatePrompt() {
                // Dismissed dialogs are pruned first, so closed ones do not block the prompt.
                appDialogs.removeIf(dialog -> !dialog.isShowing());
                // The update prompt appears only when no other app dialog is showing; the update
                // dialog itself may still be open.
                return resumed && ready && !destroyed && !activationScreenVisible
                        && (profileUi == null || !profileUi.hasVisibleDialog())
                        && (discoveryView == null || !discoveryView.hasVisibleDialog())
                        && navigation.current().page != NavigationState.Page.PLAYER
                        && (appDialogs.isEmpty() || appDialogs.size() == 1
                        && appDialogs.contains(updateDialog));
            }

            @Override
            public boolean isRecordingActive() {
                try {
                    for (Recording recording : recorder.list()) {
                        // Only the "recording" status counts as active.
                        if ("recording".equals(recording.status)) return true;
                    }
                } catch (RuntimeException ignored) {
                    // An unreadable recording list counts as an active recording.
                    return true;
                }
                return false;
            }

            @Override
            public void showUpdateDialog(AlertDialog dialog) {
                updateDialog = dialog;
                showDialog(dialog);
            }

            @Override
            public void showNonModalUpdateNotice(String message) {
                toast(message);
            }

            @Override
            public void onUpdateAvailabilityChanged(boolean available) {}
        });
        // When created while already resumed, the controller is told about the foreground at once.
        if (resumed) updates.onForeground();
    }
}
