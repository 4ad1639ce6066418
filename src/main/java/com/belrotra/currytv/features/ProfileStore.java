/*
 * Keeps per-profile viewing state and a shared owner PIN in one JSON ledger written atomically
 * under the app's no-backup directory, and decides which channels the active profile may see.
 * Every change goes through edit, which mutates a deep copy, writes it to disk, and only then
 * replaces the in-memory state, so a failed save leaves memory matching the file. Most changes
 * bump a "revision" counter and post the change callback to the main thread. PIN grants, profile
 * entry and per-channel unlocks live only in memory and expire after thirty minutes. They are
 * swept lazily whenever revision() is polled.
 */
package com.belrotra.currytv.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import com.belrotra.currytv.model.Channel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile-owned state, persisted as an atomic JSON ledger. Runtime authorization grants are
 * timeout-based and kept in memory only.
 */
public final class ProfileStore {
    /**
     * Fixed id of the owner profile; it exists in every valid ledger, is the only profile treated
     * as owner, and can never be deleted.
     */
    public static final String HOUSEHOLD = "household";
    private static final int VERSION = 1;
    /**
     * Lifetime of every grant: 30 * 60,000 = 1,800,000 ms, or thirty minutes from the moment it is
     * issued or refreshed.
     */
    private static final long GRANT_MS = 30 * 60_000L;
    /**
     * Process-wide map from absolute ledger path to a monitor object, so separate ProfileStore
     * instances opened on the same file serialize their disk reads and writes.
     */
    private static final ConcurrentHashMap<String, Object> LEDGER_LOCKS = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent makes concurrent callers for one path share a single lock object instead of
     * racing to create two.
     */
    private static Object ledgerLock(File file) {
        return LEDGER_LOCKS.computeIfAbsent(file.getAbsolutePath(), ignored -> new Object());
    }
    /**
     * Guards file access only; in-memory fields are guarded separately by this instance's
     * synchronized methods.
     */
    private final Object diskLock;

    /**
     * Read-only snapshot of one profile for listing; it does not track later edits to the ledger.
     */
    public static final class Profile {
        public final String id; public final String name; public final boolean owner; public final boolean protectedEntry;
        /**
         * The owner flag comes from the id rather than from a stored field, so only the Household
         * entry ever reports owner.
         */
        Profile(String id, JSONObject o) { this.id = id; name = o.optString("name"); owner = HOUSEHOLD.equals(id); protectedEntry = o.optBoolean("protected"); }
        @Override public String toString() { return name + (owner ? " (owner)" : ""); }
    }

    /**
     * main posts the change callback onto the UI looper, so listeners run on the main thread
     * whichever thread made the change.
     */
    private final AtomicFile file; private final Handler main = new Handler(Looper.getMainLooper()); private final Runnable changed;
    /**
     * state is the last successfully written ledger root. ownerGrant counts only while the clock
     * is before ownerUntil.
     */
    private JSONObject state; private boolean ownerGrant; private long ownerUntil;
    /**
     * enteredProfile names the profile an authorized owner switched into, valid until entryUntil.
     * viewGrants maps profile id, a newline and channel stableId to an expiry time.
     */
    private String enteredProfile = ""; private long entryUntil; private final Map<String, Long> viewGrants = new HashMap<>();

