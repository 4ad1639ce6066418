/*
 * Checks a downloaded update APK against an UpdateRelease's metadata before it is used. verify
 * first compares the file's length and a streamed SHA-256 of its bytes with the release. It then
 * asks an IdentityReader for the installed app's identity and the archive's identity, and requires
 * the package name, version, minimum SDK and signer set to match. The Android reader builds each
 * Identity from PackageManager data, with signing certificates reduced to SHA-256 fingerprints.
 * The package-private constructor lets a test inject another reader and SDK level.
 */
package com.belrotra.currytv.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ApkVerifier {
    /**
     * Separates where identities come from, so verify can run against a fake reader as well as
     * PackageManager.
     */
    interface IdentityReader {
        Identity installed() throws IOException;
        Identity archive(File file) throws IOException;
    }

    static final class Identity {
        final String packageName;
        final long versionCode;
        final String versionName;
        final int minSdk;
        final Set<String> signers;

        Identity(String packageName, long versionCode, String versionName, int minSdk, Set<String> signers) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.minSdk = minSdk;
            // Copying into an unmodifiable set keeps later changes to the caller's set out of this
            // identity. Set equality also compares signers regardless of order.
            this.signers = Collections.unmodifiableSet(new HashSet<>(signers));
        }
    }

    private final IdentityReader reader;
    /**
     * The device SDK level, which an archive's minimum SDK must not exceed.
     */
    private final int sdk;

    public ApkVerifier(Context context) {
        this(new AndroidReader(context.getApplicationContext()), Build.VERSION.SDK_INT);
    }

    ApkVerifier(IdentityReader reader, int sdk) {
        this.reader = reader;
        this.sdk = sdk;
    }

    Identity installed() throws IOException { return reader.installed(); }

    public void verify(File apk, UpdateRelease release) throws IOException {
        try {
            // Rejects the file if it is not a regular file, if its length differs from the
            // expected size, or if it exceeds 128 MiB, before any bytes are hashed.
            if (!apk.isFile() || apk.length() != release.sizeBytes || apk.length() > 128L * 1024L * 1024L)
                throw new IOException("APK size mismatch");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Bytes are also counted while reading, so a file that grows after the length
                    // check fails instead of being hashed beyond the expected size.
                    if (total > release.sizeBytes) {
                        throw new IOException("APK size mismatch");
                    }
                    digest.update(buffer, 0, read);
                }
            }
            // The digest is rendered as lowercase hex and compared case-insensitively, so an
            // uppercase published hash still matches.
            if (total != release.sizeBytes || !hex(digest.digest()).equalsIgnoreCase(release.sha256)) {
                throw new IOException("APK hash mismatch");
            }
            Identity current = reader.installed();
            Identity archive = reader.archive(apk);
            // The archive's version code must equal the release's and may equal, but not fall
            // below, the installed one. The installed signer set must be non-empty and identical
            // to the archive's.
            if (current == null || archive == null || !release.packageName.equals(current.packageName)
                    || !release.packageName.equals(archive.packageName)
                    || archive.versionCode != release.versionCode
                    || archive.versionCode < current.versionCode
                    || !release.versionName.equals(archive.versionName)
                    || archive.minSdk != release.minSdk || archive.minSdk > sdk
                    || current.signers.isEmpty() || !current.signers.equals(archive.signers))
                throw new IOException("APK identity mismatch");
        } catch (Exception e) {
            // Every failure, including the specific messages above and runtime exceptions,
            // surfaces as this one generic IOException.
            throw new IOException("Downloaded app could not be verified");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 0xff maps the signed byte into 0..255, so -1 prints as "ff" rather than a
        // sign-extended value.
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    private static final class AndroidReader implements IdentityReader {
        private final Context context;
        AndroidReader(Context context) { this.context = context; }

        /**
         * From API 28, signers are read through signingInfo in identity. Older levels fill the
         * deprecated signatures array instead.
         */
        private int flags() { return Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; }

        @Override public Identity installed() throws IOException {
            try {
                return identity(context.getPackageManager().getPackageInfo(context.getPackageName(), flags()));
            } catch (Exception e) { throw new IOException("Installed app identity unavailable"); }
        }

        @Override public Identity archive(File file) throws IOException {
            try {
                return identity(context.getPackageManager().getPackageArchiveInfo(
                        file.getAbsolutePath(), flags()));
            } catch (Exception e) { throw new IOException("Archive identity unavailable"); }
        }

        @SuppressWarnings("deprecation")
        private Identity identity(PackageInfo info) throws Exception {
            if (info == null || info.applicationInfo == null) throw new IOException("Missing app identity");
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                if (info.signingInfo == null) throw new IOException("Missing current signers");
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signatures;
            }
            Set<String> signers = new HashSet<>();
            // Each signer is stored as the SHA-256 hex of its encoded certificate, and duplicate
            // certificates collapse into one set entry.
            if (signatures != null) for (Signature signature : signatures) {
                signers.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }
            if (signers.isEmpty()) throw new IOException("Missing app signers");
            // API 28 and later give the full long version code, while older levels only have the
            // int field.
            long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            return new Identity(info.packageName, version, info.versionName,
                    info.applicationInfo.minSdkVersion, signers);
        }
    }
}
