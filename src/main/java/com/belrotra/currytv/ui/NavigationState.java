/*
 * Tracks the page being shown and each page's scene (filters, query, scroll positions, guide
 * window, focus key, discovery journey) so it can be reopened and resumed. show() snapshots the
 * page being left into a per-page memory and onto a back stack capped at 32 entries, then opens
 * the target from its remembered snapshot or from a fresh State on the initial date. back() pops
 * that stack and remembers the page it leaves. Stored snapshots are copies, but current() returns
 * the live State, so edits made through it change the current page in place.
 */
package com.belrotra.currytv.ui;

import android.os.Bundle;

import com.belrotra.currytv.discovery.DiscoveryJourney;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.EnumMap;

/** Navigation state for scene restoration. */
public final class NavigationState implements Serializable {
    private static final long serialVersionUID = 1L;
    public enum Page { LIVE, GUIDE, SPORTS, FAVORITES, RECENTS, RECORDINGS, SEARCH, MOVIES, SERIES, SETTINGS, PLAYER }

    public static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Defaults for a fresh page: category "All", league "nfl", empty query, team and focus
         * key; only the date comes from the constructor.
         */
        public Page page; public String category = "All", query = "", league = "nfl", date, team = "", focusKey = ""; public int scrollY;
        public int categoryScrollY; public long guideWindowStartMs; public int guideChannelPage;
        public boolean guideFollowNow = true;
        public int channelPage;
        public DiscoveryJourney discovery = new DiscoveryJourney();
        public String librarySource = "";
        public State(Page page, String date) { this.page = page; this.date = date; }
        /**
         * Copies every field; strings are shared, and the discovery journey is copied through its
         * own copy(). A field added to State but not copied here is lost on every navigation, back
         * and restore.
         */
        public State copy(){ State s=new State(page,date); s.category=category; s.query=query; s.league=league; s.team=team; s.focusKey=focusKey; s.scrollY=scrollY; s.categoryScrollY=categoryScrollY; s.guideWindowStartMs=guideWindowStartMs; s.guideChannelPage=guideChannelPage; s.guideFollowNow=guideFollowNow; s.channelPage=channelPage; s.discovery=discovery.copy(); s.librarySource=librarySource; return s;}
    }
    private final ArrayDeque<State> history = new ArrayDeque<State>();
    private final EnumMap<Page, State> remembered = new EnumMap<Page, State>(Page.class);
    private final String initialDate;
    private State state;

    public NavigationState(String initialDate) { this.initialDate = initialDate; this.state = new State(Page.LIVE, initialDate); }
    public State current() { return state; }

    public void show(Page page) {
        if (state.page == page) return;
        // Two separate copies are kept: one as the page's memory for a later show(), one on the
        // back stack; they must not alias, because back() adopts the popped object as the live
        // state.
        remembered.put(state.page, state.copy()); history.push(state.copy());
        while (history.size() > 32) history.removeLast();
        // The remembered snapshot is copied again, so edits to the current page don't change what
        // a later visit restores.
        State restored = remembered.get(page); state = restored == null ? new State(page, initialDate) : restored.copy();
        // The Guide always reopens following the current time, whatever its remembered value.
        if (state.page == Page.GUIDE) state.guideFollowNow = true;
    }

    public boolean back() {
        // The page being left is remembered before popping, so showing it later resumes where the
        // user was; the popped state needs no copy because nothing else holds it.
        if (history.isEmpty()) return false; remembered.put(state.page, state.copy()); state = history.pop();
        // Returning to the Guide always follows the current time again.
        if (state.page == Page.GUIDE) state.guideFollowNow = true;
        return true;
    }

    private NavigationState copy() {
        // Deep copy of current state, back stack (order kept) and per-page memory, so the saved or
        // restored object shares no State with any other instance.
        NavigationState copy = new NavigationState(initialDate); copy.state = state.copy();
        for (State s : history) copy.history.addLast(s.copy());
        for (Page p : remembered.keySet()) copy.remembered.put(p, remembered.get(p).copy());
        return copy;
    }

    /** Saves the complete in-app scene required to resume after process death. */
    public Bundle save() { Bundle bundle = new Bundle(); bundle.putSerializable("navigation", copy()); return bundle; }
    /** Restores the saved scene, or starts fresh when none can be read. */
    public static NavigationState restore(Bundle bundle, String initialDate) {
        // The class loader is set so the Bundle can resolve this class when reading; a missing
        // bundle, a value of another type or any RuntimeException while reading all lead to a
        // fresh state on the given date.
        try { if (bundle != null) { bundle.setClassLoader(NavigationState.class.getClassLoader()); Object value = bundle.getSerializable("navigation"); if (value instanceof NavigationState) { NavigationState restored = ((NavigationState) value).copy(); if (restored.state.page == Page.GUIDE) restored.state.guideFollowNow = true; return restored; } } }
        catch (RuntimeException ignored) { }
        return new NavigationState(initialDate);
    }

    /** Replaces the current state with a copy of the given one. */
    public void restore(State restored) { if (restored != null) state = restored.copy(); }
}
