/*
 * Test helper that drives MainActivity under Robolectric. start brings up the stub servers and the
 * activity, while idle and waitFor advance the main looper in virtual time and sleep briefly in
 * real time so worker threads progress. The screen, click and type helpers walk visible views,
 * looking in shown dialogs before the page. get, set and call reach private members by reflection,
 * so renaming a field or method in MainActivity breaks tests at run time with an AssertionError,
 * not at compile time. The helpers keep no state of their own beyond Robolectric's shadows.
 */
package com.belrotra.currytv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubs.StubServers;

/** Drives MainActivity in tests the way Android and a TV remote do. */
final class App {
    private App() {
    }

    /** Starts the stand-ins, then creates, starts, resumes and shows MainActivity until startup ends. */
    static MainActivity start() throws Exception {
        // The stub servers start before the activity exists, so requests made during startup reach
        // them.
        StubServers.start();
        // Android gives every device an ANDROID_ID, Robolectric none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1c0de5e1ec7ed1");
        // A resumed, visible activity on a TV also holds the window focus, which setup() doesn't give.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Waits until the private "ready" field is true, for up to 20 s of real time. The boolean
        // result is ignored, so a startup that never finishes returns after the timeout instead of
        // failing here.
        waitFor(() -> (boolean) get(activity, "ready"), 20_000);
        // Extra idling lets work posted at the end of startup run before the test continues.
        idle(300);
        return activity;
    }

    /** Sets what a verified Help activation sets, then goes on as the activation check does. */
    static void activate(MainActivity activity) throws Exception {
        // The Long argument is unboxed by reflection to match a long parameter.
        call(activity, "armEntitlementDeadline", 3_600_000L);
        set(activity, "active", true);
        set(activity, "lastEntitlementCheck", System.currentTimeMillis());
        set(activity, "localOnly", false);
        set(activity, "activationScreenVisible", false);
        call(activity, "render");
        call(activity, "refreshMetadata", false);
        idle(300);
    }

    /**
     * Gives the player what a TV gives it, so pictures render: H.264 and AAC decoders (passing
     * data through) and a surface. Callers undo it after the test: ShadowMediaCodec.clearCodecs()
     * and MediaCodecUtil.clearDecoderInfoCache().
     */
    static void display(MainActivity activity) {
        // Only the video decoder gets a color format. In decoder, that choice decides whether
        // input is copied to output or only consumed.
        decoder("video/avc", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        decoder("audio/mp4a-latm");
        // Clears cached decoder lookups, so ExoPlayer sees the codecs just registered rather than
        // an earlier empty result.
        MediaCodecUtil.clearDecoderInfoCache();
        ExoPlayer player = get(get(activity, "engine"), "player");
        // A surface over a SurfaceTexture with texture name 0 gives the video renderer an output
        // target.
        player.setVideoSurface(new Surface(new SurfaceTexture(0)));
    }

    private static void decoder(String mime, int... colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (colorFormats.length > 0) capabilities.setColorFormats(colorFormats);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test." + mime)
                .setCapabilities(capabilities.build()).build());
        // For video the codec copies each input buffer to output so frames come out; for audio it
        // marks the input consumed by moving its position to the limit and outputs nothing.
        ShadowMediaCodec.addDecoder("test." + mime, new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                (in, out) -> { if (colorFormats.length > 0) out.put(in); else in.position(in.limit()); }));
    }

    /** Runs the main looper and the app's worker threads for about ms milliseconds. */
    static void idle(long ms) throws InterruptedException {
        // The deadline is on the wall clock, while idleFor advances the looper's virtual clock by
        // 10 ms per step. Each step sleeps at least 2 ms, so idle(300) takes at most about 150
        // steps, or up to 1,500 ms of virtual time. The do-while runs at least one step even for
        // 0.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        } while (System.currentTimeMillis() < end);
    }

    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any idling, so a condition already met returns true at
        // once. Past the deadline the result is false without one more idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(20);
        }
        return true;
    }

    static boolean waitForText(MainActivity activity, String text, long ms) throws InterruptedException {
        // The screen text is rebuilt on every poll; contains also matches text inside a longer
        // item.
        return waitFor(() -> screen(activity).contains(text), ms);
    }

    /** The texts on screen, the page and then each open dialog, as [text] items. */
    static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        // Page texts come first and dialog texts after them, in tree order.
        texts(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that were dismissed later, so isShowing filters
            // those out.
            if (dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is a TextView, so typed field contents appear too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Clicks the shown view whose text starts with text: open dialogs first, then the page. */
    static void click(MainActivity activity, String text) throws InterruptedException {
        View view = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The first showing dialog that has a match wins; once view is set, later dialogs are
            // not searched.
            if (dialog.isShowing() && view == null) view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on screen: " + screen(activity));
        // A text inside a list row clicks its row.
        View row = view;
        while (row.getParent() instanceof ViewGroup && !(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
        // performClick returns false when the view has no click listener; only then, and only
        // inside a list, is the row's item click fired with its position and id.
        if (!view.performClick() && row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        idle(200);
    }

    /** Types texts into the shown text fields in order: an open dialog's first, else the page's. */
    static void type(MainActivity activity, String... texts) throws InterruptedException {
        List<EditText> fields = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only the first showing dialog that holds any field is used.
            if (dialog.isShowing() && fields.isEmpty()) fields(dialog.getWindow().getDecorView(), fields);
        }
        if (fields.isEmpty()) fields(activity.getWindow().getDecorView(), fields);
        // Extra fields are allowed and left unchanged; too few throws with the current screen
        // text.
        if (fields.size() < texts.length) throw new AssertionError("No text field on screen: " + screen(activity));
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        idle(200);
    }

    private static void fields(View view, List<EditText> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Depth-first in child order with a prefix match, so "Play" finds the first visible text
     * starting with "Play".
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses and releases a remote key on the focused window. */
    static void key(MainActivity activity, int keyCode) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Robolectric's getCurrentFocus() answers only what a test set: give it the window's focus.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        // Down and up share one timestamp with repeat count 0, as a single press.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        idle(200);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so an
            // inherited field throws AssertionError.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Field.set unboxes a boxed value for a primitive field.
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the activity's own method name with args (boxed primitives match primitive parameters). */
    @SuppressWarnings("unchecked")
    static <T> T call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            // Methods are filtered by name and parameter count. The first one whose parameter
            // types accept the arguments runs; a mismatch throws IllegalArgumentException from
            // invoke, and the next candidate is tried.
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            try {
                return (T) method.invoke(target, args);
            } catch (IllegalArgumentException wrongTypes) {
                // Another overload.
            } catch (java.lang.reflect.InvocationTargetException e) {
                // The cause is unwrapped, so the test shows the invoked method's own exception.
                throw new AssertionError(e.getCause());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Also reached when every method with that name and count rejected the argument types.
        throw new AssertionError("No method " + name + " taking " + args.length + " arguments");
    }
}
