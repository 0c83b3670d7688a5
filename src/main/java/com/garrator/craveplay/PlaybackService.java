/*
 * Runs the media-session playback service: it owns one ExoPlayer and a JSON queue of tracks, and
 * resolves each entry to a saved file or a network stream before handing it to the player.
 * createPlayer builds the player and session. installQueue adopts the current track into a queue.
 * loadQueueTrack resolves an entry, first from downloads or prepared data and otherwise through a
 * PlaybackResolveRace. Player listeners and a once-per-second maintenanceTick on the main looper
 * watch for stalls, buffering timeouts and network loss, and answer with recoverQueue, skipCurrent
 * or advanceQueue. Background work (resolves, radio recommendations, download continuation)
 * captures a generation counter and posts back to the main handler, where results whose counter is
 * stale are dropped; clearPlayback tears everything down and stops the service.
 */
package com.garrator.craveplay;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackService extends MediaSessionService {
    /**
     * onBind returns the in-process LocalBinder only for intents carrying this action; every other
     * bind goes to MediaSessionService's own binder.
     */
    static final String LOCAL_BIND = "com.garrator.craveplay.LOCAL_PLAYBACK";
    /**
     * Static single-thread executor, so recent-history and library writes run off the main thread
     * one at a time, in the order they were submitted, across service instances.
     */
    private static final ExecutorService HISTORY =
            Executors.newSingleThreadExecutor();
    /**
     * Static and volatile so other threads can read it: it holds the playing download's id plus
     * "_audio" while a saved file plays, and is empty otherwise.
     */
    static volatile String activeOfflineKey = "";

    /**
     * One worker and a one-slot queue with DiscardOldestPolicy: at most one task runs and one
     * waits. A newer cache lookup or continuation choice evicts the one still waiting.
     */
    private final ThreadPoolExecutor readyExecutor = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private final IBinder binder = new LocalBinder();
    /**
     * Null until createPlayer runs and again after clearPlayback; most queue methods return early
     * while it is null.
     */
    ExoPlayer player;
    /**
     * Resolved playback JSON for the current entry. Telemetry reads route and proxy_session from
     * it, and loadQueueTrack passes it to the recovery resolver as the fallback.
     */
    JSONObject currentData = new JSONObject();
    private MediaSession session;
    QueueSessionPlayer sessionPlayer;
    AudioTransitions transitions;
    MusicVideoController musicVideos;
    Telemetry.Attempt attempt;
    PageAudioPrefetch queuePreparation;

    /**
     * Creates the video controller lazily on first use; showingVideo below stays false until then.
     */
    MusicVideoController musicVideos() {
        if (musicVideos == null) musicVideos = new MusicVideoController(this);
        return musicVideos;
    }

    boolean showingVideo() {
        return musicVideos != null && musicVideos.ownsPlayer();
    }

    /**
     * Handed out only for LOCAL_BIND intents, so in-process callers can reach the service object
     * directly.
     */
    final class LocalBinder extends Binder {
        PlaybackService service() {
            return PlaybackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (LOCAL_BIND.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    /**
     * Every controller gets the same session; it is null before createPlayer and after
     * clearPlayback.
     */
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        return session;
    }

    /**
     * True while any playback state is still alive, including a queue load, a pending resolve or a
     * radio fetch with no player. createPlayer uses it to decide whether to tear down first, and
     * clearPlayback resets each of these fields, so afterwards this returns false.
     */
    boolean hasPlayback() {
        return player != null || session != null || transitions != null
                || queueManaged || queueLoading || resolveRace != null
                || radioLoading;
    }

    /**
     * The queue entry currently selected or playing; its id keys history, affiliate reporting and
     * the prepared-data priority.
     */
    JSONObject spotifyTrack = new JSONObject();
    /**
     * Start time, in elapsed realtime, of the current buffering spell, or 0; maintenanceTick
     * raises BUFFERING_TIMEOUT once this has lasted STALL_MS.
     */
    long bufferingAt;
    /**
     * Last track ids already written to library history, reported as started, and written to
     * recents (id plus "|" plus context); they keep the isPlaying listener from repeating those
     * calls.
     */
    String rememberedTrack = "";
    String lastReportedTrack = "";
    String rememberedRecent = "";
    String videoId = "";
    String title = "";
    final PlaybackRecoveryPolicy recoveryPolicy = new PlaybackRecoveryPolicy();
    /**
     * A synchronized set, because freshResolve copies it on a resolver thread while holding its
     * lock; it is emptied on each fresh selection, transition and clear.
     */
    private final Set<String> recoveryExcluded =
            Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Set when a fromProxy load resolves; the next switch to playing clears it and reports
     * "resumed".
     */
    private boolean recoveryAwaitingPlayback;
    /**
     * Each new playback data source bumps this counter, and so does clearPlayback; repair
     * callbacks from older sources see a mismatch and are ignored.
     */
    private volatile long streamRepairGeneration;
    /**
     * Volatile because the repair callback writes these fields while maintenanceTick reads them on
     * the main thread.
     */
    private volatile boolean streamRepairRunning;
    private volatile long streamRepairStarted;
    /**
     * resumePosition is where a reload or retry restarts. lastPosition and lastAdvanceAt record
     * the last time playback was seen to move, for the not-advancing check.
     */
    private long resumePosition, lastPosition, lastAdvanceAt;
    /**
     * Throttle clocks for cache touches (every 10 s) and prunes (every 30 s), and the time of the
     * last startup-timeout reload.
     */
    private long lastCacheTouch, lastCachePrune, lastStartupSwitch;
    /**
     * True while the current source is a saved file; recoverQueue then re-prepares the file
     * instead of resolving again.
     */
    boolean offline;
    private PlaybackResolveRace resolveRace;
    RecoveryResolver recoveryResolver;
    RadioResolver radioResolver;
    PlaybackSources playbackSources;
    /**
     * When set, it replaces the system connectivity query in networkPresent.
     */
    BooleanSupplier networkCheck;

    /**
     * Counts the network as present only when the active network has the VALIDATED capability. A
     * missing ConnectivityManager, no active network or no capabilities all count as offline.
     */
    boolean networkPresent() {
        if (networkCheck != null) return networkCheck.getAsBoolean();
        ConnectivityManager connectivity =
                getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(
                        connectivity.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Closing the race stops its resolvers; nulling the field lets hasPlayback and the isPlaying
     * listener see that nothing is pending.
     */
    private void cancelResolve() {
        if (resolveRace != null) {
            resolveRace.close();
            resolveRace = null;
        }
    }

    /**
     * Does nothing without an attempt. It reports the resume position, the policy's attempt count
     * and the route, which defaults to "device".
     */
    private void recoveryEvent(String status, String code) {
        if (attempt != null) attempt.recovery(status, code, resumePosition,
                recoveryPolicy.attempts(),
                currentData.optString("route", "device"),
                currentData.optString("proxy_session", ""));
    }

    /**
     * Only a managed queue with a player can retry. The player reports 0 after a stop, so the last
     * known resumePosition is kept in that case. The policy is reset so retries start counting
     * afresh, and the load uses the fresh resolver (fromProxy) as a burst, keeping the current
     * selection's state.
     */
    void retryCurrent() {
        if (!queueManaged || player == null) return;
        resumePosition = player.getCurrentPosition() > 0
                ? player.getCurrentPosition() : resumePosition;
        recoveryPolicy.reset();
        // A new telemetry attempt is opened only when there is none or the last one has ended, so
        // a retry during a live attempt stays part of it.
        if (attempt == null || attempt.ended) {
            attempt = new Telemetry.Attempt(this, spotifyTrack, "retry");
        }
        loadQueueTrack(queueIndex, resumePosition, true, true);
    }

    /**
     * Throws while an update is required. Any earlier playback is torn down first, so there is
     * only ever one player and one session. Buffering keeps 30 to 60 s, needs 500 ms before
     * starting and 2 s after a rebuffer, and is capped at 4 MiB on low-RAM devices and 8 MiB
     * otherwise; because time is not prioritized over size, the byte cap can stop buffering before
     * 60 s is reached.
     */
    ExoPlayer createPlayer(String videoId, String title) {
        if (UpdateManager.blocked())
            throw new IllegalStateException("Update required");
        if (hasPlayback()) clearPlayback();
        this.videoId = videoId;
        this.title = title;
        ExoPlayer newPlayer = new ExoPlayer.Builder(this, new StartupAudioRenderers(this)).setSeekBackIncrementMs(10000)
                .setSeekForwardIncrementMs(10000)
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(30000, 60000, 500, 2000)
                        .setTargetBufferBytes(
                                ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                                        .isLowRamDevice()
                                        ? 4 * 1024 * 1024
                                        : 8 * 1024 * 1024)
                        .setPrioritizeTimeOverSizeThresholds(false).build()).build();
        // The true flag makes the player manage audio focus itself.
        newPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true);
        // Pauses when headphones are unplugged; the network wake mode keeps the CPU and Wi-Fi
        // awake while streaming.
        newPlayer.setHandleAudioBecomingNoisy(true);
        newPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
        // Tapping the session reopens MainActivity, reusing an existing instance rather than
        // stacking a new one.
        PendingIntent launch = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        // The player field is set before QueueSessionPlayer and the session are built, and before
        // the listeners below, which all read it.
        player = newPlayer;
        sessionPlayer = new QueueSessionPlayer(newPlayer, this);
        session = new MediaSession.Builder(this, sessionPlayer)
                .setSessionActivity(launch).build();
        // Registering the session with the service lets MediaSessionService manage it, including
        // its media notification.
        addSession(session);
        newPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean playing) {
                // Once audio really starts, the track is marked as played for download
                // continuation, the stall clock is cleared, and the proxy is prewarmed when the
                // route is proxy.
                if (playing) {
                    playedDownloads.add(spotifyTrack.optString("id"));
                    stalledSince = 0;
                    preparation().audioStarted();
                    if ("proxy".equals(
                            currentData.optString("route")))
                        DeviceProxy.prewarm(PlaybackService.this);
                }
                // Audio playing means the load succeeded, so any still-running resolve race is
                // closed, and the loading flag and queue wake lock are released.
                if (playing && resolveRace != null) {
                    resolveRace.close();
                    resolveRace = null;
                    queueLoading = false;
                    releaseQueueWake();
                }
                if (playing && recoveryAwaitingPlayback) {
                    recoveryAwaitingPlayback = false;
                    recoveryEvent("resumed", "AUDIO_RESUMED");
                }
                if (attempt != null) attempt.playing(playing);
                // History, library and affiliate calls are each made once per track id, tracked by
                // rememberedTrack, lastReportedTrack and the recents key.
                String trackId = spotifyTrack.optString("id");
                if (playing && !trackId.isEmpty()) {
                    rememberRecentPlayback();
                    if (!trackId.equals(rememberedTrack)) {
                        rememberedTrack = trackId;
                        rememberLibraryTrack();
                    }
                    if (!trackId.equals(lastReportedTrack)) {
                        lastReportedTrack = trackId;
                        SpotAffiliateTracker.playbackStarted(
                                PlaybackService.this, spotifyTrack);
                    }
                }
                // Every playing change refreshes the current stream's cache entry; on pause or
                // stop, a prune is scheduled after the cache TTL.
                StreamAudioCache.touch(PlaybackService.this,
                        streamingCacheKey);
                if (!playing)
                    StreamAudioCache.schedule(PlaybackService.this,
                            StreamAudioCache.TTL_MS);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady,
                                               int reason) {
                // A pause cancels everything in flight: continuation, radio, resolve and pending
                // retry. queueGeneration is bumped only when a load or race is pending, so its
                // late callbacks are dropped.
                preparation().setPlaybackActive(playWhenReady);
                schedulePlayerMaintenance();
                if (!playWhenReady) {
                    cancelContinuation();
                    cancelRadio();
                    radioAdvanceRequested = false;
                    if (queueLoading || resolveRace != null) queueGeneration++;
                    cancelResolve();
                    recoveryRetryAt = 0;
                    waitingForNetwork = false;
                    queueLoading = false;
                    releaseQueueWake();
                    return;
                }
                // On resume, an idle player (stopped after a failure or pause) reloads the current
                // entry at resumePosition with the fresh resolver, and an ended player moves on.
                if (queueManaged && !queueLoading
                        && player.getPlaybackState() == Player.STATE_IDLE) {
                    loadQueueTrack(queueIndex, resumePosition, true,
                            true);
                } else if (playWhenReady && queueManaged && !queueLoading
                        && player.getPlaybackState() == Player.STATE_ENDED) {
                    advanceQueue(true);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // bufferingAt keeps the time the buffering spell began and is not moved by
                // repeated BUFFERING callbacks; any other state ends the spell.
                if (state == Player.STATE_BUFFERING) {
                    if (bufferingAt == 0)
                        bufferingAt = android.os.SystemClock
                                .elapsedRealtime();
                    if (attempt != null) attempt.buffering();
                } else {
                    bufferingAt = 0;
                    if (attempt != null) {
                        attempt.endBuffer();
                        // Reaching STATE_ENDED closes the attempt as completed before the queue
                        // listener advances.
                        if (state == Player.STATE_ENDED)
                            attempt.finish("completed");
                    }
                }
            }
        });
        // Transitions attach after the listeners are in place, and the maintenance loop starts
        // with this player.
        transitions = new AudioTransitions(this);
        transitions.attach();
        queueMain.post(maintenanceTick);
        return newPlayer;
    }

    /**
     * When set on the service, it replaces StreamAudioCache as the source of playback data.
     */
    interface PlaybackSources {
        DataSource.Factory create(JSONObject playback,
                String attemptId) throws Exception;
    }

    /**
     * Each call starts a new repair generation and clears the running flag. The repair window then
     * runs from the first "started" until "resumed", "failed" or "cancelled": for example, a
     * repair started at t = 100 s counts as repairing until 160 s, and during it maintenanceTick
     * skips the buffering and not-advancing recoveries.
     */
    DataSource.Factory playbackDataSource(JSONObject playbackData,
                                          String attemptId) throws Exception {
        long generation = ++streamRepairGeneration;
        streamRepairRunning = false;
        return playbackSources == null
                ? StreamAudioCache.factory(this,
                playbackData, "playback",
                attemptId,
                (event, attempts, position, session, error) -> {
                    if (generation != streamRepairGeneration) return;
                    if (event.equals("started")) {
                        // Only the first "started" sets the start time, so repeated starts inside
                        // one repair do not extend the 60 s window checked in maintenanceTick.
                        if (!streamRepairRunning)
                            streamRepairStarted = SystemClock
                                    .elapsedRealtime();
                        streamRepairRunning = true;
                    } else if (event.equals("resumed")
                            || event.equals("failed")
                            || event.equals("cancelled")) {
                        streamRepairRunning = false;
                    }
                })
                : playbackSources.create(playbackData, attemptId);
    }

    /**
     * Cancels background work and closes telemetry before the session and player are released. The
     * session is removed from the service before it is released. Every queue, radio and recovery
     * field goes back to its initial value, then the service leaves the foreground and stops
     * itself. Each generation counter is bumped, so callbacks still queued find nothing to act on.
     */
    void clearPlayback() {
        cancelContinuation();
        playedDownloads.clear();
        if (transitions != null) {
            transitions.close();
            transitions = null;
        }
        if (musicVideos != null) musicVideos.reset();
        cancelResolve();
        recoveryRetryAt = 0;
        recoveryExcluded.clear();
        streamRepairGeneration++;
        streamRepairRunning = false;
        streamRepairStarted = 0;
        lastStartupSwitch = 0;
        waitingForNetwork = false;
        recoveryAwaitingPlayback = false;
        resumePosition = lastPosition = lastAdvanceAt = 0;
        recoveryPolicy.reset();
        if (attempt != null) {
            attempt.finish("stop");
            attempt = null;
        }
        bufferingAt = 0;
        currentData = new JSONObject();
        preparation().clearQueue();
        // Done while streamingCacheKey is still set; it is cleared a few steps below.
        if (player != null && player.isPlaying()) {
            StreamAudioCache.touch(this, streamingCacheKey);
        }
        cancelPrefetch();
        queueMain.removeCallbacks(maintenanceTick);
        // With no protected keys, the prune that follows may evict any cached stream.
        StreamAudioCache.protectedKeys = java.util.Collections.emptySet();
        StreamAudioCache.pruneAsync(this);
        streamingCacheKey = "";
        cancelRadio();
        radioRetryAt = 0;
        radioFailures = 0;
        radioRound = 0;
        autoplayError = "";
        queueGeneration++;
        queueListener = null;
        queueManaged = false;
        queueLoading = false;
        queueError = "";
        queue = new JSONArray();
        releaseQueueWake();
        if (session != null) {
            removeSession(session);
            session.release();
            session = null;
        }
        sessionPlayer = null;
        if (player != null) {
            player.release();
            player = null;
        }
        selectionBeganAt = 0;
        stalledSince = 0;
        unavailableFailures = 0;
        skippedUnavailable.clear();
        radioSeed = null;
        videoId = "";
        title = "";
        offline = false;
        activeOfflineKey = "";
        lastReportedTrack = "";
        rememberedRecent = "";
        queueContext = "";
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Removing the app's task ends playback completely rather than leaving the service playing.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        clearPlayback();
    }

    /**
     * Main-looper handler: queue state is changed only on this thread, and background results are
     * posted back through it.
     */
    private final Handler queueMain = new Handler(Looper.getMainLooper());
    /**
     * Radio requests run one at a time on this worker; results are posted back to queueMain.
     */
    private final ExecutorService radioExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * Runs on the main thread once a second while the player wants to play, a load is in progress
     * or a retry is scheduled, and stops rescheduling otherwise; schedulePlayerMaintenance and
     * createPlayer start it again. Each pass checks, in order: the preparation-timeout skip, wake
     * lock upkeep, waiting for network, a scheduled retry, the progress watchdog, download
     * continuation, prefetch and radio, then cache protection.
     */
    private final Runnable maintenanceTick = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            if (musicVideos != null) musicVideos.tick();
            long now = android.os.SystemClock.elapsedRealtime();
            if (attempt != null) attempt.progress(player.getCurrentPosition());
            // A skip happens only online, and only when the next entry is already prepared so the
            // skip can start quickly. It fires when the current attempt has not started within the
            // startup budget since selection, or when 15 s have passed since the first stall. The
            // rest of the pass is skipped.
            if (queueManaged && player.getPlayWhenReady()
                    && networkPresent() && attempt != null && nextPrepared()
                    && ((!attempt.started && selectionBeganAt > 0
                    && now - selectionBeganAt
                    >= QueueAvailabilityPolicy.startupBudget(
                            PlaybackStartPolicy.timeout(
                                    PlaybackService.this)))
                    || (stalledSince > 0 && now - stalledSince >= 15_000))) {
                skipCurrent("preparation_timeout", false);
                queueMain.postDelayed(this, 1000);
                return;
            }
            // The queue wake lock is acquired for 2 minutes per load, so while a load is still
            // running this keeps it held.
            if (queueManaged && queueLoading && !waitingForNetwork
                    && player.getPlayWhenReady() && queueWake != null
                    && !queueWake.isHeld()) {
                queueWake.acquire(2 * 60_000);
            }
            // When waiting for network: a pause abandons the wait, and a returning network
            // triggers a normal recovery.
            if (queueManaged && waitingForNetwork) {
                if (!player.getPlayWhenReady()) {
                    waitingForNetwork = false;
                    queueLoading = false;
                } else if (networkPresent()) {
                    waitingForNetwork = false;
                    queueLoading = false;
                    recoverQueue("NETWORK_RESTORED");
                }
            }
            // A retry scheduled by recoverQueue fires here. Saved files reload through the
            // prepared path; streams use the fresh resolver.
            if (queueManaged && recoveryRetryAt > 0
                    && now >= recoveryRetryAt
                    && player.getPlayWhenReady()) {
                recoveryRetryAt = 0;
                queueLoading = false;
                loadQueueTrack(queueIndex, resumePosition,
                        !offline, true);
            }
            // Forward moves of more than 100 ms, or any move backwards (a seek), count as
            // progress. With lastPosition at 5000, a reading of 5080 does not count and 5150 does.
            if (queueManaged && !queueLoading
                    && player.getPlayWhenReady()) {
                long position = player.getCurrentPosition();
                if (position > lastPosition + 100
                        || position < lastPosition) {
                    lastPosition = position;
                    lastAdvanceAt = now;
                }
                recoveryPolicy.progress(now, position,
                        player.isPlaying());
                boolean repairing = streamRepairRunning
                        && now - streamRepairStarted < 60_000;
                // A stream whose attempt has not started within the startup timeout is reloaded
                // with the fresh resolver. Measuring from the later of the attempt start and the
                // last switch limits this to one reload per timeout.
                if (!offline && attempt != null && !attempt.started
                        && now - Math.max(attempt.at,
                        lastStartupSwitch)
                        >= PlaybackStartPolicy.timeout(PlaybackService.this)) {
                    lastStartupSwitch = now;
                    loadQueueTrack(queueIndex, resumePosition,
                            true, true);
                } else if (((musicVideos == null || !musicVideos.ownsPlayer())
                        && bufferingAt > 0
                        && now - bufferingAt >= PlaybackRecoveryPolicy.STALL_MS && !repairing))
                    recoverQueue("BUFFERING_TIMEOUT");
                else if ((musicVideos == null || !musicVideos.ownsPlayer())
                        && player.isPlaying()
                        && player.getPlaybackState()
                        != Player.STATE_ENDED
                        && !repairing && lastAdvanceAt > 0 && now
                        - lastAdvanceAt >= 8000)
                    recoverQueue("PLAYBACK_NOT_ADVANCING");
            }
            // A waiting continuation retries when the downloads revision has changed, or when the
            // network is back and its 5 s delay has passed.
            if (continuationWaiting && player.getPlayWhenReady()
                    && (OfflineStore.revision
                    != continuationDownloadRevision || (networkPresent()
                    && now >= continuationRetryAt))) {
                continuationWaiting = false;
                advanceQueue(true);
            }
            primeNext();
            fillRadio();
            // While playing, keep the current stream and the next two
            // prepared tracks out of cache pruning.
            boolean ready = player.getPlayWhenReady();
            Set<String> keep = new HashSet<>();
            if (ready && !streamingCacheKey.isEmpty()) keep.add(streamingCacheKey);
            // Checks queueIndex + 1 and + 2, stopping at the queue end. Entries with no prepared
            // data, or whose key cannot be built, are not protected.
            if (ready) for (int i = queueIndex + 1;
                            i < Math.min(queue.length(), queueIndex + 3); i++) {
                JSONObject item = preparation().peek(
                        queue.optJSONObject(i).optString("id"));
                if (item == null) continue;
                try { keep.add(StreamAudioCache.key(item)); }
                catch (Exception ignored) { }
            }
            // The protected set is replaced as a whole every pass; when the player is not meant to
            // be playing it becomes empty.
            StreamAudioCache.protectedKeys = keep;
            if (player.isPlaying() && now - lastCacheTouch > 10_000) {
                StreamAudioCache.touch(PlaybackService.this,
                        streamingCacheKey);
                lastCacheTouch = now;
            }
            if (now - lastCachePrune >= 30_000) {
                lastCachePrune = now;
                StreamAudioCache.pruneAsync(PlaybackService.this);
            }
            // Rescheduling only while something needs watching lets the loop stop when paused and
            // idle.
            if (player.getPlayWhenReady() || queueLoading || recoveryRetryAt > 0)
                queueMain.postDelayed(this, 1000);
        }
    };
    /**
     * The play order, as QueueEdits entries. originalQueue keeps the unshuffled order and is
     * sometimes the same array (reorderUpcoming and removeUpcoming assign it), which is why
     * appends check originalQueue != queue before adding twice.
     */
    JSONArray queue = new JSONArray();
    int queueIndex;
    /**
     * Bumped by every load, skip, transition, mid-load pause and clear. Posted loads and resolve
     * results compare their captured value and give up when it differs.
     */
    int queueGeneration;
    boolean queueManaged;
    boolean queueLoading;
    /**
     * Bumped by refreshSession; a continuation compares it to tell whether the queue changed while
     * it ran.
     */
    long queueRevision;
    String queueError = "";
    String queueContext = "";
    /**
     * In this code, 2 makes automatic advances repeat the current entry, 1 wraps to the first
     * non-manual entry, and only 0 allows radio extension.
     */
    int repeatMode;
    /**
     * Counter for radio requests, compared like queueGeneration; radioRound rotates the seed and
     * is sent as "round".
     */
    private int radioGeneration;
    private int radioRound;
    private boolean radioLoading;
    private Future<?> radioFuture;
    private ProxyFallback.Cancellation radioCancellation;
    private JSONObject radioSeed;
    private long radioStartedAt;
    private long radioRetryAt;
    private int radioFailures;
    private boolean radioAdvanceRequested;
    String autoplayError = "";
    private long selectionBeganAt;
    private long stalledSince;
    private int unavailableFailures;
    private boolean waitingForNetwork;
    private Player.Listener queueListener;
    private long recoveryRetryAt;
    /**
     * Created on first use and not reference counted, so a single release frees the lock however
     * many times it was acquired.
     */
    private PowerManager.WakeLock radioWake;
    private PowerManager.WakeLock queueWake;

    /**
     * Drops the snapshot of the next entry so primeNext takes a new one.
     */
    void cancelPrefetch() {
        prefetchedTrack = "";
        prefetchedData = null;
        prefetchReady = false;
    }

    /**
     * Uses the injected instance when set, otherwise the shared PageAudioPrefetch.
     */
    PageAudioPrefetch preparation() {
        return queuePreparation == null
                ? PageAudioPrefetch.get(this) : queuePreparation;
    }

    /**
     * Removing first keeps a single pending tick; nothing is posted without a player.
     */
    private void schedulePlayerMaintenance() {
        queueMain.removeCallbacks(maintenanceTick);
        if (player != null) queueMain.post(maintenanceTick);
    }

    /**
     * The availability version last handled by pruneUnavailable; -1 forces the next check.
     */
    private long checkedAvailability = -1;
    /**
     * Ids removed from this queue as unavailable. Radio results skip them, continuation receives
     * them, and originalQueue is filtered by them.
     */
    private final Set<String> skippedUnavailable = new HashSet<>();
    /**
     * Cache key of the streamed source now playing, or empty for saved files and before any stream
     * loads.
     */
    String streamingCacheKey = "";
    String prefetchedTrack = "";
    volatile JSONObject prefetchedData;
    boolean prefetchReady;

    /**
     * Tells preparation where the queue stands, drops upcoming unavailable entries, then snapshots
     * the next entry's prepared data. Under repeat-one the next index equals the current one, so
     * no snapshot is taken.
     */
    void primeNext() {
        if (!queueManaged || player == null) return;
        PageAudioPrefetch prefetch = preparation();
        prefetch.setQueue(queue, queueIndex);
        pruneUnavailable(prefetch);
        int next = nextQueueIndex(true);
        if (next < 0 || next == queueIndex) return;
        JSONObject nextTrack = queue.optJSONObject(next);
        if (nextTrack == null) return;
        String id = nextTrack.optString("id");
        prefetchedTrack = id;
        prefetchedData = prefetch.peek(id);
        prefetchReady = prefetch.complete(id);
    }

    /**
     * Looks only at the literal next entry, ignoring repeat wrap-around. It counts as prepared
     * when preparation says it is ready or the library marks its download "complete".
     */
    boolean nextPrepared() {
        int next = queueIndex + 1;
        if (next >= queue.length()) return false;
        String id = queue.optJSONObject(next).optString("id");
        if (preparation().readyForPlayback(id)) return true;
        LibraryViewState.Snapshot state = LibraryViewState.get(this).snapshot();
        return state.downloads != null &&
                "complete".equals(state.downloads.optString(id));
    }

    /**
     * Telemetry only: JSON errors are swallowed and the queue is not changed.
     */
    void skipped(JSONObject track, String code, boolean full, String stage) {
        try {
            Telemetry.event(this, "playback_recovery",
                    new JSONObject()
                            .put("track_id", track.optString("id"))
                            .put("track_title", track.optString("title"))
                            .put("artist", track.optString("artist"))
                            .put("code", code).put("terminal", full)
                            .put("source", "queue_" + stage)
                            .put("kind", "queue_item_skipped")
                            .put("status", "skipped"));
        } catch (Exception _e) { }
    }

    /**
     * Runs only online and once per availability version. It removes upcoming entries (index above
     * queueIndex) whose id is unavailable, except the current track, and reports each id once.
     * Nothing at or before the current index is removed, so queueIndex stays valid: [A,B,C,D] at
     * index 1 with C unavailable becomes [A,B,D], still at B.
     */
    void pruneUnavailable(PageAudioPrefetch prefetch) {
        if (!networkPresent()) return;
        long revision = prefetch.availabilityVersion();
        if (revision == checkedAvailability) return;
        checkedAvailability = revision;
        Map<String, String> unavailable = prefetch.unavailableSnapshot();
        if (unavailable.isEmpty()) return;
        JSONArray upcoming = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject track = queue.optJSONObject(i);
            String id = track.optString("id");
            if (i > queueIndex && unavailable.containsKey(id) &&
                    !id.equals(spotifyTrack.optString("id"))) {
                changed = true;
                if (skippedUnavailable.add(id))
                    skipped(track, unavailable.get(id), true, "preload");
            } else upcoming.put(track);
        }
        if (!changed) return;
        queue = upcoming;
        // originalQueue is filtered by every id skipped so far, not only this pass's, so shuffle
        // order cannot bring them back.
        JSONArray original = new JSONArray();
        for (int i = 0; i < originalQueue.length(); i++) {
            JSONObject track = originalQueue.optJSONObject(i);
            if (!skippedUnavailable.contains(track.optString("id")))
                original.put(track);
        }
        originalQueue = original;
        cancelPrefetch();
        refreshSession();
        prefetch.setQueue(queue, queueIndex);
    }

    /**
     * With full set, every entry with the failed track id is removed; otherwise only this exact
     * entry, matched by QueueEdits.id. next counts kept entries before the current one, so it
     * points at the entry that followed. For [A,B,A,C] at index 2: a full skip leaves [B,C] with
     * next 1 (C); a single skip leaves [A,B,C] with next 2 (C).
     */
    void skipCurrent(String code, boolean full) {
        if (transitions != null) transitions.invalidate();
        if (musicVideos != null) musicVideos.reset();
        if (!queueManaged || player == null
                || queueIndex < 0 || queueIndex >= queue.length()) return;
        JSONObject failed = queue.optJSONObject(queueIndex);
        String failedId = failed.optString("id");
        String failedKey = QueueEdits.id(failed);
        skippedUnavailable.add(failedId);
        skipped(failed, code, full, "playback");
        // The failed track stays as a fallback radio seed for when no recent entry is valid.
        radioSeed = failed;
        JSONArray remaining = new JSONArray();
        JSONArray originalRemaining = new JSONArray();
        int next = 0;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject track = queue.optJSONObject(i);
            if (full ? failedId.equals(track.optString("id"))
                    : failedKey.equals(QueueEdits.id(track))) continue;
            if (i < queueIndex) next++;
            remaining.put(track);
        }
        for (int i = 0; i < originalQueue.length(); i++) {
            JSONObject track = originalQueue.optJSONObject(i);
            if (full ? failedId.equals(track.optString("id"))
                    : failedKey.equals(QueueEdits.id(track)))
                continue;
            originalRemaining.put(track);
        }
        // Bumping the generation before the load is posted drops any result from the failed
        // track's resolve.
        queueGeneration++;
        cancelResolve();
        if (attempt != null) attempt.finish("skip");
        queue = remaining;
        originalQueue = originalRemaining;
        queueLoading = false;
        waitingForNetwork = false;
        queueError = "";
        recoveryRetryAt = 0;
        stalledSince = 0;
        unavailableFailures = 0;
        resumePosition = 0;
        selectionBeganAt = SystemClock.elapsedRealtime();
        currentData = new JSONObject();
        videoId = "";
        cancelPrefetch();
        releaseQueueWake();
        if (next < queue.length()) {
            queueLoading = true;
            queueIndex = next;
            int gen = queueGeneration;
            int load = next;
            // The load runs on the next main-loop turn and is dropped if another load, skip or
            // clear bumps queueGeneration first.
            queueMain.post(() -> {
                if (queueManaged && queueGeneration == gen)
                    loadQueueTrack(load);
            });
            return;
        }
        // Repeat-all wraps to the first non-manual entry when the skipped entry was the last one.
        if (repeatMode == 1
                && queue.length() > 0) {
            for (int i = 0; i < queue.length(); i++)
                if (!QueueEdits.manual(queue.optJSONObject(i))) {
                    queueLoading = true;
                    queueIndex = i;
                    int gen = queueGeneration;
                    int load = i;
                    queueMain.post(() -> {
                        if (queueManaged && queueGeneration == gen)
                            loadQueueTrack(load);
                    });
                    return;
                }
        }
        // At the end of the queue the player is stopped but left wanting to play, so radio or
        // download continuation can start the next track; continuation prefers the current track
        // as a seed only when online.
        queueIndex = queue.length() - 1;
        player.stop();
        player.setPlayWhenReady(true);
        if (canExtendRadio()) {
            radioAdvanceRequested = true;
            fillRadio();
        }
        continueDownloaded(true, networkPresent());
        refreshSession();
    }

    /**
     * Returns -1 when there is nothing to play. Automatic advances under repeat-one stay put;
     * otherwise the next entry is used, and repeat-all wraps to the first non-manual entry.
     */
    int nextQueueIndex(boolean automatic) {
        if (queue.length() == 0) return -1;
        if (automatic && repeatMode == 2) return queueIndex;
        if (queueIndex + 1 < queue.length()) return queueIndex + 1;
        if (repeatMode == 1) {
            for (int i = 0; i < queue.length(); i++)
                if (!QueueEdits.manual(queue.optJSONObject(i))) return i;
        }
        return -1;
    }

    /**
     * Radio only extends a managed queue with repeat off and a valid seed.
     */
    boolean canExtendRadio() {
        return repeatMode == 0 && queueManaged
                && radioSeed(0) != null;
    }

    /**
     * Seeds rotate over the up-to-six most recent entries ending at the current one. With
     * queueIndex 10 and round 2, the order is indexes 8, 7, 6, 5, 10, 9. If none are valid, or
     * queueIndex is -1 and the pool is empty, the last skipped track is used.
     */
    JSONObject radioSeed(int round) {
        int pool = Math.min(Math.max(0, queueIndex + 1), 6);
        for (int i = 0; i < pool; i++) {
            int index = queueIndex - ((round + i) % pool);
            JSONObject track = queue.optJSONObject(index);
            if (MusicLibrary.valid(track)) return track;
        }
        return MusicLibrary.valid(radioSeed) ? radioSeed : null;
    }

    /**
     * Saved-file playback always shows a next control, since continuation can supply a track.
     */
    boolean hasNextControl() {
        return queueManaged && (nextQueueIndex(false) >= 0 ||
                canExtendRadio() || offline);
    }

    boolean hasPreviousControl() {
        return queueManaged && (queueIndex > 0 ||
                repeatMode == 1
                        && queue.length() > 0);
    }

    /**
     * Reports the last recorded resume position, not the player's live position.
     */
    long sessionPosition() {
        return resumePosition;
    }

    /**
     * Generation and state for choosing a downloaded track when the queue runs out or the network
     * is gone.
     */
    private int continuationGeneration;
    private boolean continuationLoading;
    private boolean continuationWaiting;
    private long continuationDownloadRevision;
    private long continuationRetryAt;
    /**
     * Ids played since the queue was installed, so continuation avoids repeats; cleared when
     * DownloadedQueue starts a new cycle.
     */
    private final Set<String> playedDownloads = new HashSet<>();
    JSONArray originalQueue = new JSONArray();
    /**
     * Manual entries saved by carryManualQueue for the next installQueue when the current queue
     * has none.
     */
    JSONArray carriedManual = new JSONArray();
    boolean shuffleEnabled;

    private void cancelContinuation() {
        continuationGeneration++;
        continuationLoading = false;
        continuationWaiting = false;
    }

    /**
     * Only one continuation runs at a time. State is captured on the main thread; the queue is
     * deep-copied through its string form so the worker never reads the live array. The choice
     * runs on readyExecutor, and the result is applied back on queueMain.
     */
    private void continueDownloaded(boolean automatic,
                                    boolean preferCurrent) {
        if (!queueManaged || player == null || !player.getPlayWhenReady()
                || continuationLoading) return;
        continuationLoading = true;
        int generation = ++continuationGeneration;
        int gate = queueGeneration;
        int baseIndex = queueIndex;
        int baseRepeat = repeatMode;
        long baseRevision = queueRevision;
        ExoPlayer expectedPlayer = player;
        String context = queueContext;
        JSONObject seed = preferCurrent ? spotifyTrack : null;
        Set<String> played = new HashSet<>(playedDownloads);
        Set<String> skipped = new HashSet<>(skippedUnavailable);
        JSONArray catalog;
        try { catalog = new JSONArray(queue.toString()); }
        catch (Exception e) { continuationLoading = false; return; }
        readyExecutor.execute(() -> {
            DownloadedQueue.Choice choice;
            try {
                choice = DownloadedQueue.choose(this, catalog, baseIndex,
                        baseRepeat, automatic, played, skipped, context, seed);
            } catch (Exception e) { choice = null; }
            final DownloadedQueue.Choice selected = choice;
            queueMain.post(() -> {
                // Drop the choice if another continuation, queue load or player replaced this one
                // while it ran; only a newer continuation keeps the loading flag.
                if (generation != continuationGeneration) return;
                continuationLoading = false;
                if (gate != queueGeneration
                        || player != expectedPlayer) return;
                if (!queueManaged || !player.getPlayWhenReady()) return;
                // If the queue changed meanwhile, or the network is up when the caller did not
                // prefer the current track, the normal advance path is used instead.
                if (baseRevision != queueRevision
                        || (!preferCurrent && networkPresent())) {
                    advanceQueue(automatic);
                    return;
                }
                // Nothing playable was found: wait and retry when downloads change or after 5 s
                // with network (see maintenanceTick), and ask radio for more meanwhile.
                if (selected == null) {
                    continuationWaiting = true;
                    continuationDownloadRevision = OfflineStore.revision;
                    continuationRetryAt = SystemClock.elapsedRealtime() + 5_000;
                    if (canExtendRadio()) {
                        radioAdvanceRequested = true;
                        fillRadio();
                    }
                    return;
                }
                if (selected.newCycle) playedDownloads.clear();
                int nextIndex = selected.index;
                // A negative index means the chosen download is not in the queue, so it is
                // appended as a non-manual entry.
                if (nextIndex < 0) {
                    JSONObject added = QueueEdits.entry(selected.track, false);
                    queue.put(added);
                    if (originalQueue != queue) originalQueue.put(added);
                    nextIndex = queue.length() - 1;
                    refreshSession();
                }
                try { Telemetry.event(this, "playback_recovery", new JSONObject()
                        .put("source", "autoplay").put("status", "downloaded_fallback")
                        .put("track_id", selected.track.optString("id"))
                        .put("online", networkPresent())); } catch (Exception ignored) { }
                loadQueueTrack(nextIndex);
            });
        });
    }

    /**
     * Keeps the manual entries after the current index for the next installQueue.
     */
    void carryManualQueue() {
        carriedManual = new JSONArray();
        for (int i = queueIndex + 1; i < queue.length(); i++)
            if (QueueEdits.manual(queue.optJSONObject(i)))
                carriedManual.put(queue.optJSONObject(i));
    }

    /**
     * Every queue change goes through here: the revision lets running continuations notice, and
     * the session player republishes the queue.
     */
    void refreshSession() {
        queueRevision++;
        if (sessionPlayer != null) sessionPlayer.refreshQueue();
    }

    /**
     * Offline, downloads are chosen. Online, the next index is played if there is one; otherwise
     * radio is asked for more and continuation is tried with the current track as seed.
     */
    void advanceQueue(boolean automatic) {
        if (!queueManaged || player == null
                || (automatic && !player.getPlayWhenReady())) return;
        // A manual advance resumes a paused player.
        if (!automatic && !player.getPlayWhenReady())
            player.setPlayWhenReady(true);
        if (!networkPresent()) {
            continueDownloaded(automatic, false);
            return;
        }
        int next = nextQueueIndex(automatic);
        if (next >= 0) {
            loadQueueTrack(next);
            return;
        }
        if (canExtendRadio()) {
            radioAdvanceRequested = true;
            fillRadio();
        }
        continueDownloaded(automatic, true);
    }

    /**
     * Steps back one entry; under repeat-all, stepping back from the first entry wraps to the
     * last. Otherwise nothing happens at index 0.
     */
    void previousQueue() {
        int prior = queueIndex - 1;
        if (prior < 0 && repeatMode == 1)
            prior = queue.length() - 1;
        if (prior >= 0) loadQueueTrack(prior);
    }

    /**
     * Modes outside 0 to 2 are ignored, after transitions have been invalidated. Turning repeat
     * off starts radio; any repeat cancels it. The next-entry snapshot is retaken because the next
     * index depends on the mode.
     */
    void setQueueRepeatMode(int mode) {
        if (transitions != null) transitions.invalidate();
        if (mode < 0 || mode > 2) return;
        repeatMode = mode;
        if (mode == 0) fillRadio();
        else cancelRadio();
        cancelPrefetch();
        primeNext();
        refreshSession();
    }

    /**
     * Cycles 0, 1, 2, then back to 0.
     */
    void cycleRepeat() {
        setQueueRepeatMode((repeatMode + 1) % 3);
    }

    /**
     * Does nothing when the state is unchanged; otherwise it reorders around the current entry.
     */
    void setQueueShuffle(boolean enabled) {
        if (shuffleEnabled == enabled) return;
        shuffleEnabled = enabled;
        applyQueueOrder();
        refreshSession();
    }

    void toggleShuffle() {
        setQueueShuffle(!shuffleEnabled);
    }

    void applyQueueOrder() {
        queue = QueueEdits.order(queue, originalQueue, queueIndex,
                shuffleEnabled);
        queueEdited();
    }

    /**
     * The prepared transition and snapshot are dropped after any edit; the next entry is re-primed
     * only when the player is READY.
     */
    void queueEdited() {
        if (transitions != null) transitions.invalidate();
        cancelPrefetch();
        refreshSession();
        if (player != null
                && player.getPlaybackState() == Player.STATE_READY)
            primeNext();
    }

    /**
     * Invalid tracks are ignored. Only queue is replaced here, while reorderUpcoming and
     * removeUpcoming also make originalQueue the same array.
     */
    void enqueueTrack(JSONObject track) {
        if (!MusicLibrary.valid(track)) return;
        queue = QueueEdits.add(queue, queueIndex, track);
        queueEdited();
    }

    void reorderUpcoming(List<String> ids) {
        queue = QueueEdits.reorder(queue, queueIndex, ids);
        originalQueue = queue;
        queueEdited();
    }

    void removeUpcoming(String id) {
        queue = QueueEdits.remove(queue, queueIndex, id, false);
        originalQueue = queue;
        queueEdited();
    }

    void clearAddedQueue() {
        queue = QueueEdits.remove(queue, queueIndex, "", true);
        queueEdited();
    }

    /**
     * Unknown keys do nothing.
     */
    void playQueueEntry(String key) {
        int index = QueueEdits.index(queue, key);
        if (index >= 0) loadQueueTrack(index);
    }

    /**
     * Applies only when the context matches the current queue. If the current track is the hidden
     * one and is not manual, playback jumps past the following run of matching non-manual entries,
     * or pauses when none remain. Then upcoming non-manual entries with that id are removed;
     * entries at or before the (possibly new) index are kept.
     */
    void skipHidden(String context, String id) {
        if (!MusicLibrary.contextKey(context)
                .equals(MusicLibrary.contextKey(queueContext))) return;
        if (spotifyTrack.optString("id").equals(id)
                && !QueueEdits.manual(queue.optJSONObject(queueIndex))) {
            int next = queueIndex;
            while (++next < queue.length()
                    && queue.optJSONObject(next).optString("id").equals(id)
                    && !QueueEdits.manual(queue.optJSONObject(next)));
            if (next < queue.length()) loadQueueTrack(next);
            else if (player != null) player.pause();
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (i <= queueIndex || QueueEdits.manual(item)
                    || !id.equals(item.optString("id")))
                kept.put(item);
        }
        queue = kept;
        originalQueue = queue;
        queueEdited();
    }

    /**
     * Adopts the track already in the player as entry startIndex without reloading it, so a player
     * must exist. Manual entries still upcoming in the old queue, or else those carried over, are
     * reinserted after startIndex, after any manual entries already there, in their order. With
     * entries [X,Y,Z] at 0 and manual M1, M2, the result is [X,M1,M2,Y,Z]; ids already present are
     * skipped.
     */
    void installQueue(JSONArray tracks, int startIndex, String context) {
        cancelContinuation();
        playedDownloads.clear();
        playedDownloads.add(spotifyTrack.optString("id"));
        if (transitions != null) transitions.invalidate();
        selectionBeganAt = SystemClock.elapsedRealtime();
        stalledSince = 0;
        unavailableFailures = 0;
        preparation().resetQueueAvailability();
        checkedAvailability = -1;
        skippedUnavailable.clear();
        radioSeed = null;
        cancelPrefetch();
        List<JSONObject> manual = new ArrayList<>();
        for (int i = queueIndex + 1; i < queue.length(); i++)
            if (QueueEdits.manual(queue.optJSONObject(i)))
                manual.add(queue.optJSONObject(i));
        if (manual.isEmpty())
            manual.addAll(QueueEdits.list(carriedManual));
        carriedManual = new JSONArray();
        JSONArray entries = QueueEdits.entries(tracks);
        queue = entries;
        originalQueue = entries;
        queueIndex = startIndex;
        queueContext = context;
        for (JSONObject item : manual) {
            if (QueueEdits.index(queue, QueueEdits.id(item)) >= 0) continue;
            List<JSONObject> edited = QueueEdits.list(queue);
            int at = queueIndex + 1;
            while (at < edited.size() && QueueEdits.manual(edited.get(at))) at++;
            edited.add(at, item);
            queue = new JSONArray(edited);
        }
        try {
            // When the selected entry is the current track, its recentDestination is copied onto
            // the current track, or removed if absent.
            JSONObject selected = entries.optJSONObject(startIndex);
            if (selected != null
                    && spotifyTrack.optString("id").equals(selected.optString("id"))) {
                if (selected.has("recentDestination"))
                    spotifyTrack.put("recentDestination",
                            selected.getJSONObject("recentDestination"));
                else spotifyTrack.remove("recentDestination");
            }
        } catch (Exception ignored) { }
        rememberRecentPlayback();
        queueManaged = true;
        queueLoading = false;
        preparation().prioritize(spotifyTrack);
        if (player.isPlaying()) preparation().audioStarted();
        recoveryPolicy.reset();
        // Progress tracking restarts from the live position, since the current track keeps
        // playing.
        resumePosition = player.getCurrentPosition();
        lastPosition = resumePosition;
        lastAdvanceAt = SystemClock.elapsedRealtime();
        queueError = "";
        autoplayError = "";
        cancelRadio();
        radioRetryAt = 0;
        radioFailures = 0;
        radioRound = 0;
        queueGeneration++;
        // Replacing the previous queue listener keeps exactly one attached.
        if (queueListener != null) player.removeListener(queueListener);
        queueListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // READY primes the next entry. ENDED advances only when no load is pending and no
                // queue error is set.
                if (queueManaged && state == Player.STATE_READY) primeNext();
                if (queueManaged && state == Player.STATE_ENDED
                        && player.getPlayWhenReady() && !queueLoading &&
                        queueError.isEmpty()) {
                    advanceQueue(true);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors belong to the video controller while it owns the player; otherwise they
                // start queue recovery.
                if (musicVideos != null && musicVideos.ownsPlayer()) {
                    musicVideos.onError(
                            Telemetry.playbackCode(error));
                } else if (queueManaged) {
                    recoverQueue(Telemetry.playbackCode(error));
                }
            }
        };
        player.addListener(queueListener);
        refreshSession();
        if (shuffleEnabled) applyQueueOrder();
        fillRadio();
        primeNext();
    }

    /**
     * Runs only while the player is playing a track with an id. The id plus context key makes it
     * record once per pair; a copy of the track is written on the history thread.
     */
    void rememberRecentPlayback() {
        if (player == null || !player.isPlaying()
                || spotifyTrack == null
                || spotifyTrack.optString("id").isEmpty()) return;
        String recentKey = spotifyTrack.optString("id") +
                "|" + queueContext;
        if (recentKey.equals(rememberedRecent)) return;
        rememberedRecent = recentKey;
        try {
            JSONObject track =
                    new JSONObject(spotifyTrack.toString());
            String context = queueContext;
            Context app =
                    getApplicationContext();
            HISTORY.execute(() -> RecentHome.remember(
                    app, track, context));
        } catch (JSONException _e) {
        }
    }

    void rememberLibraryTrack() {
        try {
            JSONObject track = new JSONObject(spotifyTrack.toString());
            Context app = getApplicationContext();
            HISTORY.execute(() -> MusicLibrary.remember(app, track));
        } catch (JSONException _e) {
        }
    }

    /**
     * Ignored while a load is pending or the player is paused. The first stall time is kept, and
     * resumePosition only moves forward from positive readings.
     */
    void recoverQueue(String code) {
        if (!queueManaged || player == null || queueLoading
                || !player.getPlayWhenReady()) return;
        // Keep the time of the first stall; the preparation timeout in maintenanceTick measures
        // from it.
        if (stalledSince == 0)
            stalledSince = SystemClock.elapsedRealtime();
        if (player.getCurrentPosition() > 0)
            resumePosition = player.getCurrentPosition();
        // Saved files: a not-advancing stall within 1.5 s of the end counts as completion
        // (duration 200000 with resume 198700 is at least 198500, so advance). Otherwise, while
        // the offline policy allows it, the same source is sought and re-prepared; after that, the
        // track is skipped as unavailable.
        if (offline) {
            long duration = player.getDuration();
            if (code.equals("PLAYBACK_NOT_ADVANCING") && duration > 0
                    && resumePosition >= duration - 1500) {
                if (attempt != null) attempt.finish("completed");
                advanceQueue(true);
                return;
            }
            if (recoveryPolicy.retryOffline(
                    SystemClock.elapsedRealtime(),
                    resumePosition)) {
                bufferingAt = 0;
                lastAdvanceAt = SystemClock.elapsedRealtime();
                player.seekTo(resumePosition);
                player.prepare();
            } else skipCurrent("saved_file_unavailable", true);
            return;
        }
        // Online playback with no network stops and waits. maintenanceTick resumes via
        // NETWORK_RESTORED, and saved downloads are tried meanwhile.
        if (!offline && player.getPlayWhenReady() && !networkPresent()) {
            waitingForNetwork = true;
            queueLoading = true;
            recoveryEvent("waiting_network", code);
            player.stop();
            player.setPlayWhenReady(true);
            releaseQueueWake();
            continueDownloaded(true, false);
            return;
        }
        // The attempt records whether this error ended recovery.
        boolean retry = recoveryPolicy.retry(
                SystemClock.elapsedRealtime(),
                resumePosition);
        if (attempt != null) attempt.error(code, !retry);
        if (retry) {
            recoveryEvent("started", code);
            long delay = recoveryPolicy.delayMillis();
            // A zero delay reloads now. Otherwise the reload is scheduled through recoveryRetryAt
            // and run by maintenanceTick, while queueLoading blocks further recoveries.
            if (delay == 0) loadQueueTrack(queueIndex,
                    resumePosition, true, true);
            else {
                queueLoading = true;
                recoveryRetryAt = SystemClock.elapsedRealtime()
                        + delay;
            }
        } else skipCurrent(code, false);
    }

    /**
     * Bumping the generation makes a running request's result ignored, and the request itself is
     * also cancelled.
     */
    void cancelRadio() {
        radioGeneration++;
        radioLoading = false;
        radioAdvanceRequested = false;
        if (radioCancellation != null) radioCancellation.cancel();
        radioCancellation = null;
        if (radioFuture != null) radioFuture.cancel(true);
        radioFuture = null;
        releaseRadioWake();
    }

    /**
     * Backoff doubles from 1 s and is capped at 30 s: failure 1 waits 1 s, 5 waits 16 s, and 6
     * gives 32 s, capped to 30 s. The count stops at 20 and the shift at 5.
     */
    void radioFailed(String code) {
        radioLoading = false;
        radioFuture = null;
        radioCancellation = null;
        releaseRadioWake();
        radioFailures = Math.min(20, radioFailures + 1);
        long delay = Math.min(30_000,
                1000L << Math.min(5, radioFailures - 1));
        radioRetryAt = SystemClock.elapsedRealtime() + delay;
        autoplayError = "Finding more songs…";
        try { Telemetry.event(this, "playback_recovery",
                new JSONObject().put("source", "autoplay")
                        .put("status", "retrying")
                        .put("code", code).put("attempt", radioFailures));
        } catch (Exception ignored) { }
        refreshSession();
    }

    /**
     * Asks for more only when at most four entries remain from the current one onward: length 10
     * at index 6 proceeds, while index 5 returns. A request older than 45 s is cancelled and
     * counted as a failure. New requests wait for the backoff and need a network.
     */
    void fillRadio() {
        if (!canExtendRadio() || player == null
                || !player.getPlayWhenReady()
                || queue.length() - queueIndex > 4) return;
        long now = SystemClock.elapsedRealtime();
        if (radioLoading) {
            if (now - radioStartedAt > 45_000) {
                if (radioCancellation != null)
                    radioCancellation.cancel();
                if (radioFuture != null)
                    radioFuture.cancel(true);
                radioGeneration++;
                radioFailed("AUTOPLAY_TIMEOUT");
            }
            return;
        }
        if (now < radioRetryAt || !networkPresent()) return;
        int generation = ++radioGeneration, round = radioRound;
        // The round wraps at one million to stay within int range.
        radioRound = (radioRound + 1) % 1_000_000;
        JSONObject seed = radioSeed(round);
        if (seed == null) return;
        radioLoading = true;
        radioStartedAt = now;
        ProxyFallback.Cancellation cancellation =
                radioCancellation =
                new ProxyFallback.Cancellation();
        // Holds the CPU for at most 60 s per request; a success or failure releases it earlier.
        if (radioWake == null) {
            radioWake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpotPremium:radio");
            radioWake.setReferenceCounted(false);
        }
        radioWake.acquire(60_000);
        JSONObject payload = new JSONObject();
        try {
            // Every queued id is sent as an exclusion; a JSON error fails the request straight
            // away.
            JSONArray exclude = new JSONArray();
            for (int i = 0; i < queue.length(); i++)
                exclude.put(queue.getJSONObject(i).optString("id"));
            payload.put("id", seed.getString("id")).put("exclude", exclude).put("round", round);
        } catch (Exception e) {
            radioFailed("AUTOPLAY_METADATA");
            return;
        }
        // Uses the injected resolver when set, otherwise the local extractor's "recommend" call;
        // either way the cancellation can stop it.
        radioFuture = radioExecutor.submit(() -> {
            try {
                JSONArray extras = radioResolver != null
                        ? radioResolver.resolve(payload, cancellation)
                        : LocalExtractor.extract(this, "recommend",
                        payload.toString(), false, cancellation)
                        .optJSONArray("tracks");
                queueMain.post(() -> {
                    if (generation != radioGeneration || !canExtendRadio()) return;
                    radioLoading = false;
                    radioFuture = null;
                    radioCancellation = null;
                    releaseRadioWake();
                    int before = queue.length();
                    // New tracks are deduplicated against skipped ids, the queue and each other;
                    // invalid tracks are dropped.
                    Set<String> seen = new HashSet<>(skippedUnavailable);
                    for (int i = 0; i < queue.length(); i++)
                        seen.add(queue.optJSONObject(i).optString("id"));
                    if (extras != null) for (int i = 0; i < extras.length(); i++) {
                        JSONObject track = extras.optJSONObject(i);
                        if (MusicLibrary.valid(track) && seen.add(track.optString("id"))) {
                            JSONObject added = QueueEdits.entry(track, false);
                            queue.put(added);
                            if (originalQueue != queue) originalQueue.put(added);
                        }
                    }
                    // A response that adds nothing counts as a failure, so backoff applies.
                    if (queue.length() == before) {
                        radioFailed("AUTOPLAY_EMPTY");
                        return;
                    }
                    radioFailures = 0;
                    radioRetryAt = 0;
                    autoplayError = "";
                    refreshSession();
                    primeNext();
                    // Playback advances when a skip or end asked for radio, or when the player
                    // sits ended with no load pending.
                    if (player != null && player.getPlayWhenReady()
                            && (radioAdvanceRequested || (!queueLoading
                            && player.getPlaybackState() == Player.STATE_ENDED)))
                        advanceQueue(true);
                });
            } catch (Exception e) {
                queueMain.post(() -> {
                    if (generation == radioGeneration && canExtendRadio())
                        radioFailed(Telemetry.code(e));
                });
            }
        });
    }

    void releaseRadioWake() {
        if (radioWake != null && radioWake.isHeld()) radioWake.release();
    }

    void releaseQueueWake() {
        if (queueWake != null && queueWake.isHeld()) queueWake.release();
    }

    /**
     * Fresh selection from the start, using prepared data first.
     */
    void loadQueueTrack(int index) {
        loadQueueTrack(index, 0);
    }

    void loadQueueTrack(int index, long position) {
        loadQueueTrack(index, position, false, false);
    }

    interface RadioResolver {
        JSONArray resolve(JSONObject payload, ProxyFallback.Cancellation cancellation) throws Exception;
    }

    interface RecoveryResolver {
        JSONObject resolve(JSONObject track, JSONObject fallback,
                           ProxyFallback.Cancellation cancellation) throws Exception;
    }

    /**
     * fromProxy races the fresh resolver against itself and starts at once, without the cache
     * lookup. burst continues the current selection, keeping its attempt, recovery policy, stall
     * clocks and current data. A burst is warm while its attempt has not started: the player is
     * not stopped, and a result is ignored if audio starts first. Otherwise a burst is a recovery:
     * prepared data is invalidated, and failures count toward the retry policy.
     */
    void loadQueueTrack(int index, long position, boolean fromProxy, boolean burst) {
        if (UpdateManager.blocked() || !queueManaged || player == null || index < 0 || index >= queue.length())
            return;
        cancelContinuation();
        if (musicVideos != null) musicVideos.reset();
        if (transitions != null) transitions.invalidate();
        cancelResolve();
        radioAdvanceRequested = false;
        recoveryRetryAt = 0;
        waitingForNetwork = false;
        recoveryAwaitingPlayback = false;
        // On a fresh selection online, an entry that preparation already knows is unavailable is
        // skipped without loading.
        String queuedSkip = preparation().unavailableCode(
                queue.optJSONObject(index).optString("id"));
        if (!burst && queuedSkip != null && networkPresent()) {
            queueIndex = index;
            spotifyTrack = queue.optJSONObject(index);
            skipCurrent(queuedSkip, true);
            return;
        }
        if (!burst) {
            selectionBeganAt = SystemClock.elapsedRealtime();
            unavailableFailures = 0;
            stalledSince = 0;
            recoveryPolicy.reset();
            recoveryExcluded.clear();
            // Cleared on a fresh selection, so the fallback handed to the recovery resolver below
            // is empty then and holds the previous data during a burst.
            currentData = new JSONObject();
            videoId = "";
            offline = false;
            lastStartupSwitch = 0;
        }
        boolean warm = burst && attempt != null && !attempt.started;
        boolean recovery = burst && !warm;
        resumePosition = position;
        lastPosition = position;
        lastAdvanceAt = SystemClock.elapsedRealtime();
        bufferingAt = 0;
        // Captured by every callback below; any later load or skip makes them do nothing.
        int generation = ++queueGeneration;
        queueIndex = index;
        queueLoading = true;
        queueError = "";
        JSONObject track = queue.optJSONObject(index);
        spotifyTrack = track;
        refreshSession();
        if (!burst) {
            if (attempt != null) attempt.finish("skip");
            attempt = new Telemetry.Attempt(this, track, "queue");
        }
        if (!warm) player.stop();
        player.setPlayWhenReady(true);
        ExoPlayer expectedPlayer = player;
        if (queueWake == null) {
            queueWake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "SpotPremium:queue");
            queueWake.setReferenceCounted(false);
        }
        // Held for at most 2 minutes per load; maintenanceTick re-acquires it while still loading.
        queueWake.acquire(2 * 60_000);
        JSONObject requested = track;
        JSONObject fallback = currentData;
        String attemptId = attempt == null ? "" : attempt.id;
        preparation().prioritize(requested);
        fillRadio();
        // Fails straight away offline. Otherwise it uses the injected recovery resolver, or
        // resolves afresh through preparation with the excluded list copied under the set's lock.
        PlaybackResolveRace.Resolve freshResolve = controller -> {
            controller.forAttempt(attemptId);
            if (!networkPresent())
                throw new IOException("NETWORK_UNAVAILABLE");
            if (recoveryResolver != null) return recoveryResolver.resolve(
                    requested, fallback, controller.network);
            JSONObject refreshed = new JSONObject(requested.toString());
            synchronized (recoveryExcluded) {
                refreshed.put("exclude", new JSONArray(recoveryExcluded));
            }
            try (Telemetry.Scope scope = Telemetry.scope(attemptId)) {
                return preparation().resolveFreshPlayback(refreshed, controller);
            }
        };
        PlaybackResolveRace.Resolve preparedResolve = controller ->
                preparation().resolvePlayback(requested, false,
                        controller.forAttempt(attemptId));
        // Accepts a result only for this generation and player. Saved files must exist and lie
        // inside the OfflineStore root after resolving to canonical paths. Streams load in 16 KiB
        // steps with a zero minimum retry count, so load errors are not retried inside the player
        // and reach onPlayerError, and they use a custom cache key from StreamAudioCache.key
        // rather than the URL. Any exception becomes failed(e).
        PlaybackResolveRace.Result result = new PlaybackResolveRace.Result() {
            @Override
            public void ready(JSONObject resolved) {
                if (generation != queueGeneration || player != expectedPlayer) return;
                if (warm && attempt != null && attempt.started) return;
                try {
                    unavailableFailures = 0;
                    boolean local = resolved.optBoolean("offline");
                    JSONObject stream = resolved.getJSONArray("direct_streams").getJSONObject(0);
                    MediaItem.Builder requestedMedia = new MediaItem.Builder().setMediaId(requested.optString("id")).setMediaMetadata(
                            new MediaMetadata.Builder().setTitle(requested.optString("title"))
                                    .setArtist(requested.optString("artist")).build());
                    ProgressiveMediaSource source;
                    if (local) {
                        File file = new File(stream.getString("path"));
                        if (!file.isFile()
                                || !file.getCanonicalPath().startsWith(OfflineStore.root(PlaybackService.this).getCanonicalPath() + "/"))
                            throw new Exception("Saved file missing");
                        source = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(PlaybackService.this))
                                .createMediaSource(requestedMedia.setUri(Uri.fromFile(file)).build());
                    } else {
                        source = new ProgressiveMediaSource.Factory(
                                playbackDataSource(resolved, attempt == null ? "" : attempt.id))
                                .setContinueLoadingCheckIntervalBytes(16_384)
                                .setLoadErrorHandlingPolicy(
                                        new DefaultLoadErrorHandlingPolicy(0))
                                .createMediaSource(requestedMedia
                                        .setCustomCacheKey(StreamAudioCache.key(resolved))
                                        .setUri(stream.getString("url")).build());
                    }
                    // The new stream alone is protected until the next maintenance pass recomputes
                    // the set.
                    streamingCacheKey = local ? "" : StreamAudioCache.key(resolved);
                    StreamAudioCache.protectedKeys = local
                            ? java.util.Collections.emptySet()
                            : java.util.Collections.singleton(streamingCacheKey);
                    StreamAudioCache.touch(PlaybackService.this, streamingCacheKey);
                    currentData = resolved;
                    if (!local) preparation().recovered(
                            requested.optString("id"), resolved);
                    Telemetry.raceWinner(PlaybackService.this, attemptId,
                            resolved, "playback");
                    // After a fromProxy load, the resolve is reported and the next playing
                    // callback reports "resumed"; the code depends on whether the streaming
                    // network policy is OFF.
                    if (fromProxy) {
                        recoveryAwaitingPlayback = true;
                        recoveryEvent("resolved",
                                StreamingNetworkPolicy.mode(
                                        PlaybackService.this) == StreamingNetworkPolicy.OFF ?
                                        "FRESH_DEVICE_CONNECTION" :
                                        "FRESH_PROXY_SESSION");
                    }
                    if (attempt != null) attempt.route(local ? "offline" :
                            resolved.optString("route", "device"));
                    videoId = resolved.optString("id");
                    title = requested.optString("title");
                    offline = local;
                    activeOfflineKey = local ? resolved.optString("id") + "_audio" : "";
                    // Source, seek and prepare come after the state updates. bufferingAt is set
                    // now so the buffering timeout also covers startup.
                    expectedPlayer.setMediaSource(source);
                    if (position > 0) expectedPlayer.seekTo(position);
                    queueLoading = false;
                    bufferingAt = SystemClock.elapsedRealtime();
                    lastAdvanceAt = bufferingAt;
                    expectedPlayer.prepare();
                    refreshSession();
                    releaseQueueWake();
                } catch (Exception e) { failed(e); }
            }

            // Offline, it waits for the network and tries downloads meanwhile. A terminal code
            // must repeat CONFIRMATIONS times before the track is skipped. In recovery, the
            // failure uses up a policy retry.
            @Override
            public void failed(Exception error) {
                if (generation != queueGeneration) return;
                if (attempt != null) attempt.error(Telemetry.code(error), false);
                if (!networkPresent()) {
                    queueGeneration++;
                    cancelResolve();
                    waitingForNetwork = true;
                    queueLoading = true;
                    player.stop();
                    player.setPlayWhenReady(true);
                    releaseQueueWake();
                    recoveryEvent("waiting_network", Telemetry.code(error));
                    continueDownloaded(true, false);
                    return;
                }
                if (!QueueAvailabilityPolicy.terminalCode(error).isEmpty()
                        && ++unavailableFailures >= QueueAvailabilityPolicy.CONFIRMATIONS) {
                    skipCurrent(QueueAvailabilityPolicy.terminalCode(error), true);
                    return;
                }
                if (recovery) recoveryPolicy.retry(
                        SystemClock.elapsedRealtime(), resumePosition);
            }
        };
        // Recovery drops the prepared entry so the race cannot reuse the data that just failed.
        if (recovery) preparation().invalidateForRecovery(requested.optString("id"));
            // Runs only if this load is still current, on the same player and still loading.
            Runnable start = () -> {
                if (generation != queueGeneration || player != expectedPlayer || !queueLoading) return;
                // When fromProxy is set, the fresh resolver runs on both sides. The timeout is
                // read when the race needs it: recovery uses the policy delay but at least 1 s,
                // otherwise the startup timeout.
                resolveRace = PlaybackResolveRace.selected(PlaybackService.this, queueMain,
                        () -> recovery ? Math.max(1000L, recoveryPolicy.delayMillis())
                                : PlaybackStartPolicy.timeout(PlaybackService.this),
                        fromProxy ? freshResolve : preparedResolve,
                        freshResolve,
                        result, fromProxy);
            };
            // fromProxy loads skip the cache lookup and race immediately.
            if (fromProxy) {
                start.run();
                return;
            }
            // A saved download is tried first and reshaped into playback data (streams become
            // direct_streams, flagged offline); otherwise prepared data is used if ready. On the
            // main thread, a hit plays without a race; a miss fails offline, skips an invalid
            // track, or starts the race.
            readyExecutor.execute(() -> {
                JSONObject cached = null;
                try {
                    JSONObject offlineItem = MusicLibrary.playableDownload(
                            PlaybackService.this, requested.optString("id"));
                    if (offlineItem != null)
                        cached = new JSONObject(offlineItem.toString())
                                .put("direct_streams",
                                        offlineItem.getJSONArray("streams")).put("offline", true);
                    else if (preparation().readyForPlayback(requested.optString("id"))) {
                        JSONObject storeItem =
                                preparation().peek(requested.optString("id"));
                        if (storeItem != null) cached = new JSONObject(storeItem.toString());
                    }
                } catch (Exception ignored) { }
                JSONObject found = cached;
                queueMain.post(() -> {
                    if (generation != queueGeneration || player != expectedPlayer || !queueLoading) return;
                    if (found != null) result.ready(found);
                    else if (!networkPresent()) result.failed(new IOException("NETWORK_UNAVAILABLE"));
                    else if (!MusicLibrary.valid(requested)) skipCurrent("saved_file_unavailable", true);
                    else start.run();
                });
            });
    }

    /**
     * Used when AudioTransitions has already moved the player to the next entry: state is adopted
     * without reloading, and a new "transition" attempt starts. History and the start report are
     * sent here, and rememberedTrack and lastReportedTrack are set so the isPlaying listener does
     * not report the same track again.
     */
    void transitioned(int index, JSONObject track, JSONObject data) {
        if (track == null || data == null) return;
        if (attempt != null) attempt.finish("completed");
        queueGeneration++;
        cancelResolve();
        queueIndex = index;
        spotifyTrack = track;
        currentData = data;
        queueLoading = false;
        queueError = "";
        resumePosition = lastPosition = 0;
        selectionBeganAt = lastAdvanceAt = android.os.SystemClock.elapsedRealtime();
        bufferingAt = 0;
        recoveryPolicy.reset();
        recoveryExcluded.clear();
        videoId = data.optString("id");
        title = track.optString("title");
        offline = data.optBoolean("offline");
        activeOfflineKey = offline
                ? videoId + "_audio" : "";
        // A key failure leaves the previous streamingCacheKey in place.
        try {
            streamingCacheKey = offline ? ""
                    : StreamAudioCache.key(data);
        } catch (Exception _e) { }
        attempt = new Telemetry.Attempt(this, track, "transition");
        attempt.route(offline ? "offline"
                : data.optString("route", "device"));
        attempt.playing(player.isPlaying());
        rememberRecentPlayback();
        playedDownloads.add(track.optString("id"));
        rememberedTrack = track.optString("id");
        rememberLibraryTrack();
        lastReportedTrack = rememberedTrack;
        SpotAffiliateTracker.playbackStarted(this, track);
        if (musicVideos != null) musicVideos.reset();
        cancelPrefetch();
        preparation().prioritize(track);
        preparation().audioStarted();
        refreshSession();
        primeNext();
    }

    /**
     * Tears playback down, then closes the video controller, stops both executors and clears every
     * pending main-thread callback. The static HISTORY executor keeps running.
     */
    @Override
    public void onDestroy() {
        clearPlayback();
        if (musicVideos != null) musicVideos.close();
        radioExecutor.shutdownNow();
        readyExecutor.shutdownNow();
        queueMain.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
