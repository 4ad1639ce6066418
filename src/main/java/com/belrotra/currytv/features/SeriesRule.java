/*
 * Holds a rule's identity and settings, its status text and counts, its cancelled occurrence keys,
 * and the map from occurrence keys to recording ids. It converts to and from the JSON object
 * stored in the ledger's "rules" array. Reading requires id, profile, route, channel and title.
 * Optional fields fall back to defaults: enabled true, state "Ready", counts 0, an empty label and
 * empty collections.
 */
package com.belrotra.currytv.features;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile-owned series rule that matches guide programs by title on one feed and
 * creates one-time recording requests for them.
 */
public final class SeriesRule {
    public final String id;
    public final String profileId;
    /**
     * The channel's stableId; it is used in occurrence keys and to find the channel again, while
     * channelId is matched against program channel ids.
     */
    public String routeId;
    public int channelId;
    public String title;
    public boolean newOnly;
    public String channelLabel = "";
    public boolean enabled = true;
    public String state = "Ready";
    public int upcomingCount;
    public int pendingCount;
    /**
     * Occurrence keys this rule must not reserve or count as upcoming.
     */
    public final Set<String> cancelled = new HashSet<>();
    // Occurrence key -> recording id.
    public final Map<String, String> occurrences = new HashMap<>();

    public SeriesRule(String id, String profileId, String routeId, int channelId, String title,
                      boolean newOnly) {
        this.id = id;
        this.profileId = profileId;
        this.routeId = routeId;
        this.channelId = channelId;
        this.title = title;
        this.newOnly = newOnly;
    }

    /**
     * The counts and state are persisted as last computed by reconcile, so readers see them
     * without running a new pass.
     */
    public JSONObject json() throws Exception {
        JSONObject value = new JSONObject()
                .put("id", id).put("profile", profileId).put("channelLabel", channelLabel)
                .put("route", routeId).put("channel", channelId).put("title", title)
                .put("newOnly", newOnly).put("enabled", enabled).put("state", state)
                .put("upcoming", upcomingCount).put("pending", pendingCount);
        value.put("cancelled", new JSONArray(cancelled));
        value.put("occurrences", new JSONObject(occurrences));
        return value;
    }

    public static SeriesRule from(JSONObject value) throws Exception {
        // getString and getInt throw when a required field is missing, and the exception escapes
        // to the caller's transaction.
        SeriesRule rule = new SeriesRule(value.getString("id"), value.getString("profile"),
                value.getString("route"), value.getInt("channel"), value.getString("title"),
                value.optBoolean("newOnly"));
        rule.channelLabel = value.optString("channelLabel");
        rule.upcomingCount = value.optInt("upcoming");
        rule.pendingCount = value.optInt("pending");
        // A rule stored without an "enabled" field reads back as enabled.
        rule.enabled = value.optBoolean("enabled", true);
        rule.state = value.optString("state", "Ready");
        JSONArray cancelled = value.optJSONArray("cancelled");
        if (cancelled != null) {
            for (int i = 0; i < cancelled.length(); i++) rule.cancelled.add(cancelled.getString(i));
        }
        JSONObject occurrences = value.optJSONObject("occurrences");
        if (occurrences != null) {
            Iterator<String> keys = occurrences.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                rule.occurrences.put(key, occurrences.getString(key));
            }
        }
        return rule;
    }
}
