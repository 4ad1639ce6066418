/*
 * Fetches the catalog into memory under a 64 KiB cap and selects the package's newest release. It
 * also downloads a release's APK into the updates cache folder, with a size cap, cancellation and
 * progress reports, and checks an already downloaded file through ApkVerifier. Every request goes
 * through open, which allows only https, follows no redirects and requires status 200. The file
 * name depends only on versionCode, so ready and download use the same path for a release.
 * download deletes that file on any IOException, so a file it leaves behind has passed verify.
 */
package com.belrotra.currytv.updates;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads the update catalog and downloads the APK of a release, over HTTPS only. */
public final class UpdateRepository {
    /** The release catalog, beside the app's download information on the help site. */
    private static final String CATALOG = "https://app-help.example/tv/curry-app.json";
    /**
     * 64 * 1024 = 65,536 bytes.
     */
    private static final int MAX_CATALOG_BYTES = 64 * 1024;

    /** One download's stop request. */
    public static final class Cancellation {
        /**
         * Volatile, so a cancel called on another thread is seen by the download loop.
         */
        volatile boolean canceled;

        public void cancel() { canceled = true; }
    }

    /** Bytes received so far of total, which is above 0. */
    public interface Progress {
        void onProgress(long done, long total);
    }

    private final File directory;
    private final ApkVerifier verifier;

    public UpdateRepository(Context context, ApkVerifier verifier) {
        // The folder that res/xml/update_file_paths.xml exposes to the installer.
        directory = new File(context.getCacheDir(), "updates");
        this.verifier = verifier;
    }

    public UpdateRelease fetch(String packageName) throws IOException {
        HttpURLConnection connection = open(CATALOG);
        try (InputStream input = connection.getInputStream()) {
            // An unknown length reports -1 and passes here; the limit is then enforced while
            // reading.
            if (connection.getContentLengthLong() > MAX_CATALOG_BYTES) throw new IOException("Update catalog too large");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Example: with 65,000 bytes held, a read of 8,192 gives 73,192 > 65,536, so the
                // read stops before those bytes are written.
                if (output.size() + count > MAX_CATALOG_BYTES) throw new IOException("Update catalog too large");
                output.write(buffer, 0, count);
            }
            // The text is decoded as UTF-8 only after the whole body has been read.
            return UpdateRelease.select(new String(output.toByteArray(), StandardCharsets.UTF_8), packageName);
        } finally {
            // Runs after select too, so the connection is released even when parsing throws.
            connection.disconnect();
        }
    }

    /** The downloaded APK of exactly this release, verified now, or null. */
    public File ready(UpdateRelease release) {
        File apk = file(release);
        try {
            // Verification runs on every call, so a file that changed after download gives null
            // rather than a stale answer.
            verifier.verify(apk, release);
            return apk;
        } catch (IOException notReady) {
            return null;
        }
    }

    public File download(UpdateRelease release, Cancellation cancellation, Progress progress) throws IOException {
        File apk = file(release);
        HttpURLConnection connection = null;
        try {
            // The folder is created on first use; a failure to create it goes through the
            // delete-and-rethrow path below.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update folder unavailable");
            connection = open(release.url);
            // Never more bytes than the release declares.
            if (connection.getContentLengthLong() > release.sizeBytes) throw new IOException("Update too large");
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[16384];
                long done = 0L;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Cancellation is checked after each read returns, so it takes effect at the
                    // next chunk, not during a blocked read.
                    if (cancellation.canceled) throw new IOException("Download canceled");
                    done += count;
                    // Example: with sizeBytes 1,000,000, a chunk that takes done to 1,010,000
                    // throws before it is written.
                    if (done > release.sizeBytes) throw new IOException("Update too large");
                    output.write(buffer, 0, count);
                    progress.onProgress(done, release.sizeBytes);
                }
            }
            // Runs after try-with-resources has closed the output, so the whole file is on disk
            // when checked.
            verifier.verify(apk, release);
            return apk;
        } catch (IOException failed) {
            // A partial, canceled or unverified file is not kept.
            apk.delete();
            throw failed;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private File file(UpdateRelease release) {
        // For example, versionCode 42 gives curry-tv-42.apk.
        return new File(directory, "curry-tv-" + release.versionCode + ".apk");
    }

    private static HttpURLConnection open(String address) throws IOException {
        URL url = new URL(address);
        // new URL throws MalformedURLException, itself an IOException, for an unparsable address;
        // other schemes are rejected before any connection is opened.
        if (!"https".equals(url.getProtocol())) throw new IOException("Update address rejected");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Waits at most 8 s to connect and 15 s for each read.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx reply fails as a non-200 status.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "CurryTVAndroid/1.0");
        try {
            // getResponseCode sends the request. On failure the connection is closed here, because
            // the caller never receives it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update service unavailable");
            return connection;
        } catch (IOException failed) {
            connection.disconnect();
            throw failed;
        }
    }
}
