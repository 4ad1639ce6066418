/*
 * Drives the Recordings page of a started and activated MainActivity through the App helper, and
 * checks both the screen text and the RecordingManager's files behind it. Each test first captures
 * recordings directly with RecordingCaptureTest.capture, so the page lists files that already
 * exist instead of making them. Every click that raises a confirmation is followed by confirm(),
 * which presses the dialog's positive button and then idles so the result can show. After each
 * test, resetStubs clears the catalog stub host so the next test starts from its default answers.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingCaptureTest;
import com.belrotra.currytv.recording.RecordingManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/** The Recordings page: play, protect, delete, stop, storage location and the Danger Zone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RecordingsPageJobTest {
    @After
    public void resetStubs() {
        // Runs after every test, including a failed one, so catalog stub state does not carry into
        // the next test.
        StubServers.reset("catalog.example");
    }

    @Test
    public void playsProtectsAndDeletesSavedRecordings() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        RecordingManager recorder = App.get(activity, "recorder");
        // selectedOrFirst is called reflectively, and both captures below record from the channel
        // it returns.
        Channel channel = App.call(activity, "selectedOrFirst");
        Recording match = RecordingCaptureTest.capture(recorder, channel, "Match of the day");
        Recording film = RecordingCaptureTest.capture(recorder, channel, "Late film");
        App.click(activity, "Recordings");
        // A list row's text begins with the title and a newline, so this bracketed prefix matches
        // a row rather than any other mention of the title.
        assertTrue(App.waitForText(activity, "[Match of the day\n", 5_000));

        App.click(activity, "Match of the day");
        App.click(activity, "Play saved recording");
        // The player header joins the title, the app name and a saved-recording label, in that
        // order.
        assertTrue(App.waitForText(activity, "[Match of the day] [CURRY TV] [Saved recording · ", 5_000));
        // The player reads the saved playlist through to its end.
        assertTrue(App.waitForText(activity, "[Recording finished]", 10_000));
        // A recording that plays is kept.
        App.key(activity, KeyEvent.KEYCODE_BACK);
        // The first recording is still held by playback here, so the delete confirmed below is
        // refused with a message; match.path is checked to still exist at the end.
        App.click(activity, "Match of the day");
        App.click(activity, "Delete permanently");
        confirm();
        assertTrue(App.waitForText(activity, "Stop recording or playback before deleting this recording.", 5_000));
        // OK dismisses the refusal so the list accepts clicks again.
        App.click(activity, "OK");

        App.click(activity, "Late film");
        App.click(activity, "Protect · always keep");
        // Protection shows as a suffix added to the row's text.
        assertTrue(App.waitForText(activity, " · PROTECTED", 5_000));
        App.click(activity, "Late film");
        // A protected recording's menu offers no delete, which is why its protection is removed
        // before deleting it.
        assertFalse(App.screen(activity).contains("Delete permanently"));
        App.click(activity, "Remove protection");
        confirm();
        // The toast text is read from Robolectric's ShadowToast, and waitFor polls the condition
        // for up to five seconds.
        assertTrue(App.waitFor(() -> "Protection removed".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        App.click(activity, "Late film");
        App.click(activity, "Delete permanently");
        confirm();
        assertTrue(App.waitFor(() -> "Recording deleted".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // Only film is gone; match stays because its deletion was refused.
        assertEquals(1, recorder.list().size());
        assertFalse(new File(film.path).exists());
        assertTrue(App.waitFor(() -> !App.screen(activity).contains("Late film"), 5_000));
        assertTrue(new File(match.path).exists());
    }

    @Test
    public void stopsARunningRecordingAndCleansTheDangerZoneBehindTheOwnerPin() throws Exception {
        MainActivity activity = App.start();
        App.activate(activity);
        RecordingManager recorder = App.get(activity, "recorder");
        Channel channel = App.call(activity, "selectedOrFirst");
        Recording old = RecordingCaptureTest.capture(recorder, channel, "Old show");
        long now = System.currentTimeMillis();
        Recording live = recorder.scheduleFor(channel, new Program(channel.id, "Live match", "", now, now + 1_800_000), "household", false);
        // Claims live.id on the recorder reflectively, which puts the scheduled recording in the
        // state the Stop action acts on.
        App.call(recorder, "claim", live.id);
        ProfileStore profiles = App.get(activity, "profiles");
        // setupPin takes the PIN and its confirmation, which match here; expireGrants then drops
        // any access already given, so the page opens locked.
        profiles.setupPin("2468".toCharArray(), "2468".toCharArray());
        profiles.expireGrants();
        App.click(activity, "Recordings");
        // With an owner PIN, recordings stay locked until it is entered.
        assertTrue(App.waitForText(activity, "[Locked recording\nEnter the owner PIN to view] [Locked recording", 5_000));
        // Typing 2468 and pressing OK unlocks the list, after which the rows show their real
        // titles.
        App.click(activity, "Locked recording");
        App.type(activity, "2468");
        App.click(activity, "OK");
        assertTrue(App.waitForText(activity, "[Live match\n", 5_000));
        App.click(activity, "Live match");
        App.click(activity, "Stop and keep captured video");
        confirm();
        assertTrue(App.waitFor(() -> "Recording stopped".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // The stop is also checked on the recorder itself, not only through the toast.
        assertTrue(App.<Boolean>call(recorder, "stopped", live.id));

        App.click(activity, "Old show");
        // Moving to the Danger Zone marks the recording for cleanup but does not delete it; its
        // file is only gone after Review cleanup.
        App.click(activity, "Move to Danger Zone");
        confirm();
        assertTrue(App.waitForText(activity, " · DANGER ZONE", 5_000));
        App.click(activity, "Danger Zone");
        // Only Old show is eligible, so the count is 1; the stopped live recording is not offered.
        assertTrue(App.waitForText(activity, "[Review cleanup · 1 eligible files]", 5_000));
        assertTrue(App.screen(activity).contains("[Old show · "));
        App.click(activity, "Review cleanup");
        confirm();
        assertTrue(App.waitFor(() -> "Eligible recordings cleaned".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertFalse(new File(old.path).exists());
        // After cleanup the stopped live recording is the only one left, with its captured video
        // kept.
        assertEquals(live.id, recorder.list().get(0).id);
        assertEquals(1, recorder.list().size());

        App.click(activity, "Storage location");
        // Device storage is already the selected location, so choosing it again only confirms with
        // a toast.
        assertTrue(App.waitForText(activity, "[Device storage (selected) · ", 5_000));
        App.click(activity, "Device storage");
        assertTrue(App.waitFor(() -> "Storage selected for new recordings".equals(ShadowToast.getTextOfLatestToast()), 5_000));
    }

    /** Presses the positive button of the latest confirmation. */
    private static void confirm() throws InterruptedException {
        // Robolectric keeps the latest dialog shown; performClick runs the listener at once, and
        // App.idle(200) gives posted work and redraws time before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(200);
    }
}
