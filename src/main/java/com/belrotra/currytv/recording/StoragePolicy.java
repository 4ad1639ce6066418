/*
 * Static sizing math for recordings: a reserve held back from total storage, a padded byte
 * estimate, the minutes that fit in free space, a reclaim-eligibility rule and a byte formatter.
 * Both estimate and safeMinutes assume 125% of the nominal bitrate plus 64 MiB of container
 * overhead, and a bitrate of zero or less is replaced by 8 Mbit/s.
 */
package com.belrotra.currytv.recording;

import java.math.BigInteger;
import java.util.Locale;

// Pure storage math. BigInteger arithmetic saturates at Long.MAX_VALUE instead of overflowing.
public final class StoragePolicy {
    public static final long MINIMUM_RESERVE_BYTES = 1024L * 1024 * 1024;
    public static final long RECLAIM_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    public static final long CONTAINER_OVERHEAD_BYTES = 64L * 1024 * 1024;
    public static final long DEFAULT_BITRATE_BITS_SEC = 8_000_000L;

    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger EIGHT = BigInteger.valueOf(8);
    private static final BigInteger FIVE = BigInteger.valueOf(5);
    private static final BigInteger ESTIMATE_DIVISOR = BigInteger.valueOf(1000L * 32);
    private static final BigInteger MINUTE_DIVISOR = BigInteger.valueOf(75L);

    private StoragePolicy() {}

    public static long reserve(long totalBytes) {
        if (totalBytes <= 0) return MINIMUM_RESERVE_BYTES;
        // Ten percent of total, rounded up, but at least 1 GiB. For example, 5,368,709,120 total
        // gives 536,870,912, so the result is the 1 GiB floor.
        return Math.max(MINIMUM_RESERVE_BYTES, totalBytes / 10 + (totalBytes % 10 == 0 ? 0 : 1));
    }

    public static long estimate(long durationMs, long bitrateBps) {
        if (durationMs <= 0) return 0;
        // bytes = duration_ms * bit_rate * 5 / 32000, i.e. 125% of the nominal size, rounded up.
        BigInteger bytes = BigInteger.valueOf(durationMs)
                .multiply(BigInteger.valueOf(normalizeBitrate(bitrateBps)))
                .multiply(FIVE);
        // Ceiling division by adding divisor−1 first. One hour at 8 Mbit/s: 3,600,000 × 8,000,000
        // × 5 / 32,000 = 4,500,000,000, plus overhead gives 4,567,108,864.
        bytes = bytes.add(ESTIMATE_DIVISOR.subtract(BigInteger.ONE)).divide(ESTIMATE_DIVISOR);
        return saturate(bytes.add(BigInteger.valueOf(CONTAINER_OVERHEAD_BYTES)));
    }

    public static long safeMinutes(long freeBytes, long reserveBytes, long bitrateBps) {
        if (freeBytes <= 0) return 0;
        // A negative reserve counts as zero.
        long safeBytes = freeBytes - Math.max(0, reserveBytes);
        if (safeBytes <= CONTAINER_OVERHEAD_BYTES) return 0;
        BigInteger usableAfterOverhead = BigInteger.valueOf(safeBytes - CONTAINER_OVERHEAD_BYTES);
        // minutes = floor(usable_bytes * 8 / (bit_rate * 75)), i.e. at 125% of the nominal rate.
        BigInteger minuteBytes = BigInteger.valueOf(normalizeBitrate(bitrateBps)).multiply(MINUTE_DIVISOR);
        // This is the inverse of estimate: 4,500,000,000 usable bytes at 8 Mbit/s gives
        // 36,000,000,000 / 600,000,000 = 60 minutes.
        return saturate(usableAfterOverhead.multiply(EIGHT).divide(minuteBytes));
    }

    public static boolean eligible(String status, boolean protectedRecording, boolean playing,
                                   boolean danger, long endMs, long now) {
        // Protected or playing recordings are never eligible, and the status must be
        // terminal.
        if (protectedRecording || playing || !terminal(status)) return false;
        if (danger) return true;
        // Non-danger recordings qualify only 7 days after their end. An endMs of 0 or less never
        // qualifies.
        return endMs > 0 && now >= endMs && now - endMs >= RECLAIM_AGE_MS;
    }

    public static String formatBytes(long bytes) {
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        String[] units = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
        double value = bytes;
        int unit = 0;
        // Division stops at EiB, the largest unit; Long.MAX_VALUE prints as 8.0 EiB.
        while (value >= 1024.0 && unit < units.length - 1) { value /= 1024.0; unit++; }
        // Locale.US keeps the decimal separator a dot on every device.
        return String.format(java.util.Locale.US, "%.1f %s", value, units[unit]);
    }

    private static long saturate(BigInteger value) {
        return value.compareTo(LONG_MAX) >= 0 ? Long.MAX_VALUE : value.longValue();
    }

    private static long normalizeBitrate(long bitrateBps) {
        return bitrateBps <= 0 ? DEFAULT_BITRATE_BITS_SEC : bitrateBps;
    }

    private static boolean terminal(String status) {
        if (status == null) return false;
        // Surrounding spaces and case are ignored, so " Completed " counts as terminal.
        String value = status.trim().toLowerCase(java.util.Locale.ROOT);
        return value.equals("complete") || value.equals("completed") || value.equals("partial")
                || value.equals("interrupted") || value.equals("failed");
    }
}
