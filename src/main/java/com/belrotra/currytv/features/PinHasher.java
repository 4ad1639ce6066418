/*
 * Derives a PBKDF2 digest from a PIN with a fresh random salt and stores it as a $-separated
 * string of version, algorithm, iterations, hex salt and hex digest. verify parses that string and
 * re-derives the digest with the stored salt and count. Both share derive and the hex helpers, so
 * the format one writes and the other reads must stay in step.
 */
package com.belrotra.currytv.features;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Unique-salt PBKDF2 PIN hashing with timing-resistant equality checks. */
public final class PinHasher {
    private static final int ITERATIONS = 150_000;

    private PinHasher() {
    }

    public static String hash(char[] pin) {
        // Only null or empty input is rejected here; hash does not call validatePin.
        if (pin == null || pin.length == 0) {
            throw new IllegalArgumentException("Secret required");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] digest = derive(pin, salt, ITERATIONS);
        // The result looks like v1$pbkdf2-sha1$150000$ followed by 32 hex salt characters, a $,
        // and 64 hex digest characters from the 256-bit key.
        return "v1$pbkdf2-sha1$" + ITERATIONS + "$" + hex(salt) + "$" + hex(digest);
    }

    public static boolean verify(char[] pin, String encoded) {
        if (pin == null || encoded == null) {
            return false;
        }
        try {
            String[] parts = encoded.split("\\$");
            if (parts.length != 5 || !parts[0].equals("v1") || !parts[1].equals("pbkdf2-sha1")) {
                return false;
            }
            int iterations = Integer.parseInt(parts[2]);
            // The stored count is read back, so older hashes keep verifying after ITERATIONS
            // changes, but only within this window.
            if (iterations < 100_000 || iterations > 1_000_000) {
                return false;
            }
            byte[] salt = unhex(parts[3]);
            byte[] expected = unhex(parts[4]);
            // These lengths match what hash writes: a 16-byte salt and a 32-byte digest.
            if (salt.length != 16 || expected.length != 32) {
                return false;
            }
            byte[] actual = derive(pin, salt, iterations);
            boolean ok = MessageDigest.isEqual(expected, actual);
            Arrays.fill(actual, (byte) 0);
            return ok;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static String newRecoveryCode() {
        byte[] code = new byte[20];
        new SecureRandom().nextBytes(code);
        // 20 bytes give 40 hex characters; Locale.ROOT keeps the upper-casing independent of the
        // device locale.
        return hex(code).toUpperCase(Locale.ROOT);
    }

    public static void validatePin(char[] pin) {
        if (pin == null || pin.length < 4 || pin.length > 12) {
            throw new IllegalArgumentException("Use 4 to 12 digits");
        }
        for (char digit : pin) {
            if (digit < '0' || digit > '9') {
                throw new IllegalArgumentException("Use digits only");
            }
        }
    }

    private static byte[] derive(char[] secret, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(secret, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("PIN hashing unavailable", exception);
        } finally {
            // Runs on success and on failure and wipes the spec's copy of the secret; the caller's
            // array is not cleared.
            spec.clearPassword();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf is
            // 10, which prints as 'a'.
            out.append(Character.forDigit((value >> 4) & 0xf, 16));
            out.append(Character.forDigit(value & 0xf, 16));
        }
        return out.toString();
    }

    private static byte[] unhex(String value) {
        if ((value.length() & 1) != 0) {
            throw new IllegalArgumentException();
        }
        byte[] out = new byte[value.length() / 2];
        for (int index = 0; index < out.length; index++) {
            int high = Character.digit(value.charAt(index * 2), 16);
            int low = Character.digit(value.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException();
            }
            out[index] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
