package com.belrotra.currytv.ui;

import java.util.Calendar;
import java.util.TimeZone;

/** Aligns the guide window start to a 30-minute cell. */
public final class GuideWindowStart {
    private GuideWindowStart() {}

    /** Clamps a time inside the resolved window to the containing 30-minute cell. */
    public static long resolve(long dayStartMs, long windowEndMs, long alignmentMs, TimeZone tvZone) {
        // Times outside [dayStart, windowEnd) fall back to the day start.
        if (alignmentMs < dayStartMs || alignmentMs >= windowEndMs) return dayStartMs;
        Calendar probe = Calendar.getInstance(tvZone);
        probe.setTimeInMillis(alignmentMs);
        // Uses TV-zone fields. For example, 14:47:12.500 gives 17 min 12.5 s, which aligns to
        // 14:30:00.000.
        long intoBlock = probe.get(Calendar.MINUTE) % 30 * 60_000L
                + probe.get(Calendar.SECOND) * 1_000L
                + probe.get(Calendar.MILLISECOND);
        return Math.max(dayStartMs, alignmentMs - intoBlock);
    }
}
