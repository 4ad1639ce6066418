/*
 * Hands out increasing tickets and treats a request as canceled once its ticket is no longer the
 * latest, after close, or when the thread is interrupted.
 */
package com.belrotra.currytv.features;

import java.util.concurrent.atomic.AtomicLong;

/** Stale-result fence keyed by request ticket, guide snapshot and revision. */
public final class SearchRequestGuard {
    private final AtomicLong ticket = new AtomicLong();
    private volatile boolean closed;

    public long next() {
        return ticket.incrementAndGet();
    }

    public boolean canceled(long requestTicket) {
        return closed || ticket.get() != requestTicket || Thread.currentThread().isInterrupted();
    }

    public boolean accept(long requestTicket, Object expectedGuide, Object currentGuide,
                          long expectedRevision, long currentRevision) {
        // A result also needs the same snapshot object and the same revision it started with.
        return !canceled(requestTicket) && expectedGuide == currentGuide
                && expectedRevision == currentRevision;
    }

    public void close() {
        closed = true;
        ticket.incrementAndGet();
    }
}
