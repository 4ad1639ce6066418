/*
 * Drives an Android TV client from one activity. It builds every screen in code inside a single
 * root FrameLayout, loads its repositories on a three-thread pool, and posts results back to the
 * main Handler, where nearly all state is read and written. Live TV, guide, sports, search and
 * on-demand pages stay closed until an activation check sets active and arms an elapsed-time
 * deadline; recordings and settings stay usable in localOnly mode. NavigationState holds the page
 * stack, and render() tears down and rebuilds the current page, moving the reused player,
 * discovery and library views between layouts. Counters such as playbackRequest, detailRequest and
 * sportsRequest are bumped on navigation or profile changes so late background results are
 * dropped.
 */
package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrotra.currytv.auth.ActivationClient;
import com.belrotra.currytv.auth.ActivationStartup;
import com.belrotra.currytv.data.CatalogRepository;
import com.belrotra.currytv.data.GuideSearchRepository;
import com.belrotra.currytv.data.SportsRepository;
import com.belrotra.currytv.discovery.AiringDiscoveryProvider;
import com.belrotra.currytv.discovery.ChannelDiscoveryProvider;
import com.belrotra.currytv.discovery.DiscoveryAccess;
import com.belrotra.currytv.discovery.DiscoveryController;
import com.belrotra.currytv.discovery.DiscoveryKind;
import com.belrotra.currytv.discovery.DiscoveryProvider;
import com.belrotra.currytv.discovery.DiscoveryRequest;
import com.belrotra.currytv.discovery.DiscoveryResult;
import com.belrotra.currytv.discovery.DiscoveryTarget;
import com.belrotra.currytv.discovery.GameDiscoveryProvider;
import com.belrotra.currytv.features.ConnectionDiagnostics;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.ProfileUi;
import com.belrotra.currytv.features.SeriesJobService;
import com.belrotra.currytv.features.SeriesManager;
import com.belrotra.currytv.features.SeriesRule;
import com.belrotra.currytv.features.SeriesUi;
import com.belrotra.currytv.features.UiActionScope;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.Program;
import com.belrotra.currytv.model.SportsGame;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.playback.PlaybackFormat;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.recording.SpaceInfo;
import com.belrotra.currytv.recording.StoragePolicy;
import com.belrotra.currytv.ui.ActivationSetupCoordinator;
import com.belrotra.currytv.ui.ActivationSourceState;
import com.belrotra.currytv.ui.ActivationUiState;
import com.belrotra.currytv.ui.DiscoveryView;
import com.belrotra.currytv.ui.GuideClock;
import com.belrotra.currytv.ui.GuideProgramSlots;
import com.belrotra.currytv.ui.GuideWindowStart;
import com.belrotra.currytv.ui.MultiviewChannelPicker;
import com.belrotra.currytv.ui.MultiviewState;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.ui.PlayerOverlayPolicy;
import com.belrotra.currytv.ui.PlayerRecents;
import com.belrotra.currytv.ui.TvGuideTimeline;
import com.belrotra.currytv.updates.UpdateController;
import com.belrotra.currytv.vod.VodDiscoveryProvider;
import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodLibraryView;
import com.belrotra.currytv.vod.VodMetadata;
import com.belrotra.currytv.vod.VodPage;
import com.belrotra.currytv.vod.VodPlayback;
import com.belrotra.currytv.vod.VodProgressStore;
import com.belrotra.currytv.vod.VodRepository;
import com.belrotra.currytv.vod.VodSeries;
import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts every page of the app in one activity. Views are not inflated from layouts; each render()
 * call empties root and rebuilds the page for navigation.current(). Three main-thread loops run
 * beside that: the once-a-second ticker, the entitlement deadline and the overlay auto-hide timer.
 * All three are removed in onDestroy, and onStop removes the ticker and the overlay timer.
 */
public final class MainActivity extends Activity {
    /**
     * Holds one GuideSearchRepository per process, created lazily with the application context so
     * it is not tied to this activity instance and survives recreation. The method is
     * synchronized, so two threads asking at the same moment still share one instance;
     * initializeDiscovery is the only caller shown and refreshes its data on each catalog load.
     */
    private static final class ApplicationGuide {
        private static GuideSearchRepository instance;
        static synchronized GuideSearchRepository get(Context context) {
            if (instance == null) instance = new GuideSearchRepository(context.getApplicationContext());
            return instance;
        }
    }

    /**
     * ARGB colours for the whole UI. BG also tints the navigation bar in onCreate and is the text
     * colour of focused or pressed buttons, so changing it changes both the background and the
     * focused-button text.
     */
    private static final int BG = 0xFF071B35;
    private static final int PANEL = 0xFF12365E;
    private static final int LINE = 0xFF38628D;
    private static final int WHITE = 0xFFF4F8FF;
    private static final int MUTED = 0xFFB7CCE2;
    private static final int MINT = 0xFF8DD8FF;
    private static final int RED = 0xFFFFB3A7;
    /**
     * One minute in milliseconds. It is used for the guide marker tick, the sports refresh
     * throttle, the one-minute boundary between starting and scheduling a recording, and the
     * recording durations, where it also forces long arithmetic.
     */
    private static final long MINUTE = 60_000L;
    /**
     * Page size of the channel list in renderChannels and selectedOrFirst; the guide pages its
     * channels separately with GUIDE_PAGE_SIZE.
     */
    private static final int CHANNELS_PER_PAGE = 80;

    /**
     * Every background task returns to the UI through this Handler. The ticker,
     * entitlementDeadline and hideOverlay runnables are also posted here, so removeCallbacks on
     * this handler is how each of those loops is stopped.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by catalog loads, activation calls, recording queries, sports and on-demand requests.
     * With three threads, a long playlist download can delay other work. onDestroy calls
     * shutdownNow, which interrupts running tasks and drops queued ones.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Maps a string tag to the view last created with that tag. button() and several render
     * helpers fill it, render() and renderActivation() clear it, and focus restoration looks up
     * the saved focusKey here. A later view with the same tag replaces the earlier entry.
     */
    private final Map<String, View> focusViews = new HashMap<>();
    /**
     * Recording id to its list button, filled by renderRecordings. refreshRecordings uses it to
     * change label text in place when the recording list has not changed shape, instead of
     * rebuilding the page.
     */
    private final Map<String, TextView> recordingLabels = new HashMap<>();
    /**
     * Assigned on a worker thread in onCreate before ready becomes true; code that runs only after
     * ready may assume it is set.
     */
    private CatalogRepository catalog;
    private SportsRepository sports;
    private RecordingManager recorder;
    private PlaybackEngine engine;
    private ActivationClient activation;
    private SharedPreferences preferences;
    private FrameLayout root;
    private FrameLayout overlay;
    /**
     * Page stack and per-page UI state such as category, query, scroll positions, date and focus
     * key. onProfileDataChanged can replace the whole object, so callers read the field again
     * instead of caching it.
     */
    private NavigationState navigation;
    private TextView playTitle;
    private TextView playNow;
    private TextView previewDetail;
    private TextView recordingSpace;
    private TextView playbackStatus;
    private Button pauseButton;
    /**
     * Built once in initializeDiscovery, after which they are reused across renders.
     * renderDiscovery and renderVodLibrary detach their views from the old parent and attach them
     * to the new layout.
     */
    private DiscoveryController discoveryController;
    private DiscoveryView discoveryView;
    /**
     * The NavigationState.State that discoveryView was last restored into. saveDiscoveryJourney
     * writes back only while the current state is this same object, so a search journey is never
     * saved into another back-stack entry.
     */
    private NavigationState.State discoveryBoundState;
    private GuideSearchRepository guideSearch;
    private AiringDiscoveryProvider airingDiscovery;
    private VodRepository vodRepository;
    private VodProgressStore vodProgress;
    private VodLibraryView vodLibrary;
    /**
     * Last request the discovery view built. openDiscoveryResult checks it with discoveryCurrent
     * before acting, so a result shown under an older profile, playlist set or access state is
     * refused.
     */
    private DiscoveryRequest displayedDiscoveryRequest;
    /**
     * On-demand title currently in the player, or null. currentVodProfile and currentVodRevision
     * record the profile and discovery revision it was started under; vodCurrent compares against
     * them before resuming, retrying or moving to the next episode.
     */
    private VodItem currentVod;
    private long currentVodRevision;
    private String currentVodProfile = "";
    /**
     * Memo for discoveryRevision: scopeIdentity is the last identity string and scopeRevision
     * counts how often it changed. presentedScope starts at -1 so the first refreshDiscoveryScope
     * call always applies the current revision.
     */
    private String scopeIdentity = "";
    private long scopeRevision;
    private long presentedScope = -1L;
    private UpdateController updates;
    /**
     * elapsedRealtime of the last progress save; updatePlayerInfo saves again once more than 15
     * seconds have passed.
     */
    private long lastVodSave;
    private boolean vodFinished;
    /**
     * Single-flight guard for playVod: set when a title starts opening and cleared when
     * startVodPlayback runs, when opening fails, or on navigation and stop. A second playVod call
     * while it is set returns at once.
     */
    private boolean vodLoading;
    /**
     * Counts ticket refreshes for the current title. retryVodTicket allows one refresh; a fresh
     * playVod call with refreshTicket false resets it to 0.
     */
    private int vodTicketRetries;
    private SeriesManager series;
    /**
     * Generation counters. Each increment makes every in-flight task that captured an older value
     * discard its result. They are volatile because worker threads read them between blocking
     * calls.
     */
    private volatile long detailRequest;
    private volatile int playbackRequest;
    private final ActivationUiState activationUi = new ActivationUiState();
    private final PlayerOverlayPolicy overlayPolicy = new PlayerOverlayPolicy();
    /**
     * Tracks which of the four panes are open, which one is focused, expanded or audible, and the
     * mute and audio-lock flags.
     */
    private final MultiviewState multiState = new MultiviewState();
    /**
     * Indexed by pane 0 to 3. Pane 0 is served by engine and currentChannel, as paneEngine and
     * paneChannel show, so index 0 of extraPlayers and extraChannels is never read through them.
     */
    private final PlaybackEngine[] extraPlayers = new PlaybackEngine[4];
    private final Channel[] extraChannels = new Channel[4];
    /**
     * Per-pane channel shown before the last change; exitMultiview carries the focused pane's
     * entry over as previousChannel.
     */
    private final Channel[] panePrevious = new Channel[4];
    /**
     * Per-pane status text shown under each multiview pane; index 0 also mirrors playerMessage.
     */
    private final String[] paneMessages = {"", "", "", ""};
    /**
     * Set in onStop from each pane's desiredPlayback before they are paused, so
     * resumeVerifiedPlayback restarts only the panes that were playing.
     */
    private final boolean[] backgroundWanted = new boolean[4];
    /**
     * Views of the current multiview render. render() nulls them before rebuilding, and addPane
     * refills the open panes.
     */
    private final FrameLayout[] paneFrames = new FrameLayout[4];
    private final TextView[] paneLabels = new TextView[4];
    /**
     * Profile id and store revision last handled by onProfileDataChanged. The ticker compares the
     * revision with profiles.revision() to catch changes that arrived without a callback.
     */
    private String observedProfileId = "";
    private long observedProfileRevision = -1L;
    /**
     * Profile ids seen at the last profile update. Any id missing from a later listing is handed
     * to series.adoptRemovedProfile on a worker.
     */
    private final Set<String> knownProfileIds = new HashSet<>();
    private ActivationSetupCoordinator activationSetup;
    private ActivationSourceState activationSources;
    private ProfileStore profiles;
    /**
     * Last known usable recording space in bytes, written on startup and after each recording
     * refresh.
     */
    private final AtomicLong liveBufferBudget = new AtomicLong();
    /**
     * Dialogs opened through showDialog or showComponentDialog. While any is showing,
     * refreshGuideClock skips its re-render, the update prompt is held back, and dismissAppDialogs
     * closes them all on navigation or profile changes.
     */
    private final Set<Dialog> appDialogs = new HashSet<>();
    private ProfileUi profileUi;
    private boolean activationSetupExplicit;
    /**
     * True only on a fresh launch without saved state. Any explicit watch, navigation or playlist
     * choice clears it, so attemptStartupRestore never replaces something the viewer already
     * chose.
     */
    private boolean startupResumePending = true;
    /**
     * Status line shown under the player and preview; pane 0 status updates overwrite it.
     */
    private String playerMessage = "Choose a channel to watch";
    /**
     * Picture-size choice 0 to 2, the index into chooseScale's three options, applied to every
     * pane engine.
     */
    private int scaleMode;
    private List<Recording> recordings = Collections.emptyList();
    private List<SportsGame> games = Collections.emptyList();
    private SpaceInfo space;
    /**
     * currentChannel is what pane 0 plays live; selectedChannel is the row last focused in lists
     * and the guide; previousChannel backs the Previous channel button.
     */
    private Channel currentChannel;
    private Channel selectedChannel;
    private Channel previousChannel;
    /**
     * Recording in pane 0, or null. While set, the recorder holds the file for playback, so every
     * path that clears it first calls recorder.releasePlayback.
     */
    private String currentRecordingId;
    private String currentRecordingTitle;
    /**
     * True while the activation or retry screen fills root. render() returns early while it is
     * set, and key dispatch and overlay updates ignore the player.
     */
    private boolean activationScreenVisible;
    /**
     * The code-entry dialog, kept so onStop and onDestroy can dismiss it and clear any digits
     * entered.
     */
    private Dialog activationCodeDialog;
    /**
     * Single-flight guard for checkEntitlement, cleared on the main thread when the check's result
     * is posted back.
     */
    private boolean entitlementBusy;
    /**
     * Written on the main thread but read from worker callbacks, hence volatile. ready turns true
     * only after onCreate's background setup posts back; active means verified live access;
     * resumed tracks onResume to onStop.
     */
    private volatile boolean destroyed;
    private volatile boolean ready;
    private volatile boolean active;
    private volatile boolean resumed;
    private AlertDialog updateDialog;
    /**
     * Wall-clock times of the last metadata load and entitlement check; the ticker starts a new
     * one after 5 and 4 minutes respectively.
     */
    private long lastMetadataRefresh;
    private long lastEntitlementCheck;
    /**
     * elapsedRealtime at which verified live access ends. liveAccess compares against it, so
     * changing the TV's wall clock cannot extend access.
     */
    private volatile long entitlementUntilElapsed;
    /**
     * True when live access is missing but the recordings and settings pages stay in use; render()
     * draws pages when active or localOnly is true.
     */
    private volatile boolean localOnly;
    private volatile boolean savedActivationAvailable;
    /**
     * Set when a library call or denyActivation reports missing access; it blocks on-demand
     * sources until armEntitlementDeadline clears it after a verified check.
     */
    private volatile boolean libraryDenied;
    /**
     * Expiry from the activation client; renderSettings multiplies it by 1000 for display and
     * treats 0 as access without an end date.
     */
    private long accountExpiry;
    private boolean metadataLoading;
    /**
     * metadataRefreshPending queues one forced reload requested while a load was running;
     * guideMetadataRefreshPending asks the guide to re-render at the next clock refresh instead of
     * at once.
     */
    private boolean metadataRefreshPending;
    private boolean guideMetadataRefreshPending;
    /**
     * True while the player shows the multiview grid or one expanded pane of it.
     */
    private boolean multiView;
    /**
     * Request id and Future of the latest playlist guide load; a forced refresh cancels the
     * running Future and results of older ids are ignored.
     */
    private long playlistGuideRequest;
    private Future<?> playlistGuideTask;
    /**
     * Single-flight guard for refreshRecordings; a call made while one is running is dropped, not
     * queued.
     */
    private boolean recordRefreshBusy;
    /**
     * resumeOnPlayerReturn asks render() to resume pane 0 when a page with a playback surface
     * shows again; resumePlayback asks resumeVerifiedPlayback to restart panes after onStop paused
     * them.
     */
    private boolean resumeOnPlayerReturn;
    private boolean resumePlayback;
    /**
     * sportsRequest numbers each schedule load so only the newest result is applied.
     */
    private boolean sportsLoading;
    private int sportsRequest;
    /**
     * Favorite channel ids in insertion order, copied from the active profile by
     * syncProfilePreferences.
     */
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    /**
     * Recently watched channel ids in the profile's order; filteredChannels lists the Recently
     * watched page in this order.
     */
    private final List<Integer> recents = new ArrayList<>();
    private boolean overlayVisible = true;
    /**
     * Volume of the single-screen player before the grid opened; the audible pane and the restored
     * single screen get it back.
     */
    private float preMultiVolume = 1.0F;
    /**
     * sportsKey is the "league:date" key last loaded or shown; sportsError is the message shown
     * above that schedule.
     */
    private String sportsKey = "";
    private String sportsError = "";
    private String accountMessage = "";
    // Snapshot of id/status/protection/danger per recording, used to skip needless re-renders.
    private String librarySignature = "";
    /**
     * sportsResults caches each loaded schedule by "league:date"; sportsAttempts records when a
     * load for that key last started, which sportsDue uses to allow one automatic load per minute.
     */
    private final Map<String, List<SportsGame>> sportsResults = new HashMap<>();
    private final Map<String, Long> sportsAttempts = new HashMap<>();

    /**
     * Fires when the verified access window runs out. The clock and active flag are rechecked
     * because the callback may run after a new check has already set a later deadline.
     */
    private final Runnable entitlementDeadline = () -> {
        if (active && SystemClock.elapsedRealtime() >= entitlementUntilElapsed) {
            denyActivation("Help access must be verified again. Check the connection and retry. Saved recordings remain available.");
        }
    };

    /**
     * Auto-hide for the player controls. It acts only on the player page; when the overlay policy
     * forbids hiding, it re-evaluates playback, which may arm the timer again or keep the overlay
     * up.
     */
    private final Runnable hideOverlay = () -> {
        NavigationState navigation = this.navigation;
        if (navigation != null && navigation.current().page == NavigationState.Page.PLAYER) {
            if (mayAutoHideOverlay()) setOverlay(false);
            else updateOverlayForPlayback();
        }
    };

