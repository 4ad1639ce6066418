/*
 * Tracks at most one playing channel and sends its demand and view events as small JSON posts on a
 * single daemon worker thread, which runs every send in the order it was queued. start switches
 * channels, stopping the previous sessions first; for channel 9 it also queues a request and then
 * periodic pings. awaitReady lets a caller wait for that request's result. After playback begins,
 * markPlaying opens a view session with a play event and periodic pings. stop ends both sessions
 * with stop events, and release does the same and then permanently shuts the worker down.
 */
package com.belrotra.currytv.playback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/** Reports channel demand and view sessions to the backend while a channel plays. */
public final class ChannelLease {
    private final boolean reportViews;
    private final Sink sink;
    private final long demandInterval;
    private final long viewInterval;
    /**
     * A single thread keeps every post in submission order, so a stop event always goes out before
     * the next channel's request.
     */
    private final ScheduledExecutorService worker;

    /**
     * Set to -1 when no channel is active; start accepts only 1 to 999.
     */
    private int channel = -1;
    /**
     * An empty string means no session; each ping task compares its captured session against these
     * fields, so pings left over from an earlier session stop sending.
     */
    private String demandSession = "";
    private String viewSession = "";
    private ScheduledFuture<?> demandPing;
    private ScheduledFuture<?> viewPing;
    /**
     * Non-null only while channel 9 is active and before stop clears it.
     */
    private Future<Boolean> demandRequest;
    private boolean released;

    public ChannelLease(boolean reportViews) {
        // Demand pings run every 25 s and view pings every 20 s, each first firing one full
        // interval after it is scheduled.
        this(reportViews, new HttpSink(), 25000, 20000);
    }

    ChannelLease(boolean reportViews, Sink sink,
                 long demandInterval, long viewInterval) {
        this.reportViews = reportViews;
        this.sink = sink;
        this.demandInterval = demandInterval;
        this.viewInterval = viewInterval;
        this.worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable,
                        "Curry-channel-lease");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public synchronized void start(int requested) {
        // Calls are ignored after release, for channels outside 1 to 999, and when the requested
        // channel is already active, so calling start(9) twice sends one request.
        if (released || requested < 1 || requested > 999
                || channel == requested) return;
        // The previous channel's stop events are queued before anything for the new channel.
        stopLocked();
        channel = requested;
        if (channel == 9) {
            final String session = session();
            demandSession = session;
            demandRequest = worker.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Boolean.valueOf(sink.send("curry-demand-9.php",
                            json(9, "request", session)));
                }
            });
            demandPing = worker.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // The check holds the lock, but the send runs outside it, so a slow HTTP call
                    // never blocks start or stop.
                    synchronized (ChannelLease.this) {
                        if (released || !session.equals(demandSession)) return;
                    }
                    sink.send("curry-demand-9.php",
                            json(9, "ping", session));
                }
            }, demandInterval, demandInterval, TimeUnit.MILLISECONDS);
        }
    }

    public boolean awaitReady(long timeoutMillis) {
        Future<Boolean> pending;
        synchronized (this) {
            if (released || channel < 1) return false;
            // The future is read under the lock but waited on outside it, so stop and markPlaying
            // are not blocked while a caller waits.
            pending = demandRequest;
        }
        // Channels other than 9 have no demand request and count as ready at once.
        if (pending == null) return true;
        try {
            // A timeout of zero or less becomes 1 ms. A timeout, a cancellation or a failed task
            // returns false, as does a sink that reported failure.
            return Boolean.TRUE.equals(pending.get(
                    Math.max(1, timeoutMillis), TimeUnit.MILLISECONDS));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception failed) {
            return false;
        }
    }

    public synchronized void markPlaying() {
        // Runs at most once per channel session: a non-empty viewSession blocks repeats until stop
        // clears it.
        if (released || !reportViews || channel < 1 || !viewSession.isEmpty())
            return;
        final int current = channel;
        final String session = session();
        viewSession = session;
        // The play event is queued before the first ping can be scheduled to run.
        post("curry-view-event.php", current, "play", session);
        viewPing = worker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                synchronized (ChannelLease.this) {
                    if (released || current != channel
                            || !session.equals(viewSession)) {
                        return;
                    }
                }
                sink.send("curry-view-event.php",
                        json(current, "ping", session));
            }
        }, viewInterval, viewInterval, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (!released) stopLocked();
    }

    /**
     * Callers must hold the lock. cancel(false) does not interrupt a send that is already running,
     * and the stop events are queued while channel and the sessions still hold their old values.
     */
    private void stopLocked() {
        if (demandPing != null) demandPing.cancel(false);
        if (viewPing != null) viewPing.cancel(false);
        demandPing = null;
        viewPing = null;
        if (!viewSession.isEmpty()) {
            post("curry-view-event.php", channel, "stop", viewSession);
        }
        if (!demandSession.isEmpty()) {
            post("curry-demand-9.php", 9, "stop", demandSession);
        }
        viewSession = "";
        demandSession = "";
        demandRequest = null;
        channel = -1;
    }

    public synchronized void release() {
        if (released) return;
        stopLocked();
        released = true;
        // Shutdown still runs the stop posts queued just above; start returns early once released,
        // so nothing new is submitted.
        worker.shutdown();
    }

    private void post(final String path, final int id,
                      final String event, final String session) {
        // Fire and forget: the sink's result is ignored.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                sink.send(path, json(id, event, session));
            }
        });
    }

    private static String session() {
        // A random UUID without dashes, i.e. 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String json(int id, String event, String session) {
        // No escaping is done; every event passed in is a fixed word and sessions are hex, so the
        // output stays valid JSON.
        return "{\"channel\":" + id + ",\"event\":\"" + event
                + "\",\"session\":\"" + session + "\"}";
    }

    /**
     * Returns true only when the post succeeded. The package-private constructor accepts another
     * Sink and other intervals.
     */
    interface Sink {
        boolean send(String relativePath, String json);
    }

    private static final class HttpSink implements Sink {
        @Override
        public boolean send(String relativePath, String json) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                        "https://tv-service.example/tv/" + relativePath)
                        .openConnection();
                // Each of the connect and read phases may take up to 3.5 s.
                connection.setConnectTimeout(3500);
                connection.setReadTimeout(3500);
                // Redirects are not followed, so a 3xx reply counts as failure.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json");
                connection.setRequestProperty("Accept",
                        "application/json");
                connection.setRequestProperty("User-Agent",
                        "CurryTVAndroid/1.0");
                byte[] payload = json.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                int status = connection.getResponseCode();
                // Non-2xx replies are read from the error stream, which may be null.
                try (InputStream input = status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream()) {
                    if (input != null) {
                        // Drain at most 4 KiB of the response body.
                        byte[] scratch = new byte[1024];
                        int remaining = 4096;
                        int read;
                        while (remaining > 0 && (read = input.read(scratch, 0,
                                Math.min(scratch.length, remaining))) >= 0) {
                            remaining -= read;
                        }
                    }
                }
                return status >= 200 && status < 300;
            } catch (Exception ignored) {
                return false;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
}
