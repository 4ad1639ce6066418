/*
 * Pulls fixed 188-byte transport packets from a stream, keeping a three-packet buffer. A start
 * offset is accepted when it holds 0x47 and the byte 188 further on is also 0x47, or when no
 * further byte is buffered. Bytes ahead of that offset are dropped. If discards exceed 64 packets'
 * worth with no packet found, an IOException is raised.
 */
package com.belrotra.currytv.playback;

import java.io.IOException;
import java.io.InputStream;

final class TsPacketReader {
    private final InputStream input;
    private final byte[] pending = new byte[188 * 3];
    private int size, skipped;
    private boolean eof;

    TsPacketReader(InputStream input) { this.input = input; }

    boolean read(byte[] out) throws IOException {
        while (true) {
            // Fills until at least two packets (376 bytes) are buffered or the stream ends, so the
            // sync check usually has a following packet to confirm against.
            while (!eof && size < pending.length - 188) {
                int read = input.read(pending, size, pending.length - size);
                if (read < 0) eof = true;
                else size += read;
            }
            if (size < 188) return false;
            int offset = -1;
            for (int candidate = 0; candidate + 188 <= size; candidate++) {
                if (pending[candidate] == 0x47
                        && (candidate + 188 >= size || pending[candidate + 188] == 0x47)) {
                    offset = candidate;
                    break;
                }
            }
            if (offset < 0) {
                // Keeps the last 187 bytes, which may hold the start of a packet not yet fully
                // read; at least one byte is always dropped so the loop advances.
                int discarded = Math.max(1, size - 187);
                skipped += discarded;
                // This explicit cap prevents endless scanning of garbage.
                if (skipped > 188 * 64) throw new IOException("Transport packet synchronization is unavailable");
                System.arraycopy(pending, discarded, pending, 0, size - discarded);
                size -= discarded;
                continue;
            }
            System.arraycopy(pending, offset, out, 0, 188);
            // The skipped counter is cleared only on success, so the discard limit counts
            // consecutive failures.
            size -= offset + 188;
            System.arraycopy(pending, offset + 188, pending, 0, size);
            skipped = 0;
            return true;
        }
    }
}
