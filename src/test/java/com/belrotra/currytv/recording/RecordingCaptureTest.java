/*
 * Drives RecordingManager and RecordingCapture end to end against the stub HTTPS servers: a
 * recording is scheduled, claimed, captured from the stream its channel's gateway redirects to,
 * and finished, and then its saved state and files are checked. The private capture helper sets up
 * the gateway redirect and a roomy storage volume before each capture. The Guard it builds links
 * the capture's stop checks, write checks and progress reports back to the manager through the
 * recording id. Free space comes from ShadowStatFs stats registered for the volume, so a test must
 * register them before claim is called.
 */
package com.belrotra.currytv.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StubServers;

/** The capture RecordingService runs once activation is verified: claim, capture from the channel's HLS, finish. */
@RunWith(RobolectricTestRunner.class)
public class RecordingCaptureTest {
    /**
     * The stream URL is the catalog gateway for channel 5, so the capture helper's redirect
     * handler decides which stream a capture of this channel reads.
     */
    public static final Channel NEWS = new Channel(5, "News", "News", "", "", CatalogRepository.gatewayUrl(5), -1, null, null, false);

    @After
    public void resetStubs() {
        StubServers.reset("catalog.example");
    }

    @Test
    public void capturesAChannelFromItsGatewayIntoAPlayableRecording() throws Exception {
        RecordingManager recorder = new RecordingManager(RuntimeEnvironment.getApplication());
        Recording recording = capture(recorder, NEWS, "News at six");

        // Only one recording exists in this test, so the first one listed is the one just
        // captured.
        Recording saved = recorder.list().get(0);
        assertEquals(recording.id, saved.id);
        assertEquals("complete", saved.status);
        assertEquals("Broadcast ended", saved.reason);
        assertTrue(saved.playable());
        // The index playlist returned by playbackFile is expected to list its segments as
        // segment-N.ts files kept in the same folder.
        File index = recorder.playbackFile(saved);
        String playlist = new String(Files.readAllBytes(index.toPath()), "UTF-8");
        assertTrue(playlist, playlist.contains("segment-0.ts\n") && playlist.contains("segment-1.ts\n")
                && playlist.endsWith("#EXT-X-ENDLIST\n"));
        assertEquals(7144, new File(index.getParentFile(), "segment-0.ts").length());
    }

    @Test
    public void refusesWithoutSafeSpaceAndKeepsThePlayablePortionOfABrokenStream() throws Exception {
        RecordingManager recorder = new RecordingManager(RuntimeEnvironment.getApplication());
        File volume = recorder.storageVolume();
        // ShadowStatFs counts 4 KiB blocks, so at scheduling time this volume is 2^24 blocks (64
        // GiB) with 2^23 blocks (32 GiB) free.
        ShadowStatFs.registerStats(volume, 1 << 24, 1 << 23, 1 << 23);
        long now = System.currentTimeMillis();
        // Scheduling an hour-long program succeeds while space is ample, so the refusal below can
        // only come from the check made at claim time.
        Recording tooBig = recorder.scheduleFor(NEWS, new Program(5, "Long film", "", now, now + 3_600_000), "household", false);
        // By the start, 2 GiB are free on a 4 GiB volume: less than the hour needs above the 1 GiB reserve.
        ShadowStatFs.registerStats(volume, 1 << 20, 1 << 19, 1 << 19);
        // claim returns null when the space check fails, and it records the failure on the stored
        // recording instead of throwing.
        assertNull(recorder.claim(tooBig.id));
        assertEquals("failed", recorder.list().get(0).status);
        assertTrue(recorder.list().get(0).reason.startsWith("Storage safety reserve reached."));

        // The second segment is gone: the first is kept as a partial recording.
        Recording recording = capture(recorder, NEWS, "News at seven", exchange -> {
            // Any path ending in seg1.ts gets an empty 404, and every other path is served from
            // the streaming.example files, so the capture saves one segment and then finds the
            // next one missing.
            if (exchange.getRequestURI().getPath().endsWith("seg1.ts")) StubServers.send(exchange, 404, "text/plain", new byte[0]);
            else StubServers.serveFile(exchange, new File(StubServers.FILES, "streaming.example" + exchange.getRequestURI().getPath()));
        });
        // Two recordings exist by now; matching the id shows that the first one listed is the
        // newer capture.
        Recording saved = recorder.list().get(0);
        assertEquals(recording.id, saved.id);
        assertEquals("partial", saved.status);
        assertEquals("A broadcast segment is unavailable (404)", saved.reason);
        assertTrue(saved.playable());
    }

