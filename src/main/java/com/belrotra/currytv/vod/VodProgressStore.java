/*
 * Keeps per-profile resume positions for non-series items in one JSON file under the no-backup
 * directory, written through AtomicFile. Each public call checks its input, then, under a lock
 * shared by all stores on the same file path in the process, reads the whole ledger, changes it in
 * memory and writes it back whole. Insertion order doubles as recency: save moves an entry to the
 * end and trimming drops from the front. An unreadable or invalid file yields an empty ledger,
 * which the next write replaces.
 */
package com.belrotra.currytv.vod;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VodProgressStore {
    private static final int MAX_BYTES = 1048576;
    private static final int MAX_ENTRIES = 1000;
    /**
     * Maps an absolute file path to one monitor so separate instances for the same file serialize
     * their read-modify-write cycles.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    private final AtomicFile file;
    private final Object lock;

    public VodProgressStore(Context context) {
        this(context, "vod-progress-v1");
    }

    public VodProgressStore(Context context, String name) {
        // The name becomes part of a file name, so it is limited to 1 to 100 letters, digits,
        // underscores or hyphens.
        if (name == null || !name.matches("[A-Za-z0-9_-]{1,100}")) {
            throw new IllegalArgumentException("Invalid progress store");
        }
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), name + ".json"));
        lock = LOCKS.computeIfAbsent(file.getBaseFile().getAbsolutePath(), ignored -> new Object());
    }

    public long position(String profileId, VodItem item) {
        check(profileId, item);
        synchronized (lock) {
            JSONObject entry = read().get(key(profileId, item));
            // Stored values pass through resume again, so a missing entry and one now within its
            // last ten seconds both return 0.
            return entry == null ? 0 : resume(entry.optLong("position"), entry.optLong("duration"));
        }
    }

    public void save(String profileId, VodItem item, long position, long duration) {
        check(profileId, item);
        synchronized (lock) {
            LinkedHashMap<String, JSONObject> entries = read();
            String key = key(profileId, item);
            // Removing first and re-inserting puts the key at the end of the LinkedHashMap, since
            // a plain put on an existing key keeps its old place; when resume yields 0 the entry
            // simply stays removed, clearing progress for a finished or invalid position.
            entries.remove(key);
            long safe = resume(position, duration);
            if (safe > 0) {
                JSONObject entry = new JSONObject();
                try {
                    entry.put("profile", profileId)
                            .put("identity", item.stableId())
                            .put("position", safe)
                            .put("duration", Math.max(0, duration));
                } catch (JSONException error) {
                    // JSON rejects invalid Java primitives; safe values cannot reach this path.
                    throw new IllegalStateException(error);
                }
                entries.put(key, entry);
            }
            // Drops the least recently saved entries until at most 1000 remain.
            while (entries.size() > MAX_ENTRIES) {
                entries.remove(entries.keySet().iterator().next());
            }
            write(entries);
        }
    }

    public void removeProfile(String profileId) {
        // A null profile is a no-op; otherwise the file is rewritten even when nothing matched.
        if (profileId == null) {
            return;
        }
        synchronized (lock) {
            LinkedHashMap<String, JSONObject> entries = read();
            Iterator<JSONObject> iterator = entries.values().iterator();
            while (iterator.hasNext()) {
                if (profileId.equals(iterator.next().optString("profile"))) {
                    iterator.remove();
                }
            }
            write(entries);
        }
    }

    private static long resume(long position, long duration) {
        // Seven days in milliseconds: 604,800,000.
        final long MAX_POSITION = 7L * 24 * 60 * 60 * 1_000L;
        if (position <= 0 || position > MAX_POSITION || duration < 0 || duration > MAX_POSITION) {
            return 0;
        }
        // Positions within the last ten seconds count as finished: with a 3,600,000 ms duration,
        // 3,590,000 or more returns 0 while 3,000,000 is kept; a zero duration means unknown and
        // keeps any valid position.
        return duration > 0 && position >= Math.max(0, duration - 10_000) ? 0 : position;
    }

    private static void check(String profileId, VodItem item) {
        // The newline ban keeps the profile-plus-identity key unambiguous, and the 160-character
        // cap matches what read accepts.
        if (profileId == null || profileId.isEmpty() || profileId.length() > 160 || profileId.indexOf('\n') >= 0
                || item == null || "series".equals(item.type)) {
            throw new IllegalArgumentException("Invalid progress identity");
        }
    }

    private static String key(String profileId, VodItem item) {
        return profileId + '\n' + item.stableId();
    }

    // Callers hold the lock.
    private LinkedHashMap<String, JSONObject> read() {
        try (InputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Caps the file at 1,048,576 bytes and treats an oversized file as empty rather
                // than parsing part of it.
                if (output.size() + count > MAX_BYTES) {
                    return new LinkedHashMap<>();
                }
                output.write(buffer, 0, count);
            }
            JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (root.getInt("version") != 1) {
                return new LinkedHashMap<>();
            }
            JSONArray array = root.getJSONArray("entries");
            if (array.length() > MAX_ENTRIES) {
                return new LinkedHashMap<>();
            }
            LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject entry = array.getJSONObject(index);
                String profileId = entry.getString("profile");
                String identity = entry.getString("identity");
                // One bad entry, including a position resume would reset, discards the whole
                // ledger rather than only that entry.
                if (profileId.length() > 160 || profileId.indexOf('\n') >= 0 || identity.length() > 240
                        || resume(entry.getLong("position"), entry.getLong("duration")) == 0) {
                    return new LinkedHashMap<>();
                }
                entries.put(profileId + '\n' + identity, entry);
            }
            return entries;
        } catch (IOException | JSONException | RuntimeException ignored) {
            return new LinkedHashMap<>();
        }
    }

    // Callers hold the lock.
    private void write(LinkedHashMap<String, JSONObject> entries) {
        FileOutputStream output = null;
        try {
            JSONArray array = new JSONArray();
            for (JSONObject entry : entries.values()) {
                array.put(entry);
            }
            byte[] data = new JSONObject().put("version", 1).put("entries", array).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // Checking size before startWrite leaves the existing file untouched when the ledger
            // is too large.
            if (data.length > MAX_BYTES) {
                throw new IOException("Progress ledger too large");
            }
            output = file.startWrite();
            output.write(data);
            file.finishWrite(output);
        } catch (IOException | JSONException error) {
            if (output != null) {
                // failWrite discards the partial new file, so the previous contents stay the
                // readable version.
                file.failWrite(output);
            }
            throw new IllegalStateException("Viewing progress could not be saved");
        }
    }
}
