/*
 * Builds a self-contained library screen (action buttons, a status line, a result list and paging
 * buttons) inside the given activity, and drives it through catalog pages, item details and series
 * dialogs for one source and type at a time. Each repository call goes through request(), which
 * runs it on a single background worker and posts the outcome back to the main thread. There,
 * valid() drops the outcome if a newer request was made or if the scope captured for it no longer
 * matches the repository. Browsing position is kept per source/type pair and is forgotten whenever
 * the profile or revision changes. A 400 ms watch loop and checks before each action call
 * profileChanged() to reset everything once the repository no longer matches the observed profile
 * and revision. show, hide, profileChanged, focusedView and close throw unless called on the main
 * thread.
 */
package com.belrotra.currytv.vod;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Reusable movie/series browser that is isolated by active source and profile. */
public final class VodLibraryView implements AutoCloseable {
    /**
     * Callbacks into the embedding screen; isCurrent() feeds available(), so returning false turns
     * every guarded action and pending delivery into a no-op.
     */
    public interface Host {
        void showSearch(String source, String type);

        void play(VodItem item, long resumeMs);

        default boolean isCurrent() {
            return true;
        }

        void showDialog(AlertDialog dialog);
    }

    /**
     * Source, profile and repository revision captured when a request or dialog starts;
     * repository.current later compares against it so results from an older scope are discarded.
     */
    private static final class Scope {
        final String source, profile;
        final long revision;

        Scope(VodRepository repository, String source) {
            this.source = source;
            this.revision = repository.revision();
            this.profile = repository.profileId();
        }
    }

    /**
     * Body of a background job, run on the worker thread; any exception it throws becomes the
     * failure status in request().
     */
    private interface Work<T> {
        T run() throws Exception;
    }

    private interface Delivery<T> {
        void accept(T value);
    }

    /**
     * Browsing position for one source/type pair: 1-based page, selected row, category id (empty
     * means all categories) and the last page loaded.
     */
    private static final class Browse {
        int page = 1, focus;
        String category = "";
        VodPage result;
    }

    /**
     * Item details plus the stored playback position in milliseconds, both loaded off the main
     * thread.
     */
    private static final class Detail {
        final VodItem item;
        final long resume;

        Detail(VodItem item, long resume) {
            this.item = item;
            this.resume = resume;
        }
    }

