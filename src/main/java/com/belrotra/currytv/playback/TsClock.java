/*
 * Extends 33-bit wrapping timestamps into one continuous count; after reset the next reading
 * becomes the new base.
 */
package com.belrotra.currytv.playback;

final class TsClock {
    private long previous = Long.MIN_VALUE;
    private long unwrapped;

    long unwrap(long value) {
        long base = value & 0x1FFFFFFFFL;
        if (previous == Long.MIN_VALUE) {
            unwrapped = base;
        } else {
            long delta = base - previous;
            // A step larger than half the 33-bit range counts as a wrap, so a reading of 2^33-10
            // followed by 5 adds 15.
            if (delta > 1L << 32) delta -= 1L << 33;
            else if (delta < -(1L << 32)) delta += 1L << 33;
            unwrapped += delta;
        }
        previous = base;
        return unwrapped;
    }

    void reset() { previous = Long.MIN_VALUE; }
}
