/*
 * Wraps one Media3 ExoPlayer and its PlayerView to play live channels, on-demand videos and local
 * recordings, and reports status through a required Listener. Live channels go through
 * prepareLive, which either plays the remote stream directly or starts a TimeshiftSession that
 * buffers it under the cache so it can be paused and rewound. A generation counter drops callbacks
 * from sessions closed since they were started. Two watchdogs posted on the main looper, one for a
 * feed that never becomes ready and one for video frames that stop advancing, and player errors
 * all funnel into recover. recover retries after delays from a RecoveryBudget and, for live feeds,
 * falls back to approved backup channels. After release every public method returns early or
 * reports zeros.
 */
package com.belrotra.currytv.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.belrotra.currytv.model.Channel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

public final class PlaybackEngine {
    /**
     * Frame watchdog period. The gap constant below is two and a half periods, 1000 * 5 / 2 = 2500
     * ms, so one late poll does not restart the stable-render clock but a longer break between
     * samples does.
     */
    private static final long RENDERED_FRAME_POLL_MS = 1_000L;
    private static final long STABLE_RENDER_REARM_GAP_MS = RENDERED_FRAME_POLL_MS * 5 / 2;
    /**
     * A live picture must go 12 s without a new rendered frame before it counts as stalled, and
     * must render continuously for 10 s before the feed is reported stable to the recovery budget.
     */
    static final long STALL_TIMEOUT_MS = 12_000L;
    static final long STABLE_RENDER_MS = 10_000L;

    /**
     * Immutable snapshot built by diagnostics(); the frame counts are totals across every video
     * decoder used so far, not just the current one.
     */
    public static final class Diagnostics {
        public final long renderedFrames;
        public final long droppedFrames;
        public final long rawPositionMs;
        public final long timelineOffsetMs;
        public final long positionMs;
        public final int videoWidth;
        public final int videoHeight;
        public final boolean audioEnabled;
        public final boolean isPlaying;
        public final int errorCode;
        public final String decoderName;
        /**
         * positionMs adds the window's offset into its first period to the player position, so for
         * a window starting 90000 ms into its period a raw position of 5000 gives 95000.
         */
        private Diagnostics(long rendered, long dropped, long rawPosition, long offset,
                int width, int height, boolean audio, boolean playing, int code,
                String decoder) {
            renderedFrames = rendered;
            droppedFrames = dropped;
            rawPositionMs = rawPosition;
            timelineOffsetMs = offset;
            positionMs = rawPosition + offset;
            videoWidth = width;
            videoHeight = height;
            audioEnabled = audio;
            isPlaying = playing;
            errorCode = code;
            decoderName = decoder;
        }
    }

    /**
     * onState carries user-facing status text and onError a failure message; onEnded, onRendered
     * and onFeedChanged are optional and empty by default.
     */
    public interface Listener {
        void onState(String message);

        void onPlaying(boolean playing);

        void onError(String message);

        default void onEnded() {
        }

        default void onRendered(Channel channel) {
        }

        default void onFeedChanged(Channel channel) {
        }
    }

    /**
     * One selectable audio or text track. group and index point back into the Tracks snapshot it
     * came from, and selected is frozen at the moment tracks() built it.
     */
    public static final class Track {
        public final String id;
        public final String label;
        public final boolean selected;
        public final boolean text;
        private final Tracks.Group group;
        private final int index;

        private Track(String id, String label, boolean selected, boolean text,
                Tracks.Group group, int index) {
            this.id = id;
            this.label = label;
            this.selected = selected;
            this.text = text;
            this.group = group;
            this.index = index;
        }

