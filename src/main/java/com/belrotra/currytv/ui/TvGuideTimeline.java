package com.belrotra.currytv.ui;

/** Maps times to x positions on the TV Guide timeline. */
public final class TvGuideTimeline {
    private final long start;
    private final long end;
    private final int width;

    public TvGuideTimeline(long start, long end, int width) {
        // A non-empty window and positive width keep the division in position() well defined.
        if (end <= start || width <= 0) throw new IllegalArgumentException("Invalid guide window");
        this.start = start;
        this.end = end;
        this.width = width;
    }

    /** Returns a clamped zero-based x coordinate for an epoch-millisecond time. */
    public int position(long epochMillis) {
        long clamped = Math.max(start, Math.min(end, epochMillis));
        // Math is done in double to avoid long overflow. For a one-hour window 600 px wide, 30
        // minutes in maps to 300.
        return (int) Math.round((clamped - start) * (double) width / (end - start));
    }

    /** Returns -1 when the marker lies outside the timeline's half-open range. */
    public int marker(long epochMillis) {
        // The end is excluded, so a time equal to end gives -1 even though position(end) equals
        // width.
        return epochMillis >= start && epochMillis < end ? position(epochMillis) : -1;
    }

    /** Visible slice of a timed program, or null when it lies outside the timeline. */
    public Segment segment(long programStart, long programEnd) {
        // A program that only touches an edge is dropped. An overlapping one is clamped to the
        // window.
        if (programEnd <= programStart || programEnd <= start || programStart >= end) return null;
        return new Segment(position(programStart), position(programEnd));
    }

    /** A visible timeline segment in pixels. */
    public static final class Segment {
        public final int left;
        public final int right;

        private Segment(int left, int right) {
            this.left = left;
            this.right = right;
        }

        public int width() { return right - left; }
    }
}
