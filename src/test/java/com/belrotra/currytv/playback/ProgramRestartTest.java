/*
 * Checks ProgramRestart.position, which gives a programme's offset into the seekable live window,
 * or -1 when it cannot be restarted.
 */
package com.belrotra.currytv.playback;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgramRestartTest {
    @Test
    public void restartsOnlyAProgramThatBeganInsideTheSeekableLiveWindow() {
        // As PlaybackEngine asks: the window's start and length, then the program's start.
        long windowStart = 1_000_000L, window = 60_000L;
        // A programme starting 20,000 ms after the window start gives position 20,000.
        assertEquals(20_000L, ProgramRestart.position(true, true, windowStart, window, windowStart + 20_000L));
        assertEquals(0L, ProgramRestart.position(true, true, windowStart, window, windowStart));
        // One ms before the start is out, and so is exactly start plus length, so the window
        // covers start up to but not including its end.
        assertEquals(-1L, ProgramRestart.position(true, true, windowStart, window, windowStart - 1));
        assertEquals(-1L, ProgramRestart.position(true, true, windowStart, window, windowStart + window));
        // If either leading flag is false the result is -1 even for a start inside the window.
        assertEquals(-1L, ProgramRestart.position(true, false, windowStart, window, windowStart + 20_000L));
        assertEquals(-1L, ProgramRestart.position(false, true, windowStart, window, windowStart + 20_000L));
        // A window without broadcast times has no start to measure from.
        assertEquals(-1L, ProgramRestart.position(true, true, Long.MIN_VALUE + 1, window, windowStart));
    }
}
