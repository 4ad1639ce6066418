/*
 * Shows a modal dialog where the user searches, filters and pages through channels, then returns
 * the chosen channel through a callback. `show` builds a picker instance. `open` assembles the
 * views, shows the dialog and does the first render once the dialog appears. Search typing is
 * debounced through a main-thread handler. Source, category and favorites changes and page buttons
 * re-render at once. Every render reads the shared `query`, `source`, `category`, `favoritesOnly`
 * and `page` fields, asks `MultiviewChannelFilter` for one page, and pushes it into the `Rows`
 * adapter. `close`, reached by dismissal, selection or activity destruction, sets `closed` so
 * later callbacks do nothing.
 */
package com.belrotra.currytv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrotra.currytv.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Searchable, paged channel picker dialog. */
public final class MultiviewChannelPicker {
    /**
     * Colors shared by the dialog, the chooser dialogs and the focus drawables of buttons and
     * rows.
     */
    private static final int BG = 0xFF071A13;
    private static final int PANEL = 0xFF112A20;
    private static final int LINE = 0xFF365247;
    private static final int WHITE = 0xFFF1F7F2;
    private static final int MUTED = 0xFFA9BDB2;
    private static final int MINT = 0xFFBAF58A;

    /**
     * Invoked after the picker has closed, and at most once per picker, because `select` returns
     * early once `closed` is set.
     */
    public interface Callback { void onSelected(Channel channel); }

    private final Activity activity;
    private final Callback callback;
    private final MultiviewChannelFilter filter;
    private final Channel selected;
    /**
     * Main-looper handler used only to delay and cancel the debounced search render.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rows adapter = new Rows();
    /**
     * Held as one instance so that `removeCallbacks(update)` can cancel a render that is still
     * pending.
     */
    private final Runnable update = this::render;
    /**
     * Private copy, never null, that is handed to the per-query filter built in `render` when
     * label search is active.
     */
    private final Set<Integer> favorites;
    private final LabelSearch labels;
    private final Function<Channel, String> displayName;

    /**
     * Once true, `render`, `select` and the show listener all return without touching views.
     */
    private boolean favoritesOnly;
    private boolean closed;
    private AlertDialog dialog, chooser;
    private Lifecycle lifecycle;
    private EditText search;
    private Button sourceButton, categoryButton, favoritesButton, previousButton, nextButton;
    private TextView summary, empty, pageLabel;
    private ListView list;
    /**
     * An empty `source` and a null `category` both mean "All", which matches how the choosers
     * write them back.
     */
    private String query = "", source = "", category;
    /**
     * Zero-based page index, reset to 0 whenever the query or a filter changes.
     */
    private int page;

    private MultiviewChannelPicker(Activity activity, List<Channel> channels, Set<Integer> favorites,
            Channel selected, Callback callback, Function<Channel, String> displayName) {
        this.activity = activity;
        this.filter = new MultiviewChannelFilter(channels, favorites);
        this.selected = selected;
        this.callback = callback;
        this.displayName = displayName;
        // A null favorites set becomes an empty set, so later lookups need no null checks.
        this.favorites = favorites == null ? Collections.emptySet() : new HashSet<>(favorites);
        this.labels = new LabelSearch(channels, displayName);
    }

    public static void show(Activity activity, String title, List<Channel> channels, Set<Integer> favorites, Channel selected, Callback callback) {
        show(activity, title, channels, favorites, selected, callback, null);
    }

    /** Lists channels under the given display names while keeping the original names searchable. */
    public static void show(Activity activity, String title, List<Channel> channels, Set<Integer> favorites,
            Channel selected, Callback callback, Function<Channel, String> displayName) {
        // Nothing is shown for an activity that is finishing or already destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        new MultiviewChannelPicker(activity, channels, favorites, selected, callback, displayName).open(title);
    }

    private void open(String title) {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(6)); root.setBackgroundColor(BG);
        TextView heading = text(title == null ? "Choose channel" : title, 22, MINT);
        heading.setTypeface(null, Typeface.BOLD); root.addView(heading, layout(LinearLayout.LayoutParams.MATCH_PARENT, 36));

