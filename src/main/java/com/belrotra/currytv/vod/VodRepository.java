/*
 * Fetches catalog pages, series details, single items and playback links from a video library
 * through an injected Transport, and checks response fields for type, length and format before
 * building VodItem, VodPage, VodSeries or VodPlayback values. Each public query snapshots the
 * profile, revision and allowed categories into a Scope and builds a JSON request from it. It then
 * hands the request to load, which calls the transport, falls back to a disk cache on I/O failure
 * for cacheable requests, re-checks the scope between steps, parses through a per-call lambda and
 * writes the parsed result back to the cache. A SecurityException from the transport blocks cache
 * fallback for that source and scope until a later fresh success. Queries must run off the main
 * thread, and close makes later scope checks fail.
 */
package com.belrotra.currytv.vod;

import android.content.Context;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VodRepository implements AutoCloseable {
    /**
     * Returns the server's JSON reply for one request. An IOException lets load fall back to the
     * cache, while a SecurityException is recorded as a denial and rethrown.
     */
    public interface Transport { JSONObject request(JSONObject body) throws IOException; }
    /**
     * Supplies the active profile, a revision counter and per-source category grants. A null grant
     * means no category restriction, as allowed and Scope.permits both treat it.
     */
    public interface Access {
        String profileId();
        long revision();
        Set<String> allowedCategories(String source, String type);
        default boolean sourceEnabled(String source) { return true; }
    }

    /**
     * MAX_JSON (1 MiB) bounds both a parsed response and a cache file read from disk, and
     * MAX_CACHE (16 MiB) bounds the whole cache directory in trimCache.
     */
    private static final int MAX_JSON = 1024 * 1024, MAX_CACHE = 16 * 1024 * 1024;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is both the freshness window in readCache and the
     * expiry age in trimCache.
     */
    private static final long CACHE_AGE = 24L * 60L * 60L * 1000L;
    /**
     * Static, so every instance serializes reads, writes and trims of the shared cache directory,
     * including instances built from different Contexts.
     */
    private static final Object CACHE_LOCK = new Object();
    private final Transport transport;
    private final Access access;
    private final File directory;
    /**
     * Maps a source to the scopeKey it was denied under. A matching entry stops load from serving
     * cached data for that source.
     */
    private final Map<String, String> deniedScopes = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public VodRepository(Context context, Transport transport, Access access) {
        this.transport = Objects.requireNonNull(transport);
        this.access = Objects.requireNonNull(access);
        // The directory is only created on the first successful cache write, so reads before then
        // simply miss.
        directory = new File(context.getCacheDir(), "vod-pages-v1");
    }

    public String profileId() { return access.profileId(); }
    public long revision() { return access.revision(); }

    /**
     * Returns false after close regardless of what Access reports.
     */
    public boolean sourceEnabled(String source) { return !closed && access.sourceEnabled(source); }

    /**
     * The test Scope.check relies on: the repository is open, the source is enabled, and the
     * profile and revision still equal the values captured earlier.
     */
    public boolean current(String source, String profileId, long revision) {
        return !closed && access.sourceEnabled(source)
            && Objects.equals(profileId, access.profileId()) && revision == access.revision();
    }

    public boolean allowed(VodItem item) {
        if (item == null || !sourceEnabled(item.source)) return false;
        // Episodes are checked against the "series" grant through grantType, so an episode is
        // visible exactly when its category is granted for series.
        Set<String> allowed = access.allowedCategories(item.source, grantType(item.type));
        return allowed == null || allowed.contains(item.categoryId);
    }

    /**
     * Maps "episode" to "series" and leaves every other type unchanged, so episodes share the
     * series category grant.
     */
    private static String grantType(String type) { return "episode".equals(type) ? "series" : type; }

    private void worker() {
        // On threads without a Looper, myLooper returns null, which differs from the main looper,
        // so such threads pass.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Library I/O requires a worker thread");
    }

    public VodPage catalog(String source, String type, String query, String category, int page) throws IOException {
        worker();
        // Only "vod" and "series" can be listed; episodes are reached through series.
        if (!"vod".equals(type) && !"series".equals(type)) throw failure();
        validPage(page);
        // Limits count UTF-8 bytes, so a 200-byte query may hold fewer than 200 characters; null
        // becomes "".
        String q = boundedInput(query, 200), requestedCategory = boundedInput(category, 100);
        // An empty category means no category filter; any other value must be a category id or
        // "_unclassified".
        validCategory(requestedCategory, true);
        Scope scope = new Scope(source, type);
        JSONObject request = payload(scope, "catalog", type);
        put(request, "q", q); put(request, "category", requestedCategory); put(request, "page", page);
        return load(request, scope, true, (response, stale) -> {
            Header header = header(response, scope, type);
            // A page carries at most 36 items and 2000 categories; a missing or longer array
            // rejects the whole response.
            JSONArray array = array(response, "items", 36), rawCategories = array(response, "categories", 2000);
            List<VodItem> items = new ArrayList<>(); Set<String> seen = new HashSet<>();
            String ordering = text(response, "ordering", 40, false);
            // Ordering is either absent or exactly VodPage.SEARCH_ORDER; any other version rejects
            // the page.
            if (!ordering.isEmpty() && !VodPage.SEARCH_ORDER.equals(ordering)) throw failure();
            Map<String, VodPage.Order> order = new LinkedHashMap<>();
            boolean filtered = false; VodPage.Order previousOrder = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject raw = object(array, i); VodItem item = parseItem(raw, header, type, null);
                // A repeated stableId anywhere in the raw list rejects the page, even if the
                // duplicate would later be filtered out.
                if (!seen.add(item.stableId())) throw failure();
                VodPage.Order itemOrder = null;
                if (!ordering.isEmpty()) {
                    // searchRank must be 0..3, and the sortKey is validated even for items that
                    // are filtered out later.
                    int rank = integer(raw, "searchRank", 0, 3); String key = text(raw, "sortKey", 8300, true);
                    // The key must be an even-length hex prefix, then '!', then the item id. For
                    // id "123", "0a1f!123" passes: '!' is at index 4 and the key ends with "!123".
                    // "0a1!123" fails because '!' is at index 3.
                    if (!key.matches("[0-9a-f]*![1-9][0-9]{0,11}") || (key.indexOf('!') % 2) != 0
                            || !key.endsWith("!" + item.id)) throw failure();
                    itemOrder = new VodPage.Order(rank, key);
                    // Orders must rise strictly across the raw list, hidden items included, so a
                    // tie or a step backwards rejects the page.
                    if (previousOrder != null && previousOrder.compareTo(itemOrder) >= 0) throw failure();
                    previousOrder = itemOrder;
                }
                // Items outside the grant or the requested category are dropped and mark the page
                // as filtered rather than failing it.
                if (!scope.permits(item) || (!requestedCategory.isEmpty()
                        && !requestedCategory.equals(item.categoryId))) { filtered = true; continue; }
                items.add(item);
                // An order entry is kept only for visible items, which pageJson relies on when it
                // writes each item's searchRank and sortKey.
                if (itemOrder != null) order.put(item.stableId(), itemOrder);
            }
            List<VodPage.Category> categories = new ArrayList<>(); Set<String> categoryIds = new HashSet<>();
            for (int i = 0; i < rawCategories.length(); i++) {
                JSONObject raw = object(rawCategories, i); String id = text(raw, "id", 100, true);
                validCategory(id, false); String name = text(raw, "name", 512, true);
                // Duplicate category ids reject the page; categories outside the grant are
                // silently left out.
                if (!categoryIds.add(id)) throw failure();
                if (scope.allowed == null || scope.allowed.contains(id)) categories.add(new VodPage.Category(id, name));
            }
            int responsePage = integer(response, "page", 1, 10000), total = integer(response, "total", 0, 10000000);
            // The reply must echo the requested page number.
            if (responsePage != page) throw failure();
            boolean hasMore = bool(response, "hasMore", false);
            // Once anything was hidden, the server's counts no longer describe what the caller
            // sees. For example, a total of 50 with 36 items of which 4 are hidden becomes total
            // 32 with hasMore false.
            if (filtered) { total = items.size(); hasMore = false; }
            else if (total < items.size()) throw failure();
            // A page is stale if it came from the cache or the server flagged it stale.
            return new VodPage(items, categories, responsePage, total, hasMore,
                stale || bool(response, "stale", false), ordering, order);
        }, this::pageJson);
    }

    /**
     * A null season lets the server choose the season; episodePage pages through that season's
     * episodes.
     */
    public VodSeries series(String source, String seriesId, Integer season, int episodePage) throws IOException {
        worker(); validId(seriesId); validPage(episodePage);
        if (season != null && (season < 0 || season > 9999)) throw failure();
        Scope scope = new Scope(source, "series"); JSONObject request = payload(scope, "detail", "series");
        put(request, "id", seriesId); put(request, "epage", episodePage);
        if (season != null) put(request, "season", season);
        return load(request, scope, true, (response, stale) -> {
            Header header = header(response, scope, "series");
            // The returned series must be the one requested and inside the grant; otherwise the
            // call fails instead of filtering.
            VodItem item = parseItem(object(response, "item"), header, "series", null); identity(item, seriesId, null);
            if (!scope.permits(item)) throw failure();
            // Up to 10000 seasons but only 36 episodes per page.
            JSONArray rawSeasons = array(response, "seasons", 10000), rawEpisodes = array(response, "episodes", 36);
            List<VodSeries.Season> seasons = new ArrayList<>(); Set<Integer> seenSeasons = new HashSet<>();
            for (int i = 0; i < rawSeasons.length(); i++) {
                JSONObject raw = object(rawSeasons, i); int number = integer(raw, "number", 0, 9999);
                if (!seenSeasons.add(number)) throw failure();
                seasons.add(new VodSeries.Season(number, text(raw, "name", 512, true), integer(raw, "total", 0, 10000)));
            }
            // The reported season must be one of the listed seasons, and must match the requested
            // season when one was given.
            Integer responseSeason = response.isNull("season") ? null : integer(response, "season", 0, 9999);
            if ((responseSeason != null && !seenSeasons.contains(responseSeason))
                    || (season != null && !season.equals(responseSeason))) throw failure();
            List<VodItem> episodes = new ArrayList<>(); Set<String> seen = new HashSet<>();
            boolean filtered = false;
            for (int i = 0; i < rawEpisodes.length(); i++) {
                VodItem episode = parseItem(object(rawEpisodes, i), header, "episode", seriesId);
                // Every episode must belong to the reported season, so a reply with a null season
                // can only carry an empty episode list.
                if (!seen.add(episode.stableId()) || responseSeason == null
                        || episode.season != responseSeason) throw failure();
                // Episodes outside the grant, or in a category other than the series' own, are
                // hidden rather than rejected.
                if (!scope.permits(episode) || !episode.categoryId.equals(item.categoryId))
                    filtered = true;
                else episodes.add(episode);
            }
            int responsePage = integer(response, "page", 1, 10000), total = integer(response, "total", 0, 10000);
            // Here the total is checked against the visible episodes before any filtering reset,
            // unlike catalog.
            if (responsePage != episodePage || total < episodes.size()) throw failure();
            boolean hasMore = bool(response, "hasMore", false);
            // As in catalog, hidden episodes collapse the total to what is shown and end paging.
            if (filtered) { total = episodes.size(); hasMore = false; }
            return new VodSeries(item, seasons, responseSeason, episodes, responsePage, total, hasMore,
                stale || bool(response, "stale", false));
        }, this::seriesJson);
    }

    public VodItem detail(String source, String type, String id, String seriesId) throws IOException {
        worker(); validType(type);
        // Series details come from the first episode page of series, so they share that call's
        // request, validation and cache entry.
        if ("series".equals(type)) return series(source, id, null, 1).item;
        validId(id);
        // Episodes need a valid series id; any other type must have none.
        if ("episode".equals(type)) validId(seriesId);
        else if (seriesId != null && !seriesId.isEmpty()) throw failure();
        Scope scope = new Scope(source, type); JSONObject request = payload(scope, "detail", type);
        put(request, "id", id); if ("episode".equals(type)) put(request, "series", seriesId);
        // Cached under the envelope written by itemEnvelope, so a cache hit passes the same header
        // and parseItem checks.
        return load(request, scope, true, (response, stale) -> {
            Header header = header(response, scope, type); VodItem item = parseItem(object(response, "item"), header, type, seriesId);
            identity(item, id, seriesId);
            if (!scope.permits(item)) throw failure();
            return item;
        }, this::itemEnvelope);
    }

    public VodPlayback playback(VodItem requested) throws IOException {
        // Series themselves cannot be played, and a null item is rejected before any request.
        worker(); if (requested == null || "series".equals(requested.type)) throw failure();
        Scope scope = new Scope(requested.source, requested.type);
        // The grant is checked before contacting the server, so an out-of-scope item never
        // produces a play request.
        if (!scope.permits(requested)) throw failure();
        JSONObject request = payload(scope, "play", requested.type); put(request, "id", requested.id);
        if ("episode".equals(requested.type)) put(request, "series", requested.seriesId);
        // Not cacheable: a transport failure ends in "Playback is unavailable", so the null
        // encoder is never used.
        return load(request, scope, false, (response, stale) -> {
            Header header = header(response, scope, requested.type);
            VodItem item = parseItem(object(response, "item"), header, requested.type,
                "episode".equals(requested.type) ? requested.seriesId : null);
            identity(item, requested.id, requested.seriesId);
            // The server's item must keep the requested stableId and categoryId, so a reply cannot
            // swap in a different item or move it into another category.
            if (!item.stableId().equals(requested.stableId())
                    || !item.categoryId.equals(requested.categoryId)
                    || !scope.permits(item)) throw failure();
            JSONObject playback = object(response, "playback");
            // expires_at must be a positive integral JSON number; its unit is whatever the server
            // sends.
            long expiresAt = longInteger(playback, "expires_at", 1, Long.MAX_VALUE);
            return new VodPlayback(item, text(playback, "url", 8192, true), expiresAt);
        }, null);
    }

    /**
     * Holds only profile and revision, because deniedScopes is already keyed by source.
     */
    private static String scopeKey(Scope scope) {
        return scope.profile + '\n' + scope.revision;
    }

    /**
     * stale is true when the response came from the cache rather than the transport.
     */
    private interface Parser<T> { T parse(JSONObject response, boolean stale) throws IOException; }
    private interface Encoder<T> { JSONObject encode(T value) throws IOException; }
    /**
     * cacheEncoder is only used when cacheable is true and the response was fresh.
     */
    private <T> T load(JSONObject request, Scope scope, boolean cacheable, Parser<T> parser,
            Encoder<T> cacheEncoder) throws IOException {
        // Checked before the network call so a scope that has already changed never sends a
        // request.
        scope.check();
        // The file name hashes profile, revision and the full request text, and that text includes
        // the allowed categories, so a different grant or revision reads a different file.
        File cache = new File(directory, digest(scope.profile + '\n' + scope.revision + '\n'
            + request.toString()) + ".json");
        JSONObject response; boolean stale = false;
        try { response = transport.request(request); }
        catch (SecurityException securityFailure) {
            // A server-side denial blocks falling back to the cache for this scope.
            deniedScopes.put(scope.source, scopeKey(scope)); throw securityFailure;
        }
        catch (IOException transportFailure) {
            // Re-checked first so cached data is never served into a scope that changed while the
            // request was in flight.
            scope.check(); if (!cacheable) throw new IOException("Playback is unavailable");
            // A denial recorded for this exact profile and revision disables the cache fallback.
            if (scopeKey(scope).equals(deniedScopes.get(scope.source)))
                throw new IOException("Library is unavailable; retry when connected");
            response = readCache(cache);
            if (response == null) throw new IOException("Library is unavailable; retry when connected");
            stale = true;
        }
        scope.check();
        // The response is re-serialized to measure it, so the 1 MiB cap applies to both fresh and
        // cached replies.
        if (response == null || response.toString().getBytes(StandardCharsets.UTF_8).length > MAX_JSON) throw failure();
        // Parsing may fail on stale data just as on fresh data, since cached entries go through
        // the same checks.
        T value = parser.parse(response, stale); scope.check();
        if (cacheable && !stale) {
            // pageJson writes no source, catalogKey or type, yet header needs them when the entry
            // is read back, so they are copied from the live response.
            JSONObject entry = cacheEncoder.encode(value); put(entry, "source", response.opt("source"));
            put(entry, "catalogKey", response.opt("catalogKey")); put(entry, "type", response.opt("type"));
            writeCache(cache, entry);
        }
        // A fresh success clears a denial only if the stored key still matches this scope; the
        // two-argument remove leaves another scope's denial in place.
        scope.check(); if (!stale) deniedScopes.remove(scope.source, scopeKey(scope));
        return value;
    }

    /**
     * Immutable snapshot of what the caller may see, taken at construction and compared against
     * Access by check at each step of load.
     */
    private final class Scope {
        final String source, type, profile; final long revision; final Set<String> allowed;
        Scope(String source, String type) throws IOException {
            // The type is stored as the grant type, so an episode scope holds "series".
            validSource(source); validType(type); this.source = source; this.type = grantType(type);
            revision = access.revision(); profile = access.profileId();
            Set<String> grant = access.allowedCategories(source, this.type);
            // The grant is copied into a TreeSet, so later changes to the caller's set cannot
            // affect it and the request lists categories in sorted order.
            allowed = grant == null ? null : Collections.unmodifiableSet(new TreeSet<>(grant));
            if (allowed != null) {
                // More than 2000 categories, or any malformed id, is rejected rather than sent.
                if (allowed.size() > 2000) throw failure();
                for (String category : allowed) validCategory(category, false);
            }
            check();
        }
        void check() throws IOException {
            // Objects.equals uses Set equality, so a new but equal grant set passes, while null
            // against non-null fails.
            if (!current(source, profile, revision)
                    || !Objects.equals(allowed, access.allowedCategories(source, type)))
                throw new IOException("Library scope changed");
        }
        boolean permits(VodItem item) { return allowed == null || allowed.contains(item.categoryId); }
    }

    private JSONObject payload(Scope scope, String action, String type) throws IOException {
        // The request carries the snapshot's own grant, letting the server filter with the same
        // categories the client checks.
        JSONObject json = new JSONObject(); put(json, "source", scope.source);
        put(json, "action", action); put(json, "type", type);
        JSONArray categories = null;
        if (scope.allowed != null) {
            categories = new JSONArray();
            for (String category : scope.allowed) categories.put(category);
        }
        // An unrestricted scope sends JSON null rather than an empty array, which would mean no
        // categories.
        put(json, "allowedCategories", categories == null ? JSONObject.NULL : categories);
        return json;
    }

    private static final class Header {
        final String source, key;
        Header(String source, String key) { this.source = source; this.key = key; }
    }

    /**
     * The reply must have ok set to Boolean true and must echo the scope's source and the expected
     * type; the catalogKey must be 1–160 characters of letters, digits, '_', ':' or '-'.
     */
    private Header header(JSONObject response, Scope scope, String type) throws IOException {
        if (!Boolean.TRUE.equals(response.opt("ok")) || !scope.source.equals(text(response, "source", 10, true))
                || !type.equals(text(response, "type", 16, true))) throw failure();
        String key = text(response, "catalogKey", 160, true);
        if (!key.matches("[A-Za-z0-9_:-]{1,160}")) throw failure();
        return new Header(scope.source, key);
    }

    private VodItem parseItem(JSONObject raw, Header header, String type, String expectedSeries) throws IOException {
        // An item may omit source and catalogKey and inherit them from the header, but if it
        // carries them they must equal the header's values.
        String source = raw.has("source") ? text(raw, "source", 10, true) : header.source;
        String key = raw.has("catalogKey") ? text(raw, "catalogKey", 160, true) : header.key;
        String rawType = text(raw, "kind", 16, true);
        String id = text(raw, "id", 12, true); validId(id);
        if (!header.source.equals(source) || !header.key.equals(key) || !type.equals(rawType)) throw failure();
        String seriesId = text(raw, "seriesId", 12, false);
        // Episodes need a valid series id equal to the expected one when given; other kinds must
        // have none.
        if ("episode".equals(type)) { validId(seriesId); if (expectedSeries != null && !expectedSeries.equals(seriesId)) throw failure(); }
        else if (!seriesId.isEmpty()) throw failure();
        // A missing or empty category becomes "_unclassified", which validCategory accepts and
        // grants can list.
        String categoryId = text(raw, "categoryId", 100, false); if (categoryId.isEmpty()) categoryId = "_unclassified";
        validCategory(categoryId, false);
        try {
            return new VodItem(source, key, type, id, text(raw, "title", 1024, true), categoryId,
                text(raw, "category", 512, false), artwork(text(raw, "poster", 4096, false)),
                text(raw, "extension", 16, false),
                text(raw, "year", 20, false), text(raw, "plot", 12000, false), text(raw, "cast", 4096, false),
                text(raw, "genre", 1024, false), text(raw, "rating", 80, false), seriesId,
                text(raw, "seriesTitle", 1024, false), optionalInteger(raw, "season", 0, 9999),
                optionalInteger(raw, "episode", 0, 10000), duration(raw));
        } catch (IllegalArgumentException malformed) { throw failure(); }
    }

    private static void identity(VodItem item, String requested, String series) throws IOException {
        // Episodes must also match the requested series id.
        if (!item.id.equals(requested) || ("episode".equals(item.type) && !item.seriesId.equals(series)))
            throw failure();
    }

    /**
     * Keeps a poster URL only if it is https, has a host and has no user info, query or fragment,
     * and its path avoids the listed segments. Anything else, including an unparsable string,
     * becomes "" rather than failing the item.
     */
    private static String artwork(String value) {
        if (value.isEmpty()) return "";
        try {
            URI uri = new URI(value); String path = uri.getPath();
            if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null
                    && uri.getRawQuery() == null && uri.getFragment() == null && path != null
                    && !path.matches("(?i).*(?:/(?:movie|series|live)/|player_api\\.php).*")) return value;
        } catch (Exception ignored) {}
        return "";
    }

    private static long duration(JSONObject raw) throws IOException {
        // Field precedence is duration_seconds, then durationSeconds, then duration; the first two
        // must be integers in 0..604800 (one week).
        if (raw.has("duration_seconds"))
            return longInteger(raw, "duration_seconds", 0, 604800);
        if (raw.has("durationSeconds"))
            return longInteger(raw, "durationSeconds", 0, 604800);
        Object value = raw.opt("duration");
        if (value == null || value == JSONObject.NULL) return 0;
        // Only an integral JSON number passes longInteger, so a fractional duration rejects the
        // item.
        if (value instanceof Number) return longInteger(raw, "duration", 0, 604800);
        if (!(value instanceof String)) throw failure();
        String text = (String) value;
        if (text.isEmpty()) return 0;
        // Accepts either whole seconds or an H:MM:SS clock; the result is capped at one week.
        if (text.matches("[0-9]{1,3}:[0-5][0-9]:[0-5][0-9]")) {
            // For example, "1:02:03" gives 3600 + 120 + 3 = 3723 seconds.
            String[] parts = text.split(":");
            return Math.min(604800, Integer.parseInt(parts[0]) * 3600L
                + Integer.parseInt(parts[1]) * 60L + Integer.parseInt(parts[2]));
        }
        // Plain seconds allow at most six digits: "999999" is capped to 604800, while "1234567" is
        // rejected.
        if (!text.matches("[0-9]{1,6}")) throw failure();
        return Math.min(604800, Long.parseLong(text));
    }

    /**
     * A missing or null field gives "" when optional and fails when required; non-strings, NUL
     * characters and over-long values fail, and maxChars counts UTF-16 units, not bytes.
     */
    private static String text(JSONObject json, String key, int maxChars, boolean required) throws IOException {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            if (required) throw failure();
            return "";
        }
        if (!(value instanceof String)) throw failure();
        String text = (String) value;
        if (text.length() > maxChars || text.indexOf(0) >= 0 || (required && text.isEmpty()))
            throw failure();
        return text;
    }

    private static long longInteger(JSONObject json, String key, long min, long max)
            throws IOException {
        Object value = json.opt(key);
        // Only Integer and Long values pass, so a missing key, a string or a Double fails.
        if (!(value instanceof Integer) && !(value instanceof Long)) throw failure();
        long result = ((Number) value).longValue();
        if (result < min || result > max) throw failure();
        return result;
    }

    private static int integer(JSONObject json, String key, int min, int max) throws IOException {
        // The cast cannot truncate because the range check runs first with int bounds.
        return (int) longInteger(json, key, min, max);
    }

    private static int optionalInteger(JSONObject json, String key, int min, int max) throws IOException {
        // A missing or null field reads as 0, which is indistinguishable from an explicit 0.
        return json.has(key) && !json.isNull(key) ? integer(json, key, min, max) : 0;
    }

    private static boolean bool(JSONObject json, String key, boolean fallback) throws IOException {
        Object value = json.opt(key);
        // Missing or null gives the fallback; any non-Boolean value, such as the string "true",
        // fails.
        if ((value == null || value == JSONObject.NULL)) return fallback;
        if (!(value instanceof Boolean)) throw failure();
        return (Boolean) value;
    }

    private static JSONArray array(JSONObject json, String key, int max) throws IOException {
        JSONArray array = json.optJSONArray(key);
        // Missing arrays and arrays longer than max both fail.
        if (array == null || array.length() > max) throw failure();
        return array;
    }

    private static JSONObject object(JSONObject json, String key) throws IOException {
        JSONObject object = json.optJSONObject(key);
        if (object == null) throw failure();
        return object;
    }

    private static JSONObject object(JSONArray array, int index) throws IOException {
        JSONObject object = array.optJSONObject(index);
        if (object == null) throw failure();
        return object;
    }

    private static void validSource(String value) throws IOException {
        if (!"p".equals(value) && !"px".equals(value)) throw failure();
    }

    private static void validType(String value) throws IOException {
        if (!"vod".equals(value) && !"series".equals(value) && !"episode".equals(value))
            throw failure();
    }

    private static void validId(String value) throws IOException {
        // An id is 1 to 12 digits with no leading zero, so "0" and "012" are rejected.
        if (value == null || !value.matches("[1-9][0-9]{0,11}")) throw failure();
    }

    private static void validPage(int requested) throws IOException {
        if (requested < 1 || requested > 10000) throw failure();
    }

    private static void validCategory(String value, boolean allowEmpty) throws IOException {
        // By operator precedence, empty passes only when allowEmpty is set. Otherwise the value
        // must be "_unclassified" or an id shaped like validId, so "" with allowEmpty false fails.
        if (value == null || (!allowEmpty || !value.isEmpty()) && !"_unclassified".equals(value)
                && !value.matches("[1-9][0-9]{0,11}")) throw failure();
    }

    private static String boundedInput(String value, int maxBytes) throws IOException {
        if (value == null) value = "";
        if (value.getBytes(StandardCharsets.UTF_8).length > maxBytes || value.indexOf(0) >= 0)
            throw failure();
        return value;
    }

    /**
     * Every validation problem produces the same message, so callers cannot tell which field
     * failed.
     */
    private static IOException failure() { return new IOException("Invalid library response or request"); }
    private static void put(JSONObject json, String name, Object value) throws IOException {
        // JSONException from put, such as for a non-finite number, becomes the generic failure.
        try { json.put(name, value); } catch (JSONException e) { throw failure(); }
    }

    private static String digest(String value) throws IOException {
        try {
            // Produces 64 lowercase hex characters, which become the cache file name.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { throw failure(); }
    }

    /**
     * Any read or parse failure returns null, which load treats as a cache miss.
     */
    private JSONObject readCache(File file) {
        synchronized (CACHE_LOCK) {
        try {
            AtomicFile atomicFile = new AtomicFile(file);
            byte[] bytes = read(atomicFile.openRead(), MAX_JSON);
            JSONObject wrapper = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            long saved = wrapper.getLong("saved"), now = System.currentTimeMillis();
            // An entry dated in the future or older than CACHE_AGE is ignored.
            if (saved > now || now - saved > CACHE_AGE) return null;
            return wrapper.getJSONObject("response");
        } catch (IOException | JSONException | RuntimeException ignored) { return null; }
        }
    }

    private static byte[] read(InputStream input, int max) throws IOException {
        // try-with-resources closes the caller's stream too, so openRead's handle is released on
        // every path.
        try (InputStream stream = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int read;
            while ((read = stream.read(chunk)) != -1) {
                // Fails as soon as the next chunk would pass max, so an oversized file is never
                // fully buffered.
                if (out.size() + read > max) throw failure();
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    private void writeCache(File file, JSONObject response) {
        synchronized (CACHE_LOCK) {
        // Creation failure skips caching silently; the caller has already got its parsed value.
        if (!directory.exists() && !directory.mkdirs()) return;
        AtomicFile output = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            // The stored wrapper holds the save time, which readCache checks, and the encoded
            // response.
            byte[] bytes = new JSONObject().put("saved", System.currentTimeMillis())
                .put("response", response).toString().getBytes(StandardCharsets.UTF_8);
            // An oversized entry is dropped before anything is written, so readCache's limit is
            // never exceeded.
            if (bytes.length > MAX_JSON) return;
            stream = output.startWrite(); stream.write(bytes); output.finishWrite(stream);
        } catch (IOException | JSONException ignored) { if (stream != null) output.failWrite(stream); }
        trimCache();
        }
    }

    /**
     * Files are sorted oldest first by modification time, then each one is deleted if it is
     * expired or the running total still exceeds 16 MiB. For example, 17 MiB in total with a 2 MiB
     * oldest file deletes that file and then keeps the rest.
     */
    private void trimCache() {
        File[] files = directory.listFiles(); if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0; for (File file : files) total += file.length();
        long oldest = System.currentTimeMillis() - CACHE_AGE;
        for (File file : files) {
            if (file.lastModified() < oldest || total > MAX_CACHE) {
                long length = file.length(); if (file.delete()) total -= length;
            }
        }
    }

    /**
     * Writes the same keys parseItem reads, with the type under "kind" and duration as
     * "durationSeconds", so a cached item parses back to an equal value.
     */
    private JSONObject itemJson(VodItem item) throws IOException {
        JSONObject json = new JSONObject();
        put(json, "source", item.source); put(json, "catalogKey", item.catalogKey);
        put(json, "kind", item.type); put(json, "id", item.id); put(json, "title", item.title);
        put(json, "categoryId", item.categoryId);
        put(json, "category", item.category); put(json, "poster", item.poster);
        put(json, "extension", item.extension); put(json, "year", item.year);
        put(json, "plot", item.plot);
        put(json, "cast", item.cast); put(json, "genre", item.genre); put(json, "rating", item.rating);
        // Series fields are written only for items that have a series id, since parseItem rejects
        // a seriesId on anything but an episode.
        if (!item.seriesId.isEmpty()) {
            put(json, "seriesId", item.seriesId); put(json, "seriesTitle", item.seriesTitle);
        }
        put(json, "season", item.season); put(json, "episode", item.episode);
        put(json, "durationSeconds", item.durationSeconds);
        return json;
    }
    /**
     * Holds ok, source, catalogKey and type so that header accepts the cached entry when it is
     * read back.
     */
    private JSONObject itemEnvelope(VodItem item) throws IOException {
        JSONObject json = new JSONObject(); put(json, "ok", true); put(json, "source", item.source);
        put(json, "catalogKey", item.catalogKey); put(json, "type", item.type); put(json, "item", itemJson(item));
        return json;
    }
    /**
     * Only visible items are stored, so a re-read page passes through without filtering and keeps
     * the adjusted total and hasMore.
     */
    private JSONObject pageJson(VodPage page) throws IOException {
        JSONObject json = new JSONObject(); put(json, "ok", true);
        JSONArray items = new JSONArray(); JSONArray categories = new JSONArray();
        for (VodItem item : page.items) {
            JSONObject object = itemJson(item);
            // With ordering set, each item carries its searchRank and sortKey again, so a cached
            // page passes the same order checks; catalog's parser stores an order for every kept
            // item.
            if (!page.orderingVersion.isEmpty()) {
                VodPage.Order order = page.order.get(item.stableId());
                if (order == null) throw failure();
                put(object, "searchRank", order.rank); put(object, "sortKey", order.key);
            }
            items.put(object);
        }
        if (!page.orderingVersion.isEmpty()) put(json, "ordering", page.orderingVersion);
        for (VodPage.Category category : page.categories) {
            JSONObject object = new JSONObject(); put(object, "id", category.id); put(object, "name", category.name);
            categories.put(object);
        }
        put(json, "items", items); put(json, "categories", categories); put(json, "page", page.page);
        put(json, "total", page.total); put(json, "hasMore", page.hasMore); put(json, "stale", page.stale);
        return json;
    }
    private JSONObject seriesJson(VodSeries series) throws IOException {
        JSONObject json = itemEnvelope(series.item); JSONArray seasons = new JSONArray(); JSONArray episodes = new JSONArray();
        for (VodSeries.Season season : series.seasons) {
            JSONObject object = new JSONObject(); put(object, "number", season.number); put(object, "name", season.name);
            put(object, "total", season.total); seasons.put(object);
        }
        for (VodItem episode : series.episodes) episodes.put(itemJson(episode));
        // An unspecified season is written as JSON null, which series reads back as a null season.
        put(json, "seasons", seasons); put(json, "season", series.selectedSeason == null ? JSONObject.NULL : series.selectedSeason);
        put(json, "episodes", episodes); put(json, "page", series.page); put(json, "total", series.total);
        put(json, "hasMore", series.hasMore); put(json, "stale", series.stale);
        return json;
    }

    /**
     * Only sets the flag; there is nothing to release, and later queries fail in Scope.check with
     * "Library scope changed".
     */
    @Override public void close() { closed = true; }
}
