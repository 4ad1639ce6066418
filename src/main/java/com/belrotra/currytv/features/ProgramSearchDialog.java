/*
 * Builds a search dialog that runs each query against a program index on one background thread and
 * shows one page of hits on the main thread. Each request takes a ticket from the guard and
 * records the guide snapshot and revision it started from. Its results are dropped unless all
 * three still match when they return. Typing, paging, a 400 ms watch of the guide and revision,
 * and a timer for the next program start or end all go through schedule, which restarts the
 * search. Dismissing the dialog closes the guard, drops pending callbacks and closes the index on
 * the worker.
 */
package com.belrotra.currytv.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/** Dismissible, cancelable, paged program search dialog. */
public final class ProgramSearchDialog {
    /**
     * Receives the channel looked up again at click time, not the copy stored in the hit.
     */
    public interface Listener { void onSelected(Channel channel, Program program); }

    private final Activity activity;
    private final CatalogRepository repository;
    /**
     * Channel filter used by the index search and checked again when a row is clicked.
     */
    private final Predicate<Channel> allowed;
    private final Function<Channel, String> label;
    /**
     * An external counter; any change invalidates shown results in the same way a new guide
     * snapshot does.
     */
    private final LongSupplier revision;
    private final Listener listener;
    private final ProgramSearchIndex index;
    private final SearchRequestGuard guard = new SearchRequestGuard();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps index work in submission order, so the close queued on dismiss runs
     * after any search that is already queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "program-search"));
    private final AlertDialog dialog;
    private final EditText input;
    private final TextView status;
    private final ListView list;
    private final Button previous;
    private final Button next;
    private List<ProgramSearchIndex.Hit> shown = Collections.emptyList();
    /**
     * The snapshot and revision the current display belongs to, compared by identity against the
     * repository's cached snapshot.
     */
    private CatalogRepository.Snapshot observedGuide;
    private long observedRevision;
    private int page;
    /**
     * These are fixed Runnable instances so that removeCallbacks can cancel a pending debounce or
     * boundary timer.
     */
    private final Runnable submit = () -> search();
    private final Runnable boundary = () -> schedule(0);
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            if (!dialog.isShowing()) {
                return;
            }
            // This is a reference comparison, so any new cached snapshot object counts as a
            // change, even if its content is equal.
            if (observedGuide != repository.cached() || observedRevision != revision.getAsLong()) {
                clear();
                schedule(0);
            }
            // Re-posts itself every 400 ms until the dialog is no longer showing.
            main.postDelayed(this, 400);
        }
    };

    private ProgramSearchDialog(Activity activity, CatalogRepository repository, Predicate<Channel> allowed,
                                Function<Channel, String> label, LongSupplier revision, Listener listener) {
        this.activity = activity;
        this.repository = repository;
        this.allowed = allowed;
        this.label = label;
        this.revision = revision;
        this.listener = listener;
        index = new ProgramSearchIndex(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(24, 12, 24, 12);
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("Search program titles and descriptions");
        content.addView(input);
        status = new TextView(activity);
        status.setPadding(0, 10, 0, 10);
        content.addView(status);
        list = new ListView(activity);
        // 310 density-independent pixels converted to pixels.
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(310 * activity.getResources()
                .getDisplayMetrics().density)));
        LinearLayout controls = new LinearLayout(activity);
        previous = new Button(activity);
        previous.setText("Previous 40");
        next = new Button(activity);
        next.setText("Next 40");
        controls.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(controls);
        dialog = new AlertDialog.Builder(activity).setTitle("Programs · Now & Upcoming")
                .setView(content).setNegativeButton("Close", null).create();
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Any edit returns to the first page and waits 250 ms. Each further keystroke
                // cancels the pending submit, so only the last pause starts a search.
                page = 0;
                clear();
                schedule(250);
            }

            @Override public void afterTextChanged(Editable value) {
            }
        });
        previous.setOnClickListener(view -> {
            if (page > 0) {
                page--;
                schedule(0);
            }
        });
        // There is no upper bound here; the button is enabled only when the last result reported
        // more hits.
        next.setOnClickListener(view -> {
            page++;
            schedule(0);
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= shown.size()) {
                return;
            }
            ProgramSearchIndex.Hit hit = shown.get(position);
            Channel live = repository.channel(hit.channel.id);
            // A stale row triggers a fresh search instead of a selection. Examples are a program
            // whose end has passed, a channel that is no longer allowed, or a guide that has
            // changed.
            if (observedGuide != repository.cached()
                    || observedRevision != revision.getAsLong()
                    || live == null || !allowed.test(live)
                    || hit.program.endMs <= System.currentTimeMillis()) {
                clear();
                schedule(0);
                return;
            }
            dialog.dismiss();
            listener.onSelected(live, hit.program);
        });
        DialogLifecycle lifecycle = new DialogLifecycle(activity, dialog);
        // Closing the guard makes every outstanding ticket fail both canceled and accept. shutdown
        // still lets the queued index close run.
        dialog.setOnDismissListener(ignored -> {
            lifecycle.close();
            guard.close();
            main.removeCallbacksAndMessages(null);
            worker.execute(index::close);
            worker.shutdown();
        });
    }

    public static AlertDialog show(Activity activity, CatalogRepository repository,
                                   Predicate<Channel> allowed, Function<Channel, String> label,
                                   LongSupplier revision, Listener listener) {
        ProgramSearchDialog controller = new ProgramSearchDialog(activity, repository, allowed,
                label, revision, listener);
        // Starts the first search immediately, then the 400 ms watch loop; dismissing the returned
        // dialog stops both.
        controller.dialog.show();
        controller.schedule(0);
        controller.main.post(controller.watch);
        return controller.dialog;
    }

    private void clear() {
        shown = Collections.emptyList();
        list.setAdapter(null);
        previous.setEnabled(false);
        next.setEnabled(false);
    }

    private void schedule(long delay) {
        // Advancing the ticket marks any running search as canceled, so its result is never shown.
        guard.next();
        main.removeCallbacks(submit);
        main.removeCallbacks(boundary);
        status.setText("Searching available guides…");
        // Recording these now keeps the watch from restarting a search that was just scheduled for
        // the same guide.
        observedGuide = repository.cached();
        observedRevision = revision.getAsLong();
        main.postDelayed(submit, delay);
    }

    private void search() {
        // search takes its own ticket. The query, page, snapshot and revision are captured on the
        // main thread before the worker uses them.
        long ticket = guard.next();
        long revisionAtStart = revision.getAsLong();
        CatalogRepository.Snapshot expectedGuide = repository.cached();
        String query = input.getText().toString();
        int requestedPage = page;
        worker.execute(() -> {
            try {
                // The index checks this while it works. It returns true once a newer request
                // exists, the guard is closed, the thread is interrupted, or the guide or revision
                // has moved.
                BooleanSupplier canceled = () -> guard.canceled(ticket)
                        || expectedGuide != repository.cached()
                        || revisionAtStart != revision.getAsLong();
                index.ensure(expectedGuide, canceled);
                ProgramSearchIndex.Page result = index.search(query, System.currentTimeMillis(),
                        requestedPage, allowed, canceled);
                main.post(() -> {
                    // Checked again on the main thread, because the guide or a newer request may
                    // have changed while the post was queued.
                    if (!guard.accept(ticket, expectedGuide, repository.cached(),
                            revisionAtStart, revision.getAsLong())
                            || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    observedGuide = expectedGuide;
                    observedRevision = revisionAtStart;
                    shown = result.hits;
                    // A guideRows value of zero means there is no guide at all, which gets
                    // different advice from a guide with no matches.
                    if (result.guideRows == 0) {
                        status.setText("No program guide is available yet. Return to Search "
                                + "and choose Channels, or refresh guides in Settings.");
                    } else if (shown.isEmpty()) {
                        status.setText("No matching current or upcoming programs in your available "
                                + "channels. Cached guides remain searchable when refresh fails.");
                    } else {
                        status.setText("Page " + (requestedPage + 1) + " · " + shown.size()
                                + " results · " + DiagnosisPolicy.status(expectedGuide.guideStatus)
                                + " guide");
                    }
                    List<String> rows = new ArrayList<>();
                    DateFormat format = DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT);
                    long time = System.currentTimeMillis();
                    long earliest = Long.MAX_VALUE;
                    for (ProgramSearchIndex.Hit hit : shown) {
                        boolean current = hit.program.isCurrent(time);
                        rows.add(hit.program.title + "\n" + label.apply(hit.channel) + " ["
                                + hit.channel.source.toUpperCase(Locale.ROOT) + "] · "
                                + format.format(new Date(hit.program.startMs)) + " – "
                                + format.format(new Date(hit.program.endMs)) + " · "
                                + (current ? "Now · Watch live" : "Upcoming · Watch channel live"));
                        // earliest tracks the next moment a shown row changes state. For example,
                        // at 10:00 a current show ending 10:30 and one starting 10:15 give 10:15.
                        earliest = Math.min(earliest, hit.program.endMs);
                        if (hit.program.startMs > time) {
                            earliest = Math.min(earliest, hit.program.startMs);
                        }
                    }
                    list.setAdapter(new ArrayAdapter<>(activity,
                            android.R.layout.simple_list_item_1, rows));
                    previous.setEnabled(requestedPage > 0);
                    next.setEnabled(result.hasMore);
                    if (earliest != Long.MAX_VALUE) {
                        // At that moment schedule(0) reruns the search, so ended programs drop out
                        // and labels switch. The delay is at least 1 ms if that moment has already
                        // passed.
                        main.postDelayed(boundary, Math.max(1, earliest
                                - System.currentTimeMillis()));
                    }
                });
            } catch (CancellationException | OperationCanceledException canceled) {
            } catch (RuntimeException ignored) {
                // Other failures are shown only if this request is still the current one;
                // cancellation, caught above, leaves the display alone.
                main.post(() -> {
                    if (guard.accept(ticket, expectedGuide, repository.cached(),
                            revisionAtStart, revision.getAsLong())) {
                        clear();
                        status.setText("Program search could not be prepared. Your guides are "
                                + "retained; close and retry, or choose Channels.");
                    }
                });
            }
        });
    }
}
