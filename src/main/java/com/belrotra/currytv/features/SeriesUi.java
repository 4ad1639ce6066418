/*
 * Shows Android dialogs for creating a series-recording rule from a guide program and for listing,
 * toggling and deleting existing rules. Each entry point builds a Scope that tracks the activity's
 * lifecycle, its open dialogs and its pending background tasks. SeriesManager calls run on one
 * shared worker thread, and their results come back to the main looper. Every step rechecks
 * Scope.live(), so nothing is shown or continued once the activity stops, is destroyed or the
 * caller's validity check fails.
 */
package com.belrotra.currytv.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class SeriesUi {
    /**
     * A single thread, so SeriesManager work from every scope runs one task at a time in
     * submission order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private SeriesUi() {}
    private static boolean alive(Activity a) { return !a.isFinishing() && !a.isDestroyed(); }
    private static String feedLabel(SeriesRule rule) { return rule.channelLabel != null && !rule.channelLabel.isEmpty() ? rule.channelLabel : "Selected feed"; }

    /**
     * Returns the exception text only when all of these hold: it is at most 600 characters, it
     * matches none of the listed words, and it starts with one of the known prefixes. Otherwise,
     * including for a null message, it returns the generic text below.
     */
    static String safeMessage(RuntimeException e) {
        String m = e.getMessage();
        if (m != null && m.length() <= 600 && !m.matches("(?is).*(://|password|token|credential|secret|device|key).*")
                && (m.startsWith("Another recording overlaps") || m.startsWith("Only one recording")
                || m.startsWith("Series paused:") || m.startsWith("Choose ") || m.startsWith("Owner authorization")
                || m.startsWith("This series rule") || m.startsWith("This guide does not")
                || m.startsWith("Recording is available on HLS channels") || m.startsWith("Cannot safely update recording") || m.startsWith("Cannot safely save the recording"))) return m;
        return "Series recording could not be updated. Check recording conflicts, access and storage, then try again.";
    }

    /**
     * Ties UI work to one activity: counts open dialogs and pending tasks, and unregisters its
     * lifecycle callbacks once both counts reach zero. The callbacks can also be released earlier,
     * once the scope is no longer live.
     */
    private static final class Scope implements Application.ActivityLifecycleCallbacks {
        final Activity activity;
        final BooleanSupplier valid;
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        volatile boolean stopped, released;
        int dialogs, tasks;
        Scope(Activity a, BooleanSupplier valid) { activity = a; this.valid = valid; a.getApplication().registerActivityLifecycleCallbacks(this); }
        /**
         * Any exception thrown by the caller's validity check counts as not live rather than
         * propagating.
         */
        boolean live() { try { return !stopped && !released && alive(activity) && valid.getAsBoolean(); } catch (RuntimeException e) { return false; } }
        /**
         * Releases at most once; the released flag keeps a second call from unregistering again.
         */
        void idle() { if (dialogs == 0 && tasks == 0 && !released) { released = true; activity.getApplication().unregisterActivityLifecycleCallbacks(this); } }
        /**
         * Each successful begin must be matched by exactly one end, or idle never releases the
         * scope.
         */
        boolean begin() { if (!live()) { idle(); return false; } tasks++; return true; }
        /**
         * The decrement and release check are posted to the main looper, so end can be called from
         * the worker thread.
         */
        void end() { main.post(() -> { tasks--; idle(); }); }
        void post(Runnable runnable) { main.post(() -> { if (live()) runnable.run(); }); }
        AlertDialog show(AlertDialog dialog) {
            if (!live()) { idle(); return null; }
            dialogs++; DialogLifecycle lifecycle = new DialogLifecycle(activity, dialog);
            // Polls every 400 ms while the dialog is showing, closing it as soon as the scope
            // stops being live; it stops rescheduling once the dialog is hidden.
            Runnable observer = new Runnable() { public void run() { if (!dialog.isShowing()) return; if (!live()) { dialog.dismiss(); return; } main.postDelayed(this, 400); } };
            dialog.setOnDismissListener(d -> { main.removeCallbacks(observer); lifecycle.close(); dialogs--; idle(); });
            // The scope can stop being live after the first check above, so this repeats the check
            // after the counter was raised and undoes the increment before giving up.
            if (!live()) { dialog.dismiss(); lifecycle.close(); dialogs--; idle(); return null; }
            dialog.show(); main.postDelayed(observer, 400); return dialog;
        }
        /**
         * Stopping is final: no start callback clears the flag, so a stopped activity never
         * becomes live again for this scope.
         */
        public void onActivityStopped(Activity a) { if (a == activity) stopped = true; }
        public void onActivityDestroyed(Activity a) { if (a == activity) { stopped = true; idle(); } }
        public void onActivityCreated(Activity a, android.os.Bundle b) {}
        public void onActivityStarted(Activity a) {} public void onActivityResumed(Activity a) {} public void onActivityPaused(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {}
    }
    private static void error(Scope s, RuntimeException e) { s.post(() -> s.show(new AlertDialog.Builder(s.activity).setTitle("Series recordings")
            .setMessage(safeMessage(e)).setPositiveButton("OK", (d, w) -> {}).create())); }
    /**
     * The finally block runs end even when the task returns early or throws, which keeps the task
     * count balanced. The done callback runs on the main looper only after the task succeeds and
     * the scope is still live.
     */
    private static void run(Scope s, Runnable task, Runnable done) {
        if (!s.begin()) return;
        WORKER.execute(() -> { try { if (!s.live()) return; task.run(); s.post(() -> { if (s.live() && done != null) done.run(); }); }
            catch (RuntimeException e) { if (s.live()) error(s, e); } finally { s.end(); } });
    }

    public static void showCreate(Activity a, String profileId, Channel channel, Program program, Runnable done) { showCreate(a, profileId, channel, program, () -> alive(a), done); }
    public static AlertDialog showCreate(Activity a, String profileId, Channel channel, Program program, BooleanSupplier valid, Runnable done) {
        // If the scope is dead at birth, idle unregisters it right away and no dialog is created.
        Scope scope = new Scope(a, valid); if (!scope.live()) { scope.idle(); return null; }
        String common = "Exact title: " + program.title + "\nFeed: " + channel.name + " (" + channel.source + ")\n\nAll matching airings, including repeats. Plans the next 48 hours, up to four pending airings. Low storage pauses additions and keeps existing recordings. The TV must stay powered and connected; recording is unavailable after force stop.";
        // A newState of 0 means the guide cannot tell new from repeat episodes, so the rule is
        // always created with newOnly false and no choice is offered.
        if (program.newState == 0) return scope.show(new AlertDialog.Builder(a).setTitle("Record series")
                .setMessage(common + "\n\nThis guide does not identify new/repeat episodes.")
                .setPositiveButton("Create rule", (d, w) -> { if (scope.live()) create(scope, profileId, channel, program, false, done); })
                .setNegativeButton("Cancel", (d, w) -> {}).create());
        // Held in a one-element array so the listener lambda can update it. Index 0 means all
        // airings and index 1 means new only; for example, checking the second button stores 1,
        // which later passes newOnly true.
        int[] selected = {0};
        android.widget.LinearLayout box = new android.widget.LinearLayout(a); box.setOrientation(android.widget.LinearLayout.VERTICAL); box.setPadding(28, 16, 28, 16);
        android.widget.TextView text = new android.widget.TextView(a); text.setText(common); box.addView(text);
        android.widget.RadioGroup group = new android.widget.RadioGroup(a);
        String[] choices = {"All matching airings (including repeats)", "New episodes only (uses guide flags)"};
        for (int i = 0; i < choices.length; i++) { android.widget.RadioButton b = new android.widget.RadioButton(a); b.setText(choices[i]); b.setId(android.view.View.generateViewId()); group.addView(b); }
        // The first choice is preselected, matching the initial value in selected.
        group.check(group.getChildAt(0).getId());
        group.setOnCheckedChangeListener((g, id) -> { if (!scope.live()) return; selected[0] = g.indexOfChild(g.findViewById(id)); });
        box.addView(group);
        return scope.show(new AlertDialog.Builder(a).setTitle("Record series").setView(box)
                .setPositiveButton("Create rule", (d, w) -> { if (scope.live()) create(scope, profileId, channel, program, selected[0] == 1, done); })
                .setNegativeButton("Cancel", (d, w) -> {}).create());
    }
    /**
     * The live check is passed into SeriesManager, so the create call can also query it while it
     * runs.
     */
    private static void create(Scope s, String profileId, Channel c, Program p, boolean newOnly, Runnable done) {
        run(s, () -> { SeriesManager m = new SeriesManager(s.activity);
            if (s.live()) m.create(profileId, c, p, newOnly, s::live); }, done);
    }

    public static void showRules(Activity a, String profileId, boolean allAllowed, Runnable done) { showRules(a, profileId, allAllowed, unused -> true, unused -> {}, () -> alive(a), done); }
    public static void showRules(Activity a, String profileId, boolean allAllowed, Predicate<SeriesRule> allowed, Consumer<SeriesRule> denied, Runnable done) { showRules(a, profileId, allAllowed, allowed, denied, () -> alive(a), done); }
    /**
     * The list is loaded before any dialog is shown; if the scope is already dead, begin releases
     * it and nothing appears.
     */
    public static void showRules(Activity a, String profileId, boolean allAllowed, Predicate<SeriesRule> allowed, Consumer<SeriesRule> denied, BooleanSupplier valid, Runnable done) { Scope s = new Scope(a, valid); loadRules(s, profileId, allAllowed, allowed, denied, done); }
    private static void loadRules(Scope s, String profileId, boolean allAllowed, Predicate<SeriesRule> allowed, Consumer<SeriesRule> denied, Runnable done) {
        if (!s.begin()) return;
        WORKER.execute(() -> {
            try { if (!s.live()) return; SeriesManager manager = new SeriesManager(s.activity);
                if (!s.live()) return;
                // Runs on the worker thread; the rows are built later on the main looper.
                List<SeriesRule> rules = manager.rules(profileId, allAllowed, s::live);
                s.post(() -> {
                    if (!s.live()) return;
                    if (rules.isEmpty()) { s.show(new AlertDialog.Builder(s.activity).setTitle("Series recordings")
                            .setMessage("No series rules. Open a guide program and choose Record series.")
                            .setPositiveButton("OK", (d, w) -> {}).create()); return; }
                    String[] items = new String[rules.size()];
                    for (int i = 0; i < items.length; i++) {
                        if (!s.live()) return;
                        SeriesRule r = rules.get(i);
                        // Rows the predicate rejects hide the title and state. When allAllowed is
                        // set, rules owned by another profile are marked as such.
                        items[i] = !allowed.test(r) ? "Locked series rule" : (r.enabled ? "On: " : "Off: ") + r.title + " · "
                            + feedLabel(r) + (allAllowed && !r.profileId.equals(profileId) ? " · Another profile" : "") + "\n" + r.state;
                    }
                    if (!s.live()) return;
                    s.show(new AlertDialog.Builder(s.activity).setTitle("Series recordings").setItems(items, (d, which) -> {
                        if (!s.live()) return;
                        // The index maps straight into rules because items was built in the same
                        // order.
                        SeriesRule rule = rules.get(which);
                        // Tapping a locked row hands the rule to the denied callback instead of
                        // opening it.
                        if (!allowed.test(rule)) { if (s.live()) denied.accept(rule); return; }
                showRule(s, rule, profileId, allAllowed, allowed, denied, done);
                    }).setNegativeButton("Close", (d, w) -> {}).create());
                });
            } catch (RuntimeException e) { if (s.live()) error(s, e); } finally { s.end(); }
        });
    }
    private static void showRule(Scope s, SeriesRule rule, String profileId, boolean allAllowed, Predicate<SeriesRule> allowed, Consumer<SeriesRule> denied, Runnable done) {
        if (!s.live() || !allowed.test(rule)) return;
        // After a change, runs the caller's done callback and then reopens the reloaded rule list.
        Runnable refresh = () -> { if (!s.live()) return; if (done != null) done.run(); if (s.live()) loadRules(s, profileId, allAllowed, allowed, denied, done); };
        s.show(new AlertDialog.Builder(s.activity).setTitle(rule.title + " · " + feedLabel(rule))
                .setItems(new String[]{rule.enabled ? "Disable future airings" : "Enable rule",
                    "Delete rule; keep finished files", "Cancel"}, (d, which) -> {
                    // The permission is rechecked at tap time, because the predicate may change
                    // while the dialog is open.
                    if (!s.live() || !allowed.test(rule)) return;
                    // Toggles the rule to the opposite of its state when the dialog was built. The
                    // predicate is checked again on the worker thread and is also passed into
                    // SeriesManager.
                    if (which == 0) run(s, () -> { SeriesManager m = new SeriesManager(s.activity); if (s.live() && allowed.test(rule)) m.setEnabled(rule.id, profileId, allAllowed, !rule.enabled, () -> s.live() && allowed.test(rule)); }, refresh);
                    // Deleting asks for confirmation first; the third row, Cancel, matches no
                    // branch and only closes the list.
                    if (which == 1) {
                        if (!s.live()) return;
                        s.show(new AlertDialog.Builder(s.activity).setTitle("Delete series rule?")
                        .setMessage("Future requests from this rule will be cancelled. Active recordings and finished files stay available; other profiles keep their requests.")
                        .setPositiveButton("Delete rule", (d2, w) -> { if (s.live() && allowed.test(rule)) run(s, () -> { SeriesManager m = new SeriesManager(s.activity); if (s.live() && allowed.test(rule)) m.remove(rule.id, profileId, allAllowed, () -> s.live() && allowed.test(rule)); }, refresh); })
                        .setNegativeButton("Keep", (d2, w) -> {}).create());
                    }
                }).create());
    }
}
