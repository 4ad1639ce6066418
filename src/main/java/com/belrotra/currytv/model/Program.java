/*
 * Immutable guide entry for one channel, covering the half-open interval from startMs to endMs.
 * The constructor rejects intervals that do not end after they start, uses a placeholder when the
 * title is missing or blank, trims text, and folds any unrecognized newState into UNKNOWN.
 */
package com.belrotra.currytv.model;

public final class Program {
    public static final int UNKNOWN = 0;
    public static final int NEW = 1;
    public static final int REPEAT = 2;

    public final int channelId;
    public final String title;
    public final String description;
    public final long startMs;
    public final long endMs;

    public final String episodeId;
    public final int newState;

    public Program(int channelId, String title, String description,
                   long startMs, long endMs) {
        this(channelId, title, description, startMs, endMs, "",
                UNKNOWN);
    }

    public Program(int channelId, String title, String description,
                   long startMs, long endMs, String episodeId,
                   int newState) {
        this.episodeId = episodeId == null
                ? "" : episodeId.trim();
        // Any value other than NEW or REPEAT, such as 7 or -1, is stored as UNKNOWN.
        this.newState = newState == NEW || newState == REPEAT
                ? newState : UNKNOWN;
        // A zero-length program, where endMs equals startMs, is rejected as well.
        if (endMs <= startMs) throw new IllegalArgumentException("Program must end after it starts");
        this.channelId = channelId;
        this.title = title == null || title.trim().isEmpty() ? "Untitled program" : title.trim();
        this.description = description == null ? "" : description.trim();
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public boolean isCurrent(long now) {
        // The end is exclusive: for a program from 1000 to 2000, now 2000 is no longer current.
        return startMs <= now && now < endMs;
    }
}