    /**
     * Default store name; only this name migrates from the "curry_tv_ui" preferences.
     */
    public ProfileStore(Context context, Runnable onChanged) { this(context, onChanged, "profiles-v1"); }
    public ProfileStore(Context context, Runnable onChanged, String name) {
        // The name becomes part of a file name, so only letters, digits, underscore and hyphen are
        // accepted, 1 to 100 characters.
        if (!name.matches("[A-Za-z0-9_-]{1,100}")) throw new IllegalArgumentException("Invalid store name");
        changed = onChanged; file = new AtomicFile(new File(context.getNoBackupFilesDir(), name + ".json"));
        // Lock keyed by the AtomicFile base path, so a second instance on the same name contends
        // for the same monitor.
        diskLock = ledgerLock(file.getBaseFile());
        synchronized (diskLock) {
            // AtomicFile may leave only a ".bak" copy after an interrupted write, so either file
            // counts as an existing ledger and must be read, not migrated over.
            if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
                try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Reading stops once the total would pass 8 MiB (8,388,608 bytes), so an
                        // oversized file is rejected instead of being loaded fully into memory.
                        if (output.size() + read > 8 * 1024 * 1024) throw new IOException("Ledger too large");
                        output.write(buffer, 0, read);
                    }
                    // state is assigned before validate runs, but on any failure the constructor
                    // throws, so no caller ever gets an instance holding an unvalidated ledger.
                    validate(state = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    // Any read, parse or shape error aborts construction without writing, so a
                    // damaged ledger is never overwritten by a fresh one.
                    throw new IllegalStateException("Profiles could not be opened safely; existing data was retained", e);
                }
                // Returning here skips migration; it runs only when neither the ledger nor its
                // backup exists.
                return;
            }
            // First-run migration reads legacy preferences: "curry_tv_ui" for the default store,
            // otherwise the store name plus "-legacy".
            SharedPreferences old = context.getSharedPreferences(name.equals("profiles-v1") ? "curry_tv_ui" : name + "-legacy", Context.MODE_PRIVATE);
            JSONObject household = profile("Household", false);
            JSONArray favorites = new JSONArray();
            // Legacy favorites are a string set; entries that don't parse as integers are dropped
            // one by one rather than failing the migration.
            for (String id : old.getStringSet("favorites", Collections.emptySet())) try { favorites.put(Integer.parseInt(id)); } catch (NumberFormatException ignored) {}
            put(household, "favorites", favorites);
            // If the legacy recents text is not a JSON array, the empty recents array from
            // profile() stays in place.
            try { put(household, "recents", new JSONArray(old.getString("recents", "[]"))); } catch (JSONException ignored) {}
            // Scale is clamped into 0..2, the same range setScaleMode accepts; a stored 5 becomes
            // 2 and -1 becomes 0.
            put(household, "scale", Math.max(0, Math.min(2, old.getInt("scale", 0))));
            JSONArray legacyRecents = household.optJSONArray("recents");
            // The most recent legacy id seeds "last" as "play:" followed by that number; with no
            // recents, "last" keeps its empty default.
            if (legacyRecents.length() > 0) put(household, "last", "play:" + legacyRecents.optInt(0));
            state = new JSONObject();
            put(state, "version", VERSION);
            put(state, "revision", 1);
            put(state, "active", HOUSEHOLD);
            JSONObject profiles = new JSONObject();
            put(profiles, HOUSEHOLD, household);
            put(state, "profiles", profiles);
            // The migrated ledger starts at revision 1 and is written at once, so the next
            // construction takes the read path above.
            write(state);
        }
    }

    /**
     * Builds a profile holding every key validate() and the accessors expect; pin sets the
     * "protected" entry flag, not a PIN value.
     */
    private static JSONObject profile(String name, boolean pin) {
        JSONObject o = new JSONObject(); put(o, "name", name); put(o, "protected", pin);
        put(o, "favorites", new JSONArray()); put(o, "recents", new JSONArray()); put(o, "scale", 0); put(o, "last", "");
        put(o, "restore", true); put(o, "aliases", new JSONObject()); put(o, "hidden", new JSONObject());
        put(o, "order", new JSONArray()); put(o, "locks", new JSONArray()); put(o, "groups", new JSONObject());
        return o;
    }

    /**
     * Checks only the shape later code dereferences without null checks: the version, a Household
     * profile, an active id that exists, and each profile's aliases, hidden, order, locks and
     * groups containers.
     */
    private static void validate(JSONObject root) throws JSONException {
        if (root.getInt("version") != VERSION) throw new JSONException("Unsupported profile version");
        // getJSONObject throws when a key is missing or of the wrong type, and these two bare
        // calls rely on that as their check.
        JSONObject profiles = root.getJSONObject("profiles"); profiles.getJSONObject(HOUSEHOLD); profiles.getJSONObject(root.getString("active"));
        Iterator<String> ids = profiles.keys();
        while (ids.hasNext()) {
            JSONObject profile = profiles.getJSONObject(ids.next());
            validateVodCategories(profile);
            profile.getJSONObject("aliases"); profile.getJSONObject("hidden");
            profile.getJSONArray("order"); profile.getJSONArray("locks"); profile.getJSONObject("groups");
        }
    }

    /**
     * Only the two VOD sources "p" and "px" may carry category allow-lists.
     */
    private static boolean vodSource(String source) {
        return "p".equals(source) || "px".equals(source);
    }
    private static boolean vodCategory(String value) {
        // Accepts "_unclassified" or a positive decimal of 1 to 12 digits with no leading zero:
        // "42" passes, while "0" and "042" fail.
        return value != null && ("_unclassified".equals(value) || value.matches("[1-9][0-9]{0,11}"));
    }
    /**
     * vodCategories is optional; when present, each key must be a VOD source, and each list may
     * hold at most 10,000 strings that all pass vodCategory.
     */
    private static void validateVodCategories(JSONObject profile) throws JSONException {
        if (!profile.has("vodCategories")) return;
        JSONObject entries = profile.getJSONObject("vodCategories"); Iterator<String> sources = entries.keys();
        while (sources.hasNext()) {
            String source = sources.next(); if (!vodSource(source)) throw new JSONException("Invalid VOD source");
            JSONArray categories = entries.getJSONArray(source); if (categories.length() > 10000) throw new JSONException("Too many VOD categories");
            // The instanceof test rejects numbers and other non-string values, which getString
            // would otherwise convert to text.
            for (int i = 0; i < categories.length(); i++) if (!(categories.get(i) instanceof String)
                            || !vodCategory(categories.getString(i))) {
                throw new JSONException("Invalid VOD category");
            }
        }
    }

    /**
     * Writes the given root without touching state, so callers decide when the new ledger becomes
     * current.
     */
    private void write(JSONObject next) {
        synchronized (diskLock) {
            FileOutputStream output = null;
            // finishWrite commits the new file and removes the backup; failWrite discards the
            // partial file, so the previous ledger stays readable.
            try { output = file.startWrite(); output.write(next.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); }
            catch (IOException e) { if (output != null) file.failWrite(output); throw new IllegalStateException("Profile change could not be saved", e); }
        }
    }
    /**
     * Round-tripping through toString gives a deep copy, so a callback that throws part-way leaves
     * state untouched. revise=false saves without a revision bump or notification; recents, scale,
     * last channel and failure counters use it.
     */
    private void edit(Consumer<JSONObject> edit, boolean revise) {
        try {
            JSONObject next = new JSONObject(state.toString()); edit.accept(next);
            if (revise) put(next, "revision", state.optLong("revision") + 1);
            // state is replaced only after write returns, so if saving throws, memory still
            // matches the file on disk.
            write(next); state = next; if (revise) notifyChange();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    private void notifyChange() { if (changed != null) main.post(changed); }
    private static void put(JSONObject target, String key, Object value) { try { target.put(key, value); } catch (JSONException e) { throw new IllegalStateException(e); } }
    private JSONObject profiles() { return state.optJSONObject("profiles"); }
    private JSONObject current() { return profiles().optJSONObject(activeId()); }
    /**
     * Looks up a profile inside the copy being edited rather than in state, so edit callbacks
     * change only the copy.
     */
    private static JSONObject selected(JSONObject root, String id) { return root.optJSONObject("profiles").optJSONObject(id); }
    private boolean activeOwnerGrant() { return ownerGrant && System.currentTimeMillis() < ownerUntil; }
    /**
     * Throws SecurityException unless no PIN exists or an owner grant is still live.
     */
    private void requireOwner() { if (!ownerAuthorized()) throw new SecurityException("Owner authorization required"); }

    public synchronized String activeId() { return state.optString("active", HOUSEHOLD); }
    /**
     * Also sweeps expired grants. When any grant lapsed, an empty revising edit bumps the revision
     * and notifies, so a UI polling this value sees access change when time runs out, not only on
     * edits.
     */
    public synchronized long revision() {
        long now = System.currentTimeMillis(); boolean dirty = false;
        if (ownerGrant && ownerUntil <= now) { ownerGrant = false; ownerUntil = 0; dirty = true; }
        if (!enteredProfile.isEmpty() && entryUntil <= now) { enteredProfile = ""; entryUntil = 0; dirty = true; }
        java.util.Iterator<Map.Entry<String, Long>> grants = viewGrants.entrySet().iterator();
        // A channel grant that expires exactly now is removed, because the check is <=, matching
        // the strict > used in allowed().
        while (grants.hasNext()) if (grants.next().getValue() <= now) { grants.remove(); dirty = true; }
        if (dirty) edit(root -> {}, true);
        return state.optLong("revision", 1);
    }
    /**
     * True only while Household is the active profile; it says nothing about whether a PIN was
     * entered.
     */
    public synchronized boolean isOwner() { return HOUSEHOLD.equals(activeId()); }
    public synchronized boolean hasPin() { return !state.optString("pin").isEmpty(); }
    /**
     * With no PIN set, every owner-only action is open.
     */
    public synchronized boolean ownerAuthorized() { return !hasPin() || activeOwnerGrant(); }
    public synchronized List<Profile> listProfiles() {
        List<Profile> result = new ArrayList<>(); Iterator<String> ids = profiles().keys();
        while (ids.hasNext()) { String id = ids.next(); result.add(new Profile(id, profiles().optJSONObject(id))); }
        // Household sorts first; the rest sort by name ignoring case, so "bob" comes before
        // "Carol".
        result.sort((a, b) -> a.owner ? -1 : (b.owner ? 1 : a.name.compareToIgnoreCase(b.name)));
        return Collections.unmodifiableList(result);
    }
    /**
     * Returns false for an unknown id, and true without writing when the target is already active.
     */
    public synchronized boolean switchProfile(String id) {
        if (!profiles().has(id)) return false; if (id.equals(activeId())) return true;
        // While a PIN exists and no owner grant is live, the only switches allowed are moves into
        // a profile at least as restricted as the current one.
        if (hasPin() && !activeOwnerGrant() && !safeRestrictedSwitch(id)) return false;
        boolean ownerGranted = activeOwnerGrant();
        // Every switch clears channel unlocks. The owner grant survives, and is refreshed to
        // thirty minutes, only when the owner was authorized and the target is Household.
        boolean retainOwner = ownerGranted && HOUSEHOLD.equals(id); viewGrants.clear();
        ownerGrant = retainOwner; ownerUntil = retainOwner ? System.currentTimeMillis() + GRANT_MS : 0;
        // An authorized owner enters the target profile for the grant period.
        enteredProfile = ownerGranted ? id : ""; entryUntil = ownerGranted ? System.currentTimeMillis() + GRANT_MS : 0;
        // Saving "active" with revise=true notifies listeners, which then see the new profile's
        // favorites, locks and aliases.
        edit(root -> put(root, "active", id), true); return true;
    }

    /** Allows a PIN-less switch only to an unprotected, locked profile at least as restricted as the current one. */
    private boolean safeRestrictedSwitch(String targetId) {
        // Only called after switchProfile confirmed the target id exists, so target is not null
        // here.
        JSONObject sourceProfile = current(); JSONObject target = profiles().optJSONObject(targetId);
        // Household and PIN-entry profiles are never reachable this way, and a target with no
        // locks counts as less restricted.
        if (HOUSEHOLD.equals(targetId) || target.optBoolean("protected")) return false;
        JSONArray targetLocks = target.optJSONArray("locks");
        if (targetLocks.length() == 0) return false;
        // For each VOD source: an unrestricted current profile (null) imposes nothing; otherwise
        // the target needs its own allow-list, and that list must be a subset of the current one.
        for (String vodSource : new String[] {"p", "px"}) {
            Set<String> source = allowedVodCategories(activeId(), vodSource);
            Set<String> destination = allowedVodCategories(targetId, vodSource);
            if (source != null && (destination == null || !source.containsAll(destination))) return false;
        }
        Set<String> targetKeys = new HashSet<>(); Set<String> targetRoutes = new HashSet<>();
        for (int i = 0; i < targetLocks.length(); i++) {
            JSONObject lock = targetLocks.optJSONObject(i);
            // The category key joins source and category with a separator so that different pairs
            // produce different keys.
            targetKeys.add(lock.optString("source") + "\\n" + lock.optString("category"));
            JSONArray routes = lock.optJSONArray("routes");
            for (int j = 0; j < routes.length(); j++) targetRoutes.add(routes.optString(j));
        }
        // Household contributes no locks of its own, so from Household any locked, unprotected
        // target passes this part.
        JSONArray sourceLocks = isOwner() ? new JSONArray() : sourceProfile.optJSONArray("locks");
        for (int i = 0; i < sourceLocks.length(); i++) {
            JSONObject lock = sourceLocks.optJSONObject(i);
            // Each lock the current profile has must also exist in the target by source and
            // category, and each of its routes must also be locked there. Otherwise the switch
            // would loosen restrictions.
            if (!targetKeys.contains(lock.optString("source") + "\\n" + lock.optString("category"))) return false;
            JSONArray routes = lock.optJSONArray("routes");
            for (int j = 0; j < routes.length(); j++) if (!targetRoutes.contains(routes.optString(j))) return false;
        }
        return true;
    }
    /**
     * Requires owner authorization. The cap counts Household, so at most eleven more profiles fit;
     * ids are random UUIDs, so equal names never collide.
     */
    public synchronized String createProfile(String name, boolean pinProtected) {
        requireOwner(); String clean = cleanName(name);
        if (profiles().length() >= 12) throw new IllegalArgumentException("Up to 12 profiles");
        String id = UUID.randomUUID().toString(); edit(root -> put(root.optJSONObject("profiles"), id, profile(clean, pinProtected)), true); return id;
    }
    public synchronized void renameProfile(String id, String name) { requireOwner(); String clean = cleanName(name); if (!profiles().has(id)) throw new IllegalArgumentException("Missing profile"); edit(root -> put(selected(root, id), "name", clean), true); }
    /**
     * Both Household and the active profile are refused, so the ledger always keeps a valid
     * "active" entry and the Household entry that validate() requires.
     */
    public synchronized void deleteProfile(String id) { requireOwner(); if (HOUSEHOLD.equals(id) || id.equals(activeId())) throw new IllegalArgumentException("Switch profiles before deleting; Household is retained"); edit(root -> root.optJSONObject("profiles").remove(id), true); }
    public synchronized void setProtectedEntry(String id, boolean required) { requireOwner(); if (!profiles().has(id)) throw new IllegalArgumentException("Missing profile"); edit(root -> put(selected(root, id), "protected", required), true); }
    /**
     * Trims first, then requires 1 to 80 characters; a name of only spaces is rejected.
     */
    private static String cleanName(String value) { if (value == null || value.trim().isEmpty() || value.trim().length() > 80) throw new IllegalArgumentException("Use a name of 1 to 80 characters"); return value.trim(); }
    /**
     * Milliseconds left until another PIN or recovery check may run; 0 when no cooldown is stored
     * or it has passed.
     */
    public synchronized long retryAfterMillis() { return Math.max(0, state.optLong("cooldown") - System.currentTimeMillis()); }
    /**
     * Shared by PIN and recovery-code checks, so both draw on one failure counter and one
     * cooldown.
     */
    private boolean verifyCredential(char[] pin, String key) {
        // During a cooldown the credential is not even checked, and the failure count is left as
        // it is.
        if (retryAfterMillis() > 0) return false;
        boolean ok = PinHasher.verify(pin, state.optString(key));
        // Success resets failures and cooldown. Failures 1 to 4 store only the count, because the
        // early return skips the cooldown put. From the fifth, the delay is 30 s shifted left by
        // failures minus 5, up to a shift of 7, capped at an hour: 5th 30 s, 6th 60 s, 11th 32
        // min, 12th and later 60 min.
        edit(root -> { long cooldown = 0; if (ok) put(root, "failures", 0); else { int failures = root.optInt("failures") + 1; put(root, "failures", failures); if (failures >= 5) { cooldown = System.currentTimeMillis() + Math.min(60 * 60_000L, 30_000L << Math.min(7, failures - 5)); } else return; } put(root, "cooldown", cooldown); }, false); return ok;
    }
    /**
     * With no PIN this returns true without granting anything, since ownerAuthorized() already
     * holds. A match grants owner rights for thirty minutes and bumps the revision so the UI can
     * unlock.
     */
    public synchronized boolean authorizeOwner(char[] pin) { if (!hasPin()) return true; if (!verifyCredential(pin, "pin")) return false; ownerGrant = true; ownerUntil = System.currentTimeMillis() + GRANT_MS; edit(root -> {}, true); return true; }
    public synchronized String setupPin(char[] pin, char[] confirmation) {
        // The first PIN can be set by anyone; replacing an existing PIN needs a live owner grant.
        if (hasPin()) requireOwner(); PinHasher.validatePin(pin); if (!Arrays.equals(pin, confirmation)) throw new IllegalArgumentException("PINs do not match");
        // Returns the plain recovery code to the caller once. Only its hash is stored, next to the
        // PIN hash.
        String recovery = PinHasher.newRecoveryCode(), pinHash = PinHasher.hash(pin), recoveryHash = PinHasher.hash(recovery.toCharArray());
        edit(root -> { put(root, "pin", pinHash); put(root, "recovery", recoveryHash); put(root, "failures", 0); put(root, "cooldown", 0); }, true);
        // Old channel unlocks are dropped, and the caller who just set the PIN gets a fresh
        // thirty-minute owner grant.
        viewGrants.clear(); ownerGrant = true; ownerUntil = System.currentTimeMillis() + GRANT_MS; return recovery;
    }
    public synchronized String recoverPin(char[] recoveryCode, char[] pin, char[] confirmation) {
        // The new PIN is validated before the recovery code is checked, so a malformed PIN does
        // not count as a failed attempt.
        PinHasher.validatePin(pin); if (!Arrays.equals(pin, confirmation)) throw new IllegalArgumentException("PINs do not match");
        // Returns null when no PIN exists or the code fails. On success, the owner grant set here
        // is what lets setupPin's requireOwner pass, and a new recovery code is issued.
        if (!hasPin() || !verifyCredential(recoveryCode, "recovery")) return null; ownerGrant = true; ownerUntil = System.currentTimeMillis() + GRANT_MS; return setupPin(pin, confirmation);
    }
    /**
     * Revokes every grant at once and bumps the revision even when nothing was active.
     */
    public synchronized void expireGrants() { ownerGrant = false; ownerUntil = 0; enteredProfile = ""; entryUntil = 0; viewGrants.clear(); edit(root -> {}, true); }

    /**
     * A null channel counts as hidden, so callers treat it as unavailable.
     */
    public synchronized boolean hidden(Channel c) { return c == null || current().optJSONObject("hidden").optBoolean(c.stableId); }
    public synchronized boolean locked(Channel c) {
        // Without a PIN nothing is locked, even if lock entries remain in the ledger.
        if (c == null) return true; if (!hasPin()) return false;
        JSONArray locks = current().optJSONArray("locks");
        // A channel matches a lock by its source and category, or by its stableId in the lock's
        // recorded routes. Routes keep a channel locked even if its category later changes.
        for (int i = 0; i < locks.length(); i++) { JSONObject lock = locks.optJSONObject(i); if (lock == null) continue; if (c.source.equals(lock.optString("source")) && c.category.equals(lock.optString("category"))) return true; JSONArray routes = lock.optJSONArray("routes"); if (routes != null) for (int j = 0; j < routes.length(); j++) if (c.stableId.equals(routes.optString(j))) return true; }
        return false;
    }
    /**
     * Hidden channels are never allowed. Without a PIN every visible channel is. Otherwise profile
     * entry must pass ProfileAccessPolicy first, and a locked channel then also needs an owner
     * grant on Household or its own unlock.
     */
    public synchronized boolean allowed(Channel c) {
        if (c == null || hidden(c)) return false; if (!hasPin()) return true;
        // The key uses the active profile id, so an unlock given in one profile does not apply
        // after switching to another.
        Long until = viewGrants.get(activeId() + "\n" + c.stableId); boolean channelGranted = until != null && until > System.currentTimeMillis();
        boolean profileGranted = activeId().equals(enteredProfile) && entryUntil > System.currentTimeMillis();
        if (!ProfileAccessPolicy.entryAllowed(isOwner(), current().optBoolean("protected"), current().optJSONArray("locks").length(), activeOwnerGrant() || profileGranted, channelGranted)) return false;
        return !locked(c) || (isOwner() && activeOwnerGrant()) || channelGranted;
    }
    /**
     * A hidden or null channel cannot be unlocked. On Household, a correct PIN also renews the
     * owner grant alongside the channel unlock.
     */
    public synchronized boolean grantChannel(Channel c, char[] pin) {
        if (c == null || hidden(c)) return false; if (!hasPin()) return true;
        if (!verifyCredential(pin, "pin")) return false; if (isOwner()) { ownerGrant = true; ownerUntil = System.currentTimeMillis() + GRANT_MS; }
        viewGrants.put(activeId() + "\n" + c.stableId, System.currentTimeMillis() + GRANT_MS); edit(root -> {}, true); return true;
    }
    /**
     * Program data follows the same rule as playback.
     */
    public synchronized boolean canSeePrograms(Channel c) { return allowed(c); }
    /**
     * Needs owner rights and an existing PIN, since locks without a PIN would have no effect in
     * locked().
     */
    public synchronized void setCategoryLocked(String id, String source, String category, boolean enabled, List<Channel> catalog) {
        requireOwner(); if (!hasPin()) throw new IllegalStateException("Set an owner PIN before adding locks"); if (!profiles().has(id)) throw new IllegalArgumentException("Missing profile");
        edit(root -> { JSONObject p = selected(root, id); JSONArray old = p.optJSONArray("locks"), next = new JSONArray();
        // Every existing lock for this source and category is removed, and its routes are
        // collected, so repeated calls collapse into at most one entry.
        Set<String> retained = new LinkedHashSet<>(); for (int i = 0; i < old.length(); i++) { JSONObject lock = old.optJSONObject(i); boolean same = lock.optString("source").equals(source) && lock.optString("category").equals(category); if (!same) next.put(lock); else { JSONArray routes = lock.optJSONArray("routes"); for (int j = 0; j < routes.length(); j++) retained.add(routes.optString(j)); } }
        // Enabling adds the catalog's current channels in that category to the kept routes, so
        // channels seen earlier stay locked. Disabling drops the entry and its routes together.
        if (enabled) { for (Channel c : catalog) if (c.source.equals(source) && c.category.equals(category)) retained.add(c.stableId); JSONObject lock = new JSONObject(); put(lock, "source", source); put(lock, "category", category); put(lock, "routes", new JSONArray(retained)); next.put(lock); }
        // Channel unlocks are cleared after any lock change, so a changed rule applies at once.
        put(p, "locks", next); }, true); viewGrants.clear();
    }
    /**
     * The first pass only reads, to find any channel in a locked category that is missing from
     * that lock's routes. When none is found, nothing is written and no revision bump occurs.
     */
    public synchronized void observeCatalog(List<Channel> catalog) {
        Iterator<String> ids = profiles().keys(); boolean dirty = false;
        while (ids.hasNext()) { JSONArray locks = profiles().optJSONObject(ids.next()).optJSONArray("locks"); for (int i = 0; i < locks.length(); i++) { JSONObject lock = locks.optJSONObject(i); Set<String> routes = new HashSet<>(); JSONArray expected = lock.optJSONArray("routes"); for (int j = 0; j < expected.length(); j++) routes.add(expected.optString(j)); for (Channel c : catalog) if (c.source.equals(lock.optString("source")) && c.category.equals(lock.optString("category")) && !routes.contains(c.stableId)) { dirty = true; break; } } }
        // Routes are only ever added, never pruned, so channels that left the catalog stay locked
        // if they return under another category.
        if (!dirty) return; edit(root -> { JSONObject profiles = root.optJSONObject("profiles"); Iterator<String> all = profiles.keys(); while (all.hasNext()) { JSONArray locks = profiles.optJSONObject(all.next()).optJSONArray("locks"); for (int i = 0; i < locks.length(); i++) { JSONObject lock = locks.optJSONObject(i); Set<String> routes = new LinkedHashSet<>(); JSONArray old = lock.optJSONArray("routes"); for (int j = 0; j < old.length(); j++) routes.add(old.optString(j)); for (Channel c : catalog) if (c.source.equals(lock.optString("source")) && c.category.equals(lock.optString("category"))) routes.add(c.stableId); put(lock, "routes", new JSONArray(routes)); } } }, true);
    }
    /**
     * Unknown profile ids give an empty list rather than an error.
     */
    public synchronized List<String[]> restrictionCategories(String id) {
        List<String[]> result = new ArrayList<>(); JSONObject profile = profiles().optJSONObject(id); if (profile == null) return result;
        JSONArray locks = profile.optJSONArray("locks"); for (int i = 0; i < locks.length(); i++) { JSONObject lock = locks.optJSONObject(i); result.add(new String[] {lock.optString("source"), lock.optString("category")}); }
        return result;
    }
    public synchronized boolean categoryLocked(String id, String source, String category) {
        JSONObject profile = profiles().optJSONObject(id); if (profile == null) return false;
        JSONArray locks = profile.optJSONArray("locks"); for (int i = 0; i < locks.length(); i++) { JSONObject lock = locks.optJSONObject(i); if (source.equals(lock.optString("source")) && category.equals(lock.optString("category"))) return true; }
        return false;
    }
    /**
     * null means no VOD allow-list applies. An empty set means a restricted profile permits no
     * categories for that source.
     */
    public synchronized Set<String> allowedVodCategories(String source) { return allowedVodCategories(activeId(), source); }
    public synchronized Set<String> allowedVodCategories(String id, String source) {
        if (!vodSource(source)) throw new IllegalArgumentException("Invalid VOD source");
        // An unknown profile gets an empty set, which permits nothing rather than everything.
        JSONObject profile = profiles().optJSONObject(id); if (profile == null) return Collections.emptySet();
        // Household and profiles without any restriction have no VOD allow-list.
        if (HOUSEHOLD.equals(id) || (!profile.optBoolean("protected") && profile.optJSONArray("locks").length() == 0
                && !profile.has("vodCategories"))) return null;
        // A restricted profile with no stored list for this source ends up with an empty set.
        JSONObject all = profile.optJSONObject("vodCategories"); JSONArray categories = all == null ? null : all.optJSONArray(source);
        Set<String> result = new LinkedHashSet<>();
        if (categories != null) for (int i = 0; i < categories.length(); i++) result.add(categories.optString(i));
        return Collections.unmodifiableSet(result);
    }
    /**
     * Replaces the whole allow-list for one source. Storing any list, even an empty one, makes
     * allowedVodCategories return a set for this profile from then on.
     */
    public synchronized void setVodCategories(String id, String source, Set<String> categories) {
        requireOwner(); if (!hasPin()) throw new IllegalStateException("Set an owner PIN before adding VOD restrictions");
        if (!profiles().has(id)) throw new IllegalArgumentException("Missing profile");
        if (!vodSource(source)) throw new IllegalArgumentException("Invalid VOD source");
        if (categories == null || categories.size() > 10000) throw new IllegalArgumentException("Invalid VOD categories");
        // TreeSet sorts and dedupes the categories, so {"7","12","7"} is stored as ["12","7"], in
        // string order.
        Set<String> clean = new TreeSet<>();
        // The whole set is checked before any write, so one bad entry leaves the ledger unchanged.
        for (String category : categories) { if (!vodCategory(category)) throw new IllegalArgumentException("Invalid VOD category"); clean.add(category); }
        edit(root -> { JSONObject profile = selected(root, id); JSONObject all = profile.optJSONObject("vodCategories");
            if (all == null) { all = new JSONObject(); put(profile, "vodCategories", all); }
            put(all, source, new JSONArray(clean)); }, true);
    }

    /**
     * The active profile's alias wins; otherwise the channel's own name is shown.
     */
    public synchronized String displayName(Channel c) { return c == null ? "" : current().optJSONObject("aliases").optString(c.stableId, c.name); }
    public synchronized void rename(Channel c, String name) {
        // A null or blank name removes the alias; anything longer than 100 characters after
        // trimming is rejected.
        if (c == null) return; String alias = name == null ? "" : name.trim(); if (alias.length() > 100) throw new IllegalArgumentException("Use up to 100 characters");
        edit(root -> { JSONObject aliases = selected(root, activeId()).optJSONObject("aliases"); if (alias.isEmpty()) aliases.remove(c.stableId); else put(aliases, c.stableId, alias); }, true);
    }
    public synchronized void setHidden(Channel c, boolean hidden) {
        // Unhiding removes the key instead of storing false, so the hidden map lists only hidden
        // channels.
        if (c == null) return; edit(root -> { JSONObject hiddenStore = selected(root, activeId()).optJSONObject("hidden"); if (hidden) put(hiddenStore, c.stableId, true); else hiddenStore.remove(c.stableId); }, true);
    }
    /**
     * Rebuilds a ChannelPresentation from the active profile's aliases, hidden flags and saved
     * order on every call.
     */
    private ChannelPresentation presentation() {
        ChannelPresentation out = new ChannelPresentation(); JSONObject aliases = current().optJSONObject("aliases"), hidden = current().optJSONObject("hidden");
        Iterator<String> names = aliases.keys(); while (names.hasNext()) { String id = names.next(); out.rename(id, aliases.optString(id)); }
        Iterator<String> hiddenIds = hidden.keys(); while (hiddenIds.hasNext()) { String id = hiddenIds.next(); out.setHidden(id, hidden.optBoolean(id)); }
        JSONArray order = current().optJSONArray("order"); List<String> ids = new ArrayList<>(); for (int i = 0; i < order.length(); i++) ids.add(order.optString(i)); out.setOrder(ids); return out;
    }
    public synchronized List<Channel> project(List<Channel> source) { return presentation().project(source); }
    /**
     * LinkedHashSet drops repeated ids but keeps first positions: [a,b,a,c] is stored as [a,b,c].
     */
    public synchronized void setOrder(List<String> ids) { Set<String> order = new LinkedHashSet<>(ids); edit(root -> put(selected(root, activeId()), "order", new JSONArray(order)), true); }
    public synchronized void restoreOrder() { setOrder(Collections.emptyList()); }
    /**
     * Moves one channel within the projected list. Saved ids not present in that list are kept
     * after it, so their positions are not lost.
     */
    public synchronized void move(Channel moved, int targetIndex, List<Channel> visible) {
        List<Channel> reordered = new ArrayList<>(project(visible)); reordered.removeIf(c -> c.stableId.equals(moved.stableId));
        // The index is clamped: moving to 10 when 4 channels remain appends at position 4; a
        // negative index inserts first.
        reordered.add(Math.max(0, Math.min(targetIndex, reordered.size())), moved); List<String> ids = new ArrayList<>();
        for (Channel c : reordered) ids.add(c.stableId); JSONArray order = current().optJSONArray("order"); for (int i = 0; i < order.length(); i++) if (!ids.contains(order.optString(i))) ids.add(order.optString(i)); setOrder(ids);
    }
    /**
     * Favorites are numeric channel ids; any repeats in storage are collapsed on read.
     */
    public synchronized Set<Integer> favorites() { Set<Integer> result = new LinkedHashSet<>(); JSONArray values = current().optJSONArray("favorites"); for (int i = 0; i < values.length(); i++) result.add(values.optInt(i)); return Collections.unmodifiableSet(result); }
    public synchronized void setFavorite(int id, boolean add) {
        Set<Integer> next = new LinkedHashSet<>(favorites()); if (add) next.add(id); else next.remove(id); edit(root -> put(selected(root, activeId()), "favorites", new JSONArray(next)), true);
    }
    /**
     * Duplicate ids in storage are dropped on read, keeping the first, which is the most recent.
     */
    public synchronized List<Integer> recents() { List<Integer> result = new ArrayList<>(); JSONArray values = current().optJSONArray("recents"); for (int i = 0; i < values.length(); i++) { int id = values.optInt(i); if (!result.contains(id)) result.add(id); } return Collections.unmodifiableList(result); }
    /**
     * Moves the channel to the front and keeps at most 30 entries. revise=false saves quietly, so
     * playback history does not notify listeners.
     */
    public synchronized void recordRecent(Channel c) { if (c == null) return; List<Integer> next = new ArrayList<>(recents()); next.remove(Integer.valueOf(c.id)); next.add(0, c.id); while (next.size() > 30) next.remove(next.size() - 1); edit(root -> put(selected(root, activeId()), "recents", new JSONArray(next)), false); }
    public synchronized int scaleMode() { return current().optInt("scale"); }
    /**
     * Only values 0 to 2 are accepted, the same range the migration clamps to.
     */
    public synchronized void setScaleMode(int mode) { if (mode < 0 || mode > 2) throw new IllegalArgumentException("Unknown picture size"); edit(root -> put(selected(root, activeId()), "scale", mode), false); }
    /**
     * Restore defaults to true when the key is absent.
     */
    public synchronized boolean restoreEnabled() { return current().optBoolean("restore", true); }
    public synchronized void setRestoreEnabled(boolean enabled) { edit(root -> put(selected(root, activeId()), "restore", enabled), true); }
    public synchronized String lastSuccessfulChannel() { return current().optString("last"); }
    /**
     * Only channels the active profile may currently view are remembered, and they are stored by
     * stableId.
     */
    public synchronized void setLastSuccessfulChannel(Channel c) { if (c == null || !allowed(c)) return; edit(root -> put(selected(root, activeId()), "last", c.stableId), false); }

    /**
     * Group name mapped to its ordered route ids for the active profile. The first id is the
     * preferred feed.
     */
    public synchronized Map<String, List<String>> groups() {
        Map<String, List<String>> result = new LinkedHashMap<>(); JSONObject groups = current().optJSONObject("groups"); Iterator<String> names = groups.keys();
        while (names.hasNext()) { String name = names.next(); JSONArray ids = groups.optJSONArray(name); List<String> values = new ArrayList<>(); for (int i = 0; i < ids.length(); i++) values.add(ids.optString(i)); result.put(name, Collections.unmodifiableList(values)); }
        return Collections.unmodifiableMap(result);
    }
    /**
     * Saving an existing name replaces that group. A feed already in another group is refused, so
     * no feed sits in two groups.
     */
    public synchronized void saveGroup(String name, List<String> routeIds) {
        // Repeated ids are dropped before counting, so [a,a] counts as one feed and is rejected.
        requireOwner(); String clean = cleanName(name); Set<String> ids = new LinkedHashSet<>(routeIds); if (ids.size() < 2 || ids.size() > 12) throw new IllegalArgumentException("Choose 2 to 12 explicitly equivalent feeds");
        for (String id : ids) { if (id == null || id.isEmpty()) throw new IllegalArgumentException("Missing route"); for (Map.Entry<String, List<String>> other : groups().entrySet()) if (!other.getKey().equals(clean) && other.getValue().contains(id)) throw new IllegalArgumentException("Feed already belongs to " + other.getKey()); }
        edit(root -> put(selected(root, activeId()).optJSONObject("groups"), clean, new JSONArray(ids)), true);
    }
    public synchronized void deleteGroup(String name) { requireOwner(); edit(root -> selected(root, activeId()).optJSONObject("groups").remove(name), true); }
    /**
     * Returns the other members of the active channel's group, in group order, that are visible
     * and allowed. The active channel itself is skipped.
     */
    public synchronized List<Channel> backupCandidates(Channel active, List<Channel> visible) {
        if (active == null) return Collections.emptyList(); Map<String, Channel> byId = new HashMap<>(); for (Channel c : visible) byId.put(c.stableId, c);
        for (List<String> ids : groups().values()) if (ids.contains(active.stableId)) { List<Channel> result = new ArrayList<>(); for (String id : ids) { Channel c = byId.get(id); if (c != null && !id.equals(active.stableId) && allowed(c)) result.add(c); } return Collections.unmodifiableList(result); }
        return Collections.emptyList();
    }
    /**
     * For a grouped channel, returns the group's first feed if it is in the catalog and allowed.
     * Otherwise the requested channel comes back unchanged.
     */
    public synchronized Channel preferredFeed(Channel requested, List<Channel> catalog) {
        if (requested == null) return null; for (List<String> group : groups().values()) if (group.contains(requested.stableId)) { String preferred = group.get(0); for (Channel c : catalog) if (c.stableId.equals(preferred) && allowed(c)) return c; }
        return requested;
    }
    /**
     * Does what setLastSuccessfulChannel and recordRecent do together, in one quiet write without
     * a revision bump.
     */
    public synchronized void recordSuccessful(Channel c) {
        if (c == null || !allowed(c)) return; List<Integer> next = new ArrayList<>(recents()); next.remove(Integer.valueOf(c.id)); next.add(0, c.id); while (next.size() > 30) next.remove(next.size() - 1);
        edit(root -> { JSONObject p = selected(root, activeId()); put(p, "last", c.stableId); put(p, "recents", new JSONArray(next)); }, false);
    }
}
