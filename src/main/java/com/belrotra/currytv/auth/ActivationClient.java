/*
 * Activates this TV against a remote activation service, keeps the verified result encrypted on
 * the device, and uses the saved token to fetch channel playlists and library data. Activation can
 * start from a six-digit code, from a proof Bundle read through HelpActivationBridge, or from a
 * status check of the saved token. Each path builds form fields with fields() and posts them
 * through send(), which validates the reply and persists it. The decrypted record in `saved` is
 * the shared state: send() replaces it, clear() empties it along with the preferences file, and
 * the gates in check(), downloadPlaylist() and library() read its token and device. Every public
 * method that touches `saved` is synchronized on the instance, so these reads and writes don't
 * interleave.
 */
package com.belrotra.currytv.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class ActivationClient {

    private static final String ENDPOINT = "https://tv-service.example/tv/curry-activation.php";
    private static final String PLAYLIST_ENDPOINT = "https://tv-service.example/tv/curry-playlists.php";
    /**
     * Name of the private preferences file that holds only the Base64 IV and ciphertext written by
     * encrypt(); clear() wipes the whole file.
     */
    private static final String PREFS = "curry_activation_encrypted";
    /**
     * Cap of 8 MiB (8,388,608 bytes) on a playlist body, applied both to the declared
     * Content-Length and to the bytes actually read.
     */
    private static final int MAX_PLAYLIST_BYTES = 8 * 1024 * 1024;
    /**
     * Keystore alias for the AES key; renaming it makes existing ciphertext undecryptable, so the
     * constructor would wipe storage on the next start.
     */
    private static final String KEY_ALIAS = "curry_activation_v1";
    /**
     * Extra authenticated data bound into every GCM encryption and decryption, so ciphertext only
     * opens when this exact byte string is supplied again.
     */
    private static final byte[] AUTHENTICATED_CONTEXT =
            "com.belrotra.currytv.activation.v1".getBytes(StandardCharsets.UTF_8);

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Decrypted activation record with keys token, device, owner, subscription, expires_at,
     * verified, verified_wall, verified_elapsed and verified_boot; never null, an empty object
     * means no activation.
     */
    private JSONObject saved;

    public ActivationClient(Context context) {
        // Holds the application context rather than the caller's, so the client can outlive an
        // Activity without keeping it alive.
        this.context = context.getApplicationContext();
        // Set before decrypt() so `saved` is a valid empty record even if decryption throws.
        saved = new JSONObject();
        // Must be assigned before decrypt(), which reads the iv and ciphertext entries from it.
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            saved = decrypt();
        } catch (Exception ignored) {
            // Any decryption failure (lost key, failed GCM tag check, bad Base64 or JSON) wipes
            // storage, leaving the TV unactivated instead of crashing.
            clear();
        }
    }

    /**
     * Not synchronized because it reads only system settings and never `saved`.
     */
    public String getDeviceId() {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        // A null ANDROID_ID becomes the empty string, which then fails the pattern below.
        String value = androidId == null ? "" : androidId.trim().toLowerCase(Locale.US);

        // Accepts 8 to 32 lowercase hex characters after trimming and lowercasing, for example "
        // ABCDEF12 " yields "aid-abcdef12"; anything else returns "", which callers treat as an
        // unidentifiable device.
        return value.matches("[a-f0-9]{8,32}") ? "aid-" + value : "";
    }

    public synchronized Result activateWithHelp() {
        try {
            String deviceId = getDeviceId();
            if (deviceId.isEmpty()) {
                return Result.failed(
                        Reason.DEVICE_MISMATCH,
                        "This TV could not identify itself. Open Help and retry."
                );
            }
            // Throws SecurityException or RemoteException when the bridge cannot be reached; the
            // catches below turn each into a user-facing Result.
            Bundle proof = HelpActivationBridge.read(context);
            if (proof == null) {
                return Result.failed(
                        Reason.HELP_UPDATE_REQUIRED,
                        "Update Help to 7.81 or newer on this TV, then choose Use Help activation."
                );
            }
            // Proof is checked locally against this device before any network request is made.
            return activateProof(proof, deviceId);
        } catch (SecurityException ignored) {
            return Result.failed(
                    Reason.HELP_UPDATE_REQUIRED,
                    "Help activation could not be shared securely. Install the matching Help update and retry."
            );
        } catch (RemoteException ignored) {
            return Result.failed(
                    Reason.SERVICE_UNAVAILABLE,
                    "Help could not respond. Open Help, then return to Curry and retry."
            );
        } catch (Exception ignored) {
            return Result.failed(
                    Reason.HELP_UPDATE_REQUIRED,
                    "Update Help to 7.81 or newer on this TV, or enter its active six-digit code."
            );
        }
    }

    public synchronized Result activateCode(String code) {
        // Leading and trailing spaces are dropped, but the remaining text must be exactly six
        // ASCII digits, so "12 345" or "12345a" is rejected without a request.
        String clean = code == null ? "" : code.trim();
        if (!clean.matches("[0-9]{6}")) {
            return Result.failed(
                    Reason.INVALID_CODE,
                    "Enter a six-digit Help activation code."
            );
        }
        String deviceId = getDeviceId();
        if (deviceId.isEmpty()) {
            return Result.failed(
                    Reason.DEVICE_MISMATCH,
                    "This TV could not identify itself. Open Help and retry."
            );
        }

        Map<String, String> fields = fields("activate", deviceId);
        fields.put("code", clean);
        // Uses the two-argument overload, so a 409 reply that asks for redemption may still be
        // routed to redeemFreshCode().
        return send(fields, true);
    }

    private Result activateProof(Bundle proof, String expectedDeviceId) {
        // Both keys default to "" when absent, so a Bundle missing either one fails the checks
        // below instead of throwing.
        String deviceId = proof.getString("device", "");
        String helpToken = proof.getString("help_token", "");
        if (!helpToken.matches("[a-f0-9]{64}")) {
            return Result.failed(
                    Reason.NO_HELP_ACTIVATION,
                    "Help has no saved activation on this TV. Open Help and activate it, then retry."
            );
        }
        if (!expectedDeviceId.equals(deviceId)) {
            return Result.failed(
                    Reason.DEVICE_MISMATCH,
                    "Help and Curry could not match this TV. Install the matching app updates, then retry."
            );
        }

        Map<String, String> fields = fields("activate", expectedDeviceId);
        fields.put("help_token", helpToken);
        // Passes false for fresh redemption, so the proof path can never branch back into
        // redeemFreshCode() and loop.
        return send(fields, true, false);
    }

    /**
     * Reached only from send() when the server answered 409 for a code; the bridge redeems the
     * code, and its returned Bundle is then verified with activateProof() like a proof read
     * directly.
     */
    private Result redeemFreshCode(String code, String deviceId) {
        try {
            Bundle result = HelpActivationBridge.redeem(context, code);
            if (result == null) {
                return Result.failed(
                        Reason.SERVICE_UNAVAILABLE,
                        freshFailureMessage(Reason.SERVICE_UNAVAILABLE)
                );
            }
            // A missing "ok" flag counts as failure; the reason string is mapped with
            // parseReason() and defaults to SERVICE_UNAVAILABLE.
            if (!result.getBoolean("ok", false)) {
                Reason reason = parseReason(
                        result.getString("reason", ""), Reason.SERVICE_UNAVAILABLE);
                return Result.failed(reason, freshFailureMessage(reason));
            }

            Result verification = activateProof(result, deviceId);
            // On a network or service failure the message says the bridge side succeeded, since
            // the redemption already went through and only the verification failed.
            if (!verification.ok && (verification.reason == Reason.NETWORK
                    || verification.reason == Reason.SERVICE_UNAVAILABLE)) {
                return Result.failed(
                        verification.reason,
                        "Help is activated on this TV. Choose Use Help activation to finish Curry setup."
                );
            }
            // Success is rewrapped only to change the message; owner, subscription and expiry come
            // unchanged from the verification.
            if (verification.ok) {
                return new Result(
                        true, "Help and Curry activation verified", verification.owner,
                        verification.subscription, verification.expiresAt, Reason.NONE);
            }
            return verification;
        } catch (SecurityException ignored) {
            return Result.failed(
                    Reason.HELP_UPDATE_REQUIRED,
                    messageFor(Reason.HELP_UPDATE_REQUIRED)
            );
        } catch (RemoteException ignored) {
            return Result.failed(
                    Reason.SERVICE_UNAVAILABLE,
                    "Help could not respond. Choose Use Help activation to check saved access."
            );
        } catch (IllegalArgumentException ignored) {
            return Result.failed(
                    Reason.HELP_UPDATE_REQUIRED,
                    messageFor(Reason.HELP_UPDATE_REQUIRED)
            );
        } catch (RuntimeException ignored) {
            return Result.failed(
                    Reason.SERVICE_UNAVAILABLE,
                    freshFailureMessage(Reason.SERVICE_UNAVAILABLE)
            );
        }
    }

    /**
     * Revalidates the saved token with a status request; on success send() stores a fresh record,
     * refreshing the verified timestamps that the cache check relies on.
     */
    public synchronized Result check() {
        String token = saved.optString("token", "");
        String deviceId = getDeviceId();
        // A malformed token or a device that no longer matches the stored one wipes storage first,
        // so a record moved to another TV is never sent.
        if (!token.matches("[a-f0-9]{64}") || !deviceId.equals(saved.optString("device", ""))) {
            clear();
            return Result.failed(
                    Reason.NO_HELP_ACTIVATION,
                    "Choose Use Help activation, or enter your active Help code."
            );
        }

        Map<String, String> fields = fields("status", deviceId);
        fields.put("token", token);
        // tokenNeedsCacheCheck is false here, so send() keeps the token it sent instead of reading
        // a new one from the reply.
        return send(fields, false);
    }

    /**
     * Checks only local data with no network call: the verified flag, a 64-character hex token,
     * and a nonempty device id equal to the stored one.
     */
    public synchronized boolean hasSavedActivation() {
        return saved.optBoolean("verified", false)
                && saved.optString("token", "").matches("[a-f0-9]{64}")
                && !getDeviceId().isEmpty()
                && getDeviceId().equals(saved.optString("device", ""));
    }

    public synchronized boolean isCachedActive() {
        return cachedActiveRemainingMs() > 0;
    }

    public synchronized long cachedActiveRemainingMs() {
        // A changed device id makes the cache count as expired without consulting ActivationCache.
        if (!getDeviceId().equals(saved.optString("device", ""))) return 0L;
        // Passes the stored verification snapshot together with the current wall clock, elapsed
        // realtime and boot count, so ActivationCache can compare the moment of verification with
        // now.
        return ActivationCache.remaining(
                saved.optBoolean("verified", false),
                saved.optLong("expires_at", -1L),
                saved.optBoolean("owner", false),
                saved.optLong("verified_wall", 0L),
                saved.optLong("verified_elapsed", 0L),
                saved.optInt("verified_boot", -1),
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                bootCount());
    }

    public synchronized long getExpiresAt() {
        // Seconds since the epoch as returned by the server; 0 both when unset and for owners, who
        // carry no expiry.
        return saved.optLong("expires_at", 0L);
    }

    public synchronized String downloadPlaylist(String source) throws IOException {
        // Only the two source values "p" and "px" are accepted; any other value throws before a
        // request is made.
        if (!"p".equals(source) && !"px".equals(source)) {
            throw new IOException("Choose a supported channel source.");
        }

        // Every failure below is rethrown by the outer catch as an IOException carrying this
        // variable, so each check updates it before throwing and internal texts such as
        // "Activation required" never reach the caller.
        String userMessage = "Could not load channels. Check the connection and retry.";
        HttpURLConnection connection = null;
        try {
            String deviceId = getDeviceId();
            String token = saved.optString("token", "");
            // Requires a device id, the same device as the stored one, a valid token and a cached
            // activation that has not run out; no network request is made otherwise.
            if (deviceId.isEmpty()
                    || !deviceId.equals(saved.optString("device", ""))
                    || !token.matches("[a-f0-9]{64}")
                    || !isCachedActive()) {
                userMessage = "Verify Curry activation, then retry loading channels.";
                throw new IOException("Activation required");
            }

            String body = "source=" + URLEncoder.encode(source, "UTF-8")
                    + "&device=" + URLEncoder.encode(deviceId, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8");
            byte[] output = body.getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(PLAYLIST_ENDPOINT).openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(30_000);
            // Redirects are disabled so the token in the body is posted only to this endpoint and
            // is never resent elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Cache-Control", "no-store");
            // Fixed-length streaming sends the exact body size and skips buffering the body inside
            // the connection.
            connection.setFixedLengthStreamingMode(output.length);
            connection.setDoOutput(true);

            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(output);
            }

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                InputStream errorBody = connection.getErrorStream();
                // The error body is closed unread; only the status code chooses the message.
                if (errorBody != null) errorBody.close();
                userMessage = status == HttpURLConnection.HTTP_UNAUTHORIZED
                        || status == HttpURLConnection.HTTP_FORBIDDEN
                        ? "Channel access could not be verified. Verify Curry activation and retry."
                        : status == 429
                        ? "Too many channel requests. Please retry later."
                        : "Channels are temporarily unavailable. Please retry.";
                throw new IOException("Channel request failed");
            }

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                // A declared length over the cap fails early; an unknown length (-1) passes here
                // and is caught by the byte count in the loop.
                if (connection.getContentLengthLong() > MAX_PLAYLIST_BYTES) {
                    throw new IOException("Channel response too large");
                }
                byte[] buffer = new byte[16_384];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing, so at most 8 MiB is ever buffered even when the
                    // server sent no length.
                    if (bytes.size() + count > MAX_PLAYLIST_BYTES) {
                        throw new IOException("Channel response too large");
                    }
                    bytes.write(buffer, 0, count);
                }
                String playlist = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                // Accept an optional BOM, then an #EXTM3U header that ends or is followed by whitespace.
                int start = playlist.startsWith("\uFEFF") ? 1 : 0;
                // "#EXTM3U" is seven characters, so the character at start + 7 must be a space,
                // tab, CR or LF when present; "#EXTM3U\n#EXTINF" and a bare "#EXTM3U" pass, while
                // "#EXTM3Ux" fails.
                if (!playlist.startsWith("#EXTM3U", start)
                        || (playlist.length() > start + 7
                        && " \t\r\n".indexOf(playlist.charAt(start + 7)) < 0)) {
                    throw new IOException("Invalid channel response");
                }
                return playlist;
            }
        } catch (IOException | RuntimeException exception) {
            throw new IOException(userMessage);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Throws SecurityException when activation is missing or refused, and IOException for every
     * other failure; the outer catches replace the specific messages thrown inside with two
     * generic ones.
     */
    public synchronized JSONObject library(JSONObject request) throws IOException {
        HttpURLConnection connection = null;

        try {
            if (request == null) throw new IOException("Invalid library request.");

            // Copied by serializing and reparsing so that adding device and token below never
            // alters the caller's object.
            JSONObject body = new JSONObject(request.toString());
            String action = body.optString("action", "");
            String source = body.optString("source", "");
            String type = body.optString("type", "");

            // Only the listed action, source and type values are forwarded; any other combination
            // is rejected before the activation check.
            if (!("catalog".equals(action) || "detail".equals(action) || "play".equals(action))
                    || !("p".equals(source) || "px".equals(source))
                    || !("vod".equals(type) || "series".equals(type)
                    || "episode".equals(type))) {
                throw new IOException("Invalid library request.");
            }

            String deviceId = getDeviceId();
            String token = saved.optString("token", "");
            if (deviceId.isEmpty()
                    || !deviceId.equals(saved.optString("device", ""))
                    || !token.matches("[a-f0-9]{64}")
                    || !isCachedActive()) {
                throw new SecurityException("Verify Curry activation to open the library.");
            }

            body.put("device", deviceId);
            body.put("token", token);
            byte[] output = body.toString().getBytes(StandardCharsets.UTF_8);
            // Limits the JSON body to 65,536 bytes after device and token are added.
            if (output.length > 65536) throw new IOException("Invalid library request.");

            connection = (HttpURLConnection) new URL(
                    "https://tv-service.example/tv/curry-vod.php").openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setFixedLengthStreamingMode(output.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(output);
            }

            int status = connection.getResponseCode();
            // A refusal from the server wipes the stored activation, so later calls fail the local
            // gate until activation is done again.
            if (status == 401 || status == 403) {
                clear();
                throw new SecurityException(
                        "Library access could not be verified. Verify Curry activation and retry."
                );
            }
            if (status != 200) {
                throw new IOException("Library is temporarily unavailable. Please retry.");
            }
            // Same pattern as the playlist download, with a 1 MiB (1,048,576 byte) cap on both the
            // declared length and the bytes read.
            if (connection.getContentLengthLong() > 1_048_576L) {
                throw new IOException("Invalid library response.");
            }

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (stream.size() + count > 1_048_576) {
                        throw new IOException("Invalid library response.");
                    }
                    stream.write(buffer, 0, count);
                }
                // A body that is not a JSON object throws here and is reported as a temporary
                // library failure.
                return new JSONObject(new String(stream.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (SecurityException exception) {
            // Also catches the SecurityException thrown above for a failed local gate, so both
            // cases reach the caller with one message.
            throw new SecurityException(
                    "Library access could not be verified. Verify Curry activation and retry.");
        } catch (Exception exception) {
            throw new IOException("Library is temporarily unavailable. Check the connection and retry.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Map<String, String> fields(String action, String deviceId) {
        // Insertion order is kept, so the encoded body always starts with action and then device,
        // before any code or token the caller adds.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", action);
        fields.put("device", deviceId);
        return fields;
    }

    /**
     * Shorthand that allows fresh code redemption; only activateProof() disables it.
     */
    private Result send(Map<String, String> fields, boolean tokenNeedsCacheCheck) {
        return send(fields, tokenNeedsCacheCheck, true);
    }

    /**
     * tokenNeedsCacheCheck true means an activation, whose reply must carry a new token; false
     * means a status check that reuses fields.get("token"). Every failure comes back as a Result,
     * never as an exception.
     */
    private Result send(Map<String, String> fields, boolean tokenNeedsCacheCheck,
                        boolean allowFreshRedemption) {
        HttpURLConnection connection = null;
        try {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (builder.length() > 0) builder.append('&');
                builder.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            byte[] output = builder.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(12_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setFixedLengthStreamingMode(output.length);
            connection.setDoOutput(true);

            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(output);
            }

            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, so the server's JSON reason is
            // available for failures too.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body == null) return Result.failed(
                    Reason.SERVICE_UNAVAILABLE, "Activation service did not respond. Please retry.");
            JSONObject response;
            try (InputStream stream = body;
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    // A reply over 32 KiB throws SecurityException, which the general catch below
                    // reports as SERVICE_UNAVAILABLE.
                    if (bytes.size() + count > 32_768)
                        throw new SecurityException("Activation response too large");
                    bytes.write(buffer, 0, count);
                }
                response = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }

            if (status != 200 || !response.optBoolean("ok", false)) {
                // Redemption runs only for a code activation that received 409 with
                // help_redemption_required set.
                if (allowFreshRedemption && tokenNeedsCacheCheck
                        && fields.containsKey("code")
                        && status == 409
                        && response.optBoolean("help_redemption_required", false)) {
                    // The connection is closed and nulled before the nested call, so only one
                    // connection is open at a time and finally does not disconnect it twice.
                    connection.disconnect();
                    connection = null;
                    return redeemFreshCode(fields.get("code"), fields.get("device"));
                }
                // An authorization refusal wipes the stored activation even when this request was
                // a new activation.
                if (status == 401 || status == 403) clear();
                // Fallback when the server's reason is missing or unknown: 429 gives RATE_LIMITED,
                // 500 and above SERVICE_UNAVAILABLE, 400 INVALID_CODE, and anything else,
                // including 401, 403, 409 or a 200 with ok false, INACTIVE.
                Reason fallback = status == 429 ? Reason.RATE_LIMITED
                        : status >= 500 ? Reason.SERVICE_UNAVAILABLE
                        : status == 400 ? Reason.INVALID_CODE : Reason.INACTIVE;
                Reason reason = parseReason(response.optString("reason", ""), fallback);
                return Result.failed(reason, messageFor(reason));
            }

            long expires = response.optLong("expires_at", -1L);
            boolean owner = response.optBoolean("owner", false);
            boolean subscription = response.optBoolean("subscription", false);
            String token = tokenNeedsCacheCheck ? response.optString("token", "") : fields.get("token");
            // Only owners may have no expiry; any other expiry must still lie in the future.
            if (token == null
                    || !token.matches("[a-f0-9]{64}")
                    || expires < 0L
                    || (expires == 0L) != owner
                    || (expires > 0L && expires <= System.currentTimeMillis() / 1000L)) {
                // A reply that fails validation also wipes any earlier record, so a status check
                // cannot leave a stale record behind.
                clear();
                return Result.failed(Reason.SERVICE_UNAVAILABLE,
                        "Activation could not be verified. Check the TV date and time, then retry.");
            }

            JSONObject verified = new JSONObject();
            verified.put("token", token);
            verified.put("device", fields.get("device"));
            verified.put("owner", owner);
            verified.put("subscription", subscription);
            verified.put("expires_at", expires);
            verified.put("verified", true);
            // Wall clock, elapsed realtime and boot count are saved together so the cache check
            // can later compare elapsed time against them.
            verified.put("verified_wall", System.currentTimeMillis());
            verified.put("verified_elapsed", SystemClock.elapsedRealtime());
            verified.put("verified_boot", bootCount());
            // Encrypted and committed before `saved` is replaced; if storage fails, the exception
            // leaves the previous record in memory and the call returns SERVICE_UNAVAILABLE.
            encrypt(verified);
            saved = verified;
            return new Result(true, "Curry activation verified", owner, subscription,
                    expires, Reason.NONE);
        } catch (IOException ignored) {
            return Result.failed(Reason.NETWORK,
                    "Could not verify activation. Check the internet connection and retry.");
        } catch (Exception ignored) {
            return Result.failed(Reason.SERVICE_UNAVAILABLE,
                    "Activation could not be saved or verified securely. Please retry.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Matches the exact enum name, case-sensitive; an unknown value, an empty string or NONE all
     * yield the fallback, so a failure is never reported with NONE.
     */
    private static Reason parseReason(String value, Reason fallback) {
        try {
            Reason reason = Reason.valueOf(value);
            return reason == Reason.NONE ? fallback : reason;
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private static String messageFor(Reason reason) {
        switch (reason) {
            case INVALID_CODE:
                return "That code is invalid or expired. Check the six digits and retry.";
            case NETWORK:
                return "Could not reach the activation service. Check the internet connection and retry.";
            case NO_HELP_ACTIVATION:
                return "Help needs activation on this TV. Enter a Help activation code or open Help.";
            case HELP_UPDATE_REQUIRED:
                return "Update Help to 7.83 or newer to activate both apps with a new code.";
            case INACTIVE:
                return "That Help access has expired or is already in use. Open Help to verify access, then retry.";
            case RATE_LIMITED:
                return "Too many attempts. Wait a few minutes, then retry.";
            case DEVICE_MISMATCH:
                return "That activation belongs to another TV, or the app updates do not match this TV.";
            // Covers SERVICE_UNAVAILABLE and NONE.
            default:
                return "Activation service is temporarily unavailable. Please retry.";
        }
    }

    /**
     * Adds a hint to try the saved-activation path, except when an update is required, where that
     * hint would not help.
     */
    private static String freshFailureMessage(Reason reason) {
        return messageFor(reason)
                + (reason == Reason.HELP_UPDATE_REQUIRED
                ? "" : " Choose Use Help activation to check saved access.");
    }

    /**
     * Returns -1 when the setting is absent or unreadable, and that value is stored as
     * verified_boot.
     */
    private int bootCount() {
        try {
            return Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private SecretKey secretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore takes no load parameters; null just initializes it.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            // Reuses the existing key so data encrypted earlier stays readable.
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private void encrypt(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        cipher.updateAAD(AUTHENTICATED_CONTEXT);
        // The GCM output includes the authentication tag, which decrypt() checks with a 128-bit
        // tag length.
        byte[] encrypted = cipher.doFinal(
                value.toString().getBytes(StandardCharsets.UTF_8));
        // commit() is used instead of apply() because its boolean result shows whether the write
        // actually reached storage.
        if (!preferences.edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit()) {
            throw new IllegalStateException("Secure storage unavailable");
        }
    }

    private JSONObject decrypt() throws Exception {
        String iv = preferences.getString("iv", "");
        String ciphertext = preferences.getString("ciphertext", "");
        // Missing entries mean nothing was stored yet, which yields an empty record rather than an
        // error.
        if (iv.isEmpty() || ciphertext.isEmpty()) return new JSONObject();
        // Rejects oversized Base64 strings before decoding, bounding the work done on corrupted
        // preferences.
        if (iv.length() > 64 || ciphertext.length() > 16_384) {
            throw new SecurityException("Invalid encrypted activation");
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        cipher.updateAAD(AUTHENTICATED_CONTEXT);
        // Throws if the ciphertext, IV or authenticated context does not match, which the
        // constructor treats as corrupt storage.
        byte[] clear = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
        return new JSONObject(new String(clear, StandardCharsets.UTF_8));
    }

    private void clear() {
        saved = new JSONObject();
        // Removes every entry in the preferences file, not only iv and ciphertext.
        preferences.edit().clear().commit();
    }

    public enum Reason {
        /**
         * NONE marks success; the other values are mapped to user text by messageFor() and can
         * also be named by the server's reason string.
         */
        NONE, NO_HELP_ACTIVATION, HELP_UPDATE_REQUIRED, INVALID_CODE, NETWORK,
        INACTIVE, DEVICE_MISMATCH, RATE_LIMITED, SERVICE_UNAVAILABLE
    }

    public static final class Result {
        public final boolean ok;
        public final String message;
        public final Reason reason;
        public final boolean owner;
        public final boolean subscription;
        public final long expiresAt;

        /**
         * owner, subscription and expiresAt are meaningful only when ok is true.
         */
        private Result(boolean ok, String message, boolean owner,
                       boolean subscription, long expiresAt, Reason reason) {
            this.ok = ok;
            this.message = message;
            this.reason = reason;
            this.owner = owner;
            this.subscription = subscription;
            this.expiresAt = expiresAt;
        }

        private static Result failed(Reason reason, String message) {
            // Failures always carry owner and subscription false and an expiry of 0.
            return new Result(false, message, false, false, 0L, reason);
        }
    }
}
