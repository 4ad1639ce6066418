/*
 * Builds the details text for an item: year, duration, extension and genre joined by " · " on one
 * line, then rating, plot and cast each on their own line, skipping empty values.
 */
package com.belrotra.currytv.vod;

import java.util.Locale;

/** Formats library item details for display. */
public final class VodMetadata {
    private VodMetadata() {}

    public static String details(VodItem item) {
        StringBuilder builder = new StringBuilder();
        fact(builder, item.year);
        // Counts whole minutes only: 5400 seconds shows "90 min", and under 60 seconds shows "0
        // min".
        if (item.durationSeconds > 0) fact(builder, (item.durationSeconds / 60) + " min");
        fact(builder, item.extension.toUpperCase(Locale.ROOT));
        fact(builder, item.genre);
        line(builder, item.rating.isEmpty() ? "" : "Rating: " + item.rating);
        line(builder, item.plot);
        line(builder, item.cast.isEmpty() ? "" : "Cast: " + item.cast);
        // The fallback is shown when every field was empty.
        return builder.length() == 0 ? "Details are limited for this title."
                : builder.toString();
    }

    private static void fact(StringBuilder builder, String value) {
        if (value.isEmpty()) return;
        if (builder.length() > 0) builder.append(" · ");
        builder.append(value);
    }

    private static void line(StringBuilder builder, String value) {
        if (value.isEmpty()) return;
        if (builder.length() > 0) builder.append('\n');
        builder.append(value);
    }
}
