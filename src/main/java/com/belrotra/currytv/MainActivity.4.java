package com.belrotra.currytv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrotra.currytv.auth.ActivationClient;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.data.GuideSearchRepository;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.SeriesJobService;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.ui.ActivationSetupCoordinator;
import com.belrotra.currytv.ui.ActivationSourceState;
import com.belrotra.currytv.ui.ActivationUiState;
import com.belrotra.currytv.ui.NavigationState;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Three shared workers run activation, entitlement, catalog and guide tasks, so these can
     * overlap.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private FrameLayout root;
    private PlaybackEngine engine;
    private ActivationClient activation;
    private CatalogRepository catalog;
    private ProfileStore profiles;
    private GuideSearchRepository guideSearch;
    private final Map<String, View> focusViews = new HashMap<>();
    private final ActivationUiState activationUi = new ActivationUiState();
    private NavigationState navigation;

    private Channel currentChannel;
    private String currentRecordingId;
    private final Channel[] extraChannels = new Channel[4];
    private boolean resumePlayback;
    private volatile boolean active;
    private volatile boolean ready;
    private volatile boolean localOnly;
    private volatile boolean resumed;
    private boolean activationScreenVisible;
    private Dialog activationCodeDialog;
    private ActivationSetupCoordinator activationSetup;
    private ActivationSourceState activationSources;
    private boolean activationSetupExplicit;
    private volatile boolean savedActivationAvailable;
    private String accountMessage = "";
    private Future<?> playlistGuideTask;
    private long playlistGuideRequest;
    private boolean metadataLoading;
    private boolean metadataRefreshPending;
    private long lastMetadataRefresh;
    private long lastEntitlementCheck;
    private boolean entitlementBusy;
    private boolean guideMetadataRefreshPending;
    private volatile boolean destroyed;
    private volatile boolean libraryDenied;
    private volatile long entitlementUntilElapsed;
    private long accountExpiry;

    private final Runnable entitlementDeadline = () -> {
        // Handler delays run on uptime, which stops in deep sleep, so the stored elapsed deadline
        // is rechecked here. Nothing happens if activation is already inactive.
        if (active && SystemClock.elapsedRealtime() >= entitlementUntilElapsed) {
            denyActivation("Help access must be verified again. Check the connection and retry. Saved recordings remain available.");
        }
    };

    private final Runnable hideOverlay = () -> {
        if (navigation != null && navigation.current().page == NavigationState.Page.PLAYER) {
            if (mayAutoHideOverlay()) setOverlay(false);
            else updateOverlayForPlayback();
        }
    };

    private void enterActivationCode() {
        if (activationUi.busy()) {
            toast("Activation is already being checked. Please wait for the result.");
            return;
        }
        activationUi.clearCode();
        activationSetupExplicit = true;
        LinearLayout content = dialogColumn();
        content.addView(text("Enter a Help activation code", 19, 0xFFF4F8FF));
        content.addView(text(
                "New codes activate Help and Curry TV on this TV (Help 7.83+). Existing active codes keep their expiration.",
                14, 0xFFB7CCE2
        ));
        content.addView(text("Use the remote arrows and OK to enter six digits.", 14, 0xFFB7CCE2));
        TextView display = text("", 26, 0xFF8DD8FF);
        display.setGravity(Gravity.CENTER);
        content.addView(display, lp(-1, 46));
        // Single-element holders let the lambdas refer to buttons and the dialog that are created
        // further down.
        Button[] submitRef = new Button[1];
        Button[] firstKeyRef = new Button[1];
        Runnable refresh = () -> {
            StringBuilder dots = new StringBuilder();
            for (int index = 0; index < 6; index++) {
                if (index > 0) dots.append("  ");
                dots.append(index < activationUi.digitCount() ? "●" : "—");
            }
            display.setText(dots);
            display.setContentDescription(activationUi.digitCount() + " of six digits entered");
            if (submitRef[0] != null) {
                boolean canSubmit = activationSetup != null && activationSetup.canSubmitCode();
                boolean hadFocus = submitRef[0].hasFocus();
                submitRef[0].setEnabled(canSubmit);
                submitRef[0].setAlpha(canSubmit ? 1f : 0.45f);
                // Move focus off the submit button once it becomes disabled.
                if (hadFocus && !canSubmit && firstKeyRef[0] != null) firstKeyRef[0].requestFocus();
            }
        };
        addActivationSourceChoices(content, refresh);
        for (int row = 0; row < 3; row++) {
            LinearLayout keys = row();
            for (int col = 0; col < 3; col++) {
                // Rows produce 1 to 9 in keypad order; 0 sits in the control row below.
                int digit = row * 3 + col + 1;
                Button key = button(String.valueOf(digit), "activation-digit:" + digit, () -> {
                    activationUi.appendDigit(digit);
                    refresh.run();
                    if (activationSetup != null && activationSetup.canSubmitCode() && submitRef[0] != null) {
                        submitRef[0].requestFocus();
                    }
                });
                key.setGravity(Gravity.CENTER);
                keys.addView(key, new LinearLayout.LayoutParams(0, dp(48), 1f));
                if (digit == 1) firstKeyRef[0] = key;
            }
            content.addView(keys);
        }
        LinearLayout controls = row();
        Button[] keyRef = new Button[3];
        keyRef[0] = button("Clear", "activation-key-clear", () -> {
            activationUi.clearCode();
            refresh.run();
        });
        keyRef[1] = button("0", "activation-digit:0", () -> {
            activationUi.appendDigit(0);
            refresh.run();
            if (activationSetup != null && activationSetup.canSubmitCode() && submitRef[0] != null) {
                submitRef[0].requestFocus();
            }
        });
        keyRef[2] = button("Delete", "activation-key-delete", () -> {
            activationUi.backspace();
            refresh.run();
        });
        for (Button key : keyRef) {
            key.setGravity(Gravity.CENTER);
            controls.addView(key, new LinearLayout.LayoutParams(0, dp(48), 1f));
        }
        content.addView(controls);
        Dialog[] dialogRef = new Dialog[1];
        Runnable submit = () -> {
            if (activationUi.busy()) return;
            if (activationSetup == null || !activationSetup.canSubmitCode()) {
                toast("Enter six digits and choose P or PX before activating.");
                return;
            }
            // The code can still be null here even after canSubmitCode allowed the submit.
            String code = activationUi.takeCode();
            if (code == null) {
                toast("Enter all six digits before activating.");
                return;
            }
            // Dismissing first runs the dismiss listener, which clears the entered digits after
            // takeCode has already taken them.
            if (dialogRef[0] != null) dialogRef[0].dismiss();
            attemptActivation(false, code);
        };
        LinearLayout dialogControls = row();
        submitRef[0] = button("Activate both apps", "activation-key-submit", submit);
        submitRef[0].setGravity(Gravity.CENTER);
        dialogControls.addView(submitRef[0], new LinearLayout.LayoutParams(0, dp(48), 1f));
        Button back = button("Back", "activation-key-back", () -> dialogRef[0].dismiss());
        back.setGravity(Gravity.CENTER);
        dialogControls.addView(back, new LinearLayout.LayoutParams(0, dp(48), 1f));
        content.addView(dialogControls);
        Dialog dialog = new Dialog(this);
        dialogRef[0] = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(wrap(content));
        activationCodeDialog = dialog;
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            // Only key-down events are handled. Returning false lets Back and the arrow keys keep
            // their default dialog behaviour.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int digit = -1;
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // KEYCODE_0 to KEYCODE_9 are contiguous, so the offset is the digit; the numpad
                // range works the same way.
                digit = keyCode - KeyEvent.KEYCODE_0;
            } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
            }
            if (digit >= 0) {
                activationUi.appendDigit(digit);
                refresh.run();
                if (activationSetup != null && activationSetup.canSubmitCode() && submitRef[0] != null) {
                    submitRef[0].requestFocus();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                activationUi.backspace();
                refresh.run();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_CLEAR) {
                activationUi.clearCode();
                refresh.run();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                submit.run();
                return true;
            }
            return false;
        });
        refresh.run();
        showDialog(dialog);
        // The listener is set after showing and runs on every dismissal, so the code never
        // survives the dialog.
        dialog.setOnDismissListener(ignored -> {
            activationUi.clearCode();
            if (activationCodeDialog == dialog) activationCodeDialog = null;
            if (activationScreenVisible && !destroyed) renderActivation();
        });
        if (dialog.getWindow() != null) {
            // Entry is by remote only, so the soft keyboard stays hidden.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Rect available = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(available);
            // An empty visible frame falls back to the full display size.
            if (available.isEmpty()) {
                available.set(0, 0, getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels);
            }
            int margin = dp(24);
            // The width is capped at 600 dp and kept at least 1 px when margins exceed the screen.
            // At density 1 on a 1920 px wide frame: min(600, 1920 - 48) = 600.
            int width = Math.min(dp(600), Math.max(1, available.width() - 2 * margin));
            int height = Math.max(1, available.height() - 2 * margin);
            dialog.getWindow().setLayout(width, height);
        }
        // Initial focus goes to the 1 key.
        if (firstKeyRef[0] != null) firstKeyRef[0].requestFocus();
    }

    private void attemptActivation(boolean useHelp, String code) {
        // The coordinator is copied into a local so the worker's result is completed against the
        // same coordinator that issued this attempt number, even if the field is replaced
        // meanwhile.
        ActivationSetupCoordinator activationSetup = this.activationSetup;
        if (destroyed || isFinishing() || activation == null || activationSetup == null) return;
        // A code activation always resets the category, channel page and scroll. A Help activation
        // resets them only for explicit setup or a fresh setup that needs a choice.
        boolean replacePlaylistChoice = !useHelp || activationSetupExplicit ||
                activationSources.requiresChoiceForFreshSetup();
        String progress = useHelp
                ? "Reading this TV's Help activation and verifying its access…"
                : "Activating Help and Curry TV on this TV…";
        int attempt = useHelp
                ? activationSetup.beginHelp(activationSetupExplicit, progress)
                : activationSetup.beginCode(code, progress);
        if (attempt < 0) {
            toast(activationUi.busy()
                    ? "Activation is already being checked. Please wait for the result."
                    : "Choose P or PX before activating.");
            return;
        }
        renderActivation();
        workers.execute(() -> {
            try {
                ActivationClient.Result result = useHelp
                        ? activation.activateWithHelp() : activation.activateCode(code);
                // Read after the activation call returns, so the deadline is armed from the
                // remaining time that call just verified.
                long verifiedRemaining = activation.cachedActiveRemainingMs();
                ActivationClient.Result outcome = result;
                main.post(() -> {
                    if (destroyed) return;
                    // Completion is keyed by the attempt number from begin. When committed is
                    // false, this outcome is ignored and none of the follow-up below runs.
                    boolean committed = activationSetup.complete(attempt, outcome.ok,
                            outcome.reason == null ? "NONE" : outcome.reason.name(),
                            outcome.message, () -> {
                                savedActivationAvailable = true;
                                active = true;
                                localOnly = false;
                                lastEntitlementCheck = System.currentTimeMillis();
                                accountMessage = outcome.message;
                                accountExpiry = outcome.expiresAt;
                                armEntitlementDeadline(verifiedRemaining);
                                activationSetupExplicit = false;
                                if (replacePlaylistChoice) {
                                    navigation.current().category = "All";
                                    navigation.current().channelPage = 0;
                                    navigation.current().scrollY = 0;
                                }
                                // The player page with nothing to play would be empty, so it falls
                                // back to Live.
                                if (navigation.current().page == NavigationState.Page.PLAYER
                                        && currentChannel == null && currentRecordingId == null) {
                                    navigation.show(NavigationState.Page.LIVE);
                                }
                                activationScreenVisible = false;
                                render();
                                refreshMetadata(replacePlaylistChoice);
                                refreshRecordings(false);
                                toast("Activation verified");
                                // Removing the ticker first keeps it from being queued twice, and
                                // it is only restarted while the activity is resumed.
                                main.removeCallbacks(ticker);
                                if (resumed) main.post(ticker);
                            });
                    if (committed) {
                        // A code attempt cancels any pending return from Help.
                        if (!useHelp) activationUi.clearHelpReturn();
                        if (activationUi.failed()) {
                            if (activationScreenVisible) renderActivation();
                            else toast("Activation did not complete. Open Settings to try again.");
                            // A pending return from Help triggers one Help-based attempt, and only
                            // while resumed.
                            if (resumed && activationUi.consumeHelpReturn()) {
                                attemptActivation(true, null);
                            }
                        }
                    }
                });
            } catch (Exception exception) {
                // Any exception from the worker is reported as SERVICE_UNAVAILABLE through the
                // same completion path.
                main.post(() -> {
                    if (destroyed) return;
                    boolean committed = activationSetup.complete(attempt, false,
                            "SERVICE_UNAVAILABLE",
                            "Activation could not complete. Check the connection and try again.",
                            () -> {});
                    if (!committed) return;
                    if (!useHelp) activationUi.clearHelpReturn();
                    if (activationScreenVisible) {
                        renderActivation();
                    } else {
                        toast("Activation could not complete. Your saved recordings remain available.");
                    }
                    if (resumed && activationUi.consumeHelpReturn()) attemptActivation(true, null);
                });
            }
        });
    }

    private void checkEntitlement() {
        if (entitlementBusy || activation == null) return;
        // Entitlement checks are refused while an activation attempt is running.
        if (activationUi.busy()) {
            toast("Activation is already being checked. Please wait for the result.");
            return;
        }
        entitlementBusy = true;
        // Stamped when the check starts, not when it finishes.
        lastEntitlementCheck = System.currentTimeMillis();
        workers.execute(() -> {
            ActivationClient.Result result = activation.check();
            long verifiedRemaining = activation.cachedActiveRemainingMs();
            boolean savedAccess = activation.hasSavedActivation();
            main.post(() -> {
                // Cleared before the destroyed check so the flag can never stay stuck on.
                entitlementBusy = false;
                if (destroyed) return;
                savedActivationAvailable = savedAccess;
                accountMessage = result.message;
                // On a failed check the last known expiry is kept.
                if (result.ok) accountExpiry = result.expiresAt;
                // Zero or negative verified time denies access even when the check itself reported
                // ok.
                if (verifiedRemaining <= 0) {
                    denyActivation(result.message);
                } else {
                    armEntitlementDeadline(verifiedRemaining);
                    if (result.ok && !active) {
                        // A fresh setup that still needs a P or PX choice returns before active is
                        // set, so nothing live starts.
                        if (activationSources != null && activationSources.requiresChoiceForFreshSetup()) {
                            showActivation("Choose P or PX to finish Curry setup with saved Help access.");
                            return;
                        }
                        active = true;
                        localOnly = false;
                        activationScreenVisible = false;
                        render();
                        refreshMetadata(false);
                        resumeVerifiedPlayback();
                        main.removeCallbacks(ticker);
                        if (resumed) main.post(ticker);
                    }
                }
            });
        });
    }

    private void armEntitlementDeadline(long remainingMs) {
        libraryDenied = false;
        main.removeCallbacks(entitlementDeadline);
        // The deadline is kept in elapsedRealtime, which wall-clock changes do not affect. For
        // example, 90000 ms remaining at elapsed 1000000 gives a deadline of 1090000. A negative
        // remainder is clamped to 0 and fires at once.
        entitlementUntilElapsed = SystemClock.elapsedRealtime() + Math.max(0, remainingMs);
        main.postDelayed(entitlementDeadline, Math.max(0, remainingMs));
    }

    private void denyActivation(String message) {
        stopVod();
        active = false;
        libraryDenied = true;
        refreshDiscoveryScope();
        main.removeCallbacks(entitlementDeadline);
        // Live playback stops, but a recording being played keeps going.
        if (engine != null && currentRecordingId == null) {
            engine.stop();
            currentChannel = null;
            resumePlayback = false;
        }
        closeMultiview();
        // While a recording plays or the user is on Recordings or Settings, the app stays in
        // local-only mode instead of switching to an activation screen.
        if (currentRecordingId != null
                || navigation.current().page == NavigationState.Page.RECORDINGS
                || navigation.current().page == NavigationState.Page.SETTINGS) {
            localOnly = true;
            activationScreenVisible = false;
            toast(message + " Saved recordings remain available.");
            render();
            return;
        }
        // Saved access with a finished playlist choice gets a retry screen; otherwise the full
        // activation screen is shown.
        if (savedActivationAvailable && activationSources != null
                && !activationSources.requiresChoiceForFreshSetup()) {
            showSavedAccessRetry();
        } else {
            showActivation(message);
        }
    }

    private void showSavedAccessRetry() {
        active = false;
        activationScreenVisible = true;
        main.removeCallbacks(hideOverlay);
        root.removeAllViews();
        focusViews.clear();
        LinearLayout content = column();
        content.setPadding(dp(40), dp(40), dp(40), dp(40));
        content.addView(text("Curry TV could not connect", 26, 0xFFF4F8FF));
        content.addView(text(
                "Your activation and playlist choice are saved. Check the internet connection and retry.",
                18, 0xFFB7CCE2
        ));
        content.addView(button("Retry connection", "saved-access-retry", () -> {
            // Presses are ignored while a check is already running.
            if (entitlementBusy) return;
            showLoading("Curry TV", "Checking saved access...");
            checkEntitlement();
        }));
        content.addView(button("My saved recordings", "saved-access-recordings", () -> {
            activationScreenVisible = false;
            localOnly = true;
            navigation.show(NavigationState.Page.RECORDINGS);
            render();
            refreshRecordings(true);
            main.removeCallbacks(ticker);
            if (resumed) main.post(ticker);
        }));
        content.addView(button("Close", "saved-access-close", this::finish));
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // Child 2 is the Retry button, after the title and the message.
        content.getChildAt(2).requestFocus();
    }

    private void openHelp() {
        Intent help = getPackageManager().getLaunchIntentForPackage("app.device.help");
        if (help == null) {
            toast("Help is not installed. Install the Help companion, then activate it first.");
            return;
        }
        try {
            // A return from Help is only expected when activation is still needed, so the app can
            // retry through Help on resume.
            if (!active || activationScreenVisible) activationUi.helpOpened();
            startActivity(help);
        } catch (Exception exception) {
            // The expected return is cleared when the launch fails, so resuming does not start a
            // Help attempt.
            activationUi.clearHelpReturn();
            toast("Help could not be opened on this TV.");
        }
    }

    private void refreshMetadata(boolean force) {
        if (!ready) return;
        // Overlapping calls are coalesced. Only a forced call queues one more forced run, and
        // unforced calls are dropped while a load is in flight.
        if (metadataLoading) {
            if (force) metadataRefreshPending = true;
            return;
        }
        metadataLoading = true;
        lastMetadataRefresh = System.currentTimeMillis();
        // The playlist selection is read on the main thread before the work is handed to a worker.
        Set<String> selectedPlaylists = selectedPlaylists();
        workers.execute(() -> {
            boolean success = false;
            try {
                catalog.configurePlaylists(selectedPlaylists, s -> activation.downloadPlaylist(s));
                catalog.load(force);
                if (profiles != null) profiles.observeCatalog(catalog.cached().channels);
                success = true;
            } catch (Exception ignored) {
            }
            boolean refreshed = success;
            main.post(() -> {
                // Cleared before the destroyed or inactive exit so a later refresh can still
                // start.
                metadataLoading = false;
                if (destroyed || !active) return;
                // A queued forced refresh replaces applying this result, so no toast or surface
                // update happens for this run.
                if (metadataRefreshPending) {
                    metadataRefreshPending = false;
                    refreshMetadata(true);
                    return;
                }
                if (currentChannel != null && catalog.channel(currentChannel.id) != null) {
                    currentChannel = catalog.channel(currentChannel.id);
                }
                for (int index = 1; index < extraChannels.length; index++) {
                    if (extraChannels[index] != null
                            && catalog.channel(extraChannels[index].id) != null) {
                        extraChannels[index] = catalog.channel(extraChannels[index].id);
                    }
                }
                if (guideSearch != null) guideSearch.update(catalog.cached());
                updatePaneLabels();
                refreshMetadataSurface();
                if (force) {
                    toast(refreshed
                            ? "Channel lists refreshed. See Playlists for source status."
                            : "Channel lists could not refresh. Try Playlists again.");
                }
                refreshPlaylistGuide(force);
                attemptStartupRestore();
            });
        });
    }

    private void refreshPlaylistGuide(boolean force) {
        if (destroyed || !active) return;
        if (playlistGuideTask != null && !playlistGuideTask.isDone()) {
            if (!force) return;
            // The interrupt is best effort; the request number, not the cancel, keeps stale
            // results out.
            playlistGuideTask.cancel(true);
        }
        // Each request gets a new number, and only the newest may post its result. A cancelled or
        // superseded task that still finishes is dropped in the check below.
        long request = ++playlistGuideRequest;
        playlistGuideTask = workers.submit(() -> {
            CatalogRepository.Snapshot snapshot = catalog.loadPlaylistGuide(force);
            // The series job is told about guide changes from the worker thread, and only when
            // live access holds.
            if (liveAccess()) SeriesJobService.guideChanged(getApplicationContext(), snapshot);
            main.post(() -> {
                // Results from an older request, or arriving after deactivation, are discarded.
                if (destroyed || !active || request != playlistGuideRequest) return;
                if (guideSearch != null) guideSearch.update(catalog.cached());
                refreshMetadataSurface();
            });
        });
    }

    private void refreshMetadataSurface() {
        // On the Guide page a full render is avoided; the refresh is flagged and applied through
        // the guide clock update.
        if (navigation.current().page == NavigationState.Page.PLAYER) updatePlayerInfo();
        else if (navigation.current().page == NavigationState.Page.GUIDE) {
            guideMetadataRefreshPending = true;
            refreshGuideClock(System.currentTimeMillis());
        } else render();
    }

}
