package com.belrotra.currytv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEngineTest {
    @After
    public void resetStubs() {
        StubServers.reset("catalog.example");
    }

    @Test
    public void playsAChannelFromItsGatewayAddress() throws Exception {
        StubServers.start();
        List<String> asked = new CopyOnWriteArrayList<>();
        // The gateway sends the player on to the channel's playlist on the streaming host.
        StubServers.handle("catalog.example", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            exchange.getResponseHeaders().set("Location", "https://streaming.example/channel/index.m3u8");
            StubServers.send(exchange, 302, "text/plain", new byte[0]);
        });
        List<String> states = new CopyOnWriteArrayList<>();
        PlaybackEngine engine = new PlaybackEngine(RuntimeEnvironment.getApplication(), new PlaybackEngine.Listener() {
            @Override public void onState(String message) { states.add(message); }
            @Override public void onPlaying(boolean playing) { }
            @Override public void onError(String message) { states.add("Error: " + message); }
        });
        Channel channel = new Channel(5, "News", "News", "", "", CatalogRepository.gatewayUrl(5), -1,
                null, null, false);
        engine.play(channel);
        assertFalse(engine.canAutoHideControls());
        // Loading and decoding run on the player's own threads: step the main looper until ready.
        for (int step = 0; step < 1500 && !engine.canAutoHideControls(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        try {
            assertTrue(states.toString(), engine.canAutoHideControls());
            assertEquals(Arrays.asList("/tv/gateway.php?c=5"), asked);
            assertEquals(Arrays.asList("Loading live TV…", "Playing live"), states);
        } finally {
            engine.release();
        }
    }
}