        @NonNull
        @Override
        public String toString() {
            return label + (selected ? " (selected)" : "");
        }
    }

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExoPlayer player;
    private final Context applicationContext;
    /**
     * Consulted before starting, retrying, seeking and pausing; a channel it rejects stops
     * playback with an authorization error.
     */
    private Predicate<Channel> accessPolicy = channel -> true;
    /**
     * Supplies alternative feeds for the user's chosen channel once live recovery has no retries
     * left.
     */
    private Function<Channel, List<Channel>> backupProvider =
            channel -> Collections.emptyList();
    private final RecoveryBudget recovery = new RecoveryBudget();
    private final UpstreamGate upstreamGate = new UpstreamGate();
    /**
     * Handed to each TimeshiftSession that prepareLive creates; the default supplies 0.
     */
    private LongSupplier storageBudget = () -> 0L;
    private final PlayerView playerView;
    private final AudioAttributes audioAttributes;
    private boolean multiviewMode;
    /**
     * logicalChannel is the channel the user asked for and stays fixed across backup switches,
     * while actualChannel is the feed playing now; both are null for videos, recordings and after
     * stop.
     */
    private Channel logicalChannel;
    private Channel actualChannel;
    private MediaItem item;
    private boolean live;
    private boolean vod;
    private boolean released;
    private boolean wantsPlayback;
    private boolean userPaused;
    private boolean lifecyclePaused;
    private boolean resetDecoderOnRetry;
    /**
     * directOnly keeps later live preparations on the remote stream after local buffering failed;
     * forceDisk forces local buffering even when the stream's MIME type is known.
     */
    private boolean renderedNotified;
    private boolean directOnly;
    private boolean forceDisk;
    /**
     * Explanation shown to the user of why live rewind is or is not available.
     */
    private String rewindReason = "Live rewind is preparing.";
    /**
     * Counts restarts from the local live.m3u8 after buffered files vanished; capped at 2, and
     * cleared by a stable render or a new channel.
     */
    private int expiredWindowRecoveries;
    /**
     * Non-null only while a delayed retry is pending; this blocks recover from scheduling a second
     * one and keeps both watchdogs from acting during the wait.
     */
    private Runnable retryTask;
    /**
     * Incremented by closeTimeshift. TimeshiftSession callbacks compare it with the value captured
     * when they were created and do nothing if a newer session or a stop happened since.
     */
    private long generation;
    /**
     * Elapsed-realtime start of the current wait for the live feed, read by the buffering
     * watchdog.
     */
    private long preparationStarted;
    /**
     * Volatile so the supplier given to each TimeshiftDataSource sees the latest session,
     * whichever thread reads it.
     */
    private volatile TimeshiftSession timeshift;
    private boolean audioEnabled;
    /**
     * Track-selection caps saved on entering multiview and put back on leaving it.
     */
    private int normalMaxVideoWidth;
    private int normalMaxVideoHeight;
    private int normalMaxVideoBitrate;
    private final Runnable bufferingWatchdog = new Runnable() {
        @Override
        public void run() {
            // Stops polling without reposting once the engine is released, the item is not live,
            // playback is not wanted, or the user paused.
            if (released || !live || !wantsPlayback || userPaused) {
                return;
            }
            // Counts from the last preparation start or the last check that found the feed ready;
            // preparationStarted is reset whenever playback is re-armed.
            long elapsed = SystemClock.elapsedRealtime() - preparationStarted;
            // Example: prepared at 0 ms and still buffering at the check near 31000 ms gives
            // elapsed 31000 > 30000, so recovery starts and this runnable is not reposted;
            // recover, prepareLive or continueLive post it again.
            if (retryTask == null && elapsed > 30_000L
                    && (player.getPlaybackState() == Player.STATE_BUFFERING
                    || player.getPlaybackState() == Player.STATE_IDLE)) {
                recover("The live feed did not start in time.");
                return;
            }
            if (player.getPlaybackState() == Player.STATE_READY) {
                preparationStarted = SystemClock.elapsedRealtime();
            }
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Started with the live channel id on play, and again on resume, retry, restart and backup
     * switches; stopped for recordings, lifecycle pauses, final failures and stop.
     */
    private final ChannelLease lease = new ChannelLease(true);
    /**
     * Tracks handed out by tracks(), keyed by id; cleared on every track change so selectTrack
     * rejects objects from an older list.
     */
    private final Map<String, Track> currentTracks = new HashMap<>();
    /**
     * Empty when no video decoder is active or when its name failed the pattern check in the
     * analytics listener.
     */
    private String videoDecoderName = "";
    /**
     * -1 when no live channel is set.
     */
    private int liveChannelId = -1;

    /**
     * Judges from periodic samples of a rendered-frame counter whether video is advancing. sample
     * returns STABLE once per continuous run of progress and STALLED once per stall, otherwise 0.
     */
    static final class FrameProgress {
        static final int STABLE = 1;
        static final int STALLED = 2;
        private boolean armed;
        private Object counter;
        private long frames;
        private long lastSampleMs;
        private long lastProgressMs;
        private long stableSinceMs = -1L;
        private boolean stallReported;
        private boolean stableReported;

        /**
         * warranted false, for example while paused or hidden, forgets everything. A different
         * counter object, a count that went down or a clock that went back re-arms with this
         * sample as the baseline and reports nothing.
         */
        int sample(long nowMs, boolean warranted, Object counter, long rendered) {
            if (!warranted) {
                reset();
                return 0;
            }
            if (!armed || this.counter != counter || rendered < frames
                    || nowMs < lastSampleMs) {
                reset();
                armed = true;
                this.counter = counter;
                frames = rendered;
                lastSampleMs = nowMs;
                lastProgressMs = nowMs;
                return 0;
            }
            // gap is the time since the previous sample; it tells a continuous run apart from one
            // broken by missed polls.
            long gap = nowMs - lastSampleMs;
            lastSampleMs = nowMs;
            if (rendered > frames) {
                frames = rendered;
                lastProgressMs = nowMs;
                // Trace with 1000 ms polls: armed at 0, frames grow at 1000 so stableSinceMs =
                // 1000, and with growth at every poll the check at 11000 reaches 10000 ms and
                // returns STABLE. A 3000 ms gap exceeds 2500 and restarts the run from that
                // sample.
                if (stableSinceMs < 0L || gap > STABLE_RENDER_REARM_GAP_MS) {
                    stableSinceMs = nowMs;
                    stableReported = false;
                }
                if (!stableReported && nowMs - stableSinceMs >= STABLE_RENDER_MS) {
                    stableReported = true;
                    return STABLE;
                }
                return 0;
            }
            // No new frame ends the stable run. If the last growth was at 5000 ms, the first
            // sample at or after 17000 ms returns STALLED, and no further stall is reported until
            // reset clears stallReported.
            stableSinceMs = -1L;
            stableReported = false;
            if (!stallReported && nowMs - lastProgressMs >= STALL_TIMEOUT_MS) {
                stallReported = true;
                return STALLED;
            }
            return 0;
        }

        /**
         * frames, lastSampleMs and lastProgressMs are left as they are; the next warranted sample
         * overwrites them when it re-arms.
         */
        void reset() {
            armed = false;
            counter = null;
            stallReported = false;
            stableReported = false;
            stableSinceMs = -1L;
        }
    }

    private final FrameProgress frameProgress = new FrameProgress();

    /**
     * Sums rendered and dropped frames across decoder counter objects. Keys are held weakly, so
     * counters the player has discarded can be collected.
     */
    static final class FrameTotals {
        private final WeakHashMap<Object, long[]> state = new WeakHashMap<>();
        private long rendered;
        private long dropped;

        /**
         * Adds the growth since this counter's last sample. A counter seen for the first time has
         * baseline 0, so its whole count is added; samples of 100 then 150 add 100 then 50.
         * previous[2] marks a finished counter, whose later samples are ignored so nothing is
         * counted twice.
         */
        void sample(Object counter, long renderedTotal, long droppedTotal) {
            if (counter == null) {
                return;
            }
            long[] previous = state.get(counter);
            if (previous == null) {
                previous = new long[3];
                state.put(counter, previous);
            }
            if (previous[2] != 0) {
                return;
            }
            rendered += renderedTotal - previous[0];
            dropped += droppedTotal - previous[1];
            previous[0] = renderedTotal;
            previous[1] = droppedTotal;
        }

        /**
         * Takes the counter's final values and then freezes it; called when the video renderer is
         * disabled.
         */
        void finish(Object counter, long renderedTotal, long droppedTotal) {
            if (counter == null) {
                return;
            }
            sample(counter, renderedTotal, droppedTotal);
            state.get(counter)[2] = 1;
        }

        long rendered() {
            return rendered;
        }

        long dropped() {
            return dropped;
        }
    }

    private final FrameTotals frameTotals = new FrameTotals();
    /**
     * Each second samples the video decoder counters into the totals. Progress is judged only
     * while no retry is pending, the player is playing a selected video track, and the view is
     * attached and shown, so an off-screen or audio-only player never counts as stalled.
     */
    private final Runnable renderedFrameWatchdog =
            new Runnable() {
                @Override
                public void run() {
                    if (released || item == null || !wantsPlayback) {
                        frameProgress.reset();
                        return;
                    }
                    DecoderCounters counters = player.getVideoDecoderCounters();
                    if (counters != null) {
                        counters.ensureUpdated();
                    }
                    if (counters != null) {
                        frameTotals.sample(counters, counters.renderedOutputBufferCount,
                                counters.droppedBufferCount);
                    }
                    boolean warranted = retryTask == null && player.isPlaying()
                            && player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO)
                            && playerView.isAttachedToWindow() && playerView.isShown();
                    long rendered = counters == null ? 0 : counters.renderedOutputBufferCount;
                    int verdict = frameProgress.sample(SystemClock.elapsedRealtime(), warranted,
                            counters, rendered);
                    // Reports the current feed, or the key "recording" when no channel is set, as
                    // stable to the budget and allows fresh expired-window restarts.
                    if (verdict == FrameProgress.STABLE) {
                        recovery.stable(actualChannel == null ? "recording" : actualChannel.stableId);
                        expiredWindowRecoveries = 0;
                    } else if (verdict == FrameProgress.STALLED && live) {
                        resetDecoderOnRetry = true;
                        recover("The live picture stopped updating.");
                        return;
                    }
                    handler.postDelayed(this, RENDERED_FRAME_POLL_MS);
                }
            };

    public PlaybackEngine(Context context, Listener listener) {
        this(context, listener, false);
    }

    /**
     * Builds the player once. Every data source the media source factory asks for is wrapped in a
     * TimeshiftDataSource that reads the current session through a supplier and shares the
     * upstream gate.
     */
    public PlaybackEngine(Context context, Listener listener, boolean multiviewMode) {
        if (listener == null) {
            throw new IllegalArgumentException("Playback listener is required");
        }
        this.listener = listener;
        applicationContext = context.getApplicationContext();
        // Media3's Log level is global, so this silences its logging for the whole process.
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        // HTTP requests use 6 s connect and read timeouts, follow redirects between http and
        // https, and carry a fixed user agent and Referer header.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("CurryTVAndroid/1.0 Media3")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(6000)
                .setReadTimeoutMs(6000)
                .setDefaultRequestProperties(Collections.singletonMap("Referer",
                        "https://media.example/tv/"));
        // Multiview players use smaller buffers.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(multiviewMode ? 4_000 : 12_000,
                        multiviewMode ? 15_000 : 45_000,
                        multiviewMode ? 1_000 : 1_800,
                        multiviewMode ? 2_000 : 4_500)
                .setTargetBufferBytes((multiviewMode ? 8 : 24) * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();
        // The four durations are the minimum buffer, maximum buffer, buffer to start playback and
        // buffer after a rebuffer: 12/45/1.8/4.5 s normally, 4/15/1/2 s in multiview, with a 24 or
        // 8 MiB byte target. Because time is not prioritized over size, hitting the byte target
        // stops loading even below the minimum duration. Decoder fallback lets another decoder be
        // tried when the first one fails to initialize.
        player = new ExoPlayer.Builder(context, new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)).setMediaSourceFactory(
                        new DefaultMediaSourceFactory(() -> new TimeshiftDataSource(
                                new DefaultDataSource.Factory(context.getApplicationContext(), http)
                                        .createDataSource(), () -> timeshift,
                                upstreamGate)))
                .setLoadControl(loadControl)
                .build();
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // Audio starts off only in multiview. Volume 0, audio focus handling off and the audio
        // track type disabled together keep a muted tile from taking audio focus or selecting an
        // audio track.
        audioEnabled = !multiviewMode;
        player.setAudioAttributes(audioAttributes, audioEnabled);
        player.setVolume(audioEnabled ? 1f : 0f);
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !audioEnabled).build());
        // The field still holds false at this point, so this applies the video caps only when
        // multiviewMode is true; live is false, so no stream is prepared.
        setMultiviewMode(multiviewMode);
        player.setHandleAudioBecomingNoisy(true);
        // The view has no built-in controller and takes no focus; keep-screen-on is toggled
        // elsewhere, following whether playback is wanted.
        playerView = new PlayerView(context);
        playerView.setPlayer(player);
        playerView.setUseController(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setKeepScreenOn(false);
        playerView.setFocusable(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoDecoderInitialized(@NonNull EventTime eventTime,
                    @NonNull String decoderName, long initializedTimestampMs,
                    long initializationDurationMs) {
                // Only plain decoder names are kept for diagnostics.
                videoDecoderName = decoderName == null
                        || !decoderName.matches("[A-Za-z0-9_.-]{1,160}") ? "" : decoderName;
            }

            // Clearing the name means diagnostics show no decoder between a release and the next
            // initialization.
            @Override
            public void onVideoDecoderReleased(@NonNull EventTime eventTime,
                    @NonNull String decoderName) {
                videoDecoderName = "";
            }

            // When a video renderer is disabled, its counters are folded into the totals a last
            // time and frozen, so the totals survive decoder changes.
            @Override
            public void onVideoDisabled(@NonNull EventTime eventTime, DecoderCounters counters) {
                counters.ensureUpdated();
                frameTotals.finish(counters, counters.renderedOutputBufferCount,
                        counters.droppedBufferCount);
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
                // Only a single-picture live feed that could still switch to local buffering is
                // examined.
                if (released || !live || actualChannel == null || PlaybackEngine.this.multiviewMode
                        || directOnly || forceDisk || timeline.isEmpty()) {
                    return;
                }
                Timeline.Window window = timeline.getWindow(player.getCurrentMediaItemIndex(),
                        new Timeline.Window());
                // A remote live window with a positive duration that cannot be seeked offers no
                // rewind, so the feed is rebuilt through local buffering; forceDisk then keeps
                // this check from firing again.
                if (!window.isSeekable && window.getDurationMs() > 0 && wantsPlayback) {
                    forceDisk = true;
                    prepareLive();
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                // Notified once per feed. The mediaId check ignores a first frame from any item
                // other than the current feed's.
                if (released || !live || actualChannel == null || renderedNotified
                        || !allowed()) {
                    return;
                }
                MediaItem current = player.getCurrentMediaItem();
                if (current != null && actualChannel.stableId.equals(current.mediaId)) {
                    renderedNotified = true;
                    listener.onRendered(actualChannel);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (released || item == null) {
                    return;
                }
                if (state == Player.STATE_BUFFERING) {
                    notifyState(live ? "Loading live TV…" : vod ? "Loading video…"
                            : "Loading recording…");
                } else if (state == Player.STATE_READY) {
                    notifyState(!wantsPlayback ? "Paused"
                            : live ? "Playing live" : vod ? "Playing video"
                            : "Playing recording");
                } else if (state == Player.STATE_ENDED) {
                    // An ended live feed counts as a failure. A finished video stops wanting
                    // playback, so the watchdogs and retries stay idle; a recording only reports
                    // its state.
                    if (live && wantsPlayback) {
                        recover("The live stream ended.");
                    } else if (vod) {
                        wantsPlayback = false;
                        recovery.cancel();
                        playerView.setKeepScreenOn(false);
                        notifyState("Video finished");
                        listener.onEnded();
                    } else {
                        notifyState("Recording finished");
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The screen stays on while playing, or while buffering toward playback that is
                // wanted, so a rebuffer does not let the TV sleep.
                playerView.setKeepScreenOn(isPlaying || wantsPlayback
                        && player.getPlaybackState() == Player.STATE_BUFFERING);
                // Any stop in playback resets frame tracking, so a pause never counts toward a
                // stall.
                if (!isPlaying) {
                    frameProgress.reset();
                }
                if (isPlaying && live) {
                    lease.markPlaying();
                }
                if (!released) {
                    listener.onPlaying(isPlaying);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // First case: local live buffering is ready but a file it needed is gone. Up to
                // two times per stable period, the player restarts from the session's live.m3u8 in
                // its ring directory.
                if (live && timeshift != null && timeshift.ready()
                        && expiredWindowRecoveries < 2 && missingBufferFile(error)) {
                    if (!checkAccess()) {
                        return;
                    }
                    expiredWindowRecoveries++;
                    MediaItem fallback = new MediaItem.Builder()
                            .setUri(Uri.fromFile(new File(timeshift.ring().directory(), "live.m3u8")))
                            .setMimeType(MimeTypes.APPLICATION_M3U8)
                            .setMediaId(actualChannel.stableId)
                            .build();
                    player.stop();
                    player.clearMediaItems();
                    startPlayer(fallback);
                    notifyState("The earlier buffered video expired. Continuing from the retained live window.");
                    return;
                }
                // Second case: the remote live window has moved past the playback position. The
                // player jumps to its default position, the live edge, and prepares again without
                // using the retry budget.
                if (live && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    if (!checkAccess()) {
                        return;
                    }
                    player.seekToDefaultPosition();
                    player.prepare();
                    if (wantsPlayback) {
                        player.play();
                    }
                    notifyState("The earlier live window expired. Continuing at the live edge.");
                    return;
                }
                // Every other error goes to recover, with a format message for decoder failures
                // and a reachability message otherwise.
                recover(error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                                || error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                        ? "This video format could not be played on this TV."
                        : "The stream could not be reached.");
            }

            // Cleared so that tracks built before the change can no longer be selected.
            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                currentTracks.clear();
            }

        });
    }

    /**
     * A null policy is replaced by one that rejects every channel.
     */
    public void setAccessPolicy(Predicate<Channel> policy) {
        accessPolicy = policy == null ? channel -> false : policy;
    }

    /**
     * A null provider yields no backups.
     */
    public void setBackupProvider(Function<Channel, List<Channel>> provider) {
        backupProvider = provider == null ? channel -> Collections.emptyList() : provider;
    }

    /**
     * A null budget is replaced by one that supplies 0.
     */
    public void setStorageBudget(LongSupplier budget) {
        storageBudget = budget == null ? () -> 0L : budget;
    }

    public Channel actualChannel() {
        return actualChannel;
    }

    /**
     * Videos, recordings and the stopped state have no channel, and are always allowed.
     */
    private boolean allowed() {
        return actualChannel == null || accessPolicy.test(actualChannel);
    }

    /**
     * On denial, playback is fully stopped before the error is reported, so callers must return at
     * once when this is false.
     */
    private boolean checkAccess() {
        if (allowed()) {
            return true;
        }
        stop();
        listener.onError("This channel requires authorization in the current profile.");
        return false;
    }

    /**
     * Rebuilds the current live feed from scratch. The remote item plays directly in multiview,
     * after a buffering failure, or when the MIME type is known and local buffering is not forced.
     * Otherwise a TimeshiftSession starts in a fresh directory under the cache, and its callbacks
     * later load the local playlist or fall back to direct play.
     */
    private void prepareLive() {
        if (released || !wantsPlayback || !checkAccess()) {
            return;
        }
        // The old item is cleared before closeTimeshift bumps generation, so callbacks from the
        // closed session find a stale token.
        player.stop();
        player.clearMediaItems();
        closeTimeshift();
        preparationStarted = SystemClock.elapsedRealtime();
        handler.postDelayed(bufferingWatchdog, 1000L);
        String mime = PlaybackFormat.mimeType(actualChannel.source, actualChannel.streamUrl);
        if (multiviewMode || directOnly || mime != null && !forceDisk) {
            rewindReason = multiviewMode
                    ? "Live rewind is available in the main single picture."
                    : "This provider does not expose a seekable live window.";
            startPlayer(item);
            return;
        }
        // Captured after closeTimeshift has incremented generation; any later close, stop or new
        // preparation changes generation and voids these callbacks.
        final long token = generation;
        try {
            File root = new File(applicationContext.getCacheDir(), "live-rewind");
            TimeshiftSession created = new TimeshiftSession(
                    new File(root, "session-" + UUID.randomUUID()), actualChannel.streamUrl,
                    storageBudget, new TimeshiftSession.Listener() {
                @Override
                public void onReady(File playlist) {
                    handler.post(() -> {
                        // Goes ahead while the user has paused, so the local playlist is loaded
                        // and then held paused; a lifecycle pause or a stop cancels it.
                        if (released || generation != token
                                || (!wantsPlayback && !userPaused) || !checkAccess()) {
                            return;
                        }
                        MediaItem diskItem = new MediaItem.Builder()
                                .setUri(Uri.fromFile(playlist))
                                .setMimeType(MimeTypes.APPLICATION_M3U8)
                                .setMediaId(actualChannel.stableId)
                                .build();
                        startPlayer(diskItem);
                        if (userPaused) {
                            player.pause();
                        }
                    });
                }

                @Override
                public void onUnavailable(String reason) {
                    handler.post(() -> fallback(reason));
                }

                @Override
                public void onFailure(String reason) {
                    handler.post(() -> fallback(reason));
                }

                // Shared by the unavailable and failure callbacks. It records the reason, keeps
                // this channel on direct play for later preparations, and starts the remote item
                // only if playback is wanted and the user has not paused.
                private void fallback(String reason) {
                    if (released || generation != token) {
                        return;
                    }
                    if (!checkAccess()) {
                        return;
                    }
                    rewindReason = reason;
                    directOnly = true;
                    player.stop();
                    player.clearMediaItems();
                    closeTimeshift();
                    if (wantsPlayback && !userPaused) {
                        preparationStarted = SystemClock.elapsedRealtime();
                        startPlayer(item);
                        handler.postDelayed(bufferingWatchdog, 1000L);
                    }
                }
            });
            // timeshift is assigned before start, so the data sources and any callback from the
            // started session already see it.
            timeshift = created.waitFor(upstreamGate);
            rewindReason = "Live rewind is preparing.";
            created.start();
        } catch (IOException ex) {
            directOnly = true;
            rewindReason = "Live rewind storage is unavailable.";
            startPlayer(item);
        }
    }

    private void startPlayer(MediaItem mediaItem) {
        startPlayer(mediaItem, C.TIME_UNSET);
    }

    /**
     * C.TIME_UNSET starts at the default position, which for live is the live edge. The player is
     * always prepared, but it plays only if playback is wanted and the user has not paused.
     */
    private void startPlayer(MediaItem mediaItem, long startPositionMs) {
        player.setMediaItem(mediaItem, startPositionMs);
        player.prepare();
        if (wantsPlayback && !userPaused) {
            player.play();
        }
        startFrameWatchdog();
    }

    /**
     * Bumping generation first voids pending session callbacks even when no session is open. The
     * buffering watchdog belongs to that preparation, so it is stopped too.
     */
    private void closeTimeshift() {
        generation++;
        TimeshiftSession existing = timeshift;
        timeshift = null;
        if (existing != null) {
            existing.close();
        }
        handler.removeCallbacks(bufferingWatchdog);
    }

    /**
     * Rewind is available for a seekable live item with a known duration outside multiview.
     * providerWindow means the seekable window comes from the remote playlist rather than a local
     * session. behindLiveMs is duration minus position, e.g. 600000 - 540000 = 60000.
     */
    public TimeshiftState timeshiftState() {
        boolean available = live && !released && !multiviewMode
                && player.isCurrentMediaItemSeekable() && durationMs() > 0;
        return new TimeshiftState(available, userPaused, timeshift == null && available,
                available ? durationMs() : 0,
                available ? Math.max(0, durationMs() - positionMs()) : 0,
                available ? "Rewind is available from this channel's retained live window."
                        : rewindReason);
    }

    public boolean canRestartProgram(long wallClockMs) {
        return programRestartPosition(wallClockMs) >= 0;
    }

    /**
     * Returns -1 unless a single-picture remote live HLS item is active with no local session, no
     * error and a non-idle player. Otherwise ProgramRestart.position works it out from the current
     * window's seekability, start time and duration.
     */
    private long programRestartPosition(long programStartMs) {
        if (released || !live || multiviewMode || timeshift != null || !allowed()
                || player.getPlayerError() != null
                || player.getPlaybackState() == Player.STATE_IDLE) {
            return -1L;
        }
        MediaItem current = player.getCurrentMediaItem();
        if (current == null || current.localConfiguration == null
                || !MimeTypes.APPLICATION_M3U8.equals(current.localConfiguration.mimeType)) {
            return -1L;
        }
        String scheme = current.localConfiguration.uri.getScheme();
        // Only remote playlists carry the provider's wall-clock window.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return -1L;
        }
        Timeline timeline = player.getCurrentTimeline();
        int index = player.getCurrentMediaItemIndex();
        // Keeps the index within the timeline before getWindow is called.
        if (timeline.isEmpty() || index < 0 || index >= timeline.getWindowCount()) {
            return -1L;
        }
        Timeline.Window window = timeline.getWindow(index, new Timeline.Window());
        return ProgramRestart.position(true,
                window.isSeekable && player.isCurrentMediaItemSeekable(),
                window.windowStartTimeMs, window.getDurationMs(), programStartMs);
    }

    /**
     * Seeks within the remote window and resets pause state, budget, lease and both watchdogs as a
     * fresh start would, without preparing the stream again.
     */
    public boolean restartProgram(long programStartMs) {
        if (released || !checkAccess()) {
            return false;
        }
        long position = programRestartPosition(programStartMs);
        if (position < 0) {
            notifyState("This program's start is outside the retained live window.");
            return false;
        }
        cancelRetry();
        lifecyclePaused = false;
        userPaused = false;
        wantsPlayback = true;
        recovery.start(actualChannel.stableId);
        lease.start(liveChannelId);
        playerView.setKeepScreenOn(true);
        player.seekTo(position);
        player.play();
        startFrameWatchdog();
        preparationStarted = SystemClock.elapsedRealtime();
        handler.removeCallbacks(bufferingWatchdog);
        handler.postDelayed(bufferingWatchdog, 1000L);
        notifyState("Restarting from this program's start in the retained live window.");
        return true;
    }

    /**
     * Unlike pause(), a user pause keeps the item and any local session open, so continueLive can
     * carry on from the same point.
     */
    public void pauseLive() {
        if (released || !live || !checkAccess()) {
            return;
        }
        userPaused = true;
        wantsPlayback = false;
        recovery.cancel();
        cancelRetry();
        cancelFrameWatchdog();
        handler.removeCallbacks(bufferingWatchdog);
        player.pause();
        playerView.setKeepScreenOn(false);
        notifyState(timeshift != null || timeshiftState().available
                ? "Live TV paused; the retained live window keeps updating."
                : "Live TV paused. " + rewindReason);
    }

    public void continueLive() {
        if (released || !live || !checkAccess()) {
            return;
        }
        // After a lifecycle pause the live item was cleared, so resume rebuilds it.
        if (lifecyclePaused) {
            resume();
            return;
        }
        userPaused = false;
        wantsPlayback = true;
        recovery.start(actualChannel.stableId);
        lease.start(liveChannelId);
        playerView.setKeepScreenOn(true);
        // A local session that is still preparing only needs the watchdog, because its ready
        // callback starts the player. A missing item or a player error needs a full prepareLive.
        // Otherwise the paused player simply plays on.
        if (timeshift != null && !timeshift.ready()) {
            preparationStarted = SystemClock.elapsedRealtime();
            handler.postDelayed(bufferingWatchdog, 1000L);
        } else if (player.getMediaItemCount() == 0 || player.getPlayerError() != null) {
            prepareLive();
        } else {
            player.play();
            startFrameWatchdog();
            preparationStarted = SystemClock.elapsedRealtime();
            handler.postDelayed(bufferingWatchdog, 1000L);
        }
    }

    /**
     * Clears a user pause, restarts playback if it was not wanted, then seeks to the default
     * position, which is the live edge.
     */
    public void goLive() {
        if (!live || released || !checkAccess()) {
            return;
        }
        userPaused = false;
        if (!wantsPlayback) {
            continueLive();
        }
        if (player.getMediaItemCount() > 0) {
            player.seekToDefaultPosition();
        }
    }

    /**
     * Checks the error code, then the error itself and up to seven further causes for a
     * FileNotFoundException; the depth limit also ends a cyclic cause chain.
     */
    private static boolean missingBufferFile(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            return true;
        }
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            if (cause instanceof FileNotFoundException) {
                return true;
            }
        }
        return false;
    }

    public View view() {
        return playerView;
    }

    /**
     * Stream and access are checked first, and each failure leaves the engine stopped with an
     * error. stop clears every earlier item, session and flag before the new channel's fields are
     * set, and start then sends it through prepareLive.
     */
    public void play(Channel channel) {
        if (released) {
            return;
        }
        if (channel == null || channel.streamUrl.length() == 0) {
            stop();
            listener.onError("This channel has no available stream.");
            return;
        }
        if (!accessPolicy.test(channel)) {
            stop();
            listener.onError("This channel requires authorization in the current profile.");
            return;
        }
        stop();
        this.logicalChannel = channel;
        this.actualChannel = channel;
        renderedNotified = false;
        expiredWindowRecoveries = 0;
        forceDisk = false;
        directOnly = false;
        lifecyclePaused = false;
        userPaused = false;
        this.liveChannelId = channel.id;
        this.lease.start(channel.id);
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(channel.streamUrl)
                .setMimeType(PlaybackFormat.mimeType(channel.source, channel.streamUrl))
                .setMediaId(channel.stableId);
        start(builder.build(), true);
    }

    /**
     * stop runs before validation, so a bad request still ends what was playing. vod is set after
     * stop because stop clears it, and a negative start is clamped to 0.
     */
    public void playVod(String mediaId, Uri uri, String mimeType, long startMs) {
        if (released) {
            return;
        }
        stop();
        if (mediaId == null || mediaId.trim().isEmpty() || uri == null
                || Uri.EMPTY.equals(uri)) {
            listener.onError("This video is unavailable.");
            return;
        }
        vod = true;
        start(new MediaItem.Builder().setUri(uri).setMimeType(mimeType)
                .setMediaId(mediaId).build(), false, Math.max(0, startMs));
    }

    /**
     * Resets the channel state by hand instead of calling stop. Only a .m3u8 name gets an explicit
     * HLS MIME type; other files are left to the media source's content detection.
     */
    public void playRecording(@Nullable File file) {
        if (released) {
            return;
        }
        if (file == null || !file.isFile() || !file.canRead()) {
            stop();
            listener.onError("This recording is missing or cannot be read.");
            return;
        }
        closeTimeshift();
        logicalChannel = null;
        actualChannel = null;
        vod = false;
        lifecyclePaused = false;
        userPaused = false;
        lease.stop();
        liveChannelId = -1;
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(Uri.fromFile(file))
                .setMediaId("recording:" + file.getName());
        if (file.getName().toLowerCase(Locale.US).endsWith(".m3u8")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        start(builder.build(), false);
    }

    private void start(MediaItem mediaItem, boolean liveStream) {
        start(mediaItem, liveStream, C.TIME_UNSET);
    }

    /**
     * Shared by all three kinds of item. It cancels pending retries and frame checks, records the
     * item and its kind, and arms the budget under the channel's stableId or "recording". Live
     * feeds then go through prepareLive; other items start at startPositionMs.
     */
    private void start(MediaItem mediaItem, boolean liveStream, long startPositionMs) {
        if (released) {
            return;
        }
        cancelRetry();
        cancelFrameWatchdog();
        resetDecoderOnRetry = false;
        currentTracks.clear();
        item = mediaItem;
        live = liveStream;
        wantsPlayback = true;
        playerView.setKeepScreenOn(true);
        recovery.start(actualChannel == null ? "recording" : actualChannel.stableId);
        if (live) {
            prepareLive();
            return;
        }
        startPlayer(item, startPositionMs);
    }

    /**
     * Lifecycle pause: drops any local session and the lease. For live feeds it also clears the
     * item, since no live position is kept and resume rebuilds the feed. Videos and recordings
     * keep their item and position.
     */
    public void pause() {
        if (released) {
            return;
        }
        wantsPlayback = false;
        userPaused = false;
        lifecyclePaused = true;
        closeTimeshift();
        lease.stop();
        playerView.setKeepScreenOn(false);
        recovery.cancel();
        cancelRetry();
        cancelFrameWatchdog();
        resetDecoderOnRetry = false;
        player.pause();
        if (live) {
            player.stop();
            player.clearMediaItems();
        }
        notifyState("Paused");
    }

    /**
     * Clears both kinds of pause and re-arms the budget and lease. Live feeds are always rebuilt
     * by prepareLive; other items are prepared again if idle or failed, restarted from 0 if ended,
     * then played.
     */
    public void resume() {
        if (released || item == null) {
            return;
        }
        if (!checkAccess()) {
            return;
        }
        lifecyclePaused = false;
        userPaused = false;
        cancelRetry();
        wantsPlayback = true;
        playerView.setKeepScreenOn(true);
        recovery.start(actualChannel == null ? "recording" : actualChannel.stableId);
        if (live) {
            lease.start(liveChannelId);
        }
        if (live) {
            prepareLive();
            return;
        }
        if (live && !player.isCurrentMediaItemSeekable()) {
            resetDecoderOnRetry = true;
            prepareAgain();
            return;
        }
        if (live) {
            player.seekToDefaultPosition();
        }
        if (player.getPlayerError() != null || player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            if (live) {
                player.seekToDefaultPosition();
            } else {
                player.seekTo(0);
            }
            player.prepare();
        }
        player.play();
        startFrameWatchdog();
    }

    /**
     * User-requested retry: arms a fresh budget and calls prepareAgain at once, with no delay;
     * live feeds also get a decoder reset.
     */
    public void retry() {
        if (released || item == null) {
            return;
        }
        if (!checkAccess()) {
            return;
        }
        lifecyclePaused = false;
        userPaused = false;
        cancelRetry();
        wantsPlayback = true;
        playerView.setKeepScreenOn(true);
        recovery.start(actualChannel == null ? "recording" : actualChannel.stableId);
        resetDecoderOnRetry = live;
        if (live) {
            lease.start(liveChannelId);
        }
        prepareAgain();
    }

    /**
     * Central failure path; it does nothing when playback is not wanted or a retry is already
     * scheduled. Videos stop at once with the error. Otherwise a non-negative delay from the
     * budget schedules prepareAgain, and a negative one tries a backup for live feeds before
     * giving up with a prompt to retry.
     */
    private void recover(String message) {
        if (released || !wantsPlayback || retryTask != null) {
            return;
        }
        if (!checkAccess()) {
            return;
        }
        cancelFrameWatchdog();
        handler.removeCallbacks(bufferingWatchdog);
        if (vod) {
            wantsPlayback = false;
            recovery.cancel();
            player.pause();
            playerView.setKeepScreenOn(false);
            notifyState("Playback stopped");
            listener.onError(message);
            return;
        }
        long delay = recovery.nextDelay();
        if (delay < 0) {
            if (live && switchToApprovedBackup()) {
                return;
            }
            wantsPlayback = false;
            recovery.cancel();
            lease.stop();
            closeTimeshift();
            player.stop();
            playerView.setKeepScreenOn(false);
            notifyState("Playback stopped");
            listener.onError(message + " Choose Retry or another channel.");
            return;
        }
        // Example: with a delay of 2000, the status shows the attempt count out of 3, and
        // prepareAgain runs 2000 ms later if playback is still wanted.
        resetDecoderOnRetry = live;
        notifyState(message + " Retrying " + recovery.attempts() + "/3…");
        retryTask = new Runnable() {
            @Override
            public void run() {
                retryTask = null;
                if (!released && wantsPlayback) {
                    prepareAgain();
                }
            }
        };
        handler.postDelayed(retryTask, delay);
    }

    /**
     * Asks the provider for backups of the logical channel. It takes the first candidate that is
     * non-null, differs from the current feed by object and by stableId, has a stream URL, passes
     * the access policy and is approved by the budget. A null list or a RuntimeException from the
     * provider means no backup.
     */
    private boolean switchToApprovedBackup() {
        final List<Channel> candidates;
        try {
            candidates = backupProvider.apply(logicalChannel);
            if (candidates == null) {
                return false;
            }
        } catch (RuntimeException ex) {
            return false;
        }
        for (Channel candidate : candidates) {
            if (candidate != null && candidate != actualChannel
                    && !candidate.stableId.equals(actualChannel.stableId)
                    && !candidate.streamUrl.isEmpty()
                    && accessPolicy.test(candidate)
                    && recovery.approve(candidate.stableId)) {
                cancelRetry();
                cancelFrameWatchdog();
                player.stop();
                player.clearMediaItems();
                closeTimeshift();
                lease.stop();
                // Only actualChannel changes, so later failures still ask for backups of the
                // channel the user chose.
                actualChannel = candidate;
                liveChannelId = candidate.id;
                renderedNotified = false;
                forceDisk = false;
                directOnly = false;
                // The item is rebuilt here rather than through play, so logicalChannel and the
                // pause flags are not reset.
                item = new MediaItem.Builder()
                        .setUri(candidate.streamUrl)
                        .setMimeType(PlaybackFormat.mimeType(
                                candidate.source, candidate.streamUrl))
                        .setMediaId(candidate.stableId)
                        .build();
                lease.start(liveChannelId);
                listener.onFeedChanged(candidate);
                notifyState("Trying an approved backup feed. Live rewind starts a new window.");
                prepareLive();
                return true;
            }
        }
        return false;
    }

    /**
     * Live feeds are always rebuilt by prepareLive. Other items stop first when a decoder reset is
     * flagged, rewind to 0 if ended, then prepare and play.
     */
    private void prepareAgain() {
        if (released || !wantsPlayback || item == null) {
            return;
        }
        if (!checkAccess()) {
            return;
        }
        if (live) {
            prepareLive();
            return;
        }
        cancelFrameWatchdog();
        if (resetDecoderOnRetry) {
            resetDecoderOnRetry = false;
            player.stop();
        }
        if (live) {
            player.setMediaItem(item);
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
        }
        player.prepare();
        player.play();
        startFrameWatchdog();
    }

    /**
     * Videos are never watched, so a frozen video picture is not detected this way.
     */
    private void startFrameWatchdog() {
        cancelFrameWatchdog();
        if (!released && !vod && wantsPlayback && item != null) {
            handler.postDelayed(renderedFrameWatchdog, RENDERED_FRAME_POLL_MS);
        }
    }

    private void cancelFrameWatchdog() {
        handler.removeCallbacks(renderedFrameWatchdog);
        frameProgress.reset();
    }

    private void cancelRetry() {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        }
        retryTask = null;
    }

    /**
     * Resets every flag and channel, closes the local session, cancels all pending work and
     * empties the player; the listener is told playback stopped even if nothing was playing.
     */
    public void stop() {
        if (released) {
            return;
        }
        wantsPlayback = false;
        vod = false;
        live = false;
        lifecyclePaused = false;
        userPaused = false;
        liveChannelId = -1;
        closeTimeshift();
        logicalChannel = null;
        actualChannel = null;
        lease.stop();
        playerView.setKeepScreenOn(false);
        recovery.cancel();
        cancelRetry();
        cancelFrameWatchdog();
        resetDecoderOnRetry = false;
        item = null;
        player.stop();
        player.clearMediaItems();
        currentTracks.clear();
        listener.onPlaying(false);
    }

    /**
     * stop must run while released is still false, because it returns early otherwise.
     * removeCallbacksAndMessages(null) then drops any posted work still queued, including session
     * callbacks, before the player is released.
     */
    public void release() {
        if (released) {
            return;
        }
        stop();
        released = true;
        handler.removeCallbacksAndMessages(null);
        playerView.setPlayer(null);
        player.release();
        lease.release();
    }

    public boolean isPlaying() {
        return !released && player.isPlaying();
    }

    public boolean desiredPlayback() {
        return !released && wantsPlayback;
    }

    /**
     * True only for a ready item without an error, so controls stay visible while loading or after
     * a failure.
     */
    public boolean canAutoHideControls() {
        return !released && item != null && player.getPlaybackState() == Player.STATE_READY
                && player.getPlayerError() == null;
    }

    public float volume() {
        return released ? 0f : player.getVolume();
    }

    /**
     * Clamps to 0..1; NaN comes through Math.min and Math.max unchanged, so it is mapped to 0
     * separately. Crossing zero toggles audio focus handling and the audio track type; muting sets
     * volume 0 before audio is disabled.
     */
    public void setVolume(float volume) {
        if (released) {
            return;
        }
        float next = Math.max(0f, Math.min(1f, volume));
        if (Float.isNaN(next)) {
            next = 0f;
        }
        boolean enabled = next > 0f;
        if (!enabled) {
            player.setVolume(0f);
        }
        if (enabled != audioEnabled) {
            player.setAudioAttributes(audioAttributes, enabled);
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !enabled).build());
            audioEnabled = enabled;
        }
        player.setVolume(next);
    }

    /**
     * Entering multiview saves the current caps and limits video to at most 1280x720 and 4000000
     * bit/s, keeping any lower cap; leaving puts the saved caps back. A live channel is rebuilt
     * when leaving, so it can regain local buffering and a fresh first-frame notice. It is also
     * rebuilt when entering with a session open, which prepareLive then drops for direct play. If
     * playback is not wanted, the session is just closed.
     */
    public void setMultiviewMode(boolean enabled) {
        if (released) {
            return;
        }
        if (multiviewMode == enabled) {
            return;
        }
        TrackSelectionParameters current = player.getTrackSelectionParameters();
        TrackSelectionParameters.Builder changes = current.buildUpon();
        if (enabled) {
            normalMaxVideoWidth = current.maxVideoWidth;
            normalMaxVideoHeight = current.maxVideoHeight;
            normalMaxVideoBitrate = current.maxVideoBitrate;
            changes.setMaxVideoSize(Math.min(normalMaxVideoWidth, 1280),
                    Math.min(normalMaxVideoHeight, 720))
                    .setMaxVideoBitrate(Math.min(normalMaxVideoBitrate, 4_000_000));
        } else {
            changes.setMaxVideoSize(normalMaxVideoWidth, normalMaxVideoHeight)
                    .setMaxVideoBitrate(normalMaxVideoBitrate);
        }
        player.setTrackSelectionParameters(changes.build());
        boolean restore = multiviewMode != enabled;
        multiviewMode = enabled;
        if (restore && live && actualChannel != null && (!enabled || timeshift != null)) {
            if (!enabled) {
                renderedNotified = false;
            }
            forceDisk = false;
            directOnly = false;
            if (wantsPlayback) {
                prepareLive();
            } else {
                closeTimeshift();
            }
        }
    }

    /**
     * Samples the decoder counters into the totals before reading them. Audio counts as enabled
     * only when the flag, a positive volume, the track-type setting and an actually selected audio
     * track all agree.
     */
    public Diagnostics diagnostics() {
        if (released) {
            return new Diagnostics(0, 0, 0, 0, 0, 0, false, false, 0, "");
        }
        DecoderCounters counters = player.getVideoDecoderCounters();
        if (counters != null) {
            counters.ensureUpdated();
        }
        if (counters != null) {
            frameTotals.sample(counters, counters.renderedOutputBufferCount,
                    counters.droppedBufferCount);
        }
        PlaybackException error = player.getPlayerError();
        boolean audioReallyEnabled = audioEnabled && player.getVolume() > 0f
                && !player.getTrackSelectionParameters()
                .disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)
                && player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO);
        Timeline timeline = player.getCurrentTimeline();
        int windowIndex = player.getCurrentMediaItemIndex();
        // The offset stays 0 for an empty timeline, an out-of-range index or an unknown window
        // offset.
        long offsetMs = 0;
        if (!timeline.isEmpty() && windowIndex >= 0
                && windowIndex < timeline.getWindowCount()) {
            long windowOffset = timeline.getWindow(windowIndex,
                    new Timeline.Window()).getPositionInFirstPeriodMs();
            if (windowOffset != C.TIME_UNSET) {
                offsetMs = windowOffset;
            }
        }
        return new Diagnostics(frameTotals.rendered(),
                frameTotals.dropped(), positionMs(), offsetMs,
                player.getVideoSize().width, player.getVideoSize().height,
                audioReallyEnabled, player.isPlaying(),
                error == null ? 0 : error.errorCode,
                videoDecoderName);
    }

    /**
     * Live items also need timeshiftState to report rewind available, which rules out multiview.
     */
    public boolean canSeek() {
        return !released && player.isCurrentMediaItemSeekable()
                && (!live || timeshiftState().available);
    }

    /**
     * A negative position reads as 0, and so does an unset duration in durationMs.
     */
    public long positionMs() {
        return released ? 0 : Math.max(0, player.getCurrentPosition());
    }

    public long durationMs() {
        return released || player.getDuration() == C.TIME_UNSET ? 0
                : Math.max(0, player.getDuration());
    }

    /**
     * When the duration is known, the target is clamped into [0, duration - 1]: from 59000 in a
     * 60000 window, +10000 gives 59999; from 5000, -10000 gives 0. Access is checked only after
     * the unavailable-message path, and a denied seek stops playback.
     */
    public void seekBy(long deltaMs) {
        if (!canSeek()) {
            notifyState(live ? "Live rewind is unavailable for this feed. " + rewindReason
                    : vod ? "This video is still loading."
                    : "This recording is still loading.");
            return;
        }
        long duration = durationMs();
        long target = Math.max(0, positionMs() + deltaMs);
        if (duration > 0) {
            target = Math.min(Math.max(0, duration - 1), target);
        }
        if (!checkAccess()) {
            return;
        }
        player.seekTo(target);
    }

    /**
     * Lists supported audio or text tracks. groupIndex counts every group, not only matching ones,
     * so ids of the form type:group:track follow the positions in getGroups. Empty labels fall
     * back to the language's display name or to a generic word, and audio labels get the channel
     * count, e.g. "English · 6 channels".
     */
    public List<Track> tracks(boolean text) {
        ArrayList<Track> out = new ArrayList<>();
        if (released) {
            return out;
        }
        int type = text ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        int groupIndex = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == type) {
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSupported(i)) {
                        continue;
                    }
                    Format format = group.getTrackFormat(i);
                    String label = format.label;
                    if (label == null || label.trim().length() == 0) {
                        String language = format.language;
                        label = language == null || language.equals(C.LANGUAGE_UNDETERMINED)
                                ? (text ? "Subtitles" : "Audio")
                                : new Locale(language).getDisplayLanguage();
                    }
                    if (!text && format.channelCount > 0) {
                        label += " · " + format.channelCount + " channels";
                    }
                    String id = type + ":" + groupIndex + ":" + i;
                    Track track = new Track(id, label, group.isTrackSelected(i), text, group, i);
                    currentTracks.put(id, track);
                    out.add(track);
                }
            }
            groupIndex++;
        }
        return out;
    }

    /**
     * Accepts only a Track from the latest tracks() list. Selecting audio keeps the audio type
     * disabled while the engine is muted; selecting text enables the text type again.
     */
    public void selectTrack(Track target) {
        if (released || target == null || currentTracks.get(target.id) != target) {
            return;
        }
        int type = target.text ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(type, !target.text && !audioEnabled)
                .setOverrideForType(new TrackSelectionOverride(
                        target.group.getMediaTrackGroup(), target.index))
                .build());
    }

    /**
     * Removes text overrides and disables the text type until selectTrack enables it again.
     */
    public void disableText() {
        if (released) {
            return;
        }
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    }

    /**
     * 1 fills, 2 zooms, and any other value fits.
     */
    public void setScaleMode(int mode) {
        playerView.setResizeMode(mode == 1 ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                : mode == 2 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /**
     * Status text is dropped after release.
     */
    private void notifyState(String message) {
        if (!released) {
            listener.onState(message);
        }
    }

    /**
     * Snapshot built by timeshiftState; when rewind is unavailable both durations are 0 and reason
     * carries the stored explanation.
     */
    public static final class TimeshiftState {
        public final boolean available;
        public final boolean paused;
        public final boolean providerWindow;
        public final long windowMs;
        public final long behindLiveMs;
        public final String reason;
        TimeshiftState(boolean available, boolean paused, boolean providerWindow,
                long windowMs, long behindLiveMs, String reason) {
            this.available = available;
            this.paused = paused;
            this.providerWindow = providerWindow;
            this.windowMs = windowMs;
            this.behindLiveMs = behindLiveMs;
            this.reason = reason;
        }
    }
}
