/*
 * Runs a TimeshiftSession against a stub HLS host and records which byte ranges of the init map it
 * fetches. The stub serves a media playlist that grows on each reload, serves the init map with a
 * 206 answer to the Range asked for, and serves any other path as a 188-byte segment. The listener
 * ignores onReady and records the text of the first unavailable or failure report, then releases
 * the latch the test waits on. Each test gets its own temporary folder for the session's files.
 */
package com.belrotra.currytv.playback;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TimeshiftSessionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetStubs() {
        StubServers.reset("streaming.example");
    }

    @Test
    public void fetchesTheInitMapAgainOnlyWhenItsRangeChanges() throws Exception {
        StubServers.start();
        AtomicInteger reloads = new AtomicInteger();
        List<String> mapRanges = new CopyOnWriteArrayList<>();
        // Each reload adds a segment: the second keeps the map's range, the third moves it.
        StubServers.handle("streaming.example", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/live/index.m3u8")) {
                // Reload 1 lists s0 and s1. Reload 2 adds s2 under the same map range 100@0.
                // Reload 3 adds a map at 100@100, s3 and ENDLIST.
                int reload = reloads.incrementAndGet();
                String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"100@0\"\n"
                        + "#EXTINF:1.0,\ns0.m4s\n#EXTINF:1.0,\ns1.m4s\n"
                        + (reload >= 2 ? "#EXTINF:1.0,\ns2.m4s\n" : "")
                        + (reload >= 3 ? "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"100@100\"\n"
                                + "#EXTINF:1.0,\ns3.m4s\n#EXT-X-ENDLIST\n" : "");
                StubServers.send(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes(UTF_8));
            } else if (path.equals("/live/init.mp4")) {
                String range = exchange.getRequestHeaders().getFirst("Range");
                mapRanges.add(range);
                // The header is parsed back into bounds: 100@0 is asked for as bytes=0-99, and
                // 100@100 as bytes=100-199.
                String[] bounds = range.substring("bytes=".length()).split("-");
                int first = Integer.parseInt(bounds[0]), last = Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/200");
                // Sends exactly last minus first plus one bytes, out of a stated total of 200.
                StubServers.send(exchange, 206, "video/mp4", new byte[last - first + 1]);
            } else {
                StubServers.send(exchange, 200, "video/iso.segment", new byte[188]);
            }
        });
        CountDownLatch ended = new CountDownLatch(1);
        String[] outcome = new String[1];
        TimeshiftSession session = new TimeshiftSession(new File(folder.getRoot(), "session-1"),
                "https://streaming.example/live/index.m3u8", () -> Long.MAX_VALUE,
                new TimeshiftSession.Listener() {
                    @Override public void onReady(File playlist) { }
                    @Override public void onUnavailable(String reason) { outcome[0] = reason; ended.countDown(); }
                    @Override public void onFailure(String message) { outcome[0] = message; ended.countDown(); }
                });
        session.start();
        // The session reloads on its own, so the test allows up to 20 s for it to end.
        assertTrue(ended.await(20, TimeUnit.SECONDS));
        // The ended playlist is reported with this text once ENDLIST appears.
        assertEquals("This feed ended its live playlist. Provider playback remains available.", outcome[0]);
        // Only two map fetches happen: the second reload's unchanged range does not fetch the map
        // again, and the range moved by the third does.
        assertEquals(Arrays.asList("bytes=0-99", "bytes=100-199"), mapRanges);
    }
}
