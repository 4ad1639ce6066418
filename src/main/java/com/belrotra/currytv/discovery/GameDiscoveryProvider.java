/*
 * Answers the games section of discovery. For the request's date it loads the schedule of each
 * requested league, ranks every game's "away at home" title against the query, attaches the
 * catalog channels the request may show, and delivers one page through the callback. Cancellation
 * and the profile's current revision are checked before loading, after each league and before
 * delivery, so an outdated search ends without a callback. A league that fails to load falls back
 * to its saved schedule, and the section status records whether any data was missing or old.
 */
package com.belrotra.currytv.discovery;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.data.SportsRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.SportsGame;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Searches the league schedules of the request's day, as the Sports page loads them. */
public final class GameDiscoveryProvider implements DiscoveryProvider {
    private final SportsRepository sports;
    private final CatalogRepository catalog;
    /**
     * Supplies the current profile and revision that ProviderSupport compares with the request,
     * plus the rule for which channels are visible.
     */
    private final DiscoveryAccess access;

    public GameDiscoveryProvider(SportsRepository sports, CatalogRepository catalog, DiscoveryAccess access) {
        this.sports = sports;
        this.catalog = catalog;
        this.access = access;
    }

    @Override public DiscoveryKind kind() { return DiscoveryKind.GAME; }

    @Override public void search(
            DiscoveryRequest request,
            String cursor,
            BooleanSupplier canceled,
            Consumer<DiscoverySection> callback) {
        // Returns with no callback when canceled or out of date.
        if (canceled.getAsBoolean() || !ProviderSupport.current(request, access)) return;
        // The cursor is parsed before any schedule is loaded, so a bad cursor throws
        // IllegalArgumentException out of search without loading anything.
        int page = ProviderSupport.page(cursor);
        // The schedule repository takes one league at a time, so "all" loads each in turn.
        List<String> leagues = "all".equals(request.gameLeague)
                ? Arrays.asList("mlb", "nfl", "nba") : Collections.singletonList(request.gameLeague);
        List<SportsGame> games = new ArrayList<SportsGame>();
        // Counts the leagues that produced data, fresh or saved. It is compared with
        // leagues.size() to pick the status.
        int served = 0;
        boolean stale = false;
        for (String league : leagues) {
            try {
                games.addAll(sports.load(league, request.gameDate));
                // A failed refresh still returns the saved games, and leaves them marked stale.
                stale |= sports.isStale(league, request.gameDate);
                served++;
            } catch (IOException error) {
                // After a failed load the saved copy is used if it has games. An empty saved list
                // counts as no data for that league, so served does not grow.
                List<SportsGame> saved = sports.cached(league, request.gameDate);
                if (!saved.isEmpty()) { games.addAll(saved); served++; stale = true; }
            }
            if (canceled.getAsBoolean() || !ProviderSupport.current(request, access)) return;
        }
        // Start time, then league and id, so the leagues interleave by time and rows keep a fixed
        // order across pages.
        Collections.sort(games, Comparator.comparingLong((SportsGame game) -> game.startMs)
                .thenComparing(game -> game.league).thenComparing(game -> game.id));
        List<DiscoveryResult> results = new ArrayList<DiscoveryResult>();
        // DateFormat is not thread-safe, so each search gets its own instance.
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        for (SportsGame game : games) {
            String title = game.away + " at " + game.home;
            // The league name is passed as the extra text. A query that matches only the league
            // therefore still returns the game, at rank 3.
            int rank = QueryText.rank(request.query, title, game.league);
            if (rank < 0) continue;
            // Only catalog channels this request may show are offered; a game may have none.
            List<DiscoveryTarget> targets = new ArrayList<DiscoveryTarget>();
            for (Integer id : game.channelIds) {
                // A channel id the catalog does not have gives null and is skipped.
                Channel channel = catalog.channel(id);
                if (channel != null && ProviderSupport.allowed(request, access, channel))
                    targets.add(DiscoveryTarget.channel(id));
            }
            // A score is shown only when both sides have one.
            String score = game.awayScore == null || game.homeScore == null
                    ? "" : " · " + game.awayScore + "–" + game.homeScore;
            // The row id is "game:<league>:<id>". The subtitle reads e.g. "NBA · <short local
            // time> · <status> · 101–99", with "Time TBD" in place of the time while the start is
            // unconfirmed.
            results.add(new DiscoveryResult("game:" + game.league + ":" + game.id, title,
                    game.league.toUpperCase(Locale.US) + " · "
                            + (game.timeConfirmed ? time.format(new Date(game.startMs)) : "Time TBD")
                            + " · " + game.status + score,
                    "", kind(), rank, targets));
        }
        // The sort is stable, so rows of one rank keep their time order.
        Collections.sort(results, Comparator.comparingInt((DiscoveryResult r) -> r.matchRank));
        // ERROR when no league could be had at all; STALE when one was missing or saved.
        SectionStatus status = served == 0 ? SectionStatus.ERROR
                : stale || served < leagues.size() ? SectionStatus.STALE : SectionStatus.READY;
        // The message follows the status; a READY section carries an empty message.
        String message = status == SectionStatus.ERROR ? "Schedules are unavailable. Check the connection and Retry."
                : status == SectionStatus.STALE ? "Showing saved schedules." : "";
        // The request may have been canceled or superseded while the rows were built. In that case
        // nothing is delivered.
        if (!canceled.getAsBoolean() && ProviderSupport.current(request, access)) {
            callback.accept(ProviderSupport.page(kind(), results, page, status,
                    ProviderSupport.scope(request), message));
        }
    }
}
