/*
 * Checks each 188-byte packet, follows the PAT and PMT to pick the video and PCR PIDs, and turns
 * PTS values (or the latest PCR when a PES has none) into milliseconds through two TsClock
 * instances. A segment opens at a video access point once both tables are complete and a time is
 * known. Packets then flow to the sink until a later access point at least 2 s after the start
 * closes the segment. Timestamp jumps, continuity breaks, signalled discontinuities and PID
 * changes close the open segment and flag the next one. Callers feed packets in order to accept,
 * then call finish.
 */
package com.belrotra.currytv.playback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reassembles a transport stream and splits it into segments that start at
 * video random access points. Each segment is prefixed with the current PAT
 * and PMT packets.
 */
public final class TsSegmenter {
    /**
     * write receives each packet of the open segment in order; complete is called once per segment
     * with its duration and whether a break came before it.
     */
    public interface Sink {
        void write(byte[] packet) throws IOException;
        void complete(long durationMillis, boolean discontinuityBefore) throws IOException;
    }

    /**
     * Cap on one segment's bytes, counting the table packets written at its start.
     */
    private static final long MAX_SEGMENT_BYTES = 12L * 1024L * 1024L;

    private final Sink sink;
    private final TsClock ptsClock = new TsClock();
    private final TsClock pcrClock = new TsClock();
    private final Psi pat = new Psi(), pmt = new Psi();
    /**
     * -1 means not yet learned from the tables; videoType keeps the PMT stream type that isRandom
     * checks.
     */
    private int pmtPid = -1, videoPid = -1, pcrPid = -1, videoType;
    /**
     * Milliseconds: start is the open segment's first access-point time, last the latest video
     * time, pcrTime the latest PCR time, and -1 means unknown.
     */
    private long start = -1L, last = -1L, pcrTime = -1L;
    private int lastVideoCc = -1;
    /**
     * discontinuity is passed with the next completed segment and then cleared.
     */
    private boolean opened, discontinuity;
    private long bytes;

    public TsSegmenter(Sink sink) { this.sink = sink; }

