/*
 * Implements the install gateway that UpdateController uses: allowed reports whether this app may
 * install packages, settings opens the screen where the user grants that, and launch hands an APK
 * file to the system installer through a FileProvider content URI. Each call goes through the one
 * Activity given at construction. A failure to start a screen or build the URI is turned into an
 * IOException, so callers handle a single exception type.
 */
package com.belrotra.currytv.updates;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/** Hands a verified APK to Android's package installer. */
public final class UpdateInstaller implements UpdateController.InstallGateway {
    /** The FileProvider that AndroidManifest.xml declares for res/xml/update_file_paths.xml. */
    private static final String AUTHORITY = "com.belrotra.currytv.updates";

    private final Activity activity;

    public UpdateInstaller(Activity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    @Override public boolean allowed() {
        // From API 26 the app needs its own install permission; before, the device-wide
        // unknown-sources setting decides.
        if (Build.VERSION.SDK_INT >= 26) return activity.getPackageManager().canRequestPackageInstalls();
        // Before API 26 the secure setting is read with 0 as the default, so a device where the
        // setting is absent counts as not allowed.
        return Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    @Override public void settings() throws IOException {
        try {
            // From API 26 the package: URI opens this app's own entry in the unknown-sources list;
            // older devices get the general security screen.
            activity.startActivity(Build.VERSION.SDK_INT >= 26
                    ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))
                    : new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (RuntimeException noScreen) {
            throw new IOException("Install settings unavailable");
        }
    }

    @Override public void launch(File apk) throws IOException {
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, which the RuntimeException catch below turns into an IOException.
            Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, apk);
            // The read grant lets the installer open the content URI, which it has no other right
            // to read.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException failed) {
            // No installer, or a file outside the provider's folder.
            throw new IOException("Android installer unavailable");
        }
    }
}
