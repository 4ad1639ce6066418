package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.ui.GuideClock;
import com.belrotra.currytv.ui.GuideProgramSlots;
import com.belrotra.currytv.ui.GuideWindowStart;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.ui.TvGuideTimeline;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class MainActivity extends Activity {
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long HALF_HOUR = 30L * 60L * 1000L;
    /**
     * Width of one guide page in time. Windows are clipped to the day's end, so one that starts at
     * 22:00 spans only two hours.
     */
    private static final long COUCH_GUIDE_WINDOW_MS = 3L * HOUR;
    /**
     * Number of channel rows built per guide page. Rows are paged rather than all created, because
     * each row builds its own program buttons and layout listeners.
     */
    private static final int GUIDE_PAGE_SIZE = 40;

    private final Map<String, View> focusViews = new HashMap<>();
    private final Set<Dialog> appDialogs = new HashSet<>();
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();

    private volatile boolean active, localOnly, destroyed, resumed, ready;

    private CatalogRepository catalog;
    private PlaybackEngine engine;
    private NavigationState navigation;
    private TextView previewDetail;
    private boolean guideMetadataRefreshPending;

    private Channel currentChannel, selectedChannel;
    private String currentRecordingId;

    /**
     * Opens one dialog for either the team filter or the free-text query. Both Clear and Search
     * reset scroll and both page indexes, so the old page number can't point past the end of a
     * smaller result list.
     */
    private void editQuery(boolean team) {
        String hint = team ? "Team or city" : "Channel, city, team or keyword";
        NavigationState.State pageState = navigation.current();
        EditText input = edit(hint, team ? pageState.team : pageState.query, InputType.TYPE_CLASS_TEXT);
        showDialog(new AlertDialog.Builder(this).setTitle(team ? "Find a team" : "Search channels")
                .setView(input).setNegativeButton("Cancel", null).setNeutralButton("Clear", (d, w) -> {
                    if (team) navigation.current().team = ""; else navigation.current().query = "";
                    navigation.current().scrollY = 0; navigation.current().guideChannelPage = 0;
                    navigation.current().channelPage = 0; render();
                }).setPositiveButton("Search", (d, w) -> {
                    if (team) navigation.current().team = input.getText().toString().trim();
                    else navigation.current().query = input.getText().toString().trim();
                    navigation.current().scrollY = 0; navigation.current().guideChannelPage = 0;
                    navigation.current().channelPage = 0; render();
                }).create());
    }

    // Moves a guide that follows "now" to the current date and window; returns whether it moved.
    private boolean updateGuideClock(long now) {
        NavigationState.State state = navigation.current();
        boolean changed = false;
        if (state.page == NavigationState.Page.GUIDE && state.guideFollowNow) {
            GuideClock.Current current = GuideClock.current(now, TimeZone.getDefault());
            // Compared before the assignment below, otherwise this would never report a change.
            if (!current.date.equals(state.date) || current.windowStartMs != state.guideWindowStartMs) {
                changed = true;
            }
            state.date = current.date;
            state.guideWindowStartMs = current.windowStartMs;
        }
        return changed;
    }

    /**
     * Periodic refresh; it re-renders only when the guide page is visible, focused and ready.
     */
    private void refreshGuideClock(long now) {
        if (resumed && !destroyed && ready && (active || localOnly)
                && navigation.current().page == NavigationState.Page.GUIDE && hasWindowFocus()) {
            // Returns before the pending flag is cleared, so a metadata refresh that arrives while
            // a dialog is open is rendered on a later tick instead of being lost.
            for (Dialog dialog : appDialogs) {
                if (dialog.isShowing()) return;
            }
            if (updateGuideClock(now) || guideMetadataRefreshPending) {
                guideMetadataRefreshPending = false;
                render();
            }
        }
    }

    /**
     * Re-enables following "now", which shiftGuideWindow turns off.
     */
    private void showGuideNow() {
        navigation.current().guideFollowNow = true;
        updateGuideClock(System.currentTimeMillis());
        render();
    }

    private void renderGuide(LinearLayout page) {
        // This render reads the latest metadata, so any queued refresh is satisfied.
        guideMetadataRefreshPending = false;
        NavigationState.State state = navigation.current();
        updateGuideClock(System.currentTimeMillis());
        long dayStart = dayStart(state.date), dayEnd = nextDayStart(state.date);
        // A saved start outside the shown day, for example after a date change, is replaced rather
        // than clamped.
        if (state.guideWindowStartMs < dayStart || state.guideWindowStartMs >= dayEnd) {
            state.guideWindowStartMs = GuideWindowStart.resolve(dayStart, dayEnd,
                    System.currentTimeMillis(), TimeZone.getDefault());
        }
        long start = state.guideWindowStartMs,
                end = Math.min(dayEnd, start + COUCH_GUIDE_WINDOW_MS);
        LinearLayout tools = row();
        tools.addView(button("‹ Day", "guide-prev", () -> changeDate(-1)));
        tools.addView(button(displayDay(state.date), "guide-date", this::chooseDate));
        tools.addView(button("Now", "guide-today", this::showGuideNow));
        tools.addView(button("Day ›", "guide-next", () -> changeDate(1)));
        tools.addView(button("‹ 3h", "guide-earlier", () -> shiftGuideWindow(-1)));
        tools.addView(button("3h ›", "guide-later", () -> shiftGuideWindow(1)));
        tools.addView(button(state.query.isEmpty() ? "Find channel" : state.query,
                "guide-search", () -> editQuery(false)), new LinearLayout.LayoutParams(0, dp(48), 1));
        tools.addView(button("Refresh", "guide-refresh", () -> refreshMetadata(true)));
        page.addView(tools);

        LinearLayout body = row();
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        addCategories(body);
        LinearLayout guide = column();
        body.addView(guide, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout preview = row();
        previewDetail = text("Select a channel or program to see details.", 15, 0xfff4f8ff);
        previewDetail.setMaxLines(4);
        previewDetail.setEllipsize(TextUtils.TruncateAt.END);
        preview.addView(previewDetail, new LinearLayout.LayoutParams(0, dp(96), 1));
        FrameLayout previewContainer = new FrameLayout(this);
        previewContainer.setBackgroundColor(Color.BLACK);
        // The player surface is embedded only while a channel or recording is loaded. Only then
        // does the preview take focus and open the player.
        if (currentChannel != null || currentRecordingId != null) {
            previewContainer.addView(engine.view(), new FrameLayout.LayoutParams(-1, -1));
            StateListDrawable focus = new StateListDrawable();
            GradientDrawable selected = panel(0, 0xff8dd8ff);
            selected.setStroke(dp(3), 0xff8dd8ff);
            focus.addState(new int[]{android.R.attr.state_focused}, selected);
            focus.addState(new int[]{}, panel(0, 0));
            previewContainer.setForeground(focus);
            previewContainer.setFocusable(true);
            previewContainer.setFocusableInTouchMode(true);
            previewContainer.setTag("guide-preview");
            previewContainer.setOnFocusChangeListener(focusListener("guide-preview"));
            previewContainer.setOnClickListener(v -> openPlayer());
            focusViews.put("guide-preview", previewContainer);
            previewContainer.setContentDescription("Open player");
        } else {
            TextView placeholder = text("Preview", 14, 0xffb7cce2);
            placeholder.setGravity(Gravity.CENTER);
            previewContainer.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        }
        preview.addView(previewContainer, lp(170, 96));
        guide.addView(preview);

        TextView notice = text(guideNotice(), 12, 0xffb7cce2);
        notice.setSingleLine(true);
        notice.setEllipsize(TextUtils.TruncateAt.END);
        guide.addView(notice, lp(-1, 24));

        LinearLayout timeline = row();
        timeline.addView(text("CHANNEL", 13, 0xffb7cce2), lp(151, 35));
        FrameLayout timeTrack = new FrameLayout(this);
        timeline.addView(timeTrack, new LinearLayout.LayoutParams(0, dp(35), 1));
        // Half-hour ticks from start up to, but not including, end. A full 3h window gives six
        // markers.
        for (long slot = start; slot < end; slot += HALF_HOUR) {
            TextView marker = text(time(slot), 12, 0xffb7cce2);
            long markerStart = slot;
            timeTrack.addView(marker, new FrameLayout.LayoutParams(dp(95), -1));
            timeTrack.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                // Listeners also fire before the track has a width; positioning against zero width
                // is skipped.
                if (right <= left) return;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marker.getLayoutParams();
                params.leftMargin = new TvGuideTimeline(start, end, right - left)
                        .position(markerStart);
                marker.setLayoutParams(params);
            });
        }
        addGuideNowMarker(timeTrack, start, end);
        guide.addView(timeline);

        ScrollView rows = scrollForPage();
        LinearLayout guideRows = column();
        List<Channel> filtered = filteredChannels();
        // Ceiling division with a minimum of one page, so an empty list still has page 0. For
        // example, 81 channels give (81 + 39) / 40 = 3 pages.
        int pageCount = Math.max(1, (filtered.size() + GUIDE_PAGE_SIZE - 1) / GUIDE_PAGE_SIZE);
        int lastPage = pageCount - 1;
        // The saved page may exceed the new page count after filtering narrows the list.
        state.guideChannelPage = Math.max(0, Math.min(lastPage, state.guideChannelPage));
        int first = state.guideChannelPage * GUIDE_PAGE_SIZE;
        int last = Math.min(filtered.size(), first + GUIDE_PAGE_SIZE);
        if (filtered.isEmpty()) guideRows.addView(text("No matching guide channels. Clear the search or choose another category.",
                17, 0xffb7cce2));
        for (int index = first; index < last; index++) {
            Channel mappedChannel = filtered.get(index);
            LinearLayout channelLine = row();
            Button channelButton = button((favorites.contains(mappedChannel.id) ? "★ " : "") +
                    channelDisplayName(mappedChannel) + (canSeePrograms(mappedChannel) ? "\nWatch live" : "\nLocked · select to unlock"),
                    "guide-channel:" + mappedChannel.id, () -> watch(mappedChannel));
            channelButton.setMinHeight(dp(72));
            channelButton.setTextSize(13);
            channelButton.setMaxLines(2);
            channelButton.setEllipsize(TextUtils.TruncateAt.END);
            channelButton.setOnLongClickListener(v -> { channelActions(mappedChannel); return true; });
            View.OnFocusChangeListener channelFocus = focusListener("guide-channel:" + mappedChannel.id);
            channelButton.setOnFocusChangeListener((v, hasFocus) -> {
                channelFocus.onFocusChange(v, hasFocus);
                if (hasFocus) showGuideDetail(mappedChannel, null);
            });
            channelLine.addView(channelButton, lp(151, 76));
            FrameLayout programTrack = new FrameLayout(this);
            channelLine.addView(programTrack, new LinearLayout.LayoutParams(0, dp(76), 1));
            boolean hasProgram = false;
            // Locked channels get no listings, which produces the "locked" text below rather than
            // "No listings".
            for (GuideProgramSlots.Slot programSlot : GuideProgramSlots.resolve(
                    canSeePrograms(mappedChannel) ? catalog.programsFor(mappedChannel.id)
                            : Collections.emptyList(), start, end)) {
                Program program = programSlot.program;
                hasProgram = true;
                // Key used for focus restore; unique per channel and program start.
                String key = "program:" + mappedChannel.id + ":" + program.startMs;
                long clock = System.currentTimeMillis();
                // "NOW" is judged on the slot bounds, which can be clipped to the window, not on
                // the program's own times.
                Button programButton = button((programSlot.startMs <= clock && clock < programSlot.endMs
                                ? "NOW · " : "") + time(program.startMs) + "–" +
                                time(program.endMs) + "\n" + program.title,
                        key, () -> programDetails(mappedChannel, program));
                programButton.setTextSize(13);
                programButton.setMaxLines(3);
                programButton.setMinWidth(0);
                programButton.setMinimumWidth(0);
                programButton.setPadding(dp(4), dp(4), dp(4), dp(4));
                programButton.setEllipsize(TextUtils.TruncateAt.END);
                programButton.setContentDescription(channelDisplayName(mappedChannel) + ", " +
                        program.title + ", " + time(program.startMs) + " to " +
                        time(program.endMs));
                View.OnFocusChangeListener programFocus = focusListener(key);
                programButton.setOnFocusChangeListener((v, hasFocus) -> {
                    programFocus.onFocusChange(v, hasFocus);
                    if (hasFocus) showGuideDetail(mappedChannel, program);
                });
                // Buttons start hidden, unfocusable and 1px wide until the track is measured. This
                // keeps focus from landing on an unplaced button.
                programButton.setVisibility(View.INVISIBLE);
                programButton.setFocusable(false);
                programTrack.addView(programButton, new FrameLayout.LayoutParams(1, -1));
                programTrack.addOnLayoutChangeListener((view, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (right <= left) return;
                    TvGuideTimeline.Segment segment = programSlot.segment(
                            new TvGuideTimeline(start, end, right - left));
                    // A program with no visible segment at this width is removed from focus
                    // traversal.
                    if (segment == null) {
                        programButton.setFocusable(false);
                        programButton.setVisibility(View.GONE);
                        // Only drops the focus entry if it still points at this button.
                        if (focusViews.get(key) == programButton) focusViews.remove(key);
                        return;
                    }
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) programButton.getLayoutParams();
                    // Params are set only on an actual change, avoiding a needless layout request
                    // on every pass.
                    if (params.leftMargin != segment.left || params.width != segment.width()) {
                        params.leftMargin = segment.left;
                        params.width = segment.width();
                        programButton.setLayoutParams(params);
                    }
                    programButton.setVisibility(View.VISIBLE);
                    programButton.setFocusable(true);
                    programButton.setFocusableInTouchMode(true);
                    focusViews.put(key, programButton);
                });
            }
            if (!hasProgram) programTrack.addView(text(canSeePrograms(mappedChannel) ? "No listings" : "Program information locked", 14, 0xffb7cce2),
                    new FrameLayout.LayoutParams(-1, -1));
            addGuideNowMarker(programTrack, start, end);
            guideRows.addView(channelLine);
        }
        rows.addView(guideRows);
        guide.addView(rows, new LinearLayout.LayoutParams(-1, 0, 1));

        if (pageCount > 1) {
            LinearLayout navigationRow = row();
            Button previous = button("‹ Channels", "guide-page-prev", () -> {
                state.guideChannelPage = Math.max(0, state.guideChannelPage - 1);
                state.scrollY = 0;
                render();
            });
            previous.setEnabled(state.guideChannelPage > 0);
            navigationRow.addView(previous);
            // One-based range label. On page index 1 of 81 channels it reads "41–80 of 81".
            navigationRow.addView(text((first + 1) + "–" + last + " of " + filtered.size(),
                    13, 0xffb7cce2), new LinearLayout.LayoutParams(0, dp(48), 1));
            Button next = button("Channels ›", "guide-page-next", () -> {
                state.guideChannelPage = Math.min(pageCount - 1, state.guideChannelPage + 1);
                state.scrollY = 0;
                render();
            });
            next.setEnabled(state.guideChannelPage < lastPage);
            navigationRow.addView(next);
            guide.addView(navigationRow);
        }
    }

    private void showGuideDetail(Channel guideChannel, Program focusedProgram) {
        selectedChannel = guideChannel;
        // The selected channel is recorded even when the guide detail view doesn't exist.
        if (previewDetail == null) return;
        if (!canSeePrograms(guideChannel)) {
            previewDetail.setText(channelDisplayName(guideChannel) + "\nLocked · select channel to unlock");
            return;
        }
        Program program = focusedProgram != null ? focusedProgram :
                catalog.now(guideChannel.id, System.currentTimeMillis());
        String detail = channelDisplayName(guideChannel) + "\n";
        if (program != null) {
            detail += program.title + " · " + time(program.startMs) + "–" +
                    time(program.endMs) + (program.description.isEmpty() ? ""
                    : "\n" + program.description);
        } else detail += "No current listing";
        if (guideChannel.backupGuide) {
            detail += "\nNetwork guide; backup-feed programming can differ.";
        }
        previewDetail.setText(detail);
    }

    /**
     * Adds a 2dp "now" line that repositions on layout and every minute while the track is
     * attached.
     */
    private void addGuideNowMarker(FrameLayout track, long start, long end) {
        View marker = new View(this);
        marker.setBackgroundColor(0xffffd166);
        marker.setClickable(false);
        track.addView(marker, new FrameLayout.LayoutParams(dp(2), -1));
        Runnable update = () -> {
            if (track.getWidth() <= 0) return;
            int position = new TvGuideTimeline(start, end, track.getWidth())
                    .marker(System.currentTimeMillis());
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marker.getLayoutParams();
            // A negative position means now lies outside the window; the line is hidden and its
            // margin kept at zero.
            int left = Math.max(0, position);
            if (params.leftMargin != left) {
                params.leftMargin = left;
                marker.setLayoutParams(params);
            }
            marker.setVisibility(position < 0 ? View.GONE : View.VISIBLE);
        };
        track.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> update.run());
        Runnable tick = new Runnable() {
            @Override public void run() {
                // Clears any queued copy first. The attach listener and the direct call below can
                // both start ticking, and this keeps a single pending tick per track.
                track.removeCallbacks(this);
                // Stops rescheduling once the track is detached or the activity is destroyed.
                if (!track.isAttachedToWindow() || destroyed) return;
                update.run();
                track.postDelayed(this, 60_000L);
            }
        };
        track.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { tick.run(); }
            @Override public void onViewDetachedFromWindow(View view) { track.removeCallbacks(tick); }
        });
        if (track.isAttachedToWindow()) tick.run();
    }

    /**
     * Any manual shift stops following "now", so the clock refresh won't snap the window back.
     */
    private void shiftGuideWindow(int direction) {
        NavigationState.State state = navigation.current();
        state.guideFollowNow = false;
        long dayStart = dayStart(state.date);
        long dayEnd = nextDayStart(state.date);
        if (direction > 0) {
            // Forward shifts stop at the day's end. The date update below then turns that midnight
            // into the next day.
            state.guideWindowStartMs = Math.min(dayEnd, state.guideWindowStartMs + COUCH_GUIDE_WINDOW_MS);
        } else if (state.guideWindowStartMs == dayStart) {
            state.guideWindowStartMs = Math.max(dayStart(day(dayStart - 1L)),
                    dayStart - COUCH_GUIDE_WINDOW_MS);
        } else {
            // Within a day, earlier shifts stop at its start. For example 01:30 goes to 00:00, and
            // the next step crosses days.
            state.guideWindowStartMs = Math.max(dayStart, state.guideWindowStartMs - COUCH_GUIDE_WINDOW_MS);
        }
        // The date always follows the window start, which may have moved to another day.
        state.date = day(state.guideWindowStartMs);
        state.scrollY = 0;
        render();
    }

    private String guideNotice() {
        String status = catalog.cached().guideStatus;
        if ("stale".equals(status)) return "Saved guide listings are old; refresh to check for updates.";
        if ("unavailable".equals(status)) return "Guide is temporarily unavailable; channels can still play.";
        if ("cached".equals(status)) return "Showing saved guide listings.";
        return "Guide updated.";
    }

    private void programDetails(Channel selectedChannel, Program selectedProgram) {
        // The channel's source must still be among the discovery sources.
        if (selectedChannel == null || !discoverySources().contains(selectedChannel.source)) {
            toast("This channel source is no longer available.");
            return;
        }
        // Passes itself as the continuation so the details can be reopened once access is handled.
        if (!ensureChannelAccess(selectedChannel, () -> programDetails(selectedChannel, selectedProgram))) return;
        LinearLayout content = dialogColumn();
        content.addView(text(selectedChannel.name + "  ·  " + fullTime(selectedProgram.startMs) +
                "–" + time(selectedProgram.endMs), 15, 0xffb7cce2));
        content.addView(text(selectedProgram.description.isEmpty()
                ? "No description was supplied for this program." : selectedProgram.description,
                17, 0xfff4f8ff));
        if (selectedChannel.backupGuide) content.addView(text("This backup feed uses the network guide. Its exact programming may differ.",
                14, 0xffb7cce2));
        // The message depends on whether the program has ended, is airing, or is still upcoming.
        content.addView(text(selectedProgram.endMs <= System.currentTimeMillis()
                        ? "This program has ended. Catch-up is not supplied by this channel."
                        : selectedProgram.startMs <= System.currentTimeMillis()
                        ? "Recording starts now and saves the remaining program."
                        : "The TV must remain powered and connected at the scheduled time.",
                14, 0xffb7cce2));
        // Created before the action buttons so their handlers can dismiss it. Buttons added
        // afterwards still appear because the content view is shared.
        AlertDialog details = new AlertDialog.Builder(this).setTitle(selectedProgram.title)
                .setView(wrap(content)).setNegativeButton("Back", null).create();
        content.addView(button("Watch channel live", "detail-watch", () -> {
            details.dismiss();
            watch(selectedChannel);
        }));
        // Recording and series options are offered only for programs that haven't ended.
        if (selectedProgram.endMs > System.currentTimeMillis()) {
            content.addView(button(selectedProgram.startMs > System.currentTimeMillis()
                            ? "Schedule recording" : "Record remaining program", "detail-record", () -> {
                details.dismiss();
                confirmRecording(selectedChannel, selectedProgram.title,
                        Math.max(System.currentTimeMillis(), selectedProgram.startMs),
                        selectedProgram.endMs);
            }));
        }
        if (selectedProgram.endMs > System.currentTimeMillis()) {
            content.addView(button("Record series", "detail-series", () -> {
                details.dismiss();
                showCreateSeries(selectedChannel, selectedProgram);
            }));
        }
        content.addView(button(favorites.contains(selectedChannel.id)
                ? "Remove favorite" : "Add favorite", "detail-favorite", () -> {
            // Re-renders so the guide's star prefix matches the new favorite state.
            toggleFavorite(selectedChannel);
            details.dismiss();
            render();
        }));
        showDialog(details);
    }
}
