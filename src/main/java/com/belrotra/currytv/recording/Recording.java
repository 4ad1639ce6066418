/*
 * Holds one scheduled or finished recording, the profile and rule references that keep it, and its
 * JSON form. Each reference pairs a profile with a rule id, and an empty rule id marks a manual
 * request. Both reference and from end in refreshProtection, which derives automatic and
 * protectedRecording from the reference list. json and from share the same keys, and from fills
 * defaults for any fields missing from stored objects.
 */
package com.belrotra.currytv.recording;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Recording {
    /**
     * Profile id given to references read from objects that lack one.
     */
    public static final String HOUSEHOLD = "household";
    public static final class Reference {
        public String profileId; public String ruleId; public boolean protect;
        public Reference(String profileId, String ruleId, boolean protect) {
            this.profileId = profileId; this.ruleId = ruleId; this.protect = protect;
        }
    }
    public String id = "", title = "", status = "scheduled", reason = "", path = "";
    public String streamUrl = "", channelName = "";
    public int channelId;
    /**
     * bitrate defaults to the storage policy default both here and when read from JSON.
     */
    public long startMs, endMs, bytes, createdAt, finishedAt, recordedMs, bitrate = StoragePolicy.DEFAULT_BITRATE_BITS_SEC, actualStartMs;
    public boolean protectedRecording, danger, stopRequested;
    public String routeId = "", episodeId = "";
    public long airingStartMs, airingEndMs;
    public boolean automatic;
    public final List<Reference> references = new ArrayList<>();

    public boolean ownedBy(String profileId) {
        for (Reference reference : references) if (reference.profileId.equals(profileId)) return true;
        return false;
    }

    /**
     * True when every reference comes from a rule; a recording with no references also counts as
     * automatic.
     */
    public boolean onlyAutomaticReferences() {
        for (Reference reference : references) if (reference.ruleId.isEmpty()) return false;
        return true;
    }

    /**
     * Sets protected if any reference protects, and protection clears danger.
     */
    public void refreshProtection() {
        automatic = onlyAutomaticReferences();
        protectedRecording = false;
        for (Reference reference : references) protectedRecording |= reference.protect;
        if (protectedRecording) danger = false;
    }

    /**
     * Merges by profile and rule pair, so a duplicate pair can gain protection but never lose it;
     * calling with protect false on a protected pair keeps it protected.
     */
    public void reference(String profileId, String ruleId, boolean protect) {
        boolean changed = false;
        for (Reference reference : references) if (reference.profileId.equals(profileId) && reference.ruleId.equals(ruleId)) {
            reference.protect |= protect; changed = true; break;
        }
        if (!changed) references.add(new Reference(profileId, ruleId, protect));
        refreshProtection();
    }

    /**
     * Playable once the recording has left the scheduled and recording states and has written
     * bytes.
     */
    public boolean playable() { return !"recording".equals(status) && !"scheduled".equals(status) && bytes > 0L; }

    JSONObject json() throws Exception {
        JSONObject object = new JSONObject();
        object.put("id", id); object.put("title", title); object.put("status", status);
        object.put("reason", reason); object.put("path", path); object.put("streamUrl", streamUrl);
        object.put("channelName", channelName); object.put("channelId", channelId);
        object.put("startMs", startMs); object.put("endMs", endMs); object.put("bytes", bytes);
        object.put("createdAt", createdAt); object.put("finishedAt", finishedAt);
        object.put("recordedMs", recordedMs); object.put("bitrate", bitrate);
        object.put("actualStartMs", actualStartMs);
        object.put("protected", protectedRecording); object.put("danger", danger);
        object.put("stopRequested", stopRequested);
        object.put("routeId", routeId); object.put("episodeId", episodeId);
        object.put("airingStartMs", airingStartMs); object.put("airingEndMs", airingEndMs);
        object.put("automatic", automatic);
        JSONArray array = new JSONArray();
        // Reference keys are profile, rule and protect, which match what from reads.
        for (Reference reference : references) array.put(new JSONObject().put("profile", reference.profileId).put("rule", reference.ruleId).put("protect", reference.protect));
        object.put("references", array);
        return object;
    }

    static Recording from(JSONObject object) {
        Recording recording = new Recording();
        recording.id = object.optString("id");
        recording.title = object.optString("title");
        // A missing status reads as interrupted rather than scheduled.
        recording.status = object.optString("status", "interrupted");
        recording.reason = object.optString("reason");
        recording.path = object.optString("path");
        recording.streamUrl = object.optString("streamUrl");
        recording.channelName = object.optString("channelName");
        recording.channelId = object.optInt("channelId");
        recording.startMs = object.optLong("startMs");
        recording.endMs = object.optLong("endMs");
        recording.bytes = object.optLong("bytes");
        recording.createdAt = object.optLong("createdAt");
        recording.finishedAt = object.optLong("finishedAt");
        recording.recordedMs = object.optLong("recordedMs");
        recording.bitrate = object.optLong("bitrate", StoragePolicy.DEFAULT_BITRATE_BITS_SEC);
        recording.actualStartMs = object.optLong("actualStartMs");
        recording.protectedRecording = object.optBoolean("protected");
        recording.danger = object.optBoolean("danger");
        recording.stopRequested = object.optBoolean("stopRequested");
        // routeId and the airing bounds default from fields read above, so channelId, startMs and
        // endMs must be parsed first; for example, channel 7 gives play:7.
        recording.routeId = object.optString("routeId", "play:" + recording.channelId);
        recording.episodeId = object.optString("episodeId");
        recording.airingStartMs = object.optLong("airingStartMs", recording.startMs);
        recording.airingEndMs = object.optLong("airingEndMs", recording.endMs);
        recording.automatic = object.optBoolean("automatic");
        JSONArray array = object.optJSONArray("references");
        // Objects without a references array get one manual household reference that carries the
        // stored protected flag.
        if (array == null) recording.references.add(new Reference(HOUSEHOLD, "", recording.protectedRecording));
        else for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (item != null) recording.references.add(new Reference(
                    item.optString("profile", HOUSEHOLD), item.optString("rule"),
                    item.optBoolean("protect")));
        }
        // The stored automatic and protected values are overwritten by what the references imply.
        recording.refreshProtection();
        return recording;
    }
}
