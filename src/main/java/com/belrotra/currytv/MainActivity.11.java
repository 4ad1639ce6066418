package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.discovery.AiringDiscoveryProvider;
import com.belrotra.currytv.discovery.DiscoveryController;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.ProfileUi;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.ui.ActivationSetupCoordinator;
import com.belrotra.currytv.ui.ActivationUiState;
import com.belrotra.currytv.ui.DiscoveryView;
import com.belrotra.currytv.ui.MultiviewState;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.updates.UpdateController;
import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodLibraryView;
import com.belrotra.currytv.vod.VodRepository;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private CatalogRepository catalog;
    private PlaybackEngine engine;
    private RecordingManager recorder;
    private UpdateController updates;
    private FrameLayout root;
    private NavigationState navigation;
    private ActivationSetupCoordinator activationSetup;
    private boolean activationSetupExplicit;
    private ProfileStore profiles;
    private ProfileUi profileUi;
    private final Map<String, View> focusViews = new HashMap<>();
    private final ActivationUiState activationUi = new ActivationUiState();

    private volatile boolean ready;
    private volatile boolean savedActivationAvailable;
    private volatile boolean localOnly;
    private boolean activationScreenVisible;
    private volatile boolean active;
    private String currentRecordingId;
    private boolean resumePlayback;
    private final MultiviewState multiState = new MultiviewState();
    private final boolean[] backgroundWanted = new boolean[4];
    private final Set<Dialog> appDialogs = new HashSet<>();
    private volatile boolean resumed;
    private boolean resumeOnPlayerReturn;
    private boolean startupResumePending = true;
    private volatile boolean destroyed;
    private boolean multiView;
    private Dialog activationCodeDialog;

    /**
     * Uses elapsedRealtime, so wall-clock changes cannot move the deadline; it does nothing once
     * access is already inactive.
     */
    private final Runnable entitlementDeadline = () -> {
        if (active && SystemClock.elapsedRealtime() >= entitlementUntilElapsed)
            denyActivation("Help access must be verified again. Check the connection and retry. Saved recordings remain available.");
    };

    private volatile int playbackRequest;
    private VodRepository vodRepository;
    private AiringDiscoveryProvider airingDiscovery;
    private DiscoveryController discoveryController;
    private DiscoveryView discoveryView;
    private VodLibraryView vodLibrary;
    private VodItem currentVod;
    private volatile long detailRequest;
    private boolean vodLoading;

    private final Runnable hideOverlay = () -> {
        if (navigation != null && navigation.current().page == NavigationState.Page.PLAYER) {
            if (mayAutoHideOverlay()) setOverlay(false);
            else updateOverlayForPlayback();
        }
    };

    private boolean overlayVisible = true;
    private String sportsError = "";

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Posted to the main queue; destroyed is checked when it runs because the activity may be
        // torn down in between.
        if (focused && updates != null) main.post(() -> {
            if (!destroyed) updates.onSurfaceChanged();
        });
        if (focused && ready && !destroyed && navigation != null
                && navigation.current().page == NavigationState.Page.PLAYER && overlayVisible) armOverlayTimer();
    }

    private void goBack() {
        saveDiscoveryJourney();
        // Bumping the request counters lets pending detail and playback work see that it is out of
        // date.
        detailRequest++; vodLoading = false; startupResumePending = false;
        playbackRequest++; main.removeCallbacks(hideOverlay);
        if (navigation.current().page == NavigationState.Page.PLAYER) {
            // An expanded multiview pane collapses first and Back stays on the player; a second
            // Back leaves it.
            if (multiView && multiState.expanded() >= 0) {
                collapseMultiview();
                return;
            }
            if (multiView) exitMultiview();
            if (currentVod != null) stopVod();
            // With no history, fall back to Recordings while a recording plays, otherwise to Live
            // TV.
            if (!navigation.back()) navigation.show(currentRecordingId == null
                    ? NavigationState.Page.LIVE : NavigationState.Page.RECORDINGS);
            // Without live access only Recordings and Settings may be shown.
            if (!active && navigation.current().page != NavigationState.Page.RECORDINGS
                    && navigation.current().page != NavigationState.Page.SETTINGS)
                navigation.show(NavigationState.Page.RECORDINGS);
            render();
            return;
        }
        if (navigation.back()) {
            if (!active && navigation.current().page != NavigationState.Page.RECORDINGS &&
                    navigation.current().page != NavigationState.Page.SETTINGS) {
                showActivation("Verify Help access for live TV. Your saved recordings are still available.");
            } else {
                render();
                // The sports list is reloaded after the page is drawn.
                if (navigation.current().page == NavigationState.Page.SPORTS) loadSports(false);
            }
            return;
        }
        // Back with no history left asks before leaving the app.
        confirmAction("Leave Curry TV?", "Live playback will pause. Scheduled and active recordings continue " +
                        "while the TV stays powered and connected.", "Leave app",
                () -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // After a return, the guide again tracks the current time.
        if (navigation != null && navigation.current().page == NavigationState.Page.GUIDE)
            navigation.current().guideFollowNow = true;
        if (updates != null) updates.onForeground();
        // Nothing below runs until startup has finished.
        if (!ready) return;
        if (profileUi == null && profiles != null)
            profileUi = new ProfileUi(this, profiles, () -> catalog.cached().channels);
        // Captured before the access check below can clear active, so a session that loses access
        // while away is still re-verified.
        final boolean verifySaved = active || localOnly || savedActivationAvailable;
        // Consumed here, so a Help return is acted on at most once.
        final boolean helpReturn = activationUi.consumeHelpReturn();
        if (helpReturn && (!active || activationScreenVisible)) {
            if (!active) showActivation(null);
            if (activationSetup != null && activationSetup.canUseHelp(activationSetupExplicit))
                attemptActivation(true, null);
        }
        if (active && !liveAccess()) {
            // Live access was lost while away; only recordings and settings stay usable.
            main.removeCallbacks(entitlementDeadline);
            active = false;
            if (currentRecordingId != null || navigation.current().page == NavigationState.Page.RECORDINGS
                    || navigation.current().page == NavigationState.Page.SETTINGS) {
                localOnly = true; activationScreenVisible = false; render();
            } else {
                pausePlayers();
                activationScreenVisible = true;
                showLoading("Curry TV", "Checking saved access...");
            }
        }
        // Skipped on a Help return because attemptActivation already handles it, and while the
        // activation UI is busy.
        if (verifySaved && !helpReturn && !activationUi.busy()) checkEntitlement();
        resumeVerifiedPlayback();
        if (navigation.current().page == NavigationState.Page.SEARCH
                || navigation.current().page == NavigationState.Page.MOVIES
                || navigation.current().page == NavigationState.Page.SERIES) render();
        refreshGuideClock(System.currentTimeMillis());
        // Removed before posting so repeated resumes never run two tickers.
        main.removeCallbacks(ticker);
        main.post(ticker);
    }

    // Resumes background playback only when access is verified and a playback surface is shown.
    private void resumeVerifiedPlayback() {
        if (!resumed || destroyed || isFinishing() || activationScreenVisible
                || !resumePlayback || engine == null) return;
        // Live playback resumes only with live access; recordings do not need it.
        if (currentRecordingId == null && !liveAccess()) return; // Recordings resume independent of Help access.
        final boolean surfaceManaged = hasPlaybackSurface(navigation.current().page);
        if (!surfaceManaged) {
            // Keep the background request until the player page returns.
            resumeOnPlayerReturn = resumeOnPlayerReturn || backgroundWanted[0];
            resumePlayback = false;
            return;
        }
        // Pane audio is set before any pane resumes.
        if (multiView) applyMultiviewAudio();
        for (int i = 0; i < 4; i++) {
            final PlaybackEngine panePlayer = paneEngine(i);
            if (panePlayer != null && backgroundWanted[i]) panePlayer.resume();
        }
        resumePlayback = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        saveDiscoveryJourney();
        saved.putBundle("navigation", navigation.save()); saveVodProgress(false);
        super.onSaveInstanceState(saved);
    }

    @Override
    protected void onPause() {
        if (updates != null) updates.onBackground();
        saveVodProgress(false); super.onPause();
    }

    @Override
    protected void onStop() {
        // Invalidates pending playback and detail work before players are paused below.
        super.onStop(); resumed = false; playbackRequest++;
        detailRequest++;
        vodLoading = false;
        if (discoveryView != null) discoveryView.detach();
        if (vodLibrary != null) vodLibrary.hide();
        dismissAppDialogs();
        if (profileUi != null) { profileUi.close(); profileUi = null; }
        if (profiles != null) profiles.expireGrants();
        // The activation code is not kept once the activity leaves the screen.
        activationUi.clearCode();
        if (activationCodeDialog != null) activationCodeDialog.dismiss();
        main.removeCallbacks(ticker); main.removeCallbacks(hideOverlay);
        if (engine != null) {
            // Recorded before pausePlayers so resumeVerifiedPlayback restores exactly the panes
            // that were wanted when the activity stopped.
            resumePlayback = anyPlayerDesired();
            for (int i = 0; i < 4; i++) {
                final PlaybackEngine panePlayer = paneEngine(i);
                backgroundWanted[i] = panePlayer != null && panePlayer.desiredPlayback();
            }
            pausePlayers();
        }
    }

    @Override
    protected void onDestroy() {
        saveVodProgress(false); if (updates != null) updates.close();
        if (discoveryView != null) discoveryView.detach(); if (discoveryController != null) discoveryController.close();
        if (airingDiscovery != null) airingDiscovery.close();
        if (vodLibrary != null) vodLibrary.close(); if (vodRepository != null) vodRepository.close();
        // Set before the remaining teardown so posted callbacks that check destroyed become
        // no-ops.
        destroyed = true; playbackRequest++; if (profileUi != null) profileUi.close();
        activationUi.cancelTransient(); if (activationCodeDialog != null) activationCodeDialog.dismiss();
        main.removeCallbacks(ticker); main.removeCallbacks(hideOverlay);
        main.removeCallbacks(entitlementDeadline);
        closeMultiview();
        if (engine != null) engine.release();
        // Release this activity's playback hold on the current recording.
        if (recorder != null && currentRecordingId != null) recorder.releasePlayback(currentRecordingId);
        // shutdownNow interrupts running workers and drops queued tasks.
        workers.shutdownNow(); super.onDestroy();
    }

    private void setDate(String value) {
        // Picking a date by hand stops the guide from following the current time.
        if (navigation.current().page == NavigationState.Page.GUIDE) navigation.current().guideFollowNow = false;
        navigation.current().date = value;
        // A new day starts at its own beginning and at the top of the page.
        navigation.current().guideWindowStartMs = 0L;
        navigation.current().scrollY = 0;
        sportsError = "";
        render();
        if (navigation.current().page == NavigationState.Page.SPORTS) loadSports(false);
    }

    private void changeDate(int delta) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart(navigation.current().date));
        calendar.add(Calendar.DATE, delta);
        setDate(day(calendar.getTimeInMillis()));
    }

    private void chooseDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart(navigation.current().date));
        DatePickerDialog dialog = new DatePickerDialog(this, (picker, year, month, day) -> {
            Calendar selected = Calendar.getInstance();
            // clear() zeroes the time fields, so the result is midnight of the picked day; the
            // picker's month is zero-based like Calendar's.
            selected.clear(); selected.set(year, month, day); setDate(day(selected.getTimeInMillis()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Only the spinner is shown, not the calendar grid.
        dialog.getDatePicker().setCalendarViewShown(false); showDialog(dialog);
    }

    private ScrollView scrollForPage() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false);
        NavigationState.State state = navigation.current(); int y = state.scrollY;
        // Posted so the restore runs after layout, when the content height is known.
        scroll.post(() -> scroll.scrollTo(0, y));
        // Writes to the state captured at creation, not to whatever page is current later.
        scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> state.scrollY = sy);
        return scroll;
    }

    private void choose(String title, String subtitle, List<String> labels, List<Runnable> actions) {
        // One-element holder so the button lambdas can dismiss a dialog created after them.
        LinearLayout body = dialogColumn(); AlertDialog[] dialog = new AlertDialog[1];
        if (subtitle != null && !subtitle.isEmpty()) body.addView(text(subtitle, 15, 0xffb7cce2));
        dialog[0] = new AlertDialog.Builder(this).setTitle(title).setView(wrap(body))
                .setNegativeButton("Back", null).create();
        for (int i = 0; i < labels.size(); i++) {
            int index = i; body.addView(button(labels.get(i), "dialog-action:" + i, () -> {
                dialog[0].dismiss(); actions.get(index).run();
            }));
        }
        showDialog(dialog[0]);
    }

    private void confirmAction(String title, String message, String action, Runnable run) {
        showDialog(new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setNegativeButton("Keep / Back", null)
                .setPositiveButton(action, (dialog, which) -> run.run()).create());
    }

    private void notice(String title, String message) {
        showDialog(new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton("OK", null).create());
    }

    // Shown only while the activity is resumed; closed dialogs are pruned from the tracked set first.
    private void showComponentDialog(AlertDialog dialog) {
        if (destroyed || isFinishing() || !resumed) return;
        // Back-to-back dialogs keep the overlay from auto-hiding.
        main.removeCallbacks(hideOverlay); appDialogs.removeIf(open -> !open.isShowing());
        appDialogs.add(dialog); dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(panel(0xff12365e, 0xff38628d));
    }

    private void showDialog(Dialog dialog) {
        if (destroyed || isFinishing()) return;
        main.removeCallbacks(hideOverlay); appDialogs.add(dialog);
        // Replaces any dismiss listener set earlier; the overlay timer is re-armed after a dialog
        // closes on the player page.
        dialog.setOnDismissListener(closed -> {
            appDialogs.remove(dialog);
            if (navigation.current().page == NavigationState.Page.PLAYER)
                main.post(this::armOverlayTimer);
        });
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(panel(0xff12365e, 0xff38628d));
    }

    private LinearLayout dialogColumn() {
        LinearLayout body = column(); body.setPadding(dp(20), dp(10), dp(20), dp(12)); return body;
    }

    private ScrollView wrap(LinearLayout body) { ScrollView scroll = new ScrollView(this); scroll.addView(body); return scroll; }

    private Button button(String label, String tag, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextSize(15); button.setTypeface(null, Typeface.NORMAL); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setPadding(dp(12), dp(7), dp(12), dp(7)); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setMinWidth(dp(64)); button.setBackground(buttonBackground());
        // First matching state wins: focused or pressed buttons get dark text on the light panel,
        // all others light text.
        button.setTextColor(new ColorStateList(new int[][] {new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed}, new int[]{}}, new int[]{0xff071b35, 0xff071b35, 0xfff4f8ff}));
        button.setFocusable(true); button.setFocusableInTouchMode(true); button.setTag(tag);
        button.setOnFocusChangeListener(focusListener(tag)); button.setOnClickListener(v -> action.run());
        // A later button with the same tag replaces the earlier entry.
        focusViews.put(tag, button);
        // -2 is WRAP_CONTENT for both width and height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.bottomMargin = dp(4); params.rightMargin = dp(4); button.setLayoutParams(params);
        return button;
    }

    private View.OnFocusChangeListener focusListener(String tag) {
        // The root-view check keeps focus inside dialogs from overwriting the page's saved
        // focusKey.
        return (v, focused) -> { if (focused && navigation != null && v.getRootView() == root.getRootView()) navigation.current().focusKey = tag; };
    }

    private StateListDrawable buttonBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, panel(0xff8dd8ff, 0xff8dd8ff));
        drawable.addState(new int[]{android.R.attr.state_pressed}, panel(0xff8dd8ff, 0xff8dd8ff));
        // The empty state matches everything, so it must be added after the focused and pressed
        // states.
        drawable.addState(new int[]{}, panel(0xff12365e, 0xff38628d)); return drawable;
    }

    private GradientDrawable panel(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(7)); drawable.setStroke(dp(1), stroke); return drawable;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setPadding(dp(2), dp(3), dp(2), dp(5));
        view.setGravity(Gravity.CENTER_VERTICAL); return view;
    }

    private EditText edit(String hint, String value, int type) {
        EditText field = new EditText(this); field.setSingleLine(true); field.setTextColor(0xfff4f8ff);
        field.setHintTextColor(0xffb7cce2); field.setHint(hint); field.setText(value); field.setInputType(type);
        field.setPadding(dp(20), dp(12), dp(20), dp(12)); field.setSelectAllOnFocus(true); return field;
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    private LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }

    private LinearLayout.LayoutParams lp(int width, int height) {
        // Negative values are passed through as MATCH_PARENT (-1) or WRAP_CONTENT (-2); positive
        // values are dp.
        int widthPx = width < 0 ? width : dp(width), heightPx = height < 0 ? height : dp(height);
        return new LinearLayout.LayoutParams(widthPx, heightPx);
    }
    /**
     * Rounds to the nearest pixel, e.g. 7 dp at density 1.5 is 10.5 + 0.5 = 11 px.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private void detach(View view) { if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); }
    private void toast(String message) { if (!destroyed) Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void openWeb(String url) {
        // Without an app to open the link, the URL is shown so it can be typed on another device.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) { notice("Open on another device", url); }
    }

    /**
     * Only short messages without a URL, token or password text reach the user; a null message
     * gives the fallback.
     */
    private static String customerError(Exception failure, String fallback) {
        String message = failure.getMessage();
        if (message != null && message.length() <= 500 && !message.contains("://") &&
                !message.contains("token=") && !message.contains("password")) return message;
        return fallback;
    }

    /**
     * Every whitespace-separated token must appear in the lower-cased value; a blank query matches
     * everything.
     */
    private static boolean tokensMatch(String query, String value) {
        String folded = value.toLowerCase(Locale.ROOT);
        for (String token : query.trim().split("\\s+"))
            if (!folded.contains(token)) return false;
        return true;
    }
    /**
     * Formats in the device's default time zone, matching dayStart.
     */
    private static String day(long millis) { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis)); }

    private static long dayStart(String value) {
        // Strict parsing rejects values such as a month of 13; any unparsable value falls back to
        // today's midnight.
        try { SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", Locale.US); parser.setLenient(false); return parser.parse(value).getTime(); }
        catch (Exception ignored) { Calendar calendar = Calendar.getInstance(); calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0); return calendar.getTimeInMillis(); }
    }
    private static long nextDayStart(String value) {
        // Calendar.add keeps local midnight on days that are not 24 hours long.
        Calendar calendar = Calendar.getInstance(); calendar.setTimeInMillis(dayStart(value)); calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }
    private static String displayDay(String value) { return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(new Date(dayStart(value))); }
    private static String time(long millis) { return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(millis)); }
    private static String fullTime(long millis) { return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date(millis)); }
    private static String duration(long millis) {
        // Negative input gives 0:00; 3725000 ms gives 1:02:05 and 65000 ms gives 1:05.
        long seconds = Math.max(0, millis / 1000), hours = seconds / 3600, minutes = (seconds % 3600) / 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    private static String pageTitle(NavigationState.Page page) {
        switch (page) {
            case FAVORITES: return "Favorites";
            case RECENTS: return "Recently watched";
            case LIVE: return "Live TV";
            case GUIDE: return "TV guide";
            case SPORTS: return "Sports · MLB / NFL / NBA";
            case MOVIES: return "Movies";
            case SERIES: return "Series";
            case SEARCH: return "Find something to watch";
            case RECORDINGS: return "Recordings";
            case SETTINGS: return "Settings and help";
            default: return "Curry TV";
        }
    }
}
