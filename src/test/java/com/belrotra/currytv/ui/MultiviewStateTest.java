/*
 * Checks MultiviewState's grid moves and the order in which audio is given to a pane: mute
 * silences every pane, then a full-screen pane wins, then a locked pane, then the focused pane.
 */
package com.belrotra.currytv.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultiviewStateTest {
    @Test
    public void movesInTheGridAndGivesAudioToMuteThenFullScreenThenLockThenSelection() {
        MultiviewState state = new MultiviewState();
        // add returns the new pane's index; the state starts with one pane (0), so the first add
        // gives 1.
        assertEquals(1, state.add());
        assertEquals(2, state.add());
        // Three panes: 0 and 1 on top, 2 below the first.
        state.focus(1);
        // The first move goes from pane 1 to pane 2, and the second finds no pane in its direction
        // from 2 and stays there.
        assertEquals(2, state.move(0, 1));
        assertEquals(2, state.move(1, 0));
        assertEquals(2, state.audible());
        state.toggleAudioLock();
        state.focus(0);
        // Focus moves to 0, but the audio lock keeps sound on pane 2.
        assertEquals(2, state.audible());
        state.expand(1);
        assertEquals(1, state.audible());
        state.setMuted(true);
        assertEquals(-1, state.audible());
        state.setMuted(false);
        // Removing the full-screen, selected pane ends full screen and selects its nearest pane.
        state.remove(1);
        assertEquals(0, state.focused());
        assertEquals(-1, state.expanded());
        assertEquals(2, state.audible());
        // Removing the locked pane frees audio; the last pane stays.
        state.remove(2);
        assertEquals(0, state.audible());
        // The only remaining pane cannot be removed, so the count stays at 1.
        state.remove(0);
        assertEquals(1, state.count());
    }
}
