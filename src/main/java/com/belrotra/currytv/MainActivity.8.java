package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.ui.MultiviewChannelPicker;
import com.belrotra.currytv.ui.MultiviewState;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.ui.PlayerOverlayPolicy;
import com.belrotra.currytv.vod.VodItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, View> focusViews = new HashMap<>();
    private NavigationState navigation;
    private PlaybackEngine engine;
    private Channel currentChannel, selectedChannel, previousChannel;
    private String currentRecordingId;
    private VodItem currentVod;
    private CatalogRepository catalog;
    private ProfileStore profiles;
    private SharedPreferences preferences;
    private FrameLayout root, overlay;
    private boolean activationScreenVisible;
    private volatile boolean destroyed;
    private boolean multiView;
    private int scaleMode;
    private boolean overlayVisible = true;
    private float preMultiVolume = 1.0F;
    private String playerMessage = "Choose a channel to watch";
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    private List<Recording> recordings = Collections.emptyList();
    private final Channel[] panePrevious = new Channel[4];
    private final String[] paneMessages = {"", "", "", ""};
    private final boolean[] backgroundWanted = new boolean[4];
    private final FrameLayout[] paneFrames = new FrameLayout[4];
    private final PlayerOverlayPolicy overlayPolicy = new PlayerOverlayPolicy();


    private PlayerOverlayPolicy.Change observePlayback() {
        PlaybackEngine e = selectedEngine();
        // An unexpanded grid always counts as ready to hide. Otherwise the selected engine
        // decides.
        boolean ready = (multiView && multiState.expanded() < 0)
                || (e != null && e.canAutoHideControls());
        return overlayPolicy.update(ready, false, false, overlayVisible);
    }
    private final Runnable hideOverlay = () -> {
        if (navigation != null && navigation.current().page == NavigationState.Page.PLAYER) {
            // When the timer fires but hiding is not allowed yet, the policy is re-run instead of
            // leaving the timer dead.
            if (mayAutoHideOverlay()) setOverlay(false); else updateOverlayForPlayback();
        }
    };

    private boolean mayAutoHideOverlay() {
        observePlayback();
        return overlayPolicy.canHide();
    }

    private void updateOverlayForPlayback() {
        if (activationScreenVisible || destroyed || navigation == null || navigation.current().page != NavigationState.Page.PLAYER) return;
        PlayerOverlayPolicy.Change change = observePlayback();
        if (change == PlayerOverlayPolicy.Change.SHOW) setOverlay(true);
        else if (change == PlayerOverlayPolicy.Change.HOLD) main.removeCallbacks(hideOverlay);
        else if (change == PlayerOverlayPolicy.Change.ARM) armOverlayTimer();
    }

    private void setOverlay(boolean visible) {
        if (activationScreenVisible) return;
        // A hide request is turned into a show while the policy forbids hiding.
        if (!visible && !mayAutoHideOverlay()) visible = true;
        boolean changed = overlayVisible != visible;
        overlayVisible = visible;
        if (overlay != null) overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        main.removeCallbacks(hideOverlay);
        if (visible) {
            // Move focus to the pause button only when the overlay has just appeared.
            if (changed && root.hasWindowFocus()) {
                View pause = focusViews.get("player-pause");
                if (pause != null) pause.requestFocus();
            }
            armOverlayTimer();
        } else (multiView && paneFrames[selectedPane()] != null ? paneFrames[selectedPane()] : root).requestFocus();
    }

    private void armOverlayTimer() {
        main.removeCallbacks(hideOverlay);
        // Auto-hide after 10 seconds only while the overlay is visible, the window has focus and
        // the policy allows hiding.
        if (!activationScreenVisible && !destroyed && overlayVisible && root.hasWindowFocus()
                && mayAutoHideOverlay()) main.postDelayed(hideOverlay, 10_000);
    }

    private boolean anyPlayerDesired() {
        for (int i = 0; i < 4; i++) {
            PlaybackEngine e = paneEngine(i);
            // In multiview, only active panes count. Closed panes may still hold an engine object.
            if (e != null && (!multiView || multiState.active(i)) && e.desiredPlayback()) return true;
        }
        return false;
    }

    private Button pauseButton;

    private void updatePauseButton() {
        if (pauseButton != null) pauseButton.setText(anyPlayerDesired() ? (multiView ? "Pause all" : "Pause") : (multiView ? "Play all" : "Play"));
    }

    private void pausePlayers() {
        for (int i = 0; i < 4; i++) { PlaybackEngine e = paneEngine(i); if (e != null) e.pause(); }
        updatePauseButton();
    }

    private void resumePlayers() {
        // Volumes are set before resuming so that only the audible pane has sound when playback
        // restarts.
        if (multiView) applyMultiviewAudio();
        for (int i = 0; i < 4; i++) {
            PlaybackEngine e = paneEngine(i);
            if (e != null && (!multiView || multiState.active(i))) e.resume();
        }
        updatePauseButton();
    }

    private void togglePlayback() {
        // Single-screen live TV uses the live pause and continue calls. Recordings, VOD and the
        // grid use plain pause/resume on every engine.
        if (!multiView && currentRecordingId == null && currentChannel != null) {
            if (engine.desiredPlayback()) engine.pauseLive(); else engine.continueLive();
            updatePauseButton();
        } else if (anyPlayerDesired()) pausePlayers(); else resumePlayers();
        armOverlayTimer();
    }

    private void seek(long delta) {
        PlaybackEngine e = selectedEngine();
        if (!e.canSeek()) toast(currentRecordingId != null || currentVod != null
                ? "This video is still loading or cannot seek."
                : "Open a saved recording or title to seek.");
        else e.seekBy(delta);
        armOverlayTimer();
    }

    private void currentInfo() {
        if (currentVod != null) {
            notice(currentVod.title, currentVod.plot.isEmpty() ? "On-demand video · " + currentVod.year : currentVod.plot);
            return;
        }
        if (currentRecordingId != null) {
            for (Recording r : recordings) if (r.id.equals(currentRecordingId)) { recordingActions(r); return; }
            toast("Open Recordings for saved-file details.");
            return;
        }
        Channel ch = selectedLiveChannel();
        if (ch == null) return;
        Program p = catalog.now(ch.id, System.currentTimeMillis());
        if (p != null) programDetails(ch, p); else channelActions(ch);
    }

    private void chooseTracks() {
        PlaybackEngine e = selectedEngine();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // In multiview the mute is the grid-wide flag. On a single screen it is volume 0, and
        // unmuting sets the volume to 1.
        boolean muted = multiView ? multiState.muted() : e.volume() <= 0f;
        labels.add(muted ? "Unmute" : "Mute"); actions.add(() -> {
            if (multiView) { multiState.setMuted(!multiState.muted()); applyMultiviewAudio(); }
            else e.setVolume(e.volume() > 0f ? 0f : 1f);
        });
        for (PlaybackEngine.Track t : e.tracks(false)) {
            // A new audio track in multiview is followed by reapplying volumes so that only the
            // audible pane plays.
            labels.add("Audio: " + t); actions.add(() -> { e.selectTrack(t); if (multiView) applyMultiviewAudio(); });
        }
        labels.add("Subtitles off"); actions.add(e::disableText);
        List<PlaybackEngine.Track> text = e.tracks(true);
        for (PlaybackEngine.Track t : text) { labels.add("Subtitles: " + t); actions.add(() -> e.selectTrack(t)); }
        choose("Sound and subtitles", text.isEmpty() ? "This stream does not supply a supported subtitle track." : "Tracks supplied by this channel.", labels, actions);
    }

    private void chooseScale() {
        String[] pictureSizes = {
                "Fit · keep the whole picture", "Stretch · fill the screen","Zoom · crop edges to fill"};
        showDialog(new AlertDialog.Builder(this).setTitle("Picture size")
                .setSingleChoiceItems(pictureSizes, scaleMode, (d, index) -> {
                    // The dialog index doubles as the scale mode value, so the order of
                    // pictureSizes matters.
                    scaleMode = index;
                    for (int i = 0; i < 4; i++) { PlaybackEngine e = paneEngine(i); if (e != null) e.setScaleMode(index); }
                    // The setting is saved on the profile when one exists, otherwise under the
                    // "scale" preference.
                    if (profiles != null) profiles.setScaleMode(index); else preferences.edit().putInt("scale", index).apply();
                    d.dismiss(); armOverlayTimer(); })
                .setNegativeButton("Back", null).create());
    }

    // ── Four-screen live multiview ───────────────────────────────────────
    private final MultiviewState multiState = new MultiviewState();
    private final PlaybackEngine[] extraPlayers = new PlaybackEngine[4];
    private final Channel[] extraChannels = new Channel[4];

    private void multiOptions() {
        // Multiview is offered only for live channels, never while a recording plays.
        if (currentRecordingId != null || selectedLiveChannel() == null) {
            toast("Multiview is available for live channels.");
            return;
        }
        if (multiView) { paneOptions(multiState.focused()); return; }
        choose("Multiview · up to 4 channels",
                "Each screen uses a stream connection. For smoother four-screen viewing, choose SD or 720p channels when available. Fixed-quality streams keep their original resolution. Your TV, network and provider determine which combinations can play together.",
                Collections.singletonList("Add a live channel"),
                Collections.singletonList(() -> chooseMultiviewChannel(-1)));
    }

    private void chooseMultiviewChannel(int pane) {
        if (!liveAccess()) { denyActivation("Verify Help access to use live TV."); return; }
        MultiviewChannelPicker.show(this, pane < 0 ? "Add screen" : "Change screen " + (pane + 1),
                profiles == null ? catalog.cached().channels : profiles.project(catalog.cached().channels),
                favorites, pane < 0 ? null : paneChannel(pane), selected -> {
                    // The picker answers later, so destruction and live access are checked again
                    // before acting.
                    if (destroyed || !liveAccess()) { if (!destroyed) denyActivation("Verify Help access to use live TV."); return; }
                    if (pane < 0) addMultiviewChannel(selected); else changeMultiviewChannel(pane, selected);
                }, this::channelDisplayName);
    }

    private void addMultiviewChannel(Channel channel) {
        // When access must first be granted, the same call is repeated afterwards and this call
        // stops here.
        if (!ensureChannelAccess(channel, () -> addMultiviewChannel(channel))) return;
        if (!liveAccess() || channel == null || currentRecordingId != null) return;
        if (!multiView) {
            if (currentChannel == null) return;
            multiState.reset();
            // Carry the single-screen mute state into the grid; preMultiVolume keeps the real volume.
            multiState.setMuted(engine.volume() <= 0f); preMultiVolume = engine.volume() > 0f ? engine.volume() : 1f;
        }
        int pane = multiState.add();
        // A negative pane means all four slots are in use.
        if (pane < 0) { toast("Four screens are already open. Change or remove a screen first."); return; }
        multiView = true; multiState.collapse(); multiState.focus(pane);
        // Pane 0 always uses the main engine. Extra engines are created on first use and reused
        // after that.
        if (pane > 0 && extraPlayers[pane] == null) extraPlayers[pane] = createPaneEngine(true);
        setPaneChannel(pane, channel);
        for (int i = 0; i < 4; i++) { PlaybackEngine pe = paneEngine(i); if (pe != null) { pe.setMultiviewMode(true); pe.setScaleMode(scaleMode); } }
        // Volumes are applied before play so the new pane starts at its grid volume. The overlay
        // starts hidden so the grid shows without controls.
        applyMultiviewAudio(); paneEngine(pane).play(channel); overlayVisible = false;
        navigation.show(NavigationState.Page.PLAYER);
        render();
    }

    private void setPaneChannel(int pane, Channel channel) {
        // Pane 0 is the single-screen channel, so it also updates currentChannel and
        // previousChannel.
        if (pane == 0) { panePrevious[0] = currentChannel; previousChannel = currentChannel; currentChannel = channel; }
        else { panePrevious[pane] = extraChannels[pane]; extraChannels[pane] = channel; }
        paneMessages[pane] = "Loading live TV…";
    }

    private void changeMultiviewChannel(int pane, Channel channel) {
        if (!ensureChannelAccess(channel, () -> changeMultiviewChannel(pane, channel))) return;
        boolean channelOpen = liveAccess();
        // Changes aimed at a pane that has been closed since the picker opened are dropped.
        if (!channelOpen || channel == null || !multiState.active(pane)) return;
        PlaybackEngine target = paneEngine(pane);
        if (target == null) return;
        setPaneChannel(pane, channel); multiState.focus(pane); applyMultiviewAudio();
        target.play(channel); updatePaneLabels(); updatePlayerInfo(); updatePlaybackStatus();
    }

    private void focusMultiviewPane(int pane) {
        if (!multiView || !multiState.active(pane)) return;
        multiState.focus(pane); applyMultiviewAudio();
        updatePaneLabels(); updatePlayerInfo(); updatePlaybackStatus();
        updateOverlayForPlayback();
    }

    private void moveMultiviewFocus(int dx, int dy, boolean haveDirection) {
        // With three screens, the active panes fill the first three cells of a 2×2 grid in pane
        // order, and cell 3 holds the add button. For example, with panes 0, 2 and 3 open, pane 3
        // sits at rank 2 (col 0, row 1); dx=+1 gives target 3, which focuses "pane-add". Moves
        // that leave the 2×2 grid are ignored.
        if (multiState.count() == 3) {
            int[] active = new int[3]; int count = 0;
            // Stays 3 (the add cell) when haveDirection is set or the focused pane is not active,
            // so movement then starts from the add button.
            int currentRank = 3;
            for (int i = 0; i < 4; i++) if (multiState.active(i)) {
                if (!haveDirection && i == multiState.focused()) currentRank = count;
                active[count++] = i;
            }
            int col = currentRank % 2 + dx, row = currentRank / 2 + dy;
            if (col >= 0 && col <= 1 && row >= 0 && row <= 1) {
                int target = row * 2 + col;
                if (target == 3) { View add = focusViews.get("pane-add"); if (add != null) add.requestFocus(); }
                else { focusMultiviewPane(active[target]); if (paneFrames[active[target]] != null) paneFrames[active[target]].requestFocus(); }
            }
            return;
        }
        int next = multiState.move(dx, dy); focusMultiviewPane(next);
        if (paneFrames[next] != null) paneFrames[next].requestFocus();
    }

    private void applyMultiviewAudio() {
        if (!multiView) return;
        int audible = multiState.audible();
        for (int i = 0; i < 4; i++) {
            PlaybackEngine e = paneEngine(i);
            // When audible is negative, this loop mutes every pane and none is unmuted afterwards.
            if (e != null && i != audible) e.setVolume(0f);
        }
        PlaybackEngine sound = paneEngine(audible);
        if (audible >= 0 && sound != null) sound.setVolume(preMultiVolume);
        updatePaneLabels(); updatePlaybackStatus();
    }

    private void expandMultiviewPane(int pane) {
        if (!multiView || !multiState.active(pane)) return;
        multiState.expand(pane); applyMultiviewAudio(); overlayVisible = false; render();
    }

    private void collapseMultiview() {
        if (!multiView || multiState.expanded() < 0) return;
        multiState.collapse(); applyMultiviewAudio(); overlayVisible = false; render();
    }

    private void removeMultiviewPane(int pane) {
        if (!multiView || !multiState.active(pane)) return;
        // The main engine is only stopped, not released, because it remains the single-screen
        // player.
        if (pane == 0) { engine.stop(); currentChannel = null; }
        else {
            PlaybackEngine extra = extraPlayers[pane]; extraPlayers[pane] = null; extraChannels[pane] = null;
            if (extra != null) { detach(extra.view()); extra.release(); }
        }
        paneMessages[pane] = ""; panePrevious[pane] = null; multiState.remove(pane);
        // One screen or none left ends the grid and returns to the single-screen view.
        if (multiState.count() <= 1) { exitMultiview(); return; }
        applyMultiviewAudio(); overlayVisible = false; render();
    }

    /** Returns the pane's engine only while that live pane is still open. */
    private PlaybackEngine liveMultiviewEngine(int pane) {
        // Dialog actions run later, so they fetch the engine here and do nothing if the pane has
        // closed in the meantime.
        return !destroyed && liveAccess() && multiView && multiState.active(pane) ? paneEngine(pane) : null;
    }

    private void paneOptions(int pane) {
        if (!multiView || !multiState.active(pane)) return;
        focusMultiviewPane(pane);
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        if (multiState.count() < 4) { labels.add("+ Add screen"); actions.add(() -> chooseMultiviewChannel(-1)); }
        labels.add(multiState.expanded() >= 0 ? "Return to grid" : "Full screen");
        actions.add(() -> { if (multiState.expanded() >= 0) collapseMultiview(); else expandMultiviewPane(pane); });
        labels.add("Change channel"); actions.add(() -> chooseMultiviewChannel(pane));
        // Labels reflect the state when the dialog opens and do not update while it stays open.
        labels.add(paneEngine(pane).desiredPlayback() ? "Pause this screen" : "Play this screen");
        actions.add(() -> { PlaybackEngine selected = liveMultiviewEngine(pane); if (selected != null) { if (selected.desiredPlayback()) selected.pause(); else selected.resume(); } });
        labels.add("Retry this screen");
        actions.add(() -> { PlaybackEngine selected = liveMultiviewEngine(pane); if (selected != null) selected.retry(); });
        labels.add(multiState.audioLocked() ? "Audio follows selection" : "Lock audio to this screen");
        actions.add(() -> { multiState.toggleAudioLock(); applyMultiviewAudio(); });
        labels.add(multiState.muted() ? "Unmute" : "Mute all");
        actions.add(() -> { multiState.setMuted(!multiState.muted()); applyMultiviewAudio(); });
        labels.add("Sound / subtitles"); actions.add(this::chooseTracks);
        labels.add("Channel actions / guide"); actions.add(this::currentInfo);
        labels.add("Remove this screen"); actions.add(() -> removeMultiviewPane(pane));
        labels.add("Close multiview · keep this channel"); actions.add(this::exitMultiview);
        labels.add("Show player controls"); actions.add(() -> setOverlay(true));

        Channel paneChannel = paneChannel(pane);
        PlaybackEngine.Diagnostics diagnostics = paneEngine(pane).diagnostics();
        // The resolution is shown only when both dimensions are known (greater than zero).
        String detail = "Only one screen's audio plays at a time."
                + (diagnostics.videoWidth > 0 && diagnostics.videoHeight > 0
                ? " Video: " + diagnostics.videoWidth + " × " + diagnostics.videoHeight + "." : "")
                + " For smoother four-screen viewing, choose SD or 720p channels when available.";
        choose("Screen " + (pane + 1) + " · " + (paneChannel == null ? "Live TV" : paneChannel.name),
                detail, labels, actions);
    }

    private void exitMultiview() {
        if (!multiView) return;
        int focused = multiState.focused();
        PlaybackEngine chosen = paneEngine(focused);
        // With pane 0 focused, or no engine in the focused pane, the existing main engine simply
        // stays.
        if (focused > 0 && chosen != null) {
            // The focused extra pane becomes the single-screen player. Its engine, channel,
            // previous channel, status and background flag move into slot 0. The old pane-0 engine
            // is muted first so two streams never sound together, and it is released only after
            // the swap.
            PlaybackEngine main = engine, selected = chosen;
            Channel channel = paneChannel(focused), previous = panePrevious[focused];
            String status = paneMessages[focused]; boolean wanted = backgroundWanted[focused];
            if (main != null) main.setVolume(0f);
            // Clearing the slot keeps closeMultiview from releasing the engine that was just kept.
            extraPlayers[focused] = null; engine = selected;
            previousChannel = previous; currentChannel = channel; selectedChannel = channel;
            paneMessages[0] = status; playerMessage = status; panePrevious[0] = previous; backgroundWanted[0] = wanted;
            if (main != null) { detach(main.view()); main.release(); }
        }
        closeMultiview(); overlayVisible = true; render(); armOverlayTimer();
    }

    private void closeMultiview() {
        // The flag is cleared first so that every later check sees single-screen mode.
        boolean hadMultiview = multiView; multiView = false;
        // Starts at 1 because pane 0 is the main engine, which outlives the grid.
        for (int i = 1; i < 4; i++) {
            PlaybackEngine e = extraPlayers[i];
            extraPlayers[i] = null; extraChannels[i] = null; paneMessages[i] = ""; panePrevious[i] = null; backgroundWanted[i] = false;
            if (e != null) { detach(e.view()); e.release(); }
        }
        multiState.reset();
        if (engine != null) {
            engine.setMultiviewMode(false);
            // Volume is restored only when a grid was actually open, so a call outside multiview
            // leaves the single-screen volume alone.
            if (hadMultiview) engine.setVolume(multiState.muted() ? 0f : preMultiVolume);
        }
    }

}
