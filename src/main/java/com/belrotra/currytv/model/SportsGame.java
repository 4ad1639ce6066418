/*
 * Immutable game record holding the teams, status, start time, optional scores and the channels
 * carrying the game. Only channelIds is copied, into an unmodifiable list; every other value is
 * stored exactly as passed, with no trimming or null checks.
 */
package com.belrotra.currytv.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SportsGame {
    public final String id;
    public final String league;
    public final String away;
    public final String home;
    public final String status;
    public final long startMs;
    public final boolean timeConfirmed;
    /**
     * The boxed scores are kept as given, so either may be null.
     */
    public final Integer homeScore;
    public final Integer awayScore;
    public final List<Integer> channelIds;
    public final String officialUrl;

    public SportsGame(String id, String league, String away, String home,
                      String status, long startMs, boolean timeConfirmed,
                      Integer homeScore, Integer awayScore,
                      List<Integer> channelIds, String officialUrl) {
        this.id = id;
        this.league = league;
        this.away = away;
        this.home = home;
        this.status = status;
        this.startMs = startMs;
        this.timeConfirmed = timeConfirmed;
        this.homeScore = homeScore;
        this.awayScore = awayScore;
        // Because of the copy, later changes to the caller's list are not seen here; a null list
        // throws NullPointerException.
        this.channelIds = Collections.unmodifiableList(new ArrayList<Integer>(channelIds));
        this.officialUrl = officialUrl;
    }
}