    // Once-a-second upkeep while the activity is resumed and usable.
    private final Runnable ticker = new Runnable() {
        // Runs only while the activity is resumed, set up and usable. When any of those fails, it
        // does not post itself again, so the loop ends; every restart site removes pending ticks
        // first so two loops never run side by side.
        @Override public void run() {
            if (resumed && !destroyed && ready && (active || localOnly)) {
                // Keeps recording statuses and sizes current on the two pages that show them;
                // refreshRecordings(false) only relabels buttons when the list is unchanged.
                if (navigation.current().page == NavigationState.Page.RECORDINGS
                        || navigation.current().page == NavigationState.Page.SETTINGS) {
                    refreshRecordings(false);
                }
                // Updates the now/next guide text and position once a second, and through
                // updatePlayerInfo the periodic on-demand progress save.
                if (navigation.current().page == NavigationState.Page.PLAYER) updatePlayerInfo();
                // Catches profile store changes whose callback did not reach this activity, such
                // as edits made while the activity was not resumed.
                if (profiles != null && observedProfileRevision != profiles.revision()) {
                    onProfileDataChanged();
                }
                long now = System.currentTimeMillis();
                refreshGuideClock(now);
                // The metadata and entitlement checks run only with live access; in localOnly mode
                // only the local refreshes above happen.
                if (active && now - lastMetadataRefresh >= 5 * MINUTE) refreshMetadata(false);
                if (active && navigation.current().page == NavigationState.Page.SPORTS
                        && !sportsLoading && sportsDue()) {
                    loadSports(false);
                }
                if (active && now - lastEntitlementCheck >= 4 * MINUTE) checkEntitlement();
                main.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Restores navigation, applies saved preferences and shows a loading screen, then builds every
     * repository on a worker before the main thread marks the activity ready and picks the first
     * screen from the activation outcome.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(BG);
        navigation = NavigationState.restore(
                state == null ? null : state.getBundle("navigation"), day(System.currentTimeMillis()));
        // The player page is never restored, since nothing is playing after recreation; the entry
        // below it is shown, or Live when the stack has nothing else.
        if (navigation.current().page == NavigationState.Page.PLAYER && !navigation.back())
            navigation.show(NavigationState.Page.LIVE);
        // A recreated activity does not auto-play the last channel; only a fresh launch leaves
        // startupResumePending set.
        if (state != null) startupResumePending = false;
        preferences = getSharedPreferences("curry_tv_ui", MODE_PRIVATE);
        readUserPreferences();
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        setContentView(root);
        showLoading("Curry TV", "Connecting to your Help activation\u2026");

        // Setup runs off the main thread because repositories read disk and the activation client
        // may check its saved state. These fields are read on the main thread only after ready is
        // set in the posted block.
        workers.execute(() -> {
            try {
                catalog = new CatalogRepository(getApplicationContext());
                sports = new SportsRepository(getApplicationContext(), catalog);
                recorder = new RecordingManager(getApplicationContext());
                activation = new ActivationClient(getApplicationContext());
                activationSources = new ActivationSourceState(preferences,
                        activation.hasSavedActivation());
                activationSetup = new ActivationSetupCoordinator(activationUi,
                        activationSources);
                profiles = new ProfileStore(getApplicationContext(), this::onProfileDataChanged);
                series = new SeriesManager(getApplicationContext());
                // Collects the ids of existing profiles so the series manager can reconcile its
                // rules against them before anything else uses it.
                Set<String> profileIds = new HashSet<>();
                for (ProfileStore.Profile profile : profiles.listProfiles()) {
                    profileIds.add(profile.id);
                }
                series.reconcileProfiles(profileIds);
                try {
                    // Space lookup is best effort; a failure leaves the live buffer budget at 0
                    // instead of failing startup.
                    liveBufferBudget.set(recorder.space(0L).usableBytes);
                } catch (Exception ignored) {}
                SeriesJobService.install(getApplicationContext());
                // The playlist downloader is a lambda into the activation client, so each catalog
                // load fetches lists with the current activation.
                catalog.configurePlaylists(selectedPlaylists(),
                        playlist -> activation.downloadPlaylist(playlist));
                boolean cachedActivation = activation.isCachedActive();
                // Restores activation from cached state through a small adapter; the outcome
                // chooses between going straight in, offering a retry and showing activation.
                ActivationStartup.Outcome startup = ActivationStartup.restore(new ActivationStartup.Session() {
                    @Override public long remainingMs() { return activation.cachedActiveRemainingMs(); }
                    @Override public boolean hasSavedActivation() { return activation.hasSavedActivation(); }
                    @Override public void checkSavedActivation() { activation.check(); }
                });
                savedActivationAvailable = activation.hasSavedActivation();
                accountExpiry = activation.getExpiresAt();
                long remaining = activation.cachedActiveRemainingMs();
                // Back on the main thread. The destroyed check drops setup when the activity was
                // closed while workers ran.
                main.post(() -> {
                    if (destroyed) return;
                    // Set before any render call, since render() and refreshMetadata do nothing
                    // until ready is true.
                    ready = true;
                    profileUi = new ProfileUi(this, profiles,
                            () -> catalog.cached().channels);
                    observedProfileId = profiles.activeId();
                    observedProfileRevision = profiles.revision();
                    for (ProfileStore.Profile profile : profiles.listProfiles())
                        knownProfileIds.add(profile.id);
                    syncProfilePreferences();
                    createPlayer();
                    initializeDiscovery();
                    initializeUpdates();
                    // A cached active activation goes straight to the pages unless the playlist
                    // source still needs a choice for fresh setup; the deadline is armed from the
                    // cached remaining time.
                    if (startup == ActivationStartup.Outcome.ACTIVE
                            && !activationSources.requiresChoiceForFreshSetup()) {
                        active = true;
                        lastEntitlementCheck = System.currentTimeMillis();
                        armEntitlementDeadline(remaining);
                        render();
                        refreshMetadata(false);
                        // When the active state came from cache, a live check runs as well so the
                        // deadline is confirmed against the service.
                        if (cachedActivation) checkEntitlement();
                    } else if (startup == ActivationStartup.Outcome.RETRY
                            && !activationSources.requiresChoiceForFreshSetup()) {
                        // A saved activation that could not be confirmed shows the retry screen
                        // instead of the full activation form.
                        showSavedAccessRetry();
                    } else {
                        showActivation("Choose P or PX, then use saved Help access or enter a six-digit Help code.");
                        // When the source choice already permits it, the saved companion access is
                        // tried once at once without a button press.
                        if (activationSetup.canUseHelp(false)) attemptActivation(true, null);
                    }
                    // Restarts the ticker now that ready is true; if onResume already ran, its
                    // tick stopped because ready was false.
                    main.removeCallbacks(ticker);
                    if (resumed) main.post(ticker);
                });
            } catch (Exception error) {
                // Any exception during setup shows the startup failure screen, unless the activity
                // is already gone.
                main.post(() -> {
                    if (!destroyed) showStartupFailure();
                });
            }
        });
    }

    /**
     * Wires the search and library layer once after startup. Every Access callback reads live
     * activity state on each call, so providers see profile, playlist and entitlement changes
     * without being rebuilt. Providers are added in a fixed order: channels, airings, games, then
     * movies and series.
     */
    private void initializeDiscovery() {
        guideSearch = ApplicationGuide.get(getApplicationContext());
        guideSearch.update(catalog.cached());
        vodProgress = new VodProgressStore(getApplicationContext());
        // The repository gets a request function that routes through libraryRequest, so a denied
        // library call also locks the UI.
        vodRepository = new VodRepository(getApplicationContext(),
                this::libraryRequest, new VodRepository.Access() {
            @Override public String profileId() { return profiles.activeId(); }
            @Override public long revision() { return discoveryRevision(); }
            @Override public Set<String> allowedCategories(String profile,
                                                           String source) {
                return MainActivity.this.profiles.allowedVodCategories(profile);
            }
            @Override public boolean sourceEnabled(String playlist) {
                return MainActivity.this.vodSourceEnabled(playlist);
            }
        });
        // Channels are visible to discovery only with live access and when the profile may see
        // their programs; labels use the profile's renamed channel names.
        DiscoveryAccess access = new DiscoveryAccess() {
            @Override public String profileId() { return profiles.activeId(); }
            @Override public long revision() { return discoveryRevision(); }
            @Override public boolean canSee(Channel channel) {
                return liveAccess() && canSeePrograms(channel);
            }
            @Override public String label(Channel channel) {
                return channelDisplayName(channel);
            }
        };
        List<DiscoveryProvider> providers = new ArrayList<>();
        providers.add(new ChannelDiscoveryProvider(catalog, access));
        providers.add(airingDiscovery = new AiringDiscoveryProvider(guideSearch, access));
        providers.add(new GameDiscoveryProvider(sports, catalog, access));
        providers.add(vodSearchProvider(DiscoveryKind.MOVIE));
        providers.add(vodSearchProvider(DiscoveryKind.SERIES));
        // Provider results are delivered through main.post, so DiscoveryView is only touched on
        // the main thread.
        discoveryController = new DiscoveryController(providers, work -> main.post(work));
        discoveryView = new DiscoveryView(this, discoveryController,
                new DiscoveryView.Host() {
            // Every request is stamped with the active profile, the selected sources and the
            // current discovery revision, and is remembered for openDiscoveryResult to check
            // later.
            @Override public DiscoveryRequest request(String query, DiscoveryKind kind,
                                                      String category, String region) {
                displayedDiscoveryRequest = new DiscoveryRequest(query, "",
                        profiles.activeId(), category, region, kind,
                        discoverySources(), discoveryRevision());
                return displayedDiscoveryRequest;
            }
            @Override public void open(DiscoveryResult result) {
                openDiscoveryResult(result);
            }
            @Override public void onModalChanged() {
                if (updates != null) updates.onSurfaceChanged();
            }
        });
        // The library view shows its dialogs through showComponentDialog, which refuses unless the
        // activity is resumed, and counts as current only on the Movies or Series page with no
        // activation screen in front.
        vodLibrary = new VodLibraryView(this, vodRepository, vodProgress,
                new VodLibraryView.Host() {
            @Override public void showDialog(AlertDialog dialog) {
                showComponentDialog(dialog);
            }
            @Override public void play(VodItem item, long startMs) {
                playVod(item, startMs, false);
            }
            @Override public void showSearch(String query, String kind) {
                showSharedSearch("series".equals(kind)
                        ? DiscoveryKind.SERIES : DiscoveryKind.MOVIE);
            }
            @Override public boolean isCurrent() {
                return resumed && !destroyed && !activationScreenVisible
                        && (navigation.current().page == NavigationState.Page.MOVIES
                        || navigation.current().page == NavigationState.Page.SERIES);
            }
        });
    }

    /**
     * Forwards on-demand requests to the activation client. A SecurityException marks the library
     * denied and posts denyActivation; the rethrown exception carries a generic message instead of
     * the original one.
     */
    private JSONObject libraryRequest(JSONObject request)
            throws IOException {
        try {
            return activation.library(request);
        } catch (SecurityException expired) {
            libraryDenied = true;
            main.post(() -> {
                if (!destroyed) {
                    denyActivation("Library access needs verification. Open Settings to verify Help access and retry.");
                }
            });
            throw new SecurityException("Library access needs verification.");
        }
    }

    /**
     * A playlist serves on-demand content only with live access, without a library denial, and
     * while that playlist is selected in preferences.
     */
    private boolean vodSourceEnabled(String playlist) {
        return liveAccess() && !libraryDenied && selectedPlaylists().contains(playlist);
    }

    /**
     * Discovery sources: the built-in "curry" key first, then the selected playlists in their
     * preference order.
     */
    private Set<String> discoverySources() {
        Set<String> sources = new LinkedHashSet<>();
        sources.add("curry");
        sources.addAll(selectedPlaylists());
        return sources;
    }

    /**
     * Turns everything that changes search visibility into one string and bumps the revision when
     * that string changes. For example, profile a at store revision 3 with only p selected and
     * access true gives "a:3:[p]:true:false"; enabling px changes the string, so the next call
     * returns the revision plus one. It is synchronized because worker threads call it through the
     * Access callbacks.
     */
    private synchronized long discoveryRevision() {
        String identity = (profiles == null ? "" : profiles.activeId() + ":"
                + profiles.revision()) + ":" + selectedPlaylists() + ":"
                + liveAccess() + ":" + libraryDenied;
        if (!identity.equals(scopeIdentity)) {
            scopeIdentity = identity;
            scopeRevision++;
        }
        return scopeRevision;
    }

    /**
     * Applies a new discovery revision to the UI once. It cancels pending detail and playback
     * work, keeps a playing title only if the same profile may still see it, and lets the search
     * and library views drop stale results.
     */
    private void refreshDiscoveryScope() {
        if (discoveryView == null) return;
        long revision = discoveryRevision();
        if (revision == presentedScope) return;
        presentedScope = revision;
        // Bumping both counters voids any detail dialog or playback start still on its way from a
        // worker.
        detailRequest++;
        playbackRequest++;
        vodLoading = false;
        if (currentVod != null) {
            if (currentVodProfile.equals(profiles.activeId())
                    && vodRepository.allowed(currentVod)) {
                // The title stays playable, so it is re-stamped with the new revision; without
                // this, vodCurrent would treat it as stale and later retries or next-episode
                // requests would refuse.
                currentVodRevision = revision;
            } else {
                // The title is no longer allowed; it is stopped and the player page is left,
                // falling back to Movies when there is no page to go back to.
                stopVod();
                if (navigation.current().page == NavigationState.Page.PLAYER
                        && !navigation.back()) {
                    navigation.show(NavigationState.Page.MOVIES);
                }
            }
        }
        discoveryView.refreshScope();
        if (vodLibrary != null) vodLibrary.profileChanged();
    }

    /**
     * Stores the search view's state in the current navigation entry so Back or recreation brings
     * the same query and results back.
     */
    private void saveDiscoveryJourney() {
        if (discoveryView == null || navigation.current().page
                != NavigationState.Page.SEARCH
                || discoveryBoundState != navigation.current()) return;
        navigation.current().discovery = discoveryView.save();
    }

    /**
     * Restores the view only the first time a navigation entry is shown; later renders of the same
     * entry keep its live state. The shared view is detached from any old parent before being
     * added here.
     */
    private void renderDiscovery(LinearLayout content) {
        if (discoveryBoundState != navigation.current()) {
            discoveryView.restore(navigation.current().discovery);
            discoveryBoundState = navigation.current();
        }
        detach(discoveryView.view());
        content.addView(discoveryView.view(),
                new LinearLayout.LayoutParams(-1, 0, 1));
        discoveryView.attach();
    }

    /**
     * navigate may refuse and show activation instead, so the filter is applied only when the
     * search page really opened.
     */
    private void showSharedSearch(DiscoveryKind kind) {
        navigate(NavigationState.Page.SEARCH);
        if (navigation.current().page == NavigationState.Page.SEARCH) {
            discoveryView.setFilter(kind);
            saveDiscoveryJourney();
        }
    }

    /**
     * Library search provider for one kind; its Access checks that the request is still current
     * and that the playlist is still enabled.
     */
    private DiscoveryProvider vodSearchProvider(DiscoveryKind kind) {
        return new VodDiscoveryProvider(vodRepository, kind,
                new VodDiscoveryProvider.Access() {
            @Override public boolean current(DiscoveryRequest request) {
                return discoveryCurrent(request);
            }
            @Override public boolean sourceEnabled(String playlist) {
                return vodSourceEnabled(playlist);
            }
        });
    }

    /**
     * A request is current while the activity lives, live access holds, and both the profile and
     * the discovery revision match the ones it was built with.
     */
    private boolean discoveryCurrent(DiscoveryRequest request) {
        return !destroyed && liveAccess() && request.profileId.equals(profiles.activeId())
                && request.profileRevision == discoveryRevision();
    }

    /**
     * Looks the channel up again by id so a stale result never plays an old object, and returns
     * null unless live access, an enabled source and the profile's channel and program permissions
     * all allow it.
     */
    private Channel resolveDiscoveryChannel(int id) {
        Channel channel = catalog.channel(id);
        return channel == null || !liveAccess()
                || !discoverySources().contains(channel.source)
                || !profiles.allowed(channel) || !canSeePrograms(channel)
                ? null : channel;
    }

    /**
     * Opens a search result by kind. Library kinds go to a detail screen, with a source chooser
     * when several sources offer the title; games offer each permitted broadcaster; other results
     * play the first live channel or open the first airing that still matches the guide.
     */
    private void openDiscoveryResult(DiscoveryResult result) {
        DiscoveryRequest request = displayedDiscoveryRequest;
        // A result from an older scope is refused and the view refreshed, since its sources or
        // permissions may no longer hold.
        if (request == null || !discoveryCurrent(request)) {
            refreshDiscoveryScope();
            toast("Search access changed. Choose a current result.");
            return;
        }
        saveDiscoveryJourney();
        if (result.kind == DiscoveryKind.MOVIE || result.kind == DiscoveryKind.SERIES) {
            DiscoveryRequest libraryRequest = displayedDiscoveryRequest;
            List<DiscoveryTarget> library = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Keeps only targets of the result's own kind from enabled sources, deduplicated by
            // "source:providerId"; two entries for the same provider id in one source become one
            // choice.
            for (DiscoveryTarget target : result.availability) {
                if (target.kind == result.kind && vodSourceEnabled(target.source)
                        && seen.add(target.source + ":" + target.providerId)) {
                    library.add(target);
                }
            }
            if (library.isEmpty()) {
                toast("This library source is no longer available.");
            } else if (library.size() == 1) {
                openVodAvailability(library.get(0), result.stableId, libraryRequest);
            } else {
                List<String> labels = new ArrayList<>();
                List<Runnable> actions = new ArrayList<>();
                for (DiscoveryTarget target : library) {
                    labels.add(target.source.toUpperCase(Locale.US));
                    // Each choice passes the request captured above, so openVodAvailability can
                    // still refuse if the scope changed while the chooser was open.
                    actions.add(() -> openVodAvailability(target, result.stableId, libraryRequest));
                }
                choose(result.title, "Choose a library source.", labels, actions);
            }
            return;
        }
        if (result.kind == DiscoveryKind.GAME) {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            for (DiscoveryTarget target : result.availability) {
                if (target.kind != DiscoveryKind.CHANNEL) continue;
                Channel channel = resolveDiscoveryChannel(target.channelId);
                if (channel == null) continue;
                labels.add(channelDisplayName(channel));
                // The channel is resolved again when the choice is picked, since access or the
                // catalog may have changed while the dialog was open.
                actions.add(() -> {
                    Channel fresh = resolveDiscoveryChannel(target.channelId);
                    if (fresh != null) watch(fresh);
                    else toast("This channel is no longer available.");
                });
            }
            if (labels.isEmpty()) toast("No permitted broadcaster candidate is available.");
            else choose(result.title, "Broadcaster candidates; event coverage may vary.",
                    labels, actions);
            return;
        }
        // Opens the first target whose channel still resolves: a live channel directly,
        // an airing only while it matches a program that has not ended yet.
        for (DiscoveryTarget target : result.availability) {
            Channel channel = resolveDiscoveryChannel(target.channelId);
            if (channel == null) continue;
            if (target.kind == DiscoveryKind.CHANNEL) {
                watch(channel);
                return;
            }
            if (target.kind == DiscoveryKind.AIRING) {
                for (Program candidate : catalog.programsFor(channel.id)) {
                    // An airing matches a guide program only on exact start, end and episode id,
                    // and only while it has not ended; the time is read again for each candidate.
                    long now = System.currentTimeMillis();
                    if (candidate.startMs == target.startMs && candidate.endMs == target.endMs
                            && candidate.episodeId.equals(target.episodeId) && candidate.endMs > now) {
                        programDetails(channel, candidate);
                        return;
                    }
                }
            }
        }
        toast("This airing or channel is no longer available. Refresh your search.");
    }

    /**
     * Last gate before a library detail loads; "vod" and "series" are the type strings the
     * repository expects for movies and series.
     */
    private void openVodAvailability(DiscoveryTarget target, String stableId, DiscoveryRequest request) {
        if (!discoveryCurrent(request) || !vodSourceEnabled(target.source)) {
            refreshDiscoveryScope();
            toast("This library source is no longer available. Choose a current result.");
            return;
        }
        openVodDetail(target.source, target.kind == DiscoveryKind.MOVIE ? "vod" : "series",
                target.providerId, null, stableId);
    }

    /**
     * Shows the on-demand library for the Movies or Series page. An unselected remembered source
     * falls back to the first selected playlist, or "p" when none is selected, and a source picker
     * appears only when two or more playlists are selected.
     */
    private void renderVodLibrary(LinearLayout root) {
        Set<String> sources = selectedPlaylists();
        String source = navigation.current().librarySource;
        if (!sources.contains(source)) source = sources.isEmpty() ? "p" : sources.iterator().next();
        navigation.current().librarySource = source;
        if (sources.size() > 1) {
            LinearLayout picker = row();
            for (String candidate : sources) {
                String opening = candidate.equals(source) ? "› " : "";
                picker.addView(button(opening + candidate.toUpperCase(Locale.US),
                        "vod-source:" + candidate, () -> {
                            navigation.current().librarySource = candidate;
                            render();
                        }));
            }
            root.addView(picker);
        }
        // The library view is shared across renders, so it is detached from its old parent before
        // being added here.
        detach(vodLibrary.view());
        root.addView(vodLibrary.view(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        vodLibrary.show(source, navigation.current().page == NavigationState.Page.MOVIES
                ? "vod" : "series");
    }

    /**
     * An on-demand item may still be acted on only for the same profile and discovery revision,
     * and while the repository still allows it.
     */
    private boolean vodCurrent(VodItem item, String profile, long revision) {
        return item != null && !destroyed && profile.equals(profiles.activeId())
                && revision == discoveryRevision() && vodRepository.allowed(item);
    }

    /**
     * A detail result is shown only for the newest detail request, while the activity is resumed,
     * and while the repository still accepts that source, profile and revision.
     */
    private boolean detailCurrent(long generation, String source, String profile, long revision) {
        return resumed && !destroyed && generation == detailRequest
                && vodRepository.current(source, profile, revision);
    }

    /**
     * Loads title details on a worker. Series fetch page 1 of the default season; movies and
     * episodes also read the saved resume position. Each step is checked against the captured
     * generation, so opening another title or navigating away discards this one.
     */
    private void openVodDetail(String source, String type, String id, String seriesId, String stableId) {
        long generation = ++detailRequest;
        long revision = discoveryRevision();
        String profile = profiles.activeId();
        toast("Loading title details…");
        workers.execute(() -> {
            try {
                if (!detailCurrent(generation, source, profile, revision)) return;
                if ("series".equals(type)) {
                    VodSeries data = vodRepository.series(source, id, null, 1);
                    main.post(() -> {
                        // The stable id check drops a series whose details changed identity
                        // between the search result and the fetch.
                        if (detailCurrent(generation, source, profile, revision)
                                && data.item.stableId().equals(stableId)) showVodSeries(data);
                    });
                } else {
                    VodItem item = vodRepository.detail(source, type, id, seriesId);
                    long resumeMs = vodProgress.position(profile, item);
                    // The detail and resume position are handed to the main thread as a task
                    // object carrying the same generation, profile and revision for its own
                    // currency check.
                    main.post(new ShowVodDetailTask(this, generation, source,
                            profile, revision, item, stableId, resumeMs));
                }
            } catch (Exception exception) {
                main.post(() -> {
                    if (detailCurrent(generation, source, profile, revision))
                        notice("Title unavailable",
                                "Check your connection and activation, then select the title again.");
                });
            }
        });
    }

    /**
     * Shows the play dialog only when the detail request is still the newest and the fetched item
     * is the title that was chosen.
     */
    void showVodDetailIfCurrent(long generation, String source,
            String profile, long revision, VodItem item, String stableId, long resumeMs) {
        if (detailCurrent(generation, source, profile, revision)
                && item.stableId().equals(stableId)) showVodPlayable(item, resumeMs);
    }

    /**
     * Offers Resume when a saved position above 0 exists, and always Play from beginning; each
     * button checks again that the item is still current when pressed.
     */
    private void showVodPlayable(VodItem item, long resumeMs) {
        String profile = profiles.activeId();
        long revision = discoveryRevision();
        if (!vodCurrent(item, profile, revision)) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (resumeMs > 0L) {
            labels.add("Resume · " + duration(resumeMs));
            actions.add(() -> { if (vodCurrent(item, profile, revision)) playVod(item, resumeMs, false); });
        }
        labels.add("Play from beginning");
        actions.add(() -> { if (vodCurrent(item, profile, revision)) playVod(item, 0L, false); });
        choose(item.title, VodMetadata.details(item), labels, actions);
    }

    /**
     * Lists the loaded page of episodes, then Previous and Next page entries, then every other
     * season; each choice checks currency again when pressed.
     */
    private void showVodSeries(VodSeries data) {
        String profile = profiles.activeId();
        long revision = discoveryRevision();
        if (!vodCurrent(data.item, profile, revision)) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (VodItem episode : data.episodes) {
            labels.add("S" + episode.season + " E" + episode.episode + " · " + episode.title);
            actions.add(() -> {
                if (vodCurrent(episode, profile, revision))
                    openVodDetail(episode.source, episode.type, episode.id, episode.seriesId,
                            episode.stableId());
            });
        }
        if (data.page > 1) {
            labels.add("Previous episode page");
            actions.add(() -> loadVodSeries(data.item, data.selectedSeason, data.page - 1));
        }
        if (data.hasMore) {
            labels.add("Next episode page");
            actions.add(() -> loadVodSeries(data.item, data.selectedSeason, data.page + 1));
        }
        for (VodSeries.Season seasonItem : data.seasons) {
            // Seasons other than the selected one are offered; when no season is selected, all
            // are.
            if (data.selectedSeason == null || seasonItem.number != data.selectedSeason) {
                labels.add("Open " + seasonItem.name);
                actions.add(() -> loadVodSeries(data.item, seasonItem.number, 1));
            }
        }
        String summary = "Choose an episode · "
                + (data.selectedSeason == null ? "No episodes available"
                : "Season " + data.selectedSeason + " · Page " + data.page);
        choose(data.item.title, summary, labels, actions);
    }

    /**
     * Fetches one page of a season on a worker under a new detail generation; a newer request or
     * scope change drops the result.
     */
    private void loadVodSeries(VodItem series, Integer season, int page) {
        long generation = ++detailRequest;
        long revision = discoveryRevision();
        String profile = profiles.activeId();
        if (!vodCurrent(series, profile, revision)) return;
        workers.execute(() -> {
            try {
                if (!detailCurrent(generation, series.source, profile, revision)) return;
                VodSeries data = vodRepository.series(series.source, series.id, season, page);
                main.post(() -> {
                    if (detailCurrent(generation, series.source, profile, revision)) showVodSeries(data);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (detailCurrent(generation, series.source, profile, revision))
                        notice("Episodes unavailable", "Select the series again to retry.");
                });
            }
        });
    }

    /**
     * Starts an on-demand title in two worker steps: fetch fresh details, then a playback ticket,
     * checking the request number and scope before and after each. refreshTicket true is the retry
     * path; it keeps the retry count and skips the progress save, since retryVodTicket has already
     * saved.
     */
    private void playVod(VodItem item, long startMs, boolean refreshTicket) {
        String profile = profiles.activeId();
        long revision = discoveryRevision();
        if (!resumed || !vodCurrent(item, profile, revision) || vodLoading) return;
        int request = ++playbackRequest;
        vodLoading = true;
        // Open dialogs are closed and the search state saved, since the player replaces the
        // current page when playback starts.
        dismissAppDialogs();
        saveDiscoveryJourney();
        if (!refreshTicket) {
            saveVodProgress(false);
            vodTicketRetries = 0;
        }
        playerMessage = "Opening title…";
        updatePlaybackStatus();
        workers.execute(() -> {
            try {
                if (request != playbackRequest || !resumed || !vodCurrent(item, profile, revision)) return;
                String parentId = "episode".equals(item.type) ? item.seriesId : null;
                VodItem fresh = vodRepository.detail(item.source, item.type, item.id, parentId);
                // A title whose stable id changed is treated as a failure instead of playing
                // something else.
                if (!fresh.stableId().equals(item.stableId())) throw new IOException("Title changed");
                if (request != playbackRequest || !resumed || !vodCurrent(fresh, profile, revision)) return;
                VodPlayback playback = vodRepository.playback(fresh);
                // The ticket is handed to the main thread as a task object; startVodPlayback
                // rechecks the request number there.
                main.post(new StartVodPlaybackTask(this, request, fresh, profile,
                        revision, playback, startMs));
            } catch (Exception exception) {
                // Failures are reported only for the newest request, and only while the title is
                // still current and the activity resumed.
                main.post(() -> {
                    if (request != playbackRequest) return;
                    vodLoading = false;
                    if (resumed && vodCurrent(item, profile, revision)) {
                        playerMessage = "This title could not be opened. Check your connection or "
                                + "verify Help access, then retry.";
                        updatePlaybackStatus();
                        notice("Playback unavailable", playerMessage);
                    }
                });
            }
        });
    }

    /**
     * Applies a playback ticket on the main thread. Multiview is closed, any recording hold
     * released and live channel state cleared before the engine starts the title, so only one kind
     * of media sits in pane 0.
     */
    void startVodPlayback(int request, VodItem fresh,
            String profile, long revision, VodPlayback playback, long startMs) {
        if (request != playbackRequest) return;
        // vodLoading is cleared even when the scope checks below fail, so a later playVod is not
        // blocked.
        vodLoading = false;
        if (!resumed || !vodCurrent(fresh, profile, revision)) return;
        closeMultiview();
        if (currentRecordingId != null) {
            recorder.releasePlayback(currentRecordingId);
            currentRecordingId = null;
            currentRecordingTitle = null;
        }
        currentChannel = null;
        selectedChannel = null;
        currentVod = fresh;
        currentVodProfile = profile;
        currentVodRevision = revision;
        vodFinished = false;
        resumeOnPlayerReturn = false;
        try {
            engine.playVod(fresh.stableId(),
                    Uri.parse(playback.uri.toString()),
                    vodMimeType(fresh.extension), startMs);
            openPlayer();
        } catch (RuntimeException exception) {
            stopVod();
            notice("Playback unavailable", "Return to this title and retry.");
        }
    }

    /**
     * Maps a container extension to a MIME type without regard to case; for example "MKV" gives
     * "video/x-matroska", and anything unlisted or null gives null.
     */
    private static String vodMimeType(String extension) {
        String value = extension == null ? "" : extension.toLowerCase(Locale.US);
        switch (value) {
            case "mp4":
            case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "m3u8": return "application/x-mpegURL";
            case "ts": return "video/mp2t";
            default: return null;
        }
    }

    /**
     * Handles a playback error on an on-demand title. A title no longer allowed is stopped;
     * otherwise one ticket refresh restarts it from the current position. A second error shows the
     * failure overlay instead of looping: the first error retries at, say, 120,000 ms, the second
     * gives up.
     */
    private void retryVodTicket() {
        VodItem item = currentVod;
        if (item == null || vodLoading) return;
        if (!vodCurrent(item, currentVodProfile, currentVodRevision)) {
            stopVod();
            notice("Library access changed", "Return to the library after verifying access.");
            return;
        }
        if (vodTicketRetries >= 1) {
            playerMessage = "This title could not continue. Return to its details to try again.";
            updatePlaybackStatus();
            showPlaybackFailure(0);
            return;
        }
        vodTicketRetries++;
        // The position is read before the pause so the refreshed ticket starts where playback
        // stopped.
        long position = engine.positionMs();
        saveVodProgress(false);
        engine.pause();
        playVod(currentVod, position, true);
    }

    /**
     * Best-effort progress save for the current title. Once the title has finished or is being
     * completed, 0 is stored as the position; otherwise the engine's position is stored, together
     * with the duration.
     */
    private void saveVodProgress(boolean completed) {
        VodItem item = currentVod;
        if (item == null || vodProgress == null || engine == null) return;
        try {
            long position = completed || vodFinished ? 0L : engine.positionMs();
            vodProgress.save(currentVodProfile, item, position, engine.durationMs());
            lastVodSave = SystemClock.elapsedRealtime();
        } catch (RuntimeException ignored) {
            // Saving progress is best-effort.
        }
    }

    /**
     * Saves progress and stops pane 0 before forgetting the title, so the last position is kept;
     * the resume flags are cleared so no later step restarts it.
     */
    private void stopVod() {
        vodLoading = false;
        if (currentVod == null) return;
        saveVodProgress(vodFinished);
        engine.stop();
        currentVod = null;
        currentVodProfile = "";
        vodLoading = false;
        resumeOnPlayerReturn = false;
        resumePlayback = false;
    }

    /**
     * Runs once per title when the engine reports the end. The vodFinished flag stops a second end
     * event from saving or prompting again. Episodes offer Next episode only when the player page
     * is in front.
     */
    private void finishVod() {
        if (currentVod == null || vodFinished) return;
        vodFinished = true;
        saveVodProgress(true);
        setOverlay(true);
        playerMessage = "Video finished";
        updatePlaybackStatus();
        if ("episode".equals(currentVod.type) && resumed
                && navigation.current().page == NavigationState.Page.PLAYER) {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            labels.add("Next episode");
            actions.add(this::nextVodEpisode);
            labels.add("Back to library / search");
            actions.add(this::goBack);
            choose("Episode finished", currentVod.title, labels, actions);
        }
    }

    /**
     * Searches for the following episode on a worker. It takes the lowest episode number above the
     * current one in the current season, loading up to 278 pages. If none is found, it takes page
     * 1 of the lowest later season with a nonzero total. For example, at S2 E10 with E1 to E10 on
     * page 1 and more pages, page 2 is loaded and E11 chosen.
     */
    private void nextVodEpisode() {
        VodItem current = currentVod;
        if (current == null || !"episode".equals(current.type)) return;
        String profile = currentVodProfile;
        long revision = currentVodRevision;
        // A new playback request number, so navigating or starting other media during the search
        // cancels the result.
        int request = ++playbackRequest;
        if (!vodCurrent(current, profile, revision)) return;
        toast("Finding the next episode…");
        workers.execute(() -> {
            try {
                if (request != playbackRequest || !resumed
                        || !vodCurrent(current, profile, revision)) return;
                VodSeries data = vodRepository.series(current.source, current.seriesId,
                        current.season, 1);
                VodItem next = null;
                Integer nextSeason = null;
                int page = 1;
                while (page <= 278) {
                    // Scope and request are rechecked before each page, since paging may take
                    // several network calls.
                    if (!vodCurrent(current, profile, revision) || request != playbackRequest) return;
                    for (VodItem candidate : data.episodes) {
                        if (candidate.episode > current.episode
                                && (next == null || candidate.episode < next.episode)) next = candidate;
                    }
                    if (next != null || !data.hasMore) break;
                    page++;
                    data = vodRepository.series(current.source, current.seriesId,
                            current.season, page);
                }
                if (next == null) {
                    // The season list comes from the last page loaded, which carries the series'
                    // seasons.
                    for (VodSeries.Season seasonItem : data.seasons) {
                        if (seasonItem.number > current.season && seasonItem.total > 0
                                && (nextSeason == null || seasonItem.number < nextSeason)) {
                            nextSeason = seasonItem.number;
                        }
                    }
                    if (nextSeason != null) {
                        VodSeries nextSeries = vodRepository.series(current.source, current.seriesId,
                                nextSeason, 1);
                        if (!nextSeries.episodes.isEmpty()) next = nextSeries.episodes.get(0);
                    }
                }
                VodItem result = next;
                main.post(() -> {
                    if (request != playbackRequest
                            || !vodCurrent(current, profile, revision) || !resumed) return;
                    // No next episode ends with a notice; otherwise the episode starts from 0
                    // through the normal playVod checks.
                    if (result == null) notice("Series complete", "No next episode is available.");
                    else playVod(result, 0L, false);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (request == playbackRequest
                            && vodCurrent(current, profile, revision) && resumed)
                        notice("Next episode unavailable", "Return to the series details to choose an episode.");
                });
            }
        });
    }

    /**
     * Connects the update controller to the activity. Prompts are kept off the player, the
     * activation screen and other open dialogs, and a recording in progress is reported to it.
     */
    private void initializeUpdates() {
        updates = new UpdateController(this, new UpdateController.Host() {
            @Override
            public boolean isPlaybackVisible() {
                return navigation.current().page == NavigationState.Page.PLAYER;
            }

            @Override
            public boolean canShowUpdatePrompt() {
                // Dialogs closed without going through their dismiss listener are pruned first, so
                // only showing dialogs count.
                appDialogs.removeIf(dialog -> !dialog.isShowing());
                // A prompt may appear only when no other app dialog is showing, apart from an
                // update dialog already on screen, and not while profile or discovery dialogs are
                // open.
                return resumed && ready && !destroyed && !activationScreenVisible
                        && (profileUi == null || !profileUi.hasVisibleDialog())
                        && (discoveryView == null || !discoveryView.hasVisibleDialog())
                        && navigation.current().page != NavigationState.Page.PLAYER
                        && (appDialogs.isEmpty() || appDialogs.size() == 1
                        && appDialogs.contains(updateDialog));
            }

            @Override
            public boolean isRecordingActive() {
                try {
                    // Any recording with status "recording" counts as active.
                    for (Recording recording : recorder.list()) {
                        if ("recording".equals(recording.status)) return true;
                    }
                } catch (RuntimeException ignored) {
                    // An unreadable recording list counts as an active recording.
                    return true;
                }
                return false;
            }

            @Override
            public void showUpdateDialog(AlertDialog dialog) {
                // Remembered so canShowUpdatePrompt can tell the update dialog apart from other
                // open dialogs.
                updateDialog = dialog;
                showDialog(dialog);
            }

            @Override
            public void showNonModalUpdateNotice(String message) {
                toast(message);
            }

            @Override
            public void onUpdateAvailabilityChanged(boolean available) {}
        });
        // When setup finishes after onResume, the controller is told about the foreground here
        // instead.
        if (resumed) updates.onForeground();
    }

    /**
     * After the owner PIN is confirmed, lists every non-owner profile so the owner can pick whose
     * library categories to edit.
     */
    private void showVodGrants() {
        if (profileUi == null) return;

        profileUi.requestOwner(() -> {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            for (ProfileStore.Profile profile : profiles.listProfiles()) {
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

    /**
     * Lets the owner pick which selected playlist's categories to edit for a profile; the owner
     * check is repeated because the PIN grant may have expired.
     */
    private void chooseVodGrantSource(String id, String name) {
        if (!profiles.ownerAuthorized()) return;

        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (String source : selectedPlaylists()) {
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

    /**
     * Loads every category name of one source for the grant editor. A separate repository is built
     * on the worker with the owner's profile id and no category filter, so the list is not limited
     * by the profile being edited; it is closed in finally on every path.
     */
    private void loadVodGrants(String id, String name, String source) {
        // Shares the detail generation counter, so navigating away or opening a title discards the
        // category list.
        long token = ++detailRequest;
        long discoveryRevision = discoveryRevision();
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
                            return MainActivity.this.discoveryRevision();
                        }

                        @Override
                        public boolean sourceEnabled(String requestedSource) {
                            // The temporary repository serves a source only while the owner grant
                            // holds, the owner is still the active profile and the playlist is
                            // enabled.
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
            if (!detailCurrent(token, source, owner, discoveryRevision) || !profiles.ownerAuthorized()) {
                return;
            }
            // Insertion order is kept; a category id listed for both movies and series appears
            // once, keeping its first position and taking the later name.
            Map<String, String> categories = new LinkedHashMap<>();
            String[] foundKinds = {"vod", "series"};
            for (String foundKind : foundKinds) {
                for (com.belrotra.currytv.vod.VodPage.Category category :
                        repository.catalog(source, foundKind, "", "", 1).categories) {
                    categories.put(category.id, category.name);
                }
            }
            // Added last so titles without a provider category can be granted as well.
            categories.put("_unclassified", "Unclassified (no provider category)");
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
                repository.close();
            }
        });
    }

    /**
     * Shows a checklist of categories for one profile and source. With no saved grants (null)
     * every box starts checked, otherwise only granted ids. The selected set mirrors the
     * checkboxes, and Save writes it through the profile store.
     */
    private void editVodGrants(String id, String name, String source,
            Map<String, String> available) {
        List<String> ids = new ArrayList<>(available.keySet());
        String[] labels = new String[ids.size()];
        boolean[] checked = new boolean[ids.size()];
        java.util.Set<String> current = profiles.allowedVodCategories(id, source);
        java.util.Set<String> selected = new LinkedHashSet<>();
        for (int i = 0; i < ids.size(); i++) {
            labels[i] = available.get(ids.get(i));
            checked[i] = current == null || current.contains(ids.get(i));
            if (checked[i]) selected.add(ids.get(i));
        }
        showDialog(new android.app.AlertDialog.Builder(this)
                .setTitle(name + " · " + source.toUpperCase(Locale.US) + " categories")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                    String categoryId = ids.get(which);
                    if (isChecked) selected.add(categoryId); else selected.remove(categoryId);
                })
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save grants", (dialog, which) -> {
                    // The owner grant is checked again at save time, since the dialog may have
                    // stayed open past its expiry.
                    if (!profiles.ownerAuthorized()) return;
                    try {
                        profiles.setVodCategories(id, source, selected);
                        toast("Library category access saved.");
                    } catch (RuntimeException exception) {
                        notice("Access not changed", "Unlock the owner PIN again and retry.");
                    }
                })
                .create());
    }

    /**
     * Builds pane 0's engine, unmuted, and applies the saved picture size.
     */
    private void createPlayer() {
        engine = createPaneEngine(false);
        engine.setScaleMode(scaleMode);
    }

    /**
     * Creates one playback engine with callbacks tied to its pane. The holder array lets the
     * listener find its own engine although it is created before the constructor returns; slot()
     * maps it to a pane index, giving -1 for a destroyed activity or a closed pane, so callbacks
     * from released engines are ignored.
     */
    private PlaybackEngine createPaneEngine(boolean startsMuted) {
        final PlaybackEngine[] holder = new PlaybackEngine[1];
        PlaybackEngine pane = new PlaybackEngine(this, new PlaybackEngine.Listener() {
            private int slot() {return destroyed ? -1 : paneSlot(holder[0]);}

            public void onState(String message) {
                int index = slot();
                if (index >= 0) updatePaneStatus(index, message);
            }
            public void onError(String message) {
                int index = slot();
                // On-demand errors on pane 0 first try a ticket refresh; other errors update the
                // pane status and show the controls.
                if (index == 0 && currentVod != null) {retryVodTicket(); return;}
                if (index >= 0) {updatePaneStatus(index, message); showPlaybackFailure(index);}
            }
            public void onEnded() {if (slot() == 0 && currentVod != null) finishVod();}
            public void onPlaying(boolean readyState) {
                if (slot() >= 0) {updatePauseButton(); updateOverlayForPlayback();}
            }
            public void onRendered(Channel channel) {
                int index = slot();
                // Remembers the channel as last successful only for the selected pane, while
                // resumed, and when the profile allows it, so background or locked panes never
                // become the restore target.
                if (index >= 0 && index == selectedPane() && resumed && profiles != null && profiles.allowed(channel)) {
                    profiles.recordSuccessful(channel); syncProfilePreferences();
                }
            }
            public void onFeedChanged(Channel channel) {
                int index = slot(); if (index < 0 || channel == null) return;
                // When the engine moves to a backup feed, the pane's channel field follows, and
                // selectedChannel too when that pane is selected.
                if (index == 0) currentChannel = channel; else extraChannels[index] = channel;
                if (index == selectedPane()) selectedChannel = channel;
                updatePaneStatus(index, "Using " + channel.source.toUpperCase(Locale.US) + " alternate feed");
                if (navigation.current().page == NavigationState.Page.PLAYER) updatePlayerInfo();
            }
        }, startsMuted);
        // Before profiles load every channel is permitted; afterwards playback needs live access
        // and the profile's permission.
        holder[0] = pane; pane.setAccessPolicy(channel -> profiles == null || (liveAccess()
                && profiles.allowed(channel)));
        // Backup feeds are the active profile's grouped alternatives from the cached channel list;
        // none before profiles load.
        pane.setBackupProvider(channel -> {
            ProfileStore store = profiles;
            return store == null ? java.util.Collections.emptyList()
                    : store.backupCandidates(channel, catalog.cached().channels);
        });
        // The engine asks this budget for temporary buffer space; 0 until the recorder exists.
        pane.setStorageBudget(() -> {
            RecordingManager manager = recorder;
            return manager != null ? manager.space(0L).usableBytes : 0L;
        });
        return pane;
    }

    /**
     * Finds the pane index of an engine. In multiview only open panes count, so an engine for a
     * closed pane returns -1.
     */
    private int paneSlot(PlaybackEngine pane) {
        if (pane == null) return -1;
        for (int i = 0; i < 4; i++) if (paneEngine(i) == pane && (!multiView || multiState.active(i))) return i;
        return -1;
    }

    /**
     * Replaces everything with an error page whose only action closes the activity; the Close
     * button, added last, takes focus.
     */
    private void showStartupFailure() {
        root.removeAllViews();
        LinearLayout column = column();
        column.setPadding(dp(40), dp(40), dp(40), dp(40));
        column.addView(text("Curry TV could not open", 26, WHITE));
        column.addView(text("The app could not read its local settings. Restart the TV and try again. Your Help activation is kept separately.", 18, MUTED));
        column.addView(button("Close", "startup-close", this::finish));
        root.addView(column);
        column.getChildAt(column.getChildCount() - 1).requestFocus();
    }


    /**
     * Full-screen progress page that replaces whatever root held, used at startup and while saved
     * access is checked.
     */
    private void showLoading(String title, String detail) {
        root.removeAllViews();
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(40), dp(40), dp(40), dp(40));
        column.addView(text(title, 30, MINT));
        column.addView(text(detail, 18, MUTED));
        column.addView(new ProgressBar(this));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Marks live access off and shows the activation form; a null message keeps the current text
     * in activationUi.
     */
    private void showActivation(String message) {
        active = false;
        activationScreenVisible = true;
        if (!(message == null)) activationUi.info(message);
        renderActivation();
    }

    /**
     * Rebuilds the activation form from activationUi. It stops the overlay timer, lists the
     * playlist choices, enables the main button only after a source is confirmed, and picks focus
     * from the failure reason; it returns when the activity is destroyed or finishing.
     */
    private void renderActivation() {
        if (destroyed || isFinishing()) return;
        activationScreenVisible = true;
        main.removeCallbacks(hideOverlay);
        root.removeAllViews();
        focusViews.clear();
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = column();
        column.setPadding(dp(38), dp(20), dp(38), dp(20));
        column.addView(text("CURRY TV", 27, 0xff8dd8ff));
        column.addView(text("Your TV. Your Help access.", 22, 0xfff4f8ff));

        LinearLayout panel = column();
        panel.setPadding(dp(14), dp(8), dp(14), dp(10));
        // Border and heading turn to the warning colour when the last attempt failed.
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

        // Dimmed and unfocusable until the source state allows the saved-access path, so the
        // remote cannot trigger it early.
        Button primary = button(activationUi.failed() ? "Try Help activation again" : "Use Help activation",
                "activate-help", () -> attemptActivation(true, null));
        ActivationSetupCoordinator setup = activationSetup;
        boolean sourceConfirmed = setup != null && setup.canUseHelp(activationSetupExplicit);
        primary.setEnabled(sourceConfirmed);
        primary.setFocusable(sourceConfirmed);
        primary.setAlpha(sourceConfirmed ? 1f : 0.45f);
        column.addView(primary, lp(-1, 48));
        activationButton(column, "Enter a Help activation code", "activate-code", this::enterActivationCode);
        activationButton(column, "Open Help", "open-help", this::openHelp);
        // Opens recordings without live access: localOnly lets render() draw the page, and the
        // ticker is restarted so recording statuses refresh.
        column.addView(button("My saved recordings", "activation-recordings", () -> {
            activationScreenVisible = false;
            localOnly = true;
            navigation.show(NavigationState.Page.RECORDINGS);
            render();
            refreshRecordings(true);
            main.removeCallbacks(ticker);
            if (resumed) main.post(ticker);
        }), lp(-1, 48));
        activationButton(column, "Update Help companion", "update-help",
                () -> openWeb("https://companion.example/tv/help-curry-companion.apk"));
        column.addView(text("Sharing existing access needs Help 7.81+. Activating a new code in both apps needs Help 7.83+. Keep the TV's date and time correct. Saved recordings remain available.", 13, 0xffb7cce2));
        // Cancel appears only when live access is already active, so first-time setup cannot be
        // left without activating or opening recordings.
        if (active) column.addView(button("Cancel setup", "activation-cancel", this::cancelActivationSetup), lp(-1, 48));
        column.addView(button("Close", "activation-close", this::finish), lp(-1, 48));

        scroll.addView(column);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Focus follows the failure reason once a source is confirmed or a draft source exists;
        // otherwise it goes to the p choice so the viewer picks a source first.
        String focus = sourceConfirmed ? activationFocus()
                : activationSources == null || activationSources.draft() != null
                ? activationFocus() : "activation-source:p";
        // While a check is running the other buttons are disabled, so keep focus on the recordings button.
        if (activationUi.busy()) focus = "activation-recordings";
        View focused = focusViews.get(focus);
        if (focused != null) focused.requestFocus();
    }

    /**
     * Adds a full-width button that is disabled, unfocusable and dimmed while an activation check
     * runs.
     */
    private void activationButton(LinearLayout column, String label, String key, Runnable action) {
        Button button = button(label, key, action);
        button.setEnabled(!activationUi.busy());
        button.setFocusable(!activationUi.busy());
        button.setAlpha(activationUi.busy() ? 0.45f : 1f);
        column.addView(button, lp(-1, 48));
    }

    /**
     * Adds one radio button per source choice. Picking one updates the draft source, marks the
     * choice explicit and runs refresh, which redraws the caller's screen. Choices are disabled
     * while a check runs.
     */
    private void addActivationSourceChoices(LinearLayout column, Runnable refresh) {
        column.addView(text("Choose your playlist", 17, 0xfff4f8ff));
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (ActivationSourceState.Choice choice : ActivationSourceState.Choice.values()) {
            RadioButton option = new RadioButton(this);
            option.setId(View.generateViewId());
            option.setText(choice.name());
            option.setTextSize(18);
            // Focused text turns dark so it stays readable on the light focused background from
            // buttonBackground.
            option.setTextColor(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
                    new int[]{0xff071b35, 0xfff4f8ff}));
            option.setButtonTintList(ColorStateList.valueOf(0xff8dd8ff));
            option.setPadding(dp(8), 0, dp(16), 0);
            option.setBackground(buttonBackground());
            option.setFocusable(true);
            option.setFocusableInTouchMode(true);
            String key = "activation-source:" + choice.key();
            // The tag lets renderActivation focus a choice by key through focusViews.
            option.setTag(key);
            focusViews.put(key, option);
            option.setEnabled(!activationUi.busy());
            option.setAlpha(activationUi.busy() ? 0.45f : 1f);
            group.addView(option, new RadioGroup.LayoutParams(0, dp(48), 1));
            ActivationSourceState sources = activationSources;
            option.setChecked(sources != null && sources.draft() == choice);
            option.setOnClickListener(v -> {
                ActivationSourceState current = activationSources;
                if (activationUi.busy() || current == null) return;
                current.select(choice);
                activationSetupExplicit = true;
                refresh.run();
            });
        }
        column.addView(group);
    }

    /**
     * Drops the draft source change and returns to the pages when they are usable; without live
     * access or localOnly the activation form shows again.
     */
    private void cancelActivationSetup() {
        ActivationSetupCoordinator setup = activationSetup;
        if (setup != null) setup.cancel();
        activationSetupExplicit = false;
        activationScreenVisible = false;
        if (active || localOnly) render();
        else showActivation("Choose a playlist to set up Curry TV.");
    }

    /**
     * Heading for the activation panel: a busy text while a check runs, a plain title when nothing
     * failed, otherwise a text per failure reason code, with a generic fallback for unknown codes.
     */
    private String activationHeading() {
        if (activationUi.busy()) return "Checking activation…";
        if (!activationUi.failed()) return "Activate Curry TV";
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

    /**
     * Next-step text for a failed attempt, keyed by the same reason codes; NETWORK and
     * SERVICE_UNAVAILABLE share one text.
     */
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
     * Picks the focusViews key of the button most likely needed next for the failure reason; every
     * key returned is added by renderActivation.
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

    /**
     * Shows a six-digit keypad dialog. Digits live in activationUi rather than in any view, and
     * the display shows one dot per entered digit. Entering the sixth digit moves focus to submit
     * once the coordinator accepts the code. Closing the dialog clears the digits and redraws the
     * form.
     */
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
        // One-element arrays let the lambdas below refer to buttons that are created afterwards.
        Button[] submitRef = new Button[1];
        Button[] firstKeyRef = new Button[1];
        // Redraws the dots and enables submit only when the coordinator can accept a code. If
        // submit had focus and is now disabled, focus moves to the 1 key so the remote is not
        // stranded on a disabled button.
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
                // Row-major keypad numbering: row 0 gives 1 to 3 and row 2 column 0 gives 7; 0
                // sits in the bottom control row between Clear and Delete.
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
        // Takes the code out of activationUi and starts the code attempt only when both a source
        // and six digits are present; the dialog closes first so the form shows progress.
        Runnable submit = () -> {
            if (activationUi.busy()) return;
            if (activationSetup == null || !activationSetup.canSubmitCode()) {
                toast("Enter six digits and choose P or PX before activating.");
                return;
            }
            // takeCode returns null when fewer than six digits were entered.
            String code = activationUi.takeCode();
            if (code == null) {
                toast("Enter all six digits before activating.");
                return;
            }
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
        // Handles remote and keyboard digits directly. Only key-down is consumed, so the matching
        // key-up does not enter a digit twice.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int digit = -1;
            // Number keys are consecutive key codes, so subtracting the code for 0 gives the
            // digit; KEYCODE_7 gives 7. The numeric keypad range is handled the same way.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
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
        // Clears the digits on any dismissal and redraws the form while it is still showing.
        dialog.setOnDismissListener(ignored -> {
            activationUi.clearCode();
            if (activationCodeDialog == dialog) activationCodeDialog = null;
            if (activationScreenVisible && !destroyed) renderActivation();
        });
        // Sizes the dialog to the visible display. Width is the smaller of 600dp and the frame
        // less a 24dp margin each side; height is the frame less both margins. At density 2 on a
        // 1920-pixel frame the width is min(1200, 1824) = 1200 pixels.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Rect available = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(available);
            if (available.isEmpty()) {
                available.set(0, 0, getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels);
            }
            int margin = dp(24);
            int width = Math.min(dp(600), Math.max(1, available.width() - 2 * margin));
            int height = Math.max(1, available.height() - 2 * margin);
            dialog.getWindow().setLayout(width, height);
        }
        if (firstKeyRef[0] != null) firstKeyRef[0].requestFocus();
    }

    /**
     * Runs one activation attempt, either with the saved companion access or with a code. The
     * coordinator issues an attempt number and later accepts only the result for that number.
     * Success arms the deadline, may reset the category and channel pages for a new playlist
     * choice, renders, reloads metadata and restarts the ticker.
     */
    private void attemptActivation(boolean useHelp, String code) {
        ActivationSetupCoordinator activationSetup = this.activationSetup;
        if (destroyed || isFinishing() || activation == null || activationSetup == null) return;
        // A code attempt or an explicit source change replaces the playlist choice, so page
        // filters from the old choice are reset on success.
        boolean replacePlaylistChoice = !useHelp || activationSetupExplicit ||
                activationSources.requiresChoiceForFreshSetup();
        String progress = useHelp
                ? "Reading this TV's Help activation and verifying its access…"
                : "Activating Help and Curry TV on this TV…";
        int attempt = useHelp
                ? activationSetup.beginHelp(activationSetupExplicit, progress)
                : activationSetup.beginCode(code, progress);
        // A negative attempt means a check is already running or no source is chosen yet.
        if (attempt < 0) {
            toast(activationUi.busy()
                    ? "Activation is already being checked. Please wait for the result."
                    : "Choose P or PX before activating.");
            return;
        }
        renderActivation();
        workers.execute(() -> {
            try {
                // Blocking network call on a worker; the remaining time is read straight after so
                // the deadline matches this verification.
                ActivationClient.Result result = useHelp
                        ? activation.activateWithHelp() : activation.activateCode(code);
                long verifiedRemaining = activation.cachedActiveRemainingMs();
                ActivationClient.Result outcome = result;
                main.post(() -> {
                    if (destroyed) return;
                    // complete returns false for a superseded attempt, which then changes nothing.
                    // The runnable carries the success effects.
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
                                // Leaves an empty player page for Live, since nothing was playing
                                // before activation.
                                if (navigation.current().page == NavigationState.Page.PLAYER
                                        && currentChannel == null && currentRecordingId == null) {
                                    navigation.show(NavigationState.Page.LIVE);
                                }
                                activationScreenVisible = false;
                                render();
                                refreshMetadata(replacePlaylistChoice);
                                refreshRecordings(false);
                                toast("Activation verified");
                                main.removeCallbacks(ticker);
                                if (resumed) main.post(ticker);
                            });
                    if (committed) {
                        // A code attempt clears the pending retry that returning from the
                        // companion app would trigger.
                        if (!useHelp) activationUi.clearHelpReturn();
                        if (activationUi.failed()) {
                            if (activationScreenVisible) renderActivation();
                            else toast("Activation did not complete. Open Settings to try again.");
                            // A failure after returning from the companion app triggers one more
                            // saved-access attempt; consumeHelpReturn is used up here.
                            if (resumed && activationUi.consumeHelpReturn()) {
                                attemptActivation(true, null);
                            }
                        }
                    }
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (destroyed) return;
                    // A thrown exception is reported as SERVICE_UNAVAILABLE through the same
                    // coordinator path, so the busy state still ends.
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

    /**
     * Re-verifies saved access on a worker. Only one check runs at a time, none while an
     * activation attempt is busy, and the time is stored when it starts so the ticker waits four
     * minutes after it.
     */
    private void checkEntitlement() {
        if (entitlementBusy || activation == null) return;
        if (activationUi.busy()) {
            toast("Activation is already being checked. Please wait for the result.");
            return;
        }
        entitlementBusy = true;
        lastEntitlementCheck = System.currentTimeMillis();
        workers.execute(() -> {
            ActivationClient.Result result = activation.check();
            long verifiedRemaining = activation.cachedActiveRemainingMs();
            boolean savedAccess = activation.hasSavedActivation();
            main.post(() -> {
                entitlementBusy = false;
                if (destroyed) return;
                savedActivationAvailable = savedAccess;
                accountMessage = result.message;
                if (result.ok) accountExpiry = result.expiresAt;
                // No verified time left locks live features; otherwise the deadline moves to the
                // new remaining time.
                if (verifiedRemaining <= 0) {
                    denyActivation(result.message);
                } else {
                    armEntitlementDeadline(verifiedRemaining);
                    // A successful check also restores an inactive session, unless the source
                    // still needs a choice for fresh setup, in which case the activation form asks
                    // for it.
                    if (result.ok && !active) {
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

    /**
     * Clears any library denial and resets the deadline to now plus the remaining time on the
     * elapsed clock; negative remaining is treated as 0, so the deadline runs on the next loop.
     * For example 3,600,000 ms ends live access an hour later even if the wall clock changes.
     */
    private void armEntitlementDeadline(long remainingMs) {
        libraryDenied = false;
        main.removeCallbacks(entitlementDeadline);
        entitlementUntilElapsed = SystemClock.elapsedRealtime() + Math.max(0, remainingMs);
        main.postDelayed(entitlementDeadline, Math.max(0, remainingMs));
    }

    /**
     * Locks live features after lost access. It stops on-demand and live playback but keeps a
     * playing recording, closes multiview, and stays on recordings or settings in localOnly mode.
     * Otherwise it offers the saved-access retry when one exists, or the activation form.
     */
    private void denyActivation(String message) {
        stopVod();
        active = false;
        libraryDenied = true;
        refreshDiscoveryScope();
        main.removeCallbacks(entitlementDeadline);
        // A recording in pane 0 keeps playing, since recordings do not need live access.
        if (engine != null && currentRecordingId == null) {
            engine.stop();
            currentChannel = null;
            resumePlayback = false;
        }
        closeMultiview();
        if (currentRecordingId != null
                || navigation.current().page == NavigationState.Page.RECORDINGS
                || navigation.current().page == NavigationState.Page.SETTINGS) {
            localOnly = true;
            activationScreenVisible = false;
            toast(message + " Saved recordings remain available.");
            render();
            return;
        }
        if (savedActivationAvailable && activationSources != null
                && !activationSources.requiresChoiceForFreshSetup()) {
            showSavedAccessRetry();
        } else {
            showActivation(message);
        }
    }

    /**
     * Shown when saved access exists but could not be confirmed. Retry shows a loading page and
     * calls checkEntitlement, whose result either restores the pages or locks them again; a second
     * press while a check runs does nothing.
     */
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
        // Child 2 is the Retry button, after the heading and the explanation text.
        content.getChildAt(2).requestFocus();
    }

    /**
     * Launches the companion app by package name. When it opens from the activation screen or
     * without live access, activationUi remembers it so onResume retries the saved access once.
     */
    private void openHelp() {
        Intent help = getPackageManager().getLaunchIntentForPackage("app.device.help");
        if (help == null) {
            toast("Help is not installed. Install the Help companion, then activate it first.");
            return;
        }
        try {
            if (!active || activationScreenVisible) activationUi.helpOpened();
            startActivity(help);
        } catch (Exception exception) {
            activationUi.clearHelpReturn();
            toast("Help could not be opened on this TV.");
        }
    }

    /**
     * Reloads the channel catalog on a worker, one load at a time; a forced request during a load
     * is queued and rerun afterwards. After a load it swaps in fresh channel objects for the
     * playing panes, refreshes search and the visible page, starts the guide load and may restore
     * the last channel.
     */
    private void refreshMetadata(boolean force) {
        if (!ready) return;
        if (metadataLoading) {
            if (force) metadataRefreshPending = true;
            return;
        }
        metadataLoading = true;
        lastMetadataRefresh = System.currentTimeMillis();
        // Playlist preferences are read on the main thread and captured for the worker.
        Set<String> selectedPlaylists = selectedPlaylists();
        workers.execute(() -> {
            boolean success = false;
            try {
                catalog.configurePlaylists(selectedPlaylists, s -> activation.downloadPlaylist(s));
                catalog.load(force);
                // The profile store sees every loaded channel list so its per-channel settings can
                // follow catalog changes.
                if (profiles != null) profiles.observeCatalog(catalog.cached().channels);
                success = true;
            } catch (Exception ignored) {
            }
            boolean refreshed = success;
            main.post(() -> {
                metadataLoading = false;
                if (destroyed || !active) return;
                // A queued forced reload restarts at once and skips the rest of this completion.
                if (metadataRefreshPending) {
                    metadataRefreshPending = false;
                    refreshMetadata(true);
                    return;
                }
                // Playing panes get the new object for the same channel id, so stream details come
                // from the latest catalog.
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
                // Called after every load, so the last-channel restore waits until a catalog has
                // arrived.
                attemptStartupRestore();
            });
        });
    }

    /**
     * Loads playlist guide data on a worker. Without force, a running load is left alone; with
     * force it is cancelled and replaced. The request id stops an older load from updating the UI
     * after a newer one.
     */
    private void refreshPlaylistGuide(boolean force) {
        if (destroyed || !active) return;
        if (playlistGuideTask != null && !playlistGuideTask.isDone()) {
            if (!force) return;
            playlistGuideTask.cancel(true);
        }
        long request = ++playlistGuideRequest;
        playlistGuideTask = workers.submit(() -> {
            CatalogRepository.Snapshot snapshot = catalog.loadPlaylistGuide(force);
            // The series job service is told about new guide data only while live access holds.
            if (liveAccess()) SeriesJobService.guideChanged(getApplicationContext(), snapshot);
            main.post(() -> {
                if (destroyed || !active || request != playlistGuideRequest) return;
                if (guideSearch != null) guideSearch.update(catalog.cached());
                refreshMetadataSurface();
            });
        });
    }

    /**
     * Shows new metadata with the least disruption: player text only on the player page, a
     * deferred guide re-render through the clock check, and a full render elsewhere.
     */
    private void refreshMetadataSurface() {
        if (navigation.current().page == NavigationState.Page.PLAYER) updatePlayerInfo();
        else if (navigation.current().page == NavigationState.Page.GUIDE) {
            guideMetadataRefreshPending = true;
            refreshGuideClock(System.currentTimeMillis());
        } else render();
    }

    /**
     * Rebuilds the page for the current navigation entry. It first records the focused library
     * tile, then detaches reused views and clears per-render references before emptying root.
     * Playback resumes or pauses depending on whether the new page shows video, and focus is
     * restored after layout.
     */
    private void render() {
        // render is a no-op before setup finishes, on the activation screen, and when neither live
        // access nor localOnly applies.
        if (destroyed || activationScreenVisible || (!active && !localOnly) || !ready) return;
        activationScreenVisible = false;
        NavigationState.State activeState = navigation.current();
        String activeVodSource = activeState.librarySource;
        long activeDiscoveryRevision = discoveryRevision();
        // Captured before teardown because the library view keeps its own focus across renders.
        View activeFocusedVod = vodLibrary != null && (activeState.page == NavigationState.Page.MOVIES || activeState.page == NavigationState.Page.SERIES)
                ? vodLibrary.focusedView(activeVodSource, activeState.page == NavigationState.Page.MOVIES ? "vod" : "series") : null;
        refreshDiscoveryScope(); saveDiscoveryJourney();
        if (discoveryView != null) discoveryView.detach();
        if (vodLibrary != null && navigation.current().page != NavigationState.Page.MOVIES
                && navigation.current().page != NavigationState.Page.SERIES) vodLibrary.hide();
        String focusKey = navigation.current().focusKey;
        // Reused views must leave their old parents before removeAllViews and re-adding, or adding
        // them to the new layout would throw.
        detach(engine.view());
        for (int slot = 1; slot < 4; slot++) if (extraPlayers[slot] != null) detach(extraPlayers[slot].view());
        for (int slot = 0; slot < 4; slot++) {
            paneFrames[slot] = null;
            paneLabels[slot] = null;
        }
        root.removeAllViews();
        // These references point into the old view tree; helpers check them for null, so clearing
        // them stops updates to detached views.
        root.setFocusable(false); root.setFocusableInTouchMode(false); focusViews.clear(); recordingLabels.clear(); playbackStatus = null; pauseButton = null;
        playTitle = null; playNow = null; overlay = null; previewDetail = null; recordingSpace = null;
        // A page with video resumes pane 0 when it was paused on the way out, as long as a
        // recording plays or live access holds; a page without video pauses it and remembers to
        // resume.
        if (hasPlaybackSurface(navigation.current().page) && resumeOnPlayerReturn && resumed
                && (currentRecordingId != null || currentChannel != null && liveAccess())) {
            resumeOnPlayerReturn = false;
            engine.resume();
        } else if (!hasPlaybackSurface(navigation.current().page)) suspendVisiblePlayback();
        if (navigation.current().page == NavigationState.Page.PLAYER) {
            renderPlayer();
            armOverlayTimer();
        } else renderBrowse();
        // Focus is restored after layout in this order: the remembered library tile, the saved
        // focus key, for guide programs their channel row, the page's default, the More button,
        // then any registered view. The search page manages its own focus.
        root.post(() -> {
            if (destroyed || navigation.current().page == NavigationState.Page.SEARCH) return;
            if (activeFocusedVod != null && navigation.current() == activeState && activeVodSource.equals(activeState.librarySource)
                    && activeDiscoveryRevision == discoveryRevision() && activeFocusedVod.isShown()) { activeFocusedVod.requestFocus(); return; }
            View target = focusViews.get(focusKey);
            // A program key has the form "program:<channel>:<start>", so "program:42:5000" falls
            // back to "guide-channel:42" when that program is not placed in this window.
            if (target == null && navigation.current().page == NavigationState.Page.GUIDE && focusKey.startsWith("program:")) { String[] parts = focusKey.split(":"); if (parts.length > 1) target = focusViews.get("guide-channel:" + parts[1]); }
            if (target == null) target = focusViews.get(navigation.current().page == NavigationState.Page.PLAYER ? "player-pause" : "nav:" + navigation.current().page.name());
            if (target == null) target = focusViews.get("nav:more");
            if (target == null && !focusViews.isEmpty()) target = focusViews.values().iterator().next();
            // In the player, focus is requested only while the controls show, so hidden controls
            // do not take D-pad keys.
            if (target != null && (navigation.current().page != NavigationState.Page.PLAYER || overlayVisible)) target.requestFocus();
        });
        if (updates != null) updates.onSurfaceChanged();
    }

    /**
     * Browsing layout: a header with the nav buttons, then the page content chosen by switch, then
     * a remote hint. The nav labels differ from page names: Home opens LIVE and Live opens GUIDE.
     */
    private void renderBrowse() {
        LinearLayout page = column(); page.setPadding(dp(18), dp(12), dp(18), dp(10));
        LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView wordmark = text("CURRY TV", 21, MINT); wordmark.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(wordmark, lp(112, 48));
        HorizontalScrollView navScroll = new HorizontalScrollView(this); navScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout navRow = row();
        nav(navRow, "Home", NavigationState.Page.LIVE); nav(navRow, "Live", NavigationState.Page.GUIDE);
        nav(navRow, "Favorites", NavigationState.Page.FAVORITES); nav(navRow, "Movies", NavigationState.Page.MOVIES);
        nav(navRow, "TV Shows", NavigationState.Page.SERIES); nav(navRow, "Recordings", NavigationState.Page.RECORDINGS);
        nav(navRow, "Search", NavigationState.Page.SEARCH);
        navRow.addView(button("More", "nav:more", this::showMoreNavigation));
        // A Player button appears while a channel or recording is loaded, to return to full
        // screen.
        if (currentChannel != null || currentRecordingId != null) navRow.addView(button("Player", "resume-player", this::openPlayer));
        navScroll.addView(navRow);
        header.addView(navScroll, new LinearLayout.LayoutParams(0, dp(52), 1));
        page.addView(header);
        LinearLayout content = row(); page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout pane = column(); content.addView(pane, new LinearLayout.LayoutParams(0, -1, 1));
        switch (navigation.current().page) { case GUIDE: renderGuide(pane); break; case SPORTS: renderSports(pane); break; case RECORDINGS: renderRecordings(pane); break;
        case SETTINGS: renderSettings(pane); break; case SEARCH: renderDiscovery(pane); break; case MOVIES: case SERIES: renderVodLibrary(pane); break;
            // LIVE, FAVORITES and RECENTS all use the channel list.
            default: renderChannels(pane); break; }
        TextView hint = text("Remote: arrows move  ·  OK selects  ·  Back returns where you were  ·  Menu opens channel actions", 12, MUTED);
        hint.setPadding(0, dp(5), 0, 0); page.addView(hint); root.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Nav button for one page; the current page gets a "› " prefix.
     */
    private void nav(LinearLayout parent, String label, NavigationState.Page target) {
        Button item = button((navigation.current().page == target ? "› " : "") + label, "nav:" + target.name(), () -> navigate(target)); item.setTextSize(14f);
        parent.addView(item, new LinearLayout.LayoutParams(-2, dp(48)));
    }

    /**
     * Secondary pages reached through a chooser dialog.
     */
    private void showMoreNavigation() {
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        labels.add("Sports"); actions.add(() -> navigate(NavigationState.Page.SPORTS));
        labels.add("Favorites"); actions.add(() -> navigate(NavigationState.Page.FAVORITES));
        labels.add("Recently watched"); actions.add(() -> navigate(NavigationState.Page.RECENTS));
        labels.add("Settings"); actions.add(() -> navigate(NavigationState.Page.SETTINGS));
        choose("More", "Choose a section", labels, actions);
    }

    /**
     * Moves to a page. It voids in-flight detail and playback work and any startup restore, and
     * outside recordings and settings it needs live access; leaving the player also closes
     * multiview and stops on-demand playback.
     */
    private void navigate(NavigationState.Page page) {
        saveDiscoveryJourney(); detailRequest += 1L; vodLoading = false; startupResumePending = false; playbackRequest++;
        // Recordings, settings and a recording in the player stay reachable without live access.
        if (!active && page != NavigationState.Page.RECORDINGS && page != NavigationState.Page.SETTINGS
                && !(page == NavigationState.Page.PLAYER && currentRecordingId != null)) { showActivation("Verify your Help access to watch live TV. Saved recordings remain available."); return; }
        // Leaving the player ends multiview and on-demand playback, while a live channel in pane 0
        // keeps its state for the preview.
        if (navigation.current().page == NavigationState.Page.PLAYER && page != NavigationState.Page.PLAYER) {
            closeMultiview(); if (currentVod != null) stopVod();
        }
        navigation.show(page); render();
        if (page == NavigationState.Page.SPORTS) loadSports(false);
        if (page == NavigationState.Page.RECORDINGS || page == NavigationState.Page.SETTINGS) refreshRecordings(true);
    }

    /**
     * Channel list page: search and playlist actions, optional category column, a paged list of
     * filtered channels and a preview column. Focusing a row selects it for the preview; a long
     * press opens channel actions.
     */
    private void renderChannels(LinearLayout parent) {
        NavigationState.State state = navigation.current();
        LinearLayout actions = row(); actions.addView(button(state.query.isEmpty() ? "Search channels, city or team" : "Search: " + state.query,
                "channel-search", () -> editQuery(false)), new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(button("Programs", "program-search", this::showProgramSearch));
        actions.addView(button("Playlists", "channel-playlists", this::choosePlaylists));
        // Offered when the profile has a last channel and nothing is playing.
        if (profiles != null && !profiles.lastSuccessfulChannel().isEmpty() && currentChannel == null) actions.addView(button("Resume channel", "resume-last-channel", this::resumeLastChannel));
        // Clearing the query also resets scroll and paging, which no longer fit the unfiltered
        // list.
        if (!state.query.isEmpty()) actions.addView(button("Clear search", "query-clear", () -> { state.query = ""; state.scrollY = 0; state.channelPage = 0; render(); }));
        parent.addView(actions);
        LinearLayout body = row(); parent.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        if (state.page == NavigationState.Page.LIVE || state.page == NavigationState.Page.SEARCH) addCategories(body);
        LinearLayout listColumn = column(); body.addView(listColumn, new LinearLayout.LayoutParams(0, -1, 1));
        List<Channel> channels = filteredChannels();
        listColumn.addView(text(channels.size() + " channels shown" + (state.page == NavigationState.Page.FAVORITES ? " in Favorites" : ""), 13, MUTED));
        ScrollView scroll = scrollForPage(); LinearLayout list = column();
        if (channels.isEmpty()) list.addView(text(state.page == NavigationState.Page.FAVORITES
                ? "No favorites yet. Open a channel and choose Favorite, or press Menu on a channel."
                : state.page == NavigationState.Page.RECENTS
                    ? "Your recently watched channels will appear here."
                    : "No channels match. Try a shorter name, city, team, or choose All.", 17, MUTED));
        // Channels are listed 80 per page.
        int pages = Math.max(1, (channels.size() + CHANNELS_PER_PAGE - 1) / CHANNELS_PER_PAGE); int lastPage = pages - 1; state.channelPage = Math.max(0, Math.min(lastPage, state.channelPage));
        // Clamps the page into range before slicing. For 170 channels: pages = (170 + 79) / 80 =
        // 3, last page index 2 shows items 160 to 169, and a stored page 5 is clamped to 2.
        int first = state.channelPage * CHANNELS_PER_PAGE; int last = Math.min(channels.size(), first + CHANNELS_PER_PAGE);
        for (int index = first; index < last; index++) { Channel channel = channels.get(index);
            Button row = button(channelLabel(channel), "channel:" + channel.id, () -> watch(channel)); row.setMinHeight(dp(66)); row.setMaxLines(3); row.setEllipsize(TextUtils.TruncateAt.END);
            row.setOnLongClickListener(view -> { channelActions(channel); return true; });
            // Chains the shared focus-key listener so both the focus key and the preview update.
            View.OnFocusChangeListener base = focusListener("channel:" + channel.id); row.setOnFocusChangeListener((view, focused) -> { base.onFocusChange(view, focused); if (focused) { selectedChannel = channel;
            updatePreviewDetail(); } }); list.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
        scroll.addView(list); listColumn.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Pager only when more than one page exists; Previous and Next are disabled at the ends.
        if (pages > 1) { LinearLayout pager = row(); Button previous = button("‹ Previous", "channel-page-prev", () -> {
                state.channelPage = Math.max(0, state.channelPage - 1); state.scrollY = 0; render(); });
            previous.setEnabled(state.channelPage > 0); pager.addView(previous); pager.addView(text((first + 1) + "–" + last
                    + " of " + channels.size(), 13, MUTED), new LinearLayout.LayoutParams(0, dp(48), 1));
            Button next = button("Next ›", "channel-page-next", () -> { state.channelPage = Math.min(pages - 1, state.channelPage + 1); state.scrollY = 0; render(); });
            next.setEnabled(state.channelPage < lastPage); pager.addView(next); listColumn.addView(pager); }
        LinearLayout preview = column(); preview.setPadding(dp(12), dp(4), 0, 0); body.addView(preview, lp(245, -1));
        addPreview(preview);
    }

    /**
     * Category column. Views are added in this order: source filters, profile groups, then All,
     * All news and every catalog category in first-seen order. Picking one resets both the list
     * and the guide paging.
     */
    private void addCategories(LinearLayout parent) {
        ScrollView scroll = new ScrollView(this); LinearLayout categories = column();
        Set<String> values = new LinkedHashSet<>(); values.add("All"); values.add("All news");
        addSourceCategory(categories, "Curry TV", "curry"); if (preferences.getBoolean("playlist_p_enabled", true)) addSourceCategory(categories, "P playlist", "p");
        if (preferences.getBoolean("playlist_px_enabled", false)) addSourceCategory(categories, "PX playlist", "px");
        // The set skips duplicate category names, and channels with an empty category add nothing.
        for (Channel channel : catalog.cached().channels) if (!channel.category.isEmpty()) values.add(channel.category);
        if (profiles != null) for (String groupName : profiles.groups().keySet()) {
            String groupValue = "@group:" + groupName;
            categories.addView(button(groupName, "group:" + groupName, () -> { navigation.current().category = groupValue; navigation.current().scrollY = 0; navigation.current().channelPage = 0; navigation.current().guideChannelPage = 0; render(); }), lp(-1, 48)); }
        for (String category : values) { Button button = button((category.equals(navigation.current().category) ? "› " : "") + category, "category:" + category, () -> {
                navigation.current().category = category; navigation.current().scrollY = 0; navigation.current().channelPage = 0; navigation.current().guideChannelPage = 0; render(); });
            button.setTextSize(13f); categories.addView(button, lp(-1, 48)); }
        scroll.addView(categories); scroll.setPadding(0, 0, dp(8), 0); parent.addView(scroll, lp(117, -1));
        // Restores the column's scroll after layout and records later scrolling into the
        // navigation entry.
        int categoryY = navigation.current().categoryScrollY; scroll.post(() -> scroll.scrollTo(0, categoryY));
        scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> navigation.current().categoryScrollY = scrollY);
    }

    private void addSourceCategory(LinearLayout parent, String label, String sourceId) {
        String value = "@source:" + sourceId;
        Button button = button((value.equals(navigation.current().category) ? "› " : "") + label, "source:" + sourceId, () -> {
            navigation.current().category = value; navigation.current().scrollY = 0; navigation.current().channelPage = 0; navigation.current().guideChannelPage = 0; render(); });
        button.setTextSize(13f); parent.addView(button, lp(-1, 48));
    }

    private List<Channel> filteredChannels() {
        NavigationState.State state = navigation.current(); List<Channel> channels = new ArrayList<>();
        String groupName = state.category.startsWith("@group:") ? state.category.substring(7) : null;
        String category = state.page == NavigationState.Page.FAVORITES || groupName != null ? "All" : state.category;
        if (state.page == NavigationState.Page.RECENTS) {
            // A recent channel stays only if it also matches the current query.
            Set<Integer> matchingIds = new HashSet<>(); for (Channel channel : matchingChannels(state.query, "All")) matchingIds.add(channel.id);
            for (Integer recentId : recents) { Channel cached = catalog.channel(recentId);
                if (cached != null && matchingIds.contains(recentId) && (profiles == null || !profiles.hidden(cached))) channels.add(cached); }
            return channels; }
        Set<Object> groupMembers = groupName == null || profiles == null ? null
                : new LinkedHashSet<>(profiles.groups().getOrDefault(groupName, Collections.emptyList()));
        for (Channel channel : matchingChannels(state.query, category)) if ((state.page != NavigationState.Page.FAVORITES || favorites.contains(channel.id))
                && (groupMembers == null || groupMembers.contains(channel.stableId))) channels.add(channel);
        // Alternate-feed groups are collapsed only for plain category views; group and source
        // filters show every member.
        return presentedChannels(channels, groupName == null && !state.category.startsWith("@source:"));
    }

    /**
     * Two-line list label: star, name and a source tag for non-"curry" channels, then the current
     * program, a lock notice, or the category and city when no listing exists.
     */
    private String channelLabel(Channel channel) {
        String label = (favorites.contains(channel.id) ? "★ " : "") + channelDisplayName(channel)
                + ("curry".equals(channel.source) ? "" : " [" + channel.source.toUpperCase(Locale.US) + "]");
        if (!canSeePrograms(channel)) return label + "\nLocked · enter the owner PIN to view";
        Program now = catalog.now(channel.id, System.currentTimeMillis());
        return label + "\n" + (now == null ? channel.category + (channel.city.isEmpty() ? "" : " · " + channel.city) + " · No current listing" : "Now: " + now.title);
    }

    /**
     * Preview column. pane 0's video moves here when something plays, otherwise a placeholder. The
     * two bottom buttons act on the focused row, or the first row of the current page.
     */
    private void addPreview(LinearLayout parent) {
        FrameLayout video = new FrameLayout(this); video.setBackgroundColor(Color.BLACK);
        if (currentChannel == null && currentRecordingId == null) { TextView placeholder = text("Choose a channel\nto start watching", 17, MUTED);
            placeholder.setGravity(Gravity.CENTER); video.addView(placeholder, new FrameLayout.LayoutParams(-1, -1)); }
        else video.addView(engine.view(), new FrameLayout.LayoutParams(-1, -1));
        parent.addView(video, lp(-1, 132));
        if (currentChannel != null || currentRecordingId != null) parent.addView(button("Full screen · " + playerTitle(), "preview-full", this::openPlayer));
        parent.addView(playbackStatus = text(playerMessage, 12, MUTED));
        previewDetail = text("", 14, WHITE);
        previewDetail.setPadding(0, dp(8), 0, dp(5)); parent.addView(previewDetail); updatePreviewDetail();
        parent.addView(button("Watch selected", "preview-watch", () -> {    Channel channel = selectedOrFirst(); if (channel != null) watch(channel); }));
        parent.addView(button("Channel actions", "preview-actions", () -> { Channel channel = selectedOrFirst(); if (channel != null) channelActions(channel); }));
    }

    /**
     * Returns the selected channel if it is on the current page, else the page's first channel.
     * The start index is clamped to the list, so with 5 channels and a stored page 1 it becomes
     * min(80, 4) = 4.
     */
    private Channel selectedOrFirst() { List<Channel> channels = filteredChannels(); if (channels.isEmpty()) return null;
        int first = Math.min(Math.max(0, navigation.current().channelPage) * CHANNELS_PER_PAGE, channels.size() - 1); int last = Math.min(channels.size(), first + CHANNELS_PER_PAGE);
        if (selectedChannel != null) for (int index = first; index < last; index++) if (channels.get(index).id == selectedChannel.id) return channels.get(index);
        return channels.get(first);
    }

    /**
     * Now and next text for the preview; locked channels show only their name.
     */
    private void updatePreviewDetail() { if (previewDetail == null) return; Channel channel = selectedOrFirst();
        if (channel == null) { previewDetail.setText("Select a channel to see its guide."); return; }
        if (!canSeePrograms(channel)) { previewDetail.setText(channelDisplayName(channel) + "\nLocked · select Watch to unlock"); return; }
        Program now = catalog.now(channel.id, System.currentTimeMillis()); Program next = catalog.next(channel.id, System.currentTimeMillis());
        String value = channelDisplayName(channel) + "\n" + (now == null ? "Current listing unavailable"
                : time(now.startMs) + "–" + time(now.endMs) + "  " + now.title);
        if (next != null) value += "\nNext: " + time(next.startMs) + "  " + next.title;
        if (channel.backupGuide) value += "\nNetwork guide; backup-feed programming can differ.";
        previewDetail.setText(value);
    }

    /**
     * The guide shows three hours at a time in half-hour markers, with 40 channels per page.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long HALF_HOUR = 30L * 60L * 1000L;
    private static final long COUCH_GUIDE_WINDOW_MS = 3L * HOUR;
    private static final int GUIDE_PAGE_SIZE = 40;

    /**
     * One dialog edits either the sports team filter or the channel query; both Search and Clear
     * reset scroll and paging.
     */
    private void editQuery(boolean team) {
        String hint = team ? "Team or city" : "Channel, city, team or keyword";
        NavigationState.State pageState = navigation.current();
        EditText input = edit(hint, team ? pageState.team : pageState.query, InputType.TYPE_CLASS_TEXT);
        showDialog(new AlertDialog.Builder(this).setTitle(team ? "Find a team" : "Search channels")
                .setView(input).setNegativeButton("Cancel", null).setNeutralButton("Clear", (d, w) -> {
                    if (team) navigation.current().team = ""; else navigation.current().query = "";
                    navigation.current().scrollY = 0; navigation.current().guideChannelPage = 0;
                    navigation.current().channelPage = 0; render();
                }).setPositiveButton("Search", (d, w) -> {
                    if (team) navigation.current().team = input.getText().toString().trim();
                    else navigation.current().query = input.getText().toString().trim();
                    navigation.current().scrollY = 0; navigation.current().guideChannelPage = 0;
                    navigation.current().channelPage = 0; render();
                }).create());
    }

    // Moves a guide that follows "now" to the current date and window; returns whether it moved.
    private boolean updateGuideClock(long now) {
        // Only a guide following "now" moves; the state is written even when unchanged, and the
        // result reports whether a re-render is needed.
        NavigationState.State state = navigation.current();
        boolean changed = false;
        if (state.page == NavigationState.Page.GUIDE && state.guideFollowNow) {
            GuideClock.Current current = GuideClock.current(now, TimeZone.getDefault());
            if (!current.date.equals(state.date) || current.windowStartMs != state.guideWindowStartMs) {
                changed = true;
            }
            state.date = current.date;
            state.guideWindowStartMs = current.windowStartMs;
        }
        return changed;
    }

    /**
     * Re-renders the guide when "now" moved into a new window or metadata is waiting. It holds off
     * while the window lacks focus or any app dialog shows, so a re-render never changes the page
     * under an open dialog.
     */
    private void refreshGuideClock(long now) {
        if (resumed && !destroyed && ready && (active || localOnly)
                && navigation.current().page == NavigationState.Page.GUIDE && hasWindowFocus()) {
            for (Dialog dialog : appDialogs) {
                if (dialog.isShowing()) return;
            }
            if (updateGuideClock(now) || guideMetadataRefreshPending) {
                guideMetadataRefreshPending = false;
                render();
            }
        }
    }

    /**
     * Returns the guide to following the current time and re-renders at the current window.
     */
    private void showGuideNow() {
        navigation.current().guideFollowNow = true;
        updateGuideClock(System.currentTimeMillis());
        render();
    }

    /**
     * Builds the guide page: tool row, category column, preview with live video, time markers and
     * channel rows whose program buttons are placed by width after layout.
     */
    private void renderGuide(LinearLayout page) {
        guideMetadataRefreshPending = false;
        NavigationState.State state = navigation.current();
        updateGuideClock(System.currentTimeMillis());
        long dayStart = dayStart(state.date), dayEnd = nextDayStart(state.date);
        // A stored window start outside the selected day, such as the 0 set by setDate, is
        // recomputed for that day.
        if (state.guideWindowStartMs < dayStart || state.guideWindowStartMs >= dayEnd) {
            state.guideWindowStartMs = GuideWindowStart.resolve(dayStart, dayEnd,
                    System.currentTimeMillis(), TimeZone.getDefault());
        }
        // The window ends at the day's end at most, so a window starting at 22:00 covers two
        // hours.
        long start = state.guideWindowStartMs,
                end = Math.min(dayEnd, start + COUCH_GUIDE_WINDOW_MS);
        LinearLayout tools = row();
        tools.addView(button("‹ Day", "guide-prev", () -> changeDate(-1)));
        tools.addView(button(displayDay(state.date), "guide-date", this::chooseDate));
        tools.addView(button("Now", "guide-today", this::showGuideNow));
        tools.addView(button("Day ›", "guide-next", () -> changeDate(1)));
        tools.addView(button("‹ 3h", "guide-earlier", () -> shiftGuideWindow(-1)));
        tools.addView(button("3h ›", "guide-later", () -> shiftGuideWindow(1)));
        tools.addView(button(state.query.isEmpty() ? "Find channel" : state.query,
                "guide-search", () -> editQuery(false)), new LinearLayout.LayoutParams(0, dp(48), 1));
        tools.addView(button("Refresh", "guide-refresh", () -> refreshMetadata(true)));
        page.addView(tools);

        LinearLayout body = row();
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        addCategories(body);
        LinearLayout guide = column();
        body.addView(guide, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout preview = row();
        previewDetail = text("Select a channel or program to see details.", 15, WHITE);
        previewDetail.setMaxLines(4);
        previewDetail.setEllipsize(TextUtils.TruncateAt.END);
        preview.addView(previewDetail, new LinearLayout.LayoutParams(0, dp(96), 1));
        FrameLayout previewContainer = new FrameLayout(this);
        previewContainer.setBackgroundColor(Color.BLACK);
        if (currentChannel != null || currentRecordingId != null) {
            // The preview video is focusable and opens the player; its focus ring is drawn as a
            // foreground drawable.
            previewContainer.addView(engine.view(), new FrameLayout.LayoutParams(-1, -1));
            StateListDrawable focus = new StateListDrawable();
            GradientDrawable selected = panel(0, MINT);
            selected.setStroke(dp(3), MINT);
            focus.addState(new int[]{android.R.attr.state_focused}, selected);
            focus.addState(new int[]{}, panel(0, 0));
            previewContainer.setForeground(focus);
            previewContainer.setFocusable(true);
            previewContainer.setFocusableInTouchMode(true);
            previewContainer.setTag("guide-preview");
            previewContainer.setOnFocusChangeListener(focusListener("guide-preview"));
            previewContainer.setOnClickListener(v -> openPlayer());
            focusViews.put("guide-preview", previewContainer);
            previewContainer.setContentDescription("Open player");
        } else {
            TextView placeholder = text("Preview", 14, MUTED);
            placeholder.setGravity(Gravity.CENTER);
            previewContainer.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        }
        preview.addView(previewContainer, lp(170, 96));
        guide.addView(preview);

        TextView notice = text(guideNotice(), 12, MUTED);
        notice.setSingleLine(true);
        notice.setEllipsize(TextUtils.TruncateAt.END);
        guide.addView(notice, lp(-1, 24));

        LinearLayout timeline = row();
        timeline.addView(text("CHANNEL", 13, MUTED), lp(151, 35));
        FrameLayout timeTrack = new FrameLayout(this);
        timeline.addView(timeTrack, new LinearLayout.LayoutParams(0, dp(35), 1));
        // One marker per half hour, placed by pixel position once the track has a width.
        for (long slot = start; slot < end; slot += HALF_HOUR) {
            TextView marker = text(time(slot), 12, MUTED);
            long markerStart = slot;
            timeTrack.addView(marker, new FrameLayout.LayoutParams(dp(95), -1));
            timeTrack.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                if (right <= left) return;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marker.getLayoutParams();
                // Converts the marker's time into a pixel offset within the track's current width.
                int position = new TvGuideTimeline(start, end, right - left).position(markerStart);
                // Set only on a change: setting them requests another layout, which runs this
                // listener again, so an unchanged margin would relayout the guide every frame.
                if (params.leftMargin == position) return;
                params.leftMargin = position;
                marker.setLayoutParams(params);
            });
        }
        addGuideNowMarker(timeTrack, start, end);
        guide.addView(timeline);

        ScrollView rows = scrollForPage();
        LinearLayout guideRows = column();
        List<Channel> filtered = filteredChannels();
        // Same clamped paging as the channel list, with 40 rows per page.
        int pageCount = Math.max(1, (filtered.size() + GUIDE_PAGE_SIZE - 1) / GUIDE_PAGE_SIZE);
        int lastPage = pageCount - 1;
        state.guideChannelPage = Math.max(0, Math.min(lastPage, state.guideChannelPage));
        int first = state.guideChannelPage * GUIDE_PAGE_SIZE;
        int last = Math.min(filtered.size(), first + GUIDE_PAGE_SIZE);
        if (filtered.isEmpty()) guideRows.addView(text("No matching guide channels. Clear the search or choose another category.",
                17, MUTED));
        for (int index = first; index < last; index++) {
            Channel mappedChannel = filtered.get(index);
            LinearLayout channelLine = row();
            Button channelButton = button((favorites.contains(mappedChannel.id) ? "★ " : "") +
                    channelDisplayName(mappedChannel) + (canSeePrograms(mappedChannel) ? "\nWatch live" : "\nLocked · select to unlock"),
                    "guide-channel:" + mappedChannel.id, () -> watch(mappedChannel));
            channelButton.setMinHeight(dp(72));
            channelButton.setTextSize(13);
            channelButton.setMaxLines(2);
            channelButton.setEllipsize(TextUtils.TruncateAt.END);
            channelButton.setOnLongClickListener(v -> { channelActions(mappedChannel); return true; });
            View.OnFocusChangeListener channelFocus = focusListener("guide-channel:" + mappedChannel.id);
            channelButton.setOnFocusChangeListener((v, hasFocus) -> {
                channelFocus.onFocusChange(v, hasFocus);
                if (hasFocus) showGuideDetail(mappedChannel, null);
            });
            channelLine.addView(channelButton, lp(151, 76));
            FrameLayout programTrack = new FrameLayout(this);
            channelLine.addView(programTrack, new LinearLayout.LayoutParams(0, dp(76), 1));
            boolean hasProgram = false;
            // Locked channels get no programs, so their track shows a lock notice instead.
            for (GuideProgramSlots.Slot programSlot : GuideProgramSlots.resolve(
                    canSeePrograms(mappedChannel) ? catalog.programsFor(mappedChannel.id)
                            : Collections.emptyList(), start, end)) {
                Program program = programSlot.program;
                hasProgram = true;
                // Key format "program:<channel>:<start>", which render() parses to fall back to
                // the channel row.
                String key = "program:" + mappedChannel.id + ":" + program.startMs;
                long clock = System.currentTimeMillis();
                // NOW compares the clock with the clipped slot bounds, while the label shows the
                // program's full times.
                Button programButton = button((programSlot.startMs <= clock && clock < programSlot.endMs
                                ? "NOW · " : "") + time(program.startMs) + "–" +
                                time(program.endMs) + "\n" + program.title,
                        key, () -> programDetails(mappedChannel, program));
                programButton.setTextSize(13);
                programButton.setMaxLines(3);
                programButton.setMinWidth(0);
                programButton.setMinimumWidth(0);
                programButton.setPadding(dp(4), dp(4), dp(4), dp(4));
                programButton.setEllipsize(TextUtils.TruncateAt.END);
                programButton.setContentDescription(channelDisplayName(mappedChannel) + ", " +
                        program.title + ", " + time(program.startMs) + " to " +
                        time(program.endMs));
                View.OnFocusChangeListener programFocus = focusListener(key);
                programButton.setOnFocusChangeListener((v, hasFocus) -> {
                    programFocus.onFocusChange(v, hasFocus);
                    if (hasFocus) showGuideDetail(mappedChannel, program);
                });
                // Program buttons start invisible, 1 pixel wide and unfocusable until the first
                // layout places them, so the D-pad cannot land on an unplaced button.
                programButton.setVisibility(View.INVISIBLE);
                programButton.setFocusable(false);
                programTrack.addView(programButton, new FrameLayout.LayoutParams(1, -1));
                programTrack.addOnLayoutChangeListener((view, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (right <= left) return;
                    TvGuideTimeline.Segment segment = programSlot.segment(
                            new TvGuideTimeline(start, end, right - left));
                    // A program with no visible segment at this width is hidden and its focus
                    // entry removed.
                    if (segment == null) {
                        programButton.setFocusable(false);
                        programButton.setVisibility(View.GONE);
                        if (focusViews.get(key) == programButton) focusViews.remove(key);
                        return;
                    }
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) programButton.getLayoutParams();
                    // Layout params are reassigned only on a change, since doing so requests
                    // another layout and runs this listener again.
                    if (params.leftMargin != segment.left || params.width != segment.width()) {
                        params.leftMargin = segment.left;
                        params.width = segment.width();
                        programButton.setLayoutParams(params);
                    }
                    programButton.setVisibility(View.VISIBLE);
                    programButton.setFocusable(true);
                    programButton.setFocusableInTouchMode(true);
                    // Registered only after placement, so focus restoration can find it.
                    focusViews.put(key, programButton);
                });
            }
            if (!hasProgram) programTrack.addView(text(canSeePrograms(mappedChannel) ? "No listings" : "Program information locked", 14, MUTED),
                    new FrameLayout.LayoutParams(-1, -1));
            addGuideNowMarker(programTrack, start, end);
            guideRows.addView(channelLine);
        }
        rows.addView(guideRows);
        guide.addView(rows, new LinearLayout.LayoutParams(-1, 0, 1));

        if (pageCount > 1) {
            LinearLayout navigationRow = row();
            // Channel paging for the guide; each move resets scroll to the top.
            Button previous = button("‹ Channels", "guide-page-prev", () -> {
                state.guideChannelPage = Math.max(0, state.guideChannelPage - 1);
                state.scrollY = 0;
                render();
            });
            previous.setEnabled(state.guideChannelPage > 0);
            navigationRow.addView(previous);
            navigationRow.addView(text((first + 1) + "–" + last + " of " + filtered.size(),
                    13, MUTED), new LinearLayout.LayoutParams(0, dp(48), 1));
            Button next = button("Channels ›", "guide-page-next", () -> {
                state.guideChannelPage = Math.min(pageCount - 1, state.guideChannelPage + 1);
                state.scrollY = 0;
                render();
            });
            next.setEnabled(state.guideChannelPage < lastPage);
            navigationRow.addView(next);
            guide.addView(navigationRow);
        }
    }

    /**
     * Fills the guide's detail text for a focused channel or program; the selection changes even
     * when no detail view exists.
     */
    private void showGuideDetail(Channel guideChannel, Program focusedProgram) {
        selectedChannel = guideChannel;
        if (previewDetail == null) return;
        if (!canSeePrograms(guideChannel)) {
            previewDetail.setText(channelDisplayName(guideChannel) + "\nLocked · select channel to unlock");
            return;
        }
        Program program = focusedProgram != null ? focusedProgram :
                catalog.now(guideChannel.id, System.currentTimeMillis());
        String detail = channelDisplayName(guideChannel) + "\n";
        if (program != null) {
            detail += program.title + " · " + time(program.startMs) + "–" +
                    time(program.endMs) + (program.description.isEmpty() ? ""
                    : "\n" + program.description);
        } else detail += "No current listing";
        if (guideChannel.backupGuide) {
            detail += "\nNetwork guide; backup-feed programming can differ.";
        }
        previewDetail.setText(detail);
    }

    /**
     * Draws the 2dp "now" line in a track. It moves on every layout and once a minute while the
     * track is attached; detaching stops the minute tick.
     */
    private void addGuideNowMarker(FrameLayout track, long start, long end) {
        View marker = new View(this);
        marker.setBackgroundColor(0xffffd166);
        marker.setClickable(false);
        track.addView(marker, new FrameLayout.LayoutParams(dp(2), -1));
        Runnable update = () -> {
            if (track.getWidth() <= 0) return;
            int position = new TvGuideTimeline(start, end, track.getWidth())
                    .marker(System.currentTimeMillis());
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marker.getLayoutParams();
            // Negative positions mean now lies outside the window; the line is hidden then.
            int left = Math.max(0, position);
            if (params.leftMargin != left) {
                params.leftMargin = left;
                marker.setLayoutParams(params);
            }
            marker.setVisibility(position < 0 ? View.GONE : View.VISIBLE);
        };
        track.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> update.run());
        Runnable tick = new Runnable() {
            @Override public void run() {
                // Pending ticks are removed first so the attach listener and the direct call below
                // do not start two loops.
                track.removeCallbacks(this);
                if (!track.isAttachedToWindow() || destroyed) return;
                update.run();
                track.postDelayed(this, MINUTE);
            }
        };
        track.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { tick.run(); }
            @Override public void onViewDetachedFromWindow(View view) { track.removeCallbacks(tick); }
        });
        if (track.isAttachedToWindow()) tick.run();
    }

    /**
     * Moves the guide by three hours and stops it following "now". Forward is capped at the day's
     * end, which then becomes the next day at midnight: a 22:30 start moves to the next day's
     * 00:00. Back from the start of a day goes three hours into the previous day, no earlier than
     * that day's start. The date is then taken from the new window start.
     */
    private void shiftGuideWindow(int direction) {
        NavigationState.State state = navigation.current();
        state.guideFollowNow = false;
        long dayStart = dayStart(state.date);
        long dayEnd = nextDayStart(state.date);
        if (direction > 0) {
            state.guideWindowStartMs = Math.min(dayEnd, state.guideWindowStartMs + COUCH_GUIDE_WINDOW_MS);
        } else if (state.guideWindowStartMs == dayStart) {
            state.guideWindowStartMs = Math.max(dayStart(day(dayStart - 1L)),
                    dayStart - COUCH_GUIDE_WINDOW_MS);
        } else {
            state.guideWindowStartMs = Math.max(dayStart, state.guideWindowStartMs - COUCH_GUIDE_WINDOW_MS);
        }
        state.date = day(state.guideWindowStartMs);
        state.scrollY = 0;
        render();
    }

    /**
     * Guide status line from the catalog's guide state; any other state reads as updated.
     */
    private String guideNotice() {
        String status = catalog.cached().guideStatus;
        if ("stale".equals(status)) return "Saved guide listings are old; refresh to check for updates.";
        if ("unavailable".equals(status)) return "Guide is temporarily unavailable; channels can still play.";
        if ("cached".equals(status)) return "Showing saved guide listings.";
        return "Guide updated.";
    }

    /**
     * Program dialog: time, description, backup-feed note and an ended, airing or upcoming notice,
     * with Watch, Record, Record series and Favorite buttons. Recording and series buttons appear
     * only before the program ends, and recording starts at the later of now and the program
     * start.
     */
    private void programDetails(Channel selectedChannel, Program selectedProgram) {
        if (selectedChannel == null || !discoverySources().contains(selectedChannel.source)) {
            toast("This channel source is no longer available.");
            return;
        }
        // A locked channel asks for the PIN and reopens this dialog once allowed.
        if (!ensureChannelAccess(selectedChannel, () -> programDetails(selectedChannel, selectedProgram))) return;
        LinearLayout content = dialogColumn();
        content.addView(text(selectedChannel.name + "  ·  " + fullTime(selectedProgram.startMs) +
                "–" + time(selectedProgram.endMs), 15, MUTED));
        content.addView(text(selectedProgram.description.isEmpty()
                ? "No description was supplied for this program." : selectedProgram.description,
                17, WHITE));
        if (selectedChannel.backupGuide) content.addView(text("This backup feed uses the network guide. Its exact programming may differ.",
                14, MUTED));
        content.addView(text(selectedProgram.endMs <= System.currentTimeMillis()
                        ? "This program has ended. Catch-up is not supplied by this channel."
                        : selectedProgram.startMs <= System.currentTimeMillis()
                        ? "Recording starts now and saves the remaining program."
                        : "The TV must remain powered and connected at the scheduled time.",
                14, MUTED));
        // The dialog is created before its buttons are added, so each button can dismiss it.
        AlertDialog details = new AlertDialog.Builder(this).setTitle(selectedProgram.title)
                .setView(wrap(content)).setNegativeButton("Back", null).create();
        content.addView(button("Watch channel live", "detail-watch", () -> {
            details.dismiss();
            watch(selectedChannel);
        }));
        if (selectedProgram.endMs > System.currentTimeMillis()) {
            content.addView(button(selectedProgram.startMs > System.currentTimeMillis()
                            ? "Schedule recording" : "Record remaining program", "detail-record", () -> {
                details.dismiss();
                confirmRecording(selectedChannel, selectedProgram.title,
                        Math.max(System.currentTimeMillis(), selectedProgram.startMs),
                        selectedProgram.endMs);
            }));
        }
        if (selectedProgram.endMs > System.currentTimeMillis()) {
            content.addView(button("Record series", "detail-series", () -> {
                details.dismiss();
                showCreateSeries(selectedChannel, selectedProgram);
            }));
        }
        content.addView(button(favorites.contains(selectedChannel.id)
                ? "Remove favorite" : "Add favorite", "detail-favorite", () -> {
            toggleFavorite(selectedChannel);
            details.dismiss();
            render();
        }));
        showDialog(details);
    }

    /**
     * A schedule is due when it was never requested or the last request for this league and day
     * started a minute or more ago.
     */
    private boolean sportsDue() {
        Long last = sportsAttempts.get(navigation.current().league + ":" + navigation.current().date);
        return last == null || System.currentTimeMillis() - last >= MINUTE;
    }

    /**
     * Sports page: league, date and team filters, then one card per matching game with Watch
     * buttons for channels the catalog has. Cached results for the league and day show at once,
     * and a due load is posted.
     */
    private void renderSports(LinearLayout body) {
        LinearLayout leagues = row();
        String[] names = {"mlb", "nfl", "nba"};
        for (String league : names) {
            leagues.addView(button((navigation.current().league.equals(league) ? "› " : "") + league.toUpperCase(Locale.US), "league:" + league, () -> {
                navigation.current().league = league;
                navigation.current().scrollY = 0;
                games = Collections.emptyList();
                render();
                loadSports(false);
            }), new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        body.addView(leagues);

        LinearLayout dateRow = row();
        dateRow.addView(button("‹ Day", "sports-prev", () -> changeDate(-1)));
        dateRow.addView(button(displayDay(navigation.current().date), "sports-date", this::chooseDate),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        dateRow.addView(button("Today", "sports-today", () -> setDate(day(System.currentTimeMillis()))));
        dateRow.addView(button("Day ›", "sports-next", () -> changeDate(1)));
        body.addView(dateRow);

        LinearLayout team = row();
        team.addView(button(navigation.current().team.isEmpty() ? "Find team or city" : "Team: " + navigation.current().team,
                "sports-team", () -> editQuery(true)), new LinearLayout.LayoutParams(0, dp(48), 1));
        team.addView(button(sportsLoading ? "Loading…" : "Refresh", "sports-refresh", () -> loadSports(true)));
        body.addView(team);
        body.addView(text("Times use your TV's timezone. Broadcast links depend on regional rights; a listed channel may show another game.", 13, MUTED));

        String key = navigation.current().league + ":" + navigation.current().date;
        // Changing league or day shows any cached schedule at once and clears the old error.
        if (!key.equals(sportsKey)) {
            games = sportsResults.containsKey(key) ? sportsResults.get(key) : Collections.emptyList();
            sportsError = "";
        }
        ScrollView scroll = scrollForPage();
        LinearLayout list = column();
        // An empty filter matches every game, since tokensMatch then tests for the empty string.
        String filter = navigation.current().team.toLowerCase(Locale.ROOT);
        int matches = 0;
        if (!sportsError.isEmpty()) {
            list.addView(text(sportsError + (games.isEmpty() ? "" : " Showing the last saved schedule."),
                    15, RED));
        }
        for (SportsGame game : games) {
            if (!tokensMatch(filter, game.away + " " + game.home)) continue;
            matches++;
            LinearLayout card = column();
            card.setPadding(dp(12), dp(8), dp(12), dp(10));
            card.setBackground(panel(PANEL, LINE));
            // A score shows only when both sides have one.
            String score = game.awayScore == null || game.homeScore == null ? "" : "   " + game.awayScore + "–" + game.homeScore;
            card.addView(text(game.away + "  at  " + game.home + score, 19, WHITE));
            card.addView(text((game.timeConfirmed ? time(game.startMs) : "Time TBD") + "  ·  " + game.status, 14, MINT));
            LinearLayout links = row();
            int linked = 0;
            for (Integer id : game.channelIds) {
                Channel channel = catalog.channel(id);
                // Channel ids missing from the catalog are skipped, and a game with none left says
                // so instead of showing buttons.
                if (channel == null) continue;
                linked++;
                links.addView(button("Watch " + channel.name, "game:" + game.id + ":" + id, () -> watch(channel)));
            }
            if (linked == 0) {
                card.addView(text("No matching broadcast channel is available in this catalog. This listing does not include a playable game feed.",
                        14, MUTED));
            } else {
                HorizontalScrollView choices = new HorizontalScrollView(this);
                choices.addView(links);
                card.addView(choices);
            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.bottomMargin = dp(8);
            list.addView(card, p);
        }
        if (matches == 0) {
            list.addView(text(sportsLoading ? "Loading the real league schedule…"
                    : !filter.isEmpty() ? "No games match this team on the selected day. Clear the team filter or choose another day."
                    : sportsError.isEmpty() ? "No games are scheduled for this league on this day." : "Choose Refresh to try again.",
                    17, MUTED));
        }
        scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Posted rather than called, since loadSports renders and would rebuild this page while it
        // is being built.
        if (!sportsLoading && sportsDue()) main.post(() -> loadSports(false));
    }

    /**
     * Loads one league and day on a worker. One load per key runs at a time; without force it
     * waits out sportsDue. A failed load shows cached games with an error, and the result applies
     * only if it is the newest request and the page still shows that key.
     */
    private void loadSports(boolean force) {
        if (!ready || !active || navigation.current().page != NavigationState.Page.SPORTS) { return; }
        String league = navigation.current().league, date = navigation.current().date, key = league + ":" + date;
        if (sportsLoading && key.equals(sportsKey)) return;
        if (!force && !sportsDue() && key.equals(sportsKey)) return;
        int request = ++sportsRequest; sportsLoading = true; sportsKey = key; sportsError = "";
        // The attempt time is recorded when a load starts, so a failed load also waits a minute
        // before an automatic retry.
        sportsAttempts.put(key, System.currentTimeMillis());
        render();
        workers.execute(() -> {
            List<SportsGame> loaded; String error;
            try { loaded = sports.load(league, date); error = sports.lastError(); }
            catch (Exception e) { loaded = sports.cached(league, date); error = "The schedule could not refresh. Check your connection and choose Refresh."; }
            final List<SportsGame> result = loaded; final String message = error;
            main.post(() -> {
                if (destroyed || request != sportsRequest) return;
                sportsLoading = false;
                if (navigation.current().page == NavigationState.Page.SPORTS && key.equals(navigation.current().league + ":" + navigation.current().date)) {
                    games = result; sportsResults.put(key, result); sportsError = message; render();
                }
            });
        });
    }

    /**
     * Live access needs both the active flag and an unexpired deadline on the elapsed clock.
     */
    private boolean liveAccess() { return active && SystemClock.elapsedRealtime() < entitlementUntilElapsed; }

    /**
     * Plays a live channel in pane 0. The channel is looked up again and its source and profile
     * checked, possibly through a PIN prompt that resumes this call. In multiview the focused pane
     * changes instead. On-demand titles and recordings stop first, and picking the playing channel
     * again only resumes it.
     */
    private void watch(Channel channel) {
        startupResumePending = false;
        resumeOnPlayerReturn = false;
        if (channel == null) { return; }
        Channel current = catalog.channel(channel.id);
        if (current == null || !discoverySources().contains(current.source)) { toast("This channel source is no longer available."); return; }
        if (!ensureChannelAccess(current, () -> watch(current))) return;
        if (multiView && navigation.current().page == NavigationState.Page.PLAYER) {
            changeMultiviewChannel(multiState.focused(), current);
            return;
        }
        // Checked after the multiview path because changeMultiviewChannel does its own access
        // check.
        if (!liveAccess()) { denyActivation("Verify your Help access to watch live TV. Your saved recordings remain available."); return; }
        playbackRequest++;
        stopVod();
        if (currentRecordingId != null) {
            engine.stop();
            recorder.releasePlayback(currentRecordingId);
            currentRecordingId = null;
            currentRecordingTitle = null;
        }
        if (currentChannel != null && currentChannel.id == current.id) {
            if (!engine.desiredPlayback()) engine.resume();
        } else {
            // Only a real channel change updates Previous channel, so re-selecting the same one
            // keeps the back target.
            previousChannel = currentChannel;
            currentChannel = current;
            selectedChannel = currentChannel;
            engine.play(currentChannel);
        }
        openPlayer();
    }

    /**
     * Opens full-screen playback when any media is loaded, with the controls shown and the
     * auto-hide timer armed.
     */
    private void openPlayer() {
        startupResumePending = false;
        if (currentChannel == null && currentRecordingId == null && currentVod == null) { toast("Choose a live channel or saved recording first."); return; }
        saveDiscoveryJourney(); navigation.show(NavigationState.Page.PLAYER); overlayVisible = true; render(); armOverlayTimer();
    }

    /**
     * Pane 0 is the main engine and channel; panes 1 to 3 come from the arrays; other indexes give
     * null.
     */
    private PlaybackEngine paneEngine(int p) { return p == 0 ? engine : p > 0 && p < 4 ? extraPlayers[p] : null; }
    private Channel paneChannel(int p) { return p == 0 ? currentChannel : p > 0 && p < 4 ? extraChannels[p] : null; }
    /**
     * Without multiview the selected pane is always 0.
     */
    private int selectedPane() { return multiView ? multiState.focused() : 0; }
    private PlaybackEngine selectedEngine() { PlaybackEngine p = paneEngine(selectedPane()); return p == null ? engine : p; }
    private Channel selectedLiveChannel() { return paneChannel(selectedPane()); }

    /**
     * Stores a pane's status and refreshes labels, the status line and the overlay state; pane 0
     * also updates playerMessage.
     */
    private void updatePaneStatus(int pane, String message) {
        if (destroyed) return;
        paneMessages[pane] = message;
        if (pane == 0) playerMessage = message;
        updatePaneLabels();
        updatePlaybackStatus();
        updateOverlayForPlayback();
    }

    /**
     * Shows the controls when the failing pane is the one in front on the player page.
     */
    public void showPlaybackFailure(int pane) {
        if (!destroyed && navigation != null && navigation.current().page == NavigationState.Page.PLAYER && pane == selectedPane()) setOverlay(true);
    }

    /**
     * Player page: one engine view, one expanded pane, or a grid with one row for up to two panes
     * and two rows otherwise. Empty cells get an Add screen button, so three open panes leave one
     * add cell. A bottom overlay holds the controls.
     */
    private void renderPlayer() {
        LinearLayout player = column(); player.setBackgroundColor(Color.BLACK);
        if (multiView) {
            if (multiState.expanded() >= 0) addPane(player, multiState.expanded(), 1);
            else {
                List<Integer> active = new ArrayList<>();
                for (int i = 0; i < 4; i++) if (multiState.active(i)) active.add(i);
                int rows = active.size() <= 2 ? 1 : 2;
                for (int r = 0; r < rows; r++) {
                    LinearLayout band = row();
                    player.addView(band, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    for (int c = 0; c < 2; c++) {
                        int idx = r * 2 + c;
                        if (idx < active.size()) addPane(band, active.get(idx), 0);
                        else band.addView(button("+ Add screen", "pane-add", () -> chooseMultiviewChannel(-1)),
                                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    }
                }
            }
        } else player.addView(engine.view(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new FrameLayout(this); overlay.setBackgroundColor(0xE6071A13);
        LinearLayout controls = column();
        controls.setPadding(dp(24), dp(12), dp(24), dp(15));
        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("‹ Back", "player-back", this::goBack), lp(102, 48));
        playTitle = text(playerTitle(), 23, WHITE); playTitle.setTypeface(null, Typeface.BOLD);
        top.addView(playTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        top.addView(text("CURRY TV", 18, MINT)); controls.addView(top);
        controls.addView(playNow = text("", 15, WHITE));
        controls.addView(playbackStatus = text("", 13, MUTED));
        LinearLayout actions = row();
        actions.addView(pauseButton = button(anyPlayerDesired() ? (multiView ? "Pause all" : "Pause") : (multiView ? "Play all" : "Play"), "player-pause", this::togglePlayback));
        actions.addView(button("Retry", "player-retry", () -> {
            if (currentVod != null) retryVodTicket(); else selectedEngine().retry();
            armOverlayTimer();
        }));
        // Seek buttons appear only on a single screen with on-demand, recorded or time-shifted
        // live media.
        if (!multiView && (currentVod != null || currentRecordingId != null || engine.timeshiftState().available)) {
            actions.addView(button("−30 sec", "player-rewind", () -> seek(-30_000L)));
            actions.addView(button("+30 sec", "player-forward", () -> seek(30_000L)));
        }
        // Live-only actions appear when the selected pane has a channel; rewind and previous
        // channel exist only on a single screen.
        if (selectedLiveChannel() != null) {
            if (!multiView) actions.addView(button("Live rewind", "player-timeshift", this::showLiveRewind));
            actions.addView(button(multiView ? "Pane options" : "Multiview · up to 4", "player-multi", this::multiOptions));
            actions.addView(button("☆ Favorite", "player-favorite", () -> { Channel c = selectedLiveChannel(); if (c != null) { toggleFavorite(c); updatePlayerInfo(); }}));
            actions.addView(button("Record", "player-record", () -> { Channel c = selectedLiveChannel(); if (c != null) recordNow(c); }));
            if (!multiView) actions.addView(button("Previous channel", "player-previous", () -> { if (previousChannel != null) watch(previousChannel); else toast("Watch another channel first."); }));
        }
        actions.addView(button("Sound / subtitles", "player-tracks", this::chooseTracks));
        actions.addView(button("Picture size", "player-scale", this::chooseScale));
        if (currentVod != null && "episode".equals(currentVod.type)) actions.addView(button("Next episode", "player-next-episode", this::nextVodEpisode));
        actions.addView(button(currentVod == null ? "Info / guide" : "Title details", "player-info", this::currentInfo));
        actions.addView(button("Hide controls", "player-hide", () -> setOverlay(false)));
        HorizontalScrollView actionScroll = new HorizontalScrollView(this); actionScroll.addView(actions); controls.addView(actionScroll);
        controls.addView(text(multiView ? "Arrows select a screen · OK / Menu opens its options · Back restores the grid or returns to browsing · Play/Pause controls all screens"
                : "OK shows controls · Up / Down changes channel · Menu opens actions · Back returns to browsing", 12, MUTED));
        overlay.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        overlay.setVisibility(overlayVisible ? View.VISIBLE : View.GONE); updatePlayerInfo(); updatePlaybackStatus(); updatePaneLabels();
        // With the controls hidden, root takes focus so dispatchKeyEvent receives the D-pad keys.
        root.setFocusable(true); root.setFocusableInTouchMode(true); if (!overlayVisible) root.requestFocus();
    }

    /**
     * Adds one focusable pane frame with its engine view and a label. Focus selects the pane and
     * its audio; a click also opens its options. Span 1 fills the height for the expanded pane,
     * span 0 takes a grid cell.
     */
    private void addPane(LinearLayout parent, int pane, int span) {
        FrameLayout wrap = new FrameLayout(this); wrap.setPadding(dp(3), dp(3), dp(3), dp(3));
        PlaybackEngine target = paneEngine(pane); if (target != null) wrap.addView(target.view(), new FrameLayout.LayoutParams(-1, -1));
        TextView label = text("", 12, WHITE); label.setBackgroundColor(0xCF071A13); label.setPadding(dp(8), dp(4), dp(8), dp(4)); label.setMaxLines(3);
        wrap.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        wrap.setTag("pane:" + pane); wrap.setFocusable(true); wrap.setFocusableInTouchMode(true);
        wrap.setOnFocusChangeListener((view, focused) -> { if (focused) focusMultiviewPane(pane); });
        wrap.setOnClickListener(view -> { focusMultiviewPane(pane); paneOptions(pane); });
        paneFrames[pane] = wrap; paneLabels[pane] = label; focusViews.put("pane:" + pane, wrap);
        parent.addView(wrap, span == 1 ? new LinearLayout.LayoutParams(-1, 0, 1) : new LinearLayout.LayoutParams(0, -1, 1));
    }

    /**
     * Redraws each shown pane's border, brighter and wider for the focused pane, and its label
     * with a note mark on the audible pane.
     */
    private void updatePaneLabels() {
        if (!multiView) return;
        for (int i = 0; i < 4; i++) {
            if (paneFrames[i] == null) continue;
            GradientDrawable border = new GradientDrawable(); border.setColor(Color.BLACK); border.setStroke(dp(i == multiState.focused() ? 3 : 1), i == multiState.focused() ? MINT : LINE);
            paneFrames[i].setBackground(border); Channel c = paneChannel(i); String message = paneMessages[i]; TextView label = paneLabels[i];
            label.setText((i == multiState.audible() ? "♪ " : "") + (i + 1) + " · " + (c == null ? "Choose channel" : channelDisplayName(c)) + (message == null || message.isEmpty() ? "" : "\n" + message));
        }
    }

    /**
     * Title precedence: on-demand title, then recording, then the selected live channel, with a
     * screen count in multiview.
     */
    private String playerTitle() { if (currentVod != null) return currentVod.title; if (currentRecordingId != null) return currentRecordingTitle == null ? "Saved recording" : currentRecordingTitle;
        Channel c = selectedLiveChannel(); return (multiView ? multiState.count() + " screens · " : "") + (c == null ? "Curry TV" : channelDisplayName(c)); }

    /**
     * The recents helper is refreshed whether or not a status view exists.
     */
    private void updatePlaybackStatus() {
        if (playbackStatus == null) { PlayerRecents.refresh(this); return; }
        if (multiView) {
            int p = selectedPane(); playbackStatus.setText("Screen " + (p + 1) + " · " + paneMessages[p] + " · " + (multiState.muted() ? "Muted" : multiState.audioLocked() ? "Audio locked to screen " + (multiState.audible() + 1) : "Audio follows selection"));
        } else playbackStatus.setText(playerMessage);
        PlayerRecents.refresh(this);
    }

    /**
     * Updates the player's title, favorite label and now/next line. The ticker calls it every
     * second, so it also saves on-demand progress once more than 15 seconds have passed.
     */
    private void updatePlayerInfo() {
        if (playTitle != null) playTitle.setText(playerTitle());
        View favorite = focusViews.get("player-favorite"); Channel current = selectedLiveChannel();
        if (favorite instanceof Button && current != null) ((Button) favorite).setText(favorites.contains(current.id) ? "★ Favorite" : "☆ Favorite");
        if (currentVod != null && SystemClock.elapsedRealtime() - lastVodSave > 15_000) saveVodProgress(false);
        if (playNow == null) return;
        if (currentVod != null) { playNow.setText("On demand · " + duration(engine.positionMs()) + " / " + duration(engine.durationMs())); return; }
        if (currentRecordingId != null) { playNow.setText("Saved recording · " + duration(engine.positionMs()) + " / " + duration(engine.durationMs())); return; }
        if (current == null) { playNow.setText(""); return; }
        if (!canSeePrograms(current)) { playNow.setText("Locked channel"); return; }
        Program now = catalog.now(current.id, System.currentTimeMillis()), next = catalog.next(current.id, System.currentTimeMillis());
        String guide = now == null ? "Current program listing unavailable" : time(now.startMs) + "–" + time(now.endMs) + "  " + now.title;
        if (next != null) guide += "  |  Next " + time(next.startMs) + ": " + next.title;
        if (current.backupGuide) guide += "  ·  Network guide; backup feed may differ.";
        playNow.setText(guide);
    }


    /**
     * Feeds the overlay policy whether the controls may auto-hide: always in the multiview grid,
     * otherwise when the selected engine allows it.
     */
    private PlayerOverlayPolicy.Change observePlayback() {
        PlaybackEngine e = selectedEngine();
        boolean ready = (multiView && multiState.expanded() < 0)
                || (e != null && e.canAutoHideControls());
        return overlayPolicy.update(ready, false, overlayVisible, false);
    }

    private boolean mayAutoHideOverlay() {
        observePlayback();
        return overlayPolicy.canHide();
    }

    /**
     * Applies the policy's decision: show the controls, hold them by cancelling the timer, or arm
     * the timer.
     */
    private void updateOverlayForPlayback() {
        if (activationScreenVisible || destroyed || navigation == null || navigation.current().page != NavigationState.Page.PLAYER) return;
        PlayerOverlayPolicy.Change change = observePlayback();
        if (change == PlayerOverlayPolicy.Change.SHOW) setOverlay(true);
        else if (change == PlayerOverlayPolicy.Change.HOLD) main.removeCallbacks(hideOverlay);
        else if (change == PlayerOverlayPolicy.Change.ARM) armOverlayTimer();
    }

    /**
     * Shows or hides the player controls. A hide the policy forbids becomes a show. Showing arms
     * the auto-hide timer; hiding moves focus to the selected pane or to root so the remote keeps
     * working.
     */
    private void setOverlay(boolean visible) {
        if (activationScreenVisible) return;
        if (!visible && !mayAutoHideOverlay()) visible = true;
        boolean changed = overlayVisible != visible;
        overlayVisible = visible;
        if (overlay != null) overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        main.removeCallbacks(hideOverlay);
        if (visible) {
            // Move focus to the pause button only when the overlay has just appeared.
            if (changed && root.hasWindowFocus()) {
                View pause = focusViews.get("player-pause");
                if (pause != null) pause.requestFocus();
            }
            armOverlayTimer();
        } else (multiView && paneFrames[selectedPane()] != null ? paneFrames[selectedPane()] : root).requestFocus();
    }

    /**
     * Schedules auto-hide ten seconds out, only while the controls show, the window has focus and
     * the policy allows hiding.
     */
    private void armOverlayTimer() {
        main.removeCallbacks(hideOverlay);
        if (!activationScreenVisible && !destroyed && overlayVisible && root.hasWindowFocus()
                && mayAutoHideOverlay()) main.postDelayed(hideOverlay, 10_000);
    }

    /**
     * True when any open pane is meant to play; drives the Pause or Play label.
     */
    private boolean anyPlayerDesired() {
        for (int i = 0; i < 4; i++) {
            PlaybackEngine e = paneEngine(i);
            if (e != null && (!multiView || multiState.active(i)) && e.desiredPlayback()) return true;
        }
        return false;
    }

    private void updatePauseButton() {
        if (pauseButton != null) pauseButton.setText(anyPlayerDesired() ? (multiView ? "Pause all" : "Pause") : (multiView ? "Play all" : "Play"));
    }

    /**
     * Pauses every existing engine, open pane or not.
     */
    private void pausePlayers() {
        for (int i = 0; i < 4; i++) { PlaybackEngine e = paneEngine(i); if (e != null) e.pause(); }
        updatePauseButton();
    }

    /**
     * Restores multiview audio first, then resumes open panes only.
     */
    private void resumePlayers() {
        if (multiView) applyMultiviewAudio();
        for (int i = 0; i < 4; i++) {
            PlaybackEngine e = paneEngine(i);
            if (e != null && (!multiView || multiState.active(i))) e.resume();
        }
        updatePauseButton();
    }

    /**
     * A single live channel uses pauseLive and continueLive so the engine can keep a rewind
     * buffer; everything else pauses or resumes all panes together.
     */
    private void togglePlayback() {
        if (!multiView && currentRecordingId == null && currentChannel != null) {
            if (engine.desiredPlayback()) engine.pauseLive(); else engine.continueLive();
            updatePauseButton();
        } else if (anyPlayerDesired()) pausePlayers(); else resumePlayers();
        armOverlayTimer();
    }

    /**
     * Seeks the selected pane, or explains why it cannot seek.
     */
    private void seek(long delta) {
        PlaybackEngine e = selectedEngine();
        if (!e.canSeek()) toast(currentRecordingId != null || currentVod != null
                ? "This video is still loading or cannot seek."
                : "Open a saved recording or title to seek.");
        else e.seekBy(delta);
        armOverlayTimer();
    }

    /**
     * Info for what is playing: the title's plot, the recording's actions, or the live program
     * dialog, with channel actions when no listing exists.
     */
    private void currentInfo() {
        if (currentVod != null) {
            notice(currentVod.title, currentVod.plot.isEmpty() ? "On-demand video · " + currentVod.year : currentVod.plot);
            return;
        }
        if (currentRecordingId != null) {
            for (Recording r : recordings) if (r.id.equals(currentRecordingId)) { recordingActions(r); return; }
            toast("Open Recordings for saved-file details.");
            return;
        }
        Channel ch = selectedLiveChannel();
        if (ch == null) return;
        Program p = catalog.now(ch.id, System.currentTimeMillis());
        if (p != null) programDetails(ch, p); else channelActions(ch);
    }

    /**
     * Sound and subtitle chooser for the selected pane. In multiview mute is a grid-wide flag; on
     * one screen it toggles the engine between volume 0 and 1. Picking an audio track in multiview
     * reapplies the audio rules.
     */
    private void chooseTracks() {
        PlaybackEngine e = selectedEngine();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        boolean muted = multiView ? multiState.muted() : e.volume() <= 0f;
        labels.add(muted ? "Unmute" : "Mute"); actions.add(() -> {
            if (multiView) { multiState.setMuted(!multiState.muted()); applyMultiviewAudio(); }
            else e.setVolume(e.volume() > 0f ? 0f : 1f);
        });
        for (PlaybackEngine.Track t : e.tracks(false)) {
            labels.add("Audio: " + t); actions.add(() -> { e.selectTrack(t); if (multiView) applyMultiviewAudio(); });
        }
        labels.add("Subtitles off"); actions.add(e::disableText);
        List<PlaybackEngine.Track> text = e.tracks(true);
        for (PlaybackEngine.Track t : text) { labels.add("Subtitles: " + t); actions.add(() -> e.selectTrack(t)); }
        choose("Sound and subtitles", text.isEmpty() ? "This stream does not supply a supported subtitle track." : "Tracks supplied by this channel.", labels, actions);
    }

    /**
     * Picture-size chooser applied to every pane and stored on the profile, or in preferences
     * before profiles exist.
     */
    private void chooseScale() {
        String[] pictureSizes = {
                "Fit · keep the whole picture", "Stretch · fill the screen","Zoom · crop edges to fill"};
        showDialog(new AlertDialog.Builder(this).setTitle("Picture size")
                .setSingleChoiceItems(pictureSizes, scaleMode, (d, index) -> {
                    scaleMode = index;
                    for (int i = 0; i < 4; i++) { PlaybackEngine e = paneEngine(i); if (e != null) e.setScaleMode(index); }
                    if (profiles != null) profiles.setScaleMode(index); else preferences.edit().putInt("scale", index).apply();
                    d.dismiss(); armOverlayTimer(); })
                .setNegativeButton("Back", null).create());
    }

    // ── Four-screen live multiview ───────────────────────────────────────
    private void multiOptions() {
        // Multiview is offered only for live channels; once open, this button shows the focused
        // pane's options.
        if (currentRecordingId != null || selectedLiveChannel() == null) {
            toast("Multiview is available for live channels.");
            return;
        }
        if (multiView) { paneOptions(multiState.focused()); return; }
        choose("Multiview · up to 4 channels",
                "Each screen uses a stream connection. For smoother four-screen viewing, choose SD or 720p channels when available. Fixed-quality streams keep their original resolution. Your TV, network and provider determine which combinations can play together.",
                Collections.singletonList("Add a live channel"),
                Collections.singletonList(() -> chooseMultiviewChannel(-1)));
    }

    /**
     * Picks a channel for a new pane (pane below 0) or a pane to change. The list is the profile's
     * visible channels, and live access is checked again when the choice is made.
     */
    private void chooseMultiviewChannel(int pane) {
        if (!liveAccess()) { denyActivation("Verify Help access to use live TV."); return; }
        MultiviewChannelPicker.show(this, pane < 0 ? "Add screen" : "Change screen " + (pane + 1),
                profiles == null ? catalog.cached().channels : profiles.project(catalog.cached().channels),
                favorites, pane < 0 ? null : paneChannel(pane), selected -> {
                    if (destroyed || !liveAccess()) { if (!destroyed) denyActivation("Verify Help access to use live TV."); return; }
                    if (pane < 0) addMultiviewChannel(selected); else changeMultiviewChannel(pane, selected);
                }, this::channelDisplayName);
    }

    /**
     * Adds a channel as a new pane, opening the grid from a single live screen on the first call.
     * New panes get their own muted engine; all engines switch to multiview mode and take the
     * picture size, and the grid opens with the controls hidden.
     */
    private void addMultiviewChannel(Channel channel) {
        if (!ensureChannelAccess(channel, () -> addMultiviewChannel(channel))) return;
        if (!liveAccess() || channel == null || currentRecordingId != null) return;
        if (!multiView) {
            if (currentChannel == null) return;
            multiState.reset();
            // Carry the single-screen mute state into the grid; preMultiVolume keeps the real volume.
            multiState.setMuted(engine.volume() <= 0f); preMultiVolume = engine.volume() > 0f ? engine.volume() : 1f;
        }
        // add returns -1 when four panes are already open.
        int pane = multiState.add();
        if (pane < 0) { toast("Four screens are already open. Change or remove a screen first."); return; }
        multiView = true; multiState.collapse(); multiState.focus(pane);
        if (pane > 0 && extraPlayers[pane] == null) extraPlayers[pane] = createPaneEngine(true);
        setPaneChannel(pane, channel);
        for (int i = 0; i < 4; i++) { PlaybackEngine pe = paneEngine(i); if (pe != null) { pe.setMultiviewMode(true); pe.setScaleMode(scaleMode); } }
        applyMultiviewAudio(); paneEngine(pane).play(channel); overlayVisible = false;
        navigation.show(NavigationState.Page.PLAYER);
        render();
    }

    /**
     * Records the pane's previous channel and shows loading; pane 0 also updates the activity's
     * current and previous channel.
     */
    private void setPaneChannel(int pane, Channel channel) {
        if (pane == 0) { panePrevious[0] = currentChannel; previousChannel = currentChannel; currentChannel = channel; }
        else { panePrevious[pane] = extraChannels[pane]; extraChannels[pane] = channel; }
        paneMessages[pane] = "Loading live TV…";
    }

    /**
     * Changes a pane's channel after the access check, focusing it and reapplying audio so sound
     * follows the selection.
     */
    private void changeMultiviewChannel(int pane, Channel channel) {
        if (!ensureChannelAccess(channel, () -> changeMultiviewChannel(pane, channel))) return;
        boolean channelOpen = liveAccess();
        if (!channelOpen || channel == null || !multiState.active(pane)) return;
        PlaybackEngine target = paneEngine(pane);
        if (target == null) return;
        setPaneChannel(pane, channel); multiState.focus(pane); applyMultiviewAudio();
        target.play(channel); updatePaneLabels(); updatePlayerInfo(); updatePlaybackStatus();
    }

    /**
     * Selects a pane and moves audio to it unless audio is locked, then refreshes labels and the
     * overlay.
     */
    private void focusMultiviewPane(int pane) {
        if (!multiView || !multiState.active(pane)) return;
        multiState.focus(pane); applyMultiviewAudio();
        updatePaneLabels(); updatePlayerInfo(); updatePlaybackStatus();
        updateOverlayForPlayback();
    }

    /**
     * Moves grid focus with the arrows. With three panes the open panes fill cells 0 to 2 in index
     * order and cell 3 holds Add screen. From rank 1 (top right), Down gives cell 3, the add
     * button; from the add button (rank 3), Left gives cell 2, the third pane. Other counts use
     * the state's own move.
     */
    private void moveMultiviewFocus(int dx, int dy, boolean haveDirection) {
        if (multiState.count() == 3) {
            int[] active = new int[3]; int count = 0;
            int currentRank = 3;
            for (int i = 0; i < 4; i++) if (multiState.active(i)) {
                // When the move starts from the add button, the current rank stays 3, its cell.
                if (!haveDirection && i == multiState.focused()) currentRank = count;
                active[count++] = i;
            }
            int col = currentRank % 2 + dx, row = currentRank / 2 + dy;
            if (col >= 0 && col <= 1 && row >= 0 && row <= 1) {
                int target = row * 2 + col;
                if (target == 3) { View add = focusViews.get("pane-add"); if (add != null) add.requestFocus(); }
                else { focusMultiviewPane(active[target]); if (paneFrames[active[target]] != null) paneFrames[active[target]].requestFocus(); }
            }
            return;
        }
        int next = multiState.move(dx, dy); focusMultiviewPane(next);
        if (paneFrames[next] != null) paneFrames[next].requestFocus();
    }

    /**
     * Silences every pane except the audible one, which gets preMultiVolume; when audible is
     * negative, every pane stays silent.
     */
    private void applyMultiviewAudio() {
        if (!multiView) return;
        int audible = multiState.audible();
        for (int i = 0; i < 4; i++) {
            PlaybackEngine e = paneEngine(i);
            if (e != null && i != audible) e.setVolume(0f);
        }
        PlaybackEngine sound = paneEngine(audible);
        if (audible >= 0 && sound != null) sound.setVolume(preMultiVolume);
        updatePaneLabels(); updatePlaybackStatus();
    }

    /**
     * Shows one pane full screen while the other streams keep running.
     */
    private void expandMultiviewPane(int pane) {
        if (!multiView || !multiState.active(pane)) return;
        multiState.expand(pane); applyMultiviewAudio(); overlayVisible = false; render();
    }

    private void collapseMultiview() {
        if (!multiView || multiState.expanded() < 0) return;
        multiState.collapse(); applyMultiviewAudio(); overlayVisible = false; render();
    }

    /**
     * Closes a pane. Pane 0 keeps its engine but stops it; other panes release theirs. With one
     * pane or none left, multiview closes.
     */
    private void removeMultiviewPane(int pane) {
        if (!multiView || !multiState.active(pane)) return;
        if (pane == 0) { engine.stop(); currentChannel = null; }
        else {
            PlaybackEngine extra = extraPlayers[pane]; extraPlayers[pane] = null; extraChannels[pane] = null;
            if (extra != null) { detach(extra.view()); extra.release(); }
        }
        paneMessages[pane] = ""; panePrevious[pane] = null; multiState.remove(pane);
        if (multiState.count() <= 1) { exitMultiview(); return; }
        applyMultiviewAudio(); overlayVisible = false; render();
    }

    /** Returns the pane's engine only while that live pane is still open. */
    private PlaybackEngine liveMultiviewEngine(int pane) {
        return !destroyed && liveAccess() && multiView && multiState.active(pane) ? paneEngine(pane) : null;
    }

    /**
     * Options dialog for one pane; Pause, Play and Retry act only while that pane is still open
     * and live access holds.
     */
    private void paneOptions(int pane) {
        if (!multiView || !multiState.active(pane)) return;
        focusMultiviewPane(pane);
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        if (multiState.count() < 4) { labels.add("+ Add screen"); actions.add(() -> chooseMultiviewChannel(-1)); }
        labels.add(multiState.expanded() >= 0 ? "Return to grid" : "Full screen");
        actions.add(() -> { if (multiState.expanded() >= 0) collapseMultiview(); else expandMultiviewPane(pane); });
        labels.add("Change channel"); actions.add(() -> chooseMultiviewChannel(pane));
        labels.add(paneEngine(pane).desiredPlayback() ? "Pause this screen" : "Play this screen");
        actions.add(() -> { PlaybackEngine selected = liveMultiviewEngine(pane); if (selected != null) { if (selected.desiredPlayback()) selected.pause(); else selected.resume(); } });
        labels.add("Retry this screen");
        actions.add(() -> { PlaybackEngine selected = liveMultiviewEngine(pane); if (selected != null) selected.retry(); });
        labels.add(multiState.audioLocked() ? "Audio follows selection" : "Lock audio to this screen");
        actions.add(() -> { multiState.toggleAudioLock(); applyMultiviewAudio(); });
        labels.add(multiState.muted() ? "Unmute" : "Mute all");
        actions.add(() -> { multiState.setMuted(!multiState.muted()); applyMultiviewAudio(); });
        labels.add("Sound / subtitles"); actions.add(this::chooseTracks);
        labels.add("Channel actions / guide"); actions.add(this::currentInfo);
        labels.add("Remove this screen"); actions.add(() -> removeMultiviewPane(pane));
        labels.add("Close multiview · keep this channel"); actions.add(this::exitMultiview);
        labels.add("Show player controls"); actions.add(() -> setOverlay(true));

        Channel paneChannel = paneChannel(pane);
        // Resolution is shown when the engine reports both dimensions.
        PlaybackEngine.Diagnostics diagnostics = paneEngine(pane).diagnostics();
        String detail = "Only one screen's audio plays at a time."
                + (diagnostics.videoWidth > 0 && diagnostics.videoHeight > 0
                ? " Video: " + diagnostics.videoWidth + " × " + diagnostics.videoHeight + "." : "")
                + " For smoother four-screen viewing, choose SD or 720p channels when available.";
        choose("Screen " + (pane + 1) + " · " + (paneChannel == null ? "Live TV" : paneChannel.name),
                detail, labels, actions);
    }

    /**
     * Leaves the grid keeping the focused pane. A focused extra pane becomes the main engine,
     * taking its channel, status and background flag, and the old main engine is muted and
     * released; the other panes are released by closeMultiview.
     */
    private void exitMultiview() {
        if (!multiView) return;
        int focused = multiState.focused();
        PlaybackEngine chosen = paneEngine(focused);
        if (focused > 0 && chosen != null) {
            PlaybackEngine main = engine, selected = chosen;
            Channel channel = paneChannel(focused), previous = panePrevious[focused];
            String status = paneMessages[focused]; boolean wanted = backgroundWanted[focused];
            if (main != null) main.setVolume(0f);
            extraPlayers[focused] = null; engine = selected;
            previousChannel = previous; currentChannel = channel; selectedChannel = channel;
            paneMessages[0] = status; playerMessage = status; panePrevious[0] = previous; backgroundWanted[0] = wanted;
            if (main != null) { detach(main.view()); main.release(); }
        }
        closeMultiview(); overlayVisible = true; render(); armOverlayTimer();
    }

    /**
     * Ends multiview: releases every extra engine, clears their pane data, resets the grid state
     * and returns the main engine to single-screen mode. The volume is restored only if the grid
     * was open.
     */
    private void closeMultiview() {
        boolean hadMultiview = multiView; multiView = false;
        for (int i = 1; i < 4; i++) {
            PlaybackEngine e = extraPlayers[i];
            extraPlayers[i] = null; extraChannels[i] = null; paneMessages[i] = ""; panePrevious[i] = null; backgroundWanted[i] = false;
            if (e != null) { detach(e.view()); e.release(); }
        }
        multiState.reset();
        if (engine != null) {
            engine.setMultiviewMode(false);
            if (hadMultiview) engine.setVolume(multiState.muted() ? 0f : preMultiVolume);
        }
    }

    /**
     * Channel action chooser. A locked channel asks for the PIN first and reopens this once
     * allowed. Alternate feeds are offered only when the profile groups the channel with backups.
     */
    private void channelActions(Channel c) {
        if (!canSeePrograms(c)) {
            ensureChannelAccess(c, () -> channelActions(c));
            return;
        }
        selectedChannel = c;
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        labels.add("Watch " + c.name); a.add(() -> watch(c));
        labels.add(favorites.contains(c.id) ? "Remove favorite" : "Add favorite"); a.add(() -> { toggleFavorite(c); render(); });
        labels.add("Record now"); a.add(() -> recordNow(c));
        Program p = catalog.now(c.id, System.currentTimeMillis());
        if (p != null) { labels.add("Current program details"); a.add(() -> programDetails(c, p)); }
        labels.add("Upcoming programs / schedule"); a.add(() -> channelPrograms(c));
        labels.add("Rename, hide or reorder channels"); a.add(() -> profileUi.showChannels());
        if (profiles != null && !profiles.backupCandidates(c, catalog.cached().channels).isEmpty()) {
            labels.add("Alternate feeds"); a.add(() -> showAlternateFeeds(c));
        }
        choose(c.name, c.category + (c.city.isEmpty() ? "" : " · " + c.city)
                + (c.backupGuide ? "\nBackup feed uses the network guide; programming can differ." : ""), labels, a);
    }
    /**
     * Lists the channel's guide programs that have not ended.
     */
    private void channelPrograms(Channel c) {
        if (!ensureChannelAccess(c, () -> channelPrograms(c))) return;
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        for (Program p : catalog.programsFor(c.id)) {
            if (p.endMs > System.currentTimeMillis()) {
                labels.add(fullTime(p.startMs) + "  " + p.title); actions.add(() -> programDetails(c, p));
            }
        }
        if (labels.isEmpty()) { toast("No upcoming listings are supplied for this channel. Use Record now with a duration."); return; }
        choose(c.name + " · upcoming", "Times use your TV's timezone.", labels, actions);
    }
    /**
     * Offers recording lengths for a recordable channel: until the current program ends, fixed
     * minutes, or a custom length. Each choice reads the clock when picked, so a 30-minute choice
     * ends 1,800,000 ms after that moment.
     */
    private void recordNow(Channel c) {
        if (!PlaybackFormat.canRecord(c.source, c.streamUrl)) {
            notice("Recording unavailable", "This stream supports live viewing. Recording is available on HLS channels.");
            return;
        }
        if (!liveAccess()) { denyActivation("Verify Help access to start or schedule new recordings. Saved recordings remain available."); return; }
        long start = System.currentTimeMillis();
        Program current = catalog.now(c.id, start);
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        if (current != null) {
            labels.add("Until this program ends · " + time(current.endMs));
            a.add(() -> confirmRecording(c, current.title, System.currentTimeMillis(), current.endMs));
        }
        for (int minutes : new int[]{30, 60, 90, 120, 180}) {
            labels.add(minutes + " minutes");
            a.add(() -> { long s = System.currentTimeMillis(); confirmRecording(c, c.name + " · " + fullTime(s), s, s + minutes * MINUTE); });
        }
        labels.add("Custom duration"); a.add(() -> customRecording(c));
        choose("Record " + c.name, "Recordings save from the moment capture starts. Live pause is not a saved recording. The TV must stay powered and connected.", labels, a);
    }
    private void customRecording(Channel c) {
        // Any parse failure or value outside 1 to 1440 ends in the same hint.
        EditText minutes = edit("Minutes (1–1440)", "60", InputType.TYPE_CLASS_NUMBER);
        showDialog(new AlertDialog.Builder(this).setTitle("Recording duration").setView(minutes)
                .setNegativeButton("Cancel", null).setPositiveButton("Check space", (d, w) -> {
                    try {
                        int m = Integer.parseInt(minutes.getText().toString().trim());
                        if (m < 1 || m > 1440) throw new IllegalArgumentException();
                        // MINUTE forces long arithmetic. For example, 90 minutes gives s +
                        // 5,400,000 ms.
                        long s = System.currentTimeMillis(); confirmRecording(c, c.name + " · " + fullTime(s), s, s + m * MINUTE);
                    } catch (Exception e) { toast("Enter a duration from 1 to 1440 minutes."); }
                }).create());
    }
    /**
     * Validates a recording request, then checks storage on a worker for the planned duration. The
     * confirmation appears only if the same profile and UI scope are still valid and live access
     * still holds. A start in the past is moved to now, and a program already over is refused.
     */
    private void confirmRecording(Channel c, String title, long start, long end) {
        if (c == null || !discoverySources().contains(c.source)) {
            toast("This channel source is no longer available.");
            return;
        }
        if (!ensureChannelAccess(c, () -> confirmRecording(c, title, start, end))) return;
        if (!PlaybackFormat.canRecord(c.source, c.streamUrl)) {
            notice("Recording unavailable", "This stream supports live viewing. Recording is available on HLS channels.");
            return;
        }
        if (!liveAccess()) { denyActivation("Verify Help access before starting a new recording."); return; }
        long safeStart = Math.max(System.currentTimeMillis(), start);
        if (end <= safeStart) { toast("This program has already ended."); return; }
        toast("Checking recording space…");
        UiActionScope scope = captureUiScope(false);
        workers.execute(() -> {
            try {
                SpaceInfo info = recorder.space(end - safeStart);
                main.post(() -> {
                    if (!validUiScope(scope) || !profiles.allowed(c)) return;
                    if (!liveAccess()) return;
                    showRecordingConfirmation(c, title, safeStart, end, info);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (validUiScope(scope)) toast("Storage could not be checked. Choose another location in Settings and retry.");
                });
            }
        });
    }
    /**
     * Confirmation dialog with times, duration and a space estimate. Enough space offers Start, or
     * Schedule when the start is more than a minute away; otherwise it offers the Danger Zone when
     * eligible files exist, and a storage choice.
     */
    private void showRecordingConfirmation(final Channel c, String title, long start, long end, SpaceInfo info) {
        LinearLayout content = dialogColumn();
        content.addView(text(c.name + "\n" + fullTime(start) + " – " + fullTime(end) + "\n"
                + duration(end - start), 17, WHITE));
        content.addView(text(spaceDescription(info, true), 16, info.enough ? MUTED : RED));
        content.addView(text("Estimates include 25% headroom. Actual size depends on the stream. "
                + "Scheduled jobs reserve estimated space. Capture stops safely before the protected storage reserve is reached.", 14, MUTED));
        CheckBox protect = new CheckBox(this);
        protect.setText("Protect this recording from automatic cleanup");
        protect.setTextColor(WHITE); protect.setTextSize(16); protect.setMinHeight(dp(48));
        content.addView(protect);
        content.addView(text("Danger Zone: finished, unprotected recordings become eligible after 7 days, or immediately when you move them there. "
                + "Eligible files may be removed oldest first when space is needed. Protected and currently playing files are kept. "
                + "You can protect files any time in Recordings.", 14, MUTED));
        content.addView(text("Only one recording runs at a time; overlapping schedules are rejected. Keep the TV powered and connected. "
                + "Recording continues when you leave the app; unplugging or force-stopping can interrupt it. "
                + "Uninstalling Curry TV removes its app-private recordings. A channel/provider may limit simultaneous connections.", 14, MUTED));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(info.enough ? "Confirm recording" : "Storage warning")
                .setView(wrap(content)).setNegativeButton("Cancel", null).create();
        if (info.enough) content.addView(button(start > System.currentTimeMillis() + MINUTE ? "Schedule recording" : "Start recording",
                "record-confirm", () -> { dialog.dismiss(); saveRecording(c, title, start, end, protect.isChecked()); }));
        else if (info.eligibleBytes > 0) content.addView(button("Review Danger Zone", "record-review-cleanup", () -> {
            dialog.dismiss(); navigate(NavigationState.Page.RECORDINGS); showDangerZone();
        }));
        if (!info.enough) content.addView(button("Choose recording storage", "record-choose-storage", () -> {
            dialog.dismiss(); chooseStorage();
        }));
        showDialog(dialog);
    }
    /**
     * Creates or schedules the recording on a worker under the profile that confirmed it, matching
     * it to a guide program when one fits. A profile change before the worker runs drops it.
     */
    private void saveRecording(Channel c, String title, long start, long end, boolean protect) {
        if (!ensureChannelAccess(c, () -> saveRecording(c, title, start, end, protect))) return;
        if (!liveAccess()) {
            denyActivation("Verify Help access before starting a new recording.");
            return;
        }
        String profile = profiles.activeId();
        long revision = profiles.revision();
        workers.execute(() -> {
            try {
                if (!profile.equals(profiles.activeId()) || revision != profiles.revision() || !profiles.allowed(c)) return;
                Program program = recordingProgram(c, title, start, end);
                recorder.scheduleFor(c, program, profile, protect);
                main.post(() -> {
                    if (!destroyed) {
                        toast(start > System.currentTimeMillis() + MINUTE ? "Recording scheduled" : "Recording started");
                        refreshRecordings(true);
                    }
                });
            } catch (Exception e) {
                // Exception text passes through customerError, which substitutes a fixed message
                // when the text looks unfit to show.
                String safe = customerError(e, "Recording could not start. Check available space and try again.");
                main.post(() -> notice("Recording was not scheduled", safe));
            }
        });
    }
    /**
     * Reloads the active profile's recordings and storage figures on a worker. With render true a
     * failure is reported and the Recordings page is rebuilt; otherwise only the labels change
     * when the list signature is unchanged.
     */
    private void refreshRecordings(boolean render) {
        if (destroyed || recorder == null || recordRefreshBusy) return;
        recordRefreshBusy = true;
        workers.execute(() -> {
            final String profile = profiles == null ? "household" : profiles.activeId();
            final long revision = profiles == null ? 0L : profiles.revision();
            List<Recording> next;SpaceInfo nextSpace;
            try { next = recorder.libraryFor(profile, false); nextSpace = recorder.space(0); }
            catch (Exception e) { main.post(() -> { recordRefreshBusy = false; if (render) toast("Recording storage could not be read."); }); return; }
            main.post(() -> {
                recordRefreshBusy = false;
                if (destroyed) return;
                // The active profile changed while loading: reload for the new one.
                if (profiles != null && (!profile.equals(profiles.activeId()) || revision != profiles.revision())) {
                    refreshRecordings(render); return;
                }
                if (updates != null) updates.onRecordingStateChanged();
                // The usable space also becomes the live buffer budget.
                recordings = next; space = nextSpace; liveBufferBudget.set(nextSpace.usableBytes);
                StringBuilder sig = new StringBuilder();
                for (Recording r : next) sig.append(r.id).append(':').append(r.status)
                        .append(':').append(r.protectedRecording)
                        .append(':').append(r.danger).append(';');
                boolean same = sig.toString().equals(librarySignature); librarySignature = sig.toString();
                // Off the Recordings page, or when nothing listed changed, only the existing
                // labels and space text are updated, which keeps focus and scroll.
                if (navigation.current().page != NavigationState.Page.RECORDINGS || (!render && same)) {
                    for (Recording r : next) { TextView item = recordingLabels.get(r.id); if (item != null) item.setText(recordingLabel(r)); }
                    if (recordingSpace != null) recordingSpace.setText(spaceDescription(nextSpace, false));
                } else render();
            });
        });
    }
    /**
     * Recordings page: actions, storage summary and one button per recording. A first visit
     * without space data starts a load.
     */
    private void renderRecordings(LinearLayout root) {
        LinearLayout actions = row();
        actions.addView(button("Danger Zone", "recordings-danger", this::showDangerZone));
        actions.addView(button("Storage location", "recordings-volume", this::chooseStorage));
        actions.addView(button("Refresh", "recordings-refresh", () -> refreshRecordings(true)));
        actions.addView(button("Series rules", "recordings-series", this::showSeriesRules));
        root.addView(actions);
        recordingSpace = text(space == null ? "Checking available storage…" : spaceDescription(space, false), 14, MUTED);
        root.addView(recordingSpace);
        root.addView(text("Smart Recording helps you manage recordings and storage. Protect recordings you want to keep. "
                + "Unprotected finished files are eligible for cleanup after 7 days; manually marked Danger Zone files are "
                + "eligible sooner. Uninstalling this app removes app-private recordings.", 13, MUTED));
        ScrollView sc = scrollForPage(); LinearLayout list = column();
        if (recordings.isEmpty()) list.addView(text("No recordings yet. Press Menu on a live channel, choose Record, or select a future guide listing to schedule it.", 17, MUTED));
        for (Recording r : recordings) {
            Button item = button(recordingLabel(r), "recording:" + r.id, () -> recordingActions(r)); item.setMinHeight(dp(72));
            recordingLabels.put(r.id, item); list.addView(item, new LinearLayout.LayoutParams(-1, -2));
        }
        sc.addView(list); root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        if (space == null) main.post(() -> refreshRecordings(false));
    }
    /**
     * Label for one recording; recordings the profile may not see show only a lock notice.
     */
    private String recordingLabel(Recording r) {
        Channel c = catalog.channel(r.channelId); String status = r.status == null ? "unknown" : r.status;
        if (!canSeeRecording(r)) return "Locked recording\nEnter the owner PIN to view";
        String label = r.title + "\n" + (c == null ? "Channel " + r.channelId : c.name)
                + " · " + fullTime(r.startMs) + " · " + status
                + " · " + StoragePolicy.formatBytes(r.bytes);
        if (r.protectedRecording) label += " · PROTECTED";
        else if (isEligible(r)) label += " · DANGER ZONE";
        if (r.reason != null && !r.reason.isEmpty()) label += "\n" + r.reason;
        return label;
    }
    /**
     * Cleanup eligibility, with the recording now playing counted as in use.
     */
    private boolean isEligible(Recording r) {
        return StoragePolicy.eligible(r.status, r.protectedRecording, r.id.equals(currentRecordingId),
                r.danger, r.finishedAt, System.currentTimeMillis());
    }
    /**
     * Action chooser for one recording, offered by status. Finished files with data can play. An
     * active capture can stop after the owner PIN. A schedule can be cancelled. Protection
     * toggles. Unprotected finished files can be marked for the Danger Zone or deleted.
     */
    private void recordingActions(Recording r) {
        if (!ensureRecordingAccess(r, () -> recordingActions(r))) return;
        String profile = profiles.activeId();
        boolean admin = profiles.ownerAuthorized();
        List<String> labels = new ArrayList<>(); List<Runnable> a = new ArrayList<>();
        if (!"scheduled".equals(r.status) && !"recording".equals(r.status) && r.bytes > 0) {
            labels.add("Play saved recording"); a.add(() -> playRecording(r));
        }
        if ("recording".equals(r.status)) {
            labels.add("Stop and keep captured video");
            a.add(() -> confirmAction("Stop recording?", sharedCaptureWarning(r),
                    "Stop recording", () -> profileUi.requestOwner(() -> recordMutation(() -> recorder.stopShared(r.id, profile, profiles.ownerAuthorized(), true), "Recording stopped"))));
        }
        if ("scheduled".equals(r.status)) {
            labels.add("Cancel scheduled recording");
            a.add(() -> confirmAction("Cancel this schedule?", r.title,
                    "Cancel schedule",
                    () -> recordMutation(() -> recorder.cancelFor(r.id, profile, admin), "Schedule cancelled")));
        }
        labels.add(r.protectedRecording ? "Remove protection" : "Protect · always keep");
        a.add(() -> {
            if (r.protectedRecording) confirmAction("Remove protection?"
                    , "Once unprotected, this file may be cleaned up after 7 days or when marked for the Danger Zone.",
                    "Remove protection", () -> recordMutation(
                            () -> recorder.protectFor(r.id, profile, admin, false), "Protection removed"));
            else recordMutation(() -> recorder.protectFor(r.id, profile, admin, true), "Recording protected");
        });
        if (!"scheduled".equals(r.status) && !"recording".equals(r.status) && !r.protectedRecording) {
            labels.add(r.danger ? "Remove manual Danger Zone mark" : "Move to Danger Zone");
            a.add(() -> confirmAction(r.danger ? "Remove Danger Zone mark?" : "Move to Danger Zone?",
                    r.danger ? "This removes its manual mark. It can still become eligible automatically after 7 days."
                            : "This file becomes eligible for automatic cleanup immediately. Protect it if you want to keep it.",
                    r.danger ? "Remove mark" : "Move to Danger Zone",
                    () -> profileUi.requestOwner(() -> recordMutation(() -> recorder.danger(r.id, !r.danger), "Recording updated"))));
            labels.add("Delete permanently");
            a.add(() -> confirmAction("Delete this recording?", r.title
                            + "\nThis permanently removes its saved video. Protected recordings cannot be deleted until protection is removed.",
                    "Delete permanently",
                    () -> recordMutation(() -> recorder.deleteFor(r.id, profile, admin), "Recording deleted")));
        }
        choose("Recording actions", recordingLabel(r) + "\nEnd: " + fullTime(r.endMs)
                + (r.id.equals(currentRecordingId) ? "\nCurrently playing recordings are kept." : ""), labels, a);
    }
    /**
     * Opens a recording on a worker, which holds the file for playback. On the main thread the
     * hold is kept only if this is still the newest request for the same profile; otherwise it is
     * released unused. Live, multiview and on-demand playback stop first, and the previous
     * recording's hold is released.
     */
    private void playRecording(Recording r) {
        if (!ensureRecordingAccess(r, () -> playRecording(r))) return;
        String profile = profiles.activeId(); long revision = profiles.revision();
        int request = ++playbackRequest;
        workers.execute(() -> {
            File file = null;
            try {
                file = recorder.acquirePlaybackFileFor(r.id, profile, false);
                if (file == null) throw new IllegalStateException("Recording storage is not available. Reconnect its USB drive if it was stored there.");
                File resolved = file;
                main.post(() -> {
                    // A newer request, profile change or lost access releases the acquired file unused.
                    if (destroyed || request != playbackRequest || !profile.equals(profiles.activeId())
                            || revision != profiles.revision() || !canSeeRecording(r)) {
                        recorder.releasePlayback(r.id); return;
                    }
                    closeMultiview();
                    engine.stop();
                    if (currentRecordingId != null) recorder.releasePlayback(currentRecordingId);
                    stopVod();
                    currentChannel = null; currentRecordingId = r.id; currentRecordingTitle = r.title;
                    try { engine.playRecording(resolved); openPlayer(); }
                    catch (Exception playError) {
                        // A failed start releases the hold and clears the recording fields, so the
                        // file is not left held.
                        recorder.releasePlayback(r.id); currentRecordingId = null; currentRecordingTitle = null;
                        notice("Recording unavailable", "This recording could not be opened. Check its storage and try again.");
                    }
                });
            } catch (Exception e) {
                if (file != null) recorder.releasePlayback(r.id);
                String safe = customerError(e, "This recording cannot be read. Check that its storage is connected.");
                main.post(() -> { if (!destroyed && request == playbackRequest) notice("Recording unavailable", safe); });
            }
        });
    }
    /**
     * Runs a recording change on a worker for the profile that requested it, then refreshes the
     * list; a profile change before it runs drops it.
     */
    private void recordMutation(Runnable action, String success) {
        String profile=profiles.activeId(); long revision=profiles.revision();
        workers.execute(() -> {
            try {
                if (!profile.equals(profiles.activeId()) || revision != profiles.revision()) return;
                action.run(); main.post(() -> { toast(success); refreshRecordings(true); });
            }
            catch (Exception e) { String safe=customerError(e, "The recording could not be updated."); main.post(() -> notice("Recording not changed", safe)); }
        });
    }

    /**
     * Lists cleanup-eligible recordings on the selected storage volume after the owner PIN. Files
     * elsewhere are left out by comparing each file's parent folder with the volume. Bulk cleanup
     * goes through ownerMutation so it runs only while the owner scope holds.
     */
    private void showDangerZone() {
        if (!resumed) return;
        if (profiles != null && !profiles.ownerAuthorized()) {
            profileUi.requestOwner(this::showDangerZone);
            return;
        }
        UiActionScope scope = captureUiScope(true);
        workers.execute(() -> {
            List<Recording> all = recorder.list();
            SpaceInfo current = recorder.space(0);
            File storageVolume = recorder.storageVolume();
            List<Recording> eligible = new ArrayList<>();
            for (Recording recording : all) {
                if (isEligible(recording) && !recording.path.isEmpty()
                        && storageVolume.equals(new File(recording.path).getParentFile())) {
                    eligible.add(recording);
                }
            }
            main.post(() -> {
                if (!validUiScope(scope)) return;
                LinearLayout body = dialogColumn();
                body.addView(text("Automatic cleanup only removes finished, unprotected files after 7 days, "
                        + "or files you manually mark. Protected, scheduled, recording and currently playing files are kept. "
                        + "Oldest eligible files go first. Cleanup never removes other apps' files.", 15, MUTED));
                body.addView(text(spaceDescription(current, false), 15, WHITE));
                if (eligible.isEmpty()) body.addView(text("No recordings are eligible for cleanup.", 17, MINT));
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Danger Zone")
                        .setView(wrap(body))
                        .setNegativeButton("Back", null)
                        .create();
                for (Recording item : eligible) {
                    body.addView(button(item.title + " · " + StoragePolicy.formatBytes(item.bytes),
                            "danger:" + item.id, () -> {
                        dialog.dismiss();
                        recordingActions(item);
                    }));
                }
                if (!eligible.isEmpty()) {
                    body.addView(button("Review cleanup · " + eligible.size() + " eligible files", "danger-cleanup", () -> {
                        dialog.dismiss();
                        confirmAction("Delete all eligible files?",
                                "This permanently deletes eligible recordings on the selected storage location, up to "
                                        + StoragePolicy.formatBytes(current.eligibleBytes) + ". Protected and currently "
                                        + "playing files are kept. You can protect individual files before cleaning.",
                                "Clean eligible files", () -> ownerMutation(scope, () -> recorder.cleanupEligible(),
                                "Eligible recordings cleaned"));
                    }));
                }
                showDialog(dialog);
            });
        });
    }
    /**
     * Lists writable recording locations with free space after the owner PIN; picking one changes
     * storage for new recordings only.
     */
    private void chooseStorage() {
        if (!resumed) return;
        if (profiles != null && !profiles.ownerAuthorized()) {
            profileUi.requestOwner(this::chooseStorage);
            return;
        }
        UiActionScope scope = captureUiScope(true);
        workers.execute(() -> {
            try {
                List<File> volumes = recorder.storageVolumes();
                File selected = recorder.storageVolume();
                main.post(() -> {
                    if (!validUiScope(scope)) return;
                    List<String> labels = new ArrayList<>();
                    List<Runnable> actions = new ArrayList<>();
                    for (File volume : volumes) {
                        String label;
                        try {
                            label = Environment.isExternalStorageRemovable(volume)
                                    ? "USB / removable storage" : "Device storage";
                        } catch (Exception ignored) {
                            // Paths the system does not recognise as a storage volume
                            label = "App storage";
                        }
                        labels.add(label + (volume.equals(selected) ? " (selected)" : "")
                                + " · " + StoragePolicy.formatBytes(volume.getUsableSpace()) + " free");
                        actions.add(() -> ownerMutation(scope, () -> recorder.setStorageVolume(volume),
                                "Storage selected for new recordings"));
                    }
                    String note = "Only writable app-private locations are offered. New recordings use your "
                            + "selection; existing files stay in their original location. Keep USB connected "
                            + "during recording and playback. Removing the app deletes its app-private recordings.";
                    if (volumes.size() < 2) note += "\nNo additional writable USB recording location was detected. "
                            + "Connect a supported drive and reopen this screen.";
                    choose("Recording storage", note, labels, actions);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (validUiScope(scope)) notice("Storage unavailable", "No writable recording location could be read. Reconnect storage and try again.");
                });
            }
        });
    }
    /**
     * Multi-line storage summary; the planned estimate line appears only for a recording being
     * confirmed.
     */
    private String spaceDescription(SpaceInfo info, boolean includesPlanned) {
        String value = "Free: " + StoragePolicy.formatBytes(info.freeBytes)
                + "  ·  Kept free for the TV: " + StoragePolicy.formatBytes(info.reserveBytes)
                + "\nReserved for pending recordings: " + StoragePolicy.formatBytes(info.reservedBytes)
                + "\nAvailable for recording after reservations: " + StoragePolicy.formatBytes(info.usableBytes)
                + " (about " + info.estimatedMinutes + " min)";
        if (includesPlanned) value += "\nEstimated for this recording: "
                + StoragePolicy.formatBytes(info.estimatedBytes);
        value += "\nDanger Zone on selected storage: " + info.eligibleCount + " files · "
                + StoragePolicy.formatBytes(info.eligibleBytes);
        if (info.message != null && !info.message.isEmpty()) {
            value += "\n" + info.message;
        }
        return value;
    }
    /**
     * Settings page: profile tools, access status, playlists, storage and help text.
     */
    private void renderSettings(LinearLayout root) {
        ScrollView settingsScroll = scrollForPage();
        LinearLayout body = column();
        long expiry = accountExpiry;
        body.addView(text("Your viewing profile", 21, MINT));
        body.addView(button("Profiles · " + activeProfileName(), "settings-profiles",
                () -> profileUi.showProfiles()));
        body.addView(button("Manage channels", "settings-channel-management",
                () -> profileUi.showChannels()));
        body.addView(button("Alternate feed groups", "settings-feed-groups",
                () -> profileUi.showGroups()));
        body.addView(button("Owner PIN and category locks", "settings-parental",
                () -> profileUi.showSecurity()));
        body.addView(button("Open last channel: " + (profiles.restoreEnabled() ? "On" : "Off"),
                "settings-autoplay", () -> {
                    profiles.setRestoreEnabled(!profiles.restoreEnabled());
                    render();
                }));
        body.addView(button("Movies and series category access", "settings-vod-grants",
                this::showVodGrants));
        body.addView(button("App updates", "settings-updates", () -> updates.showSettings()));
        body.addView(button("Check for updates", "settings-check-updates", () -> updates.checkNow()));
        body.addView(button("Programs search", "settings-program-search", this::showProgramSearch));
        body.addView(button("Series recordings", "settings-series", this::showSeriesRules));
        body.addView(button("Connection checks", "settings-diagnostics", this::showConnectionChecks));
        body.addView(button("Live rewind help", "settings-timeshift", this::showLiveRewind));
        body.addView(text("Help access", 21, MINT));
        // The account message wins; otherwise active access shows its expiry (stored in seconds,
        // hence the factor 1000) or an open-ended owner note, and inactive access asks for
        // activation.
        String summary = accountMessage.isEmpty() ? active
                ? expiry == 0 ? "Active Help owner access" : "Active until " + fullTime(expiry * 1000)
                : "Activation required for live TV and new recordings" : accountMessage;
        body.addView(text(summary, 16, WHITE));
        body.addView(button(active ? "Verify Help access" : "Activate with Help or code", "settings-activation",
                () -> {
                    if (active) checkEntitlement();
                    else showActivation(null);
                }));
        body.addView(button("Open Help", "settings-help", this::openHelp));
        body.addView(text("Playlists", 21, MINT));
        body.addView(text("Current source: " + (activationSources == null ? "Not selected"
                : activationSources.committedSummary()), 16, WHITE));
        body.addView(text("Change access or choose a playlist in the setup form. Curry TV channels remain available.", 15, MUTED));
        body.addView(text(playlistSummary(), 16, WHITE));
        body.addView(button("Change access / playlist", "settings-playlists",
                this::choosePlaylists));
        body.addView(text("Smart Recording", 21, MINT));
        recordingSpace = text(space == null ? "Checking storage…" : spaceDescription(space, false), 15, MUTED);
        body.addView(recordingSpace);
        body.addView(button("Choose device / USB recording storage", "settings-volume", this::chooseStorage));
        body.addView(button("Review Danger Zone", "settings-danger",
                this::showDangerZone));
        body.addView(text("Only one recording runs at a time; overlapping schedules are rejected. Smart "
                + "Recording keeps at least 1 GiB or 10% of the storage volume free, whichever is larger. "
                + "Estimates allow extra space for changing video quality. Long programs and simultaneous provider "
                + "connections can exceed estimates. Recordings stop safely when the reserve would be crossed. "
                + "Check the final status in Recordings.", 15, MUTED));
        body.addView(text("Keep important recordings Protected. Finished unprotected recordings become "
                + "cleanup-eligible after 7 days; a manual Danger Zone mark makes them eligible immediately. "
                + "Protected and currently playing files are kept. Other apps' files are never removed. "
                + "Uninstalling Curry TV deletes app-private recordings.", 15, MUTED));
        body.addView(text("Keep the TV powered and connected. Recording continues while another app is open. "
                + "Unplugging, force-stopping, loss of network or removing USB storage can interrupt capture. "
                + "This app cannot guarantee provider uptime or broadcast rights.", 15, MUTED));
        body.addView(text("Remote and playback", 21, MINT));
        body.addView(text("OK selects; Back returns to your exact previous page and filters. "
                + "With one screen, OK shows controls, Menu opens actions, and Up / Down changes live channels while controls are hidden. "
                + "In the multiview grid, arrows select screens or Add screen; OK / Menu opens screen options. "
                + "Full screen keeps the other streams running; Back restores the grid. "
                + "For four screens, prefer SD or 720p channels when available; fixed-quality channels cannot be reduced by the app. "
                + "Play/Pause controls all open screens. "
                + "Live rewind uses the available provider window or a bounded temporary buffer "
                + "(up to 256 MiB or ten minutes). It ends when you leave or change channel; actual availability "
                + "depends on the stream and safe free space. Saved recordings support seeking.", 15, MUTED));
        body.addView(button("Refresh channels and guide", "settings-refresh",
                () -> refreshMetadata(true)));
        body.addView(button("App help and download info", "settings-web",
                () -> openWeb("https://app-help.example/tv/curry-app.html")));
        body.addView(text("Curry TV " + installedVersion() + " · Profiles · Live rewind · Series · P / PX", 13, MUTED));
        settingsScroll.addView(body);
        root.addView(settingsScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }
    /**
     * App version from the package manager, or "unknown".
     */
    private String installedVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "unknown";
        }
    }
    /**
     * Selected playlists in fixed order, with p on and px off by default.
     */
    private Set<String> selectedPlaylists() {
        Set<String> selected = new LinkedHashSet<>();
        if (preferences.getBoolean("playlist_p_enabled", true)) selected.add("p");
        if (preferences.getBoolean("playlist_px_enabled", false)) selected.add("px");
        return selected;
    }
    /**
     * One line per playlist with channel count and list and guide status; "%,d" prints 12345 as
     * "12,345".
     */
    private String playlistSummary() {
        StringBuilder summary = new StringBuilder();
        Set<String> selected = selectedPlaylists();
        for (String playlist : new String[]{"p", "px"}) {
            if (summary.length() > 0) summary.append('\n');
            summary.append(playlist.toUpperCase(Locale.US)).append(" · ");
            if (!selected.contains(playlist)) {
                summary.append("Not added");
            } else if (metadataLoading) {
                summary.append("Refreshing…");
            } else {
                int count = catalog.playlistCount(playlist);
                String status = catalog.playlistStatus(playlist);
                summary.append(String.format(Locale.US, "%,d", count)).append(" channels · ");
                summary.append("available".equals(status) ? "Updated"
                        : "cached".equals(status) ? "Saved list · refresh pending"
                                : "Unavailable · refresh to retry");
                String guide = catalog.playlistGuideStatus(playlist);
                summary.append(" · Guide: ")
                        .append("available".equals(guide) ? "updated"
                                : "cached".equals(guide) ? "saved listings"
                                : "stale".equals(guide)
                                        ? "old listings" : "no current listings");
            }
        }
        return summary.toString();
    }
    /**
     * Opens the activation form to change the playlist. Playback pauses and pending resumes are
     * dropped, and the source state is rebuilt from preferences, reusing saved access when no
     * fresh choice was pending.
     */
    private void choosePlaylists() {
        if (activationUi.busy()) {
            toast("Activation is already being checked. Please wait for the result.");
            return;
        }
        startupResumePending = false;
        playbackRequest++;
        resumePlayback = false;
        resumeOnPlayerReturn = false;
        if (engine != null) pausePlayers();
        activationSources = new ActivationSourceState(preferences,
                activationSources != null && !activationSources.requiresChoiceForFreshSetup());
        activationSetup = new ActivationSetupCoordinator(activationUi, activationSources);
        activationSetupExplicit = true;
        activationUi.info("Choose P or PX. Reuse saved Help access, or enter a six-digit Help code.");
        renderActivation();
    }
    /**
     * Changes the favorite in the profile store, then copies the profile's lists back into the
     * local sets.
     */
    private void toggleFavorite(Channel channel) {
        if (channel == null) return;
        boolean saved = favorites.contains(channel.id);
        profiles.setFavorite(channel.id, !saved);
        syncProfilePreferences();
        toast(saved ? "Removed from Favorites" : "Added to Favorites");
    }
    /**
     * Adds a channel to the profile's recents and syncs the local list.
     */
    private void rememberRecent(int id) {
        Channel channel = catalog.channel(id);
        if (channel != null) {
            profiles.recordRecent(channel);
            syncProfilePreferences();
        }
        PlayerRecents.refresh(this);
    }
    /**
     * Reads favorites, recents and picture size saved in preferences; bad entries are skipped,
     * recents are deduplicated and the size is clamped, so a stored 5 becomes 2.
     */
    private void readUserPreferences() {
        try {
            for (String savedFavorite : preferences.getStringSet("favorites", Collections.emptySet())) {
                favorites.add(Integer.parseInt(savedFavorite));
            }
        } catch (Exception ignored) {}
        try {
            JSONArray savedRecents = new JSONArray(preferences.getString("recents", "[]"));
            for (int i = 0; i < savedRecents.length(); i++) {
                if (!recents.contains(savedRecents.getInt(i))) recents.add(savedRecents.getInt(i));
            }
        } catch (Exception ignored) {}
        scaleMode = Math.max(0, Math.min(2, preferences.getInt("scale", 0)));
    }
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // On the activation screen, before setup, or for key-up events, keys go to the default
        // handling.
        if (activationScreenVisible || event.getAction() != android.view.KeyEvent.ACTION_DOWN || !ready || engine == null) return super.dispatchKeyEvent(event);
        int key = event.getKeyCode();
        // Play keys are consumed outside the player so they cannot start playback in the
        // background.
        if (navigation.current().page != NavigationState.Page.PLAYER && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY)) {
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePlayback(); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play and Pause use live continue and pause on a single live screen; otherwise they
            // act on all panes.
            if (multiView || currentChannel == null) {
                resumePlayers();
            } else {
                engine.continueLive();
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            resumeOnPlayerReturn = false;
            if (multiView || currentChannel == null) {
                pausePlayers();
            } else {
                engine.pauseLive();
            }
            return true;
        }
        if (navigation.current().page == NavigationState.Page.PLAYER) {
            if (key == KeyEvent.KEYCODE_MENU) {
                if (multiView) {
                    paneOptions(multiState.focused());
                } else if (currentChannel != null) {
                    channelActions(currentChannel);
                } else {
                    currentInfo();
                }
                return true;
            }
            // In the grid, arrows move between panes or the add cell, and OK opens the focused
            // pane's options, while the controls are hidden or a pane has focus.
            if (multiView) {
                View focus = getCurrentFocus();
                Object tag = focus == null ? null : focus.getTag();
                boolean paneFocused = tag instanceof String && ((String) tag).startsWith("pane:");
                boolean addFocused = "pane-add".equals(tag);
                int x = key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0);
                int y = key == KeyEvent.KEYCODE_DPAD_UP ? -1 : (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0);
                if (addFocused && multiState.expanded() < 0) {
                    if (x != 0 || y != 0) { moveMultiviewFocus(x, y, true); return true; }
                    if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { chooseMultiviewChannel(-1); return true; }
                }
                if ((!overlayVisible || paneFocused) && multiState.expanded() < 0 && (x != 0 || y != 0)) {
                    moveMultiviewFocus(x, y, false);
                    return true;
                }
                if ((!overlayVisible || paneFocused) && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
                    paneOptions(multiState.focused());
                    return true;
                }
            }
            // With the controls hidden, OK shows them, Up and Down change channel on live video,
            // and Left and Right seek seekable media by 30 seconds.
            if (!overlayVisible) {
                if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                    setOverlay(true); return true;
                }
                if (selectedLiveChannel() != null && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN)) { zap(key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : 1); return true; }
                if ((currentVod != null || currentRecordingId != null || selectedEngine().timeshiftState().available) && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) { seek(key == KeyEvent.KEYCODE_DPAD_LEFT ? -30000 : 30000); return true; }
            } else if (key != KeyEvent.KEYCODE_BACK) armOverlayTimer();
            if (key == KeyEvent.KEYCODE_MEDIA_REWIND) { seek(-30000); return true; }
            if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seek(30000); return true; }
        } else if (key == KeyEvent.KEYCODE_MENU) {
            // Outside the player, Menu on a channel row or guide channel opens its actions; the
            // channel id is read from the focused view's tag.
            View focus = getCurrentFocus();
            Object tag = focus == null ? null : focus.getTag();
            String id = tag instanceof String ? (String) tag : "";
            if (id.startsWith("channel:") || id.startsWith("guide-channel:")) {
                try {
                    String numericChannelId = id.substring(id.indexOf(':') + 1);
                    Channel channel = catalog.channel(Integer.parseInt(numericChannelId));
                    if (channel != null) { channelActions(channel); return true; }
                } catch (Exception ignored) {}
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Changes to the channel delta steps away in the profile's visible list, wrapping at both
     * ends. With 10 channels, index 0 and delta -1 give (0 - 1 + 10) % 10 = 9. A channel missing
     * from the list counts as index 0.
     */
    private void zap(int delta) {
        List<Channel> channels = profiles == null ? catalog.cached().channels : profiles.project(catalog.cached().channels);
        Channel current = selectedLiveChannel();
        if (channels.isEmpty() || current == null) return;
        // Wraps around at both ends of the visible channel list
        int index = 0; for (int i = 0; i < channels.size(); i++) if (channels.get(i).id == current.id) { index = i; break; }
        int next = (index + delta + channels.size()) % channels.size(); watch(channels.get(next)); setOverlay(false);
    }
    /**
     * Back on the activation screen cancels setup when pages are usable; otherwise it uses the
     * app's own back handling.
     */
    @Override
    public void onBackPressed() {
        if (activationScreenVisible && (active || localOnly)) { cancelActivationSetup(); return; }
        goBack();
    }

    /**
     * Regaining focus lets the update controller recheck prompts and restarts the auto-hide timer
     * when the player controls show.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused && updates != null) main.post(() -> {
            if (!destroyed) updates.onSurfaceChanged();
        });
        if (focused && ready && !destroyed && navigation != null
                && navigation.current().page == NavigationState.Page.PLAYER && overlayVisible) armOverlayTimer();
    }

    /**
     * Back handling. In the player it collapses an expanded pane, otherwise leaves multiview and
     * on-demand playback and returns to the previous page, or to Live or Recordings. Elsewhere it
     * pops the stack and, without live access, only recordings and settings open. At the root it
     * asks to leave the app.
     */
    private void goBack() {
        saveDiscoveryJourney();
        detailRequest++; vodLoading = false; startupResumePending = false;
        playbackRequest++; main.removeCallbacks(hideOverlay);
        if (navigation.current().page == NavigationState.Page.PLAYER) {
            if (multiView && multiState.expanded() >= 0) {
                collapseMultiview();
                return;
            }
            if (multiView) exitMultiview();
            if (currentVod != null) stopVod();
            if (!navigation.back()) navigation.show(currentRecordingId == null
                    ? NavigationState.Page.LIVE : NavigationState.Page.RECORDINGS);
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
                if (navigation.current().page == NavigationState.Page.SPORTS) loadSports(false);
            }
            return;
        }
        confirmAction("Leave Curry TV?", "Live playback will pause. Scheduled and active recordings continue " +
                        "while the TV stays powered and connected.", "Leave app",
                () -> finish());
    }

    /**
     * Returning to the foreground. The guide follows "now" again, a return from the companion app
     * retries activation, and lost live access locks live pages. Saved access is rechecked unless
     * a retry started, paused playback may resume, and the ticker restarts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (navigation != null && navigation.current().page == NavigationState.Page.GUIDE)
            navigation.current().guideFollowNow = true;
        if (updates != null) updates.onForeground();
        if (!ready) return;
        if (profileUi == null && profiles != null)
            profileUi = new ProfileUi(this, profiles, () -> catalog.cached().channels);
        // Computed before any branch changes active or localOnly.
        final boolean verifySaved = active || localOnly || savedActivationAvailable;
        final boolean helpReturn = activationUi.consumeHelpReturn();
        if (helpReturn && (!active || activationScreenVisible)) {
            if (!active) showActivation(null);
            if (activationSetup != null && activationSetup.canUseHelp(activationSetupExplicit))
                attemptActivation(true, null);
        }
        // The deadline expired while away. A recording or the recordings and settings pages keep
        // working locally; otherwise playback pauses behind a loading screen until the check below
        // decides.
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
        // Skipped after a companion return, whose own attempt already verifies access.
        if (verifySaved && !helpReturn && !activationUi.busy()) checkEntitlement();
        resumeVerifiedPlayback();
        if (navigation.current().page == NavigationState.Page.SEARCH
                || navigation.current().page == NavigationState.Page.MOVIES
                || navigation.current().page == NavigationState.Page.SERIES) render();
        refreshGuideClock(System.currentTimeMillis());
        main.removeCallbacks(ticker);
        main.post(ticker);
    }

    // Resumes background playback only when access is verified and a playback surface is shown.
    private void resumeVerifiedPlayback() {
        if (!resumed || destroyed || isFinishing() || activationScreenVisible
                || !resumePlayback || engine == null) return;
        // Only a recording may resume without verified live access.
        if (currentRecordingId == null && !liveAccess()) return; // Recordings resume independent of Help access.
        final boolean surfaceManaged = hasPlaybackSurface(navigation.current().page);
        if (!surfaceManaged) {
            // Keep the background request until the player page returns.
            resumeOnPlayerReturn = resumeOnPlayerReturn || backgroundWanted[0];
            resumePlayback = false;
            return;
        }
        if (multiView) applyMultiviewAudio();
        for (int i = 0; i < 4; i++) {
            final PlaybackEngine panePlayer = paneEngine(i);
            if (panePlayer != null && backgroundWanted[i]) panePlayer.resume();
        }
        resumePlayback = false;
    }

    /**
     * Saves the search state and page stack into the bundle, plus on-demand progress.
     */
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

    /**
     * Going to the background. It voids pending work, closes dialogs, expires owner grants, clears
     * any partly entered code and stops the timers. Which panes were playing is recorded before
     * they are paused, so onResume can restart only those.
     */
    @Override
    protected void onStop() {
        super.onStop(); resumed = false; playbackRequest++;
        detailRequest++;
        vodLoading = false;
        if (discoveryView != null) discoveryView.detach();
        if (vodLibrary != null) vodLibrary.hide();
        dismissAppDialogs();
        if (profileUi != null) { profileUi.close(); profileUi = null; }
        if (profiles != null) profiles.expireGrants();
        activationUi.clearCode();
        if (activationCodeDialog != null) activationCodeDialog.dismiss();
        main.removeCallbacks(ticker); main.removeCallbacks(hideOverlay);
        if (engine != null) {
            resumePlayback = anyPlayerDesired();
            for (int i = 0; i < 4; i++) {
                final PlaybackEngine panePlayer = paneEngine(i);
                backgroundWanted[i] = panePlayer != null && panePlayer.desiredPlayback();
            }
            pausePlayers();
        }
    }

    /**
     * Final teardown: progress is saved and the views and repositories closed before destroyed is
     * set. Timers are removed, engines released and the recording hold dropped, and shutdownNow
     * comes last so no queued task outlives the activity.
     */
    @Override
    protected void onDestroy() {
        saveVodProgress(false); if (updates != null) updates.close();
        if (discoveryView != null) discoveryView.detach(); if (discoveryController != null) discoveryController.close();
        if (airingDiscovery != null) airingDiscovery.close();
        if (vodLibrary != null) vodLibrary.close(); if (vodRepository != null) vodRepository.close();
        destroyed = true; playbackRequest++; if (profileUi != null) profileUi.close();
        activationUi.cancelTransient(); if (activationCodeDialog != null) activationCodeDialog.dismiss();
        main.removeCallbacks(ticker); main.removeCallbacks(hideOverlay);
        main.removeCallbacks(entitlementDeadline);
        closeMultiview();
        if (engine != null) engine.release();
        // Release this activity's playback hold on the current recording.
        if (recorder != null && currentRecordingId != null) recorder.releasePlayback(currentRecordingId);
        workers.shutdownNow(); super.onDestroy();
    }

    /**
     * Sets the selected day for guide or sports. The guide stops following "now", and the window
     * start resets to 0 so renderGuide picks a window for the new day.
     */
    private void setDate(String value) {
        if (navigation.current().page == NavigationState.Page.GUIDE) navigation.current().guideFollowNow = false;
        navigation.current().date = value;
        navigation.current().guideWindowStartMs = 0L;
        navigation.current().scrollY = 0;
        sportsError = "";
        render();
        if (navigation.current().page == NavigationState.Page.SPORTS) loadSports(false);
    }

    /**
     * Calendar arithmetic rolls over month and year ends, so adding one day to the last day of a
     * month gives the first of the next.
     */
    private void changeDate(int delta) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart(navigation.current().date));
        calendar.add(Calendar.DATE, delta);
        setDate(day(calendar.getTimeInMillis()));
    }

    /**
     * Date picker starting at the selected day, with the calendar view hidden for remote use.
     */
    private void chooseDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart(navigation.current().date));
        DatePickerDialog dialog = new DatePickerDialog(this, (picker, year, month, day) -> {
            Calendar selected = Calendar.getInstance();
            selected.clear(); selected.set(year, month, day); setDate(day(selected.getTimeInMillis()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setCalendarViewShown(false); showDialog(dialog);
    }

    /**
     * Scroll view that returns to the navigation entry's saved position after layout and records
     * each later scroll.
     */
    private ScrollView scrollForPage() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false);
        NavigationState.State state = navigation.current(); int y = state.scrollY;
        scroll.post(() -> scroll.scrollTo(0, y));
        scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> state.scrollY = sy);
        return scroll;
    }

    /**
     * Generic chooser dialog. Each button dismisses the dialog before running its action, so an
     * action that opens another dialog is not covered by this one.
     */
    private void choose(String title, String subtitle, List<String> labels, List<Runnable> actions) {
        LinearLayout body = dialogColumn(); AlertDialog[] dialog = new AlertDialog[1];
        if (subtitle != null && !subtitle.isEmpty()) body.addView(text(subtitle, 15, MUTED));
        dialog[0] = new AlertDialog.Builder(this).setTitle(title).setView(wrap(body))
                .setNegativeButton("Back", null).create();
        for (int i = 0; i < labels.size(); i++) {
            int index = i; body.addView(button(labels.get(i), "dialog-action:" + i, () -> {
                dialog[0].dismiss(); actions.get(index).run();
            }));
        }
        showDialog(dialog[0]);
    }

    /**
     * Two-button confirmation; only the positive button runs the action.
     */
    private void confirmAction(String title, String message, String action, Runnable run) {
        showDialog(new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setNegativeButton("Keep / Back", null)
                .setPositiveButton(action, (dialog, which) -> run.run()).create());
    }

    /**
     * Single-button notice dialog.
     */
    private void notice(String title, String message) {
        showDialog(new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton("OK", null).create());
    }

    // Shown only while the activity is resumed; closed dialogs are pruned from the tracked set first.
    private void showComponentDialog(AlertDialog dialog) {
        if (destroyed || isFinishing() || !resumed) return;
        // Pruning first keeps the set limited to showing dialogs; the overlay timer is cancelled
        // while a dialog is up.
        main.removeCallbacks(hideOverlay); appDialogs.removeIf(open -> !open.isShowing());
        appDialogs.add(dialog); dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(panel(PANEL, LINE));
    }

    /**
     * Shows a tracked dialog unless the activity is closing. Dismissal removes it from the set
     * and, on the player page, re-arms the overlay timer on the next loop.
     */
    private void showDialog(Dialog dialog) {
        if (destroyed || isFinishing()) return;
        main.removeCallbacks(hideOverlay); appDialogs.add(dialog);
        dialog.setOnDismissListener(closed -> {
            appDialogs.remove(dialog);
            if (navigation.current().page == NavigationState.Page.PLAYER)
                main.post(this::armOverlayTimer);
        });
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(panel(PANEL, LINE));
    }

    private LinearLayout dialogColumn() {
        LinearLayout body = column(); body.setPadding(dp(20), dp(10), dp(20), dp(12)); return body;
    }

    private ScrollView wrap(LinearLayout body) { ScrollView scroll = new ScrollView(this); scroll.addView(body); return scroll; }

    /**
     * Standard focusable button. Text is dark when focused or pressed and light otherwise. The tag
     * is stored in focusViews and becomes the saved focus key when the button gains focus.
     */
    private Button button(String label, String tag, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextSize(15); button.setTypeface(null, Typeface.NORMAL); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setPadding(dp(12), dp(7), dp(12), dp(7)); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setMinWidth(dp(64)); button.setBackground(buttonBackground());
        button.setTextColor(new ColorStateList(new int[][] {new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed}, new int[]{}}, new int[]{BG, BG, WHITE}));
        button.setFocusable(true); button.setFocusableInTouchMode(true); button.setTag(tag);
        button.setOnFocusChangeListener(focusListener(tag)); button.setOnClickListener(v -> action.run());
        focusViews.put(tag, button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.bottomMargin = dp(4); params.rightMargin = dp(4); button.setLayoutParams(params);
        return button;
    }

    /**
     * Saves the focus key only for views in the activity's own window, so buttons inside dialogs
     * never become the page's focus target.
     */
    private View.OnFocusChangeListener focusListener(String tag) {
        return (v, focused) -> { if (focused && navigation != null && v.getRootView() == root.getRootView()) navigation.current().focusKey = tag; };
    }

    private StateListDrawable buttonBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, panel(MINT, MINT));
        drawable.addState(new int[]{android.R.attr.state_pressed}, panel(MINT, MINT));
        drawable.addState(new int[]{}, panel(PANEL, LINE)); return drawable;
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
        EditText field = new EditText(this); field.setSingleLine(true); field.setTextColor(WHITE);
        field.setHintTextColor(MUTED); field.setHint(hint); field.setText(value); field.setInputType(type);
        field.setPadding(dp(20), dp(12), dp(20), dp(12)); field.setSelectAllOnFocus(true); return field;
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    private LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }

    /**
     * Converts dp sizes to pixels; negative values pass through unchanged, so -1 and -2 keep their
     * match-parent and wrap-content meanings.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        int widthPx = width < 0 ? width : dp(width), heightPx = height < 0 ? height : dp(height);
        return new LinearLayout.LayoutParams(widthPx, heightPx);
    }
    /**
     * Rounds to the nearest pixel; at density 2, dp(48) is 96.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Removes a view from its current parent so it can be added elsewhere.
     */
    private void detach(View view) { if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); }
    private void toast(String message) { if (!destroyed) Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Opens the link in a browser; when no app can handle it, the address is shown in a notice.
     */
    private void openWeb(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) { notice("Open on another device", url); }
    }

    /**
     * Passes an exception message to the viewer only when it is at most 500 characters and
     * contains no "://", "token=" or "password"; otherwise the fallback text is used.
     */
    private static String customerError(Exception failure, String fallback) {
        String message = failure.getMessage();
        if (message != null && message.length() <= 500 && !message.contains("://") &&
                !message.contains("token=") && !message.contains("password")) return message;
        return fallback;
    }

    /**
     * True when every whitespace-separated query token occurs in the lower-cased value; "new york"
     * matches "Boston at New York". The query is expected in lower case already.
     */
    private static boolean tokensMatch(String query, String value) {
        String folded = value.toLowerCase(Locale.ROOT);
        for (String token : query.trim().split("\\s+"))
            if (!folded.contains(token)) return false;
        return true;
    }
    /**
     * Day key in "yyyyMMdd" form for the default time zone.
     */
    private static String day(long millis) { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis)); }

    /**
     * Parses a day key strictly to its local midnight; an invalid key gives today's midnight.
     */
    private static long dayStart(String value) {
        try { SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", Locale.US); parser.setLenient(false); return parser.parse(value).getTime(); }
        catch (Exception ignored) { Calendar calendar = Calendar.getInstance(); calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0); return calendar.getTimeInMillis(); }
    }
    /**
     * Next local midnight by calendar day, which stays correct on days longer or shorter than 24
     * hours.
     */
    private static long nextDayStart(String value) {
        Calendar calendar = Calendar.getInstance(); calendar.setTimeInMillis(dayStart(value)); calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }
    private static String displayDay(String value) { return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(new Date(dayStart(value))); }
    private static String time(long millis) { return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(millis)); }
    private static String fullTime(long millis) { return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date(millis)); }
    /**
     * Formats elapsed time: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05"; negative
     * values print as 0.
     */
    private static String duration(long millis) {
        long seconds = Math.max(0, millis / 1000), hours = seconds / 3600, minutes = (seconds % 3600) / 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Title text for each page, with a default for any other page.
     */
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

    /**
     * Copies favorites, recents and picture size from the active profile into the local fields.
     */
    private void syncProfilePreferences() {
        if (profiles == null) return;
        favorites.clear(); favorites.addAll(profiles.favorites());
        recents.clear(); recents.addAll(profiles.recents());
        scaleMode = profiles.scaleMode();
    }

    /**
     * Name of the active profile, or "Household" before profiles load or when none matches.
     */
    private String activeProfileName() {
        if (profiles != null) {
            for (ProfileStore.Profile profile : profiles.listProfiles()) {
                if (profile.id.equals(profiles.activeId())) return profile.name;
            }
        }
        return "Household";
    }

    private boolean canSeePrograms(Channel channel) {
        return profiles == null || profiles.canSeePrograms(channel);
    }

    private String channelDisplayName(Channel channel) {
        return profiles == null ? channel.name : profiles.displayName(channel);
    }

    /**
     * Applies the profile's visibility and order, then shows each group of alternate feeds once.
     * The group is shown as its first member in group order that is visible here. For group G with
     * members [b, a] and a list [a, c, b]: at a the group gives b, c stays, and the later b is
     * skipped, so the result is [b, c].
     */
    private List<Channel> presentedChannels(List<Channel> source, boolean group) {
        if (profiles == null) return source;
        List<Channel> filtered = profiles.project(source);
        if (!group || profiles.groups().isEmpty()) return filtered;
        // Each group is shown once, as its first member that is presented.
        Map<String, List<String>> groups = profiles.groups();
        Map<String, String> byMember = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : groups.entrySet()) {
            for (String member : entry.getValue()) byMember.putIfAbsent(member, entry.getKey());
        }
        Set<String> rendered = new HashSet<>();
        List<Channel> merged = new ArrayList<>();
        Map<String, Channel> presentedById = new HashMap<>();
        for (Channel channel : filtered) presentedById.put(channel.stableId, channel);
        for (Channel channel : filtered) {
            String groupId = byMember.get(channel.stableId);
            if (groupId != null) {
                if (!rendered.add(groupId)) continue;
                Channel selected = channel;
                for (String member : groups.get(groupId)) {
                    if (presentedById.containsKey(member)) { selected = presentedById.get(member); break; }
                }
                channel = selected;
            }
            merged.add(channel);
        }
        return merged;
    }

    /**
     * Returns true only when the channel is allowed now. Otherwise, while resumed with the profile
     * UI ready, it asks for access and runs the continuation later only if no newer playback
     * request, profile change or lost permission happened meanwhile.
     */
    private boolean ensureChannelAccess(Channel channel, Runnable continuation) {
        if (channel == null) return false;
        if (profiles == null || profiles.allowed(channel)) return true;
        if (profileUi != null && resumed) {
            startupResumePending = false;
            final int request = ++playbackRequest;
            final String profileId = profiles.activeId();
            profileUi.requestChannel(channel, () -> {
                if (destroyed || !resumed || request != playbackRequest
                        || !profileId.equals(profiles.activeId())
                        || !profiles.allowed(channel)) return;
                continuation.run();
            });
        }
        return false;
    }

    /**
     * Brings the activity in line with changed profile data. It closes dialogs, refreshes search
     * scope and hands removed profiles' series to adoption. If the active profile changed, or a
     * playing channel is no longer allowed, all playback stops and navigation restarts. A
     * recording the profile can no longer see is stopped as well, then recordings reload.
     */
    private void onProfileDataChanged() {
        if (destroyed || !ready || profiles == null) return;
        dismissAppDialogs();
        String activeId = profiles.activeId();
        boolean activeProfileChanged = !activeId.equals(observedProfileId);
        refreshDiscoveryScope();
        Set<String> currentProfileIds = new HashSet<>();
        for (ProfileStore.Profile profile : profiles.listProfiles()) currentProfileIds.add(profile.id);
        for (String removed : new HashSet<>(knownProfileIds)) {
            if (!currentProfileIds.contains(removed) && series != null) {
                workers.execute(() -> series.adoptRemovedProfile(removed));
            }
        }
        knownProfileIds.clear();
        knownProfileIds.addAll(currentProfileIds);

        boolean removedPlaybackSource = false;
        for (int index = 0; index < 4; index++) {
            PlaybackEngine pane = paneEngine(index);
            // The engine's actual channel wins, since a backup feed may differ from the chosen
            // one.
            Channel pipeline = pane == null ? null : pane.actualChannel();
            if (pipeline == null) pipeline = paneChannel(index);
            if (pipeline != null && !profiles.allowed(pipeline)) removedPlaybackSource = true;
        }
        if (activeProfileChanged || removedPlaybackSource) {
            playbackRequest++;
            startupResumePending = false; resumePlayback = false; resumeOnPlayerReturn = false;
            closeMultiview();
            if (engine != null) engine.stop();
            if (currentRecordingId != null) { recorder.releasePlayback(currentRecordingId); currentRecordingId = null; currentRecordingTitle = null; }
            currentChannel = null; selectedChannel = null; previousChannel = null;
            navigation = new NavigationState(day(System.currentTimeMillis()));
        }
        if (currentRecordingId != null) {
            boolean visible = false;
            for (Recording recording : recordings) if (recording.id.equals(currentRecordingId) && canSeeRecording(recording)) visible = true;
            if (!visible) { engine.stop(); recorder.releasePlayback(currentRecordingId); currentRecordingId = null; currentRecordingTitle = null; navigation = new NavigationState(day(System.currentTimeMillis())); }
        }

        // Recordings from the previous profile are cleared before the reload, so none show under
        // the new profile.
        recordings = Collections.emptyList();
        recordingLabels.clear();
        observedProfileId = activeId;
        observedProfileRevision = profiles.revision();
        syncProfilePreferences();
        for (int index = 0; index < 4; index++) {
            PlaybackEngine pane = paneEngine(index);
            if (pane != null) pane.setScaleMode(scaleMode);
        }
        librarySignature = "";
        if (resumed) { render(); refreshRecordings(false); }
    }

    /**
     * Plays the profile's last channel once after launch, when live access holds and the catalog
     * has loaded. A locked channel leaves a hint instead of asking for the PIN.
     */
    private void attemptStartupRestore() {
        if (!startupResumePending || destroyed || !ready || !resumed || !liveAccess() || metadataLoading || profiles == null) {
            return;
        }
        startupResumePending = false;
        if (!profiles.restoreEnabled()) return;
        String lastChannel = profiles.lastSuccessfulChannel();
        Channel channel = channelForStableId(lastChannel);
        if (channel == null) {
            if (!lastChannel.isEmpty()) toast("Your last channel is unavailable in the enabled playlists.");
            return;
        }
        if (!profiles.allowed(channel)) {
            playerMessage = "Your last channel is locked. Choose Resume channel to unlock.";
            render();
            return;
        }
        watch(channel);
        setOverlay(false);
    }

    /**
     * Channel for a stable id of the form "play:<number>"; "play:42" gives catalog channel 42, and
     * any other form gives null.
     */
    private Channel channelForStableId(String stableId) {
        if (stableId == null || !stableId.startsWith("play:")) return null;
        try { return catalog.channel(Integer.parseInt(stableId.substring("play:".length()))); }
        catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Plays the profile's last channel on request, with the same lookup as the startup restore.
     */
    private void resumeLastChannel() {
        startupResumePending = false;
        String lastChannel = profiles.lastSuccessfulChannel();
        Channel channel = channelForStableId(lastChannel);
        if (channel == null) toast("The last channel is not in the enabled playlists.");
        else watch(channel);
    }

    private void showProgramSearch() {
        showSharedSearch(DiscoveryKind.AIRING);
    }

    /**
     * Opens the series rule dialog for a recordable channel; saving is allowed only while the UI
     * scope, channel permission and live access still hold.
     */
    private void showCreateSeries(Channel channel, Program program) {
        if (!ensureChannelAccess(channel, () -> showCreateSeries(channel, program))) return;
        if (!PlaybackFormat.canRecord(channel.source, channel.streamUrl)) {
            notice("Series recording unavailable", "This feed supports live viewing. Recording rules are available for HLS channels.");
            return;
        }
        UiActionScope scope = captureUiScope(false);
        SeriesUi.showCreate(this, profiles.activeId(), channel, program,
                () -> validUiScope(scope) && profiles.allowed(channel) && liveAccess(), () -> {
                    SeriesJobService.request(this);
                    refreshRecordings(true);
                });
    }

    /**
     * Lists series rules for the active profile. Rules for locked channels can be unlocked through
     * the channel PIN, which reopens this list.
     */
    private void showSeriesRules() {
        startupResumePending = false;
        String profileId = profiles.activeId();
        UiActionScope scope = captureUiScope(false);
        SeriesUi.showRules(this, profileId, false, rule -> {
            Channel channel = catalog.channel(rule.channelId);
            return channel != null && canSeePrograms(channel);
        }, rule -> {
            Channel channel = catalog.channel(rule.channelId);
            if (channel != null) ensureChannelAccess(channel, this::showSeriesRules);
        }, () -> validUiScope(scope), () -> refreshRecordings(true));
    }

    /**
     * Connection diagnostics dialog with actions wired back into this activity; series counts come
     * from the active profile's rules by matching words in each rule's state.
     */
    private void showConnectionChecks() {
        startupResumePending = false;
        ConnectionDiagnostics.show(this, catalog, activation, recorder, selectedEngine(), new ConnectionDiagnostics.Actions() {
        @Override public void verifyAccess() {
            if (active) checkEntitlement(); else showActivation(null);
        }
        @Override public void refreshChannels() { refreshMetadata(true); }
        @Override public void refreshGuides() { refreshPlaylistGuide(true); }
        @Override public ConnectionDiagnostics.RuleCounts seriesCounts() {
            int total = 0, enabled = 0, attention = 0, conflicts = 0;
            for (SeriesRule rule : series.rules(profiles.activeId(), false)) {
                total++;
                if (rule.enabled) enabled++;
                String state = rule.state.toLowerCase(Locale.US);
                if (state.contains("paused") || state.contains("space")) attention++;
                if (state.contains("conflict") || state.contains("overlap")) conflicts++;
            }
            return new ConnectionDiagnostics.RuleCounts(total, enabled, attention, conflicts);
        }
        });
    }

    /**
     * Live rewind chooser for a single live channel in the player: seeking, Go live, pause or
     * continue, and restarting the current program when the engine supports it.
     */
    private void showLiveRewind() {
        if (navigation.current().page != NavigationState.Page.PLAYER || currentRecordingId != null
                || currentChannel == null || multiView) {
            notice("Live rewind", "Open one live channel in the player to use rewind. Rewind uses "
                    + "its available stream window or up to 256 MiB / ten minutes of temporary "
                    + "storage, while preserving recording space. Buffers end when you leave or "
                    + "change channel.");
            return;
        }
        PlaybackEngine source = selectedEngine();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (source.timeshiftState().available) {
            labels.add("Rewind 30 seconds");
            actions.add(() -> { source.seekBy(-30_000L); armOverlayTimer(); });
            labels.add("Forward 30 seconds");
            actions.add(() -> { source.seekBy(30_000L); armOverlayTimer(); });
            labels.add("Go live");
            actions.add(source::goLive);
        }
        labels.add(source.desiredPlayback() ? "Pause live TV" : "Continue watching");
        actions.add(() -> {
            if (source.desiredPlayback()) source.pauseLive(); else source.continueLive();
            updatePauseButton();
        });
        Program current = catalog.now(currentChannel.id, System.currentTimeMillis());
        if (current != null && source.canRestartProgram(current.startMs)) {
            labels.add("Restart current program");
            actions.add(() -> source.restartProgram(current.startMs));
        }
        String state = source.timeshiftState().available
                ? "Available window: " + duration(source.timeshiftState().windowMs)
                + " \u00b7 Behind live: " + duration(source.timeshiftState().behindLiveMs)
                : source.timeshiftState().reason;
        state += "\nRewind starts from retained media. Program restart is offered only with a "
                + "verified broadcast-time anchor.";
        choose("Live rewind", state, labels, actions);
    }

    /**
     * Chooser of the profile's grouped alternate feeds for a channel; each plays through watch,
     * with its usual checks.
     */
    private void showAlternateFeeds(Channel selected) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (Channel candidate : profiles.backupCandidates(selected, catalog.cached().channels)) {
            labels.add(channelDisplayName(candidate) + " [" + candidate.source.toUpperCase(Locale.US) + "]");
            actions.add(() -> watch(candidate));
        }
        choose("Approved alternate feeds",
                "These routes were explicitly grouped. Each feed keeps its identity and source.",
                labels, actions);
    }

    /**
     * A recording is visible to the owner, or when the profile may see its channel's programs.
     */
    private boolean canSeeRecording(Recording recording) {
        Channel channel = catalog.channel(recording.channelId);
        return profiles == null || profiles.ownerAuthorized()
                || (channel != null && canSeePrograms(channel));
    }

    /**
     * Like ensureChannelAccess for recordings: a visible recording passes; otherwise the channel
     * PIN is asked for, or the owner PIN when the channel is gone.
     */
    private boolean ensureRecordingAccess(Recording recording, Runnable continuation) {
        if (canSeeRecording(recording)) return true;
        if (profileUi == null) return false;
        Channel channel = catalog.channel(recording.channelId);
        if (channel != null) return ensureChannelAccess(channel, continuation);
        profileUi.requestOwner(continuation);
        return false;
    }

    /**
     * Copies the set first because dismissing a dialog removes it from appDialogs during the loop.
     */
    private void dismissAppDialogs() {
        for (Dialog dialog : new ArrayList<>(appDialogs)) dialog.dismiss();
        appDialogs.clear();
    }

    /**
     * Uses the guide program with the same title and end that covers the start time; otherwise it
     * creates a program with no description for the chosen times.
     */
    private Program recordingProgram(Channel channel, String title, long start, long end) {
        for (Program program : catalog.programsFor(channel.id)) {
            if (program.title.equals(title) && program.endMs == end && program.startMs <= start
                    && start < program.endMs) {
                return program;
            }
        }
        return new Program(channel.id, title, "", start, end);
    }

    /**
     * Captures the profile, its revision and whether the action needs the owner, for later checks
     * by validUiScope.
     */
    private UiActionScope captureUiScope(boolean scheduleEnabled) {
        return new UiActionScope(profiles.activeId(), profiles.revision(), scheduleEnabled);
    }

    private boolean validUiScope(UiActionScope scope) {
        return profiles != null && scope.valid(profiles.activeId(), profiles.revision(),
                resumed && !destroyed, profiles.ownerAuthorized());
    }

    /**
     * Runs an owner-only change on a worker, checking the scope before, during and after so a lost
     * PIN grant or profile change cancels it.
     */
    private void ownerMutation(UiActionScope scope, Runnable mutation, String success) {
        if (!validUiScope(scope)) return;
        workers.execute(() -> {
            try {
                if (!validUiScope(scope)) return;
                mutation.run();
                main.post(() -> { if (validUiScope(scope)) { toast(success); refreshRecordings(true); } });
            } catch (Exception error) {
                main.post(() -> { if (validUiScope(scope)) notice("Recording not changed", customerError(error, "The change could not be completed.")); });
            }
        });
    }

    /**
     * Pages that show video: the player always, and the channel list or guide pages while a live
     * channel is loaded.
     */
    private boolean hasPlaybackSurface(NavigationState.Page page) {
        return page == NavigationState.Page.PLAYER
                || currentChannel != null && (page == NavigationState.Page.LIVE
                || page == NavigationState.Page.GUIDE || page == NavigationState.Page.FAVORITES
                || page == NavigationState.Page.RECENTS);
    }

    /**
     * Pauses pane 0 and remembers to resume it when it was meant to play.
     */
    private void suspendVisiblePlayback() {
        if (engine == null) return;
        resumeOnPlayerReturn = resumeOnPlayerReturn || engine.desiredPlayback();
        engine.pause();
    }

    /**
     * Warning naming every profile that shares an active capture; ids no longer in the store show
     * as a removed profile.
     */
    private String sharedCaptureWarning(Recording recording) {
        Set<String> profileIds = new LinkedHashSet<>();
        for (Recording.Reference reference : recording.references) profileIds.add(reference.profileId);
        List<String> names = new ArrayList<>();
        for (String profileId : profileIds) {
            String name = "Removed profile";
            for (ProfileStore.Profile profile : profiles.listProfiles()) if (profile.id.equals(profileId)) name = profile.name;
            names.add(name);
        }
        return "The video captured so far will be kept. This stops the shared capture for "
                + profileIds.size() + " profile(s): " + TextUtils.join(", ", names) + ".";
    }

    /**
     * Adds profile renames to catalog search. Catalog matches are kept, and any renamed channel
     * whose display name matches the normalized query is added, all in catalog order.
     */
    private List<Channel> matchingChannels(String query, String category) {
        if (profiles == null || query == null || query.trim().isEmpty()) {
            return catalog.cached().filter(query, category);
        }
        Set<Integer> seen = new HashSet<>();
        for (Channel channel : catalog.cached().filter(query, category)) seen.add(channel.id);
        String normalizedQuery = normalizedSearch(query);
        List<Channel> matches = new ArrayList<>();
        for (Channel candidate : catalog.cached().filter("", category)) {
            if (seen.contains(candidate.id)) { matches.add(candidate); continue; }
            boolean renamed = !profiles.displayName(candidate).equals(candidate.name);
            if (renamed && tokensMatch(normalizedQuery, normalizedSearch(profiles.displayName(candidate)))) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    /**
     * Folds text for search by removing accents, lower-casing and turning punctuation runs into
     * single spaces; "Café-Noir" becomes "cafe noir".
     */
    private static String normalizedSearch(String value) {
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKD);
        return decomposed.replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.US)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }
}
