/*
 * Holds a six-digit code buffer and the state of a single in-flight request. begin marks it busy
 * and returns the next value of a counter. complete accepts only the latest id while busy.
 * cancelTransient clears busy and bumps the counter, so a late completion for an old id is
 * refused. Messages and reasons are kept non-null.
 */
package com.belrotra.currytv.ui;

import java.util.Arrays;

/**
 * Pure numeric-entry and activation request state. A fixed six-digit buffer
 * bounds code entry, while stale callbacks from a cancelled request cannot
 * affect setup state or leave it busy forever.
 */
public final class ActivationUiState {
    public static final int CODE_LENGTH = 6;

    /**
     * Slots at or beyond count hold char 0.
     */
    private final char[] digits = new char[CODE_LENGTH];
    private int count;
    private int requestId;
    private boolean busy;
    private boolean failed;
    private String message = "";
    private String reason = "NONE";
    private boolean helpReturnPending;

    public int begin(String statusMessage) {
        if (busy) return -1;
        busy = true;
        failed = false;
        reason = "NONE";
        message = safe(statusMessage);
        // Pre-increment means the first request id is 1.
        return ++requestId;
    }

    public boolean complete(int id, boolean ok, String failureReason, String statusMessage) {
        if (!busy || id != requestId) return false;
        busy = false;
        failed = !ok;
        // A successful completion always resets the reason to NONE, whatever was passed.
        reason = ok ? "NONE" : safe(failureReason);
        message = safe(statusMessage);
        return true;
    }

    public void info(String text) {
        // Ignored while busy so the in-flight status message is not overwritten.
        if (busy) return;
        failed = false;
        reason = "NONE";
        message = safe(text);
    }

    public boolean busy() { return busy; }
    public boolean failed() { return failed; }
    public String message() { return message; }
    public String reason() { return reason; }

    public void helpOpened() { helpReturnPending = true; }
    public void clearHelpReturn() { helpReturnPending = false; }
    public boolean consumeHelpReturn() {
        // Returns true at most once per helpOpened, and never while a request is running.
        if (!helpReturnPending || busy) return false;
        helpReturnPending = false;
        return true;
    }

    public boolean appendDigit(int digit) {
        if (digit < 0 || digit > 9 || count >= CODE_LENGTH) return false;
        // For example, digit 7 is stored as the character '7'.
        digits[count++] = (char) ('0' + digit);
        return true;
    }

    public int digitCount() { return count; }

    public boolean canSubmit() { return !busy && count == CODE_LENGTH; }

    public boolean backspace() {
        if (count == 0) return false;
        digits[--count] = 0;
        return true;
    }

    public void clearCode() {
        Arrays.fill(digits, (char) 0);
        count = 0;
    }

    /** Returns the entered code and clears the buffer, or null if it cannot be submitted. */
    public String takeCode() {
        if (!canSubmit()) return null;
        // Reached only with count equal to six, so all six chars are digits.
        String code = new String(digits);
        clearCode();
        return code;
    }

    public void cancelTransient() {
        clearCode();
        helpReturnPending = false;
        busy = false;
        // message and failed are left as they were; only the id and busy flag change for the
        // request.
        requestId++;
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