    public void accept(byte[] packet) throws IOException {
        // Packets with the transport error bit or any scrambling bits set are rejected.
        if (packet.length != 188 || packet[0] != 0x47
                || (packet[1] & 0x80) != 0 || (packet[3] & 0xC0) != 0)
            throw new IOException("This transport format cannot be buffered safely");
        int pid = ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
        boolean unitStart = (packet[1] & 0x40) != 0;
        // afc bit 2 marks an adaptation field and bit 1 a payload; p is the payload offset.
        int afc = (packet[3] >> 4) & 3, p = 4;
        if (afc == 0) throw new IOException("Invalid transport packet");
        boolean random = false, packetDiscontinuity = false;
        if ((afc & 2) != 0) {
            int afl = packet[4] & 0xFF;
            // An adaptation length of 183 gives p = 188, meaning no payload is left.
            p = 5 + afl;
            if (p > 188) throw new IOException("Invalid transport adaptation");
            if (afl > 0) {
                int flags = packet[5] & 0xFF;
                random = (flags & 0x40) != 0;
                packetDiscontinuity = (flags & 0x80) != 0;
                // The PCR needs the flags byte plus six bytes, hence afl >= 7; only the 33-bit
                // base is assembled, and the extension bits are ignored.
                if (pid == pcrPid && (flags & 0x10) != 0 && afl >= 7) {
                    long v = ((long) (packet[6] & 0xFF) << 25) | ((packet[7] & 0xFF) << 17)
                            | ((packet[8] & 0xFF) << 9) | ((packet[9] & 0xFF) << 1)
                            | ((packet[10] & 0x80) >> 7);
                    // 90 kHz ticks become milliseconds, so 90000 ticks give 1000.
                    pcrTime = pcrClock.unwrap(v) / 90L;
                }
            }
        }
        // A discontinuity on the PCR stream resets timing here, also when the PCR rides in an
        // adaptation-only video packet, which the video handling below never sees.
        if (packetDiscontinuity && pid == pcrPid) {
            if (opened) finishSegment();
            ptsClock.reset(); pcrClock.reset();
            last = start = pcrTime = -1L;
            opened = false; discontinuity = true;
        }
        // Packets without payload, including adaptation-only ones, are never written to a segment.
        if ((afc & 1) == 0 || p >= 188) return;

        // Tables are reparsed only when a whole section has been gathered.
        if (pid == 0 && pat.accept(packet, p, unitStart)) parsePat(pat.section);
        else if (pid == pmtPid && pmt.accept(packet, p, unitStart)) parsePmt(pmt.section);

        if (pid == videoPid) {
            int cc = packet[3] & 0x0F;
            // A repeated counter is allowed as a duplicate packet, while a gap such as 5 followed
            // by 7 counts as a break.
            boolean ccDiscontinuity = lastVideoCc >= 0
                    && cc != ((lastVideoCc + 1) & 0x0F)
                    && cc != lastVideoCc;
            lastVideoCc = cc;
            if (ccDiscontinuity || packetDiscontinuity) {
                // A continuity break or signalled discontinuity closes the segment
                // and restarts timing.
                if (opened) finishSegment();
                ptsClock.reset(); pcrClock.reset();
                last = start = pcrTime = -1L;
                opened = false; discontinuity = true;
            }
            // A PES header needs its 00 00 01 start code and nine fixed bytes inside this packet.
            if (unitStart && p + 9 <= 188 && packet[p] == 0 && packet[p + 1] == 0 && packet[p + 2] == 1) {
                int pesFlags = packet[p + 7] & 0xFF;
                int headerLength = packet[p + 8] & 0xFF;
                // With no PTS, the latest PCR time stands in.
                long t = pcrTime;
                // The PTS flag requires at least five optional header bytes; the 33-bit value is
                // joined from fields split by marker bits.
                if ((pesFlags & 0x80) != 0 && headerLength >= 5 && p + 14 <= 188) {
                    long v = ((long) (packet[p + 9] & 0x0E) << 29)
                            | ((packet[p + 10] & 0xFF) << 22)
                            | ((long) (packet[p + 11] & 0xFE) << 14)
                            | ((packet[p + 12] & 0xFF) << 7)
                            | ((packet[p + 13] & 0xFE) >> 1);
                    t = ptsClock.unwrap(v) / 90L;
                }
                if (t >= 0) {
                    // A move back of over 1 s or forward of over 30 s counts as a jump: last 10000
                    // and t 8500 is below 9000, so the segment closes.
                    if (last >= 0 && (t < last - 1000L || t > last + 30000L)) {
                        if (opened) finishSegment();
                        opened = false;
                        discontinuity = true;
                        start = -1L;
                    }
                    last = t;
                }
                // Elementary data follows the nine fixed PES bytes plus the optional header
                // fields.
                int elementaryStart = p + 9 + headerLength;
                boolean videoRandom = isRandom(packet, elementaryStart, videoType);
                // Either the adaptation random-access flag or a keyframe found in the payload
                // qualifies.
                if (random | videoRandom) {
                if (last >= 0 && pat.ready() && pmt.ready()) {
                    // Segments last at least 2 s: starting at 4000, an access point at 5500
                    // continues the segment and one at 6000 closes it and opens the next.
                    if (opened && last - start >= 2000L) finishSegment();
                    if (!opened) {
                        // Each segment begins with the stored PAT and PMT packets, so it can be
                        // decoded on its own.
                        for (byte[] psi : pat.packets) sink.write(psi);
                        for (byte[] psi : pmt.packets) sink.write(psi);
                        start = last;
                        opened = true;
                        bytes = (pat.packets.size() + pmt.packets.size()) * 188L;
                    }
                }
                }
            }
        }
        // Packets arriving before the first segment opens are dropped; the packet that opens a
        // segment is written into it.
        if (opened) {
            sink.write(packet); bytes += 188;
            // Refuse segments that exceed the byte or duration bounds.
            if (bytes > MAX_SEGMENT_BYTES || last - start > 15000L)
                throw new IOException("This stream has no bounded random access points");
        }
    }

    private void parsePat(byte[] section) throws IOException {
        // table_id 0 with room for the header, one entry and the four trailing bytes, which the
        // loop leaves out.
        if (section.length < 12 || section[0] != 0) return;
        int limit = section.length - 4;
        // Entries of four bytes follow the 8-byte header; program 0 is skipped and only the first
        // other program is used.
        for (int p = 8; p + 4 <= limit; p += 4) {
            int program = ((section[p] & 0xFF) << 8) | (section[p + 1] & 0xFF);
            if (program == 0) continue;
            int pid = ((section[p + 2] & 0x1F) << 8) | (section[p + 3] & 0xFF);
            // A new PMT PID closes the open segment and drops the old PMT and video selection
            // until the new PMT arrives; the next segment starts after a discontinuity.
            if (pmtPid >= 0 && pmtPid != pid) {
                if (opened) finishSegment();
                pmt.clear(); videoPid = -1; discontinuity = true;
            }
            pmtPid = pid;
            return;
        }
    }

