/*
 * Readers raise a count and block only while a capture is held; capture and awaitIdle also wait
 * until that count reaches zero. closed and endCapture wake all waiters so they can recheck. Waits
 * fail with an IOException once their deadline passes, or with an InterruptedIOException when the
 * thread is interrupted.
 */
package com.belrotra.currytv.playback;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Coordinates shared upstream readers with exclusive capture ownership.
 * Capture waits until no readers remain; every wait is bounded by
 * {@code WAIT_NANOS}.
 */
final class UpstreamGate {
    private static final long WAIT_NANOS = 8_000_000_000L;
    private int readers;
    private Thread captureOwner;

    synchronized void opened() throws IOException {
        await(false);
        readers++;
    }

    synchronized void closed() {
        // Extra closes leave the count at zero instead of going negative.
        if (readers > 0) readers--;
        notifyAll();
    }

    synchronized void beginCapture() throws IOException {
        await(true);
        captureOwner = Thread.currentThread();
    }

    synchronized void endCapture() {
        // Only the thread that began the capture may end it.
        if (captureOwner != Thread.currentThread()) {
            throw new IllegalStateException("Capture ownership mismatch");
        }
        captureOwner = null;
        notifyAll();
    }

    synchronized void awaitIdle() throws IOException {
        await(true);
    }

    private void await(boolean requireNoReaders) throws IOException {
        // The deadline is fixed once, so wakeups that find the gate still busy do not extend the
        // total wait.
        long deadline = System.nanoTime() + WAIT_NANOS;
        while (captureOwner != null || (requireNoReaders && readers > 0)) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                throw new IOException("Previous feed is still closing");
            }
            try {
                // Waits at least 1 ms, since wait(0) would block until notified with no time
                // limit.
                wait(Math.max(1L, remaining / 1_000_000L));
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so callers further up can still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        // Checked again after the loop, so an interrupted thread does not take a reader slot or
        // capture even when the gate was free.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }
    }
}