    private final Activity activity;
    private final VodRepository repository;
    private final VodProgressStore progress;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread with a one-slot queue, where a full queue discards its oldest task for the
     * newest; cancel() also empties the queue before every submit.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), r -> new Thread(r, "vod-library"),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private final LinearLayout root;
    private final Button search, categories, previous, next, retry;
    private final ListView list;
    private final TextView status;
    /**
     * Keyed as source + '/' + type, for example "p/vod", so switching back restores page, category
     * and focus.
     */
    private final Map<String, Browse> browsing = new HashMap<>();
    /**
     * Dialogs opened through present(), so that hide, close and profile resets can dismiss them
     * together.
     */
    private final Set<AlertDialog> dialogs = new HashSet<>();
    private String source = "", type = "", observedProfile = "";
    /**
     * Items in list row order; list click positions index into this list.
     */
    private List<VodItem> shown = Collections.emptyList();
    private Browse state;
    private Future<?> running;
    /**
     * Every cancel() increments generation, and a request delivers only while its token still
     * equals it. observedRevision is the baseline that available() and the watch loop compare
     * against.
     */
    private long generation, observedRevision;
    private boolean active, closed;
    private Runnable retryAction;
    /**
     * While active, runs every 400 ms: prunes dismissed dialogs and resets the view when the
     * repository no longer matches the observed baseline. It stops re-posting once the view is
     * hidden or closed.
     */
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            if (closed || !active) return;
            dialogs.removeIf(dialog -> !dialog.isShowing());
            if (!repository.current(source, observedProfile, observedRevision)) profileChanged();
            if (!closed && active) main.postDelayed(this, 400L);
        }
    };

    public VodLibraryView(Activity activity, VodRepository repository,
            VodProgressStore progress, Host host) {
        this.activity = activity;
        this.repository = repository;
        this.progress = progress;
        this.host = host;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(8));

        LinearLayout top = new LinearLayout(activity);
        search = button("Search", top);
        categories = button("Categories", top);
        retry = button("Retry", top);
        root.addView(top);

        status = new TextView(activity);
        status.setTextColor(0xFFEEEEEE);
        status.setPadding(dp(6), dp(8), dp(6), dp(8));
        root.addView(status);

        list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Zero height with weight 1 makes the list take all the vertical space the button rows and
        // status leave.
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout pages = new LinearLayout(activity);
        previous = button("Previous", pages);
        next = button("Next", pages);
        root.addView(pages);

        search.setOnClickListener(v -> {
            if (available()) host.showSearch(source, type);
        });
        categories.setOnClickListener(v -> chooseCategory());
        retry.setOnClickListener(v -> {
            if (retryAction != null && available()) retryAction.run();
        });
        previous.setOnClickListener(v -> {
            // The selection is saved before the page changes, so it stays on the current Browse;
            // the new page starts at row 0.
            if (!available() || state.page <= 1) return;
            rememberFocus();
            state.page--;
            state.focus = 0;
            loadCatalog();
        });
        next.setOnClickListener(v -> {
            if (!available() || state.result == null || !state.result.hasMore) return;
            rememberFocus();
            state.page++;
            state.focus = 0;
            loadCatalog();
        });
        list.setOnItemClickListener((parent, child, position, id) -> {
            // Ignores clicks that arrive after shown was replaced, and re-checks the item against
            // the current profile before opening it.
            if (position < 0 || position >= shown.size() || !available()) return;
            VodItem item = shown.get(position);
            if (!repository.allowed(item)) {
                profileChanged();
                return;
            }
            state.focus = position;
            openItem(item, null, -1);
        });
        // Starts with an empty, disabled list until show() loads a catalog.
        clear();
    }

    /**
     * Converts density-independent units to pixels: at density 2.0, dp(16) becomes 32.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private Button button(String label, LinearLayout parent) {
        Button button = new Button(activity);
        button.setText(label);
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private void mainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Library views require the main thread");
        }
    }

    public View view() { return root; }

    public View focusedView(String source, String type) {
        mainThread();
        // Returns the focused child only while this exact source and type are shown and usable,
        // otherwise null.
        return this.source.equals(source) && this.type.equals(type) && available()
                ? root.findFocus() : null;
    }

    public void show(String nextSource, String nextType) {
        mainThread();
        if (closed) return;
        // Only the sources "p" and "px" with the types "vod" or "series" are accepted; anything
        // else throws.
        if (!("p".equals(nextSource) || "px".equals(nextSource))
                || !("vod".equals(nextType) || "series".equals(nextType))) {
            throw new IllegalArgumentException("Invalid library scope");
        }
        // True when the profile or revision moved since the last observe(), which invalidates
        // every saved Browse.
        boolean revisionChanged = !Objects.equals(observedProfile, repository.profileId())
                || observedRevision != repository.revision();
        // Showing the same scope again with an unchanged repository keeps the current list and
        // request as they are.
        if (active && !revisionChanged && source.equals(nextSource) && type.equals(nextType)) {
            return;
        }
        // Saves the selection into the outgoing state before state is reassigned.
        rememberFocus();
        if (revisionChanged) browsing.clear();
        source = nextSource;
        type = nextType;
        active = true;
        observe();
        // Reuses the saved Browse for this pair, or starts at page 1 with no category.
        state = browsing.computeIfAbsent(source + '/' + type, key -> new Browse());
        closeDialogs();
        // Removing the callback first keeps a single watch loop when show() is called repeatedly.
        main.removeCallbacks(watch);
        main.postDelayed(watch, 400L);
        loadCatalog();
    }

    public void hide() {
        mainThread();
        if (closed) return;
        // Browse states survive hiding, so a later show() of the same scope resumes at the saved
        // page and focus unless the repository changed.
        rememberFocus();
        active = false;
        cancel();
        main.removeCallbacks(watch);
        closeDialogs();
    }

    /**
     * Full reset: cancels work, dismisses dialogs, forgets all browse states and takes a new
     * repository baseline. When active, it reloads page 1 of the current scope or shows the
     * unavailable message.
     */
    public void profileChanged() {
        mainThread();
        if (closed) return;
        cancel();
        closeDialogs();
        browsing.clear();
        clear();
        observe();
        if (!active) return;
        state = new Browse();
        browsing.put(source + '/' + type, state);
        if (repository.sourceEnabled(source)) loadCatalog();
        else unavailable();
    }

    private void observe() {
        observedRevision = repository.revision();
        observedProfile = repository.profileId();
    }

    /**
     * Gate for each user action and dialog. The view must be shown and not closed, current for the
     * host, and matching the observed repository baseline, and its activity must still be alive.
     */
    private boolean available() {
        return active && !closed && host.isCurrent()
                && repository.current(source, observedProfile, observedRevision)
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A background result applies only if no later cancel() bumped generation, the view is still
     * usable, and the scope captured at request time is still current and is still the shown
     * source.
     */
    private boolean valid(long token, Scope scope) {
        return token == generation && available()
                && repository.current(scope.source, scope.profile, scope.revision)
                && scope.source.equals(source);
    }

    private void rememberFocus() {
        // getSelectedItemPosition is negative when nothing is selected, and the saved focus is
        // then left unchanged.
        if (state != null && list.getSelectedItemPosition() >= 0) {
            state.focus = list.getSelectedItemPosition();
        }
    }

    /**
     * Resets the list and paging controls but leaves the status text and the Search button
     * untouched.
     */
    private void clear() {
        shown = Collections.emptyList();
        list.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, Collections.emptyList()));
        previous.setEnabled(false);
        next.setEnabled(false);
        categories.setEnabled(false);
        categories.setText("Categories");
        retry.setEnabled(false);
    }

    private void unavailable() {
        clear();
        status.setText("This library source is unavailable. Check your activation, source selection or profile access.");
        search.setEnabled(false);
        retry.setEnabled(true);
        // Retry goes through profileChanged, which checks sourceEnabled again and reloads if the
        // source is back.
        retryAction = this::profileChanged;
    }

    private void loadCatalog() {
        if (!active || closed) return;
        if (!repository.sourceEnabled(source)) {
            unavailable();
            return;
        }
        search.setEnabled(true);
        clear();
        status.setText("Loading " + label().toLowerCase(Locale.ROOT) + "…");
        // Copied into locals because the worker runs later, by which time the state fields may
        // have changed.
        final String src = source, catalogType = type, category = state.category;
        final int page = state.page;
        request(() -> repository.catalog(src, catalogType, "", category, page),
                result -> {
                    // The page is kept on the Browse so that category choice, paging and
                    // re-rendering after dialogs can reuse it without another request.
                    state.result = result;
                    render();
                }, this::loadCatalog);
    }

    private String label() { return "series".equals(type) ? "Series" : "Movies"; }

    private void render() {
        // Nothing to draw until a catalog page has arrived.
        if (state == null || state.result == null) return;
        VodPage result = state.result;
        List<String> rows = new ArrayList<>();
        List<VodItem> items = new ArrayList<>();
        for (VodItem item : result.items) {
            // One disallowed item resets the whole view instead of showing a filtered page.
            if (!repository.allowed(item)) {
                profileChanged();
                return;
            }
            items.add(item);
            rows.add(row(item));
        }
        shown = Collections.unmodifiableList(items);
        list.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, rows));
        previous.setEnabled(state.page > 1);
        next.setEnabled(result.hasMore);
        categories.setEnabled(true);
        retry.setEnabled(true);
        // A successful render makes Retry reload the catalog again, replacing any detail or series
        // retry that request() set.
        retryAction = this::loadCatalog;
        categories.setText(state.category.isEmpty() ? "Categories"
                : "Category: " + categoryName(result, state.category));
        if (rows.isEmpty()) {
            status.setText((result.stale ? "Cached results · " : "")
                    + "No " + label().toLowerCase(Locale.ROOT)
                    + " in this available category. Try another category or Search.");
        } else {
            status.setText((result.stale ? "Cached results (may be out of date) · " : "")
                    + label() + " · " + source.toUpperCase(Locale.ROOT)
                    + " · Page " + result.page + " · " + result.total + " titles");
        }
        if (!rows.isEmpty()) {
            // Clamps the saved focus to the new rows: focus 7 on a 5-row page selects row 4.
            int focus = Math.max(0, Math.min(state.focus, rows.size() - 1));
            list.setSelection(focus);
            list.setItemChecked(focus, true);
            list.requestFocus();
        }
    }

    /**
     * Returns the display name for a category id from the page's list. An id not found becomes
     * "Unclassified" if it is "_unclassified", and otherwise is shown as it is.
     */
    private static String categoryName(VodPage result, String id) {
        for (VodPage.Category category : result.categories) {
            if (category.id.equals(id)) return category.name;
        }
        return "_unclassified".equals(id) ? "Unclassified" : id;
    }

    /**
     * Episodes show season and episode instead of a year, e.g. "Title · S2 E5"; other items get "
     * · year" only when a year is present.
     */
    private static String row(VodItem item) {
        String suffix = item.year.isEmpty() ? "" : " · " + item.year;
        if ("episode".equals(item.type)) {
            suffix = " · S" + item.season + " E" + item.episode;
        }
        return item.title + suffix;
    }

    private void chooseCategory() {
        if (!available() || state.result == null) return;
        List<VodPage.Category> categories = state.result.categories;
        List<String> labels = new ArrayList<>();
        labels.add("All available categories");
        // Row 0 is "All available categories", so category i sits at row i + 1: a saved category
        // at index 2 checks row 3. With no match, row 0 stays checked.
        int checked = 0;
        for (int i = 0; i < categories.size(); i++) {
            labels.add(categories.get(i).name);
            if (categories.get(i).id.equals(state.category)) checked = i + 1;
        }
        present(new AlertDialog.Builder(activity).setTitle("Choose category")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (di, choice) -> {
                    if (!available()) return;
                    // Picking a category starts again at page 1, row 0.
                    state.category = choice == 0 ? "" : categories.get(choice - 1).id;
                    state.page = 1;
                    state.focus = 0;
                    di.dismiss();
                    loadCatalog();
                }).setNegativeButton("Back", null).create());
    }

    /**
     * Runs work on the worker and hands its value to delivery on the main thread; retryWork is
     * what the Retry button runs if this request fails.
     */
    private <T> void request(Work<T> work, Delivery<T> delivery, Runnable retryWork) {
        // Cancelling first bumps generation, so any earlier result still in flight fails valid()
        // and is dropped.
        cancel();
        long token = generation;
        Scope scope = new Scope(repository, source);
        retryAction = retryWork;
        // Retry stays disabled while the request runs; the failure path or a later render()
        // enables it again.
        retry.setEnabled(false);
        running = worker.submit(() -> {
            try {
                T value = work.run();
                main.post(() -> {
                    if (valid(token, scope)) delivery.accept(value);
                });
            } catch (Exception error) {
                // Failures include the identity check in openItem and interruptions from cancel();
                // they only change the UI while valid() still holds.
                main.post(() -> {
                    if (!valid(token, scope)) return;
                    status.setText(label() + " are unavailable. Check connection or activation, then Retry.");
                    // Keeps Previous and Categories usable after an error so the user can move
                    // away from a failing page.
                    if (state != null) {
                        previous.setEnabled(state.page > 1);
                        categories.setEnabled(state.result != null);
                    }
                    retry.setEnabled(true);
                });
            }
        });
    }

    /**
     * Invalidates every outstanding request: bumps generation, interrupts the running task and
     * drops any queued one.
     */
    private void cancel() {
        generation++;
        if (running != null) running.cancel(true);
        running = null;
        worker.getQueue().clear();
    }

    private void openItem(VodItem item, VodSeries series, int episodeIndex) {
        openItem(item, series, episodeIndex, null);
    }

    /**
     * replace is the series dialog an episode was opened from; if it was dismissed before the
     * details arrive, the result is ignored.
     */
    private void openItem(VodItem item, VodSeries series, int episodeIndex, AlertDialog replace) {
        if (!available() || !repository.allowed(item)) {
            profileChanged();
            return;
        }
        status.setText("Loading details…");
        // Series open a season and episode browser instead of a playable dialog, requesting page 1
        // with no season chosen.
        if ("series".equals(item.type)) {
            request(() -> repository.series(item.source, item.id, null, 1),
                    loaded -> {
                        // render() restores the catalog status line and the catalog Retry action
                        // that request() replaced.
                        render();
                        showSeries(loaded);
                    }, () -> openItem(item, series, episodeIndex));
            return;
        }
        // Read on the main thread, so the worker looks up progress for the profile that was active
        // when the request started.
        String profile = observedProfile;
        request(() -> {
            VodItem detail = repository.detail(item.source, item.type, item.id,
                    "episode".equals(item.type) ? item.seriesId : null);
            // If the repository returns a different item than the one clicked, the request fails
            // instead of showing the wrong title.
            if (!detail.stableId().equals(item.stableId())) {
                throw new IOException("Library identity changed");
            }
            return new Detail(detail, progress.position(profile, detail));
        }, detail -> {
            if (replace != null && !replace.isShowing()) return;
            render();
            showPlayable(detail, series, episodeIndex);
        }, () -> openItem(item, series, episodeIndex, replace));
    }

    private void showPlayable(Detail detail, VodSeries series, int episodeIndex) {
        VodItem item = detail.item;
        // Captured when the dialog is built, so its buttons refuse to act once the profile or
        // revision has moved since then.
        Scope scope = new Scope(repository, source);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        TextView info = new TextView(activity);
        info.setText(VodMetadata.details(item));
        info.setPadding(0, 0, 0, dp(12));
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(info);
        content.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(item.title)
                .setView(content).setNegativeButton("Back", null).create();
        // Offered only for a positive stored position, shown in whole minutes: 754000 ms reads
        // "Resume · 12 min".
        if (detail.resume > 0L) {
            addAction(content, "Resume · " + detail.resume / 60_000L + " min",
                    () -> play(dialog, item, detail.resume, scope));
        }
        addAction(content, "Play from beginning", () -> play(dialog, item, 0L, scope));
        // Next episode appears only for an episode opened from a series browser, and only when
        // hasNext finds a later one.
        if (series != null && episodeIndex >= 0 && hasNext(series, episodeIndex)) {
            addAction(content, "Next episode", () -> {
                if (!repository.current(scope.source, scope.profile, scope.revision)
                        || !available()) {
                    profileChanged();
                    return;
                }
                dialog.dismiss();
                nextEpisode(series, episodeIndex);
            });
        }
        present(dialog);
    }

    private void addAction(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        parent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(v -> action.run());
    }

    private void play(AlertDialog dialog, VodItem item, long resume, Scope scope) {
        // If any check fails, the whole view resets instead of playback starting.
        if (!available() || !repository.current(scope.source, scope.profile, scope.revision)
                || !repository.allowed(item)) {
            profileChanged();
            return;
        }
        dialog.dismiss();
        host.play(item, resume);
    }

    private void showSeries(VodSeries series) {
        if (!available() || !repository.allowed(series.item)) {
            profileChanged();
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView summary = new TextView(activity);
        // With no selected season there are no episodes to list; otherwise the summary gives
        // season, page and episode total, prefixed when the data is cached.
        summary.setText((series.stale ? "Cached details · " : "")
                + (series.selectedSeason == null ? "No episodes available"
                : "Season " + series.selectedSeason + " · Page " + series.page
                + " · " + series.total + " episodes"));
        layout.addView(summary);
        LinearLayout controls = new LinearLayout(activity);
        Button seasons = button("Seasons", controls);
        Button previousPage = button("Previous", controls);
        Button nextPage = button("Next", controls);
        layout.addView(controls);
        previousPage.setEnabled(series.page > 1);
        nextPage.setEnabled(series.hasMore);
        seasons.setEnabled(!series.seasons.isEmpty());

        ListView episodes = new ListView(activity);
        List<String> rows = new ArrayList<>();
        for (VodItem episode : series.episodes) {
            // As in render(), one disallowed episode resets everything instead of opening the
            // dialog.
            if (!repository.allowed(episode)) {
                profileChanged();
                return;
            }
            rows.add(row(episode));
        }
        episodes.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, rows));
        layout.addView(episodes, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(series.item.title)
                .setView(layout).setNegativeButton("Back", null).create();
        episodes.setOnItemClickListener((parent, child, position, id) -> {
            // The row position doubles as the episode index that hasNext and nextEpisode work from
            // later.
            if (position < series.episodes.size()) {
                openItem(series.episodes.get(position), series, position, dialog);
            }
        });
        previousPage.setOnClickListener(v -> reloadSeries(series, series.selectedSeason,
                series.page - 1, dialog));
        nextPage.setOnClickListener(v -> reloadSeries(series, series.selectedSeason,
                series.page + 1, dialog));
        seasons.setOnClickListener(v -> {
            if (!available()) return;
            List<String> labels = new ArrayList<>();
            for (VodSeries.Season season : series.seasons) labels.add(season.toString());
            present(new AlertDialog.Builder(activity).setTitle("Choose season")
                    .setItems(labels.toArray(new String[0]), (choiceDialog, choice) -> {
                        choiceDialog.dismiss();
                        // A newly chosen season always starts at page 1.
                        reloadSeries(series, series.seasons.get(choice).number, 1, dialog);
                    }).setNegativeButton("Back", null).create());
        });
        present(dialog);
    }

    /**
     * Dismisses the current series dialog before loading; the loaded page opens in a new dialog,
     * and retries receive the same replace dialog.
     */
    private void reloadSeries(VodSeries series, Integer season, int page, AlertDialog replace) {
        if (!available()) return;
        replace.dismiss();
        status.setText("Loading episodes…");
        request(() -> repository.series(series.item.source, series.item.id, season, page),
                loaded -> {
                    render();
                    showSeries(loaded);
                }, () -> reloadSeries(series, season, page, replace));
    }

    /**
     * True when another episode exists on this page, on a later page of this season, or in any
     * higher-numbered season that reports episodes. At index 4 of 5 with no more pages in season
     * 2, a populated season 3 makes it true.
     */
    private static boolean hasNext(VodSeries series, int index) {
        return (index + 1) < series.episodes.size()
                || series.hasMore
                || (series.selectedSeason != null && series.seasons.stream()
                .anyMatch(season -> season.number > series.selectedSeason && season.total > 0));
    }

    private void nextEpisode(VodSeries series, int index) {
        if (index + 1 < series.episodes.size()) {
            openItem(series.episodes.get(index + 1), series, index + 1);
            return;
        }
        // Past the page end, loads the next page of the same season if hasMore, otherwise page 1
        // of the lowest-numbered later season with episodes.
        Integer season = series.selectedSeason;
        int page = series.page + 1;
        if (!series.hasMore) {
            page = 1;
            season = null;
            for (VodSeries.Season candidate : series.seasons) {
                if (series.selectedSeason != null && candidate.number > series.selectedSeason
                        && candidate.total > 0
                        && (season == null || candidate.number < season)) {
                    // Keeps the smallest qualifying number: from season 2, with seasons 4 and 3
                    // both populated, season 3 wins.
                    season = candidate.number;
                }
            }
            // No later season with episodes means there is nothing to load.
            if (season == null) return;
        }
        status.setText("Loading next episode…");
        Integer targetSeason = season;
        int targetPage = page;
        request(() -> repository.series(series.item.source, series.item.id, targetSeason, targetPage),
                loaded -> {
                    render();
                    // Opens the first episode of the loaded page; index 0 lets its own Next
                    // episode button keep the chain going.
                    if (!loaded.episodes.isEmpty()) openItem(loaded.episodes.get(0), loaded, 0);
                    else status.setText("The next episode is unavailable. Retry from series details.");
                }, () -> nextEpisode(series, index));
    }

    /**
     * Tracks the dialog so it can be dismissed with the others, and on dismissal returns focus to
     * the saved catalog row.
     */
    private void present(AlertDialog dialog) {
        if (!available()) return;
        dialogs.removeIf(existing -> !existing.isShowing());
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> {
            dialogs.remove(dialog);
            if (available() && state != null && state.result != null && !shown.isEmpty()) {
                // Clamped like render(): focus 9 with 6 rows selects row 5.
                list.setSelection(Math.min(state.focus, shown.size() - 1));
                list.requestFocus();
            }
        });
        host.showDialog(dialog);
    }

    private void closeDialogs() {
        // Iterates a copy because the dismiss listener from present() also removes dialogs from
        // the set; clear() then drops them all.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }

    @Override
    public void close() {
        mainThread();
        if (closed) return;
        // hide() runs before closed is set, since it returns at once when the view is closed.
        hide();
        closed = true;
        // Drops the watch loop and any results the worker has posted but the main thread has not
        // yet run.
        main.removeCallbacksAndMessages(null);
        // Interrupts any running repository call and discards queued work.
        worker.shutdownNow();
        browsing.clear();
        clear();
    }
}
