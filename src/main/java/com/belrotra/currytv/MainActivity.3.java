package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.ProfileUi;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.recording.SpaceInfo;
import com.belrotra.currytv.ui.ActivationSetupCoordinator;
import com.belrotra.currytv.ui.ActivationSourceState;
import com.belrotra.currytv.ui.ActivationUiState;
import com.belrotra.currytv.ui.MultiviewState;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodPage;
import com.belrotra.currytv.vod.VodRepository;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private final Map<String, View> focusViews = new HashMap<>();
    private final ActivationUiState activationUi = new ActivationUiState();
    private final MultiviewState multiState = new MultiviewState();
    private final Channel[] extraChannels = new Channel[4];
    /**
     * Runs only while the player page is showing. When auto-hide is not allowed yet, it refreshes
     * the overlay instead of hiding it.
     */
    private final Runnable hideOverlay = () -> {
        NavigationState navigation = this.navigation;
        if (navigation == null || navigation.current().page != NavigationState.Page.PLAYER) return;
        if (mayAutoHideOverlay()) setOverlay(false);
        else updateOverlayForPlayback();
    };

    private CatalogRepository catalog;
    private PlaybackEngine engine;
    private ProfileStore profiles;
    private RecordingManager recorder;
    private NavigationState navigation;

    private volatile boolean active;
    private volatile boolean resumed;
    private volatile boolean destroyed;

    private FrameLayout root;
    private Channel selectedChannel;
    private SpaceInfo space;
    private boolean multiView;
    private int scaleMode;

    private Channel currentChannel;

    private ProfileUi profileUi;
    private VodItem currentVod;
    private volatile boolean localOnly;
    private volatile long detailRequest;

    private ActivationSourceState activationSources;
    private ActivationSetupCoordinator activationSetup;
    private boolean activationSetupExplicit;
    private boolean activationScreenVisible;

    private void showVodGrants() {
        if (profileUi == null) return;

        profileUi.requestOwner(() -> {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            for (ProfileStore.Profile profile : profiles.listProfiles()) {
                // Owner profiles are left out because the owner keeps unrestricted library access
                // and has no grants to edit.
                if (profile.owner) continue;
                labels.add(profile.name);
                actions.add(() -> chooseVodGrantSource(profile.id, profile.name));
            }
            if (labels.isEmpty()) {
                notice("Profile category access", "Create another viewing profile in Profiles first. "
                        + "The household owner keeps unrestricted library access.");
            } else {
                choose("Movies and series access", "Choose the profile whose category grants you want "
                        + "to edit. The owner keeps unrestricted access.", labels, actions);
            }
        });
    }

    private void chooseVodGrantSource(String id, String name) {
        // This runs from a dialog choice, possibly long after the PIN prompt, so owner
        // authorization is checked again here.
        if (!profiles.ownerAuthorized()) return;

        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (String source : selectedPlaylists()) {
            // The label is upper-cased for display only; the action keeps the original source key.
            labels.add(source.toUpperCase(Locale.US));
            actions.add(() -> loadVodGrants(id, name, source));
        }
        if (labels.isEmpty()) {
            notice("Choose a source", "Choose P or PX in Settings before granting library categories.");
        } else {
            choose(name + " · library access", "Choose a source. Saving grants restricts this profile "
                    + "to its selected categories. Set P and PX separately; a source without grants will be unavailable.", labels, actions);
        }
    }

    private void loadVodGrants(String id, String name, String source) {
        // The token is bumped before the checks below, so even a call that returns early makes any
        // category or detail load still in flight stale.
        long token = ++detailRequest;
        long discoveryRevision = discoveryRevision();
        // The active profile is captured now. The repository then only serves while that same
        // profile is still active and owner-authorized.
        String owner = profiles.activeId();
        if (!profiles.ownerAuthorized() || !vodSourceEnabled(source)) {
            return;
        }
        toast("Loading available categories…");
        workers.execute(() -> {
            com.belrotra.currytv.vod.VodRepository repository = new com.belrotra.currytv.vod.VodRepository(
                    getApplicationContext(), this::libraryRequest, new com.belrotra.currytv.vod.VodRepository.Access() {
                        @Override
                        public String profileId() {
                            return owner;
                        }

                        @Override
                        public long revision() {
                            // The revision is read live on each call, unlike the captured
                            // discoveryRevision used by detailCurrent.
                            return MainActivity.this.discoveryRevision();
                        }

                        @Override
                        public boolean sourceEnabled(String requestedSource) {
                            return profiles.ownerAuthorized()
                                    && owner.equals(profiles.activeId())
                                    && vodSourceEnabled(requestedSource);
                        }

                        @Override
                        public java.util.Set<String> allowedCategories(String requestedSource, String kind) {
                            return null;
                        }
                    });
            try {
            // This is checked on the worker before any network request, so a load that went stale
            // while it was queued does no work.
            if (!detailCurrent(token, source, owner, discoveryRevision) || !profiles.ownerAuthorized()) {
                return;
            }
            Map<String, String> categories = new LinkedHashMap<>();
            // Both kinds go into one map. If an id appears in both, it keeps its first position,
            // but the series name replaces the vod name.
            String[] foundKinds = {"vod", "series"};
            for (String foundKind : foundKinds) {
                for (com.belrotra.currytv.vod.VodPage.Category category :
                        repository.catalog(source, foundKind, "", "", 1).categories) {
                    categories.put(category.id, category.name);
                }
            }
            // This is always appended last, so the editor never gets an empty list, even when the
            // provider returns no categories.
            categories.put("_unclassified", "Unclassified (no provider category)");
                // Results are applied on the main thread. Staleness and authorization are checked
                // again because both can change while loading.
                main.post(() -> {
                    if (detailCurrent(token, source, owner, discoveryRevision)
                            && profiles.ownerAuthorized()) editVodGrants(id, name, source, categories);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (detailCurrent(token, source, owner, discoveryRevision) && profiles.ownerAuthorized()) {
                        notice("Categories unavailable", "Verify access or reconnect, then retry.");
                    }
                });
            } finally {
                // The repository is closed on every path, including the early return for a stale
                // request.
                repository.close();
            }
        });
    }

    private void editVodGrants(String id, String name, String source,
            Map<String, String> available) {
        List<String> ids = new ArrayList<>(available.keySet());
        String[] labels = new String[ids.size()];
        boolean[] checked = new boolean[ids.size()];
        java.util.Set<String> current = profiles.allowedVodCategories(id, source);
        java.util.Set<String> selected = new LinkedHashSet<>();
        for (int i = 0; i < ids.size(); i++) {
            labels[i] = available.get(ids.get(i));
            // When the profile has no saved grant set (null), every category starts checked. When
            // it has a set, only the members of that set start checked.
            checked[i] = current == null || current.contains(ids.get(i));
            // The selected set starts as exactly the checked items and is then kept in step with
            // each toggle.
            if (checked[i]) selected.add(ids.get(i));
        }
        showDialog(new android.app.AlertDialog.Builder(this)
                .setTitle(name + " · " + source.toUpperCase(Locale.US) + " categories")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                    String categoryId = ids.get(which);
                    // The LinkedHashSet keeps the initial order; categories checked later are
                    // appended at the end.
                    if (isChecked) selected.add(categoryId); else selected.remove(categoryId);
                })
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save grants", (dialog, which) -> {
                    // The dialog can stay open a long time, so owner authorization is checked
                    // again at save time.
                    if (!profiles.ownerAuthorized()) return;
                    try {
                        // Saving with nothing checked stores an empty set for this source.
                        profiles.setVodCategories(id, source, selected);
                        toast("Library category access saved.");
                    } catch (RuntimeException exception) {
                        notice("Access not changed", "Unlock the owner PIN again and retry.");
                    }
                })
                .create());
    }

    private void createPlayer() {
        engine = createPaneEngine(false);
        engine.setScaleMode(scaleMode);
    }

    private PlaybackEngine createPaneEngine(boolean startsMuted) {
        // The listener needs this pane's reference before the constructor returns. Until holder[0]
        // is assigned, paneSlot gets null and every callback is ignored.
        final PlaybackEngine[] holder = new PlaybackEngine[1];
        PlaybackEngine pane = new PlaybackEngine(this, new PlaybackEngine.Listener() {
            // Returns -1 once the activity is destroyed, or when the pane is not one of the
            // current slots. In multiview, a pane in an inactive slot also gets -1.
            private int slot() {return destroyed ? -1 : paneSlot(holder[0]);}

            public void onState(String message) {
                int index = slot();
                if (index >= 0) updatePaneStatus(index, message);
            }
            public void onError(String message) {
                int index = slot();
                // For VOD in the main pane, an error triggers a ticket retry instead of a failure
                // message.
                if (index == 0 && currentVod != null) {retryVodTicket(); return;}
                if (index >= 0) {updatePaneStatus(index, message); showPlaybackFailure(index);}
            }
            public void onEnded() {if (slot() == 0 && currentVod != null) finishVod();}
            public void onPlaying(boolean readyState) {
                if (slot() >= 0) {updatePauseButton(); updateOverlayForPlayback();}
            }
            public void onRendered(Channel channel) {
                int index = slot();
                // A success is recorded only for the selected pane, while resumed, and for a
                // channel the active profile may watch.
                if (index >= 0 && index == selectedPane() && resumed && profiles != null && profiles.allowed(channel)) {
                    profiles.recordSuccessful(channel); syncProfilePreferences();
                }
            }
            public void onFeedChanged(Channel channel) {
                int index = slot(); if (index < 0 || channel == null) return;
                // Pane 0 tracks currentChannel. Panes 1 to 3 use extraChannels, so index 0 of that
                // array is never written here.
                if (index == 0) currentChannel = channel; else extraChannels[index] = channel;
                if (index == selectedPane()) selectedChannel = channel;
                updatePaneStatus(index, "Using " + channel.source.toUpperCase(Locale.US) + " alternate feed");
                if (navigation.current().page == NavigationState.Page.PLAYER) updatePlayerInfo();
            }
        }, startsMuted);
        // With no profile store loaded, every channel is allowed. Otherwise it needs live access
        // and profile permission.
        holder[0] = pane; pane.setAccessPolicy(channel -> profiles == null || (liveAccess()
                && profiles.allowed(channel)));
        pane.setBackupProvider(channel -> {
            ProfileStore store = profiles;
            // With no profile store, no backup feeds are offered.
            return store == null ? java.util.Collections.emptyList()
                    : store.backupCandidates(channel, catalog.cached().channels);
        });
        pane.setStorageBudget(() -> {
            RecordingManager manager = recorder;
            // With no recording manager yet, the storage budget reported is 0 bytes.
            return manager != null ? manager.space(0L).usableBytes : 0L;
        });
        return pane;
    }

    private int paneSlot(PlaybackEngine pane) {
        if (pane == null) return -1;
        // Checks the four pane slots in order, and the first match wins. In multiview, a slot only
        // counts while multiState marks it active.
        for (int i = 0; i < 4; i++) if (paneEngine(i) == pane && (!multiView || multiState.active(i))) return i;
        return -1;
    }

    private void showStartupFailure() {
        root.removeAllViews();
        LinearLayout column = column();
        column.setPadding(dp(40), dp(40), dp(40), dp(40));
        column.addView(text("Curry TV could not open", 26, 0xfff4f8ff));
        column.addView(text("The app could not read its local settings. Restart the TV and try again. Your Help activation is kept separately.", 18, 0xffb7cce2));
        column.addView(button("Close", "startup-close", this::finish));
        root.addView(column);
        // The last child is the Close button, so it receives focus.
        column.getChildAt(column.getChildCount() - 1).requestFocus();
    }


    private void showLoading(String title, String detail) {
        root.removeAllViews();
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(40), dp(40), dp(40), dp(40));
        column.addView(text(title, 30, 0xff8dd8ff));
        column.addView(text(detail, 18, 0xffb7cce2));
        column.addView(new ProgressBar(this));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
    }

    private void showActivation(String message) {
        // Clearing active here means the Cancel setup button below is not offered when entry comes
        // through this method.
        active = false;
        activationScreenVisible = true;
        if (!(message == null)) activationUi.info(message);
        renderActivation();
    }

    private void renderActivation() {
        if (destroyed || isFinishing()) return;
        activationScreenVisible = true;
        // The player UI is torn down below, so a pending overlay hide must not fire against it.
        main.removeCallbacks(hideOverlay);
        root.removeAllViews();
        // Focus keys are registered again as the views are rebuilt, so old entries would point at
        // detached views.
        focusViews.clear();
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = column();
        column.setPadding(dp(38), dp(20), dp(38), dp(20));
        column.addView(text("CURRY TV", 27, 0xff8dd8ff));
        column.addView(text("Your TV. Your Help access.", 22, 0xfff4f8ff));

        LinearLayout panel = column();
        panel.setPadding(dp(14), dp(8), dp(14), dp(10));
        panel.setBackground(panel(0xff12365e, activationUi.failed() ? 0xffffb3a7 : 0xff38628d));
        panel.addView(text(activationHeading(), 21, activationUi.failed() ? 0xffffb3a7 : 0xff8dd8ff));
        panel.addView(text(activationUi.message(), 16, 0xfff4f8ff));
        if (activationUi.busy()) {
            panel.addView(new ProgressBar(this), lp(30, 30));
            panel.addView(text("Please wait for the result. You can still open your saved recordings.", 14, 0xffb7cce2));
        } else if (activationUi.failed()) {
            panel.addView(text(activationNextStep(), 15, 0xffb7cce2));
        }
        column.addView(panel);
        column.addView(text("Use the access already active in Help, or enter a Help activation code. Curry TV and Help use the same access and expiration date.", 15, 0xffb7cce2));

        addActivationSourceChoices(column, this::renderActivation);

        Button primary = button(activationUi.failed() ? "Try Help activation again" : "Use Help activation",
                "activate-help", () -> attemptActivation(true, null));
        ActivationSetupCoordinator setup = activationSetup;
        // Help activation is offered only once the setup coordinator accepts the chosen source.
        // The disabled button also cannot take focus.
        boolean sourceConfirmed = setup != null && setup.canUseHelp(activationSetupExplicit);
        primary.setEnabled(sourceConfirmed);
        primary.setFocusable(sourceConfirmed);
        primary.setAlpha(sourceConfirmed ? 1f : 0.45f);
        column.addView(primary, lp(-1, 48));
        activationButton(column, "Enter a Help activation code", "activate-code", this::enterActivationCode);
        activationButton(column, "Open Help", "open-help", this::openHelp);
        column.addView(button("My saved recordings", "activation-recordings", () -> {
            activationScreenVisible = false;
            localOnly = true;
            navigation.show(NavigationState.Page.RECORDINGS);
            render();
            refreshRecordings(true);
            // The ticker is removed before posting so it never runs twice. It restarts only while
            // the activity is resumed.
            main.removeCallbacks(ticker);
            if (resumed) main.post(ticker);
        }), lp(-1, 48));
        activationButton(column, "Update Help companion", "update-help",
                () -> openWeb("https://companion.example/tv/help-curry-companion.apk"));
        column.addView(text("Sharing existing access needs Help 7.81+. Activating a new code in both apps needs Help 7.83+. Keep the TV's date and time correct. Saved recordings remain available.", 13, 0xffb7cce2));
        // This appears only if active is still true when rendering, for example when setup is
        // reopened from the main app.
        if (active) column.addView(button("Cancel setup", "activation-cancel", this::cancelActivationSetup), lp(-1, 48));
        column.addView(button("Close", "activation-close", this::finish), lp(-1, 48));

        scroll.addView(column);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Focus follows the failure reason when the source is confirmed, or when a draft source
        // exists, or when there is no source state. Otherwise it goes to the P source option.
        String focus = sourceConfirmed ? activationFocus()
                : activationSources == null || activationSources.draft() != null
                ? activationFocus() : "activation-source:p";
        // While a check is running the other buttons are disabled, so keep focus on the recordings button.
        if (activationUi.busy()) focus = "activation-recordings";
        View focused = focusViews.get(focus);
        // If no view is registered under the key, focus is left where it is.
        if (focused != null) focused.requestFocus();
    }

    private void activationButton(LinearLayout column, String label, String key, Runnable action) {
        Button button = button(label, key, action);
        // While a check is busy, secondary buttons are greyed out and cannot take focus.
        button.setEnabled(!activationUi.busy());
        button.setFocusable(!activationUi.busy());
        button.setAlpha(activationUi.busy() ? 0.45f : 1f);
        column.addView(button, lp(-1, 48));
    }

    private void addActivationSourceChoices(LinearLayout column, Runnable refresh) {
        column.addView(text("Choose your playlist", 17, 0xfff4f8ff));
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (ActivationSourceState.Choice choice : ActivationSourceState.Choice.values()) {
            RadioButton option = new RadioButton(this);
            option.setId(View.generateViewId());
            option.setText(choice.name());
            option.setTextSize(18);
            option.setTextColor(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
                    new int[]{0xff071b35, 0xfff4f8ff}));
            option.setButtonTintList(ColorStateList.valueOf(0xff8dd8ff));
            option.setPadding(dp(8), 0, dp(16), 0);
            option.setBackground(buttonBackground());
            option.setFocusable(true);
            option.setFocusableInTouchMode(true);
            String key = "activation-source:" + choice.key();
            option.setTag(key);
            focusViews.put(key, option);
            option.setEnabled(!activationUi.busy());
            option.setAlpha(activationUi.busy() ? 0.45f : 1f);
            // Weight 1 with zero width makes every source option the same width.
            group.addView(option, new RadioGroup.LayoutParams(0, dp(48), 1));
            ActivationSourceState sources = activationSources;
            // The checked option mirrors the draft choice, not a confirmed source.
            option.setChecked(sources != null && sources.draft() == choice);
            option.setOnClickListener(v -> {
                ActivationSourceState current = activationSources;
                // Clicks are ignored while a check is busy or before source state exists.
                if (activationUi.busy() || current == null) return;
                current.select(choice);
                // Picking a source marks the setup as explicit, which canUseHelp receives on the
                // next render.
                activationSetupExplicit = true;
                refresh.run();
            });
        }
        column.addView(group);
    }

    private void cancelActivationSetup() {
        ActivationSetupCoordinator setup = activationSetup;
        if (setup != null) setup.cancel();
        activationSetupExplicit = false;
        activationScreenVisible = false;
        // Goes back to the normal UI when activated or in local-only recordings mode. Otherwise it
        // returns to activation with a prompt.
        if (active || localOnly) render();
        else showActivation("Choose a playlist to set up Curry TV.");
    }

    private String activationHeading() {
        if (activationUi.busy()) return "Checking activation…";
        if (!activationUi.failed()) return "Activate Curry TV";
        // Any reason not listed, including new ones, falls through to the generic heading.
        switch (activationUi.reason()) {
            case "NETWORK":
                return "Connection unavailable";
            case "SERVICE_UNAVAILABLE":
                return "Activation is temporarily unavailable";
            case "DEVICE_MISMATCH":
                return "The activation does not match this TV";
            case "INVALID_CODE":
                return "The code could not be accepted";
            case "NO_HELP_ACTIVATION":
                return "No Help activation found on this TV";
            case "HELP_UPDATE_REQUIRED":
                return "Help needs an update";
            case "INACTIVE":
                return "Help access could not be verified";
            case "RATE_LIMITED":
                return "Please wait before trying again";
            default:
                return "Activation did not complete";
        }
    }

    private String activationNextStep() {
        switch (activationUi.reason()) {
            case "NO_HELP_ACTIVATION":
                return "Choose Open Help to activate it, or enter your Help activation code here. Returning from Help checks again once.";
            case "DEVICE_MISMATCH":
                return "Open Help on this same TV and verify its activation. Use the matching Help and Curry TV updates.";
            case "INVALID_CODE":
                return "Choose Enter a Help activation code and check all six digits. The code is never displayed or saved in this screen.";
            case "RATE_LIMITED":
                return "Allow a few minutes before retrying. Repeated presses cannot speed up activation. Saved recordings remain available.";
            case "HELP_UPDATE_REQUIRED":
                return "Install the matching Help companion update and open it once. "
                        + "New codes need Help 7.83 or newer so both apps activate together. Then return and retry.";
            case "NETWORK":
            case "SERVICE_UNAVAILABLE":
                return "Check the internet connection, then try again. No activation was confirmed. Your saved recordings are still available.";
            case "INACTIVE":
                return "Open Help to check this TV's access, or enter a valid Help activation code.";
            default:
                return "Choose the next step below. Saved recordings remain available.";
        }
    }

    /**
     * Each known failure reason puts focus on the button that fixes it. Any other reason focuses
     * the Help activation button.
     */
    private String activationFocus() {
        switch (activationUi.reason()) {
            case "NO_HELP_ACTIVATION":
            case "DEVICE_MISMATCH":
                return "open-help";
            case "INVALID_CODE":
            case "INACTIVE":
                return "activate-code";
            case "RATE_LIMITED":
                return "activation-recordings";
            case "HELP_UPDATE_REQUIRED":
                return "update-help";
            default:
                return "activate-help";
        }
    }

}
