/*
 * Fetches a response body as text over HTTPS from two allowed hosts, following up to three
 * redirects by hand only while they stay on the same host, and caps the body size after gzip
 * decoding. Every address, including each redirect target, passes validate before use.
 */
package com.belrotra.currytv.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/** Bounded HTTPS-only metadata transport with manual, host-checked redirects. */
public final class HttpJson {
    private HttpJson() {
    }

    public static String get(String address, int maxBytes) throws IOException {
        // Default timeouts of 8 and 15 seconds, given in milliseconds.
        return get(address, maxBytes, 8000, 15000);
    }

    public static String get(String address, int maxBytes, int connectTimeout, int readTimeout) throws IOException {
        URL url;
        try {
            url = new URL(address);
        } catch (Exception invalid) {
            // Any parse error becomes one generic IOException.
            throw new IOException("Invalid metadata address");
        }
        // Four attempts allow three redirects; a fourth redirect response ends the loop with the
        // too-many error.
        for (int redirects = 0; redirects < 4; redirects++) {
            validate(url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                // Redirects are handled below so each target can be checked.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent", "CurryTVAndroid/1.0");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Metadata redirect unavailable");
                    URL next = new URL(url, location);
                    validate(next);
                    // Hosts are compared case-insensitively; a redirect to the other allowed host
                    // is still refused.
                    if (!next.getHost().equalsIgnoreCase(url.getHost())) throw new IOException("Metadata redirect rejected");
                    url = next;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("Metadata service unavailable (" + status + ")");
                // A declared length over the cap fails early; an unknown length of -1 passes and
                // is checked while reading.
                if (connection.getContentLengthLong() > maxBytes) throw new IOException("Metadata response too large");
                try (InputStream raw = connection.getInputStream();
                     InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                             ? new GZIPInputStream(raw) : raw) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Counts decompressed bytes. Example: with maxBytes 10000, reads of 8192
                        // then 2000 reach 10192 and fail before the second write.
                        if (output.size() + count > maxBytes) throw new IOException("Metadata response too large");
                        output.write(buffer, 0, count);
                    }
                    // Decoded as UTF-8 regardless of any declared charset.
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (IOException cause) {
                // Every IOException raised in the try, including the redirect, status and size
                // errors above, surfaces as this one message without its cause.
                throw new IOException("Metadata request failed");
            } finally {
                // Disconnects on every path, including before a redirect is followed.
                connection.disconnect();
            }
        }
        throw new IOException("Too many metadata redirects");
    }

    private static void validate(URL url) throws IOException {
        String host = url.getHost().toLowerCase(Locale.US);
        // Rejects non-HTTPS schemes, embedded user info, hosts other than the two allowed and any
        // explicit port but 443.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                || (!host.equals("catalog.example") && !host.equals("site.api.espn.com"))
                || (url.getPort() != -1 && url.getPort() != 443)) {
            throw new IOException("Metadata address rejected");
        }
    }
}
