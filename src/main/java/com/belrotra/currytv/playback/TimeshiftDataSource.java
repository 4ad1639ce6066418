/*
 * Wraps another media DataSource and passes reads, the URI and headers through unchanged, adding
 * bookkeeping around open and close. Opening an http or https URI reports opened to the gate, and
 * the matching close reports closed exactly once. Opening a file in the current session's ring
 * directory takes a pin, which is held until close. If open fails, whatever was acquired is
 * released before the exception is rethrown.
 */
package com.belrotra.currytv.playback;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class TimeshiftDataSource implements DataSource {
    private final DataSource delegate;
    private final Supplier<TimeshiftSession> session;
    private final UpstreamGate gate;
    /**
     * True between a network open and its release, so closed is never reported twice or without a
     * matching opened.
     */
    private boolean networkOpen;
    private Closeable pin;

    TimeshiftDataSource(DataSource delegate,
                        Supplier<TimeshiftSession> session,
                        UpstreamGate gate) {
        this.delegate = delegate;
        this.session = session;
        this.gate = gate;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        delegate.addTransferListener(listener);
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        try {
            if ("http".equals(spec.uri.getScheme())
                    || "https".equals(spec.uri.getScheme())) {
                // Recorded before the delegate opens, so the failure path below can balance it.
                gate.opened();
                networkOpen = true;
            }
            TimeshiftSession value = session.get();
            if (value != null && "file".equals(spec.uri.getScheme())) {
                File file = new File(spec.uri.getPath());
                // Only files directly inside the ring directory are pinned; other files open
                // without a pin.
                if (file.getParentFile().equals(value.ring().directory())) {
                    pin = value.ring().pin(file);
                }
            }
            return delegate.open(spec);
        } catch (IOException | RuntimeException failure) {
            // The delegate is closed even though its open failed, and each later release runs in a
            // finally block, so one failing step does not skip the others.
            try {
                delegate.close();
            } finally {
                releasePin();
                releaseNetwork();
            }
            throw failure;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return delegate.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return delegate.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        try {
            delegate.close();
        } finally {
            // The nested finally blocks release the network slot even if closing the pin throws.
            try {
                releasePin();
            } finally {
                releaseNetwork();
            }
        }
    }

    private void releaseNetwork() {
        if (!networkOpen) return;
        networkOpen = false;
        gate.closed();
    }

    private void releasePin() throws IOException {
        Closeable value = pin;
        pin = null;
        if (value != null) value.close();
    }
}
