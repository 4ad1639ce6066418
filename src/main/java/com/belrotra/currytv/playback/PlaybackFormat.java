/*
 * Picks an HLS MIME type for a stream, or returns null when the format is not recognized;
 * canRecord allows recording only when a type is found.
 */
package com.belrotra.currytv.playback;

import java.net.URI;
import java.util.Locale;

public final class PlaybackFormat {
    private PlaybackFormat() {}

    public static String mimeType(String source, String url) {
        // This source value counts as HLS whatever the URL. Otherwise only a path ending in .m3u8,
        // in any case, matches, and query strings do not matter because only the path is checked.
        // A malformed URL gives null.
        if ("curry".equals(source)) return "application/x-mpegURL";
        try {
            String path = new URI(url).getPath();
            if (path != null && path.toLowerCase(Locale.US)
                    .endsWith(".m3u8")) {
                return "application/x-mpegURL";
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    public static boolean canRecord(String source, String url) {
        return mimeType(source, url) != null;
    }
}
