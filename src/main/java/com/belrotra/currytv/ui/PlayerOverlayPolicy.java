package com.belrotra.currytv.ui;

public final class PlayerOverlayPolicy {
    public enum Change { SHOW, HOLD, ARM, NONE }

    /**
     * Hiding is always allowed, and update() always answers NONE whatever its inputs.
     */
    public boolean canHide() { return true; }
    public Change update(boolean playing, boolean userActive, boolean visible, boolean locked) { return Change.NONE; }
}