        search = new EditText(activity); search.setSingleLine(true); search.setTextSize(18);
        search.setTextColor(WHITE); search.setHintTextColor(MUTED);
        search.setHint("Search channels, categories or city");
        search.setContentDescription("Search channels");
        search.setSelectAllOnFocus(false);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(dp(10), 0, dp(10), 0); search.setBackground(border(PANEL, LINE));
        // The search border turns mint while the field has focus and returns to the line color
        // when focus leaves.
        search.setOnFocusChangeListener((v, focused) -> search.setBackground(border(PANEL, focused ? MINT : LINE)));
        root.addView(search, layout(LinearLayout.LayoutParams.MATCH_PARENT, 48));

        LinearLayout filters = horizontal();
        sourceButton = button("", this::chooseSource);
        categoryButton = button("", this::chooseCategory);
        // Flipping the favorites toggle resets to the first page and renders immediately.
        favoritesButton = button("", () -> { favoritesOnly = !favoritesOnly; filtersChanged(); });
        filters.addView(sourceButton, weighted(44));
        filters.addView(categoryButton, weighted(44));
        filters.addView(favoritesButton, weighted(44));
        root.addView(filters, layout(LinearLayout.LayoutParams.MATCH_PARENT, 48));

        summary = text("", 14, MUTED); root.addView(summary, layout(LinearLayout.LayoutParams.MATCH_PARENT, 26));
        LinearLayout results = new LinearLayout(activity); results.setOrientation(LinearLayout.VERTICAL);
        empty = text("No matching channels. Change search or filters.", 17, MUTED); empty.setGravity(Gravity.CENTER);
        results.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        list = new ListView(activity); list.setAdapter(adapter); list.setDividerHeight(dp(4)); list.setItemsCanFocus(false);
        // Indexes into `adapter.rows`, which always holds the page from the latest render.
        list.setSelector(android.R.color.transparent); list.setOnItemClickListener((parent, view, index, id) -> select(adapter.rows.get(index)));
        results.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); root.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout pager = horizontal();
        // Previous is guarded against going below 0. Next is not guarded here, and `render`
        // disables it on the last page.
        previousButton = button("Previous", () -> { if (page > 0) { page--; render(); } });
        nextButton = button("Next", () -> { page++; render(); });
        pageLabel = text("", 15, WHITE); pageLabel.setGravity(Gravity.CENTER);
        pager.addView(previousButton, weighted(44)); pager.addView(pageLabel, weighted(44)); pager.addView(nextButton, weighted(44));
        root.addView(pager, layout(LinearLayout.LayoutParams.MATCH_PARENT, 48));

        // Every dismissal, including Cancel and back, runs `close`.
        dialog = new AlertDialog.Builder(activity).setView(root).setNegativeButton("Cancel", null).create();
        dialog.setOnDismissListener(ignored -> close());
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each keystroke resets the page and restarts a 120 ms timer. Typing "abc" quickly
                // therefore produces one render, 120 ms after the "c".
                query = text.toString(); page = 0;
                handler.removeCallbacks(update); handler.postDelayed(update, 120);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        search.setOnEditorActionListener((view, action, event) -> {
            // Other editor actions return false so the system handles them as usual.
            if (action != EditorInfo.IME_ACTION_SEARCH && action != EditorInfo.IME_ACTION_DONE) return false;
            // Drops the pending debounced render and renders now, so the results are current
            // before focus moves into them.
            handler.removeCallbacks(update); render();
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
            focusResults(0); return true;
        });
        dialog.setOnShowListener(shown -> {
            // The show listener can run after `close`, for example when the activity is destroyed
            // first, so it checks both `closed` and `dialog`.
            if (closed || this.dialog == null) return;
            Window window = this.dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // Width is the screen width minus 24 dp, capped at 960 dp. On a 1080 px screen at
                // density 2.0 that is min(1080 - 48, 1920) = 1032 px. Height is 92% of the screen
                // height.
                int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(24), dp(960));
                int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * .92f);
                window.setLayout(width, height); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // The first render happens here, so the list has rows before `focusResults` tries to
            // move focus into it.
            this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MINT); render(); focusResults(0);
        });
        Window window = dialog.getWindow();
        // The same soft-input mode is set before showing as well, so the keyboard stays hidden
        // from the first frame.
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Registered before `show` so that destruction of the activity also closes the dialog.
        lifecycle = new Lifecycle(activity, this::close);
        try {
            // If `show` throws, `close` unregisters the lifecycle callbacks before the exception
            // is rethrown.
            dialog.show();
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    private void close() {
        // Safe to re-enter. The dialog fields are nulled before `dismiss`, so the dismiss listener
        // calling `close` again finds nothing left to dismiss.
        closed = true; handler.removeCallbacks(update);
        if (lifecycle != null) { lifecycle.dispose(); lifecycle = null; }
        AlertDialog choice = chooser; chooser = null; AlertDialog modal = dialog; dialog = null;
        if (choice != null) choice.dismiss(); if (modal != null) modal.dismiss();
    }

    /**
     * Filter changes render immediately. Any pending search render is cancelled, because the
     * immediate render already uses the current query.
     */
    private void filtersChanged() { page = 0; handler.removeCallbacks(update); render(); }

    private void render() {
        // Guards against the debounced runnable or a listener firing after close or after the
        // activity has died.
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        // Captures focus and the selected row before the adapter data changes, so they can be
        // restored afterwards.
        boolean inResults = list.hasFocus(); View focused = dialog.getCurrentFocus();
        // `getSelectedItemPosition` is negative when no row is selected; this clamps it to 0.
        int oldSelection = Math.max(0, list.getSelectedItemPosition());
        long selectedId = list.getSelectedItemId();
        // When display names are supplied and the query is not blank, `LabelSearch` matches the
        // query first. A fresh filter with an empty query then applies source, category, favorites
        // and paging. Otherwise the shared filter handles the query itself.
        MultiviewChannelFilter.Page result = displayName == null || query.trim().isEmpty()
            ? filter.page(query, source, category, favoritesOnly, page)
            : new MultiviewChannelFilter(labels.matching(query), favorites)
                .page("", source, category, favoritesOnly, page);
        // Adopts the page number returned by the filter, so any adjustment the filter makes
        // replaces the stored `page`.
        page = result.page; adapter.rows = result.channels; adapter.notifyDataSetChanged();
        sourceButton.setText("Source: " + (source.isEmpty() ? "All" : MultiviewChannelFilter.sourceLabel(source)));
        categoryButton.setText("Category: " + (category == null ? "All" : category));
        favoritesButton.setText(favoritesOnly ? "★ Favorites: On" : "☆ Favorites: Off");
        favoritesButton.setContentDescription(favoritesOnly ? "Favorites filter on" : "Favorites filter off");
        summary.setText(result.total + (result.total == 1 ? " channel" : " channels") + " · Up to 40 per page");
        pageLabel.setText("Page " + (page + 1) + " / " + result.pages);
        // Next is enabled only while another page exists. With 3 pages, page index 2 disables it.
        previousButton.setEnabled(page > 0); nextButton.setEnabled(page + 1 < result.pages);
        boolean emptyList = result.channels.isEmpty(); empty.setVisibility(emptyList ? View.VISIBLE : View.GONE);
        list.setVisibility(emptyList ? View.GONE : View.VISIBLE);
        // Focus goes back to the same channel id if it is still on the page; otherwise it goes to
        // the old position, clamped to the last row. For example, an old position of 5 on a new
        // 3-row page becomes 2.
        if (inResults) {
            int index = Math.min(oldSelection, Math.max(0, result.channels.size() - 1));
            for (int i = 0; i < result.channels.size(); i++) {
                if (result.channels.get(i).id == selectedId) { index = i; break; }
            }
            focusResults(index);
        } else if (focused != null && !focused.isEnabled()) focusResults(0);
    }

    private void focusResults(int index) {
        // With no rows, focus falls back to the search field so the user still has a focused view.
        if (adapter.rows.isEmpty()) { search.requestFocus(); return; }
        list.requestFocus();
        list.setSelection(index);
    }

    private void chooseSource() {
        List<String> values = filter.sources(); String[] labels = new String[values.size() + 1]; labels[0] = "All sources";
        for (int i = 0; i < values.size(); i++) labels[i + 1] = MultiviewChannelFilter.sourceLabel(values.get(i));
        // `indexOf` returns -1 for a source that no longer exists, so the +1 yields 0 and the
        // "All" entry is checked.
        int current = source.isEmpty() ? 0 : values.indexOf(source) + 1;
        chooser = new AlertDialog.Builder(activity).setTitle("Source").setSingleChoiceItems(labels, current, (di, which) -> {
            // Entry 0 is "All sources", so the list is offset by one.
            source = which == 0 ? "" : values.get(which - 1); di.dismiss(); filtersChanged();
            sourceButton.requestFocus();
        }).setNegativeButton("Cancel", null).create();
        showChooser();
    }

    private void chooseCategory() {
        List<String> values = filter.categories(); String[] labels = new String[values.size() + 1]; labels[0] = "All categories";
        for (int i = 0; i < values.size(); i++) labels[i + 1] = values.get(i);
        // Same offset as the source chooser: a missing category preselects "All categories".
        int current = category == null ? 0 : values.indexOf(category) + 1;
        chooser = new AlertDialog.Builder(activity).setTitle("Category").setSingleChoiceItems(labels, current, (di, which) -> {
            category = which == 0 ? null : values.get(which - 1); di.dismiss(); filtersChanged();
            categoryButton.requestFocus();
        }).setNegativeButton("Cancel", null).create();
        showChooser();
    }

    private void showChooser() {
        // Styling is applied after `show`, since the chooser's list view and buttons are set up
        // when the dialog is shown.
        chooser.show(); Window window = chooser.getWindow();
        if (window != null) window.setBackgroundDrawable(border(BG, LINE));
        chooser.getListView().setBackgroundColor(PANEL); chooser.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MINT);
    }

    private void select(Channel channel) {
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        // Closing first sets `closed`, so a second click cannot deliver another selection. The
        // callback then runs with the dialog already gone.
        close(); if (callback != null) callback.onSelected(channel);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL); return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(activity); button.setText(label); button.setTextSize(14);
        button.setAllCaps(false); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END);
        // The text uses a state list so it turns dark over the mint focus background.
        button.setPadding(dp(8), 0, dp(8), 0); button.setTextColor(focusText(WHITE));
        button.setBackground(focusBackground()); button.setFocusable(true);
        button.setOnClickListener(view -> action.run()); return button;
    }

    private StateListDrawable focusBackground() {
        StateListDrawable states = new StateListDrawable();
        // Focused, pressed and selected states each get a solid mint fill.
        for (int state : new int[] {android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_selected})
            states.addState(new int[] {state}, border(MINT, MINT));
        // The empty state set matches any state, so it must be added last to act as the fallback.
        states.addState(new int[0], border(PANEL, LINE));
        return states;
    }

    private ColorStateList focusText(int normal) {
        // The first matching entry wins. Focused, pressed and selected text uses the background
        // color. Disabled text uses the line color. All other text uses `normal`.
        return new ColorStateList(new int[][] {{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {android.R.attr.state_selected}, {-android.R.attr.state_enabled}, new int[0]},
            new int[] {BG, BG, BG, LINE, normal});
    }

    private GradientDrawable border(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(5)); drawable.setStroke(dp(1), stroke); return drawable;
    }

    private LinearLayout horizontal() { LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    private LinearLayout.LayoutParams weighted(int height) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(height), 1); params.setMargins(dp(2), dp(2), dp(2), dp(2)); return params; }
    /**
     * Negative sizes such as MATCH_PARENT and WRAP_CONTENT pass through unconverted; only
     * non-negative values are treated as dp.
     */
    private LinearLayout.LayoutParams layout(int width, int height) { return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height); }
    /**
     * Rounds to the nearest pixel. For example, 44 dp at density 2.625 gives 115.5 + 0.5, which is
     * 116 px.
     */
    private int dp(float dp) { return (int) (dp * activity.getResources().getDisplayMetrics().density + .5f); }

    /**
     * Builds one lowercase search text per channel, so query matching needs no per-keystroke
     * lookups on channel fields.
     */
    static final class LabelSearch {
        // Keyed by identity so each channel instance keeps its own label.
        private final Map<com.belrotra.currytv.model.Channel, String> names = new IdentityHashMap<>();
        private final List<Entry> entries = new ArrayList<>();
        LabelSearch(List<com.belrotra.currytv.model.Channel> channels, Function<com.belrotra.currytv.model.Channel, String> displayName) {
            if (channels == null) return;
            // Iterate over a copy of the caller's list.
            for (com.belrotra.currytv.model.Channel channel : new ArrayList<>(channels)) {
                if (channel == null) continue;
                // A missing `displayName` function, or a null or blank result, falls back to
                // `channel.name`.
                String label = displayName == null ? channel.name : displayName.apply(channel);
                if (label == null || label.trim().isEmpty()) label = channel.name;
                names.put(channel, label);
                // Newline separators stop a query from matching text that straddles two fields,
                // unless the query itself contains a newline.
                StringBuilder searchText = new StringBuilder(label).append('\n').append(channel.name).append('\n')
                    .append(channel.category).append('\n').append(channel.city).append('\n')
                    .append(MultiviewChannelFilter.sourceLabel(channel.source));
                for (String alias : channel.aliases) searchText.append('\n').append(alias);
                // The text is normalized once here so that `matching` only needs a substring test.
                entries.add(new Entry(channel, normalized(searchText.toString())));
            }
        }
        String displayName(com.belrotra.currytv.model.Channel channel) {
            // Channels that were not indexed, or were indexed under a different instance, fall
            // back to their own name.
            String label = names.get(channel); return label == null ? channel.name : label;
        }
        List<com.belrotra.currytv.model.Channel> matching(String query) {
            String wanted = normalized(query); List<com.belrotra.currytv.model.Channel> result = new ArrayList<>();
            // Matching is a case-insensitive substring test. A blank query returns every indexed
            // channel, in the caller's order. For example, "News" becomes "news" and matches any
            // entry containing "city news".
            for (Entry entry : entries) if (wanted.isEmpty() || entry.text.contains(wanted)) result.add(entry.channel);
            return result;
        }
        /**
         * Uses `Locale.ROOT` so lowercasing does not change with the device language.
         */
        private static String normalized(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
        private static final class Entry { final com.belrotra.currytv.model.Channel channel; final String text; Entry(com.belrotra.currytv.model.Channel channel, String text) { this.channel = channel; this.text = text; } }
    }

    /**
     * Adapter whose `rows` list is replaced wholesale by `render`, followed by
     * `notifyDataSetChanged`.
     */
    private final class Rows extends BaseAdapter {
        List<Channel> rows = Collections.emptyList();
        @Override public int getCount() { return rows.size(); }
        @Override public Channel getItem(int index) { return rows.get(index); }
        @Override public long getItemId(int index) { return rows.get(index).id; }
        /**
         * Ids are channel ids, which lets `render` restore the selection by `getSelectedItemId`.
         */
        @Override public boolean hasStableIds() { return true; }
        @Override public View getView(int index, View convertView, ViewGroup parent) {
            // Recycled rows keep their two TextViews from first creation; only their text is
            // rewritten below.
            LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(activity);
            if (!(convertView instanceof LinearLayout)) {
                row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(12), dp(7), dp(12), dp(7));
                row.setMinimumHeight(dp(58)); row.setBackground(focusBackground());
                TextView title = text("", 18, WHITE); title.setTypeface(null, Typeface.BOLD);
                // Duplicating the parent state lets the text colors follow the row's focused or
                // pressed state.
                title.setDuplicateParentStateEnabled(true); title.setTextColor(focusText(WHITE)); row.addView(title);
                TextView detail = text("", 14, MUTED); detail.setDuplicateParentStateEnabled(true);
                detail.setTextColor(focusText(MUTED)); row.addView(detail);
            }
            Channel channel = rows.get(index);
            // The "Current" mark compares ids, so it appears even when the list holds a different
            // Channel instance.
            boolean current = selected != null && channel.id == selected.id;
            ((TextView) row.getChildAt(0)).setText((filter.favorite(channel) ? "★ " : "")
                + labels.displayName(channel) + (current ? "  ✓ Current" : ""));
            ((TextView) row.getChildAt(1)).setText("Source: " + MultiviewChannelFilter.sourceLabel(channel.source)
                + " · Category: " + (channel.category.isEmpty() ? "Uncategorized" : channel.category));
            return row;
        }
    }

    /**
     * Watches the whole application for the owning activity's destruction and runs `onDestroy`
     * once when it happens.
     */
    static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        private final Activity owner; private final Application application;
        private final Runnable onDestroy; private boolean registered = true;
        Lifecycle(Activity owner, Runnable onDestroy) {
            this.owner = owner; this.application = owner.getApplication(); this.onDestroy = onDestroy;
            application.registerActivityLifecycleCallbacks(this);
        }
        /**
         * Idempotent: the `registered` flag makes a second call return without unregistering
         * again.
         */
        void dispose() { if (!registered) return; registered = false; application.unregisterActivityLifecycleCallbacks(this); }
        @Override public void onActivityDestroyed(Activity activity) {
            // Destruction of any other activity is ignored.
            if (!registered || activity != owner) return;
            // Unregisters before running `close`, so the `dispose` call made inside `close`
            // returns immediately.
            dispose(); onDestroy.run();
        }
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
