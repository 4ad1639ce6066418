package com.belrotra.currytv.ui;

/**
 * Keeps the player's controls up while the picture is not ready: hiding is refused, a hidden
 * overlay is shown and a shown one held. The first update that sees the picture ready arms the
 * hide timer; later ready updates change nothing.
 */
public final class PlayerOverlayPolicy {
    public enum Change { SHOW, HOLD, ARM, NONE }

    private boolean ready;

    /** True only while the last update() saw the picture ready. */
    public boolean canHide() { return ready; }

    public Change update(boolean playing, boolean userActive, boolean visible, boolean locked) {
        boolean wasReady = ready;
        ready = playing;
        if (!playing) return visible ? Change.HOLD : Change.SHOW;
        return wasReady ? Change.NONE : Change.ARM;
    }
}
