/*
 * Builds a search screen in code: a query field, one filter chip per kind plus "All", league and
 * date pickers, a scope line, and a scrolling stack with one Panel per DiscoveryKind. Any edit
 * goes through changed(), which clears the panels and either debounces or immediately calls
 * submit(). submit() asks the Host for a DiscoveryRequest, passes it to the DiscoveryController
 * and keeps the returned ticket. Sections come back through the controller listener, are moved
 * onto the main thread and filtered by ticket in accept(), then rendered into their Panel while
 * focus and scroll are kept. A shared DiscoveryJourney holds query, filter, league, date, focus,
 * scroll and page cursors; capture() writes it, and restore() with restorePosition() applies it
 * once sections stop loading. Requests are sent only between attach() and detach().
 */
package com.belrotra.currytv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrotra.currytv.discovery.DiscoveryController;
import com.belrotra.currytv.discovery.DiscoveryJourney;
import com.belrotra.currytv.discovery.DiscoveryKind;
import com.belrotra.currytv.discovery.DiscoveryRequest;
import com.belrotra.currytv.discovery.DiscoveryResult;
import com.belrotra.currytv.discovery.DiscoverySection;
import com.belrotra.currytv.discovery.SectionStatus;

import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;

/** Search screen with one result panel per discovery kind. */
public final class DiscoveryView {
    /**
     * Requests are built by the host, and submit() throws IllegalStateException when request()
     * returns null.
     */
    public interface Host {
        /** Builds the request, including its scope, for the given search. */
        DiscoveryRequest request(String query, DiscoveryKind filter, String gameLeague, String gameDate);
        /**
         * Only called from a result row's click while attached and not dirty, and only if the
         * result is still in its panel's current section; capture() runs first so the saved
         * journey points at that row.
         */
        void open(DiscoveryResult result);
        /** Called when a dialog of this view is shown or dismissed. */
        default void onModalChanged() {}
    }

    private static final int BG = 0xFF071A13, PANEL = 0xFF112A20, LINE = 0xFF365247;
    private static final int MINT = 0xFFBAF58A, MUTED = 0xFFA9BDB2, WHITE = 0xFFF1F7F2;

    private final Activity activity;
    private final DiscoveryController controller;
    private final Host host;
    /**
     * Main-thread handler used for the typing debounce, for moving controller callbacks off worker
     * threads, and for deferred onModalChanged calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout root, content;
    private final ScrollView scroll;
    private final EditText query;
    private final Button all, league, date;
    private final TextView scope;
    private final EnumMap<DiscoveryKind, Panel> panels = new EnumMap<>(DiscoveryKind.class);
    private final EnumMap<DiscoveryKind, Button> filters = new EnumMap<>(DiscoveryKind.class);
    /**
     * Latest status per kind since the last submit; cleared on each submit and read by
     * restorationFinished().
     */
    private final EnumMap<DiscoveryKind, SectionStatus> sectionStates = new EnumMap<>(DiscoveryKind.class);
    private DiscoveryJourney journey = new DiscoveryJourney();
    /**
     * When set by Panel.page, focusResults() targets only that panel's first row instead of the
     * saved result or the first visible panel.
     */
    private DiscoveryKind focusKind;
    /**
     * editing silences the text watcher during setText from restore(); dirty means the journey
     * changed since the last submit and starts true so the first attach() submits; restorePending
     * keeps saved focus and scroll from being overwritten until they are applied.
     */
    private boolean attached, editing, dirty = true, focusWhenReady, restorePending;
    /**
     * Version returned by the last controller.submit, raised by accept(); a section with a lower
     * version is dropped. It starts at -1, so any version passes until the first submit.
     */
    private long ticket = -1;
    private ViewTreeObserver.OnPreDrawListener restoreLayout;
    private final Runnable update = () -> submit(false);
    /**
     * The controller may call back on any thread, so off-main callbacks are posted to the handler
     * before accept() touches views.
     */
    private final DiscoveryController.Listener listener = (version, section) -> {
        if (Looper.myLooper() != Looper.getMainLooper()) handler.post(() -> accept(version, section));
        else accept(version, section);
    };

