/*
 * Drives the main activity through its start-up jobs on a TV-sized Robolectric screen. It uses App
 * helpers that start the activity, read its rendered text, click labelled items, press keys and
 * read private fields. The first test goes from the unactivated start to saved recordings in
 * local-only mode, then uses Back to reach a leave prompt. The second feeds the activation keypad
 * an incomplete code and then a complete one, and follows the replies to a refusal.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartJobTest {
    @Test
    public void startShowsActivationThenSavedRecordingsAndLeaves() throws Exception {
        MainActivity activity = App.start();
        // The message argument is the whole screen text, so a failed check prints what was on
        // screen.
        assertTrue(App.screen(activity), App.screen(activity).contains("[Activate Curry TV]"));
        assertFalse(App.<Boolean>get(activity, "active"));

        App.click(activity, "My saved recordings");
        // Choosing saved recordings without activating sets localOnly, while active stays false.
        assertTrue(App.<Boolean>get(activity, "localOnly"));
        assertTrue(App.screen(activity).contains("[› Recordings]"));
        // Back leaves Recordings for the activation screen, then Home (local only), then asks.
        for (int i = 0; i < 3; i++) App.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(App.screen(activity), App.screen(activity).contains("[Leave Curry TV?]"));
        App.click(activity, "Leave app");
        assertTrue(activity.isFinishing());

        // A fresh start shows the activation screen again, and its Close finishes the activity
        // after one click.
        MainActivity second = App.start();
        App.click(second, "Close");
        assertTrue(second.isFinishing());
    }

    @Test
    public void activationCodesAreCheckedThenRefusedByTheLicenceServer() throws Exception {
        MainActivity activity = App.start();
        App.click(activity, "Enter a Help activation code");
        // P with only three digits is refused with a toast that names both requirements.
        App.click(activity, "P");
        for (String digit : new String[] {"1", "2", "3"}) App.click(activity, digit);
        App.click(activity, "Activate both apps");
        assertEquals("Enter six digits and choose P or PX before activating.", ShadowToast.getTextOfLatestToast());

        // The next digits add to the same entry, giving six digits with P; the reply comes back
        // asynchronously, so the wait is up to 20 s.
        for (String digit : new String[] {"4", "5", "6"}) App.click(activity, digit);
        App.click(activity, "Activate both apps");
        assertTrue(App.screen(activity), App.waitForText(activity, "That activation belongs to another TV", 20_000));

        // No Help app answers on this TV.
        App.click(activity, "Try Help activation again");
        assertTrue(App.screen(activity), App.waitForText(activity, "[Help needs an update]", 20_000));
        // Neither refusal leaves the activity active.
        assertFalse(App.<Boolean>get(activity, "active"));
    }
}
