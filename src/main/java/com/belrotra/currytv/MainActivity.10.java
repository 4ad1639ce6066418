package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.ProfileUi;
import com.belrotra.currytv.features.UiActionScope;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.recording.SpaceInfo;
import com.belrotra.currytv.recording.StoragePolicy;
import com.belrotra.currytv.ui.ActivationSetupCoordinator;
import com.belrotra.currytv.ui.ActivationSourceState;
import com.belrotra.currytv.ui.ActivationUiState;
import com.belrotra.currytv.ui.MultiviewState;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.ui.PlayerRecents;
import com.belrotra.currytv.updates.UpdateController;
import com.belrotra.currytv.vod.VodItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private final ActivationUiState activationUi = new ActivationUiState();
    private final MultiviewState multiState = new MultiviewState();
    private SharedPreferences preferences;
    private CatalogRepository catalog;
    private PlaybackEngine engine;
    private RecordingManager recorder;
    private NavigationState navigation;
    private ProfileStore profiles;
    private ProfileUi profileUi;
    private ActivationSourceState activationSources;
    private ActivationSetupCoordinator activationSetup;
    private boolean activationSetupExplicit;
    private boolean activationScreenVisible;
    private UpdateController updates;
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    private final List<Integer> recents = new ArrayList<>();
    private volatile boolean ready;
    private volatile boolean resumed;
    private volatile boolean active;
    private volatile boolean localOnly;
    private volatile int playbackRequest;
    private boolean startupResumePending = true;
    private boolean metadataLoading;
    private boolean resumePlayback;
    private boolean resumeOnPlayerReturn;
    private boolean multiView;
    private boolean overlayVisible = true;
    private Channel currentChannel;
    private VodItem currentVod;
    private String currentRecordingId;
    private int scaleMode;
    private long accountExpiry;
    private String accountMessage = "";
    private SpaceInfo space;
    private TextView recordingSpace;
    /**
     * Requires owner authorization first; when missing, the owner prompt reruns this method on
     * success. The recording list is read on a worker thread and the dialog is built back on the
     * main thread.
     */
    private void showDangerZone() {
        if (!resumed) return;
        if (profiles != null && !profiles.ownerAuthorized()) {
            profileUi.requestOwner(this::showDangerZone);
            return;
        }
        UiActionScope scope = captureUiScope(true);
        workers.execute(() -> {
            List<Recording> all = recorder.list();
            SpaceInfo current = recorder.space(0);
            File storageVolume = recorder.storageVolume();
            List<Recording> eligible = new ArrayList<>();
            for (Recording recording : all) {
                // Only recordings stored directly in the currently selected storage folder are
                // listed; files left on an earlier selection are not offered here. Empty paths are
                // skipped.
                if (isEligible(recording) && !recording.path.isEmpty()
                        && storageVolume.equals(new File(recording.path).getParentFile())) {
                    eligible.add(recording);
                }
            }
            main.post(() -> {
                // Drops the result if the UI scope captured before the background read no longer
                // matches, so a late result cannot open a dialog over a different screen.
                if (!validUiScope(scope)) return;
                LinearLayout body = dialogColumn();
                body.addView(text("Automatic cleanup only removes finished, unprotected files after 7 days, "
                        + "or files you manually mark. Protected, scheduled, recording and currently playing files are kept. "
                        + "Oldest eligible files go first. Cleanup never removes other apps' files.", 15, 0xFFB7CCE2));
                body.addView(text(spaceDescription(current, false), 15, 0xFFF4F8FF));
                if (eligible.isEmpty()) body.addView(text("No recordings are eligible for cleanup.", 17, 0xFF8DD8FF));
                // The dialog is created before the per-file buttons are added because each
                // button's action dismisses this same dialog.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Danger Zone")
                        .setView(wrap(body))
                        .setNegativeButton("Back", null)
                        .create();
                for (Recording item : eligible) {
                    body.addView(button(item.title + " · " + StoragePolicy.formatBytes(item.bytes),
                            "danger:" + item.id, () -> {
                        dialog.dismiss();
                        recordingActions(item);
                    }));
                }
                if (!eligible.isEmpty()) {
                    body.addView(button("Review cleanup · " + eligible.size() + " eligible files", "danger-cleanup", () -> {
                        dialog.dismiss();
                        confirmAction("Delete all eligible files?",
                                "This permanently deletes eligible recordings on the selected storage location, up to "
                                        + StoragePolicy.formatBytes(current.eligibleBytes) + ". Protected and currently "
                                        + "playing files are kept. You can protect individual files before cleaning.",
                                "Clean eligible files", () -> ownerMutation(scope, () -> recorder.cleanupEligible(),
                                "Eligible recordings cleaned"));
                    }));
                }
                showDialog(dialog);
            });
        });
    }
    /**
     * Requires owner authorization like the Danger Zone. Any failure while listing volumes shows a
     * notice instead of the chooser, and only if the scope is still valid.
     */
    private void chooseStorage() {
        if (!resumed) return;
        if (profiles != null && !profiles.ownerAuthorized()) {
            profileUi.requestOwner(this::chooseStorage);
            return;
        }
        UiActionScope scope = captureUiScope(true);
        workers.execute(() -> {
            try {
                List<File> volumes = recorder.storageVolumes();
                File selected = recorder.storageVolume();
                main.post(() -> {
                    if (!validUiScope(scope)) return;
                    List<String> labels = new ArrayList<>();
                    List<Runnable> actions = new ArrayList<>();
                    for (File volume : volumes) {
                        String label;
                        try {
                            label = Environment.isExternalStorageRemovable(volume)
                                    ? "USB / removable storage" : "Device storage";
                        } catch (Exception ignored) {
                            // Paths the system does not recognise as a storage volume
                            label = "App storage";
                        }
                        labels.add(label + (volume.equals(selected) ? " (selected)" : "")
                                + " · " + StoragePolicy.formatBytes(volume.getUsableSpace()) + " free");
                        // Each action captures its own volume, so the chosen row always selects
                        // that row's location.
                        actions.add(() -> ownerMutation(scope, () -> recorder.setStorageVolume(volume),
                                "Storage selected for new recordings"));
                    }
                    String note = "Only writable app-private locations are offered. New recordings use your "
                            + "selection; existing files stay in their original location. Keep USB connected "
                            + "during recording and playback. Removing the app deletes its app-private recordings.";
                    // With zero or one location there is nothing else to pick, so the note
                    // explains how to add a drive.
                    if (volumes.size() < 2) note += "\nNo additional writable USB recording location was detected. "
                            + "Connect a supported drive and reopen this screen.";
                    choose("Recording storage", note, labels, actions);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (validUiScope(scope)) notice("Storage unavailable", "No writable recording location could be read. Reconnect storage and try again.");
                });
            }
        });
    }
    private String spaceDescription(SpaceInfo info, boolean includesPlanned) {
        String value = "Free: " + StoragePolicy.formatBytes(info.freeBytes)
                + "  ·  Kept free for the TV: " + StoragePolicy.formatBytes(info.reserveBytes)
                + "\nReserved for pending recordings: " + StoragePolicy.formatBytes(info.reservedBytes)
                + "\nAvailable for recording after reservations: " + StoragePolicy.formatBytes(info.usableBytes)
                + " (about " + info.estimatedMinutes + " min)";
        // The per-recording estimate is shown only when the caller asks for it; the settings page
        // and the Danger Zone pass false.
        if (includesPlanned) value += "\nEstimated for this recording: "
                + StoragePolicy.formatBytes(info.estimatedBytes);
        value += "\nDanger Zone on selected storage: " + info.eligibleCount + " files · "
                + StoragePolicy.formatBytes(info.eligibleBytes);
        // A provider message is appended only when it is non-null and non-empty.
        if (info.message != null && !info.message.isEmpty()) {
            value += "\n" + info.message;
        }
        return value;
    }
    private void renderSettings(LinearLayout root) {
        ScrollView settingsScroll = scrollForPage();
        LinearLayout body = column();
        long expiry = accountExpiry;
        body.addView(text("Your viewing profile", 21, 0xFF8DD8FF));
        body.addView(button("Profiles · " + activeProfileName(), "settings-profiles",
                () -> profileUi.showProfiles()));
        body.addView(button("Manage channels", "settings-channel-management",
                () -> profileUi.showChannels()));
        body.addView(button("Alternate feed groups", "settings-feed-groups",
                () -> profileUi.showGroups()));
        body.addView(button("Owner PIN and category locks", "settings-parental",
                () -> profileUi.showSecurity()));
        // Toggling re-renders the page so the On/Off label matches the stored setting.
        body.addView(button("Open last channel: " + (profiles.restoreEnabled() ? "On" : "Off"),
                "settings-autoplay", () -> {
                    profiles.setRestoreEnabled(!profiles.restoreEnabled());
                    render();
                }));
        body.addView(button("Movies and series category access", "settings-vod-grants",
                this::showVodGrants));
        body.addView(button("App updates", "settings-updates", () -> updates.showSettings()));
        body.addView(button("Check for updates", "settings-check-updates", () -> updates.checkNow()));
        body.addView(button("Programs search", "settings-program-search", this::showProgramSearch));
        body.addView(button("Series recordings", "settings-series", this::showSeriesRules));
        body.addView(button("Connection checks", "settings-diagnostics", this::showConnectionChecks));
        body.addView(button("Live rewind help", "settings-timeshift", this::showLiveRewind));
        body.addView(text("Help access", 21, 0xFF8DD8FF));
        // accountMessage takes precedence when non-empty. Otherwise, when active, an expiry of 0
        // means owner access with no end date; any other expiry is in seconds and is multiplied by
        // 1000 for fullTime.
        String summary = accountMessage.isEmpty() ? active
                ? expiry == 0 ? "Active Help owner access" : "Active until " + fullTime(expiry * 1000)
                : "Activation required for live TV and new recordings" : accountMessage;
        body.addView(text(summary, 16, 0xFFF4F8FF));
        body.addView(button(active ? "Verify Help access" : "Activate with Help or code", "settings-activation",
                () -> {
                    if (active) checkEntitlement();
                    else showActivation(null);
                }));
        body.addView(button("Open Help", "settings-help", this::openHelp));
        body.addView(text("Playlists", 21, 0xFF8DD8FF));
        body.addView(text("Current source: " + (activationSources == null ? "Not selected"
                : activationSources.committedSummary()), 16, 0xFFF4F8FF));
        body.addView(text("Change access or choose a playlist in the setup form. Curry TV channels remain available.", 15, 0xFFB7CCE2));
        body.addView(text(playlistSummary(), 16, 0xFFF4F8FF));
        body.addView(button("Change access / playlist", "settings-playlists",
                this::choosePlaylists));
        body.addView(text("Smart Recording", 21, 0xFF8DD8FF));
        // Shows a placeholder until the space figures have been loaded.
        recordingSpace = text(space == null ? "Checking storage…" : spaceDescription(space, false), 15, 0xFFB7CCE2);
        body.addView(recordingSpace);
        body.addView(button("Choose device / USB recording storage", "settings-volume", this::chooseStorage));
        body.addView(button("Review Danger Zone", "settings-danger",
                this::showDangerZone));
        body.addView(text("Only one recording runs at a time; overlapping schedules are rejected. Smart "
                + "Recording keeps at least 1 GiB or 10% of the storage volume free, whichever is larger. "
                + "Estimates allow extra space for changing video quality. Long programs and simultaneous provider "
                + "connections can exceed estimates. Recordings stop safely when the reserve would be crossed. "
                + "Check the final status in Recordings.", 15, 0xFFB7CCE2));
        body.addView(text("Keep important recordings Protected. Finished unprotected recordings become "
                + "cleanup-eligible after 7 days; a manual Danger Zone mark makes them eligible immediately. "
                + "Protected and currently playing files are kept. Other apps' files are never removed. "
                + "Uninstalling Curry TV deletes app-private recordings.", 15, 0xFFB7CCE2));
        body.addView(text("Keep the TV powered and connected. Recording continues while another app is open. "
                + "Unplugging, force-stopping, loss of network or removing USB storage can interrupt capture. "
                + "This app cannot guarantee provider uptime or broadcast rights.", 15, 0xFFB7CCE2));
        body.addView(text("Remote and playback", 21, 0xFF8DD8FF));
        body.addView(text("OK selects; Back returns to your exact previous page and filters. "
                + "With one screen, OK shows controls, Menu opens actions, and Up / Down changes live channels while controls are hidden. "
                + "In the multiview grid, arrows select screens or Add screen; OK / Menu opens screen options. "
                + "Full screen keeps the other streams running; Back restores the grid. "
                + "For four screens, prefer SD or 720p channels when available; fixed-quality channels cannot be reduced by the app. "
                + "Play/Pause controls all open screens. "
                + "Live rewind uses the available provider window or a bounded temporary buffer "
                + "(up to 256 MiB or ten minutes). It ends when you leave or change channel; actual availability "
                + "depends on the stream and safe free space. Saved recordings support seeking.", 15, 0xFFB7CCE2));
        body.addView(button("Refresh channels and guide", "settings-refresh",
                () -> refreshMetadata(true)));
        body.addView(button("App help and download info", "settings-web",
                () -> openWeb("https://app-help.example/tv/curry-app.html")));
        body.addView(text("Curry TV " + installedVersion() + " · Profiles · Live rewind · Series · P / PX", 13, 0xFFB7CCE2));
        settingsScroll.addView(body);
        root.addView(settingsScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }
    private String installedVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "unknown";
        }
    }
    private Set<String> selectedPlaylists() {
        Set<String> selected = new LinkedHashSet<>();
        // Defaults: P is on and PX is off when neither flag has been saved. Insertion order keeps
        // P before PX.
        if (preferences.getBoolean("playlist_p_enabled", true)) selected.add("p");
        if (preferences.getBoolean("playlist_px_enabled", false)) selected.add("px");
        return selected;
    }
    private String playlistSummary() {
        StringBuilder summary = new StringBuilder();
        Set<String> selected = selectedPlaylists();
        // Both playlists are always listed in the fixed order P, PX, one per line, whether or not
        // they are selected.
        for (String playlist : new String[]{"p", "px"}) {
            if (summary.length() > 0) summary.append('\n');
            summary.append(playlist.toUpperCase(Locale.US)).append(" · ");
            if (!selected.contains(playlist)) {
                summary.append("Not added");
            } else if (metadataLoading) {
                summary.append("Refreshing…");
            } else {
                int count = catalog.playlistCount(playlist);
                String status = catalog.playlistStatus(playlist);
                // The count uses grouping separators, for example 12345 becomes "12,345".
                summary.append(String.format(Locale.US, "%,d", count)).append(" channels · ");
                summary.append("available".equals(status) ? "Updated"
                        : "cached".equals(status) ? "Saved list · refresh pending"
                                : "Unavailable · refresh to retry");
                String guide = catalog.playlistGuideStatus(playlist);
                summary.append(" · Guide: ")
                        .append("available".equals(guide) ? "updated"
                                : "cached".equals(guide) ? "saved listings"
                                : "stale".equals(guide)
                                        ? "old listings" : "no current listings");
            }
        }
        return summary.toString();
    }
    private void choosePlaylists() {
        // Refuses while an activation check is running, so setup state is not replaced mid-check.
        if (activationUi.busy()) {
            toast("Activation is already being checked. Please wait for the result.");
            return;
        }
        // Before the setup form opens, any pending startup resume is cancelled, playbackRequest is
        // advanced, and resume on return to the player is cleared. This keeps playback from
        // restarting behind the form.
        startupResumePending = false;
        playbackRequest++;
        resumePlayback = false;
        resumeOnPlayerReturn = false;
        if (engine != null) pausePlayers();
        activationSources = new ActivationSourceState(preferences,
                activationSources != null && !activationSources.requiresChoiceForFreshSetup());
        activationSetup = new ActivationSetupCoordinator(activationUi, activationSources);
        activationSetupExplicit = true;
        activationUi.info("Choose P or PX. Reuse saved Help access, or enter a six-digit Help code.");
        renderActivation();
    }
    private void toggleFavorite(Channel channel) {
        if (channel == null) return;
        // Membership is read before the profile is changed, so the toast describes the toggle that
        // just happened.
        boolean saved = favorites.contains(channel.id);
        profiles.setFavorite(channel.id, !saved);
        syncProfilePreferences();
        toast(saved ? "Removed from Favorites" : "Added to Favorites");
    }
    private void rememberRecent(int id) {
        Channel channel = catalog.channel(id);
        if (channel != null) {
            profiles.recordRecent(channel);
            syncProfilePreferences();
        }
        // Refreshed even when the id is not in the catalog.
        PlayerRecents.refresh(this);
    }
    private void readUserPreferences() {
        try {
            // A non-numeric entry ends this loop; favorites read before it are kept.
            for (String savedFavorite : preferences.getStringSet("favorites", Collections.emptySet())) {
                favorites.add(Integer.parseInt(savedFavorite));
            }
        } catch (Exception ignored) {}
        try {
            JSONArray savedRecents = new JSONArray(preferences.getString("recents", "[]"));
            for (int i = 0; i < savedRecents.length(); i++) {
                // Duplicates are skipped and first occurrences keep their order.
                if (!recents.contains(savedRecents.getInt(i))) recents.add(savedRecents.getInt(i));
            }
        } catch (Exception ignored) {}
        // Clamped to 0..2, for example a stored 5 becomes 2 and -1 becomes 0.
        scaleMode = Math.max(0, Math.min(2, preferences.getInt("scale", 0)));
    }
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Key-up events go to default handling, and so do all keys while the activation screen is
        // shown, before startup is ready, or while there is no engine.
        if (activationScreenVisible || event.getAction() != android.view.KeyEvent.ACTION_DOWN || !ready || engine == null) return super.dispatchKeyEvent(event);
        int key = event.getKeyCode();
        // Play and Play/Pause are consumed off the player page so they have no effect there.
        if (navigation.current().page != NavigationState.Page.PLAYER && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY)) {
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePlayback(); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (multiView || currentChannel == null) {
                resumePlayers();
            } else {
                engine.continueLive();
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // An explicit pause also cancels any resume planned for returning to the player.
            resumeOnPlayerReturn = false;
            if (multiView || currentChannel == null) {
                pausePlayers();
            } else {
                engine.pauseLive();
            }
            return true;
        }
        if (navigation.current().page == NavigationState.Page.PLAYER) {
            if (key == KeyEvent.KEYCODE_MENU) {
                if (multiView) {
                    paneOptions(multiState.focused());
                } else if (currentChannel != null) {
                    channelActions(currentChannel);
                } else {
                    currentInfo();
                }
                return true;
            }
            if (multiView) {
                View focus = getCurrentFocus();
                Object tag = focus == null ? null : focus.getTag();
                boolean paneFocused = tag instanceof String && ((String) tag).startsWith("pane:");
                boolean addFocused = "pane-add".equals(tag);
                int x = key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0);
                int y = key == KeyEvent.KEYCODE_DPAD_UP ? -1 : (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0);
                // Only applies while no pane is expanded. Arrows move focus away from the Add
                // tile, and OK opens the channel picker with -1 as the pane index.
                if (addFocused && multiState.expanded() < 0) {
                    if (x != 0 || y != 0) { moveMultiviewFocus(x, y, true); return true; }
                    if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { chooseMultiviewChannel(-1); return true; }
                }
                // Arrows move between panes when the overlay is hidden or a pane already has
                // focus; while a pane is expanded they fall through.
                if ((!overlayVisible || paneFocused) && multiState.expanded() < 0 && (x != 0 || y != 0)) {
                    moveMultiviewFocus(x, y, false);
                    return true;
                }
                if ((!overlayVisible || paneFocused) && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
                    paneOptions(multiState.focused());
                    return true;
                }
            }
            if (!overlayVisible) {
                if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                    setOverlay(true); return true;
                }
                // With the overlay hidden, Up/Down and Channel keys change live channels; Up and
                // Channel Up step backwards in the list.
                if (selectedLiveChannel() != null && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN)) { zap(key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : 1); return true; }
                // Left/Right seek 30 s (30000 ms) only for a movie, a saved recording, or a live
                // stream with timeshift available.
                if ((currentVod != null || currentRecordingId != null || selectedEngine().timeshiftState().available) && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) { seek(key == KeyEvent.KEYCODE_DPAD_LEFT ? -30000 : 30000); return true; }
            } else if (key != KeyEvent.KEYCODE_BACK) armOverlayTimer();
            if (key == KeyEvent.KEYCODE_MEDIA_REWIND) { seek(-30000); return true; }
            if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seek(30000); return true; }
        } else if (key == KeyEvent.KEYCODE_MENU) {
            View focus = getCurrentFocus();
            Object tag = focus == null ? null : focus.getTag();
            String id = tag instanceof String ? (String) tag : "";
            // Off the player, Menu on a focused channel row opens its actions. A tag like
            // "channel:42" yields id 42. An unparsable id falls through to default handling.
            if (id.startsWith("channel:") || id.startsWith("guide-channel:")) {
                try {
                    String numericChannelId = id.substring(id.indexOf(':') + 1);
                    Channel channel = catalog.channel(Integer.parseInt(numericChannelId));
                    if (channel != null) { channelActions(channel); return true; }
                } catch (Exception ignored) {}
            }
        }
        return super.dispatchKeyEvent(event);
    }
    private void zap(int delta) {
        // Zapping follows the profile's projected channel list when profiles are loaded, so hidden
        // channels are skipped.
        List<Channel> channels = profiles == null ? catalog.cached().channels : profiles.project(catalog.cached().channels);
        Channel current = selectedLiveChannel();
        if (channels.isEmpty() || current == null) return;
        // Wraps around at both ends of the visible channel list
        int index = 0; for (int i = 0; i < channels.size(); i++) if (channels.get(i).id == current.id) { index = i; break; }
        // For 10 channels at index 0 with delta -1: (0 - 1 + 10) % 10 = 9, the last channel.
        // Adding size keeps the sum non-negative before the modulo.
        int next = (index + delta + channels.size()) % channels.size(); watch(channels.get(next)); setOverlay(false);
    }
    @Override
    public void onBackPressed() {
        // Back leaves the activation screen only when live access is active or the app runs
        // local-only; otherwise it falls through to normal back navigation.
        if (activationScreenVisible && (active || localOnly)) { cancelActivationSetup(); return; }
        goBack();
    }
}
