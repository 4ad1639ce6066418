/*
 * Gives playlist channels integer ids that stay the same across reloads, and keeps a map from
 * entry fingerprint to id in a private file. The constructor loads that map once. For each entry,
 * channels hashes the source prefix, name, group and occurrence ordinal, reuses a stored id or
 * derives one from the hash, and builds a Channel row. It writes the map back only when new
 * fingerprints appeared, then swaps the in-memory map. Stored ids are never removed, so an entry
 * that leaves and later returns gets its old id.
 */
package com.belrotra.currytv.data;

import android.util.AtomicFile;

import com.belrotra.currytv.model.Channel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PlaylistIdentityRegistry {
    private static final String HEADER = "CurryPlaylistIds v1";
    private static final int MAX_REGISTRY_BYTES = 16 * 1024 * 1024;
    private static final int FIRST_ID = 1_000_001;
    /**
     * Counts the ints from FIRST_ID to Integer.MAX_VALUE inclusive: 2_147_483_647 - 1_000_001 + 1
     * = 2_146_483_647. The long literal keeps the +1 from overflowing.
     */
    private static final long ID_RANGE = Integer.MAX_VALUE - FIRST_ID + 1L;

    private final File directory;
    private final AtomicFile file;
    private Map<String, Integer> identities;

    PlaylistIdentityRegistry(File privateDirectory) {
        directory = privateDirectory;
        file = new AtomicFile(new File(privateDirectory, "playlist-identities-v1.txt"));
        // Reads eagerly: a missing file gives an empty registry, while a malformed file makes the
        // constructor throw IllegalStateException.
        identities = read();
    }

    synchronized List<Channel> channels(String prefix, List<M3uPlaylistParser.Entry> entries) {
        if (!"p".equals(prefix) && !"px".equals(prefix)) {
            throw new IllegalArgumentException("Unsupported playlist source");
        }
        // Works on a copy so that identities stays unchanged if write throws below.
        Map<String, Integer> merged = new LinkedHashMap<>(identities);
        Map<Integer, String> usedIds = new HashMap<>();
        // Reverse index from id to fingerprint, so collision probing is a hash lookup rather than
        // a scan.
        for (Map.Entry<String, Integer> stored : merged.entrySet()) usedIds.put(stored.getValue(), stored.getKey());
        // Rows sharing name and group are told apart by the order in which they appear.
        Map<String, Integer> sightings = new HashMap<>();
        List<Channel> rows = new ArrayList<>();
        for (M3uPlaylistParser.Entry entry : entries) {
            // The ordinal-0 fingerprint is only a counting key: the first row with a given name
            // and group gets ordinal 0, the next one 1, and so on.
            String baseFingerprint = fingerprint(prefix, entry.name, entry.group, 0);
            Integer seen = sightings.get(baseFingerprint);
            int ordinal = seen == null ? 0 : seen;
            sightings.put(baseFingerprint, ordinal + 1);
            String fingerprint = fingerprint(prefix, entry.name, entry.group, ordinal);
            Integer existing = merged.get(fingerprint);
            if (existing == null) {
                int candidate = candidate(fingerprint);
                while (usedIds.containsKey(candidate)) {
                    // Linear probing that wraps from Integer.MAX_VALUE back to FIRST_ID, so a new
                    // id always stays in range.
                    candidate = candidate == Integer.MAX_VALUE ? FIRST_ID : candidate + 1;
                }
                existing = candidate;
                merged.put(fingerprint, candidate);
                usedIds.put(candidate, fingerprint);
            }
            String groupTitle = entry.group.isEmpty() ? "Other" : entry.group;
            rows.add(new Channel(existing, entry.name,
                    prefix.toUpperCase(Locale.US) + " \u00b7 " + groupTitle,
                    "",
                    entry.logo, entry.streamUrl, -1, Collections.<String>emptyList(),
                    Collections.<String>emptyList(), false, prefix, entry.tvgId));
        }
        // Entries are only ever added to merged, so a size change means new fingerprints and is
        // the only case that needs a write.
        if (merged.size() != identities.size()) {
            write(merged);
            identities = merged;
        }
        return Collections.unmodifiableList(rows);
    }

    static String fingerprint(String prefix, String name, String group, int ordinal) {
        try {
            StringBuilder payload = new StringBuilder()
                    .append(prefix).append('\0').append(name).append('\0')
                    .append(group).append('\0').append(ordinal);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(payload.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest) {
                // Character.forDigit yields lowercase hex, which is the form read accepts with its
                // [0-9a-f]{64} check.
                hex.append(Character.forDigit((value >>> 4) & 0x0F, 16));
                hex.append(Character.forDigit(value & 0x0F, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Playlist identity hashing is unavailable");
        }
    }

    static int candidate(String fingerprint) {
        // The first 8 hex digits give 32 bits, at most 0xFFFFFFFF = 4_294_967_295. That value %
        // 2_146_483_647 = 2_000_001, plus FIRST_ID = 3_000_002, so every result lands in
        // [FIRST_ID, Integer.MAX_VALUE].
        long prefix = Long.parseLong(fingerprint.substring(0, 8), 16);
        return (int) (FIRST_ID + prefix % ID_RANGE);
    }

    private Map<String, Integer> read() {
        Map<String, Integer> result = new LinkedHashMap<>();
        Map<Integer, String> usedIds = new HashMap<>();
        try (InputStream input = file.openRead()) {
            String[] lines = CatalogRepository.read(input, MAX_REGISTRY_BYTES).split("\n");
            // String.split drops trailing empty strings, so the final newline that write emits
            // does not create an empty record.
            if (lines.length == 0 || !HEADER.equals(lines[0])) throw new IllegalArgumentException();
            for (int i = 1; i < lines.length; i++) {
                // A limit of -1 keeps empty fields, so a line like "hash " still has two fields
                // and then fails in parseInt.
                String[] fields = lines[i].split(" ", -1);
                if (fields.length != 2 || !fields[0].matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException();
                }
                int identity = Integer.parseInt(fields[1]);
                // Ids below FIRST_ID, repeated fingerprints and repeated ids all reject the whole
                // file. The upper bound is already enforced by parseInt.
                if (identity < FIRST_ID || result.containsKey(fields[0])
                        || usedIds.containsKey(identity)) {
                    throw new IllegalArgumentException();
                }
                result.put(fields[0], identity);
                usedIds.put(identity, fields[0]);
            }
            return result;
        } catch (FileNotFoundException e) {
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("Playlist favorite identity storage is unavailable");
        }
    }

    private void write(Map<String, Integer> values) {
        StringBuilder contents = new StringBuilder(HEADER).append('\n');
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            contents.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
        }
        byte[] bytes = contents.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_REGISTRY_BYTES) {
            throw new IllegalStateException("Playlist favorite identity storage is full");
        }
        // The directory is created lazily on the first save.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Playlist favorite identity storage is unavailable");
        }
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception e) {
            // failWrite drops the partial new file, so the previously committed registry stays
            // readable.
            if (output != null) file.failWrite(output);
            throw new IllegalStateException("Playlist favorite identities could not be saved");
        }
    }
}
