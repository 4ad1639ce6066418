/*
 * Builds the profile, channel, feed group and owner PIN dialogs as chains of AlertDialogs. Each
 * menu row holds a Runnable that opens the next dialog or makes one ProfileStore change.
 * Owner-only actions go through requestOwner, which runs them at once while the owner is
 * authorized and otherwise after a PIN prompt. Store refusals arrive as exceptions, which attempt
 * and pinWork turn into notice dialogs. Every dialog passes through show, which records it in
 * dialogs until it is dismissed and refuses new ones once close has run or the activity is ending,
 * so callbacks that arrive late open nothing.
 */
package com.belrotra.currytv.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrotra.currytv.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Profile, channel management, feed group and owner PIN dialogs over one ProfileStore. */
public final class ProfileUi {
    /**
     * Rows per picker page. Both the page count and the row offsets in chooseChannel and
     * onChannelPickerClick use it.
     */
    private static final int PAGE_SIZE = 40;
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int NUMBER = InputType.TYPE_CLASS_NUMBER;
    /**
     * A numeric keyboard with password masking, for PIN fields.
     */
    private static final int PIN = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    private final Activity activity;
    private final ProfileStore store;
    private final Supplier<List<Channel>> channels;
    /**
     * The dialogs currently shown. Each one removes itself on dismiss, and close dismisses
     * whatever remains.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Set once by close and never cleared, so this UI cannot show dialogs again afterwards.
     */
    private boolean closed;

    /**
     * channels gives the whole catalog, hidden channels included.
     */
    public ProfileUi(Activity activity, ProfileStore store, Supplier<List<Channel>> channels) {
        this.activity = activity; this.store = store; this.channels = channels;
    }

    /**
     * Lists every profile and marks the active one. The list ends with "New profile", which needs
     * the owner and then creates a profile with the typed name.
     */
    public void showProfiles() {
        // Labels and actions are parallel lists, and menu runs actions.get(which) for the clicked
        // row index. Both lists must therefore get one entry per row, in the same order.
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        for (ProfileStore.Profile p : store.listProfiles()) {
            labels.add(label(p) + (p.id.equals(store.activeId()) ? " · Active" : "")); a.add(() -> profileMenu(p));
        }
        labels.add("New profile"); a.add(() -> requestOwner(() -> askText("New profile", "Name", "", TEXT,
                name -> attempt("Profiles", () -> store.createProfile(name, false)))));
        menu("Profiles", labels, a);
    }

    private void profileMenu(ProfileStore.Profile p) {
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        // A switch the store refuses needs the owner PIN; it is then tried once more.
        labels.add("Switch to " + p.name); a.add(() -> { if (!store.switchProfile(p.id)) requestOwner(() -> {
            // A second refusal ends with a notice instead of another PIN prompt.
            if (!store.switchProfile(p.id)) notice("Profiles", "This profile is no longer available."); }); });
        labels.add("Rename"); a.add(() -> requestOwner(() -> askText("Rename " + p.name, "Name", p.name, TEXT,
                name -> attempt("Profiles", () -> store.renameProfile(p.id, name)))));
        // Deleting asks twice: the owner PIN first, then this confirmation. "Keep" closes the
        // dialog without any change.
        labels.add("Delete"); a.add(() -> requestOwner(() -> show(new AlertDialog.Builder(activity).setTitle("Delete " + p.name + "?")
                .setMessage("Its favorites, channel names, order and locks are removed.")
                .setPositiveButton("Delete", (d, w) -> attempt("Profiles", () -> store.deleteProfile(p.id)))
                .setNegativeButton("Keep", null).create())));
        labels.add(p.protectedEntry ? "Stop asking for the PIN to enter" : "Ask for the PIN to enter");
        // p is the snapshot taken when this menu was built, so the toggle flips the value shown in
        // its label.
        a.add(() -> requestOwner(() -> attempt("Profiles", () -> store.setProtectedEntry(p.id, !p.protectedEntry))));
        menu(label(p), labels, a);
    }

    /**
     * The name part comes from the profile's toString.
     */
    private static String label(ProfileStore.Profile p) { return p + (p.protectedEntry ? " · PIN to enter" : ""); }

