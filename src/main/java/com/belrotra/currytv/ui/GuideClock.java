package com.belrotra.currytv.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Resolves the guide date and window start in the TV time zone. */
public final class GuideClock {
    public static final class Current {
        public final String date; // YYYYMMDD
        public final long windowStartMs;

        private Current(String date, long windowStartMs) {
            this.date = date;
            this.windowStartMs = windowStartMs;
        }
    }

    private GuideClock() {}

    /**
     * Returns today's date and a window start aligned within today, bounded by
     * the next midnight in the TV zone.
     */
    public static Current current(long nowMs, TimeZone tvZone) {
        Calendar day = Calendar.getInstance(tvZone);
        day.setTimeInMillis(nowMs);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long dayStart = day.getTimeInMillis();
        Calendar next = (Calendar) day.clone();
        // Adding a calendar day keeps the local midnight, so 23- or 25-hour DST days still end at
        // the next midnight, not at a fixed 24 hours.
        next.add(Calendar.DAY_OF_MONTH, 1);
        // Formats in the TV zone, not the device zone. Locale.US keeps the digits ASCII.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
        df.setTimeZone(tvZone);
        // For example, 14:47 aligns to 14:30.
        return new Current(df.format(nowMs),
                GuideWindowStart.resolve(dayStart, next.getTimeInMillis(), nowMs, tvZone));
    }
}
