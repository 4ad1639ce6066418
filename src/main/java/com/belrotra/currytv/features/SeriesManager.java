/*
 * Keeps series recording rules as a JSON array under "rules" in the ledger's series object, and
 * does every read and change inside recordings.transact by reading the whole list, changing it and
 * writing it back. Most public actions take a BooleanSupplier that is checked before and again
 * inside the transaction, and a false result aborts with CancellationException. create and
 * setEnabled ask SeriesJobService to run once transact returns. reconcile walks each enabled rule
 * against the guide: it re-times future reservations whose airing moved, requests new recordings
 * up to the shared pending cap, and rewrites the pending and upcoming counts into the rule's state
 * text. Rules and references owned by a profile that is gone are handed to the "household"
 * profile.
 */
package com.belrotra.currytv.features;

import android.content.Context;

import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.playback.PlaybackFormat;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SeriesManager {
    private final Context context;
    /**
     * All rule and recording state is reached through this manager's ledger, so every change below
     * runs inside its transact call.
     */
    private final RecordingManager recordings;

    public SeriesManager(Context context) {
        // Only the application context is retained for job requests; the RecordingManager is built
        // from the context exactly as it was passed in.
        this.context = context.getApplicationContext();
        this.recordings = new RecordingManager(context);
    }

    /**
     * A missing "rules" array yields an empty list. Each element goes through SeriesRule.from, so
     * one malformed entry makes the whole read throw.
     */
    private static List<SeriesRule> read(JSONObject root) throws Exception {
        List<SeriesRule> rules = new ArrayList<>();
        JSONArray array = root.optJSONArray("rules");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) rules.add(SeriesRule.from(array.getJSONObject(i)));
        }
        return rules;
    }

    /**
     * Replaces the entire "rules" array, so callers must pass the complete list they read rather
     * than a filtered view, or the rules left out are lost.
     */
    private static void write(JSONObject root, List<SeriesRule> rules) throws Exception {
        JSONArray array = new JSONArray();
        for (SeriesRule rule : rules) array.put(rule.json());
        root.put("rules", array);
    }

    /**
     * The id is matched first and ownership is checked second. Another profile's rule is returned
     * only with ownerAuthorized. An unknown id throws IllegalArgumentException, which aborts the
     * surrounding transaction.
     */
    private static SeriesRule require(List<SeriesRule> rules, String ruleId,
                                      String currentProfile, boolean ownerAuthorized) {
        for (SeriesRule rule : rules) {
            if (!rule.id.equals(ruleId)) continue;
            if (!ownerAuthorized && !rule.profileId.equals(currentProfile)) {
                throw new SecurityException("Owner authorization is required for another profile's rule.");
            }
            return rule;
        }
        throw new IllegalArgumentException("This series rule no longer exists.");
    }

    /**
     * Turns a revoked authorization into an unchecked CancellationException, so the action stops
     * wherever it is called.
     */
    private static void authorized(BooleanSupplier authorized) {
        if (!authorized.getAsBoolean()) {
            throw new CancellationException("Series action is no longer authorized.");
        }
    }

    public List<SeriesRule> rules(String profileId, boolean includeHousehold) {
        // These convenience overloads pass a supplier that is always true, so they skip the
        // authorization gate.
        return rules(profileId, includeHousehold, () -> true);
    }

    public List<SeriesRule> rules(String profileId, boolean includeHousehold,
                                  BooleanSupplier authorized) {
        authorized(authorized);
        return recordings.transact(ledger -> {
            // The second check covers authorization revoked while waiting for the transaction,
            // before anything is read.
            authorized(authorized);
            List<SeriesRule> visible = new ArrayList<>();
            for (SeriesRule rule : read(ledger.series)) {
                // With includeHousehold every stored rule is returned, whatever its owner;
                // otherwise only rules whose profileId equals the caller's.
                if (includeHousehold || rule.profileId.equals(profileId)) visible.add(rule);
            }
            return visible;
        });
    }

    public SeriesRule create(String profileId, Channel channel, Program program,
                             boolean newOnly) {
        return create(profileId, channel, program, newOnly, () -> true);
    }

    public SeriesRule create(String profileId, Channel channel, Program program,
                             boolean newOnly, BooleanSupplier authorized) {
        authorized(authorized);
        // The program must belong to the chosen channel, because the rule stores this channel's
        // stableId and numeric id and matches the program's title on it.
        if (profileId == null || profileId.isEmpty() || channel == null
                || program.channelId != channel.id) {
            throw new IllegalArgumentException("Choose a program and profile first.");
        }
        RecordingManager.requireRecordable(channel);
        // matches only accepts newState 1 for new-only rules, so a program with newState 0 could
        // never be matched and is rejected up front.
        if (newOnly && program.newState == 0) {
            throw new IllegalArgumentException(
                    "This guide does not provide reliable new/repeat metadata for this program.");
        }
        SeriesRule rule = recordings.transact(ledger -> {
            authorized(authorized);
            List<SeriesRule> rules = read(ledger.series);
            // A rule with the same profile, route, normalized title and newOnly flag is reused: it
            // is re-enabled and its label refreshed instead of being duplicated. For example, "The
            // News " and "the news" both normalize to "the news".
            for (SeriesRule existing : rules) {
                if (existing.profileId.equals(profileId) && existing.routeId.equals(channel.stableId)
                        && SeriesPlanner.normalize(existing.title).equals(SeriesPlanner.normalize(program.title))
                        && existing.newOnly == newOnly) {
                    existing.enabled = true;
                    existing.channelLabel = channel.name + " (" + channel.source + ")";
                    write(ledger.series, rules);
                    return existing;
                }
            }
            // A new rule gets a random UUID id and keeps the title as given; normalization is
            // applied only when titles are compared.
            SeriesRule created = new SeriesRule(UUID.randomUUID().toString(), profileId,
                    channel.stableId, channel.id, program.title, newOnly);
            created.channelLabel = channel.name + " (" + channel.source + ")";
            rules.add(created);
            write(ledger.series, rules);
            return created;
        });
        // Runs after transact returns, for a reused rule as well as a new one.
        SeriesJobService.request(context);
        return rule;
    }

    public void setEnabled(String ruleId, String profileId, boolean ownerAuthorized,
                           boolean enabled) {
        setEnabled(ruleId, profileId, ownerAuthorized, enabled, () -> true);
    }

    public void setEnabled(String ruleId, String profileId, boolean ownerAuthorized,
                           boolean enabled, BooleanSupplier authorized) {
        authorized(authorized);
        recordings.transact(ledger -> {
            authorized(authorized);
            List<SeriesRule> rules = read(ledger.series);
            SeriesRule rule = require(rules, ruleId, profileId, ownerAuthorized);
            rule.enabled = enabled;
            // Disabling also cancels this rule's future references in the ledger within the same
            // transaction, so the flag and the reservations change together.
            rule.state = enabled ? "Ready" : "Disabled";
            if (!enabled) cancelFuture(ledger, rule);
            write(ledger.series, rules);
            return null;
        });
        // Only enabling asks for a job run; a disabled rule has nothing to schedule.
        if (enabled) SeriesJobService.request(context);
    }

    public void remove(String ruleId, String profileId, boolean ownerAuthorized) {
        remove(ruleId, profileId, ownerAuthorized, () -> true);
    }

    public void remove(String ruleId, String profileId, boolean ownerAuthorized,
                       BooleanSupplier authorized) {
        authorized(authorized);
        recordings.transact(ledger -> {
            authorized(authorized);
            List<SeriesRule> rules = read(ledger.series);
            SeriesRule rule = require(rules, ruleId, profileId, ownerAuthorized);
            // The rule's future references are cancelled while its profile and id are still known,
            // then the rule is dropped from the list that is written back.
            cancelFuture(ledger, rule);
            rules.remove(rule);
            write(ledger.series, rules);
            return null;
        });
    }

    public void adoptRemovedProfile(String removedProfileId) {
        // Empty ids and "household" itself are ignored, since household is the owner that receives
        // the adopted rules. This path has no authorization check.
        if (removedProfileId == null || removedProfileId.isEmpty()
                || "household".equals(removedProfileId)) return;
        recordings.transact(ledger -> {
            List<SeriesRule> rules = read(ledger.series);
            adoptOwner(ledger, rules, removedProfileId);
            write(ledger.series, rules);
            return null;
        });
    }

    /**
     * Hands every rule and recording reference owned by a profile that no longer exists
     * over to the household, disabling those rules and cancelling their future references.
     */
    public void reconcileProfiles(Set<String> existingProfileIds) {
        if (existingProfileIds == null) {
            throw new IllegalArgumentException(
                    "Current profiles are required before reconciling recording ownership.");
        }
        // Works on a copy so the caller's set is not changed, and adds "household" so the adopting
        // owner is never treated as missing.
        Set<String> existing = new HashSet<>(existingProfileIds);
        existing.add("household");
        recordings.transact(ledger -> {
            List<SeriesRule> rules = read(ledger.series);
            // Collects every profile named by a rule or a recording reference; what is left after
            // removing the existing ids is adopted. Example: existing {a}, rules owned by a and b,
            // a reference by c gives the missing set {b, c}.
            Set<String> referenced = new HashSet<>();
            for (SeriesRule rule : rules) referenced.add(rule.profileId);
            for (Recording recording : ledger.recordings) {
                for (Recording.Reference reference : recording.references) {
                    referenced.add(reference.profileId);
                }
            }
            referenced.removeAll(existing);
            for (String missing : referenced) adoptOwner(ledger, rules, missing);
            write(ledger.series, rules);
            return null;
        });
    }

    /**
     * Ownership can only change by rebuilding the rule from JSON, because profileId is final. The
     * rebuilt rule keeps its id, so references moved to the household below still point to it.
     */
    private static void adoptOwner(RecordingManager.Ledger ledger, List<SeriesRule> rules,
                                   String removedProfileId) throws Exception {
        for (int i = 0; i < rules.size(); i++) {
            SeriesRule rule = rules.get(i);
            if (!rule.profileId.equals(removedProfileId)) continue;
            // Future references are cancelled under the old profile id before the rule is rebuilt
            // under "household".
            cancelFuture(ledger, rule);
            JSONObject disabled = rule.json()
                    .put("profile", "household")
                    .put("enabled", false)
                    .put("state", "Disabled after profile removal; saved recordings preserved")
                    .put("pending", 0);
            rules.set(i, SeriesRule.from(disabled));
        }
        // Move the removed profile's recording references to the household, keeping their
        // rule id and protection flag.
        for (Recording recording : ledger.recordings) {
            // The matching references are collected before removeIf so that their rule id and
            // protection flag are still available to re-add them under the household.
            List<Recording.Reference> owned = new ArrayList<>();
            for (Recording.Reference reference : recording.references) {
                if (reference.profileId.equals(removedProfileId)) owned.add(reference);
            }
            if (owned.isEmpty()) continue;
            recording.references.removeIf(reference ->
                    reference.profileId.equals(removedProfileId));
            for (Recording.Reference reference : owned) {
                recording.reference("household", reference.ruleId,
                        reference.protect);
            }
            // Called after the reference set of a recording has changed.
            recording.refreshProtection();
        }
    }

    /**
     * Calls the ledger once for each recording with this rule's profile and id; which references
     * count as future is decided by the ledger.
     */
    private static void cancelFuture(RecordingManager.Ledger ledger, SeriesRule rule) {
        for (Recording recording : ledger.recordings) {
            ledger.cancelFutureReference(recording, rule.profileId, rule.id);
        }
    }

    /**
     * Has no BooleanSupplier gate. The key is added to cancelled even when no recording is mapped
     * to it, which keeps matches and the upcoming count from offering that airing again.
     */
    public void cancelOccurrence(String ruleId, String occurrenceKey,
                                 String currentProfileId, boolean ownerAuthorized) {
        recordings.transact(ledger -> {
            List<SeriesRule> rules = read(ledger.series);
            SeriesRule rule = require(rules, ruleId, currentProfileId, ownerAuthorized);
            rule.cancelled.add(occurrenceKey);
            String recordingId = rule.occurrences.get(occurrenceKey);
            // No mapping or an unknown recording id simply leaves the ledger's references
            // untouched.
            Recording recording = recordingId == null ? null : ledger.find(recordingId);
            if (recording != null) ledger.cancelFutureReference(recording,
                    rule.profileId, rule.id);
            write(ledger.series, rules);
            return null;
        });
    }

    public void reconcile(CatalogRepository.Snapshot snapshot) {
        List<Program> programs = new ArrayList<>();
        // Flattens all per-channel grids into one list; reconcile filters by channel id itself.
        for (List<Program> grid : snapshot.programs.values()) programs.addAll(grid);
        reconcile(snapshot.channels, programs);
    }

    public void reconcile(List<Channel> channels, List<Program> programs) {
        // now is read once, so every rule in this pass uses the same cutoff for "future" and
        // "ended".
        long now = System.currentTimeMillis();
        Map<String, Channel> routes = new HashMap<>();
        // Keyed by stableId; if two channels share one, the later channel in the list wins.
        for (Channel channel : channels) routes.put(channel.stableId, channel);
        recordings.transact(ledger -> {
            List<SeriesRule> rules = read(ledger.series);
            for (SeriesRule rule : rules) {
                // Disabled rules are skipped entirely, so their stored state text and counts stay
                // as they were.
                if (!rule.enabled) continue;
                Channel channel = routes.get(rule.routeId);
                // When the route is missing, only the state text changes; existing reservations
                // are neither cancelled nor re-timed.
                if (channel == null) {
                    rule.state = "Channel/source unavailable; pending recordings retained";
                    continue;
                }
                rule.channelLabel = channel.name + " (" + channel.source + ")";
                // A feed that cannot be recorded pauses the rule for this pass, and its existing
                // reservations stay as they are.
                if (!PlaybackFormat.canRecord(channel.source, channel.streamUrl)) {
                    rule.state = "Series paused: Recording is available on HLS channels; this feed supports live viewing.";
                    continue;
                }

                // The state is rebuilt on every pass, so text from an earlier pass does not pile
                // up; the counts are appended at the end.
                rule.state = "Ready: exact title on selected feed; "
                        + (rule.newOnly ? "new episodes only" : "all matching airings, including repeats");
                // Follow guide movement for scheduled recordings that have not started yet. A
                // failed reschedule's message replaces the ready text.
                for (Map.Entry<String, String> reservation
                        : new ArrayList<>(rule.occurrences.entrySet())) {
                    Recording recording = ledger.find(reservation.getValue());
                    // Only reservations that are still scheduled, start after now and are owned by
                    // the rule's profile are candidates for re-timing.
                    if (recording == null || !"scheduled".equals(recording.status)
                            || recording.startMs <= now
                            || !recording.ownedBy(rule.profileId)) continue;
                    // Recordings that also carry a manual (rule-less) reference are left alone.
                    boolean mixedOwner = false;
                    for (Recording.Reference reference : recording.references) {
                        if (reference.ruleId.isEmpty()) mixedOwner = true;
                    }
                    if (mixedOwner
                            || rule.cancelled.contains(reservation.getKey())) continue;
                    // Rebuilds the reserved airing from the times stored on the recording so that
                    // it can be looked up in the current guide.
                    Program original = new Program(recording.channelId, recording.title, "",
                            recording.airingStartMs, recording.airingEndMs,
                            recording.episodeId, 0);
                    boolean exactKnown = false;
                    for (Program program : programs) {
                        if (program.channelId == recording.channelId
                                && program.startMs == original.startMs
                                && program.endMs == original.endMs) { exactKnown = true; break; }
                    }
                    // If the guide still lists an airing with the same channel, start and end,
                    // nothing has moved.
                    if (exactKnown) continue;
                    // Null means no airing moved or the match was ambiguous, and the reservation
                    // is left as it is.
                    Program correction = SeriesPlanner.correction(original, programs, now);
                    if (correction == null) continue;
                    try {
                        ledger.reschedule(recording, correction);
                        // The new key is added for every rule that maps to this recording, and the
                        // old key stays mapped as well. Example: route "r" moved from 1000–2000 to
                        // 1600–2600 adds "r|1600|2600" next to "r|1000|2000".
                        String occurrence = SeriesPlanner.occurrence(rule.routeId, correction);
                        for (SeriesRule owner : rules) {
                            if (owner.occurrences.containsValue(recording.id)) {
                                owner.occurrences.put(occurrence, recording.id);
                            }
                        }
                    } catch (IllegalStateException exception) {
                        // Each failure overwrites the state, so the last failure of the pass is
                        // the one shown.
                        rule.state = exception.getMessage();
                    }
                }

                // Counts recordings that are scheduled or in progress and carry a reference from
                // this rule. The break makes sure each recording is counted once.
                int activePending = 0;
                for (Recording recording : ledger.recordings) {
                    if (!"scheduled".equals(recording.status)
                            && !"recording".equals(recording.status)) continue;
                    for (Recording.Reference reference : recording.references) {
                        if (reference.ruleId.equals(rule.id)) {
                            activePending++;
                            break;
                        }
                    }
                }
                // matches returns at most PENDING_LIMIT minus activePending airings, and none at
                // all once that cap is reached.
                for (Program match : SeriesPlanner.matches(rule, programs, now, activePending)) {
                    boolean cancelled = false;
                    // Skips a match that is the same cancelled episode shifted in time: a
                    // non-empty episode id equal to the cancelled recording's, with a start within
                    // six hours of its original airing start.
                    for (String occurrence : rule.cancelled) {
                        Recording recording = ledger.find(rule.occurrences.get(occurrence));
                        if (recording != null && !match.episodeId.isEmpty()
                                && match.episodeId.equals(recording.episodeId)
                                && Math.abs(match.startMs - recording.airingStartMs)
                                < 6L * 60L * 60_000L) {
                            cancelled = true;
                            break;
                        }
                    }
                    if (cancelled) continue;
                    // For new-only rules, an episode this rule has already reserved is not
                    // requested again at any time. An empty episode id cannot be checked this way
                    // and falls through.
                    if (rule.newOnly && !match.episodeId.isEmpty()) {
                        boolean already = false;
                        for (String occurrence : rule.occurrences.values()) {
                            Recording recording = ledger.find(occurrence);
                            if (recording != null && match.episodeId.equals(recording.episodeId)) {
                                already = true;
                                break;
                            }
                        }
                        if (already) continue;
                    }
                    try {
                        // The new recording's id is stored under the match's occurrence key. A
                        // failed request replaces the state text and the loop moves on to the next
                        // match.
                        Recording recording = ledger.request(channel, match,
                                rule.profileId, rule.id, false, true);
                        rule.occurrences.put(SeriesPlanner.occurrence(rule.routeId, match), recording.id);
                    } catch (IllegalStateException exception) {
                        rule.state = exception.getMessage();
                    }
                }

                // Recounted after the new requests, using the same criteria as activePending, so
                // the stored count includes recordings added in this pass.
                rule.pendingCount = 0;
                for (Recording recording : ledger.recordings) {
                    if (!"scheduled".equals(recording.status)
                            && !"recording".equals(recording.status)) continue;
                    for (Recording.Reference reference : recording.references) {
                        if (reference.ruleId.equals(rule.id)) {
                            rule.pendingCount++;
                            break;
                        }
                    }
                }
                // Counts guide airings on the channel that have not ended yet and are neither
                // reserved nor cancelled. There is no horizon or pending cap here, so airings that
                // matches left out are counted too.
                rule.upcomingCount = 0;
                for (Program program : programs) {
                    String occurrence = SeriesPlanner.occurrence(rule.routeId, program);
                    if (program.channelId == rule.channelId && program.endMs > now
                            && SeriesPlanner.normalize(program.title).equals(SeriesPlanner.normalize(rule.title))
                            && (!rule.newOnly || program.newState == 1)
                            && !rule.cancelled.contains(occurrence)
                            && !rule.occurrences.containsKey(occurrence)) {
                        rule.upcomingCount++;
                    }
                }
                // Produces text like "Ready: … · 2 pending; 3 further guide matches upcoming".
                rule.state += " · " + rule.pendingCount + " pending; "
                        + rule.upcomingCount + " further guide matches upcoming";
            }
            // Every rule is written back, including the disabled ones that were skipped.
            write(ledger.series, rules);
            return null;
        });
    }
}
