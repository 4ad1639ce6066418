/*
 * Keeps one draft P/PX choice and the committed playlist flags in SharedPreferences, synchronizing
 * every read and write on the prefs object. A revision counter, bumped by each select, commit and
 * discard, lets an in-memory preselection lapse. That preselection is taken at construction from a
 * committed single-source setting. When nothing is committed, select sets a fresh-pending flag
 * that keeps the source counted as uncommitted until commitDraft clears it. commitDraft writes
 * only when the effective draft equals the expected choice.
 */
package com.belrotra.currytv.ui;

import android.content.SharedPreferences;

/** Stores exactly one activation draft and its committed Curry/P/PX access. */
public final class ActivationSourceState {
    public enum Choice {
        P, PX;
        /**
         * draft() parses these same keys back; any other stored string reads as no draft.
         */
        public String key() { return this == P ? "p" : "px"; }
    }

    private static final String DRAFT = "activation_source_draft";
    private static final String REVISION = "activation_source_revision";
    private static final String FRESH_PENDING = "activation_source_fresh_pending";
    // Marks that a source choice has been committed.
    private static final String INITIALIZED = "activation_source_initialized";
    private static final String P_ENABLED = "playlist_p_enabled";
    private static final String PX_ENABLED = "playlist_px_enabled";

    private final SharedPreferences prefs;
    private final boolean previouslyActivated;
    private final long initialRevision;
    /**
     * Set only when exactly one of P and PX is enabled; both or neither leave it null.
     */
    private Choice preselected;

    public ActivationSourceState(SharedPreferences prefs, boolean previouslyActivated) {
        this.prefs = prefs;
        this.previouslyActivated = previouslyActivated;
        synchronized (prefs) {
            initialRevision = prefs.getLong(REVISION, 0);
            if (hasCommittedSource()) {
                // With these defaults, a committed source with no stored flags (for example,
                // previouslyActivated alone) counts as P only, so P is preselected.
                boolean p = prefs.getBoolean(P_ENABLED, true);
                boolean px = prefs.getBoolean(PX_ENABLED, false);
                if (p != px) preselected = p ? Choice.P : Choice.PX;
            }
        }
    }

    public Choice draft() {
        synchronized (prefs) {
            if (prefs.contains(DRAFT)) {
                // An unrecognised stored value returns null here rather than falling back to the
                // preselection.
                String value = prefs.getString(DRAFT, "");
                if ("p".equals(value)) return Choice.P;
                if ("px".equals(value)) return Choice.PX;
                return null;
            }
            // Preselection is held in memory only, not a stored draft; it lapses
            // once the stored revision changes.
            return prefs.getLong(REVISION, 0) == initialRevision ? preselected : null;
        }
    }

    public void select(Choice choice) {
        if (choice == null) throw new IllegalArgumentException("A source choice is required");
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (!hasCommittedSource()) edit.putBoolean(FRESH_PENDING, true);
            // commit() writes synchronously; the new revision also makes draft() ignore any
            // preselection.
            edit.putString(DRAFT, choice.key()).putLong(REVISION, nextRevision()).commit();
            preselected = null;
        }
    }

    public boolean requiresChoiceForFreshSetup() {
        synchronized (prefs) { return !hasCommittedSource(); }
    }

    public String committedSummary() {
        synchronized (prefs) {
            if (!hasCommittedSource()) return "Not selected";
            boolean p = prefs.getBoolean(P_ENABLED, true);
            boolean px = prefs.getBoolean(PX_ENABLED, false);
            // Both flags true gives "P + PX"; both stored false gives "Curry TV only".
            if (p && px) return "P + PX";
            if (p) return "P";
            if (px) return "PX";
            return "Curry TV only";
        }
    }

    /** Must be called only after the matching activation succeeds. */
    public boolean commitDraft(Choice expected) {
        synchronized (prefs) {
            // draft() includes the preselection, so a preselected choice can be committed without
            // a prior select; a mismatch writes nothing.
            if (expected == null || draft() != expected) return false;
            // One editor commit sets P and PX as mutually exclusive, marks the source initialized
            // and clears the draft and fresh flag together.
            boolean committed = prefs.edit()
                    .putBoolean(P_ENABLED, expected == Choice.P)
                    .putBoolean(PX_ENABLED, expected == Choice.PX)
                    .putBoolean(INITIALIZED, true)
                    .remove(DRAFT)
                    .remove(FRESH_PENDING)
                    .putLong(REVISION, nextRevision())
                    .commit();
            preselected = null;
            return committed;
        }
    }

    /** Removes an abandoned draft without changing committed playlist access. */
    public void discardDraft() {
        synchronized (prefs) {
            // FRESH_PENDING is kept, so a fresh setup stays uncommitted after a discard.
            prefs.edit()
                    .remove(DRAFT)
                    .putLong(REVISION, nextRevision())
                    .commit();
            preselected = null;
        }
    }

    private boolean hasCommittedSource() {
        // A fresh setup whose first choice is still pending has no committed source.
        if (prefs.getBoolean(FRESH_PENDING, false)) return false;
        // INITIALIZED is only one of four ways a source counts as committed, and all of them are
        // overridden by FRESH_PENDING above.
        return previouslyActivated || prefs.contains(P_ENABLED) || prefs.contains(PX_ENABLED)
                || prefs.getBoolean(INITIALIZED, false);
    }

    /**
     * With the default of 0, the first stored revision is 1.
     */
    private long nextRevision() { return prefs.getLong(REVISION, 0) + 1; }
}
