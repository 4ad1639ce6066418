/*
 * Adds a scrolling row of recently watched channels beside the live player's status text, reading
 * the host Activity's private fields and methods by reflection. refresh() filters the active
 * profile's recents down to in-scope, visible, named channels other than the current one, then
 * swaps the status TextView into a StatusRow in its place and fills the row with a focusable chip
 * per channel. The row collapses, restoring the status text's own limits, when no live channel is
 * selected, a VOD, recording or multiview is active, the status shows a message, no entries
 * remain, or any reflective step fails. Chips are registered in the Activity's focusViews map
 * under "player-recent:<id>" keys, and each interaction re-arms the overlay timer.
 */
package com.belrotra.currytv.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adds a row of recently watched channels beside the live player status. It
 * mutates only its own lazily attached row and reaches the Activity by
 * reflection.
 */
public final class PlayerRecents {
    private PlayerRecents() { }

    /** Shows or hides the recent-channel row for the current live channel. */
    public static void refresh(Activity activity) {
        // Stays null until the status is found wrapped, so a failure before that collapses
        // nothing.
        StatusRow row = null;
        try {
            TextView status = (TextView) field(activity, "playbackStatus");
            // The row is inserted at the status's index in this parent using its layout params, so
            // a LinearLayout parent is required.
            if (status == null || !(status.getParent() instanceof LinearLayout)) return;
            // After the first successful refresh the status lives inside a StatusRow, which is
            // itself a LinearLayout, so that row is found here and reused.
            if (status.getParent() instanceof StatusRow) row = (StatusRow) status.getParent();
            Object selected = call(activity, "selectedLiveChannel");
            // Only plain live playback gets the row; a VOD, a recording or multiview hides it.
            if (selected == null || field(activity, "currentVod") != null
                    || field(activity, "currentRecordingId") != null
                    || Boolean.TRUE.equals(field(activity, "multiView"))) {
                if (row != null) row.collapse(activity);
                return;
            }

            // An unusual status message needs the full width, so the chips give way to it.
            if (needsFullStatus(status)) {
                if (row != null) row.collapse(activity);
                return;
            }

            Object profiles = field(activity, "profiles");
            Object catalog = field(activity, "catalog");
            List<?> ids = (List<?>) call(profiles, "recents");
            Set<?> discovery = (Set<?>) call(activity, "discoverySources");
            Set<Integer> scoped = new HashSet<Integer>();
            // In-scope ids are those matchingChannels returns for an empty query and the "All"
            // category; recents outside this set are skipped.
            for (Object channel : (List<?>) call(activity, "matchingChannels", "", "All")) scoped.add((Integer) field(channel, "id"));
            int currentId = ((Integer) field(selected, "id")).intValue();
            Set<Integer> seen = new HashSet<Integer>();
            List<Entry> entries = new ArrayList<Entry>();
            // The key starts with the active profile id, so switching profiles forces a rebuild
            // even when the channel list looks the same.
            StringBuilder cacheKey = new StringBuilder(String.valueOf(call(profiles, "activeId")));
            for (Object value : ids) {
                if (!(value instanceof Integer)) continue;
                int id = ((Integer) value).intValue();
                // Skips the current channel, repeats and out-of-scope ids; e.g. recents [5, 3, 5,
                // 9] with channel 3 playing give 5 then 9.
                if (id == currentId || !seen.add(Integer.valueOf(id)) || !scoped.contains(Integer.valueOf(id))) continue;
                Object channel = call(catalog, "channel", Integer.valueOf(id));
                // Channels missing from the catalog, coming from a source outside the discovery
                // set, or hidden by the profile are dropped.
                if (channel == null || !discovery.contains(field(channel, "source"))
                        || Boolean.TRUE.equals(call(profiles, "hidden", channel))) continue;
                String name = (String) call(activity, "channelDisplayName", channel);
                if (name == null || name.trim().isEmpty()) continue;
                entries.add(new Entry(id, name, channel));
                // Each entry adds id, name length and name, e.g. id 7 named "News" adds
                // "\n7:4:News"; any change in order, ids or names changes the key.
                cacheKey.append('\n').append(id).append(':').append(name.length()).append(':').append(name);
            }

            if (entries.isEmpty()) {
                if (row != null) row.collapse(activity);
                return;
            }
            // First use: the row replaces the status at the same index with its layout params, the
            // status moves inside at wrap size, and the scroll view takes the remaining width
            // through weight 1.
            if (row == null) {
                LinearLayout parent = (LinearLayout) status.getParent();
                int index = parent.indexOfChild(status);
                ViewGroup.LayoutParams params = status.getLayoutParams();
                row = new StatusRow(activity, status);
                parent.removeView(status);
                row.addView(status, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(row.scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                parent.addView(row, index, params);
            }
            row.show(activity, entries, cacheKey.toString());
        } catch (Exception failure) {
            // Any failure, including a cast of an unexpected field type, collapses an existing row
            // and logs only the exception's class name.
            if (row != null) row.collapse(activity);
            Log.w("CurryPlayerRecents", "Recent channels unavailable: " + failure.getClass().getSimpleName());
        }
    }

    /** True when the status shows something other than the usual playback states. */
    private static boolean needsFullStatus(TextView status) {
        // Empty text and the four normal playback states (compared trimmed and lower-cased,
        // loading text ending in an ellipsis character) keep the chips; anything else counts as a
        // message.
        String text = status.getText().toString().trim().toLowerCase(Locale.ROOT);
        return !text.isEmpty()
                && !text.equals("playing live") && !text.equals("paused")
                && !text.equals("loading live tv\u2026") && !text.equals("buffering");
    }

    private static void arm(Activity activity) {
        // Restarts the Activity's overlay hide timer so the controls stay up while the user works
        // the chips; failure is only logged.
        try { call(activity, "armOverlayTimer"); }
        catch (Exception ignored) { Log.w("CurryPlayerRecents", "Overlay timer unavailable"); }
    }
    @SuppressWarnings("unchecked")
    private static void registerFocus(Activity activity, String key, View view) {
        // The Activity looks views up by key in this map, so chips are registered under their tag;
        // failures are ignored.
        try { ((Map<String, View>) field(activity, "focusViews")).put(key, view); }
        catch (Exception ignored) { }
    }
    @SuppressWarnings("unchecked")
    private static void clearFocusEntries(Activity activity) {
        try {
            Map<String, View> views = (Map<String, View>) field(activity, "focusViews");
            // The keys are copied first because removing entries while iterating the live keySet
            // would fail.
            for (String key : new ArrayList<String>(views.keySet())) if (key.startsWith("player-recent:")) views.remove(key);
        } catch (Exception ignored) { }
    }

    // The Activity keeps its state private, so these helpers reach it by
    // reflection, searching up the class hierarchy.
    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class, returning the first declared field of that name;
        // NoSuchFieldException when no class in the chain declares it.
        Class<?> type = owner.getClass();
        while (type != null) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(owner); }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object call(Object owner, String name, Object... args) throws Exception {
        // Picks the first declared method, subclass first, with the right name and arity whose
        // parameters accept the arguments: a null argument matches any parameter and a boxed
        // Integer matches an int parameter, while other primitive parameters never match.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
                Class<?>[] requested = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < args.length; i++) {
                    if (args[i] != null && !requested[i].isInstance(args[i])
                            && !(requested[i] == Integer.TYPE && args[i] instanceof Integer)) {
                        compatible = false;
                    }
                }
                if (compatible) { method.setAccessible(true); return method.invoke(owner, args); }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Status text followed by a horizontally scrolling list of recent channels. */
    private static final class StatusRow extends LinearLayout {
        final TextView status;
        final HorizontalScrollView scroll;
        final LinearLayout items;
        /**
         * The status text's own limits, saved so collapse() can restore them.
         */
        final int originalMaxLines;
        final int originalMaxWidth;
        final TextUtils.TruncateAt originalEllipsize;
        /**
         * Cache key of the chips on show; empty means none are built, so the next show() always
         * rebuilds.
         */
        String key = "";

        StatusRow(Activity activity, TextView status) {
            super(activity);
            this.status = status;
            originalMaxLines = status.getMaxLines();
            originalMaxWidth = status.getMaxWidth();
            originalEllipsize = status.getEllipsize();
            setTag("player-recents-row");
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBaselineAligned(false);
            scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.setFocusable(false);
            items = new LinearLayout(activity);
            items.setOrientation(LinearLayout.HORIZONTAL);
            items.setGravity(Gravity.CENTER_VERTICAL);
            items.setBaselineAligned(false);
            scroll.addView(items, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void show(final Activity activity, List<Entry> entries, String newKey) {
            // The status is made compact before the key check, so it stays compact on every
            // refresh, rebuilt or not.
            status.setSingleLine(true);
            status.setEllipsize(TextUtils.TruncateAt.END);
            status.setMaxWidth(dp(200));
            status.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scroll.setVisibility(View.VISIBLE);
            // An unchanged list keeps the existing chips, focus and scroll position.
            if (newKey.equals(key)) return;

            // Preserve focus when the recent list is rebuilt.
            View oldFocus = findFocus();
            // The focused chip's tag names its channel, so the same channel's new chip can take
            // focus again after the rebuild.
            Object previousTag = oldFocus == null ? null : oldFocus.getTag();
            // Old map entries are cleared before the views go, so the map never points at detached
            // chips.
            clearFocusEntries(activity);
            items.removeAllViews();
            // The label sits at child index 0, so chips start at index 1.
            TextView label = text("Recent:");
            label.setTextColor(status.getCurrentTextColor());
            items.addView(label);
            View selected = null;
            for (final Entry entry : entries) {
                final TextView chip = text(entry.name);
                final String tag = "player-recent:" + entry.id;
                chip.setTag(tag);
                chip.setContentDescription("Recently played: " + entry.name);
                chip.setMaxWidth(dp(240));
                chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setTextColor(0xff8eebbf);
                chip.setFocusable(true);
                chip.setFocusableInTouchMode(true);
                chip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean focused) {
                        // Focus swaps text and background colours, giving a filled highlight.
                        chip.setBackgroundColor(focused ? 0xff8eebbf : Color.TRANSPARENT);
                        chip.setTextColor(focused ? 0xff071a13 : 0xff8eebbf);
                        if (focused) {
                            arm(activity);
                            // Asks the scroll view to bring the focused chip into view at once.
                            chip.requestRectangleOnScreen(
                                    new Rect(0, 0, chip.getWidth(), chip.getHeight()), true);
                        }
                    }
                });
                chip.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int code, KeyEvent event) {
                        // Re-arms the timer on key down but returns false, so the key still moves
                        // focus or clicks as usual.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) arm(activity);
                        return false;
                    }
                });
                chip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        arm(activity);
                        try { call(activity, "watch", entry.channel); }
                        catch (Exception failure) {
                            Log.w("CurryPlayerRecents", "Recent channel selection failed: "
                                    + failure.getClass().getSimpleName());
                            Toast.makeText(activity, "Could not open this recent channel.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                items.addView(chip);
                registerFocus(activity, tag, chip);
                if (tag.equals(previousTag)) selected = chip;
            }
            key = newKey;
            // Focus goes back to the same channel's chip; if a focused chip's channel left the
            // list, the first chip takes focus instead of focus being lost; otherwise the row
            // scrolls back to its start.
            if (selected != null) selected.requestFocus();
            else if (previousTag instanceof String && ((String) previousTag).startsWith("player-recent:")) {
                if (items.getChildCount() > 1) items.getChildAt(1).requestFocus();
            }
            else scroll.scrollTo(0, 0);
        }

