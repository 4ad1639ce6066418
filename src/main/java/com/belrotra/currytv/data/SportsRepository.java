/*
 * Fetches MLB, NFL and NBA scoreboards from the ESPN site API, turns each event into a SportsGame
 * linked to the app's channels, and caches the results in memory and on disk. load queries three
 * neighbouring UTC days in parallel and normalizes each reply to check it. It then normalizes the
 * merged events again against the requested local date and zone, writes them to a JSON file and
 * stores them in a map keyed by league, date and zone. readEntry serves the map first and falls
 * back to the file. Channels are found through the NETWORKS alias table and ordered by the teams'
 * markets.
 */
package com.belrotra.currytv.data;

import android.content.Context;

import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.SportsGame;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SportsRepository {
    /**
     * Age limit in milliseconds (one minute): load refetches and isStale reports true once an
     * entry is this old.
     */
    private static final long TTL = 60_000L;
    /**
     * Maps compacted broadcaster names (uppercase, only A–Z, digits and '+') to a network code;
     * filled once in the static initializer and only read afterwards.
     */
    private static final Map<String,String> NETWORKS = new HashMap<>();

    private final CatalogRepository catalog;
    private final java.io.File directory;
    /**
     * Keyed by key(); every method that touches it is synchronized or is only called from one, so
     * access is serialized on this object.
     */
    private final Map<String,Entry> cache = new HashMap<>();
    /**
     * Volatile so lastError can read it without the lock; empty after a successful load, otherwise
     * a user-facing message.
     */
    private volatile String error = "";

    /**
     * stale marks an entry whose refresh failed or whose file was already older than TTL when
     * read, so load refetches it regardless of fetched.
     */
    private static final class Entry {
        final List<SportsGame> games;
        final long fetched;
        final boolean stale;
        Entry(List<SportsGame> g, long f, boolean s) {
            // Copied into an unmodifiable list so callers that receive games cannot alter the
            // cached data.
            games = Collections.unmodifiableList(new ArrayList<>(g));
            fetched = f;
            stale = s;
        }
    }

    public SportsRepository(Context context) {
        this(context, new CatalogRepository(context));
    }

    public SportsRepository(Context context, CatalogRepository catalog) {
        this.catalog = catalog;
        directory = new java.io.File(context.getFilesDir(), "curry-sports");
    }

    public String lastError() {
        return error;
    }

    /**
     * Reads only the in-memory map, so an entry that exists on disk but hasn't been read yet
     * reports stale; key throws IllegalArgumentException for a bad league or date.
     */
    public synchronized boolean isStale(String league, String date) {
        String key = key(league, date, TimeZone.getDefault());
        Entry entry = cache.get(key);
        return entry == null || entry.stale
                || System.currentTimeMillis() - entry.fetched >= TTL;
    }

    /**
     * Returns an empty list when neither the map nor the file has a usable entry; a bad league
     * still throws from key inside readEntry.
     */
    public synchronized List<SportsGame> cached(String league, String date) {
        date = validDate(date);
        Entry entry = readEntry(league, date, TimeZone.getDefault());
        return entry != null
                ? entry.games : Collections.emptyList();
    }

    /**
     * Returns cached games younger than TTL without a request; otherwise refetches, and on failure
     * returns the previous games marked stale, or throws IOException whose message is also kept
     * for lastError.
     */
    public synchronized List<SportsGame> load(String leagueName, String rawDate)
            throws IOException {
        String league = validLeague(leagueName);
        String date = validDate(rawDate);
        TimeZone zone = TimeZone.getDefault();
        String key = key(league, date, zone);
        Entry previous = readEntry(league, date, zone);
        long now = System.currentTimeMillis();
        if (previous != null && !previous.stale
                && now - previous.fetched < TTL) {
            error = "";
            return previous.games;
        }

        // One thread for each of the three UTC days.
        ExecutorService pool = Executors.newFixedThreadPool(3);
        List<Callable<JSONObject>> calls = new ArrayList<>();
        // Neighbouring UTC days cover games whose local date differs.
        for (int offset = -1; offset <= 1; offset++) {
            // Each lambda captures its own d; an offset of -1 from the first of a month gives the
            // last day of the previous month.
            String d = shift(date, offset);
            calls.add(() -> {
                String url = "https://site.api.espn.com/apis/site/v2/sports/"
                        + path(league) + "/scoreboard?dates=" + d;
                return new JSONObject(HttpJson.get(url,
                        3 * 1024 * 1024, 7000, 14000));
            });
        }
        JSONArray merged = new JSONArray();
        boolean allLoaded = true;
        try {
            // invokeAll waits at most 22 seconds overall and cancels tasks still running, whose
            // get then throws and marks the refresh incomplete.
            for (Future<JSONObject> result : pool.invokeAll(calls, 22, TimeUnit.SECONDS)) {
                try {
                    JSONObject payload = result.get();
                    validatePayload(payload);
                    // This pass only checks the day: it throws when the day has events but none
                    // with both teams and a start time, and its list is discarded.
                    normalizeEvents(payload, league, date, zone,
                            catalog.cached().channels);
                    // Events from all three days are merged unfiltered so date filtering and
                    // de-duplication happen once in the second pass.
                    JSONArray events = payload.getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        merged.put(events.get(i));
                    }
                } catch (Exception e) {
                    // One failing day fails the whole refresh; partial results are never stored.
                    allLoaded = false;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            allLoaded = false;
        } finally {
            // Interrupts any task still running so no fetch outlives this call.
            pool.shutdownNow();
        }
        if (!allLoaded) {
            error = "Schedule refresh unavailable. "
                    + "Check your connection and try again.";
            if (previous != null) {
                // Re-stored with the stale flag so the next call tries again instead of treating
                // these games as fresh for another TTL.
                cache.put(key, new Entry(previous.games, previous.fetched, true));
                return previous.games;
            }
            throw new IOException(error);
        }

        try {
            JSONObject complete = new JSONObject();
            complete.put("events", merged);
            // Keeps only events whose start falls on the requested date in zone, collapses the
            // same event id seen on overlapping days, and sorts by start then id.
            List<SportsGame> games = normalizeEvents(complete, league, date, zone,
                    catalog.cached().channels);
            // fetchedAt lets readEntry work out the entry's age when it is restored from the file.
            complete.put("fetchedAt", now);
            CatalogRepository.writeCache(directory, key + ".json", complete.toString());
            cache.put(key, new Entry(games, now, false));
            // Runs after the write so the new file counts toward the file limit.
            prune();
            error = "";
            // Returns the entry's unmodifiable copy rather than the mutable games list.
            return cache.get(key).games;
        } catch (Exception e) {
            error = "Schedule information could not be read. Try again.";
            if (previous != null) {
                cache.put(key, new Entry(previous.games, previous.fetched, true));
                return previous.games;
            }
            throw new IOException(error);
        }
    }

    /**
     * A file is re-normalized against the current catalog channels, so channel ids follow the
     * catalog; one older than TTL is restored as stale, and any read or parse failure gives null.
     */
    private Entry readEntry(String league, String date, TimeZone zone) {
        String key = key(league, date, zone);
        Entry entry = cache.get(key);
        if (entry != null) {
            return entry;
        }
        try {
            String text = CatalogRepository.readCache(directory, key + ".json",
                    9 * 1024 * 1024);
            if (text == null) {
                return null;
            }
            JSONObject payload = new JSONObject(text);
            long fetched = payload.optLong("fetchedAt", 0);
            Entry restored = new Entry(normalizeEvents(payload, league, date, zone,
                    catalog.cached().channels), fetched,
                    System.currentTimeMillis() - fetched >= TTL);
            cache.put(key, restored);
            return restored;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps at most 24 .json files by deleting the least recently modified, so 27 files lose 3;
     * the map loses only its single oldest-fetched entry when above 24.
     */
    private void prune() {
        java.io.File[] files = directory.listFiles((file, name) -> name.endsWith(".json"));
        if (files == null || files.length <= 24) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(java.io.File::lastModified));
        for (int i = 0; i < files.length - 24; i++) {
            //noinspection ResultOfMethodCallIgnored
            files[i].delete();
        }
        if (cache.size() > 24) {
            String oldest = null;
            long oldestFetched = Long.MAX_VALUE;
            for (Map.Entry<String,Entry> item : cache.entrySet()) {
                if (item.getValue().fetched < oldestFetched) {
                    oldestFetched = item.getValue().fetched;
                    oldest = item.getKey();
                }
            }
            if (oldest != null) {
                cache.remove(oldest);
            }
        }
    }

    /**
     * Throws IOException when validatePayload rejects the payload or when events exist but none
     * has both teams and a start time; events valid but on another local date are skipped without
     * causing that error.
     */
    public static List<SportsGame> normalizeEvents(JSONObject payload, String leagueName,
            String date, TimeZone zone, List<Channel> canonicalChannels)
            throws IOException {
        validatePayload(payload);
        String league = validLeague(leagueName);
        date = validDate(date);
        SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd", Locale.US);
        local.setTimeZone(zone);
        Map<String,SportsGame> games = new LinkedHashMap<>();
        JSONArray events = payload.optJSONArray("events");
        int valid = 0;
        // events is non-null here because validatePayload rejected payloads without an events
        // array.
        for (int eventIndex = 0; eventIndex < events.length(); eventIndex++) {
            JSONObject event = events.optJSONObject(eventIndex);
            JSONArray competitions = event == null ? null
                    : event.optJSONArray("competitions");
            JSONObject competition = competitions == null ? null
                    : competitions.optJSONObject(0);
            JSONArray competitors = competition == null ? null
                    : competition.optJSONArray("competitors");
            if (competitors == null) {
                continue;
            }
            JSONObject home = null;
            JSONObject away = null;
            // If several competitors share a homeAway value, the last one wins; a missing side
            // leaves its team name empty and the event skipped.
            for (int i = 0; i < competitors.length(); i++) {
                JSONObject item = competitors.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                if ("home".equals(item.optString("homeAway"))) {
                    home = item;
                }
                if ("away".equals(item.optString("homeAway"))) {
                    away = item;
                }
            }
            String homeTeam = teamName(home);
            String awayTeam = teamName(away);
            // Uses the event's date, falling back to the competition's; competition cannot be null
            // here since competitors was found in it.
            long start = CatalogRepository.timestamp(event.optString("date", competition.optString("date")));
            if (homeTeam.isEmpty() || awayTeam.isEmpty() || start <= 0) {
                continue;
            }
            valid++;
            // Compares the local calendar day in zone, so a late-evening game can match a date
            // whose UTC day is the next one; this is why load fetches the neighbouring days.
            if (!date.equals(local.format(new Date(start)))) {
                continue;
            }
            JSONObject status = competition.optJSONObject("status");
            if (status == null) {
                status = event.optJSONObject("status");
            }
            JSONObject type = status == null ? null : status.optJSONObject("type");
            if (type == null) {
                type = new JSONObject();
            }
            String state = type.optString("state");
            String detail = type.optString("shortDetail",
                    type.optString("detail", type.optString("description")));
            // The time counts as known unless timeValid is false or the detail contains TBD or TBA
            // as a whole word.
            boolean timeValid = competition.optBoolean("timeValid", true)
                    && !detail.toUpperCase(Locale.US).matches(".*\\b(TBD|TBA)\\b.*");
            String scheduleState = (type.optString("name") + " "
                    + type.optString("description")).toUpperCase(Locale.US);
            // A postponed, cancelled, suspended or delayed game keeps its detail; a pre-game state
            // is replaced by Scheduled or Time to be announced; other states only fill an empty
            // detail: in gives Live, post or completed gives Final, anything else Scheduled.
            if (scheduleState.matches(".*(POSTPON|CANCEL|SUSPEND|DELAY).*")) {
                detail = detail.isEmpty() ? "Schedule changed" : detail;
            } else if ("pre".equals(state)) {
                detail = timeValid ? "Scheduled" : "Time to be announced";
            } else if (detail.isEmpty()) {
                detail = "in".equals(state) ? "Live"
                        : "post".equals(state) || type.optBoolean("completed")
                        ? "Final" : "Scheduled";
            }

            // A LinkedHashSet drops names repeated across both broadcast lists while keeping
            // first-seen order.
            Set<String> rawBroadcasts = new LinkedHashSet<>();
            JSONArray broadcasts = competition.optJSONArray("broadcasts");
            for (int i = 0; broadcasts != null && i < broadcasts.length(); i++) {
                JSONObject item = broadcasts.optJSONObject(i);
                JSONArray names = item == null ? null : item.optJSONArray("names");
                for (int n = 0; names != null && n < names.length(); n++) {
                    rawBroadcasts.add(names.optString(n));
                }
            }
            JSONArray geo = competition.optJSONArray("geoBroadcasts");
            for (int i = 0; geo != null && i < geo.length(); i++) {
                JSONObject item = geo.optJSONObject(i);
                JSONObject media = item == null ? null : item.optJSONObject("media");
                if (media != null) {
                    rawBroadcasts.add(media.optString("shortName", media.optString("name")));
                }
            }

            // Each broadcaster adds at most its top three ranked channels, and ids already added
            // are not repeated; five matches for one name contribute three.
            Set<Integer> channelIds = new LinkedHashSet<>();
            for (String raw : rawBroadcasts) {
                List<Channel> matches = matchBroadcastChannels(raw, canonicalChannels);
                rank(matches, homeTeam, awayTeam);
                for (int i = 0; i < Math.min(3, matches.size()); i++) {
                    channelIds.add(matches.get(i).id);
                }
            }
            String id = event.optString("id");
            // The fallback id combines league, start time and teams; ids are also the map key, so
            // a later event with the same id replaces the earlier one.
            if (id.isEmpty()) {
                id = league + ":" + start + ":" + awayTeam + ":" + homeTeam;
            }
            SportsGame game = new SportsGame(CatalogRepository.bounded(id, 200),
                    league, awayTeam, homeTeam,
                    CatalogRepository.bounded(detail, 300), start, timeValid,
                    score(home), score(away), new ArrayList<>(channelIds),
                    officialUrl(league));
            games.put(id, game);
        }
        if (events.length() > 0 && valid == 0) {
            throw new IOException("Schedule format unavailable");
        }
        List<SportsGame> sorted = new ArrayList<>(games.values());
        // Ties on start time are broken by id so the order doesn't depend on response order.
        Collections.sort(sorted, Comparator.comparingLong((SportsGame game) ->
                game.startMs).thenComparing(game -> game.id));
        return sorted;
    }

    /**
     * A name not in NETWORKS matches nothing, and "ESPN HD" compacts to ESPNHD and resolves to
     * ESPN. TSN matches any TSN1–TSN5 channel, and for ESPN a channel whose compacted name is
     * exactly ESPN is returned alone.
     */
    public static List<Channel> matchBroadcastChannels(String raw, List<Channel> channels) {
        String network = NETWORKS.get(compact(raw));
        List<Channel> matches = new ArrayList<>();
        if (network == null) {
            return matches;
        }
        for (Channel channel : channels) {
            String value = channelNetwork(channel.name);
            if (network.equals(value) || ("TSN".equals(network)
                    && value.matches("TSN[1-5]"))) {
                matches.add(channel);
            }
        }
        if (network.equals("ESPN")) {
            for (Channel channel : matches) {
                if (compact(channel.name).equals("ESPN")) {
                    return new ArrayList<>(Collections.singletonList(channel));
                }
            }
        }
        return matches;
    }

    /**
     * Tries an exact alias first, then local affiliate names such as "CBS (" or "NBC 4" mapped to
     * their network, then four regional Sportsnet names mapped to SPORTSNET; otherwise returns an
     * empty string, which equals no network code.
     */
    private static String channelNetwork(String value) {
        String exact = NETWORKS.get(compact(value));
        if (exact != null) {
            return exact;
        }
        Matcher local = Pattern.compile(
                "^(ABC|CBS|FOX|NBC)(?:\\s*\\(|\\s*:|\\s+\\d)",
                Pattern.CASE_INSENSITIVE).matcher(value);
        if (local.find()) {
            return local.group(1).toUpperCase(Locale.US);
        }
        return value.matches("(?i)^Sportsnet (?:\\(East\\)|Ontario|Pacific|West)$")
                ? "SPORTSNET" : "";
    }

    /**
     * Collections.sort is stable, so home-market channels come first, then away-market, then the
     * rest, each group keeping its matched order.
     */
    private static void rank(List<Channel> channels, String homeTeam, String awayTeam) {
        Set<Integer> home = market(channels, homeTeam);
        Set<Integer> away = market(channels, awayTeam);
        Collections.sort(channels, Comparator.comparingInt((Channel channel) ->
                home.contains(channel.id) ? 0 : away.contains(channel.id) ? 1 : 2));
    }

    /**
     * City matches take precedence; aliases are searched only when no channel's city matched the
     * team name.
     */
    private static Set<Integer> market(List<Channel> channels, String teamName) {
        Set<Integer> found = new LinkedHashSet<>();
        String team = CatalogRepository.normalize(teamName);
        for (Channel channel : channels) {
            if (phrase(team, CatalogRepository.normalize(channel.city))) {
                found.add(channel.id);
            }
        }
        if (!found.isEmpty()) {
            return found;
        }
        for (Channel channel : channels) {
            for (String alias : channel.aliases) {
                if (phrase(team, CatalogRepository.normalize(alias))) {
                    found.add(channel.id);
                }
            }
        }
        return found;
    }

    /**
     * Padding both sides with spaces gives a whole-word match: "new york knicks" contains "new
     * york", but "york" does not match inside "yorkshire"; an empty value never matches.
     */
    private static boolean phrase(String text, String value) {
        if (value.isEmpty()) {
            return false;
        }
        String spaced = " " + text + " ";
        String phrase = " " + value + " ";
        return spaced.contains(phrase);
    }

    /**
     * Null gives an empty string; "Fox Sports 1" becomes FOXSPORTS1, and '+' is kept so names
     * differing only by it stay distinct.
     */
    private static String compact(String value) {
        return value != null ? value.toUpperCase(Locale.US)
                .replaceAll("[^A-Z0-9+]", "") : "";
    }

    private static String teamName(JSONObject competitor) {
        JSONObject team = competitor == null ? null : competitor.optJSONObject("team");
        return team == null ? "" : CatalogRepository.bounded(
                team.optString("displayName", team.optString("name")), 200);
    }

    /**
     * Only one to four plain digits become a score; empty, decimal or signed values give null.
     */
    private static Integer score(JSONObject competitor) {
        String score = competitor == null ? "" : competitor.optString("score");
        return score.matches("[0-9]{1,4}") ? Integer.valueOf(score) : null;
    }

    /**
     * Also run on each whole response in load, so an error reply fails that day before
     * normalizing.
     */
    private static void validatePayload(JSONObject payload) throws IOException {
        if (payload == null || payload.optJSONArray("events") == null
                || payload.optInt("code") >= 400 || payload.has("error")) {
            throw new IOException("Schedule response unavailable");
        }
    }

    private static String validLeague(String value) {
        String league = value == null ? "" : value.toLowerCase(Locale.US);
        if (!Arrays.asList("mlb", "nfl", "nba").contains(league)) {
            throw new IllegalArgumentException("Choose MLB, NFL or NBA");
        }
        return league;
    }

    /**
     * Accepts yyyyMMdd or yyyy-MM-dd and returns eight digits; the non-lenient parse rejects month
     * 13 or day 32, and the index check requires the whole string to be consumed.
     */
    private static String validDate(String value) {
        if (value == null || (!value.matches("[0-9]{8}")
                && !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) {
            throw new IllegalArgumentException("Choose a valid schedule date");
        }
        String compact = value == null ? "" : value.replace("-", "");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setLenient(false);
        ParsePosition p = new ParsePosition(0);
        Date parsed = f.parse(compact, p);
        if (!compact.matches("[0-9]{8}") || parsed == null
                || p.getIndex() != compact.length()) {
            throw new IllegalArgumentException("Choose a valid schedule date");
        }
        return compact;
    }

    /**
     * Calendar arithmetic in UTC rolls over month and year ends correctly.
     */
    private static String shift(String value, int days) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            c.setTime(f.parse(value));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid schedule date");
        }
        c.add(Calendar.DATE, days);
        return f.format(c.getTime());
    }

    /**
     * The zone part is the hex hash of the zone ID, so the same league and date in another zone
     * gets its own entry and file; the key plus ".json" is the file name.
     */
    private static String key(String league, String date, TimeZone zone) {
        return validLeague(league) + "-" + validDate(date) + "-"
                + Integer.toHexString(zone.getID().hashCode());
    }

    /**
     * Any league other than mlb or nfl falls to the NBA path; callers pass leagues already checked
     * by validLeague.
     */
    private static String path(String league) {
        return league.equals("mlb") ? "baseball/mlb"
                : league.equals("nfl") ? "football/nfl" : "basketball/nba";
    }

    public static String officialUrl(String league) {
        return league.equals("mlb") ? "https://www.mlb.com/schedule"
                : league.equals("nfl") ? "https://www.nfl.com/schedules/"
                : "https://www.nba.com/games";
    }

    /**
     * Each value is an alias stored under its compacted form; a later call with the same alias
     * overwrites the earlier mapping.
     */
    private static void aliases(String network, String... values) {
        for (String value : values) {
            NETWORKS.put(value, network);
        }
    }

    static {
        // Keys must already be in compact form: "TNT Eastern Feed" compacts to TNTEASTERNFEED,
        // which maps to TNT.
        aliases("ESPN", "ESPN", "ESPN1", "ESPNHD", "ESPN1PRIMARY");
        aliases("ESPN2", "ESPN2", "ESPN2HD");
        aliases("ESPNDEPORTES", "ESPNDEPORTES");
        for (String n : Arrays.asList("ABC", "CBS", "FOX", "NBC")) {
            aliases(n, n, n + "US");
        }
        aliases("FS1", "FS1", "FOXSPORTS1");
        aliases("FS2", "FS2", "FOXSPORTS2");
        aliases("TBS", "TBS", "TBSEAST");
        aliases("TNT", "TNT", "TNTEASTERNFEED");
        aliases("TRUTV", "TRUTV", "TRUTVUSAEASTERN");
        aliases("NFL", "NFLNET", "NFLNETWORK");
        aliases("REDZONE", "NFLREDZONE");
        aliases("NBA", "NBATV", "NBATVUSA");
        aliases("MLB", "MLB", "MLBNETWORK");
        aliases("MONUMENTAL", "MNMT", "MONUMENTALSPORTSNETWORK");
        aliases("TSN", "TSN");
        // TSN1 to TSN5 map to their own codes, while a plain TSN broadcast matches any of them in
        // matchBroadcastChannels.
        for (int i = 1; i <= 5; i++) {
            aliases("TSN" + i, "TSN" + i);
        }
        aliases("SPORTSNET", "SPORTSNET");
        aliases("SPORTSNETONE", "SPORTSNETONE");
        aliases("SPORTSNET360", "SPORTSNET360");
        aliases("YES", "YES", "YESNETWORK");
        aliases("SNY", "SNY", "SNYSPORTSNETNEWYORKCOMCAST");
        aliases("NBCBAY", "NBCSPORTSBAYAREA");
        aliases("NBCBOSTON", "NBCSPORTSBOSTON");
        aliases("NBCCALIFORNIA", "NBCSPORTSCALIFORNIA");
        aliases("NBCPHILADELPHIA", "NBCSPORTSPHILADELPHIA");
    }
}