    public void showChannels() {
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        // The catalog is ordered when this row is clicked, and the picker runs in single-pick
        // mode, with no confirm label and bounds 1 to 1. done maps the returned stable id back to
        // its channel.
        labels.add("Rename, hide or move a channel"); a.add(() -> { List<Channel> all = ordered();
            chooseChannel("Choose a channel", "", null, null, new LinkedHashSet<>(), ids -> {
                for (Channel c : all) if (ids.contains(c.stableId)) { channelMenu(c); return; } }, 1, 1, 0, all); });
        // Runs at once, with no owner PIN and no confirmation.
        labels.add("Restore the original order"); a.add(store::restoreOrder);
        menu("Manage channels", labels, a);
    }

    private void channelMenu(Channel c) {
        // Read when the menu opens, so the Show/Hide row reflects that moment; reopening the menu
        // shows the new state.
        boolean hidden = store.hidden(c);
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        // An empty name clears the alias, so the channel's own name shows again.
        labels.add("Rename"); a.add(() -> askText("Rename " + c.name, "Empty restores " + c.name, store.displayName(c), TEXT,
                name -> attempt("Manage channels", () -> store.rename(c, name))));
        labels.add(hidden ? "Show" : "Hide"); a.add(() -> store.setHidden(c, !hidden));
        // Typed positions are 1-based and are converted to 0-based. Non-numeric text makes
        // parseInt throw NumberFormatException inside attempt; that exception is an
        // IllegalArgumentException, so it is shown as a notice.
        labels.add("Move to position"); a.add(() -> askText("Move " + store.displayName(c), "1 is the first position", "", NUMBER,
                number -> attempt("Manage channels", () -> store.move(c, Integer.parseInt(number.trim()) - 1, channels.get()))));
        menu(store.displayName(c), labels, a);
    }

    /**
     * The whole catalog in the active profile's order, hidden channels last.
     */
    private List<Channel> ordered() {
        // Hidden channels are appended in catalog order.
        List<Channel> all = channels.get(); List<Channel> result = new ArrayList<>(store.project(all));
        for (Channel c : all) if (store.hidden(c)) result.add(c);
        return result;
    }

    public void showGroups() {
        // The whole groups screen needs the owner, and the group map is read once each time the
        // screen opens.
        requestOwner(() -> {
            Map<String, List<String>> groups = store.groups();
            List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
            for (Map.Entry<String, List<String>> group : groups.entrySet()) {
                labels.add(group.getKey() + " · " + group.getValue().size() + " feeds"); a.add(() -> {
                    List<String> groupLabels = new ArrayList<>(); List<Runnable> groupActions = new ArrayList<>();
                    groupLabels.add("Change feeds"); groupActions.add(() -> chooseFeeds(group.getKey(), group.getValue()));
                    groupLabels.add("Delete group"); groupActions.add(() -> attempt("Alternate feed groups", () -> store.deleteGroup(group.getKey())));
                    menu(group.getKey(), groupLabels, groupActions);
                });
            }
            // A new group is stored only when its feeds are saved, so cancelling the picker leaves
            // no group behind.
            labels.add("New group"); a.add(() -> askText("New group", "Name", "", TEXT, name -> chooseFeeds(name, Collections.emptyList())));
            menu("Alternate feed groups", labels, a);
        });
    }

    /**
     * The first chosen feed is the group's preferred one; the store takes 2 to 12.
     */
    private void chooseFeeds(String name, List<String> ids) {
        // The LinkedHashSet keeps click order, which is how the first chosen feed becomes the
        // preferred one. Editing starts from the group's saved order.
        chooseChannel("Feeds for " + name + " · the first is preferred", "", "Save group", null, new LinkedHashSet<>(ids),
                chosen -> attempt("Alternate feed groups", () -> store.saveGroup(name, new ArrayList<>(chosen))), 2, 12, 0, ordered());
    }

