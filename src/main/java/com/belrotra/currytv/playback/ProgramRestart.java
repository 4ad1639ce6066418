/*
 * Works out how far into a live program playback can restart, or returns -1 when it cannot.
 */
package com.belrotra.currytv.playback;

final class ProgramRestart {
    private ProgramRestart() {}

    static long position(boolean live, boolean restartable, long programStart,
                         long retention, long now) {
        if (!live || !restartable || programStart < 0 || retention <= 0
                || now < programStart || now - programStart >= retention) {
            return -1L;
        }
        // E.g. start 1000, now 4000 and retention 10000 give 3000; once now reaches 11000 the
        // result is -1.
        return now - programStart;
    }
}
