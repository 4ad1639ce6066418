package com.belrotra.currytv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.belrotra.currytv.discovery.GameDiscoveryProvider;
import com.belrotra.currytv.features.ProfileStore;
import com.belrotra.currytv.features.ProfileUi;
import com.belrotra.currytv.features.SeriesJobService;
import com.belrotra.currytv.features.SeriesManager;
import com.belrotra.currytv.model.Channel;
import com.belrotra.currytv.model.SportsGame;
import com.belrotra.currytv.playback.PlaybackEngine;
import com.belrotra.currytv.recording.Recording;
import com.belrotra.currytv.recording.RecordingManager;
import com.belrotra.currytv.recording.SpaceInfo;
import com.belrotra.currytv.ui.ActivationSetupCoordinator;
import com.belrotra.currytv.ui.ActivationSourceState;
import com.belrotra.currytv.ui.ActivationUiState;
import com.belrotra.currytv.ui.DiscoveryView;
import com.belrotra.currytv.ui.MultiviewState;
import com.belrotra.currytv.ui.NavigationState;
import com.belrotra.currytv.ui.PlayerOverlayPolicy;
import com.belrotra.currytv.updates.UpdateController;
import com.belrotra.currytv.vod.VodDiscoveryProvider;
import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodLibraryView;
import com.belrotra.currytv.vod.VodProgressStore;
import com.belrotra.currytv.vod.VodRepository;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * One guide index for the process, tied to the application context so it outlives activity
     * recreation. Creation is synchronized so concurrent callers share a single instance.
     */
    private static final class ApplicationGuide {
        private static GuideSearchRepository instance;
        static synchronized GuideSearchRepository get(Context context) {
            if (instance == null) instance = new GuideSearchRepository(context.getApplicationContext());
            return instance;
        }
    }

    private static final int BG = 0xFF071B35;
    private static final int PANEL = 0xFF12365E;
    private static final int LINE = 0xFF38628D;
    private static final int WHITE = 0xFFF4F8FF;
    private static final int MUTED = 0xFFB7CCE2;
    private static final int MINT = 0xFF8DD8FF;
    private static final int RED = 0xFFFFB3A7;
    private static final long MINUTE = 60_000L;
    private static final int CHANNELS_PER_PAGE = 80;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most three background jobs run at once; further ones wait in the queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private final Map<String, View> focusViews = new HashMap<>();
    private final Map<String, TextView> recordingLabels = new HashMap<>();
    private CatalogRepository catalog;
    private SportsRepository sports;
    private RecordingManager recorder;
    private PlaybackEngine engine;
    private ActivationClient activation;
    private SharedPreferences preferences;
    private FrameLayout root;
    private FrameLayout overlay;
    private NavigationState navigation;
    private TextView playTitle;
    private TextView playNow;
    private TextView previewDetail;
    private TextView recordingSpace;
    private TextView playbackStatus;
    private Button pauseButton;
    private DiscoveryController discoveryController;
    private DiscoveryView discoveryView;
    private NavigationState.State discoveryBoundState;
    private GuideSearchRepository guideSearch;
    private AiringDiscoveryProvider airingDiscovery;
    private VodRepository vodRepository;
    private VodProgressStore vodProgress;
    private VodLibraryView vodLibrary;
    private DiscoveryRequest displayedDiscoveryRequest;
    private VodItem currentVod;
    private long currentVodRevision;
    private String currentVodProfile = "";
    private String scopeIdentity = "";
    private long scopeRevision;
    private long presentedScope = -1L;
    private UpdateController updates;
    private long lastVodSave;
    private boolean vodFinished;
    private boolean vodLoading;
    private int vodTicketRetries;
    private SeriesManager series;
    private volatile long detailRequest;
    private volatile int playbackRequest;
    private final ActivationUiState activationUi = new ActivationUiState();
    private final PlayerOverlayPolicy overlayPolicy = new PlayerOverlayPolicy();
    private final MultiviewState multiState = new MultiviewState();
    /**
     * These arrays are indexed by multiview pane, 0 to 3, and must stay the same length.
     */
    private final PlaybackEngine[] extraPlayers = new PlaybackEngine[4];
    private final Channel[] extraChannels = new Channel[4];
    private final Channel[] panePrevious = new Channel[4];
    private final String[] paneMessages = {"", "", "", ""};
    private final boolean[] backgroundWanted = new boolean[4];
    private final FrameLayout[] paneFrames = new FrameLayout[4];
    private final TextView[] paneLabels = new TextView[4];
    private String observedProfileId = "";
    private long observedProfileRevision = -1L;
    private final Set<String> knownProfileIds = new HashSet<>();
    private ActivationSetupCoordinator activationSetup;
    private ActivationSourceState activationSources;
    private ProfileStore profiles;
    private final AtomicLong liveBufferBudget = new AtomicLong();
    private final Set<Dialog> appDialogs = new HashSet<>();
    private ProfileUi profileUi;
    private boolean activationSetupExplicit;
    private boolean startupResumePending = true;
    private String playerMessage = "Choose a channel to watch";
    private int scaleMode;
    private List<Recording> recordings = Collections.emptyList();
    private List<SportsGame> games = Collections.emptyList();
    private SpaceInfo space;
    private Channel currentChannel;
    private Channel selectedChannel;
    private Channel previousChannel;
    private String currentRecordingId;
    private String currentRecordingTitle;
    private boolean activationScreenVisible;
    private Dialog activationCodeDialog;
    private boolean entitlementBusy;
    private volatile boolean destroyed;
    private volatile boolean ready;
    private volatile boolean active;
    private volatile boolean resumed;
    private AlertDialog updateDialog;
    private long lastMetadataRefresh;
    private long lastEntitlementCheck;
    private volatile long entitlementUntilElapsed;
    private volatile boolean localOnly;
    private volatile boolean savedActivationAvailable;
    private volatile boolean libraryDenied;
    private long accountExpiry;
    private boolean metadataLoading;
    private boolean metadataRefreshPending;
    private boolean guideMetadataRefreshPending;
    private boolean multiView;
    private long playlistGuideRequest;
    private Future<?> playlistGuideTask;
    private boolean recordRefreshBusy;
    private boolean resumeOnPlayerReturn;
    private boolean resumePlayback;
    private boolean sportsLoading;
    private int sportsRequest;
    private final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    private final List<Integer> recents = new ArrayList<>();
    private boolean overlayVisible = true;
    private float preMultiVolume = 1.0F;
    private String sportsKey = "";
    private String sportsError = "";
    private String accountMessage = "";
    private String librarySignature = "";
    private final Map<String, List<SportsGame>> sportsResults = new HashMap<>();
    private final Map<String, Long> sportsAttempts = new HashMap<>();

    /**
     * The elapsed time is checked again when this runs, so a callback posted earlier cannot deny
     * access before the deadline. Elapsed realtime is not affected by wall-clock changes.
     */
    private final Runnable entitlementDeadline = () -> {
        if (active && SystemClock.elapsedRealtime() >= entitlementUntilElapsed) {
            denyActivation("Help access must be verified again. Check the connection and retry. Saved recordings remain available.");
        }
    };

    private final Runnable hideOverlay = () -> {
        NavigationState navigation = this.navigation;
        if (navigation != null && navigation.current().page == NavigationState.Page.PLAYER) {
            if (mayAutoHideOverlay()) setOverlay(false);
            else updateOverlayForPlayback();
        }
    };

    // Once-a-second upkeep while the activity is resumed and usable.
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (resumed && !destroyed && ready && (active || localOnly)) {
                if (navigation.current().page == NavigationState.Page.RECORDINGS
                        || navigation.current().page == NavigationState.Page.SETTINGS) {
                    refreshRecordings(false);
                }
                if (navigation.current().page == NavigationState.Page.PLAYER) updatePlayerInfo();
                // Profile edits made elsewhere are caught by polling the store revision each tick.
                if (profiles != null && observedProfileRevision != profiles.revision()) {
                    onProfileDataChanged();
                }
                long now = System.currentTimeMillis();
                refreshGuideClock(now);
                // Metadata is refreshed at most every 5 minutes (300,000 ms) and entitlement is
                // checked every 4 minutes (240,000 ms), both only while active.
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

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(BG);
        navigation = NavigationState.restore(
                state == null ? null : state.getBundle("navigation"), day(System.currentTimeMillis()));
        // A restored player page has nothing playing yet, so it is popped; with no earlier page,
        // Live is shown instead.
        if (navigation.current().page == NavigationState.Page.PLAYER && !navigation.back())
            navigation.show(NavigationState.Page.LIVE);
        // A recreated activity does not repeat the startup resume.
        if (state != null) startupResumePending = false;
        preferences = getSharedPreferences("curry_tv_ui", MODE_PRIVATE);
        readUserPreferences();
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        setContentView(root);
        showLoading("Curry TV", "Connecting to your Help activation\u2026");

        // Repositories and activation state are built off the main thread; the UI reads them only
        // after the post below, once ready is true.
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
                Set<String> profileIds = new HashSet<>();
                for (ProfileStore.Profile profile : profiles.listProfiles()) {
                    profileIds.add(profile.id);
                }
                series.reconcileProfiles(profileIds);
                // If the space lookup fails, the live buffer budget stays 0.
                try {
                    liveBufferBudget.set(recorder.space(0L).usableBytes);
                } catch (Exception ignored) {}
                SeriesJobService.install(getApplicationContext());
                catalog.configurePlaylists(selectedPlaylists(),
                        playlist -> activation.downloadPlaylist(playlist));
                boolean cachedActivation = activation.isCachedActive();
                ActivationStartup.Outcome startup = ActivationStartup.restore(new ActivationStartup.Session() {
                    @Override public long remainingMs() { return activation.cachedActiveRemainingMs(); }
                    @Override public boolean hasSavedActivation() { return activation.hasSavedActivation(); }
                    @Override public void checkSavedActivation() { activation.check(); }
                });
                savedActivationAvailable = activation.hasSavedActivation();
                accountExpiry = activation.getExpiresAt();
                long remaining = activation.cachedActiveRemainingMs();
                // The activity may have been destroyed while the worker ran.
                main.post(() -> {
                    if (destroyed) return;
                    // The ticker and other entry points check ready, so it is set before anything
                    // that can start them.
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
                    // Even an active activation shows the choice screen while a fresh setup still
                    // needs a source choice.
                    if (startup == ActivationStartup.Outcome.ACTIVE
                            && !activationSources.requiresChoiceForFreshSetup()) {
                        active = true;
                        lastEntitlementCheck = System.currentTimeMillis();
                        armEntitlementDeadline(remaining);
                        render();
                        refreshMetadata(false);
                        // A cached activation is checked online at once instead of waiting for the
                        // 4-minute tick.
                        if (cachedActivation) checkEntitlement();
                    } else if (startup == ActivationStartup.Outcome.RETRY
                            && !activationSources.requiresChoiceForFreshSetup()) {
                        showSavedAccessRetry();
                    } else {
                        showActivation("Choose P or PX, then use saved Help access or enter a six-digit Help code.");
                        if (activationSetup.canUseHelp(false)) attemptActivation(true, null);
                    }
                    // Removing first keeps a single ticker loop if one was already queued.
                    main.removeCallbacks(ticker);
                    if (resumed) main.post(ticker);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!destroyed) showStartupFailure();
                });
            }
        });
    }

    private void initializeDiscovery() {
        guideSearch = ApplicationGuide.get(getApplicationContext());
        guideSearch.update(catalog.cached());
        vodProgress = new VodProgressStore(getApplicationContext());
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
        // Controller work is delivered on the main thread.
        discoveryController = new DiscoveryController(providers, work -> main.post(work));
        discoveryView = new DiscoveryView(this, discoveryController,
                new DiscoveryView.Host() {
            @Override public DiscoveryRequest request(String query, DiscoveryKind kind,
                                                      String category, String region) {
                // The request is stored with the scope revision of the moment it was made, so
                // later results can be checked against it.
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
        vodLibrary = new VodLibraryView(this, vodRepository, vodProgress,
                new VodLibraryView.Host() {
            @Override public void showDialog(AlertDialog dialog) {
                showComponentDialog(dialog);
            }
            @Override public void play(VodItem item, long startMs) {
                playVod(item, startMs, false);
            }
            @Override public void showSearch(String query, String kind) {
                // Only the kind "series" opens the series filter; any other value opens movies.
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
     * The denied flag is set before posting, on the calling thread, so vodSourceEnabled and
     * discoveryRevision see it at once. The caller still gets a SecurityException, rebuilt with a
     * fixed message.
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
     * Requires live access, no library denial and a selected playlist.
     */
    private boolean vodSourceEnabled(String playlist) {
        return liveAccess() && !libraryDenied && selectedPlaylists().contains(playlist);
    }

    /**
     * "curry" always comes first, then the selected playlists in order; the set drops a playlist
     * that repeats it.
     */
    private Set<String> discoverySources() {
        Set<String> sources = new LinkedHashSet<>();
        sources.add("curry");
        sources.addAll(selectedPlaylists());
        return sources;
    }

    /**
     * Builds a scope key from the active profile and its revision, the selected playlists, live
     * access and the library-denied flag, and bumps the counter only when that key changes. The
     * null check covers just the profile part; the rest is always appended. A profile change from
     * "a:3" to "a:4" with the same playlists gives a new key, so revision 1 becomes 2.
     * Synchronized because repository and provider callbacks may call it off the main thread.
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
     * Reacts only when the scope revision differs from the one last shown; presentedScope starts
     * at -1 so the first call always passes. Bumping both request counters makes any detail or
     * playback result still in flight look stale when it returns.
     */
    private void refreshDiscoveryScope() {
        if (discoveryView == null) return;
        long revision = discoveryRevision();
        if (revision == presentedScope) return;
        presentedScope = revision;
        detailRequest++;
        playbackRequest++;
        vodLoading = false;
        // A playing title survives a scope change only if it belongs to the same profile and is
        // still allowed. Otherwise it is stopped, and the player page is left for the previous
        // page, or for Movies when there is none.
        if (currentVod != null) {
            if (currentVodProfile.equals(profiles.activeId())
                    && vodRepository.allowed(currentVod)) {
                currentVodRevision = revision;
            } else {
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
     * Saves only when the search view is bound to the current navigation state. Saving while bound
     * to another state would copy that state's journey into this one.
     */
    private void saveDiscoveryJourney() {
        if (discoveryView == null || navigation.current().page
                != NavigationState.Page.SEARCH
                || discoveryBoundState != navigation.current()) return;
        navigation.current().discovery = discoveryView.save();
    }

    private void renderDiscovery(LinearLayout content) {
        // Restores only when the navigation state changed, so re-rendering the same page keeps the
        // query and results.
        if (discoveryBoundState != navigation.current()) {
            discoveryView.restore(navigation.current().discovery);
            discoveryBoundState = navigation.current();
        }
        // A view can have only one parent, so it is detached before being added to the new
        // content.
        detach(discoveryView.view());
        content.addView(discoveryView.view(),
                new LinearLayout.LayoutParams(-1, 0, 1));
        discoveryView.attach();
    }

    private void showSharedSearch(DiscoveryKind kind) {
        navigate(NavigationState.Page.SEARCH);
        // Navigation may land elsewhere, so the filter is applied only if the search page is
        // actually shown.
        if (navigation.current().page == NavigationState.Page.SEARCH) {
            discoveryView.setFilter(kind);
            saveDiscoveryJourney();
        }
    }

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
     * A result is current only while live access holds and both the profile and the scope revision
     * match what the request was made with.
     */
    private boolean discoveryCurrent(DiscoveryRequest request) {
        return !destroyed && liveAccess() && request.profileId.equals(profiles.activeId())
                && request.profileRevision == discoveryRevision();
    }

    /**
     * Yields null when the channel is unknown, live access is off, its source is not selected, the
     * profile disallows it or its programs are hidden.
     */
    private Channel resolveDiscoveryChannel(int id) {
        Channel channel = catalog.channel(id);
        return channel == null || !liveAccess()
                || !discoverySources().contains(channel.source)
                || !profiles.allowed(channel) || !canSeePrograms(channel)
                ? null : channel;
    }

}
