/*
 * Builds and serves an immutable TV channel and programme-guide snapshot from a bundled channel
 * map, on-disk caches, a remote catalog and guide, and up to two imported playlists, "p" and "px".
 * The constructor starts from the bundled map and swaps in the cached catalog and guide files when
 * they validate. It then publishes a first snapshot with fetch time 0, so the first load call
 * always goes to the network. load fetches again at most every five minutes unless forced, or
 * rebuilds when configurePlaylists has marked the playlists dirty, then merges curated and
 * playlist channels into a new snapshot. Readers use cached or the delegating query methods
 * without locking, while the methods that change state are synchronized.
 */
package com.belrotra.currytv.data;

import android.content.Context;
import android.util.AtomicFile;

import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogRepository {
    /**
     * Shared prefix for the catalog, map and guide downloads and for every gateway URL built by
     * gatewayUrl.
     */
    private static final String BASE = "https://catalog.example/tv/";
    /**
     * Five minutes: load goes back to the network once at least this long has passed since
     * snapshot.fetchedAtMs.
     */
    private static final long REFRESH_MS = 5 * 60 * 1000L;

    /**
     * Immutable view handed to readers: the constructor copies the channel list and each program
     * list into unmodifiable collections and precomputes per-id lookups, so queries never touch
     * the repository's changing fields.
     */
    public static final class Snapshot {
        public final List<Channel> channels;
        public final Map<Integer, List<Program>> programs;
        public final long generatedAtMs;
        public final String guideStatus;
        /**
         * Set to the time of the last network refresh attempt by load, whether or not it
         * succeeded, and 0 until the first one.
         */
        public final long fetchedAtMs;
        /**
         * As set by the repository: "bundled" or "cached" from the constructor, then "cached" or
         * "available" after each refresh.
         */
        public final String catalogStatus;
        private final Map<Integer, Channel> byId;
        /**
         * Per channel id, the normalised name, category, city and aliases joined by spaces; filter
         * matches query terms against it.
         */
        private final Map<Integer, String> searchText;
        private final Map<Integer, String> categoryText;

        public Snapshot(List<Channel> channels, Map<Integer, List<Program>> programs,
                        long generatedAtMs, String guideStatus, long fetchedAtMs, String catalogStatus) {
            // If two channels share an id, the list keeps both but the per-id maps below keep only
            // the later one.
            this.channels = Collections.unmodifiableList(new ArrayList<>(channels));
            LinkedHashMap<Integer, List<Program>> copy = new LinkedHashMap<>();
            for (Map.Entry<Integer, List<Program>> entry : programs.entrySet()) {
                copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
            this.programs = Collections.unmodifiableMap(copy);
            this.generatedAtMs = generatedAtMs;
            this.guideStatus = guideStatus;
            this.fetchedAtMs = fetchedAtMs;
            this.catalogStatus = catalogStatus;
            HashMap<Integer, Channel> ids = new HashMap<>();
            HashMap<Integer, String> search = new HashMap<>();
            HashMap<Integer, String> category = new HashMap<>();
            for (Channel channel : channels) {
                ids.put(channel.id, channel);
                // normalize collapses the extra spaces that join adds; for example name "Fox
                // Sports 1", category "Sports", city "" and aliases ["FS1"] give "fox sports 1
                // sports fs1".
                search.put(channel.id, normalize(channel.name + " " + channel.category + " " + channel.city
                        + " " + join(channel.aliases)));
                category.put(channel.id, normalize(channel.category));
            }
            byId = Collections.unmodifiableMap(ids);
            searchText = Collections.unmodifiableMap(search);
            categoryText = Collections.unmodifiableMap(category);
        }

        public Channel channel(int id) { return byId.get(id); }

        public List<Program> programsFor(int id) {
            List<Program> values = programs.get(id);
            // An unknown id gives an empty list instead of null, so now, next and callers can
            // iterate without checks.
            return values == null ? Collections.emptyList() : values;
        }

        /**
         * Returns the first program, in list order, whose isCurrent accepts nowMs, or null when
         * none does; normalizeGuide sorts curated lists by start time.
         */
        public Program now(int channelId, long nowMs) {
            for (Program program : programsFor(channelId)) {
                if (program.isCurrent(nowMs)) return program;
            }
            return null;
        }

        /**
         * Picks the first program in list order that starts after nowMs and, if something is
         * airing, no earlier than its end. Example: nowMs 10, current 0–60, entries starting at 30
         * and 60: 30 is skipped as it overlaps the current slot, so the one at 60 is returned.
         */
        public Program next(int channelId, long nowMs) {
            Program current = now(channelId, nowMs);
            for (Program program : programsFor(channelId)) {
                if (program.startMs > nowMs && (current == null || program.startMs >= current.endMs)) {
                    return program;
                }
            }
            return null;
        }

        public List<Channel> filter(String query, String category) {
            String needle = normalize(query);
            // An empty or punctuation-only query gives no terms, so every channel passing the
            // category check is returned.
            String[] terms = needle.isEmpty() ? new String[0] : needle.split(" ");
            String wanted = normalize(category);
            // Uses the raw trimmed lowercase text because normalize would strip the "@" and ":" of
            // the prefix; "@source:PX " gives the source filter "px".
            String filter = category == null ? "" : category.trim().toLowerCase(Locale.US);
            String sourceFilter = filter.startsWith("@source:") ? filter.substring("@source:".length()) : null;
            ArrayList<Channel> result = new ArrayList<>();
            // The label lets a failed term in the inner loop skip straight to the next channel.
            candidate:
            for (Channel channel : channels) {
                if (sourceFilter != null) {
                    if (!sourceFilter.equals(channel.source)) continue;
                } else if (wanted.equals("all news")) {
                    String channelCategory = categoryText.get(channel.id);
                    if (!"news".equals(channelCategory) && !"p news networks".equals(channelCategory)
                            && !"px news networks".equals(channelCategory)) continue;
                } else if (!wanted.isEmpty() && !wanted.equals("all") && !wanted.equals(categoryText.get(channel.id))) continue;
                // Each term must be a substring of the search text, in any order, so "1 fox" and
                // the partial "spo" both match "fox sports 1 sports fs1".
                String text = searchText.get(channel.id);
                for (String term : terms) if (!text.contains(term)) continue candidate;
                result.add(channel);
            }
            return result;
        }
    }

    /**
     * Returns the raw playlist text for source "p" or "px", later passed to M3uPlaylistParser; any
     * exception makes refreshPlaylists fall back to the cached copy.
     */
    public interface PlaylistLoader { String load(String source) throws Exception; }

    private final File directory;
    private final PlaylistGuideRepository playlistGuide;
    /**
     * Volatile so unsynchronized readers see the latest snapshot; it is only ever replaced whole.
     */
    private volatile Snapshot snapshot;
    /**
     * Volatile because playlistCount reads it without taking the lock.
     */
    private volatile Set<String> selectedPlaylists = Collections.emptySet();
    private PlaylistLoader playlistLoader;
    private PlaylistIdentityRegistry playlistIdentities;
    /**
     * Bundled map; every cached or downloaded catalog entry must match one of its channels by
     * playbackId, originalName and sid.
     */
    private final JSONObject trusted;
    /**
     * Last parsed channel list per source, kept even after a source is deselected; load merges
     * only the selected ones.
     */
    private final Map<String, List<Channel>> imported = new LinkedHashMap<>();
    /**
     * Concurrent map because playlistStatus reads it without the lock while load writes it.
     */
    private final Map<String, String> playlistStatuses = new ConcurrentHashMap<>();
    /**
     * Catalog channels without playlist channels; load rebuilds the combined list from here, so
     * playlist channels are never added twice.
     */
    private List<Channel> curatedChannels;
    /**
     * Newest accepted guide JSON; it survives failed fetches and is reused by every snapshot
     * rebuild.
     */
    private JSONObject lastGuide;
    /**
     * Set by configurePlaylists so the next load rebuilds even inside the refresh window.
     */
    private boolean playlistsDirty;

    public CatalogRepository(Context context) {
        directory = new File(context.getFilesDir(), "curry-metadata");
        playlistGuide = new PlaylistGuideRepository(directory);
        JSONObject bundled;
        // The asset is capped at 512 KiB; any failure, including an oversize file or bad JSON,
        // aborts construction.
        try (InputStream input = context.getAssets().open("curry-playback-map.json")) {
            bundled = new JSONObject(read(input, 512 * 1024));
        } catch (Exception error) {
            throw new IllegalStateException("Verified channel catalog is missing");
        }
        trusted = bundled;
        List<Channel> channels = bootstrap(trusted);
        String status = "bundled";
        try {
            // Both files are needed because normalizeCatalog pairs them; a failing or empty result
            // leaves the bundled list and status "bundled".
            String cachedCatalog = readCache(directory, "channels.json", 4 * 1024 * 1024);
            String cachedMap = readCache(directory, "map.json", 512 * 1024);
            if (cachedCatalog != null && cachedMap != null) {
                List<Channel> override = normalizeCatalog(new JSONArray(cachedCatalog),
                        new JSONObject(cachedMap), trusted);
                if (!override.isEmpty()) { channels = override; status = "cached"; }
            }
        } catch (Exception ignored) { }
        try {
            String cachedGuide = readCache(directory, "guide.json", 12 * 1024 * 1024);
            if (cachedGuide != null) {
                JSONObject parsed = new JSONObject(cachedGuide);
                // A cached guide needs programs for only one channel plus a plausible generation
                // time, unlike load, which demands a minimum count.
                if (!normalizeGuide(channels, parsed).isEmpty() && plausibleGenerated(parsed)) {
                    lastGuide = parsed;
                }
            }
        } catch (Exception ignored) { }
        curatedChannels = channels;
        // Both sources start disabled until configurePlaylists selects them and a load fetches
        // them.
        playlistStatuses.put("p", "disabled");
        playlistStatuses.put("px", "disabled");
        // Fetch time 0 forces a network refresh on the first load; passing false means a cached
        // guide reports at most "cached".
        snapshot = makeSnapshot(channels, lastGuide, 0, status, false);
    }

    public Snapshot cached() { return snapshot; }

    /**
     * Every argument is validated before any field changes, so a rejected call leaves the previous
     * configuration intact.
     */
    public synchronized void configurePlaylists(Set<String> enabled, PlaylistLoader loader) {
        if (enabled == null) throw new IllegalArgumentException("Playlist sources are required");
        for (String source : enabled) requirePlaylistSource(source);
        if (!enabled.isEmpty() && loader == null) throw new IllegalArgumentException("Playlist transport is required");
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        // Rebuilt in fixed order "p" then "px", whatever the caller's set order, which fixes the
        // order playlist channels are appended in load.
        for (String source : Arrays.asList("p", "px")) if (enabled.contains(source)) normalized.add(source);
        selectedPlaylists = Collections.unmodifiableSet(normalized);
        playlistLoader = loader;
        playlistsDirty = true;
        // Selected sources keep their previous status until the next load updates it.
        for (String source : Arrays.asList("p", "px")) {
            if (!selectedPlaylists.contains(source)) playlistStatuses.put(source, "disabled");
        }
    }

    public String playlistStatus(String source) {
        requirePlaylistSource(source);
        return playlistStatuses.get(source);
    }

    /**
     * Counts channels of that source in the current snapshot, so the result changes only once load
     * has rebuilt it.
     */
    public int playlistCount(String source) {
        requirePlaylistSource(source);
        if (!selectedPlaylists.contains(source)) return 0;
        int count = 0;
        for (Channel channel : snapshot.channels) if (source.equals(channel.source)) count++;
        return count;
    }

    private static void requirePlaylistSource(String source) {
        if (!"p".equals(source) && !"px".equals(source)) {
            throw new IllegalArgumentException("Unsupported playlist source");
        }
    }

    /**
     * Synchronized, so refreshes and playlist rebuilds never interleave; callers block while
     * network requests run.
     */
    public synchronized Snapshot load(boolean force) {
        long now = System.currentTimeMillis();
        // Example: fetched at 1,000,000 ms; at 1,299,999 the 299,999 ms gap is under REFRESH_MS
        // and no refresh happens, at 1,300,000 it does.
        boolean refresh = force || snapshot.fetchedAtMs <= 0 || now - snapshot.fetchedAtMs >= REFRESH_MS;
        if (!refresh && !playlistsDirty) return snapshot;
        List<Channel> channels = curatedChannels;
        String catalogStatus = snapshot.catalogStatus;
        boolean updatedGuide = false;
        if (refresh) {
            // Set before trying, so a failed or too small download reports "cached" even when the
            // channels came from the bundled map.
            catalogStatus = "cached";
            try {
                String catalogBody = HttpJson.get(BASE + "channels.json", 4 * 1024 * 1024);
                String mapBody = HttpJson.get(BASE + "curry-playback-map.json", 512 * 1024);
                List<Channel> loaded = normalizeCatalog(new JSONArray(catalogBody), new JSONObject(mapBody), trusted);
                // Fewer than 100 valid channels discards the download and keeps the previous list;
                // the cache files are written only after this check passes.
                if (loaded.size() >= 100) {
                    channels = loaded;
                    catalogStatus = "available";
                    writeCache(directory, "channels.json", catalogBody);
                    writeCache(directory, "map.json", mapBody);
                }
            } catch (Exception ignored) { }
            // The first plausible guide ends the search, even if it is older than the one already held.
            for (String path : Arrays.asList("curry-guide.php", "tv-curry-guide.json")) {
                try {
                    String body = HttpJson.get(BASE + path, 12 * 1024 * 1024, 8000, 25000);
                    JSONObject candidate = new JSONObject(body);
                    // Example: 150 channels need programs for 75; 400 channels are capped at 100;
                    // an empty or one-channel list needs 1.
                    int threshold = Math.min(100, Math.max(1, channels.size() / 2));
                    if (normalizeGuide(channels, candidate).size() >= threshold
                            && plausibleGenerated(candidate)) {
                        long generatedAt = timestamp(candidate.opt("generated"));
                        long previous = lastGuide == null ? 0 : timestamp(lastGuide.opt("generated"));
                        // An equal timestamp also replaces the held guide and rewrites the cache.
                        if (lastGuide == null || generatedAt >= previous) {
                            lastGuide = candidate;
                            updatedGuide = true;
                            writeCache(directory, "guide.json", body);
                        }
                        break;
                    }
                } catch (Exception ignored) { }
            }
            // Stored after the guide loop, so the accepted guide was checked against this same
            // list.
            curatedChannels = channels;
        }
        // Runs on every refresh or dirty rebuild, so the loader is called for each selected source
        // each time.
        refreshPlaylists();
        ArrayList<Channel> combined = new ArrayList<>(curatedChannels);
        for (String source : selectedPlaylists) {
            List<Channel> playlist = imported.get(source);
            if (playlist != null) combined.addAll(playlist);
        }
        playlistsDirty = false;
        // Fetch time advances only on a network refresh, so a playlist-only rebuild does not delay
        // the next catalog check.
        snapshot = makeSnapshot(combined, lastGuide, refresh ? now : snapshot.fetchedAtMs,
                catalogStatus, updatedGuide);
        return snapshot;
    }

    /**
     * Called only from load, under its lock, so the imported map and statuses change in one thread
     * at a time.
     */
    private void refreshPlaylists() {
        for (String source : selectedPlaylists) {
            String sourceCache = "playlist-" + source + ".m3u";
            // The disk copy is read at most once per source per repository, and only gives a
            // fallback if the fresh load below fails.
            if (!imported.containsKey(source)) {
                try {
                    String cached = readCache(directory, sourceCache, M3uPlaylistParser.MAX_BYTES);
                    if (cached != null) imported.put(source, importedChannels(source, cached));
                } catch (Exception ignored) { }
            }
            try {
                String body = playlistLoader.load(source);
                List<Channel> loaded = importedChannels(source, body);
                imported.put(source, loaded);
                // The cache is written only after parsing returns, so a body that throws while
                // parsing leaves the previous cache in place.
                writeCache(directory, sourceCache, body);
                playlistStatuses.put(source, "available");
            } catch (Exception error) {
                playlistStatuses.put(source, imported.containsKey(source) ? "cached" : "unavailable");
            }
        }
    }

    private List<Channel> importedChannels(String source, String body) {
        List<M3uPlaylistParser.Entry> entries = M3uPlaylistParser.parse(body);
        // The identity registry is created on first import.
        if (playlistIdentities == null) playlistIdentities = new PlaylistIdentityRegistry(directory);
        return playlistIdentities.channels(source, entries);
    }

    /**
     * Each call reads whichever snapshot is current at that moment; for consistent results across
     * calls, use one cached() result.
     */
    public Channel channel(int id) { return snapshot.channel(id); }
    public Program now(int channelId, long nowMs) { return snapshot.now(channelId, nowMs); }
    public Program next(int channelId, long nowMs) { return snapshot.next(channelId, nowMs); }
    public List<Program> programsFor(int channelId) { return snapshot.programsFor(channelId); }
    public List<Channel> filter(String query, String category) { return snapshot.filter(query, category); }
    public String playlistGuideStatus(String source) {
        requirePlaylistSource(source);
        return playlistGuide.status(source);
    }

    /**
     * The playlist guide refresh runs before the lock, so it does not block load or
     * configurePlaylists; the rebuild then uses the snapshot current at that point, keeping
     * channels from any load that ran meanwhile.
     */
    public Snapshot loadPlaylistGuide(boolean force) {
        playlistGuide.refresh(snapshot.channels, force);
        synchronized (this) {
            Snapshot current = snapshot;
            snapshot = makeSnapshot(current.channels, lastGuide,
                    current.fetchedAtMs, current.catalogStatus,
                    "available".equals(current.guideStatus));
            return snapshot;
        }
    }

    private Snapshot makeSnapshot(List<Channel> channels, JSONObject guide, long fetchedAt,
                                  String catalogStatus, boolean updatedGuide) {
        // Returns a new mutable map, which the next line extends with playlist programs.
        Map<Integer, List<Program>> programs = normalizeGuide(channels, guide);
        boolean curatedEmpty = programs.isEmpty();
        // Playlist-guide programs are added after the curated ones and replace them for any
        // channel id both contain.
        programs.putAll(playlistGuide.cachedPrograms(channels));
        long generated = guide == null ? 0 : timestamp(guide.opt("generated"));
        long now = System.currentTimeMillis();
        boolean current = false;
        for (List<Program> values : programs.values()) {
            for (Program program : values) if (program.endMs > now) { current = true; break; }
        }
        // Example: a program still running and a guide generated 10 hours ago give "available" if
        // just downloaded and not marked "stale", "cached" otherwise; generated 40 hours ago gives
        // "stale". A null guide has generated 0 and falls to "stale".
        String status = programs.isEmpty() ? "unavailable"
                : current && generated > 0 && now - generated <= 36L * 60L * 60L * 1000L
                ? (updatedGuide && !"stale".equals(guide.optString("status")) ? "available" : "cached") : "stale";
        // Only playlist guides have programs: the status follows the playlist guides instead.
        if (curatedEmpty && !programs.isEmpty()) {
            status = "stale";
            for (String source : Arrays.asList("p", "px")) {
                String playlistStatus = playlistGuide.status(source);
                if ("available".equals(playlistStatus)) { status = "available"; break; }
                if ("cached".equals(playlistStatus)) status = "cached";
            }
        }
        return new Snapshot(channels, programs, generated, status, fetchedAt, catalogStatus);
    }
    /**
     * Rejects a missing or unparsable generation time and any time more than five minutes ahead of
     * the device clock.
     */
    private static boolean plausibleGenerated(JSONObject guide) {
        long generated = timestamp(guide.opt("generated"));
        long now = System.currentTimeMillis();
        return generated > 0 && generated <= now + 5 * 60 * 1000L;
    }

    /**
     * Keeps only map entries that agree with a trusted channel and point at a matching catalog
     * entry, building each channel from trusted data plus the catalog's logo.
     */
    public static List<Channel> normalizeCatalog(JSONArray catalog, JSONObject playback, JSONObject trusted) {
        HashMap<Integer, JSONObject> trustedById = new HashMap<>();
        JSONArray trustedChannels = trusted.optJSONArray("channels");
        if (trustedChannels != null) {
            for (int i = 0; i < trustedChannels.length(); i++) {
                JSONObject channel = trustedChannels.optJSONObject(i);
                // Trusted entries without an integer playbackId all land on key -1, where the last
                // one wins.
                if (channel != null) trustedById.put(channel.optInt("playbackId", -1), channel);
            }
        }
        JSONArray mapped = playback.optJSONArray("channels");
        ArrayList<Channel> channels = new ArrayList<>();
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        // No channels array gives an empty list, which the constructor and load both reject.
        if (mapped == null) return channels;
        for (int i = 0; i < mapped.length(); i++) {
            JSONObject map = mapped.optJSONObject(i);
            if (map == null) continue;
            // strictInt turns strings, fractions and negatives into -1, which finds a trusted
            // entry only when one was stored under -1.
            int playbackId = strictInt(map.opt("playbackId"));
            JSONObject trustedChannel = trustedById.get(playbackId);
            // The first map entry for a playbackId wins; later duplicates are skipped, as are
            // entries whose originalName or sid differ from the trusted channel.
            if (trustedChannel == null || seen.contains(playbackId) ||
                    !trustedChannel.optString("originalName").equals(map.optString("originalName")) ||
                    !trustedChannel.optString("sid").equals(map.optString("sid"))) continue;
            int catalogIndex = strictInt(map.opt("catalogIndex"));
            JSONObject source = null;
            // The stated index is used only if its entry matches; otherwise the first matching
            // entry is taken, so a map saying 5 while the match sits at 7 ends with catalogIndex
            // 7.
            if (catalogIndex >= 0 && catalogIndex < catalog.length() &&
                    sameSource(catalog.optJSONObject(catalogIndex), trustedChannel)) {
                source = catalog.optJSONObject(catalogIndex);
            } else {
                for (int j = 0; j < catalog.length(); j++) {
                    if (sameSource(catalog.optJSONObject(j), trustedChannel)) {
                        catalogIndex = j; source = catalog.optJSONObject(j); break;
                    }
                }
            }
            // Priority channels 151-153 without a catalog index are kept even without a catalog entry.
            boolean priority = trustedChannel.isNull("catalogIndex") && playbackId >= 151 && playbackId <= 153;
            if (source == null && !priority) continue;
            // Priority channels get catalogIndex -1 even when a matching catalog entry was found,
            // though that entry still supplies the logo.
            if (priority) catalogIndex = -1;
            channels.add(buildChannel(trustedChannel, catalogIndex, source));
            seen.add(playbackId);
        }
        // Sorted by id so output order does not depend on map order.
        Collections.sort(channels, Comparator.comparingInt(channel -> channel.id));
        return channels;
    }

    /**
     * The catalog stores the name under "n"; both it and sid must equal the trusted values.
     */
    private static boolean sameSource(JSONObject source, JSONObject trusted) {
        return source != null && trusted.optString("originalName").equals(source.optString("n")) &&
                trusted.optString("sid").equals(source.optString("sid"));
    }

    /**
     * Builds every trusted channel with no catalog check and no source, so bootstrap channels have
     * empty logos; a missing or non-integer catalogIndex becomes -1.
     */
    private static List<Channel> bootstrap(JSONObject trusted) {
        ArrayList<Channel> channels = new ArrayList<>();
        JSONArray array = trusted.optJSONArray("channels");
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject channel = array.optJSONObject(i);
            if (channel != null) channels.add(buildChannel(channel, strictInt(channel.opt("catalogIndex")), null));
        }
        Collections.sort(channels, Comparator.comparingInt(channel -> channel.id));
        return channels;
    }
    /**
     * Derives searchable aliases and league tags from the normalised name, category and city; the
     * LinkedHashSets drop repeats while keeping first-seen order.
     */
    private static Channel buildChannel(JSONObject trusted, int catalogIndex, JSONObject source) {
        int id = trusted.optInt("playbackId");
        String name = bounded(trusted.optString("name"), 240);
        String category = trusted.optString("group", "Other");
        String city = trusted.optString("city");
        // A trusted "guideCatalogIndex" overrides catalogIndex for the guide index argument passed
        // to Channel.
        int guideCatalogIndex = trusted.has("guideCatalogIndex") ? trusted.optInt("guideCatalogIndex", catalogIndex) : catalogIndex;
        // Reads the logo from "l", falling back to "logo"; safeLogo turns anything but a plain
        // https URL into "".
        String logo = source == null ? "" : safeLogo(source.optString("l", source.optString("logo")));
        LinkedHashSet<String> aliasSet = new LinkedHashSet<>();
        LinkedHashSet<String> leagueSet = new LinkedHashSet<>();
        JSONArray aliases = trusted.optJSONArray("aliases");
        if (aliases != null) for (int i = 0; i < aliases.length(); i++) aliasSet.add(bounded(aliases.optString(i), 150));
        String normalizedName = normalize(name);
        // has matches whole words only: "nfl network" gets the tag, "nflx" does not.
        if (has(normalizedName, "mlb")) { leagueSet.add("mlb"); aliasSet.add("Major League Baseball baseball"); }
        if (has(normalizedName, "nfl")) { leagueSet.add("nfl"); aliasSet.add("National Football League football"); }
        if (has(normalizedName, "nba")) { leagueSet.add("nba"); aliasSet.add("National Basketball Association basketball"); }
        // Matches "espn", "espn 2" and "espn2" as whole words, so ESPN2 also gets the MNF aliases
        // and, below, "ManningCast".
        boolean espn = normalizedName.matches(".*\\bespn\\s*\\d*\\b.*");
        if (espn || normalizedName.matches(".*\\btsn[1-5]?\\b.*")) leagueSet.addAll(Arrays.asList("mlb","nfl","nba"));
        if (normalizedName.matches(".*fox sports [12].*") || normalizedName.startsWith("tbs") || normalizedName.startsWith("trutv")) leagueSet.add("mlb");
        if (normalizedName.startsWith("tnt") || normalizedName.startsWith("trutv")) leagueSet.add("nba");
        // The category is compared exactly, not normalised, so "local tv" would not match.
        if (category.equals("Local TV")) {
            if (normalizedName.matches(".*\\b(cbs|fox|nbc|abc)\\b.*")) leagueSet.add("nfl");
            if (has(normalizedName, "fox")) leagueSet.add("mlb");
            if (has(normalizedName, "abc") || has(normalizedName, "nbc")) leagueSet.add("nba");
        }
        if (espn) aliasSet.addAll(Arrays.asList("Monday Night Football", "MNF"));
        if (normalizedName.contains("espn2")) aliasSet.add("ManningCast");
        if (category.equals("Local TV") && has(normalizedName, "nbc")) aliasSet.addAll(Arrays.asList("Sunday Night Football", "SNF"));
        if (normalizedName.matches(".*(sportsnet|yes network|marquee|midatlantic|msg|monumental|altitude|sny|new england sports|space city).*")) leagueSet.addAll(Arrays.asList("mlb","nba"));
        if (normalizedName.contains("msnbc")) aliasSet.add("MS NOW");
        if (normalizedName.contains("ms now")) aliasSet.add("MSNBC");
        if (normalizedName.contains("fox sports 1")) aliasSet.add("FS1");
        if (normalizedName.contains("fox sports 2")) aliasSet.add("FS2");
        // City must match a key exactly; "Chicago" adds Bears, Cubs, White Sox and Bulls as
        // aliases that filter can search.
        if (TEAM_ALIASES.containsKey(city)) aliasSet.addAll(Arrays.asList(TEAM_ALIASES.get(city).split("\\|")));
        // The last argument flags ids 151–153, the same range normalizeCatalog treats as priority.
        return new Channel(id, name, category, city, logo, gatewayUrl(id), guideCatalogIndex,
                new ArrayList<>(aliasSet), new ArrayList<>(leagueSet),
                id >= 151 && id <= 153);
    }

    /**
     * The first matching branch wins, so ids of 200 and up always get the NFL gateway; for example
     * 152 gives BASE + "gateway-priority.php?c=152", 47 the network gateway and 154 the sac
     * gateway.
     */
    public static String gatewayUrl(int id) {
        String path;
        if (id >= 200) path = "gateway-nfl.php";
        else if (Arrays.asList(1,2,19,20,29,30,39,46,47,89,90,148).contains(id)) path = "gateway-network.php";
        else if (id >= 154 && id <= 157) path = "gateway-sac.php";
        else if (id >= 150 && id <= 153) path = "gateway-priority.php";
        else path = "gateway.php";
        return BASE + path + "?c=" + id;
    }
    /**
     * Joins the team names with '|', which buildChannel splits again.
     */
    private static void putTeams(HashMap<String, String> map, String city, String... values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) { if (joined.length() > 0) joined.append('|'); joined.append(value); }
        map.put(city, joined.toString());
    }
    /**
     * City to pipe-joined team names, filled once by the static block below; declared before that
     * block so it exists when the block runs.
     */
    private static final HashMap<String, String> TEAM_ALIASES = new HashMap<>();
    static {
        putTeams(TEAM_ALIASES,"San Francisco","49ers","Giants","Warriors");
        putTeams(TEAM_ALIASES,"Chicago","Bears","Cubs","White Sox","Bulls");
        putTeams(TEAM_ALIASES,"Cincinnati","Bengals","Reds");
        putTeams(TEAM_ALIASES,"Buffalo","Bills");
        putTeams(TEAM_ALIASES,"Denver","Broncos","Rockies","Nuggets");
        putTeams(TEAM_ALIASES,"Cleveland","Browns","Guardians","Cavaliers");
        putTeams(TEAM_ALIASES,"Tampa Bay","Buccaneers","Bucs","Rays");
        putTeams(TEAM_ALIASES,"Phoenix","Cardinals","Diamondbacks","Suns");
        putTeams(TEAM_ALIASES,"Los Angeles","Chargers","Rams","Dodgers","Angels","Lakers","Clippers");
        putTeams(TEAM_ALIASES,"Kansas City","Chiefs","Royals");
        putTeams(TEAM_ALIASES,"Indianapolis","Colts","Pacers");
        putTeams(TEAM_ALIASES,"Washington DC","Commanders","Nationals","Wizards");
        putTeams(TEAM_ALIASES,"Dallas","Cowboys","Rangers","Mavericks");
        putTeams(TEAM_ALIASES,"Miami","Dolphins","Marlins","Heat");
        putTeams(TEAM_ALIASES,"Philadelphia","Eagles","Phillies","76ers","Sixers");
        putTeams(TEAM_ALIASES,"Atlanta","Falcons","Braves","Hawks");
        putTeams(TEAM_ALIASES,"New York","Giants","Jets","Yankees","Mets","Knicks","Nets");
        putTeams(TEAM_ALIASES,"Jacksonville","Jaguars");
        putTeams(TEAM_ALIASES,"Detroit","Lions","Tigers","Pistons");
        putTeams(TEAM_ALIASES,"Green Bay","Packers");
        putTeams(TEAM_ALIASES,"Charlotte","Panthers","Hornets");
        putTeams(TEAM_ALIASES,"Boston","Patriots","Red Sox","Celtics");
        putTeams(TEAM_ALIASES,"Las Vegas","Raiders","Athletics");
        putTeams(TEAM_ALIASES,"Baltimore","Ravens","Orioles");
        putTeams(TEAM_ALIASES,"New Orleans","Saints","Pelicans");
        putTeams(TEAM_ALIASES,"Seattle","Seahawks","Mariners");
        putTeams(TEAM_ALIASES,"Pittsburgh","Steelers","Pirates");
        putTeams(TEAM_ALIASES,"Houston","Texans","Astros","Rockets");
        putTeams(TEAM_ALIASES,"Nashville","Titans");
        putTeams(TEAM_ALIASES,"Minneapolis","Vikings","Twins","Timberwolves");
        putTeams(TEAM_ALIASES,"Sacramento","Kings");
    }

    /**
     * Maps each curated channel to its sorted, de-duplicated programs by following the channel's
     * guide index through the guide's "channels" list to a key in "programs".
     */
    public static Map<Integer, List<Program>> normalizeGuide(List<Channel> channels, JSONObject guide) {
        LinkedHashMap<Integer, List<Program>> result = new LinkedHashMap<>();
        if (guide == null) return result;
        JSONArray mapping = guide.optJSONArray("channels");
        JSONObject data = guide.optJSONObject("programs");
        if (mapping == null || data == null) return result;
        HashMap<Integer, String> guideIds = new HashMap<>();
        for (int i = 0; i < mapping.length(); i++) {
            JSONObject mapped = mapping.optJSONObject(i);
            // Only entries with a non-negative integer "i" and a non-empty "id" count; a repeated
            // "i" keeps the later id.
            if (mapped != null && strictInt(mapped.opt("i")) >= 0 &&
                    !mapped.optString("id").isEmpty()) {
                guideIds.put(strictInt(mapped.opt("i")), mapped.optString("id"));
            }
        }
        for (Channel channel : channels) {
            // Only channels with source "curry" get programs here; makeSnapshot adds playlist
            // programs separately.
            if (!"curry".equals(channel.source)) continue;
            String guideId = guideIds.get(channel.guideIndex);
            JSONArray raw = guideId == null ? null : data.optJSONArray(guideId);
            if (raw == null) continue;
            ArrayList<Program> programs = new ArrayList<>();
            LinkedHashSet<String> identities = new LinkedHashSet<>();
            // At most 4096 raw entries per channel are examined; extra entries are ignored.
            for (int i = 0; i < Math.min(raw.length(), 4096); i++) {
                JSONObject entry = raw.optJSONObject(i);
                if (entry == null) continue;
                // Accepts both long keys and short keys, preferring "start" and "end" when
                // present.
                long start = timestamp(entry.opt(entry.has("start") ? "start" : "s"));
                long end = timestamp(entry.opt(entry.has("end") ? "end" : "e"));
                // Drops entries with no time, an end not after the start, or a length above seven
                // days, which is 604,800,000 ms.
                if (start <= 0 || end <= start || end - start > 7L * 24L * 60L * 60L * 1000L) continue;
                String title = bounded(entry.optString("title", entry.optString("t", "Untitled program")), 1000);
                String identity = start + ":" + end + ":" + title;
                // Entries with the same start, end and title are kept once, even if their
                // descriptions differ.
                if (!identities.add(identity)) continue;
                programs.add(new Program(channel.id, title,
                        bounded(entry.optString("description", entry.optString("d")), 8000), start, end));
            }
            Collections.sort(programs, Comparator.comparingLong(program -> program.startMs));
            // Channels left with no valid programs get no key, so programsFor returns an empty
            // list for them.
            if (!programs.isEmpty()) result.put(channel.id, programs);
        }
        return result;
    }

    /**
     * Returns null for a missing, unreadable or oversize file, so callers treat every failure as
     * having no cache.
     */
    static String readCache(File directory, String name, int maximum) {
        AtomicFile file = new AtomicFile(new File(directory, name));
        try (InputStream input = file.openRead()) { return read(input, maximum); }
        catch (Exception ignored) { return null; }
    }
    /**
     * Fails silently; AtomicFile replaces the old file only on finishWrite, and failWrite discards
     * a partial write, so the previous cache survives an error.
     */
    static void writeCache(File directory, String name, String body) {
        if (!directory.isDirectory() && !directory.mkdirs()) return;
        AtomicFile file = new AtomicFile(new File(directory, name));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(body.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception ignored) {
            if (output != null) file.failWrite(output);
        }
    }

    /**
     * The limit is checked before each chunk is stored, so an oversize stream throws without
     * buffering it all; exactly maximum bytes is still allowed.
     */
    static String read(InputStream input, int maximum) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (bytes.size() + read > maximum) throw new IllegalArgumentException("Metadata too large");
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
    private static final Pattern SEARCH_MARKS = Pattern.compile("\\p{M}");
    private static final Pattern SEARCH_SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Decomposes with NFKD, strips combining marks, lowercases, spells "&" as "and" and collapses
     * every run of non-letters and non-digits to one space; "Café & Bar!" becomes "cafe and bar",
     * and null becomes "".
     */
    public static String normalize(String value) {
        return SEARCH_SEPARATORS
                .matcher(SEARCH_MARKS.matcher(Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKD))
                        .replaceAll("").toLowerCase(Locale.US).replace("&", " and "))
                .replaceAll(" ").trim();
    }
    /**
     * Cuts to max characters and then trims, so the result can be shorter than max; null gives "".
     */
    static String bounded(String value, int max) { return value == null ? "" : value.substring(0, Math.min(value.length(), max)).trim(); }
    /**
     * Padding both sides with spaces makes this a whole-word test on normalised text: "fox sports
     * 1" has "fox" but "foxy" does not.
     */
    private static boolean has(String value, String word) { return (" " + value + " ").contains(" " + word + " "); }
    /**
     * Puts a space before every value, and an empty list gives "".
     */
    private static String join(List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) result.append(' ').append(value);
        return result.toString();
    }
    /**
     * Only non-negative whole numbers within int range pass: 3.0 gives 3, while 3.5, -1 and the
     * string "3" all give -1.
     */
    private static int strictInt(Object value) {
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        if (number < 0 || number > Integer.MAX_VALUE || number != Math.floor(number)) return -1;
        return (int) number;
    }
    /**
     * Returns epoch milliseconds or 0 when the value cannot be used; 1.5e9 is read as seconds and
     * gives 1.5e12, while 2e12 stays as it is.
     */
    static long timestamp(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number) || number <= 0 || number > 9.0E12) return 0;
            // Values below 1e11 are taken as seconds, larger ones as milliseconds.
            return (long) (number < 100000000000L ? number * 1000.0 : number);
        }
        if (value instanceof String) {
            String text = (String) value;
            // Only plain digits with an optional fraction go this way; signs and exponents fall
            // through to the date formats and end as 0.
            if (text.matches("[0-9]+(?:\\.[0-9]+)?")) {
                try { return timestamp(Double.valueOf(text)); } catch (Exception ignored) { }
            }
            // Each pattern needs an explicit offset such as "Z" or "+02:00", parsing is strict,
            // and the whole string must be consumed; otherwise the next pattern is tried and 0 is
            // returned at the end.
            for (String format : Arrays.asList("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX")) {
                try {
                    SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                    parser.setLenient(false);
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    ParsePosition position = new ParsePosition(0);
                    Date parsed = parser.parse(text, position);
                    if (parsed != null && position.getIndex() == text.length()) return parsed.getTime();
                } catch (Exception ignored) { }
            }
        }
        return 0;
    }
    /**
     * Keeps only well-formed https URLs without user info; anything else, including a malformed
     * URL, gives "".
     */
    private static String safeLogo(String value) {
        try {
            URL url = new URL(value);
            if (!url.getProtocol().equals("https") || url.getUserInfo() != null) return "";
            return value;
        } catch (Exception ignored) { return ""; }
    }
}
