package com.belrotra.currytv;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.data.SportsRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.model.SportsGame;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.ui.MultiviewState;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.ui.PlayerRecents;
import com.belrotra.currytv.vod.VodItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private final Map<String, View> focusViews = new HashMap<>();
    private final MultiviewState multiState = new MultiviewState();
    /**
     * Slot 0 of these pane arrays is never used for players or channels, because pane 0 is the
     * main engine and currentChannel.
     */
    private final PlaybackEngine[] extraPlayers = new PlaybackEngine[4];
    private final Channel[] extraChannels = new Channel[4];
    private final String[] paneMessages = {"", "", "", ""};
    private final FrameLayout[] paneFrames = new FrameLayout[4];
    private final TextView[] paneLabels = new TextView[4];
    private boolean multiView, overlayVisible = true, startupResumePending = true, resumeOnPlayerReturn;
    private volatile boolean destroyed;
    private String playerMessage = "Choose a channel to watch";
    private FrameLayout root, overlay;
    private CatalogRepository catalog;
    private PlaybackEngine engine;
    private RecordingManager recorder;
    private SportsRepository sports;
    private NavigationState navigation;
    private Channel currentChannel, previousChannel, selectedChannel;
    private String currentRecordingId, currentRecordingTitle;
    private VodItem currentVod;
    private long lastVodSave;
    private volatile int playbackRequest;
    private volatile boolean ready;
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    private volatile boolean active;
    private volatile long entitlementUntilElapsed;
    private List<SportsGame> games = Collections.emptyList();
    private boolean sportsLoading;
    private int sportsRequest;
    private String sportsKey = "", sportsError = "";
    private final Map<String, List<SportsGame>> sportsResults = new HashMap<>();
    private final Map<String, Long> sportsAttempts = new HashMap<>();
    private TextView playNow, playTitle, playbackStatus;
    private Button pauseButton;

    /**
     * Allows one schedule attempt per "league:date" key every 60 seconds. A key never tried counts
     * as due.
     */
    private boolean sportsDue() {
        Long last = sportsAttempts.get(navigation.current().league + ":" + navigation.current().date);
        return last == null || System.currentTimeMillis() - last >= 60_000L;
    }

    private void renderSports(LinearLayout body) {
        LinearLayout leagues = row();
        String[] names = {"mlb", "nfl", "nba"};
        for (String league : names) {
            leagues.addView(button((navigation.current().league.equals(league) ? "› " : "") + league.toUpperCase(Locale.US), "league:" + league, () -> {
                navigation.current().league = league;
                navigation.current().scrollY = 0;
                // Games are cleared so the previous league's list is not shown under the new
                // league while it loads.
                games = Collections.emptyList();
                render();
                loadSports(false);
            }), new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        body.addView(leagues);

        LinearLayout dateRow = row();
        dateRow.addView(button("‹ Day", "sports-prev", () -> changeDate(-1)));
        dateRow.addView(button(displayDay(navigation.current().date), "sports-date", this::chooseDate),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        dateRow.addView(button("Today", "sports-today", () -> setDate(day(System.currentTimeMillis()))));
        dateRow.addView(button("Day ›", "sports-next", () -> changeDate(1)));
        body.addView(dateRow);

        LinearLayout team = row();
        team.addView(button(navigation.current().team.isEmpty() ? "Find team or city" : "Team: " + navigation.current().team,
                "sports-team", () -> editQuery(true)), new LinearLayout.LayoutParams(0, dp(48), 1));
        team.addView(button(sportsLoading ? "Loading…" : "Refresh", "sports-refresh", () -> loadSports(true)));
        body.addView(team);
        body.addView(text("Times use your TV's timezone. Broadcast links depend on regional rights; a listed channel may show another game.", 13, 0xFFB7CCE2));

        // When the league or date changed, show the saved result for the new key or an empty list,
        // and clear the old key's error.
        String key = navigation.current().league + ":" + navigation.current().date;
        if (!key.equals(sportsKey)) {
            games = sportsResults.containsKey(key) ? sportsResults.get(key) : Collections.emptyList();
            sportsError = "";
        }
        ScrollView scroll = scrollForPage();
        LinearLayout list = column();
        String filter = navigation.current().team.toLowerCase(Locale.ROOT);
        int matches = 0;
        if (!sportsError.isEmpty()) {
            list.addView(text(sportsError + (games.isEmpty() ? "" : " Showing the last saved schedule."),
                    15, 0xFFFFB3A7));
        }
        for (SportsGame game : games) {
            if (!tokensMatch(filter, game.away + " " + game.home)) continue;
            matches++;
            LinearLayout card = column();
            card.setPadding(dp(12), dp(8), dp(12), dp(10));
            card.setBackground(panel(0xFF12365E, 0xFF38628D));
            // A score is shown only when both sides have one.
            String score = game.awayScore == null || game.homeScore == null ? "" : "   " + game.awayScore + "–" + game.homeScore;
            card.addView(text(game.away + "  at  " + game.home + score, 19, 0xFFF4F8FF));
            card.addView(text((game.timeConfirmed ? time(game.startMs) : "Time TBD") + "  ·  " + game.status, 14, 0xFF8DD8FF));
            LinearLayout links = row();
            int linked = 0;
            for (Integer id : game.channelIds) {
                Channel channel = catalog.channel(id);
                // Channel ids that this catalog does not contain are skipped. A game with none
                // left gets the "no channel" notice.
                if (channel == null) continue;
                linked++;
                links.addView(button("Watch " + channel.name, "game:" + game.id + ":" + id, () -> watch(channel)));
            }
            if (linked == 0) {
                card.addView(text("No matching broadcast channel is available in this catalog. This listing does not include a playable game feed.",
                        14, 0xFFB7CCE2));
            } else {
                HorizontalScrollView choices = new HorizontalScrollView(this);
                choices.addView(links);
                card.addView(choices);
            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.bottomMargin = dp(8);
            list.addView(card, p);
        }
        if (matches == 0) {
            list.addView(text(sportsLoading ? "Loading the real league schedule…"
                    : !filter.isEmpty() ? "No games match this team on the selected day. Clear the team filter or choose another day."
                    : sportsError.isEmpty() ? "No games are scheduled for this league on this day." : "Choose Refresh to try again.",
                    17, 0xFFB7CCE2));
        }
        scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The load is posted rather than called, because loadSports calls render() itself and must
        // not run inside this render pass. The loop stops because loadSports sets sportsLoading
        // and stamps the attempt.
        if (!sportsLoading && sportsDue()) main.post(() -> loadSports(false));
    }

    private void loadSports(boolean force) {
        if (!ready || !active || navigation.current().page != NavigationState.Page.SPORTS) { return; }
        String league = navigation.current().league, date = navigation.current().date, key = league + ":" + date;
        // A load already running for the same key is not started again, even when forced.
        if (sportsLoading && key.equals(sportsKey)) return;
        // Without force, a recent attempt for the same key is reused. A different key always
        // loads.
        if (!force && !sportsDue() && key.equals(sportsKey)) return;
        // The request number marks this load as the newest one. Any result from an earlier load
        // fails the check in the posted callback and is dropped, even if it arrives later.
        int request = ++sportsRequest; sportsLoading = true; sportsKey = key; sportsError = "";
        // The attempt is stamped before the result is known, so a failed load also holds off
        // automatic retries for 60 seconds.
        sportsAttempts.put(key, System.currentTimeMillis());
        render();
        workers.execute(() -> {
            List<SportsGame> loaded; String error;
            try { loaded = sports.load(league, date); error = sports.lastError(); }
            catch (Exception e) { loaded = sports.cached(league, date); error = "The schedule could not refresh. Check your connection and choose Refresh."; }
            final List<SportsGame> result = loaded; final String message = error;
            main.post(() -> {
                if (destroyed || request != sportsRequest) return;
                sportsLoading = false;
                // The result is applied and cached only if the user is still on the sports page
                // for the same league and date. Otherwise it is discarded, and sportsLoading is
                // already cleared above.
                if (navigation.current().page == NavigationState.Page.SPORTS && key.equals(navigation.current().league + ":" + navigation.current().date)) {
                    games = result; sportsResults.put(key, result); sportsError = message; render();
                }
            });
        });
    }

    /**
     * Elapsed realtime is used, so changing the wall clock does not move the entitlement deadline.
     */
    private boolean liveAccess() { return active && SystemClock.elapsedRealtime() < entitlementUntilElapsed; }

    private void watch(Channel channel) {
        startupResumePending = false;
        resumeOnPlayerReturn = false;
        if (channel == null) { return; }
        // The channel is looked up again by id, so a stale Channel object cannot play a source
        // that is no longer offered.
        Channel current = catalog.channel(channel.id);
        if (current == null || !discoverySources().contains(current.source)) { toast("This channel source is no longer available."); return; }
        // If access must be granted first, watch is retried later with the refreshed channel.
        if (!ensureChannelAccess(current, () -> watch(current))) return;
        if (multiView && navigation.current().page == NavigationState.Page.PLAYER) {
            changeMultiviewChannel(multiState.focused(), current);
            return;
        }
        if (!liveAccess()) { denyActivation("Verify your Help access to watch live TV. Your saved recordings remain available."); return; }
        // Bumped before playback changes, so work tied to an older request number can tell it is
        // outdated.
        playbackRequest++;
        stopVod();
        // A saved recording that is playing is stopped and released before live playback takes
        // over the engine.
        if (currentRecordingId != null) {
            engine.stop();
            recorder.releasePlayback(currentRecordingId);
            currentRecordingId = null;
            currentRecordingTitle = null;
        }
        // Re-selecting the playing channel only resumes it. previousChannel stays as it was, so
        // "Previous channel" still goes back to the earlier one.
        if (currentChannel != null && currentChannel.id == current.id) {
            if (!engine.desiredPlayback()) engine.resume();
        } else {
            previousChannel = currentChannel;
            currentChannel = current;
            selectedChannel = currentChannel;
            engine.play(currentChannel);
        }
        openPlayer();
    }

    private void openPlayer() {
        startupResumePending = false;
        if (currentChannel == null && currentRecordingId == null && currentVod == null) { toast("Choose a live channel or saved recording first."); return; }
        saveDiscoveryJourney(); navigation.show(NavigationState.Page.PLAYER); overlayVisible = true; render(); armOverlayTimer();
    }

    /**
     * Pane 0 maps to the main engine and panes 1–3 to the extras. Any other index gives null, and
     * selectedEngine falls back to the main engine.
     */
    private PlaybackEngine paneEngine(int p) { return p == 0 ? engine : p > 0 && p < 4 ? extraPlayers[p] : null; }
    private Channel paneChannel(int p) { return p == 0 ? currentChannel : p > 0 && p < 4 ? extraChannels[p] : null; }
    private int selectedPane() { return multiView ? multiState.focused() : 0; }
    private PlaybackEngine selectedEngine() { PlaybackEngine p = paneEngine(selectedPane()); return p == null ? engine : p; }
    private Channel selectedLiveChannel() { return paneChannel(selectedPane()); }

    /**
     * Pane must be 0–3. Pane 0's message also becomes the single-view player message.
     */
    private void updatePaneStatus(int pane, String message) {
        if (destroyed) return;
        paneMessages[pane] = message;
        if (pane == 0) playerMessage = message;
        updatePaneLabels();
        updatePlaybackStatus();
        updateOverlayForPlayback();
    }

    /**
     * The overlay is only raised for a failure on the selected pane while the player page is
     * showing. The navigation check covers calls made before setup.
     */
    public void showPlaybackFailure(int pane) {
        if (!destroyed && navigation != null && navigation.current().page == NavigationState.Page.PLAYER && pane == selectedPane()) setOverlay(true);
    }

    private void renderPlayer() {
        LinearLayout player = column(); player.setBackgroundColor(0xff000000);
        if (multiView) {
            // An expanded pane is drawn alone with span 1, so it takes the full height.
            if (multiState.expanded() >= 0) addPane(player, multiState.expanded(), 1);
            else {
                List<Integer> active = new ArrayList<>();
                for (int i = 0; i < 4; i++) if (multiState.active(i)) active.add(i);
                // One or two active panes fill one row, and three or four fill two rows. Empty
                // cells become "Add screen" buttons. For example, 3 active panes give 2 rows, and
                // cell index 3 is an add button. With no active pane, a single row shows two add
                // buttons.
                int rows = active.size() <= 2 ? 1 : 2;
                for (int r = 0; r < rows; r++) {
                    LinearLayout band = row();
                    player.addView(band, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    for (int c = 0; c < 2; c++) {
                        int idx = r * 2 + c;
                        if (idx < active.size()) addPane(band, active.get(idx), 0);
                        else band.addView(button("+ Add screen", "pane-add", () -> chooseMultiviewChannel(-1)),
                                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    }
                }
            }
        } else player.addView(engine.view(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new FrameLayout(this); overlay.setBackgroundColor(0xE6071A13);
        LinearLayout controls = column();
        controls.setPadding(dp(24), dp(12), dp(24), dp(15));
        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("‹ Back", "player-back", this::goBack), lp(102, 48));
        playTitle = text(playerTitle(), 23, 0xFFF4F8FF); playTitle.setTypeface(null, Typeface.BOLD);
        top.addView(playTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        top.addView(text("CURRY TV", 18, 0xFF8DD8FF)); controls.addView(top);
        controls.addView(playNow = text("", 15, 0xFFF4F8FF));
        controls.addView(playbackStatus = text("", 13, 0xFFB7CCE2));
        LinearLayout actions = row();
        actions.addView(pauseButton = button(anyPlayerDesired() ? (multiView ? "Pause all" : "Pause") : (multiView ? "Play all" : "Play"), "player-pause", this::togglePlayback));
        actions.addView(button("Retry", "player-retry", () -> {
            if (currentVod != null) retryVodTicket(); else selectedEngine().retry();
            armOverlayTimer();
        }));
        // Seek buttons appear only in single view and only for on-demand titles, recordings or an
        // available timeshift buffer.
        if (!multiView && (currentVod != null || currentRecordingId != null || engine.timeshiftState().available)) {
            actions.addView(button("−30 sec", "player-rewind", () -> seek(-30_000L)));
            actions.addView(button("+30 sec", "player-forward", () -> seek(30_000L)));
        }
        if (selectedLiveChannel() != null) {
            if (!multiView) actions.addView(button("Live rewind", "player-timeshift", this::showLiveRewind));
            actions.addView(button(multiView ? "Pane options" : "Multiview · up to 4", "player-multi", this::multiOptions));
            actions.addView(button("☆ Favorite", "player-favorite", () -> { Channel c = selectedLiveChannel(); if (c != null) { toggleFavorite(c); updatePlayerInfo(); }}));
            actions.addView(button("Record", "player-record", () -> { Channel c = selectedLiveChannel(); if (c != null) recordNow(c); }));
            if (!multiView) actions.addView(button("Previous channel", "player-previous", () -> { if (previousChannel != null) watch(previousChannel); else toast("Watch another channel first."); }));
        }
        actions.addView(button("Sound / subtitles", "player-tracks", this::chooseTracks));
        actions.addView(button("Picture size", "player-scale", this::chooseScale));
        if (currentVod != null && "episode".equals(currentVod.type)) actions.addView(button("Next episode", "player-next-episode", this::nextVodEpisode));
        actions.addView(button(currentVod == null ? "Info / guide" : "Title details", "player-info", this::currentInfo));
        actions.addView(button("Hide controls", "player-hide", () -> setOverlay(false)));
        HorizontalScrollView actionScroll = new HorizontalScrollView(this); actionScroll.addView(actions); controls.addView(actionScroll);
        controls.addView(text(multiView ? "Arrows select a screen · OK / Menu opens its options · Back restores the grid or returns to browsing · Play/Pause controls all screens"
                : "OK shows controls · Up / Down changes channel · Menu opens actions · Back returns to browsing", 12, 0xFFB7CCE2));
        overlay.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        overlay.setVisibility(overlayVisible ? View.VISIBLE : View.GONE); updatePlayerInfo(); updatePlaybackStatus(); updatePaneLabels();
        // With the overlay hidden, the root takes focus so remote key presses still reach the
        // activity.
        root.setFocusable(true); root.setFocusableInTouchMode(true); if (!overlayVisible) root.requestFocus();
    }

    private void addPane(LinearLayout parent, int pane, int span) {
        FrameLayout wrap = new FrameLayout(this); wrap.setPadding(dp(3), dp(3), dp(3), dp(3));
        PlaybackEngine target = paneEngine(pane); if (target != null) wrap.addView(target.view(), new FrameLayout.LayoutParams(-1, -1));
        TextView label = text("", 12, 0xFFF4F8FF); label.setBackgroundColor(0xCF071A13); label.setPadding(dp(8), dp(4), dp(8), dp(4)); label.setMaxLines(3);
        wrap.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        wrap.setTag("pane:" + pane); wrap.setFocusable(true); wrap.setFocusableInTouchMode(true);
        wrap.setOnFocusChangeListener((view, focused) -> { if (focused) focusMultiviewPane(pane); });
        wrap.setOnClickListener(view -> { focusMultiviewPane(pane); paneOptions(pane); });
        // The pane is registered here so label updates and focus lookups can find it after each
        // render.
        paneFrames[pane] = wrap; paneLabels[pane] = label; focusViews.put("pane:" + pane, wrap);
        // Span 1 stretches the pane down a column. Otherwise panes share the width of a row
        // equally.
        parent.addView(wrap, span == 1 ? new LinearLayout.LayoutParams(-1, 0, 1) : new LinearLayout.LayoutParams(0, -1, 1));
    }

    private void updatePaneLabels() {
        if (!multiView) return;
        for (int i = 0; i < 4; i++) {
            if (paneFrames[i] == null) continue;
            // The focused pane gets a 3 dp light-blue border, and the others get a 1 dp dark
            // border.
            GradientDrawable border = new GradientDrawable(); border.setColor(0xff000000); border.setStroke(dp(i == multiState.focused() ? 3 : 1), i == multiState.focused() ? 0xFF8DD8FF : 0xFF38628D);
            paneFrames[i].setBackground(border); Channel c = paneChannel(i); String message = paneMessages[i]; TextView label = paneLabels[i];
            // Example label: "♪ 2 · name" on the second pane when it is audible, followed by its
            // status message on a new line.
            label.setText((i == multiState.audible() ? "♪ " : "") + (i + 1) + " · " + (c == null ? "Choose channel" : channelDisplayName(c)) + (message == null || message.isEmpty() ? "" : "\n" + message));
        }
    }

    private String playerTitle() { if (currentVod != null) return currentVod.title; if (currentRecordingId != null) return currentRecordingTitle == null ? "Saved recording" : currentRecordingTitle;
        Channel c = selectedLiveChannel(); return (multiView ? multiState.count() + " screens · " : "") + (c == null ? "Curry TV" : channelDisplayName(c)); }

    private void updatePlaybackStatus() {
        // The status view only exists while the player is rendered. Recents are refreshed either
        // way.
        if (playbackStatus == null) { PlayerRecents.refresh(this); return; }
        if (multiView) {
            // Screens are numbered from 1 for display, while pane indexes start at 0.
            int p = selectedPane(); playbackStatus.setText("Screen " + (p + 1) + " · " + paneMessages[p] + " · " + (multiState.muted() ? "Muted" : multiState.audioLocked() ? "Audio locked to screen " + (multiState.audible() + 1) : "Audio follows selection"));
        } else playbackStatus.setText(playerMessage);
        PlayerRecents.refresh(this);
    }

    private void updatePlayerInfo() {
        if (playTitle != null) playTitle.setText(playerTitle());
        View favorite = focusViews.get("player-favorite"); Channel current = selectedLiveChannel();
        if (favorite instanceof Button && current != null) ((Button) favorite).setText(favorites.contains(current.id) ? "★ Favorite" : "☆ Favorite");
        // VOD progress is saved at most once every 15 seconds of elapsed time while the info is
        // refreshed.
        if (currentVod != null && SystemClock.elapsedRealtime() - lastVodSave > 15_000) saveVodProgress(false);
        if (playNow == null) return;
        if (currentVod != null) { playNow.setText("On demand · " + duration(engine.positionMs()) + " / " + duration(engine.durationMs())); return; }
        if (currentRecordingId != null) { playNow.setText("Saved recording · " + duration(engine.positionMs()) + " / " + duration(engine.durationMs())); return; }
        if (current == null) { playNow.setText(""); return; }
        // Program listings are withheld for channels the viewer cannot see.
        if (!canSeePrograms(current)) { playNow.setText("Locked channel"); return; }
        Program now = catalog.now(current.id, System.currentTimeMillis()), next = catalog.next(current.id, System.currentTimeMillis());
        String guide = now == null ? "Current program listing unavailable" : time(now.startMs) + "–" + time(now.endMs) + "  " + now.title;
        if (next != null) guide += "  |  Next " + time(next.startMs) + ": " + next.title;
        if (current.backupGuide) guide += "  ·  Network guide; backup feed may differ.";
        playNow.setText(guide);
    }

}