    /**
     * One page of the channel picker over candidates, filtered by query (any case, matched in the
     * shown name, own name, category and aliases) and category (null for all). Without a confirm
     * label the first channel clicked is passed to done; with one, clicks collect up to max
     * channels in chosen, in click order, and the confirm row passes them. The rows before first
     * are the controls: search, category, confirm when set, and next page when pages > 1.
     */
    private void chooseChannel(String title, String query, String confirm, String category, Set<String> chosen,
            Consumer<Set<String>> done, int min, int max, int page, List<Channel> candidates) {
        // The candidates are filtered again on every page build, so a new search or category also
        // changes the page count.
        List<Channel> matches = matching(candidates, query, category);
        // Ceiling division with a minimum of one page: 0 matches give 1 page, 41 give 2.
        int pages = Math.max(1, (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<String> rows = new ArrayList<>();
        rows.add(query.isEmpty() ? "Search" : "Search: " + query);
        rows.add("Category: " + (category == null ? "All" : category.isEmpty() ? "Uncategorized" : category));
        // In multi-pick mode this row is always at index 2, after search and category, and
        // onChannelPickerClick relies on that index.
        if (confirm != null) rows.add(confirm + " · " + chosen.size() + " chosen, " + min + " to " + max);
        if (pages > 1) rows.add("Next page · " + (page + 1) + " of " + pages);
        // first is the number of control rows, 2 to 4, and also the index of the first channel
        // row.
        int first = rows.size();
        // Example: with 95 matches, page 2 lists matches 80 to 94.
        for (Channel c : matches.subList(page * PAGE_SIZE, Math.min(matches.size(), (page + 1) * PAGE_SIZE)))
            rows.add((confirm == null ? "" : chosen.contains(c.stableId) ? "✓ " : "○ ") + store.displayName(c) + " · " + c.source
                    + (store.hidden(c) ? " · Hidden" : ""));
        show(new AlertDialog.Builder(activity).setTitle(title).setItems(rows.toArray(new String[0]),
                new ChannelPickerClickListener(this, title, query, confirm, category, chosen, done, min, max, page,
                        candidates, first, pages)).setNegativeButton("Cancel", null).create());
    }

    /**
     * Click handler of the picker's list; which counts the control rows first.
     */
    void onChannelPickerClick(String title, String query, String confirm,
            String category, Set<String> chosen, Consumer<Set<String>> done, int min, int max, int page,
            List<Channel> candidates, int first, int pages, DialogInterface dialog, int which) {
        if (which >= first) {
            // The row is mapped back to a channel by filtering again with the same arguments. This
            // relies on the candidates and the store's display names not changing while the dialog
            // is open.
            Channel c = matching(candidates, query, category).get(page * PAGE_SIZE + which - first);
            if (confirm == null) { done.accept(Collections.singleton(c.stableId)); return; }
            // Clicking a chosen channel removes it. A new one is added only while fewer than max
            // are chosen; otherwise the click changes nothing. The picker is then rebuilt at the
            // same page to show the new marks.
            if (!chosen.remove(c.stableId) && chosen.size() < max) chosen.add(c.stableId);
            chooseChannel(title, query, confirm, category, chosen, done, min, max, page, candidates);
        } else if (which == 0) {
            // A new search restarts at page 0, because the old page may not exist in the new
            // results.
            askText("Search channels", "Name, category or alias", query, TEXT,
                    text -> chooseChannel(title, text.trim(), confirm, category, chosen, done, min, max, 0, candidates));
        } else if (which == 1) {
            // The TreeSet sorts the categories found among the candidates and removes duplicates.
            Set<String> names = new TreeSet<>(); for (Channel c : candidates) names.add(c.category);
            List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
            labels.add("All"); a.add(() -> chooseChannel(title, query, confirm, null, chosen, done, min, max, 0, candidates));
            for (String name : names) { labels.add(name.isEmpty() ? "Uncategorized" : name);
                a.add(() -> chooseChannel(title, query, confirm, name, chosen, done, min, max, 0, candidates)); }
            menu("Category", labels, a);
        } else if (confirm != null && which == 2) {
            // Reached only when confirm is set, where index 2 is the confirm row. In single-pick
            // mode index 2 is Next page and falls through to the last branch.
            done.accept(chosen);
        } else {
            // Next page wraps around: from the last page it goes back to page 0.
            chooseChannel(title, query, confirm, category, chosen, done, min, max, (page + 1) % pages, candidates);
        }
    }

    private List<Channel> matching(List<Channel> candidates, String query, String category) {
        // A case-insensitive substring search over the shown name, own name, category and aliases.
        // The fields are joined by newlines, so a match cannot span two fields unless the query
        // contains a newline.
        String wanted = query.toLowerCase(Locale.ROOT); List<Channel> result = new ArrayList<>();
        for (Channel c : candidates) if ((category == null || category.equals(c.category)) && (store.displayName(c) + "\n" + c.name
                + "\n" + c.category + "\n" + TextUtils.join("\n", c.aliases)).toLowerCase(Locale.ROOT).contains(wanted)) result.add(c);
        return result;
    }

    public void showSecurity() {
        // Read once when the menu opens; the recovery and Lock now rows appear only when a PIN
        // exists.
        boolean pin = store.hasPin();
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        labels.add(pin ? "Change owner PIN" : "Set owner PIN"); a.add(() -> requestOwner(this::setPin));
        if (pin) {
            // Reachable without requestOwner, so a forgotten PIN can still be reset.
            labels.add("Forgot the PIN: use the recovery code"); a.add(this::recoverPin);
            labels.add("Lock now"); a.add(store::expireGrants);
        }
        labels.add("Category locks"); a.add(() -> requestOwner(() -> {
            List<String> names = new ArrayList<>(); List<Runnable> choices = new ArrayList<>();
            for (ProfileStore.Profile p : store.listProfiles()) { names.add(label(p)); choices.add(() -> categoryLocks(p)); }
            menu("Category locks", names, choices);
        }));
        // Entry protection is set per profile in Profiles.
        labels.add("PIN to enter a profile"); a.add(this::showProfiles);
        menu("Owner PIN and category locks", labels, a);
    }

    private void setPin() {
        // Both entries go to setupPin, which decides whether they are acceptable; a refusal
        // becomes a notice through pinWork.
        EditText pin = field("New PIN, 4 to 12 digits", PIN), again = field("New PIN again", PIN);
        show(new AlertDialog.Builder(activity).setTitle("Owner PIN").setView(column(pin, again))
                .setPositiveButton("Save", (d, w) -> { char[] value = chars(pin), confirmation = chars(again);
                    // On success the store returns the recovery code, which showRecovery displays
                    // once.
                    pinWork("Owner PIN", () -> store.setupPin(value, confirmation), this::showRecovery); })
                .setNegativeButton("Cancel", null).create());
    }

    private void recoverPin() {
        EditText code = field("Recovery code", TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS),
                pin = field("New PIN, 4 to 12 digits", PIN), again = field("New PIN again", PIN);
        show(new AlertDialog.Builder(activity).setTitle("Recover owner PIN").setView(column(code, pin, again))
                .setPositiveButton("Reset PIN", (d, w) -> { char[] recovery = chars(code), value = chars(pin), confirmation = chars(again);
                    // A null result means the code was refused. The store's retry delay then tells
                    // a cool-down apart from a wrong code.
                    pinWork("Recover owner PIN", () -> store.recoverPin(recovery, value, confirmation), next -> {
                        if (next != null) showRecovery(next);
                        else { long wait = store.retryAfterMillis(); notice("Recover owner PIN", wait > 0 ? cooldown(wait) : "Wrong recovery code."); }
                    }); })
                .setNegativeButton("Cancel", null).create());
    }

    /**
     * The store keeps only its hash, so the code can be shown this once only.
     */
    private void showRecovery(String code) {
        notice("Recovery code", "Keep this code somewhere safe. It resets the owner PIN and is shown only now:\n\n" + code);
    }

    private void categoryLocks(ProfileStore.Profile p) {
        // Locks whose category left the catalog are listed too, so they can be lifted.
        Map<String, String[]> categories = new TreeMap<>();
        // Keys are "category\nsource", so the TreeMap sorts by category, then by source. Catalog
        // entries overwrite stored locks that have the same key.
        for (String[] lock : store.restrictionCategories(p.id)) categories.put(lock[1] + "\n" + lock[0], lock);
        for (Channel c : channels.get()) categories.put(c.category + "\n" + c.source, new String[] {c.source, c.category});
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        for (String[] category : categories.values()) {
            boolean locked = store.categoryLocked(p.id, category[0], category[1]);
            labels.add((locked ? "Locked · " : "Open · ") + (category[1].isEmpty() ? "Uncategorized" : category[1]) + " · " + category[0]);
            // After a change the menu reopens to show the new state; after a refusal only the
            // notice remains.
            a.add(() -> { if (attempt("Category locks", () -> store.setCategoryLocked(p.id, category[0], category[1], !locked, channels.get())))
                categoryLocks(p); });
        }
        menu("Category locks · " + p.name, labels, a);
    }

    /**
     * Runs at once while the owner is authorized; otherwise after the owner PIN is entered.
     */
    public void requestOwner(Runnable then) {
        // No dialog is shown while the owner is authorized, so then runs synchronously in the
        // caller.
        if (store.ownerAuthorized()) { then.run(); return; }
        // authorizeOwner is the check. A wrong PIN prompts again through askPin until the PIN is
        // right, the prompt is cancelled or a cool-down starts.
        askPin("Owner PIN", "Enter the owner PIN to continue.", store::authorizeOwner, then);
    }

    /**
     * Runs at once when the channel is allowed; a hidden channel is refused; otherwise the PIN
     * records a grant for the channel first.
     */
    public void requestChannel(Channel channel, Runnable then) {
        if (store.allowed(channel)) { then.run(); return; }
        if (store.hidden(channel)) { notice("Channel hidden", "Show this channel again in Manage channels to watch it."); return; }
        askPin("Unlock " + store.displayName(channel), "Enter the owner PIN to watch this channel.",
                pin -> store.grantChannel(channel, pin), then);
    }

    /**
     * During the store's cool-down after wrong PINs no prompt is shown, only the time left.
     */
    private void askPin(String title, String message, Predicate<char[]> check, Runnable then) {
        long wait = store.retryAfterMillis();
        if (wait > 0) { notice(title, cooldown(wait)); return; }
        EditText pin = field("PIN", PIN);
        show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(pin)
                .setPositiveButton("OK", (d, w) -> { char[] value = chars(pin);
                    // A wrong PIN calls askPin again, which checks the cool-down first. Repeated
                    // failures therefore end in the cool-down notice rather than another prompt.
                    pinWork(title, () -> check.test(value), ok -> { if (ok) then.run(); else askPin(title, "Wrong PIN. Try again.", check, then); }); })
                .setNegativeButton("Cancel", null).create());
    }

    /**
     * Rounds the wait up to whole seconds, e.g. 1,001 ms shows 2 seconds and 1 ms shows 1.
     */
    private static String cooldown(long wait) { return "Too many wrong attempts. Try again in " + (wait + 999) / 1000 + " seconds."; }

    /**
     * Runs a store call that hashes or checks a PIN and hands its result to done, on the main
     * thread, so done goes on before the store's posted change notification. A refusal by the
     * store is shown with its own message.
     */
    private <T> void pinWork(String title, Supplier<T> work, Consumer<T> done) {
        T result;
        // Only these three exception types become notices; any other exception propagates out of
        // the dialog's click handler.
        try { result = work.get(); }
        catch (IllegalArgumentException | IllegalStateException | SecurityException e) { notice(title, e.getMessage()); return; }
        done.accept(result);
    }

    /**
     * Runs a store change; when the store refuses, shows its message and returns false.
     */
    private boolean attempt(String title, Runnable change) {
        // Returns false only for the three refusal types; categoryLocks uses that to skip
        // reopening its menu.
        try { change.run(); return true; }
        catch (IllegalArgumentException | IllegalStateException | SecurityException e) { notice(title, e.getMessage()); return false; }
    }

    /** True while one of this UI's dialogs is on screen. */
    public boolean hasVisibleDialog() {
        for (AlertDialog dialog : dialogs) if (dialog.isShowing()) return true;
        return false;
    }

    /**
     * Dismisses every open dialog and drops later results; safe to call twice.
     */
    public void close() {
        closed = true;
        // Iterates over a copy, because dismissing can run the listener that removes the dialog
        // from dialogs.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        // The list is cleared directly, since the dismiss listeners may run later.
        dialogs.clear();
    }

    private void show(AlertDialog dialog) {
        // Refusing here covers results that arrive after close or during activity teardown, when
        // showing a dialog would fail.
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        // Every dismissal, whether by button, back or close, removes the dialog from dialogs.
        dialogs.add(dialog); dialog.setOnDismissListener(d -> dialogs.remove(dialog)); dialog.show();
    }

    private void menu(String title, List<String> labels, List<Runnable> actions) {
        show(new AlertDialog.Builder(activity).setTitle(title).setItems(labels.toArray(new String[0]),
                (d, which) -> actions.get(which).run()).setNegativeButton("Close", null).create());
    }

    private void notice(String title, String message) {
        show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).create());
    }

    private void askText(String title, String hint, String initial, int type, Consumer<String> done) {
        // done receives the raw text, untrimmed; callers trim where they need to.
        EditText input = field(hint, type); input.setText(initial);
        show(new AlertDialog.Builder(activity).setTitle(title).setView(input)
                .setPositiveButton("OK", (d, w) -> done.accept(input.getText().toString())).setNegativeButton("Cancel", null).create());
    }

    private EditText field(String hint, int type) {
        EditText input = new EditText(activity); input.setHint(hint); input.setInputType(type); return input;
    }

    private LinearLayout column(EditText... fields) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        for (EditText input : fields) box.addView(input);
        return box;
    }

    private static char[] chars(EditText input) { return input.getText().toString().toCharArray(); }
}
