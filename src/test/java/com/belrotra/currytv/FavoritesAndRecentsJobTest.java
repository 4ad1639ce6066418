/*
 * Walks one channel through favoriting, recent history and removal. The test plays a channel from
 * the list, marks it as a favorite, and waits until the profile store records it as recent. It
 * then steps to the next channel, where the first one is offered under Recent, and finally checks
 * the Favorites and Recently watched pages. Codecs registered during playback are cleared after
 * the test.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.belrotra.currytv.features.ProfileStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/** Job 6: Favorites and Recently watched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class FavoritesAndRecentsJobTest {
    /**
     * Clears the shadow codecs and MediaCodecUtil's decoder cache so that decoders from this test
     * do not carry over into later tests in the same process.
     */
    @After
    public void removeDecoders() {
        ShadowMediaCodec.clearCodecs();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void aFavoriteIsListedAndAWatchedChannelIsRecent() throws Exception {
        MainActivity app = App.start();
        App.activate(app);
        App.display(app);
        App.click(app, "CNN");
        // The channel must be playing before Favorite is pressed; the current screen text serves
        // as the failure message.
        assertTrue(App.screen(app), App.waitForText(app, "[Playing live]", 10_000));
        App.click(app, "☆ Favorite");
        assertTrue(App.screen(app), App.screen(app).contains("[★ Favorite]"));
        // Once its picture rendered the channel counts as watched: the next one offers it as recent.
        assertTrue(App.waitFor(() -> !((ProfileStore) App.get(app, "profiles")).recents().isEmpty(), 10_000));
        App.click(app, "Hide controls");
        // Pressing Down in the player with the controls hidden switches to the next channel.
        App.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(App.screen(app), App.screen(app).contains("[‹ Back] [Fox News]") && App.screen(app).contains("[Recent:] [CNN]"));
        App.click(app, "CNN");
        assertTrue(App.screen(app), App.screen(app).contains("[‹ Back] [CNN]"));
        App.key(app, KeyEvent.KEYCODE_BACK);

        App.click(app, "Favorites");
        String favorites = App.screen(app);
        assertTrue(favorites, favorites.contains("[1 channels shown in Favorites]") && favorites.contains("[★ CNN\n"));
        // Channel actions (Menu on a row) take it off again.
        App.find(app.getWindow().getDecorView(), "★ CNN").requestFocus();
        // Menu on the focused favorite row opens its channel actions.
        App.key(app, KeyEvent.KEYCODE_MENU);
        App.click(app, "Remove favorite");
        assertTrue(App.screen(app), App.screen(app).contains("[No favorites yet. Open a channel and choose Favorite, or press Menu on a channel.]"));

        App.click(app, "More");
        App.click(app, "Recently watched");
        String recents = App.screen(app);
        // A channel that was never opened does not appear in the recent list.
        assertTrue(recents, recents.contains("[CNN\n") && !recents.contains("[ESPN\n"));
    }
}
