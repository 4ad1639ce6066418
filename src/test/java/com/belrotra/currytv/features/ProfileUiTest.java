/*
 * Drives ProfileUi's dialogs against a real ProfileStore on a Robolectric activity, with two
 * channels supplied. click picks an item of the latest AlertDialog by label prefix, and type fills
 * that dialog's text field and presses its positive button. Both idle the main looper afterwards
 * so that the next dialog exists before the next step. The tests cover a profile switch behind the
 * owner PIN, renaming and hiding a channel, and the refusals: a blank name, a wrong PIN and the
 * cool-down after repeated wrong PINs.
 */
package com.belrotra.currytv.features;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.belrotra.currytv.model.Channel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileUiTest {
    private final Channel news = new Channel(1, "News One", "News", "", "", "https://streams.example/1.m3u8", 0, null, null, false);
    private final Channel kids = new Channel(2, "Kids Two", "Kids", "", "", "https://streams.example/2.m3u8", 0, null, null, false);
    private final List<Channel> channels = Arrays.asList(news, kids);
    private ProfileStore store;
    private ProfileUi ui;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        store = new ProfileStore(activity, null);
        // The UI reads the channel list through this supplier each time it needs it.
        ui = new ProfileUi(activity, store, () -> channels);
    }

    @Test
    public void switchesProfileWithTheOwnerPin() {
        store.setupPin("2468".toCharArray(), "2468".toCharArray());
        String kidsProfile = store.createProfile("Kids", false);
        // Drops the grant left by setting the PIN, so the switch has to ask for it.
        store.expireGrants();
        ui.showProfiles(); click("Kids"); click("Switch to Kids");
        type("2468");
        assertEquals(kidsProfile, store.activeId());
    }

    @Test
    public void renamesAndHidesAChannel() {
        ui.showChannels(); click("Rename, hide"); click("News One"); click("Rename"); type("Local News");
        // project gives the channels as the profile shows them, and displayName returns the new
        // name.
        assertEquals("Local News", store.displayName(store.project(channels).get(0)));
        ui.showChannels(); click("Rename, hide"); click("Local News"); click("Hide");
        // The hidden News channel leaves the projection, so only Kids Two remains.
        assertEquals(Collections.singletonList(kids), store.project(channels));
    }

    @Test
    public void showsRefusedNamesWrongPinsAndTheCoolDown() {
        // A name of only spaces is refused and the dialog shows the allowed length.
        ui.showProfiles(); click("New profile"); type("  ");
        assertEquals("Use a name of 1 to 80 characters", shadowOf(latest()).getMessage());

        store.setupPin("2468".toCharArray(), "2468".toCharArray());
        store.expireGrants();
        boolean[] ran = {false};
        ui.requestOwner(() -> ran[0] = true);
        // Every wrong PIN replaces the prompt with a new dialog; after the first one that dialog
        // says to try again.
        for (int i = 0; i < 5; i++) {
            AlertDialog prompt = latest(); type("1111");
            assertNotSame(prompt, latest());
            if (i == 0) assertEquals("Wrong PIN. Try again.", shadowOf(latest()).getMessage());
        }
        // After the fifth wrong PIN the latest dialog is the cool-down notice.
        AlertDialog notice = latest();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("Too many wrong attempts. Try again in "));
        // During the cool-down no prompt is offered, only the notice again.
        ui.requestOwner(() -> ran[0] = true);
        // Asking again during the cool-down shows a new notice, not a PIN prompt, and the action
        // never runs.
        assertNotSame(notice, latest());
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("Too many wrong attempts"));
        assertFalse(ran[0]);
    }

    private static AlertDialog latest() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void click(String label) {
        CharSequence[] items = shadowOf(latest()).getItems();
        // The first item whose label starts with the text is clicked, so labels with extra text
        // after them still match.
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(label)) {
            shadowOf(latest()).clickOnItem(i); shadowOf(getMainLooper()).idle(); return;
        }
        // Failing lists the dialog's items so a changed label is easy to spot.
        throw new AssertionError(label + " not in " + Arrays.toString(items));
    }

    /** Fills the latest dialog's text field and presses its positive button. */
    private static void type(String value) {
        ((EditText) shadowOf(latest()).getView()).setText(value);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(getMainLooper()).idle();
    }
}
