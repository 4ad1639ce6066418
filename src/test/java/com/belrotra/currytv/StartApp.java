/*
 * Starts MainActivity under Robolectric against the stub servers, drives it with keys taken from a
 * system property, and reports what is on screen. Before the activity is built, it supplies what a
 * TV provides and Robolectric lacks: a device id, non-touch mode and a signer for the app's
 * package. Between steps, run() advances the main looper in real time and keeps key focus on the
 * top window, so press() delivers keys where a remote's would go. At the end, print() walks every
 * window's views and screenshot() draws all the windows into one PNG; the stub servers are stopped
 * in finally even if a step throws.
 */
package com.belrotra.currytv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrotra.currytv.recording.RecordingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StubServers;

/**
 * The README's start command: runs the app as Android runs it, with Robolectric as its host and
 * the stand-ins of stubs/ as its servers. Creates MainActivity, lets its startup finish, presses
 * the keys of -Dkeys (KeyEvent names without KEYCODE_, e.g. DPAD_DOWN,DPAD_CENTER) as a TV remote
 * does, then prints the texts on screen (the focused one marked ">") and writes
 * target/start-app.png. The normal test run leaves it out (pom).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The servers start before the activity so its first loads reach them, and the finally
        // block stops them whatever happens.
        StubServers.start();
        try {
            // Android gives every device an ANDROID_ID, Robolectric none; a TV starts out of touch mode.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "5a1c0de5e1ec7ed1");
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
            // Every app installed on a TV is signed; Robolectric's package manager gives it no signer.
            SigningInfo signing = new SigningInfo();
            shadowOf(signing).setSignatures(new Signature[] {new Signature("5a1c0de5")});
            // Sets the signer on the package info held by Robolectric's package manager, so later
            // lookups of the app's signing info return it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo("com.belrotra.currytv").signingInfo = signing;
            MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                    .create().start().resume().visible().get();
            // Four seconds of looper time let startup's worker threads post their results before
            // keys are pressed.
            run(4000);
            // A TV reports its storage, Robolectric's StatFs nothing: 32 GiB with 16 GiB free.
            RecordingManager recorder = App.get(activity, "recorder");
            ShadowStatFs.registerStats(recorder.storageVolume(), 1 << 23, 1 << 22, 1 << 22);
            // An unset or empty property yields one empty entry, which the blank check skips;
            // names are trimmed, so "DPAD_DOWN, DPAD_CENTER" also works.
            for (String key : System.getProperty("keys", "").split(",")) {
                if (key.trim().isEmpty()) continue;
                // keyCodeFromString gives KEYCODE_UNKNOWN for a name it does not know, so a
                // misspelt key sends an unknown key instead of failing.
                press(KeyEvent.keyCodeFromString("KEYCODE_" + key.trim()));
                run(1000);
            }
            // The windows come in stacking order, so any dialog follows the activity's window.
            List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
            for (View window : windows) print(window);
            // isFinishing shows when the activity has closed itself during startup or after a key.
            if (activity.isFinishing()) System.out.println("(MainActivity finished)");
            screenshot(windows, new File("target/start-app.png"));
        } finally {
            StubServers.stop();
        }
    }

    /**
     * Runs the main looper for about ms of real time, so worker threads can post their results,
     * and gives the top window the key focus, as the window manager does.
     */
    private static void run(long ms) throws InterruptedException {
        // The loop runs on wall-clock time rather than looper time so background threads really
        // run; each pass advances the looper 10 ms and sleeps 10 ms, so run(1000) makes at most
        // about 100 passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
            for (View window : windows) {
                // The last window in the list is the top one, and only it should have focus; for
                // example, a dialog over the activity takes focus from it.
                boolean top = window == windows.get(windows.size() - 1);
                // windowFocusChanged is called only when a window's focus is wrong, so no window
                // is told twice.
                if (window.hasWindowFocus() != top) window.getViewRootImpl().windowFocusChanged(top);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Down and up to the top window, through its input pipeline as the system delivers them. */
    private static void press(int code) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View top = windows.get(windows.size() - 1);
        // dispatchInputEvent sends the key through the view root's input stages, so focus moves
        // and key listeners act as they do on a device.
        top.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void print(View view) {
        // Skips hidden views and views with no on-screen area, together with all their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead of its text.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                // The "> " mark needs window focus as well, because each window keeps its own
                // focused view.
                System.out.println((view.isFocused() && view.hasWindowFocus() ? "> " : "  ") + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void screenshot(List<View> windows, File file) throws Exception {
        // The first window, the activity's, sets the bitmap size; the other windows are drawn over
        // it at their screen offsets, in stacking order.
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
