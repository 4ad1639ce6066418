package com.belrotra.currytv.ui;

/**
 * Bounded, Android-agnostic model for a 2×2 multiview session.
 *
 * <p>Slot poles are stable. Deleting a pole never compacts the remaining
 * slots; the visible grid is derived from the active slots in pole order.</p>
 */
public final class MultiviewState {
    public static final int MAX_PANES = 4;

    private final boolean[] active = new boolean[MAX_PANES];
    private int count;
    private int focused;
    private int expanded = -1;
    private int audioLock = -1;
    private boolean muted;

    public MultiviewState() {
        reset();
    }

    public boolean active(int pole) { return pole >= 0 && pole < MAX_PANES && active[pole]; }
    public int count() { return count; }

    /** Returns the newly selected stable pole, or -1 when 2×2 is full. */
    public int add() {
        for (int pole = 0; pole < MAX_PANES; pole++) {
            if (!active[pole]) {
                active[pole] = true;
                count++;
                return pole;
            }
        }
        return -1;
    }

    public void remove(int pole) {
        // Removing an inactive pole or the last pane does nothing, so count never drops below 1
        // and focus always has an active pane to land on.
        if (!active(pole) || count == 1) return;
        int next = focused;
        if (focused == pole) {
            // Hand focus to the nearest remaining pane in the grid.
            int oldRank = rank(pole);
            int bestDistance = Integer.MAX_VALUE;
            for (int candidate = 0; candidate < MAX_PANES; candidate++) {
                if (!active[candidate] || candidate == pole) continue;
                int candidateRank = rank(candidate);
                int rowDelta = candidateRank / 2 - oldRank / 2;
                int columnDelta = candidateRank % 2 - oldRank % 2;
                // This is the squared grid distance. The strict < keeps the lower pole on a tie:
                // when rank 0 is removed, ranks 1 and 2 are both at distance 1, so rank 1 wins.
                int distance = rowDelta * rowDelta + columnDelta * columnDelta;
                if (distance < bestDistance) {
                    next = candidate;
                    bestDistance = distance;
                }
            }
        }
        // The slot is cleared only after the search, because rank() reads active[].
        active[pole] = false;
        count--;
        focused = next;
        if (audioLock == pole) audioLock = -1;
        if (expanded == pole) expanded = -1;
    }

    public void focus(int pole) { if (active(pole)) focused = pole; }
    public int focused() { return focused; }

    /** Spatially moves focus by the sign of dx/dy; returns the new pole. */
    public int move(int dx, int dy) {
        int rank = rank(focused);
        int row = rank / 2;
        int column = rank % 2;
        // A horizontal move stays in its row and only lands on a rank that exists.
        if (dx != 0) { int nextColumn = column + (dx > 0 ? 1 : -1); if (nextColumn >= 0 && nextColumn < 2 && row * 2 + nextColumn < count) rank = row * 2 + nextColumn; }
        else if (dy != 0) { int nextRow = row + (dy > 0 ? 1 : -1); if (nextRow >= 0 && nextRow <= (count - 1) / 2) rank = Math.min(nextRow * 2 + column, count - 1); }
        focused = slotAt(rank); return focused;
    }

    public void expand(int pole) { if (active(pole)) { focused = pole; expanded = pole; } }
    public void collapse() { expanded = -1; }
    public int expanded() { return expanded; }

    /** The one pane allowed to play audio; -1 when muted. */
    public int audible() {
        // Priority order is mute, then the expanded pane, then the lock, then focus.
        if (muted) return -1;
        if (expanded >= 0) return expanded;
        return audioLock >= 0 ? audioLock : focused;
    }

    /** Toggles an explicit lock; a second toggle returns to focus-follows-audio. */
    public boolean toggleAudioLock() {
        // Locking captures the expanded pane if there is one, otherwise the focused pane.
        audioLock = audioLock >= 0 ? -1 : (expanded >= 0 ? expanded : focused);
        return audioLocked();
    }

    public boolean audioLocked() { return audioLock >= 0; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean muted() { return muted; }

    public void reset() {
        for (int slot = 0; slot < MAX_PANES; slot++) active[slot] = slot == 0;
        // The muted flag survives reset.
        count = 1; focused = 0; expanded = -1; audioLock = -1;
    }

    private int rank(int pole) {
        int rank = 0;
        for (int slot = 0; slot < pole; slot++) if (active[slot]) rank++;
        return rank;
    }

    private int slotAt(int rank) {
        for (int slot = 0; slot < MAX_PANES; slot++) if (active[slot] && rank-- == 0) return slot;
        // This is reached only when no active slot has that rank, and it leaves focus unchanged.
        return focused;
    }
}
