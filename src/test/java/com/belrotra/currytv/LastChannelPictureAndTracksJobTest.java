/*
 * Checks that a new session resumes the channel and picture size saved by a previous session, and
 * that the player's menus change picture size, tracks and mute. A ProfileStore created before the
 * activity stores channel 5 as the last channel played, with scale mode 1. The test then starts
 * the app and checks that channel and the player view's resize mode. Next it picks Zoom, selects
 * the subtitle track and mutes, reopening the tracks menu to read each choice back.
 */
package com.belrotra.currytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.playback.PlaybackEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/** Job 18: resuming the last channel at start, picture size, and sound and subtitle tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LastChannelPictureAndTracksJobTest {
    /**
     * Clears the shadow codecs and MediaCodecUtil's cached decoder list so that no decoder
     * outlives this test.
     */
    @After
    public void removeDecoders() {
        ShadowMediaCodec.clearCodecs();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void startResumesTheLastChannelWithItsPictureSizeAndThePlayerChangesSizeSoundAndSubtitles() throws Exception {
        // What an earlier session saved: the last channel that played, and Stretch.
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same application context as the activity, so these settings are there when it
        // starts.
        ProfileStore earlier = new ProfileStore(context, null);
        earlier.setLastSuccessfulChannel(new CatalogRepository(context).channel(5));
        earlier.setScaleMode(1);

        MainActivity app = App.start();
        App.display(app);
        App.activate(app);
        assertTrue(App.screen(app), App.waitForText(app, "[‹ Back] [YES Network]", 10_000));
        PlaybackEngine engine = App.get(app, "engine");
        PlayerView picture = (PlayerView) engine.view();
        // The saved scale mode 1 appears as RESIZE_MODE_FILL.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, picture.getResizeMode());

        App.click(app, "Picture size");
        App.click(app, "Zoom · crop edges to fill");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, picture.getResizeMode());
        // Zoom is stored in the profile as scale mode 2.
        assertEquals(2, ((ProfileStore) App.get(app, "profiles")).scaleMode());

        // The stand-in's stream has one sound track and its captions.
        assertTrue(App.waitForText(app, "[Playing live]", 10_000));
        App.click(app, "Sound / subtitles");
        String tracks = App.screen(app);
        assertTrue(tracks, tracks.contains("[Tracks supplied by this channel.] [Mute] "
                + "[Audio: Audio · 2 channels (selected)] [Subtitles off] [Subtitles: Subtitles] [Back]"));
        App.click(app, "Subtitles: Subtitles");
        // Choosing a track closes the menu, so it is opened again to read back the selection.
        App.click(app, "Sound / subtitles");
        assertTrue(App.screen(app), App.screen(app).contains("[Subtitles: Subtitles (selected)]"));
        App.click(app, "Mute");
        // Mute sets the engine's volume to exactly 0.
        assertEquals(0f, engine.volume(), 0f);
        App.click(app, "Sound / subtitles");
        assertTrue(App.screen(app), App.screen(app).contains("[Unmute]"));
    }
}
