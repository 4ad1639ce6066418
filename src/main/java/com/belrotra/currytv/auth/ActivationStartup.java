/*
 * Restores activation at startup through a Session: a live cache wins, no saved activation means
 * setup, otherwise one saved-activation check runs and the cache is read again.
 */
package com.belrotra.currytv.auth;

public final class ActivationStartup {
    private ActivationStartup() {
    }

    public enum Outcome {
        ACTIVE,
        RETRY,
        SETUP
    }

    public interface Session {
        void checkSavedActivation();

        boolean hasSavedActivation();

        long remainingMs();
    }

    public static Outcome restore(Session session) {
        if (session.remainingMs() > 0) {
            return Outcome.ACTIVE;
        }
        if (!session.hasSavedActivation()) {
            return Outcome.SETUP;
        }
        session.checkSavedActivation();
        if (session.remainingMs() > 0) {
            return Outcome.ACTIVE;
        }
        // Still holding a saved activation after the check failed means try again rather than set
        // up.
        return session.hasSavedActivation() ? Outcome.RETRY : Outcome.SETUP;
    }
}
