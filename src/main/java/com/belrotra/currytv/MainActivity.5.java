package com.belrotra.currytv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.ui.DiscoveryView;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.updates.UpdateController;
import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodLibraryView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity {
    private boolean activationScreenVisible;
    private volatile boolean active;
    private CatalogRepository catalog;
    private Channel currentChannel;
    private String currentRecordingId;
    private VodItem currentVod;
    private volatile boolean destroyed;
    private volatile long detailRequest;
    private DiscoveryView discoveryView;
    private PlaybackEngine engine;
    private volatile boolean localOnly;
    private NavigationState navigation;
    private FrameLayout overlay;
    private Button pauseButton;
    private TextView playNow;
    private TextView playTitle;
    private volatile int playbackRequest;
    private TextView playbackStatus;
    private SharedPreferences preferences;
    private TextView previewDetail;
    private ProfileStore profiles;
    private volatile boolean ready;
    private TextView recordingSpace;
    private boolean resumeOnPlayerReturn;
    private volatile boolean resumed;
    private FrameLayout root;
    private Channel selectedChannel;
    private UpdateController updates;
    private VodLibraryView vodLibrary;
    private boolean vodLoading;
    private final Map<String, View> focusViews = new HashMap<>();
    private final Map<String, TextView> recordingLabels = new HashMap<>();
    private final PlaybackEngine[] extraPlayers = new PlaybackEngine[4];
    private final FrameLayout[] paneFrames = new FrameLayout[4];
    private final TextView[] paneLabels = new TextView[4];
    private boolean startupResumePending = true;
    private String playerMessage = "Choose a channel to watch";
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    private final List<Integer> recents = new ArrayList<>();
    private boolean overlayVisible = true;

    private void render() {
        if (destroyed || activationScreenVisible || (!active && !localOnly) || !ready) return;
        activationScreenVisible = false;
        NavigationState.State activeState = navigation.current();
        String activeVodSource = activeState.librarySource;
        long activeDiscoveryRevision = discoveryRevision();
        // Capture the page, library source, discovery revision and focused VOD view before the
        // rebuild, so focus can go back to that view only if none of them changed.
        View activeFocusedVod = vodLibrary != null && (activeState.page == NavigationState.Page.MOVIES || activeState.page == NavigationState.Page.SERIES)
                ? vodLibrary.focusedView(activeVodSource, activeState.page == NavigationState.Page.MOVIES ? "vod" : "series") : null;
        refreshDiscoveryScope(); saveDiscoveryJourney();
        if (discoveryView != null) discoveryView.detach();
        if (vodLibrary != null && navigation.current().page != NavigationState.Page.MOVIES
                && navigation.current().page != NavigationState.Page.SERIES) vodLibrary.hide();
        String focusKey = navigation.current().focusKey;
        // Player views are detached before the old tree is cleared so they can be added to the new
        // layout. Android rejects adding a view that still has a parent.
        detach(engine.view());
        // Slot 0 is never filled in extraPlayers; the main engine plays there, and only slots 1–3
        // hold extra players.
        for (int slot = 1; slot < 4; slot++) if (extraPlayers[slot] != null) detach(extraPlayers[slot].view());
        for (int slot = 0; slot < 4; slot++) {
            paneFrames[slot] = null;
            paneLabels[slot] = null;
        }
        root.removeAllViews();
        // The page renderers refill these maps and fields. Until then, helpers such as
        // updatePreviewDetail see null and do nothing.
        root.setFocusable(false); root.setFocusableInTouchMode(false); focusViews.clear(); recordingLabels.clear(); playbackStatus = null; pauseButton = null;
        playTitle = null; playNow = null; overlay = null; previewDetail = null; recordingSpace = null;
        // Since && binds tighter than ||, a recording resumes without live access, but a live
        // channel also needs liveAccess(). The flag is cleared so the resume happens once.
        if (hasPlaybackSurface(navigation.current().page) && resumeOnPlayerReturn && resumed
                && (currentRecordingId != null || currentChannel != null && liveAccess())) {
            resumeOnPlayerReturn = false;
            engine.resume();
        } else if (!hasPlaybackSurface(navigation.current().page)) suspendVisiblePlayback();
        if (navigation.current().page == NavigationState.Page.PLAYER) {
            renderPlayer();
            armOverlayTimer();
        } else renderBrowse();
        View pendingVodFocus = activeFocusedVod;
        // Focus is set after the new views are laid out. The search page is skipped and handles
        // its own focus.
        root.post(() -> {
            if (destroyed || navigation.current().page == NavigationState.Page.SEARCH) return;
            // The earlier VOD view is refocused only if the state object, its source and the
            // discovery revision are unchanged and the view is still on screen.
            if (pendingVodFocus != null && navigation.current() == activeState && activeVodSource.equals(activeState.librarySource)
                    && activeDiscoveryRevision == discoveryRevision() && pendingVodFocus.isShown()) { pendingVodFocus.requestFocus(); return; }
            View target = focusViews.get(focusKey);
            // A guide program key with no matching view falls back to its channel row. For
            // example, "program:12:…" falls back to "guide-channel:12".
            if (target == null && navigation.current().page == NavigationState.Page.GUIDE && focusKey.startsWith("program:")) { String[] parts = focusKey.split(":"); if (parts.length > 1) target = focusViews.get("guide-channel:" + parts[1]); }
            // Next fallbacks are the player pause button or this page's nav button, then "More",
            // then any registered view.
            if (target == null) target = focusViews.get(navigation.current().page == NavigationState.Page.PLAYER ? "player-pause" : "nav:" + navigation.current().page.name());
            if (target == null) target = focusViews.get("nav:more");
            if (target == null && !focusViews.isEmpty()) target = focusViews.values().iterator().next();
            // With the player overlay hidden, nothing takes focus, so the overlay stays hidden.
            if (target != null && (navigation.current().page != NavigationState.Page.PLAYER || overlayVisible)) target.requestFocus();
        });
        if (updates != null) updates.onSurfaceChanged();
    }

    private void renderBrowse() {
        LinearLayout page = column(); page.setPadding(dp(18), dp(12), dp(18), dp(10));
        LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView wordmark = text("CURRY TV", 21, -7481089); wordmark.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(wordmark, lp(112, 48));
        HorizontalScrollView navScroll = new HorizontalScrollView(this); navScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout navRow = row();
        // The labels and pages differ: "Home" opens LIVE and "Live" opens GUIDE.
        nav(navRow, "Home", NavigationState.Page.LIVE); nav(navRow, "Live", NavigationState.Page.GUIDE);
        nav(navRow, "Favorites", NavigationState.Page.FAVORITES); nav(navRow, "Movies", NavigationState.Page.MOVIES);
        nav(navRow, "TV Shows", NavigationState.Page.SERIES); nav(navRow, "Recordings", NavigationState.Page.RECORDINGS);
        nav(navRow, "Search", NavigationState.Page.SEARCH);
        navRow.addView(button("More", "nav:more", this::showMoreNavigation));
        // The Player shortcut appears only when a channel or recording is loaded.
        if (currentChannel != null || currentRecordingId != null) navRow.addView(button("Player", "resume-player", this::openPlayer));
        navScroll.addView(navRow);
        header.addView(navScroll, new LinearLayout.LayoutParams(0, dp(52), 1));
        page.addView(header);
        LinearLayout content = row(); page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout pane = column(); content.addView(pane, new LinearLayout.LayoutParams(0, -1, 1));
        // LIVE, FAVORITES, RECENTS and any other page not listed use the channel list.
        switch (navigation.current().page) { case GUIDE: renderGuide(pane); break; case SPORTS: renderSports(pane); break; case RECORDINGS: renderRecordings(pane); break;
        case SETTINGS: renderSettings(pane); break; case SEARCH: renderDiscovery(pane); break; case MOVIES: case SERIES: renderVodLibrary(pane); break;
            default: renderChannels(pane); break; }
        TextView hint = text("Remote: arrows move  ·  OK selects  ·  Back returns where you were  ·  Menu opens channel actions", 12, -4731678);
        hint.setPadding(0, dp(5), 0, 0); page.addView(hint); root.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }

    private void nav(LinearLayout parent, String label, NavigationState.Page target) {
        // "› " marks the current page. The key "nav:" + page name is the one render() falls back
        // to for focus.
        Button item = button((navigation.current().page == target ? "› " : "") + label, "nav:" + target.name(), () -> navigate(target)); item.setTextSize(14f);
        parent.addView(item, new LinearLayout.LayoutParams(-2, dp(48)));
    }

    private void showMoreNavigation() {
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        labels.add("Sports"); actions.add(() -> navigate(NavigationState.Page.SPORTS));
        labels.add("Favorites"); actions.add(() -> navigate(NavigationState.Page.FAVORITES));
        labels.add("Recently watched"); actions.add(() -> navigate(NavigationState.Page.RECENTS));
        labels.add("Settings"); actions.add(() -> navigate(NavigationState.Page.SETTINGS));
        choose("More", "Choose a section", labels, actions);
    }

    private void navigate(NavigationState.Page page) {
        // The request counters change on every navigation, so work tagged with the old values can
        // be told apart. The startup resume is also dropped.
        saveDiscoveryJourney(); detailRequest += 1L; vodLoading = false; startupResumePending = false; playbackRequest++;
        // Recordings, settings and a recording in the player stay reachable without live access.
        if (!active && page != NavigationState.Page.RECORDINGS && page != NavigationState.Page.SETTINGS
                && !(page == NavigationState.Page.PLAYER && currentRecordingId != null)) { showActivation("Verify your Help access to watch live TV. Saved recordings remain available."); return; }
        // Leaving the player closes multiview and stops any VOD.
        if (navigation.current().page == NavigationState.Page.PLAYER && page != NavigationState.Page.PLAYER) {
            closeMultiview(); if (currentVod != null) stopVod();
        }
        navigation.show(page); render();
        // Loading starts after render(), so the page appears first.
        if (page == NavigationState.Page.SPORTS) loadSports(false);
        if (page == NavigationState.Page.RECORDINGS || page == NavigationState.Page.SETTINGS) refreshRecordings(true);
    }

    private void renderChannels(LinearLayout parent) {
        NavigationState.State state = navigation.current();
        LinearLayout actions = row(); actions.addView(button(state.query.isEmpty() ? "Search channels, city or team" : "Search: " + state.query,
                "channel-search", () -> editQuery(false)), new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(button("Programs", "program-search", this::showProgramSearch));
        actions.addView(button("Playlists", "channel-playlists", this::choosePlaylists));
        if (profiles != null && !profiles.lastSuccessfulChannel().isEmpty() && currentChannel == null) actions.addView(button("Resume channel", "resume-last-channel", this::resumeLastChannel));
        // Clearing the query also resets scroll and paging, because the list gets shorter.
        if (!state.query.isEmpty()) actions.addView(button("Clear search", "query-clear", () -> { state.query = ""; state.scrollY = 0; state.channelPage = 0; render(); }));
        parent.addView(actions);
        LinearLayout body = row(); parent.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        if (state.page == NavigationState.Page.LIVE || state.page == NavigationState.Page.SEARCH) addCategories(body);
        LinearLayout listColumn = column(); body.addView(listColumn, new LinearLayout.LayoutParams(0, -1, 1));
        List<Channel> channels = filteredChannels();
        listColumn.addView(text(channels.size() + " channels shown" + (state.page == NavigationState.Page.FAVORITES ? " in Favorites" : ""), 13, -4731678));
        ScrollView scroll = scrollForPage(); LinearLayout list = column();
        if (channels.isEmpty()) list.addView(text(state.page == NavigationState.Page.FAVORITES
                ? "No favorites yet. Open a channel and choose Favorite, or press Menu on a channel."
                : state.page == NavigationState.Page.RECENTS
                    ? "Your recently watched channels will appear here."
                    : "No channels match. Try a shorter name, city, team, or choose All.", 17, -4731678));
        // Channels are listed 80 per page.
        int pages = Math.max(1, (channels.size() + 79) / 80); int lastPage = pages - 1; state.channelPage = Math.max(0, Math.min(lastPage, state.channelPage));
        // The page is clamped to 0..pages-1. With 161 channels there are 3 pages, and page 2 shows
        // index 160 only ("161–161 of 161"). An empty list gives one page, no rows and no pager.
        int first = state.channelPage * 80; int last = Math.min(channels.size(), first + 80);
        for (int index = first; index < last; index++) { Channel channel = channels.get(index);
            Button row = button(channelLabel(channel), "channel:" + channel.id, () -> watch(channel)); row.setMinHeight(dp(66)); row.setMaxLines(3); row.setEllipsize(TextUtils.TruncateAt.END);
            // Returning true consumes the long press, so the click does not also start playback.
            row.setOnLongClickListener(view -> { channelActions(channel); return true; });
            // The shared focus listener still runs. Focus also makes this the selected channel and
            // refreshes the preview.
            View.OnFocusChangeListener base = focusListener("channel:" + channel.id); row.setOnFocusChangeListener((view, focused) -> { base.onFocusChange(view, focused); if (focused) { selectedChannel = channel;
            updatePreviewDetail(); } }); list.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
        scroll.addView(list); listColumn.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Both pager buttons reset scrollY so a new page starts at the top.
        if (pages > 1) { LinearLayout pager = row(); Button previous = button("‹ Previous", "channel-page-prev", () -> {
                state.channelPage = Math.max(0, state.channelPage - 1); state.scrollY = 0; render(); });
            previous.setEnabled(state.channelPage > 0); pager.addView(previous); pager.addView(text((first + 1) + "–" + last
                    + " of " + channels.size(), 13, -4731678), new LinearLayout.LayoutParams(0, dp(48), 1));
            Button next = button("Next ›", "channel-page-next", () -> { state.channelPage = Math.min(pages - 1, state.channelPage + 1); state.scrollY = 0; render(); });
            next.setEnabled(state.channelPage < lastPage); pager.addView(next); listColumn.addView(pager); }
        LinearLayout preview = column(); preview.setPadding(dp(12), dp(4), 0, 0); body.addView(preview, lp(245, -1));
        addPreview(preview);
    }

    private void addCategories(LinearLayout parent) {
        ScrollView scroll = new ScrollView(this); LinearLayout categories = column();
        // A LinkedHashSet keeps "All" and "All news" first, then catalog categories in first-seen
        // order, each once.
        Set<String> values = new LinkedHashSet<>(); values.add("All"); values.add("All news");
        // The P playlist is on unless turned off. PX is off unless turned on.
        addSourceCategory(categories, "Curry TV", "curry"); if (preferences.getBoolean("playlist_p_enabled", true)) addSourceCategory(categories, "P playlist", "p");
        if (preferences.getBoolean("playlist_px_enabled", false)) addSourceCategory(categories, "PX playlist", "px");
        for (Channel channel : catalog.cached().channels) if (!channel.category.isEmpty()) values.add(channel.category);
        // Group buttons come before source and category entries. Their values carry the "@group:"
        // prefix.
        if (profiles != null) for (String groupName : profiles.groups().keySet()) {
            String groupValue = "@group:" + groupName;
            // Changing the filter resets list and guide paging and scroll.
            categories.addView(button(groupName, "group:" + groupName, () -> { navigation.current().category = groupValue; navigation.current().scrollY = 0; navigation.current().channelPage = 0; navigation.current().guideChannelPage = 0; render(); }), lp(-1, 48)); }
        for (String category : values) { Button button = button((category.equals(navigation.current().category) ? "› " : "") + category, "category:" + category, () -> {
                navigation.current().category = category; navigation.current().scrollY = 0; navigation.current().channelPage = 0; navigation.current().guideChannelPage = 0; render(); });
            button.setTextSize(13f); categories.addView(button, lp(-1, 48)); }
        scroll.addView(categories); scroll.setPadding(0, 0, dp(8), 0); parent.addView(scroll, lp(117, -1));
        // The saved offset is read before the listener below can overwrite it, then applied after
        // layout.
        int categoryY = navigation.current().categoryScrollY; scroll.post(() -> scroll.scrollTo(0, categoryY));
        scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> navigation.current().categoryScrollY = scrollY);
    }

    private void addSourceCategory(LinearLayout parent, String label, String sourceId) {
        String value = "@source:" + sourceId;
        Button button = button((value.equals(navigation.current().category) ? "› " : "") + label, "source:" + sourceId, () -> {
            navigation.current().category = value; navigation.current().scrollY = 0; navigation.current().channelPage = 0; navigation.current().guideChannelPage = 0; render(); });
        button.setTextSize(13f); parent.addView(button, lp(-1, 48));
    }

    private List<Channel> filteredChannels() {
        NavigationState.State state = navigation.current(); List<Channel> channels = new ArrayList<>();
        // 7 is the length of "@group:".
        String groupName = state.category.startsWith("@group:") ? state.category.substring(7) : null;
        // Favorites and groups ignore the category filter and match against "All".
        String category = state.page == NavigationState.Page.FAVORITES || groupName != null ? "All" : state.category;
        // Recents keep the order of the recents list. Entries need a cached channel that matches
        // the query and is not hidden. This path skips presentedChannels.
        if (state.page == NavigationState.Page.RECENTS) {
            Set<Integer> matchingIds = new HashSet<>(); for (Channel channel : matchingChannels(state.query, "All")) matchingIds.add(channel.id);
            for (Integer recentId : recents) { Channel cached = catalog.channel(recentId);
                if (cached != null && matchingIds.contains(recentId) && (profiles == null || !profiles.hidden(cached))) channels.add(cached); }
            return channels; }
        // Group members are compared by stableId, not id.
        Set<Object> groupMembers = groupName == null || profiles == null ? null
                : new LinkedHashSet<>((Collection<?>) profiles.groups().getOrDefault(groupName, Collections.emptyList()));
        for (Channel channel : matchingChannels(state.query, category)) if ((state.page != NavigationState.Page.FAVORITES || favorites.contains(channel.id))
                && (groupMembers == null || groupMembers.contains(channel.stableId))) channels.add(channel);
        // The second argument is true only when no group or "@source:" filter is active.
        return presentedChannels(channels, groupName == null && !state.category.startsWith("@source:"));
    }

    private String channelLabel(Channel channel) {
        // Channels from "curry" get no source tag. Others get the upper-cased source, e.g. "
        // [PX]".
        String label = (favorites.contains(channel.id) ? "★ " : "") + channelDisplayName(channel)
                + ("curry".equals(channel.source) ? "" : " [" + channel.source.toUpperCase(Locale.US) + "]");
        // Locked channels show no listing until the PIN is given.
        if (!canSeePrograms(channel)) return label + "\nLocked · enter the owner PIN to view";
        Program now = catalog.now(channel.id, System.currentTimeMillis());
        return label + "\n" + (now == null ? channel.category + (channel.city.isEmpty() ? "" : " · " + channel.city) + " · No current listing" : "Now: " + now.title);
    }

    private void addPreview(LinearLayout parent) {
        FrameLayout video = new FrameLayout(this); video.setBackgroundColor(Color.BLACK);
        if (currentChannel == null && currentRecordingId == null) { TextView placeholder = text("Choose a channel\nto start watching", 17, -4731678);
            placeholder.setGravity(Gravity.CENTER); video.addView(placeholder, new FrameLayout.LayoutParams(-1, -1)); }
        else video.addView(engine.view(), new FrameLayout.LayoutParams(-1, -1));
        parent.addView(video, lp(-1, 132));
        if (currentChannel != null || currentRecordingId != null) parent.addView(button("Full screen · " + playerTitle(), "preview-full", this::openPlayer));
        parent.addView(playbackStatus = text(playerMessage, 12, -4731678));
        previewDetail = text("", 14, -722689);
        previewDetail.setPadding(0, dp(8), 0, dp(5)); parent.addView(previewDetail); updatePreviewDetail();
        parent.addView(button("Watch selected", "preview-watch", () -> {    Channel channel = selectedOrFirst(); if (channel != null) watch(channel); }));
        parent.addView(button("Channel actions", "preview-actions", () -> { Channel channel = selectedOrFirst(); if (channel != null) channelActions(channel); }));
    }

    /**
     * The selection is searched only on the current page. first is clamped to the last index, so
     * an out-of-range page still returns a channel: 100 channels on page 3 gives min(240, 99) =
     * 99.
     */
    private Channel selectedOrFirst() { List<Channel> channels = filteredChannels(); if (channels.isEmpty()) return null;
        int first = Math.min(Math.max(0, navigation.current().channelPage) * 80, channels.size() - 1); int last = Math.min(channels.size(), first + 80);
        if (selectedChannel != null) for (int index = first; index < last; index++) if (channels.get(index).id == selectedChannel.id) return channels.get(index);
        return channels.get(first);
    }

    /**
     * This does nothing when no preview is on screen, since render() nulls previewDetail.
     */
    private void updatePreviewDetail() { if (previewDetail == null) return; Channel channel = selectedOrFirst();
        if (channel == null) { previewDetail.setText("Select a channel to see its guide."); return; }
        if (!canSeePrograms(channel)) { previewDetail.setText(channelDisplayName(channel) + "\nLocked · select Watch to unlock"); return; }
        // now and next each read the clock separately.
        Program now = catalog.now(channel.id, System.currentTimeMillis()); Program next = catalog.next(channel.id, System.currentTimeMillis());
        String value = channelDisplayName(channel) + "\n" + (now == null ? "Current listing unavailable"
                : time(now.startMs) + "–" + time(now.endMs) + "  " + now.title);
        if (next != null) value += "\nNext: " + time(next.startMs) + "  " + next.title;
        if (channel.backupGuide) value += "\nNetwork guide; backup-feed programming can differ.";
        previewDetail.setText(value);
    }

}
