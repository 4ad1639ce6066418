/*
 * Builds a playback value only after the address and expiry pass a fixed set of checks, so every
 * constructed instance carries a URI that met them.
 */
package com.belrotra.currytv.vod;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class VodPlayback {
    public final VodItem item;
    public final URI uri;
    public final long expiresAtSeconds;

    public VodPlayback(VodItem item, String value, long expiresAtSeconds) throws IOException {
        // A null address becomes empty, which parses but then fails the scheme check below.
        String address = value == null ? "" : value;
        URI uri;
        try {
            uri = new URI(address);
        } catch (URISyntaxException exception) {
            throw new IOException("Invalid native playback address");
        }
        String query = uri.getRawQuery();
        // Rejects a missing or series item, any scheme but https, a host or raw path other than
        // the fixed ones, a port other than the default or 443, user info, a fragment, and any
        // query that is not exactly one parameter of 16 to 4096 letters, digits, underscores or
        // hyphens; expiry must be later than the current epoch second, so a value equal to now
        // fails.
        if (item == null
                || "series".equals(item.type)
                || !"https".equals(uri.getScheme())
                || !"streaming.example".equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null
                || !"/tv/curry-vod.php".equals(uri.getRawPath())
                || query == null
                || !query.matches("ticket=[A-Za-z0-9_-]{16,4096}")
                || expiresAtSeconds <= System.currentTimeMillis() / 1000L) {
            throw new IOException("Invalid native playback ticket");
        }
        this.item = item;
        this.uri = uri;
        this.expiresAtSeconds = expiresAtSeconds;
    }
}
