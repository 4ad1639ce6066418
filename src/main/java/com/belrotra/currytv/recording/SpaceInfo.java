package com.belrotra.currytv.recording;

// Space accounting for recordings: free space, safety reserve, reservations and estimates.
public final class SpaceInfo {
    /**
     * All values are byte counts except estimatedMinutes and eligibleCount.
     */
    public long totalBytes, freeBytes, reserveBytes, usableBytes, reservedBytes, estimatedBytes;
    public long eligibleBytes, estimatedMinutes;
    public int eligibleCount;
    public boolean enough;
    public String message = "";
}