        void collapse(Activity activity) {
            // Undoes show(): chips and map entries removed, key reset so the next show() rebuilds,
            // and the status given its saved limits and the full width of the row.
            clearFocusEntries(activity);
            items.removeAllViews();
            key = "";
            scroll.setVisibility(View.GONE);
            status.setSingleLine(false);
            status.setMaxLines(originalMaxLines);
            status.setMaxWidth(originalMaxWidth);
            status.setEllipsize(originalEllipsize);
            status.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView text(String value) {
            // Chips copy the status's pixel text size, typeface, font padding and vertical
            // padding, with 8dp at each side.
            TextView view = new TextView(getContext());
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.getTextSize());
            view.setTypeface(status.getTypeface());
            view.setIncludeFontPadding(status.getIncludeFontPadding());
            view.setPadding(dp(8), status.getPaddingTop(), dp(8), status.getPaddingBottom());
            view.setSingleLine(true);
            view.setGravity(Gravity.CENTER_VERTICAL);
            return view;
        }
        /**
         * Converts dp to pixels with the display density, e.g. dp(200) is 400 pixels at density
         * 2.0.
         */
        int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    }

    private static final class Entry {
        final int id; final String name; final Object channel;
        Entry(int id, String name, Object channel) { this.id = id; this.name = name; this.channel = channel; }
    }
}
