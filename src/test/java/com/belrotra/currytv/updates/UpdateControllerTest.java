/*
 * Runs UpdateController against the stub update host. UpdateServer.publish serves a release; start
 * builds a controller whose Host records every dialog and availability report; click and dialog
 * press buttons on the dialogs it shows. The controller works on another thread, so await keeps
 * idling Robolectric's main looper and polling until a condition gives a non-null value. setUp
 * gives the shadow package manager the installed and downloaded identities, both with
 * minSdkVersion 23 and the same signature, and tearDown closes every controller made and resets
 * the update host.
 */
package com.belrotra.currytv.updates;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.StubServers;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {
    private static final String PACKAGE = "com.belrotra.currytv";
    /**
     * These are the bytes the catalog entry is published with;
     * refusesADownloadWhoseHashOrSizeDiffers changes the served file after publishing to make the
     * two disagree.
     */
    private static final byte[] APK = "small test apk".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every dialog the Host was asked to show, in order; dialog() only looks at the last one.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Each availability report in the order the controller made them, read by await conditions.
     */
    private final List<Boolean> availability = new ArrayList<>();
    /**
     * Each controller made by start, so that tearDown can close them all.
     */
    private final List<UpdateController> controllers = new ArrayList<>();
    private Activity activity;
    private File apk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        apk = folder.newFile("curry-tv.apk");
        Files.write(apk.toPath(), APK);
        // What Android reads from the installed app (1.0) and from the downloaded APK (2.0), both
        // signed by one key. Robolectric cannot parse a signed APK on this JVM, so its package
        // manager is told the archive's identity for the path the download is saved at.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        identity(packages.getInternalMutablePackageInfo(PACKAGE), 1, "1.0");
        // The archive identity is keyed by the download's path in the cache, so the download must
        // be saved at exactly updates/curry-tv-2.apk for the 2.0 identity to be found.
        packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/curry-tv-2.apk").getAbsolutePath(),
                identity(new PackageInfo(), 2, "2.0"));
        // Allows install requests, so the flow goes as far as starting the installer.
        packages.setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        for (UpdateController controller : controllers) controller.close();
        StubServers.reset(UpdateServer.HOST);
    }

    @Test
    public void offersDownloadsVerifiesAndInstallsANewerRelease() throws Exception {
        UpdateServer.publish(PACKAGE, 2, "2.0", 23, apk);
        start();
        // The first dialog offers the release and the second, shown after the download, offers the
        // install.
        click(BUTTON_POSITIVE, "Update now");
        click(BUTTON_POSITIVE, "Install");

        Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI for the cached download rather than a file path, and it
        // may read it only through the read-permission flag checked next.
        assertEquals(Uri.parse("content://com.belrotra.currytv.updates/updates/curry-tv-2.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void refusesADownloadWhoseHashOrSizeDiffers() throws Exception {
        UpdateServer.publish(PACKAGE, 2, "2.0", 23, apk);
        start();
        // "small test APK" has the same 14 bytes as the published file but different content, so
        // this download differs only in its hash.
        Files.write(apk.toPath(), "small test APK".getBytes(StandardCharsets.UTF_8));
        click(BUTTON_POSITIVE, "Update now");
        dialog("Retry");
        // "small test apk!" is 15 bytes, so the second retry differs in size.
        Files.write(apk.toPath(), "small test apk!".getBytes(StandardCharsets.UTF_8));
        click(BUTTON_POSITIVE, "Retry");

        // After a rejected download, its file is deleted and no installer is started.
        assertTrue(shadowOf(dialog("Retry")).getMessage().toString().contains("Download failed"));
        assertFalse(new File(activity.getCacheDir(), "updates/curry-tv-2.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The same release downloads once the served file matches the catalog again.
        Files.write(apk.toPath(), APK);
        click(BUTTON_POSITIVE, "Retry");
        dialog("Install");
    }

    @Test
    public void laterSnoozesThatVersionOnly() throws Exception {
        UpdateServer.publish(PACKAGE, 2, "2.0", 23, apk);
        start();
        // The negative button on the offer dialog snoozes the offer, and the controller is then
        // closed.
        click(BUTTON_NEGATIVE, "Update now");
        controllers.get(0).close();

        start();
        // A false report would stop await, so it is mapped to null; this waits until the second
        // controller has made its report.
        await(() -> availability.size() == 2 ? true : null);
        // The second controller shows no new dialog, so the snoozed 2.0 is not offered again.
        assertEquals(1, dialogs.size());

        UpdateServer.publish(PACKAGE, 3, "3.0", 23, apk);
        start();
        // A higher version is offered even though 2.0 was snoozed.
        assertTrue(shadowOf(dialog("Update now")).getMessage().toString().contains("Curry TV 3.0 is available."));
    }

    @Test
    public void offersNothingWithoutANewerRelease() throws Exception {
        UpdateServer.publish(PACKAGE, 1, "1.0", 23, apk);
        start();
        // await treats only null as not ready, so a first report of false is returned and checked.
        assertFalse(await(() -> availability.isEmpty() ? null : availability.get(0)));
        assertTrue(dialogs.isEmpty());
    }

    /**
     * Fills in the package name, version, minSdkVersion 23 and a single fixed signature. A new
     * PackageInfo has no ApplicationInfo, so one is made. The info is returned so that it can be
     * passed straight to setPackageArchiveInfo.
     */
    private static PackageInfo identity(PackageInfo info, long versionCode, String versionName) {
        info.packageName = PACKAGE;
        info.setLongVersionCode(versionCode);
        info.versionName = versionName;
        if (info.applicationInfo == null) info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 23;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("0123456789abcdef")});
        return info;
    }

    /** An UpdateController made as MainActivity makes it, told that the activity is in front. */
    private void start() {
        // The Host allows prompts and reports no playback or recording, and it records each dialog
        // before showing it so that dialog() can find it.
        UpdateController controller = new UpdateController(activity, new UpdateController.Host() {
            @Override public boolean canShowUpdatePrompt() { return true; }
            @Override public boolean isPlaybackVisible() { return false; }
            @Override public boolean isRecordingActive() { return false; }
            @Override public void showUpdateDialog(AlertDialog dialog) { dialogs.add(dialog); dialog.show(); }
            @Override public void showNonModalUpdateNotice(String text) {}
            @Override public void onUpdateAvailabilityChanged(boolean available) { availability.add(available); }
        });
        controllers.add(controller);
        // onForeground is what starts the update check in this test.
        controller.onForeground();
    }

    private void click(int button, String positive) throws InterruptedException {
        // The target dialog is found by its positive button's text; idling afterwards runs the
        // work the click posted to the main looper.
        dialog(positive).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing update dialog once its positive button reads positive. */
    private AlertDialog dialog(String positive) throws InterruptedException {
        return await(() -> {
            // Only the newest dialog counts, and only once it is showing with the expected
            // positive text, so waiting for new text also waits for the controller to replace or
            // change the dialog.
            AlertDialog last = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
            return last != null && last.isShowing()
                    && positive.contentEquals(last.getButton(BUTTON_POSITIVE).getText()) ? last : null;
        });
    }

    /** Runs the main looper while the update thread works, until condition gives a value. */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        // At most 1000 polls with a 10 ms sleep between them, so about ten seconds pass before
        // "Timed out".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }
}