    /**
     * Both dialogs are tracked so hasVisibleDialog() can answer and detach() can dismiss them.
     */
    private AlertDialog chooser;
    private DatePickerDialog dateChooser;

    public DiscoveryView(Activity activity, DiscoveryController controller, Host host) {
        // All three collaborators are used without further null checks, so a missing one fails
        // here rather than later.
        if (activity == null || controller == null || host == null)
            throw new IllegalArgumentException("Discovery owner required");
        this.activity = activity;
        this.controller = controller;
        this.host = host;
        this.root = vertical();
        root.setPadding(dp(20), dp(12), dp(20), dp(8));
        root.setBackgroundColor(BG);

        TextView title = text("Search", 24, MINT);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title, layout(LinearLayout.LayoutParams.MATCH_PARENT, 36));

        query = new EditText(activity);
        query.setSingleLine(true);
        query.setTextSize(20);
        query.setTextColor(WHITE);
        query.setHintTextColor(MUTED);
        query.setHint("Channels, shows, games, movies and series");
        query.setContentDescription("Search all content");
        // Every tag starts with "discovery."; capture() strips that prefix to store the focused
        // control, and restorePosition() adds it back to find the view.
        query.setTag("discovery.query");
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setSelectAllOnFocus(false);
        query.setPadding(dp(12), 0, dp(12), 0);
        query.setBackground(border(PANEL, LINE));
        root.addView(query, layout(LinearLayout.LayoutParams.MATCH_PARENT, 48));
        // Touching the field means the user has taken over, so any pending restore of saved focus
        // or scroll is abandoned.
        query.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) cancelRestoration();
            return false;
        });
        query.setOnFocusChangeListener((view, focused) -> {
            query.setBackground(border(PANEL, focused ? MINT : LINE));
            // Focus moves made by a restore are not recorded, so they cannot overwrite the
            // position still being restored.
            if (focused && attached && !restorePending) journey.focusedControl = "query";
        });

        LinearLayout chips = horizontal();
        // Chip tags become "discovery.filter.ALL" or "discovery.filter.<kind>", matching the
        // focusedControl value that setFilter() stores.
        all = button("All", "filter.ALL", () -> setFilter(null));
        chips.addView(all, weighted(42));
        for (DiscoveryKind kind : DiscoveryKind.values()) {
            Button chip = button(label(kind), "filter." + kind, () -> setFilter(kind));
            filters.put(kind, chip);
            chips.addView(chip, weighted(42));
        }
        root.addView(chips, layout(LinearLayout.LayoutParams.MATCH_PARENT, 46));

        LinearLayout games = horizontal();
        // Their labels are filled in by updateControls() from the journey.
        league = button("", "gameLeague", this::chooseLeague);
        date = button("", "gameDate", this::chooseDate);
        games.addView(league, weighted(40));
        games.addView(date, weighted(40));
        root.addView(games, layout(LinearLayout.LayoutParams.MATCH_PARENT, 44));

        scope = text("Search available content", 14, MUTED);
        scope.setTag("discovery.scope");
        root.addView(scope, layout(LinearLayout.LayoutParams.MATCH_PARENT, 28));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setFocusable(false);
        scroll.setTag("discovery.scroll");
        scroll.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) cancelRestoration();
            return false;
        });
        content = vertical();
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view all height left after the fixed rows above
        // it.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Panels are stacked in enum order, which is also the order focusResults() scans them.
        for (DiscoveryKind kind : DiscoveryKind.values()) {
            Panel panel = new Panel(kind);
            panels.put(kind, panel);
            content.addView(panel.root, layout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Set during restore(), so the restored query does not reset focus fields or start
                // a new debounced search.
                if (editing) return;
                journey.query = s.toString();
                journey.focusedControl = "query";
                journey.focusedStableId = "";
                // A new query drops any plan to focus a page or restore a position, since the old
                // results are gone.
                focusWhenReady = false;
                focusKind = null;
                restorePending = false;
                // delayed=true debounces typing; see changed().
                changed(true);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        query.setOnEditorActionListener((view, action, event) -> {
            // A hardware Enter counts even when the IME action is neither SEARCH nor DONE.
            boolean physicalEnter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (action != EditorInfo.IME_ACTION_SEARCH && action != EditorInfo.IME_ACTION_DONE && !physicalEnter) {
                return false;
            }
            // A hardware Enter only acts on its key release.
            if (physicalEnter && event.getAction() != KeyEvent.ACTION_UP) return true;
            cancelRestoration();
            // Submit at once instead of waiting out the debounce; if the debounced search already
            // ran, dirty is false and nothing is resent.
            handler.removeCallbacks(update);
            if (dirty) submit(false);
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(query.getWindowToken(), 0);
            // Focus the first result now, or once results arrive.
            focusKind = null;
            // If no rows exist yet, focusWhenReady lets accept() move focus once a section with
            // rows arrives.
            focusWhenReady = !focusResults();
            return true;
        });
        query.setOnKeyListener((view, code, event) -> {
            // Any arrow, centre, Enter or Tab press counts as user navigation and ends a pending
            // restore.
            if (event.getAction() == KeyEvent.ACTION_DOWN && navigationKey(code)) cancelRestoration();
            // D-pad down moves from the query into the results.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN && hasResults()) {
                focusResults();
                return true;
            }
            return false;
        });
        updateControls();
    }

    public View view() { return root; }
    /**
     * Checked by the host, for example from onModalChanged().
     */
    public boolean hasVisibleDialog() {
        return chooser != null && chooser.isShowing()
                || dateChooser != null && dateChooser.isShowing();
    }

    /**
     * Calling again while attached has no effect.
     */
    public void attach() {
        if (attached) return;
        attached = true;
        // With nothing changed since the last submit no request is sent, so saved focus and scroll
        // are reapplied as sections arrive through the listener.
        if (!dirty) restorePending = true;
        controller.attach(listener);
        if (dirty) submit(true);
    }

    public void detach() {
        if (!attached) return;
        // Capture runs first, while views still hold focus and scroll, so save() after detaching
        // returns the latest position.
        capture();
        attached = false;
        removeRestoreLayout();
        // A pending debounced search must not fire after detaching, since submit() would return
        // early and leave it unsent.
        handler.removeCallbacks(update);
        controller.detach();
        if (chooser != null) { chooser.dismiss(); chooser = null; }
        if (dateChooser != null) { dateChooser.dismiss(); dateChooser = null; }
    }

    /**
     * Returns a copy, so the caller's object and the live journey cannot change each other.
     */
    public DiscoveryJourney save() { capture(); return journey.copy(); }

    /**
     * A null state is ignored. The state is copied, its query is set with the watcher silenced,
     * all panels show loading, and if attached a new search starts that also replays the saved
     * page cursors.
     */
    public void restore(DiscoveryJourney state) {
        if (state == null) return;
        handler.removeCallbacks(update);
        removeRestoreLayout();
        journey = state.copy();
        restorePending = true;
        focusWhenReady = false;
        editing = true;
        query.setText(journey.query);
        // Puts the cursor at the end of the restored text.
        query.setSelection(query.length());
        editing = false;
        dirty = true;
        updateControls();
        clearSections();
        if (attached) submit(true);
    }

    /**
     * Searches again with the current journey, for example after host settings that shape
     * request() change; cursors and scroll are reset like any other change.
     */
    public void refreshScope() { changed(false); }

    public void setFilter(DiscoveryKind filter) {
        // Choosing the filter already active does nothing, so cursors and scroll stay as they are.
        if (journey.filter == filter) return;
        journey.filter = filter;
        // Stores the value that matches the chip's tag suffix, such as "filter.ALL" for null.
        journey.focusedControl = "filter." + (filter == null ? "ALL" : filter.name());
        journey.focusedStableId = "";
        restorePending = false;
        changed(false);
    }

    /**
     * Page cursors and scroll offsets belong to the old results, so they are cleared before the
     * panels go back to loading. When detached only state and controls change; attach() later
     * submits because dirty stays true.
     */
    private void changed(boolean delayed) {
        handler.removeCallbacks(update);
        journey.sectionCursors.clear();
        journey.sectionScroll.clear();
        journey.scrollY = 0;
        dirty = true;
        clearSections();
        updateControls();
        if (!attached) return;
        // Each keystroke removes the previous callback, so typing three characters quickly sends
        // one search about 120 ms after the last one.
        if (delayed) handler.postDelayed(update, 120);
        else submit(false);
    }

    /**
     * startPages is true only from attach() and restore(). changed() has cleared the cursors in
     * every other path, so replay only happens for cursors that came from a restored journey.
     */
    private void submit(boolean startPages) {
        if (!attached || !dirty) return;
        handler.removeCallbacks(update);
        DiscoveryRequest request = host.request(journey.query, journey.filter, journey.gameLeague, journey.gameDate);
        if (request == null) throw new IllegalStateException("Discovery host must supply scope");
        // Cleared before submitting so accept() no longer discards sections for this search.
        dirty = false;
        // An empty category reads "All categories"; sources "a" and "b" read "A + B".
        scope.setText("Scope: " + (request.category.isEmpty() ? "All categories" : request.category)
                + " · " + sources(request));
        // Old statuses are dropped so restorationFinished() waits for this search's sections.
        sectionStates.clear();
        ticket = controller.submit(request);
        if (startPages) {
            for (DiscoveryKind kind : journey.sectionCursors.keySet()) {
                String cursor = journey.sectionCursors.get(kind);
                if (cursor != null && !cursor.isEmpty()) controller.loadMore(kind, cursor);
            }
        }
    }

    private void accept(long version, DiscoverySection next) {
        // Drops sections arriving while detached, while a change has not yet been submitted, or
        // from an older version. With ticket 5, a version 4 section is dropped; version 6 is shown
        // and raises ticket to 6, so a late version 5 is then dropped.
        if (!attached || dirty || version < ticket || next == null) return;
        ticket = version;
        sectionStates.put(next.kind, next.status);
        Panel panel = panels.get(next.kind);
        if (panel == null) return;
        // render() removes all rows, so a focused row inside this panel would be lost; its tag is
        // remembered to find the rebuilt row.
        View focused = root.findFocus();
        // A view with no tag yields the string "null", which matches no view built here, so the
        // fallback path runs.
        String focusedTag = focused == null ? null : String.valueOf(focused.getTag());
        boolean keepFocus = focused != null && within(focused, panel.root);
        int scrollY = scroll.getScrollY();
        panel.render(next);
        if (keepFocus && focusedTag != null) {
            // Row tags come from stable ids, so the same result keeps the same tag after
            // re-rendering.
            View replacement = root.findViewWithTag(focusedTag);
            if (replacement != null && replacement.isEnabled() && replacement.getVisibility() == View.VISIBLE) {
                replacement.requestFocus();
            } else if (!focusResults()) {
                query.requestFocus();
            }
            // Scroll is put back after layout; during a restore, restorePosition() sets scroll
            // instead.
            if (!restorePending) scroll.post(() -> scroll.scrollTo(0, scrollY));
        }
        if (restorePending) restorePosition();
        // focusWhenReady stays set until focus actually lands on a row, so a section without rows
        // does not use it up.
        if (focusWhenReady && focusResults()) {
            focusWhenReady = false;
            focusKind = null;
        }
    }

    /**
     * Each placeholder is LOADING with no rows, no cursors, empty scope and message, and progress
     * -1, so it reads "Searching…" and hides the page buttons.
     */
    private void clearSections() {
        for (Panel panel : panels.values()) {
            panel.render(new DiscoverySection(panel.kind, SectionStatus.LOADING, Collections.emptyList(),
                    null, null, "", "", -1));
        }
    }

    /**
     * A tag "discovery.result.abc" stores control "result" and id "abc"; "discovery.filter.GAME"
     * stores control "filter.GAME". Views with other or missing tags leave the focus fields as
     * they were.
     */
    private void capture() {
        if (restorePending) return; // keep the saved position while a restore is still pending
        View focused = root.findFocus();
        Object tag = focused == null ? null : focused.getTag();
        if (tag instanceof String) {
            String name = (String) tag;
            if (name.startsWith("discovery.result.")) {
                journey.focusedControl = "result";
                journey.focusedStableId = name.substring("discovery.result.".length());
            } else if (name.startsWith("discovery.")) journey.focusedControl = name.substring("discovery.".length());
        }
        journey.scrollY = scroll.getScrollY();
        for (Panel panel : panels.values()) {
            // Stores scroll relative to each panel's top: scrollY 900 with a panel at top 600
            // stores 300, so restoring adds 300 to that panel's new top even if panels above
            // change height.
            journey.sectionScroll.put(panel.kind, scroll.getScrollY() - panel.root.getTop());
        }
    }

    /**
     * Runs after every accepted section while restorePending is set. If the saved view exists it
     * gets focus and a one-shot pre-draw listener scrolls after layout; otherwise, once no section
     * is loading, the restore is given up and focus falls back.
     */
    private void restorePosition() {
        final String tag = "result".equals(journey.focusedControl)
                ? "discovery.result." + journey.focusedStableId : "discovery." + journey.focusedControl;
        View target = root.findViewWithTag(tag);
        if (target != null && target.isShown() && target.isEnabled()) {
            target.requestFocus();
            // Only one pending pre-draw listener at a time; the focus request above still runs on
            // each call.
            if (restoreLayout != null) return;
            restoreLayout = () -> {
                // Removed at once so it runs for a single frame; returning true lets that frame
                // draw.
                removeRestoreLayout();
                if (!attached || !restorePending) return true;
                View current = root.findViewWithTag(tag);
                if (current == null || !current.isShown() || !current.isEnabled()) return true;
                int y = journey.scrollY;
                for (Panel panel : panels.values()) {
                    if (within(current, panel.root)) {
                        Integer offset = journey.sectionScroll.get(panel.kind);
                        // The panel offset wins over the raw scrollY when the target lies inside a
                        // panel that has a saved offset.
                        if (offset != null) y = panel.root.getTop() + offset;
                        break;
                    }
                }
                current.requestFocus();
                scroll.scrollTo(0, y);
                // Until every section has left LOADING, restorePending stays set and later
                // sections repeat this, since rows may still change height.
                if (restorationFinished()) restorePending = false;
                return true;
            };
            root.getViewTreeObserver().addOnPreDrawListener(restoreLayout);
            return;
        }
        if (restorationFinished()) {
            restorePending = false;
            // The saved target no longer exists, so the journey points back at the query.
            journey.focusedControl = "query";
            journey.focusedStableId = "";
            if (!focusResults()) query.requestFocus();
        }
    }

    private void removeRestoreLayout() {
        if (restoreLayout == null) return;
        ViewTreeObserver observer = root.getViewTreeObserver();
        // The observer may have been replaced since the listener was added; removing from a dead
        // one would throw.
        if (observer.isAlive()) observer.removeOnPreDrawListener(restoreLayout);
        restoreLayout = null;
    }

    private void cancelRestoration() { restorePending = false; removeRestoreLayout(); }

    private boolean restorationFinished() {
        // False before any section of the current search has been accepted, so an empty map never
        // ends a restore.
        if (sectionStates.isEmpty()) return false;
        for (SectionStatus status : sectionStates.values()) if (status == SectionStatus.LOADING) return false;
        return true;
    }

    private boolean hasResults() {
        for (Panel panel : panels.values()) {
            if (panel.rows.getChildCount() > 0 && panel.root.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    /**
     * Order: only the paged panel when focusKind is set, with no fallback; then the saved result
     * id if that row is shown; then the first row of the first visible panel with rows. Returns
     * whether focus was requested.
     */
    private boolean focusResults() {
        if (focusKind != null) {
            Panel panel = panels.get(focusKind);
            if (panel.root.getVisibility() == View.VISIBLE && panel.rows.getChildCount() > 0) {
                panel.rows.getChildAt(0).requestFocus();
                return true;
            }
            return false;
        }
        if (!journey.focusedStableId.isEmpty()) {
            View restored = root.findViewWithTag("discovery.result." + journey.focusedStableId);
            if (restored != null && restored.isShown()) {
                restored.requestFocus();
                return true;
            }
        }
        for (Panel panel : panels.values()) {
            if (panel.root.getVisibility() == View.VISIBLE && panel.rows.getChildCount() > 0) {
                panel.rows.getChildAt(0).requestFocus();
                return true;
            }
        }
        return false;
    }

    private void updateControls() {
        // The active choice gets a check mark; null filter means "All".
        all.setText(journey.filter == null ? "✓ All" : "All");
        for (DiscoveryKind kind : filters.keySet()) {
            filters.get(kind).setText((journey.filter == kind ? "✓ " : "") + label(kind));
        }
        // "all" reads "MLB / NFL / NBA"; any other value is upper-cased, so "nfl" reads "NFL".
        league.setText("Games: " + ("all".equals(journey.gameLeague)
                ? "MLB / NFL / NBA" : journey.gameLeague.toUpperCase(Locale.US)));
        date.setText("Game date: " + journey.gameDate + " · local time");
        for (Panel panel : panels.values()) {
            // A null filter shows every panel; otherwise only the matching one.
            panel.root.setVisibility(journey.filter == null || journey.filter == panel.kind ? View.VISIBLE : View.GONE);
        }
    }

    private void chooseLeague() {
        final String[] values = {"all", "mlb", "nfl", "nba"};
        final String[] labels = {"All supported leagues", "MLB", "NFL", "NBA"};
        int checked = 0;
        // A league not in the list leaves the first entry checked.
        for (int i = 0; i < values.length; i++) if (values[i].equals(journey.gameLeague)) checked = i;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Game leagues")
                .setSingleChoiceItems(labels, checked, (di, which) -> {
                    journey.gameLeague = values[which];
                    di.dismiss();
                    // Focus returns to the league button after the new search starts.
                    changed(false); league.requestFocus();
                })
                .setNegativeButton("Cancel", null)
                .create();
        chooser = dialog;
        dialog.setOnDismissListener(ignored -> {
            // The identity check keeps an older dialog's late dismissal from clearing a newer
            // chooser.
            if (chooser == dialog) chooser = null;
            // Notify the host after the dismissal has completed.
            handler.post(host::onModalChanged);
        });
        // After the dialog is showing, so the host reads an accurate hasVisibleDialog().
        dialog.show();
        host.onModalChanged();
    }

    private void chooseDate() {
        // Starts from today; a gameDate that is not "YYYY-MM-DD" numbers throws before set() runs,
        // so today stays.
        Calendar current = Calendar.getInstance();
        try {
            String[] parts = journey.gameDate.split("-");
            // Calendar months start at 0, so the stored month is lowered by one.
            current.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } catch (RuntimeException ignored) {}
        DatePickerDialog dialog = new DatePickerDialog(activity, (picker, year, month, day) -> {
            // The picker's month is 0-based, so month index 0 with day 5 is stored as "-01-05"
            // after the zero-padded year.
            journey.gameDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            changed(false); date.requestFocus();
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        dateChooser = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (dateChooser == dialog) dateChooser = null;
            // Same deferred notification as the league picker above.
            handler.post(host::onModalChanged);
        });
        dialog.show();
        host.onModalChanged();
    }

    /**
     * Walks up the parent chain; it stops at the first parent that is not a View, such as the
     * window root.
     */
    private static boolean within(View child, View ancestor) {
        View v = child;
        while (v != null) {
            if (v == ancestor) return true;
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return false;
    }

    /**
     * One result panel: heading, scope line, status, result rows and Previous, Next and Retry
     * buttons, all rebuilt by render() from a DiscoverySection.
     */
    private final class Panel {
        final DiscoveryKind kind;
        final LinearLayout root = vertical(), rows = vertical(), pages = horizontal();
        final TextView status = text("Searching…", 15, MUTED), scope = text("", 14, MUTED);
        final Button previous, next, retry;
        /**
         * Last rendered section; page buttons and result clicks read it, so a click always uses
         * what is currently shown.
         */
        DiscoverySection current;
        Panel(DiscoveryKind kind) {
            this.kind = kind;
            root.setPadding(0, dp(10), 0, dp(10));
            TextView heading = text(label(kind), 20, WHITE);
            heading.setTypeface(null, Typeface.BOLD);
            root.addView(heading);
            scope.setTag("discovery.scope." + kind);
            root.addView(scope);
            status.setTag("discovery.status." + kind);
            root.addView(status);
            root.addView(rows);
            // With no section or no cursor, page() receives null and does nothing.
            previous = button("Previous", "previous." + kind, () -> page(current == null ? null : current.previousCursor));
            next = button("Next", "next." + kind, () -> page(current == null ? null : current.nextCursor));
            retry = button("Retry", "retry." + kind, () -> controller.retry(kind));
            pages.addView(previous, weighted(40));
            pages.addView(next, weighted(40));
            pages.addView(retry, weighted(40));
            root.addView(pages);
        }
        void render(DiscoverySection section) {
            current = section;
            // Visibility is recomputed here because render() also runs outside updateControls(),
            // such as from accept().
            root.setVisibility(journey.filter == null || journey.filter == kind ? View.VISIBLE : View.GONE);
            scope.setText(section.scopeLabel);
            scope.setVisibility(section.scopeLabel.isEmpty() ? View.GONE : View.VISIBLE);
            String text;
            switch (section.status) {
                case READY: text = section.results.size() + " matches on this page"; break;
                case EMPTY: text = "No matches. Try another search or filter."; break;
                case STALE: text = "Offline · showing saved results"; break;
                case UNAVAILABLE: text = "Unavailable for this source"; break;
                case ERROR: text = "Could not search. Please retry."; break;
                // Covers LOADING and any other status; progress 40 reads "Searching… 40%", and -1
                // omits the percentage.
                default: text = "Searching…" + (section.progress >= 0 ? " " + section.progress + "%" : "");
            }
            if (!section.message.isEmpty()) text += " · " + section.message;
            status.setText(text);
            // Old rows are discarded, and accept() restores focus to the rebuilt row by tag.
            rows.removeAllViews();
            for (final DiscoveryResult result : section.results) {
                StringBuilder visible = new StringBuilder(result.title);
                if (!result.subtitle.isEmpty()) visible.append('\n').append(result.subtitle);
                if (!result.snippet.isEmpty()) visible.append('\n').append(result.snippet);
                // Three availability entries add "3 available options"; a single one adds nothing.
                if (result.availability.size() > 1) visible.append("\n").append(result.availability.size()).append(" available options");
                Button row = button(visible.toString(), "result." + result.stableId, () -> {
                    // A row left over from an earlier section, or clicked while a change is
                    // pending, is ignored.
                    if (!attached || dirty || current == null || !current.results.contains(result)) return;
                    capture();
                    host.open(result);
                });
                row.setSingleLine(false);
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(9), dp(12), dp(9));
                row.setOnFocusChangeListener((view, focused) -> {
                    // Focus changes caused by a pending restore are not recorded.
                    if (focused && attached && !restorePending) {
                        journey.focusedStableId = result.stableId;
                        journey.focusedControl = "result";
                    }
                });
                LinearLayout.LayoutParams rowLayout = layout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); rowLayout.setMargins(0, dp(3), 0, dp(3));
                rows.addView(row, rowLayout);
            }
            boolean hasPrevious = section.previousCursor != null;
            boolean hasNext = section.nextCursor != null;
            // Retry appears only for ERROR, UNAVAILABLE and STALE; the pages row hides when no
            // button is visible.
            boolean canRetry = section.status == SectionStatus.ERROR || section.status == SectionStatus.UNAVAILABLE
                    || section.status == SectionStatus.STALE;
            previous.setVisibility(hasPrevious ? View.VISIBLE : View.GONE);
            next.setVisibility(hasNext ? View.VISIBLE : View.GONE);
            retry.setVisibility(canRetry ? View.VISIBLE : View.GONE);
            pages.setVisibility(hasPrevious || hasNext || canRetry ? View.VISIBLE : View.GONE);
        }
        void page(String cursor) {
            // Ignored while detached, without a cursor, or while a change is waiting to be
            // submitted.
            if (!attached || cursor == null || dirty) return;
            // The cursor is saved so restore() can replay this page through submit(true).
            journey.sectionCursors.put(kind, cursor);
            journey.focusedStableId = "";
            // Focus moves to this panel's first row once the page arrives.
            focusKind = kind;
            focusWhenReady = true;
            controller.loadMore(kind, cursor);
        }
    }

    private static String label(DiscoveryKind kind) {
        switch (kind) {
            case CHANNEL: return "Channels";
            case AIRING: return "Airings";
            case GAME: return "Games";
            case MOVIE: return "Movies";
            // SERIES and any other kind read "Series".
            default: return "Series";
        }
    }

    private static String sources(DiscoveryRequest request) {
        // Sources are joined upper-cased with " + ", so "a" and "b" give "A + B".
        if (request.sources.isEmpty()) return "No selected sources";
        StringBuilder out = new StringBuilder();
        for (String source : request.sources) {
            if (out.length() > 0) out.append(" + ");
            out.append(source.toUpperCase(Locale.US));
        }
        return out.toString();
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
    /**
     * The tag is "discovery." plus identity. Focused or pressed buttons draw dark text on a mint
     * fill; otherwise light text on the panel colour.
     */
    private Button button(String value, String identity, Runnable action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setTag("discovery." + identity);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[0]},
                new int[]{BG, BG, WHITE}));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, border(MINT, MINT));
        background.addState(new int[]{android.R.attr.state_pressed}, border(MINT, MINT));
        background.addState(new int[0], border(PANEL, LINE));
        button.setBackground(background);
        button.setFocusable(true);
        button.setOnKeyListener((view, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && navigationKey(code)) cancelRestoration();
            return false;
        });
        button.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) cancelRestoration();
            return false;
        });
        // A click also ends a pending restore, before the button's own action runs.
        button.setOnClickListener(view -> { cancelRestoration(); action.run(); });
        return button;
    }
    private GradientDrawable border(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(5));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }
    /**
     * Negative sizes such as MATCH_PARENT and WRAP_CONTENT pass through; other values are
     * converted from dp.
     */
    private LinearLayout.LayoutParams layout(int width, int height) {
        return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }
    private LinearLayout.LayoutParams weighted(int height) {
        // Width 0 with weight 1 shares a row equally among its buttons.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, dp(height), 1);
        parameters.setMargins(dp(2), dp(2), dp(2), dp(2));
        return parameters;
    }
    /**
     * Keys that count as user navigation and so end a pending restore.
     */
    private static boolean navigationKey(int code) {
        return code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_TAB;
    }
    /**
     * Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, plus 0.5 gives 8.
     */
    private int dp(float value) { return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f); }
}