    @Test
    public void aStopBeforeAnEndedBroadcastIsFullySavedIsReportedAsAStop() throws Exception {
        // RecordingCapture runs here without a RecordingManager, so only this Guard decides when
        // it stops.
        StubServers.start();
        // A one-element array lets the anonymous Guard set a flag that stopped() reads later.
        boolean[] stopped = {false};
        // run takes the end time in epoch milliseconds; with the end a minute away, the user's
        // stop flag ends the capture before the broadcast end does.
        RecordingCapture.Result result = new RecordingCapture(URI.create("https://streaming.example/channel/index.m3u8"),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "stopped"), new RecordingCapture.Guard() {
            public boolean stopped() { return stopped[0]; }
            // Every write is allowed, so no space check can end this capture.
            public void beforeWrite(long bytes) { }
            // The user stops once the first of the two segments is saved.
            public void progress(long bytes, long durationMs, long bitrate) { stopped[0] = true; }
        }).run(System.currentTimeMillis() + 60_000);
        // progress after the first segment sets the flag, and the capture sees stopped() before it
        // saves the second segment, so exactly one segment is kept.
        assertEquals(1, result.segments);
        assertFalse(result.complete);
        assertEquals("Stopped by you; the playable portion has been saved", result.reason);
    }

    /** Records channel now until its stand-in stream ends, as RecordingService does, on a roomy volume. */
    public static Recording capture(RecordingManager recorder, Channel channel, String title) throws Exception {
        // A null handler leaves streaming.example answered from its files.
        return capture(recorder, channel, title, null);
    }

    private static Recording capture(RecordingManager recorder, Channel channel, String title,
                                     com.sun.net.httpserver.HttpHandler streaming) throws Exception {
        // start does nothing if the server is already running, so every test can call it.
        StubServers.start();
        // The gateway sends the capture on to the channel's playlist on the streaming host.
        StubServers.handle("catalog.example", exchange -> {
            // The 302 with a Location header means the capture must follow a redirect before it
            // reaches the playlist.
            exchange.getResponseHeaders().set("Location", "https://streaming.example/channel/index.m3u8");
            StubServers.send(exchange, 302, "text/plain", new byte[0]);
        });
        // A test's own streaming handler replaces the file-served stream only for this capture;
        // the finally block removes it.
        if (streaming != null) StubServers.handle("streaming.example", streaming);
        // 64 GiB with 32 GiB free.
        ShadowStatFs.registerStats(recorder.storageVolume(), 1 << 24, 1 << 23, 1 << 23);
        try {
            long now = System.currentTimeMillis();
            // The program starts now and lasts one minute, so the recording is due at once and
            // claim can take it immediately.
            Recording scheduled = recorder.scheduleFor(channel, new Program(channel.id, title, "", now, now + 60_000), "household", false);
            // claim returns the recording with the streamUrl, path and endMs that the capture
            // below uses.
            Recording recording = recorder.claim(scheduled.id);
            RecordingCapture.Guard guard = new RecordingCapture.Guard() {
                // Each Guard method passes to the manager by the recording id, so stop requests,
                // write checks and progress all reach the stored recording.
                public boolean stopped() { return recorder.stopped(recording.id); }
                public void beforeWrite(long bytes) throws Exception { recorder.checkWrite(recording.id, bytes); }
                public void progress(long bytes, long durationMs, long bitrate) { recorder.progress(recording.id, bytes, durationMs, bitrate); }
            };
            // finish receives the capture's Result, which sets the status and reason that the
            // tests read back from list().
            recorder.finish(recording.id, new RecordingCapture(URI.create(recording.streamUrl), new File(recording.path), guard).run(recording.endMs));
            return recording;
        } finally {
            // Runs even when the capture throws, so no streaming handler outlives this capture;
            // the catalog handler is left for the @After method to clear.
            StubServers.reset("streaming.example");
        }
    }
}
