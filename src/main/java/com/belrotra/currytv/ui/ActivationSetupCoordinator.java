/*
 * Runs one activation request at a time between the code-entry state and the stored source choice.
 * beginCode and beginHelp check their input, start a request through the UI state, and remember
 * its id and the choice to commit. complete acts only on that id while the UI is still busy. On
 * success it commits the choice first, turning a failed save into a failure, then clears the
 * pending pair and runs the callback. cancel resets both objects and drops the draft.
 */
package com.belrotra.currytv.ui;

/**
 * Keeps access-code and help validation in one place. The source draft is
 * committed only after the activation request succeeds; failed or cancelled
 * setup leaves the committed source access unchanged.
 */
public final class ActivationSetupCoordinator {
    private final ActivationUiState ui;
    private final ActivationSourceState sources;
    /**
     * -1 means no request is pending, the same value the begin methods return when they refuse.
     */
    private int pendingRequest = -1;
    private ActivationSourceState.Choice pendingChoice;

    public ActivationSetupCoordinator(ActivationUiState ui, ActivationSourceState sources) {
        this.ui = ui;
        this.sources = sources;
    }

    public boolean canSubmitCode() {
        return ui.canSubmit() && sources.draft() != null;
    }

    public boolean canUseHelp(boolean touchMode) {
        // Operator precedence groups this as (!touchMode && source already committed) || draft
        // exists, always gated on the UI not being busy.
        return !ui.busy() && (!touchMode && !sources.requiresChoiceForFreshSetup() || sources.draft() != null);
    }

    public int beginCode(String code, String message) {
        // String.matches needs the whole string to match, so "12345" or "12a456" returns -1
        // without touching the UI state.
        if (code == null || !code.matches("[0-9]{6}") || sources.draft() == null) return -1;
        return begin(sources.draft(), message);
    }

    public int beginHelp(boolean touchMode, String message) {
        if (!canUseHelp(touchMode)) return -1;
        // Help on an already configured source outside touch mode carries no
        // choice to commit.
        ActivationSourceState.Choice choice = touchMode || sources.requiresChoiceForFreshSetup() ? sources.draft() : null;
        return begin(choice, message);
    }

    private int begin(ActivationSourceState.Choice choice, String message) {
        int id = ui.begin(message);
        // ui.begin refuses while busy; the pending fields are left alone so the earlier request
        // stays the one complete accepts.
        if (id < 0) return -1;
        pendingRequest = id;
        pendingChoice = choice;
        return id;
    }

    public boolean complete(int requestId, boolean ok, String reason, String message,
            Runnable success) {
        // Stale ids, and any completion after cancel (which resets pendingRequest and bumps the UI
        // id), are rejected here.
        if (requestId != pendingRequest || !ui.busy()) return false;
        boolean shouldCommit = ok && pendingChoice != null;
        // The commit runs before ui.complete so that a failed save is reported to the UI as a
        // failure with its own reason.
        if (shouldCommit && !sources.commitDraft(pendingChoice)) {
            ok = false;
            reason = "SOURCE_NOT_SAVED";
            message = "Your playlist choice could not be saved. Choose P or PX and try again.";
        }
        if (!ui.complete(requestId, ok, reason, message)) return false;
        pendingRequest = -1;
        pendingChoice = null;
        // The pending fields are already cleared, so the callback sees an idle coordinator.
        if (ok) success.run();
        return true;
    }

    public void cancel() {
        ui.cancelTransient();
        pendingRequest = -1;
        pendingChoice = null;
        // The draft is discarded last; committed playlist access is not touched.
        sources.discardDraft();
    }
}
