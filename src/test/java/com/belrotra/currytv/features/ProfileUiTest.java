package com.belrotra.currytv.features;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrotra.currytv.model.Channel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        ui = new ProfileUi(activity, store, () -> channels);
    }

    @Test
    public void switchesProfileWithTheOwnerPin() throws InterruptedException {
        store.setupPin("2468".toCharArray(), "2468".toCharArray());
        String kidsProfile = store.createProfile("Kids", false);
        store.expireGrants();
        ui.showProfiles(); click("Kids"); click("Switch to Kids");
        type("2468");
        await(() -> kidsProfile.equals(store.activeId()));
    }

    @Test
    public void setsAPinThenUnlocksALockedChannelWithIt() throws InterruptedException {
        ui.showSecurity(); click("Set owner PIN"); type("2468", "2468");
        await(() -> "Recovery code".contentEquals(shadowOf(latest()).getTitle()));
        ui.showSecurity(); click("Category locks"); click("Household"); click("Open · News");
        ui.showSecurity(); click("Lock now");
        assertFalse(store.allowed(news));

        boolean[] ran = {false};
        ui.requestChannel(news, () -> ran[0] = true);
        type("2468");
        await(() -> ran[0]);
        assertTrue(store.allowed(news));
    }

    @Test
    public void renamesAndHidesAChannel() {
        ui.showChannels(); click("Rename, hide"); click("News One"); click("Rename"); type("Local News");
        assertEquals("Local News", store.displayName(store.project(channels).get(0)));
        ui.showChannels(); click("Rename, hide"); click("Local News"); click("Hide");
        assertEquals(Collections.singletonList(kids), store.project(channels));
    }

    @Test
    public void showsRefusedNamesWrongPinsAndTheCoolDown() throws InterruptedException {
        ui.showProfiles(); click("New profile"); type("  ");
        assertEquals("Use a name of 1 to 80 characters", shadowOf(latest()).getMessage());

        store.setupPin("2468".toCharArray(), "2468".toCharArray());
        store.expireGrants();
        boolean[] ran = {false};
        ui.requestOwner(() -> ran[0] = true);
        for (int i = 0; i < 5; i++) {
            AlertDialog prompt = latest(); type("1111");
            await(() -> latest() != prompt);
            if (i == 0) assertEquals("Wrong PIN. Try again.", shadowOf(latest()).getMessage());
        }
        AlertDialog notice = latest();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("Too many wrong attempts. Try again in "));
        // During the cool-down no prompt is offered, only the notice again.
        ui.requestOwner(() -> ran[0] = true);
        assertNotSame(notice, latest());
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("Too many wrong attempts"));
        assertFalse(ran[0]);
    }

    private static AlertDialog latest() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void click(String label) {
        CharSequence[] items = shadowOf(latest()).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(label)) {
            shadowOf(latest()).clickOnItem(i); shadowOf(getMainLooper()).idle(); return;
        }
        throw new AssertionError(label + " not in " + Arrays.toString(items));
    }

    /** Fills the latest dialog's text fields in order and presses its positive button. */
    private static void type(String... values) {
        View view = shadowOf(latest()).getView();
        for (int i = 0; i < values.length; i++)
            ((EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(i))).setText(values[i]);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(getMainLooper()).idle();
    }

    /** PIN work runs on ProfileUi's worker; its result reaches the main looper idled here. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }
}