    private void parsePmt(byte[] section) throws IOException {
        // table_id 2 with room for the fixed header fields read below.
        if (section.length < 16 || section[0] != 2) return;
        pcrPid = ((section[8] & 0x1F) << 8) | (section[9] & 0xFF);
        int programInfoLength = ((section[10] & 0x0F) << 8) | (section[11] & 0xFF);
        // Program descriptors are skipped before the stream entries.
        int p = 12 + programInfoLength, limit = section.length - 4;
        while (p + 5 <= limit) {
            int type = section[p] & 0xFF;
            int pid = ((section[p + 1] & 0x1F) << 8) | (section[p + 2] & 0xFF);
            int length = ((section[p + 3] & 0x0F) << 8) | (section[p + 4] & 0xFF);
            // The first H.264 (0x1B), HEVC (0x24) or MPEG-2 video (0x02) stream is chosen, the
            // three types isRandom knows.
            if (type == 0x1B || type == 0x24 || type == 0x02) {
                if (videoPid >= 0 && videoPid != pid) {
                    if (opened) finishSegment();
                    start = last = -1L;
                    ptsClock.reset();
                    discontinuity = true;
                }
                videoPid = pid; videoType = type; return;
            }
            p += 5 + length;
        }
    }

    /**
     * Scans only this packet from start onward for a start code whose next bytes mark a keyframe
     * for the given stream type.
     */
    static boolean isRandom(byte[] packet, int start, int type) {
        int end = packet.length;
        for (int i = Math.max(0, start); i + 4 < end; i++) {
            if (packet[i] != 0 || packet[i + 1] != 0 || packet[i + 2] != 1)
                continue;
            int id = packet[i + 3] & 0xFF;
            // H.264 NAL type 5 is an IDR slice.
            if (type == 0x1B && (id & 0x1F) == 5) return true;
            if (type == 0x24) {
                int nalType = (id >> 1) & 0x3F;
                // HEVC NAL types 16 to 21 are the random access point pictures.
                if (nalType >= 16 && nalType <= 21) return true;
            }
            // An MPEG-2 picture start code (00) with picture_coding_type 1 marks an intra picture.
            if (type == 0x02 && id == 0 && i + 6 < end
                    && (((packet[i + 5] >> 3) & 7) == 1))
                return true;
        }
        return false;
    }

    private void finishSegment() throws IOException {
        if (!opened) return;
        // Duration is at least 1 ms even when start and last are equal.
        sink.complete(Math.max(1L, last - start), discontinuity);
        opened = false; discontinuity = false; bytes = 0;
    }

    public void finish() throws IOException {
        // A final segment with no elapsed time is not completed.
        if (opened && last > start) finishSegment();
    }

    /**
     * Gathers one table section across packets and keeps copies of the packets that carried it for
     * reuse at segment starts.
     */
    static final class Psi {
        byte[] section;
        final List<byte[]> packets = new ArrayList<>();
        private final List<byte[]> pending = new ArrayList<>();
        private final ByteArrayOutputStream partial = new ByteArrayOutputStream(1024);
        private int wanted = -1;

        boolean ready() { return section != null && !packets.isEmpty(); }
        void clear() { section = null; packets.clear(); pending.clear(); partial.reset(); wanted = -1; }

        boolean accept(byte[] packet, int p, boolean unitStart) throws IOException {
            if (unitStart) {
                // The pointer field gives how many bytes to skip before the new section begins.
                int pointer = packet[p] & 0xFF;
                p += 1 + pointer;
                if (p >= 188) return false;
                // A new section start discards any half-built one.
                partial.reset(); pending.clear(); wanted = -1;
            } else if (partial.size() == 0) {
                return false;
            }
            // Stored as a copy, so reuse of the caller's array leaves saved packets unchanged.
            pending.add(packet.clone());
            for (int i = p; i < 188 && (wanted < 0 || partial.size() < wanted); i++) {
                partial.write(packet[i]);
                if (partial.size() == 3) {
                    byte[] h = partial.toByteArray();
                    // The 12-bit section_length plus three header bytes: 0x00 0xB0 0x0D gives 13 +
                    // 3 = 16.
                    wanted = 3 + (((h[1] & 0x0F) << 8) | (h[2] & 0xFF));
                    if (wanted > 4096 || wanted < 8) throw new IOException("Invalid transport program table");
                }
            }
            // Bytes after the section end are ignored; incomplete sections wait for more packets.
            if (wanted <= 0 || partial.size() != wanted) return false;
            section = partial.toByteArray();
            // The saved packets are replaced only when a full section has arrived.
            packets.clear(); packets.addAll(pending);
            partial.reset(); pending.clear(); wanted = -1;
            return true;
        }
    }
}
