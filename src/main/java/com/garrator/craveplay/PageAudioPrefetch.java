/*
 * Keeps a bounded cache of resolved stream descriptions for tracks on the visible page and in the
 * play queue, and runs background jobs that copy each track's audio prefix or whole file into the
 * stream cache. Callers push state in through the setters and prioritize, and each change ends in
 * refresh. refresh cancels jobs that are no longer wanted and submits new Work to two priority
 * pools: one for regular fills and a single-thread one for deep-queue probes. Work.run and the
 * public resolve methods go through resolveInternal, which makes concurrent resolutions of one
 * track and purpose share a single Flight, and failures set per-entry backoff. A single-thread
 * timer reruns refresh and writes the index file, and shared state is guarded by the instance
 * monitor, apart from the volatile flags that fill callbacks read.
 */
package com.garrator.craveplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through get. The package-private constructor takes an injected
 * Transport and a startTimers flag; with a non-null transport it skips the index read and the
 * platform callbacks, and with startTimers false it never schedules maintenance.
 */
final class PageAudioPrefetch {
    /**
     * Selects which Flight slot on an Entry a resolution uses and which quality preference fills
     * an empty audioQuality. DOWNLOAD reads the download preference; PLAYBACK and PRELOAD read the
     * streaming one.
     */
    private enum Purpose { PLAYBACK, DOWNLOAD, PRELOAD }

    static final int WORKERS = 2;
    static final long HEAD_BYTES = 256 * 1024;
    /**
     * Upper bound on a track's declared size for full-track caching. target falls back to a prefix
     * above it, and Work.run does not promote such tracks to a bulk fill.
     */
    static final long MAX_ITEM_BYTES = 64 * 1024 * 1024;

    private final Context app;
    /**
     * The third argument turns on access order, so iteration runs from least to most recently
     * accessed and each get or put moves an entry to the end. trimEntries relies on this to drop
     * the stalest entries first.
     */
    private final LinkedHashMap<String,Entry> entries =
            new LinkedHashMap<>(32, .75f, true);
    /**
     * One Work per track id. It stays here from submission until its own finally removes it, or
     * until refresh pulls it back out of an executor queue before it starts.
     */
    private final Map<String,Work> scheduled = new HashMap<>();
    /**
     * Position of each distinct valid queue track counted from the current index, with 0 for the
     * current track. Ids that are absent are read as -1 (not queued) by wanted and refresh.
     */
    private final Map<String,Integer> queueRanks = new HashMap<>();
    /**
     * Queue ids that were already prefetched or probed, so deep-queue probes do not repeat.
     * setQueue trims it, localReady and unavailable to the current queue.
     */
    private final Set<String> inspected = new HashSet<>();
    /**
     * Queue or page ids that already have a playable finished download, so refresh never schedules
     * network work for them.
     */
    private final Set<String> localReady = new HashSet<>();
    /**
     * Queue ids marked after two consecutive terminal failures, mapped to the terminal code. Every
     * change to this map also increments availabilityVersion, so callers can detect changes by
     * comparing one number.
     */
    private final Map<String,String> unavailable = new LinkedHashMap<>();

    /**
     * Insertion order is the order refresh considers tracks: queue first, then page.
     */
    private final LinkedHashMap<String,JSONObject> page = new LinkedHashMap<>();
    private final LinkedHashMap<String,JSONObject> queue = new LinkedHashMap<>();
    /**
     * The PriorityBlockingQueue orders waiting Work by its sequence number, so earlier submissions
     * start first. Core and maximum are both WORKERS, and the constructor lets idle threads exit
     * after 30 seconds.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(WORKERS, WORKERS,
            30, TimeUnit.SECONDS, new PriorityBlockingQueue<>());
    /**
     * Single thread for deep-queue probes, so at most one runs at a time.
     */
    private final ThreadPoolExecutor probes = new ThreadPoolExecutor(1, 1,
            30, TimeUnit.SECONDS, new PriorityBlockingQueue<>());
    /**
     * Serializes the index read, maintenance passes and refresh calls posted from callbacks and
     * from finished Work.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final boolean timerEnabled;
    private final Transport transport;

    /**
     * dirty means the on-disk index is behind the in-memory entries; persist clears it and a
     * failed write sets it again.
     */
    private boolean foreground = true, playbackActive, conserving, dirty;
    /**
     * Volatile because the fill progress callback in Work.run reads it without taking the lock.
     */
    private volatile boolean loading;
    /**
     * sequence gives each Work its queue order; lastPersist, lastReport and nextProbeAt are
     * elapsedRealtime stamps; nextProbeAt is the earliest time another deep probe may start.
     */
    private long sequence, lastPersist, lastReport, nextProbeAt, availabilityVersion;
    /**
     * Volatile so fill callbacks on worker threads can see a memory pause without the lock.
     */
    private volatile long memoryPauseUntil;
    private ScheduledFuture<?> maintenanceTask;
    /**
     * elapsedRealtime at which the pending maintenance task fires, or Long.MAX_VALUE when there is
     * none.
     */
    private long maintenanceAt = Long.MAX_VALUE;
    /**
     * Id of the track passed to prioritize, or empty. wanted never preloads it and trimEntries
     * never evicts its entry.
     */
    private String selected = "";
    /**
     * The last setQueue input is kept by identity together with its length and index, so a
     * repeated call with the same array and position returns without rebuilding.
     */
    private JSONArray queueSource;
    private int queueSourceLength = -1, queueSourceIndex = -1;
    /**
     * Errors counted since the last telemetry report; it is reset only after a report is sent.
     */
    private int failures;

    private static PageAudioPrefetch instance;
    /**
     * Creates the instance lazily from the application context; synchronized on the class so only
     * one is ever built.
     */
    static synchronized PageAudioPrefetch get(Context context) {
        if (instance == null) instance = new PageAudioPrefetch(context.getApplicationContext());
        return instance;
    }
    /**
     * Forwards memory pressure only when an instance already exists, so a trim callback never
     * creates one.
     */
    static synchronized void trimIfStarted(int severity) {
        if (instance != null) instance.trimMemory(severity);
    }

    private PageAudioPrefetch(Context context) {
        this(context, null, true);
    }

    /**
     * Platform callbacks are registered only for the real transport, so an injected test transport
     * sees no network or battery events.
     */
    PageAudioPrefetch(Context context, Transport injectedTransport, boolean startTimers) {
        app = context.getApplicationContext();
        timerEnabled = startTimers;
        // A null argument selects NetworkTransport, which reads connectivity, the stream cache and
        // the extractors.
        transport = injectedTransport != null ? injectedTransport : new NetworkTransport();
        // Allows both pools to drop to zero threads when idle instead of keeping their core
        // threads.
        workers.allowCoreThreadTimeOut(true);
        probes.allowCoreThreadTimeOut(true);
        if (injectedTransport == null) {
            // The index is read on the timer thread, off the caller. Because the timer has one
            // thread, the startup refresh below runs after it.
            timer.execute(this::readIndex);
            try {
                // Each callback first invalidates the transport's cached capabilities and then
                // posts refresh, so that refresh reads the new network state instead of a value up
                // to 250 ms old. A RuntimeException from registration is swallowed and the
                // prefetcher runs without network callbacks.
                app.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(
                        new ConnectivityManager.NetworkCallback() {
                            @Override public void onCapabilitiesChanged(
                                    Network network, NetworkCapabilities capabilities) {
                                transport.networkChanged();
                                timer.execute(PageAudioPrefetch.this::refresh);
                            }
                            @Override public void onLost(Network network) {
                                transport.networkChanged();
                                timer.execute(PageAudioPrefetch.this::refresh);
                            }
                        });
            } catch (RuntimeException ignored) {}
        }
        if (injectedTransport == null) {
            IntentFilter resourceFilter = new IntentFilter();
            resourceFilter.addAction(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            resourceFilter.addAction(Intent.ACTION_BATTERY_LOW);
            resourceFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            // Power-save and battery changes can alter ResourcePolicy.conserve, so each one posts
            // a refresh that recomputes conserving.
            BroadcastReceiver resourceReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    timer.execute(PageAudioPrefetch.this::refresh);
                }
            };
            // The flagged overload exists from API 33 and keeps the receiver unexported; older
            // releases use the plain overload.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(resourceReceiver, resourceFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(resourceReceiver, resourceFilter);
            }
        }
        // First pass after construction; it is skipped when timers are disabled and its exceptions
        // are swallowed.
        if (startTimers) timer.execute(() -> {
            try { refresh(); persist(); } catch (Exception ignored) {}
        });
    }

    /**
     * True on metered or cellular networks as PreloadPolicy decides. It shrinks the page window to
     * 2 tracks and makes refresh cancel Work that started on an unlimited network.
     */
    private boolean limited() {
        return PreloadPolicy.limited(transport.metered(), transport.cellular());
    }

    synchronized void setForeground(boolean active) {
        foreground = active;
        refresh();
    }

    /**
     * Repeated calls with the same value return at once. Going inactive also clears loading, so
     * wanted stops accepting queue tracks until playback or a new load starts.
     */
    synchronized void setPlaybackActive(boolean active) {
        if (playbackActive == active) return;
        playbackActive = active;
        if (!active) loading = false;
        refresh();
    }

    /**
     * Keeps the first 2 valid tracks when limited, otherwise PAGE_TRACKS. Ids that repeat
     * overwrite earlier ones in place, so the window holds distinct ids.
     */
    synchronized void setPage(JSONArray tracks) {
        page.clear();
        add(page, tracks, 0, limited() ? 2 : PreloadPolicy.PAGE_TRACKS);
        refresh();
    }

    /**
     * Rebuilds ranks from currentIndex onward, with a negative index treated as 0. Example: ids
     * [a,b,a,c] with currentIndex 1 give b=0, a=1, c=2; the earlier a is skipped by the start
     * index, and a later duplicate would be skipped by the containsKey check.
     */
    synchronized void setQueue(JSONArray tracks, int currentIndex) {
        if (tracks == queueSource && tracks.length() == queueSourceLength
                && currentIndex == queueSourceIndex) return;
        queueSource = tracks;
        queueSourceLength = tracks.length();
        queueSourceIndex = currentIndex;
        queue.clear();
        queueRanks.clear();
        for (int i = Math.max(0, currentIndex); i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (MusicLibrary.valid(track) && !queue.containsKey(track.optString("id"))) {
                String id = track.optString("id");
                queueRanks.put(id, queue.size());
                queue.put(id, track);
            }
        }
        // Availability sets are trimmed to the new queue, and the version is bumped only when an
        // unavailable mark was actually dropped.
        inspected.retainAll(queue.keySet());
        localReady.retainAll(queue.keySet());
        if (unavailable.keySet().retainAll(queue.keySet())) availabilityVersion++;
        refresh();
    }

    /**
     * Cancels every scheduled Work and every foreground and preload flight. Each entry's
     * generation is bumped so results still arriving from those flights are not stored, data and
     * previous are cleared so the next resolution starts from nothing, and backoff is reset.
     */
    synchronized void networkPolicyChanged() {
        for (Work work : scheduled.values()) work.control.cancel();
        for (Entry entry : entries.values()) {
            Flight[] flights = {entry.foregroundFlight, entry.backgroundFlight};
            for (Flight flight : flights) if (flight != null) flight.control.cancel();
            entry.generation++;
            entry.data = null;
            entry.previous = null;
            entry.retryAt = 0;
        }
        localReady.clear();
        inspected.clear();
        unavailable.clear();
        availabilityVersion++;
        dirty = true;
        refresh();
    }

    /**
     * Clears marks, inspection state and backoff but keeps resolved data. It does not call refresh
     * itself; clearQueue calls refresh after it.
     */
    synchronized void resetQueueAvailability() {
        unavailable.clear();
        inspected.clear();
        localReady.clear();
        availabilityVersion++;
        for (Entry entry : entries.values()) {
            entry.terminalFailures = 0;
            entry.retryAt = 0;
        }
    }

    synchronized long availabilityVersion() { return availabilityVersion; }

    synchronized Map<String,String> unavailableSnapshot() {
        return new LinkedHashMap<>(unavailable);
    }

    synchronized String unavailableCode(String id) {
        return unavailable.get(id);
    }

    /**
     * Requires a valid peek plus the first min(16384, total) bytes in the cache. Example: a
     * declared size of 5000 needs 5000 bytes, while an unknown size (-1) is raised to 1 and needs
     * a single byte.
     */
    synchronized boolean readyForPlayback(String id) {
        JSONObject data = peekLocked(id);
        if (data == null) return false;
        try {
            long lengthHint = Math.min(16384L,
                    Math.max(1, total(data)));
            return transport.cached(data, lengthHint);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resets every piece of queue state, including the identity check in setQueue, so the next
     * setQueue always rebuilds.
     */
    synchronized void clearQueue() {
        queue.clear();
        queueRanks.clear();
        resetQueueAvailability();
        queueSource = null;
        queueSourceLength = -1;
        queueSourceIndex = -1;
        selected = "";
        loading = false;
        playbackActive = false;
        refresh();
    }

    /**
     * The selected track is playing, so it loses any unavailable mark and its terminal count.
     * Clearing loading lets refresh schedule page tracks and bulk fills again.
     */
    synchronized void audioStarted() {
        playbackActive = true;
        loading = false;
        if (unavailable.remove(selected) != null) availabilityVersion++;
        Entry entry = entries.get(selected);
        if (entry != null) entry.terminalFailures = 0;
        refresh();
    }

    /**
     * Walks the array once from offset, wrapping by modulo, and stops once max ids are held.
     * Example: length 5 with offset 3 visits 3, 4, 0, 1, 2. Null or invalid items are skipped.
     */
    private static void add(LinkedHashMap<String,JSONObject> map, JSONArray tracks,
                            int offset, int max) {
        if (tracks == null || tracks.length() == 0) return;
        for (int i = 0; i < tracks.length() && map.size() < max; i++) {
            JSONObject track = tracks.optJSONObject((offset + i) % tracks.length());
            if (MusicLibrary.valid(track)) map.put(track.optString("id"), track);
        }
    }

    /**
     * Cancels only the background Work for this track; playback resolution uses its own foreground
     * flight. Setting loading makes refresh skip page tracks and deep probes and cancel bulk fills
     * until audioStarted or playback stops.
     */
    synchronized void prioritize(JSONObject track) {
        selected = track.optString("id");
        loading = true;
        Work work = scheduled.get(selected);
        if (work != null) work.control.cancel();
        refresh();
    }

    /**
     * Unavailable and selected ids are never wanted. A queued id is wanted only while playing or
     * loading, and only up to rank WORKERS (1 when conserving). Example: rank 2 is wanted with
     * conserving off, but not with it on.
     */
    private synchronized boolean wanted(String id) {
        if (unavailable.containsKey(id) || id.equals(selected)) return false;
        int rank = queueRanks.getOrDefault(id, -1);
        if (rank >= 0) return (playbackActive || loading)
                && rank <= (conserving ? 1 : WORKERS);
        // Page tracks need the foreground, no conserving, and no selection that is sitting idle
        // (selected, not playing and not loading).
        if (!foreground || conserving || (!playbackActive && !selected.isEmpty()
                && !loading)) return false;
        // An id counts only if it lies within the first listed entries of the page, so setting a
        // smaller window after a limited change takes effect without rebuilding the page.
        int listed = limited() ? 2 : PreloadPolicy.PAGE_TRACKS, i = 0;
        for (String key : page.keySet()) {
            if (key.equals(id)) return i < listed;
            if (++i >= listed) break;
        }
        return false;
    }

    /**
     * Declared byte size of the first direct stream, or -1 when the array, the object or the field
     * is missing.
     */
    private long total(JSONObject data) {
        try {
            return data.getJSONArray("direct_streams").getJSONObject(0).optLong("bytes", -1L);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * True only when the whole declared size is cached; an unknown size never counts as complete.
     */
    private boolean completeData(JSONObject data) {
        try {
            long bytes = total(data);
            return bytes > 0 && transport.cached(data, bytes);
        } catch (Exception ignored) {
            return false;
        }
    }

    private synchronized JSONObject peekLocked(String id) {
        return peekLocked(id, MediaPreferences.streaming(app));
    }

    /**
     * Checks run in order: quality accepted, route allowed by the policy mode, and complete cached
     * audio returned without further checks. Otherwise it also needs the effective mode, an
     * available device proxy, a device proxy_transport on the proxy route, an expire parameter at
     * least 60 s ahead, and a resolution under 10 minutes old. Example: expire in epoch seconds is
     * multiplied by 1000, so one expiring 30 s from now fails. Any parse error gives null.
     */
    private synchronized JSONObject peekLocked(String id, String quality) {
        Entry entry = entries.get(id);
        if (entry == null || entry.data == null
                || !MediaPreferences.accepts(quality, entry.data)) return null;
        try {
            String requiredRoute = entry.data.optString("route", "device");
            if (!StreamingNetworkPolicy.accepts(StreamingNetworkPolicy.mode(app), requiredRoute)) return null;
            if (completeData(entry.data)) return entry.data;
            if (!StreamingNetworkPolicy.accepts(
                    StreamingRouteMemory.effectiveMode(app), requiredRoute)) return null;
            if (!DeviceProxy.available(entry.data.getJSONArray("direct_streams").getJSONObject(0))) {
                return null;
            }
            if ("proxy".equals(entry.data.optString("route"))
                    && !"device".equals(entry.data.optString("proxy_transport"))) return null;
            String expire = Uri.parse(entry.data.getJSONArray("direct_streams")
                    .getJSONObject(0).getString("url")).getQueryParameter("expire");
            if (expire != null && Long.parseLong(expire) * 1000L
                    < System.currentTimeMillis() + 60000L) return null;
            return System.currentTimeMillis() - entry.resolvedAt < 600000 ? entry.data : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized JSONObject peek(String id) {
        return peekLocked(id);
    }

    /**
     * Returns a copy only when the playback prefix is cached, capped at the declared size when
     * that is known. The copy keeps callers from mutating the stored entry.
     */
    synchronized JSONObject preparedSelection(String id) {
        JSONObject data = peekLocked(id);
        if (data == null) return null;
        try {
            long total = total(data);
            long needed = StreamAudioCache.playbackPrefixBytes(data);
            return transport.cached(data, total > 0 ? Math.min(total, needed) : needed)
                    ? new JSONObject(data.toString()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized boolean complete(String id) {
        JSONObject data = peekLocked(id);
        return data != null && completeData(data);
    }

    /**
     * Cancels any background Work and bumps generation so a resolution still in progress will not
     * store its result. The last data moves to previous as a hint, fresh forces the next
     * resolution to be fresh, and backoff is cleared. It does not trigger refresh.
     */
    synchronized void invalidateForRecovery(String id) {
        Work work = scheduled.get(id);
        if (work != null) work.control.cancel();
        Entry entry = entries.computeIfAbsent(id, ignored -> new Entry());
        entry.generation++;
        entry.previous = entry.data != null ? entry.data : entry.previous;
        entry.data = null;
        entry.fresh = true;
        entry.retryAt = 0;
        dirty = true;
    }

    /**
     * Stores data obtained outside this class as the current resolution, clears all failure state,
     * and trims the map with the new entry counted.
     */
    synchronized void recovered(String id, JSONObject data) {
        Entry entry = entries.computeIfAbsent(id, ignored -> new Entry());
        entry.generation++;
        entry.data = data;
        entry.previous = data;
        entry.resolvedAt = System.currentTimeMillis();
        entry.retryAt = 0;
        entry.fresh = false;
        entry.failures = 0;
        entry.terminalFailures = 0;
        if (unavailable.remove(id) != null) availabilityVersion++;
        dirty = true;
        trimEntries(false);
    }

    JSONObject resolvePlayback(JSONObject track, boolean fresh) throws Exception {
        return resolvePlayback(track, fresh, new Control());
    }

    /**
     * Resolves, then prepares the playback prefix, recording both stages under the attempt id. A
     * prefix failure that was not a cancel invalidates the entry so the next attempt resolves
     * fresh. The outer catch also records prepare_failed, so a prefix failure is logged in both
     * stages, and cancellations are reported as InterruptedIOException.
     */
    JSONObject resolvePlayback(JSONObject track, boolean fresh, Control control)
            throws Exception {
        // preferProxy forces mode ON regardless of the remembered route.
        control.streamingMode = control.preferProxy
                ? StreamingNetworkPolicy.ON : StreamingRouteMemory.effectiveMode(app);
        long resolveStarted = SystemClock.elapsedRealtime();
        try (Telemetry.Scope ignored = Telemetry.scope(control.attemptId)) {
            JSONObject resolved = resolveInternal(track, fresh, Purpose.PLAYBACK, control);
            // A cancel that arrives during resolution stops here, before any prefix bytes are
            // fetched.
            control.check();
            Telemetry.stage(app, control.attemptId, "resolve", resolveStarted, resolved, null);
            long prefixStarted = SystemClock.elapsedRealtime();
            try {
                transport.preparePlayback(resolved, control);
                control.check();
                Telemetry.stage(app, control.attemptId, "prefix", prefixStarted, resolved, null);
                return resolved;
            } catch (Exception e) {
                Telemetry.stage(app, control.attemptId, "prefix", prefixStarted, resolved,
                        control.cancelled ? new InterruptedIOException("Preparation cancelled") : e);
                if (!control.cancelled) invalidateForRecovery(track.optString("id"));
                throw e;
            }
        } catch (Exception e) {
            Telemetry.stage(app, control.attemptId, "prepare_failed", resolveStarted, null,
                    control.cancelled ? new InterruptedIOException("Preparation cancelled") : e);
            throw e;
        }
    }

    JSONObject resolveFreshPlayback(JSONObject track, Control control) throws Exception {
        return resolvePlayback(track, true, control);
    }

    JSONObject resolve(JSONObject track) throws Exception {
        return resolve(track, new Control());
    }

    /**
     * Download resolution gets its own Purpose, so it never joins a playback or preload flight and
     * uses the download quality.
     */
    JSONObject resolve(JSONObject track, Control control) throws Exception {
        control.streamingMode = control.preferProxy
                ? StreamingNetworkPolicy.ON : StreamingRouteMemory.effectiveMode(app);
        return resolveInternal(track, false, Purpose.DOWNLOAD, control);
    }

    /**
     * A valid cached entry is returned as a copy unless fresh is requested. Otherwise the caller
     * joins the running flight for this purpose, or becomes its owner. The owner resolves outside
     * the lock and stores the result only if the entry and generation are unchanged, so a result
     * superseded by invalidation, a network change, a failure or a newer owner still reaches its
     * caller but is not cached.
     */
    private JSONObject resolveInternal(JSONObject track, boolean fresh, Purpose purpose,
            Control control) throws Exception {
        boolean playback = purpose == Purpose.PLAYBACK;
        // The quality is chosen once per Control, so later calls with the same Control resolve at
        // the same quality.
        if (control.network.audioQuality.isEmpty()) {
            control.network.audioQuality = purpose == Purpose.DOWNLOAD
                    ? MediaPreferences.download(app) : MediaPreferences.streaming(app);
        }
        String id = track.optString("id");
        Entry entry;
        Flight flight;
        boolean owner = false;
        int generation;
        JSONObject previous;
        boolean freshResolution;
        synchronized (this) {
            JSONObject ready = peekLocked(id, control.network.audioQuality);
            if (ready != null && !fresh) return new JSONObject(ready.toString());
            entry = entries.computeIfAbsent(id, ignored -> new Entry());
            Flight existing = playback ? entry.foregroundFlight
                    : purpose == Purpose.DOWNLOAD ? entry.downloadFlight : entry.backgroundFlight;
            // A new owner is needed for fresh or independent requests, or when there is no flight,
            // or when the existing one was cancelled, failed, or asked for a different quality.
            if (fresh || control.independentResolution || existing == null || existing.control.cancelled
                    || existing.result.isCompletedExceptionally()
                    || !control.network.audioQuality.equals(existing.control.network.audioQuality)) {
                owner = true;
                existing = new Flight(control);
                if (playback) entry.foregroundFlight = existing;
                else if (purpose == Purpose.DOWNLOAD) entry.downloadFlight = existing;
                else entry.backgroundFlight = existing;
                // The bump makes any earlier owner of this entry skip its store step.
                entry.generation++;
            }
            flight = existing;
            generation = entry.generation;
            // The last known resolution is passed to the transport as a re-resolution hint, even
            // after data was cleared.
            previous = entry.data != null ? entry.data : entry.previous;
            freshResolution = fresh || entry.fresh;
        }
        if (!owner) {
            // A waiter polls every 100 ms so its own cancellation is noticed, gives up after 12 s
            // with SocketTimeoutException, and rethrows the owner's exception when that is an
            // Exception.
            long waitDeadline = SystemClock.elapsedRealtime() + 12_000;
            for (;;) {
                control.check();
                try {
                    return new JSONObject(flight.result.get(100, TimeUnit.MILLISECONDS).toString());
                } catch (TimeoutException e) {
                    if (SystemClock.elapsedRealtime() >= waitDeadline) {
                        throw new SocketTimeoutException("Shared preparation timed out");
                    }
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) throw (Exception) cause;
                    throw e;
                }
            }
        }
        try {
            JSONObject data = transport.resolve(track, previous, freshResolution,
                    playback, control);
            // Records the quality this data was resolved for, which peekLocked later checks
            // through MediaPreferences.accepts.
            data.put("audio_quality", control.network.audioQuality);
            if (control.cancelled) throw new InterruptedIOException("Preparation cancelled");
            // An error payload becomes an AudioLookupException so failed can classify it as
            // terminal or not.
            if (data.has("error")) throw new AudioLookupException(data);
            synchronized (this) {
                if (entries.get(id) == entry && entry.generation == generation) {
                    entry.data = data;
                    entry.previous = data;
                    entry.resolvedAt = System.currentTimeMillis();
                    entry.fresh = false;
                    dirty = true;
                    trimEntries(false);
                }
            }
            // Completing the future releases any waiters; the catch completes it exceptionally so
            // they fail with the same cause.
            flight.result.complete(data);
            return new JSONObject(data.toString());
        } catch (Exception e) {
            flight.result.completeExceptionally(e);
            throw e;
        } finally {
            // Each slot is cleared only if it still holds this flight, so a newer owner's flight
            // is left in place.
            synchronized (this) {
                if (playback && entry.foregroundFlight == flight) entry.foregroundFlight = null;
                if (purpose == Purpose.DOWNLOAD && entry.downloadFlight == flight) {
                    entry.downloadFlight = null;
                }
                if (purpose == Purpose.PRELOAD && entry.backgroundFlight == flight) {
                    entry.backgroundFlight = null;
                }
            }
        }
    }

    /**
     * A full request returns the whole declared size when it is known and at most 64 MiB;
     * otherwise PreloadPolicy computes a prefix from size, duration (data first, then track,
     * default 0) and limited. Example: a full request for an 80 MiB track falls back to the
     * prefix.
     */
    private long target(JSONObject data, JSONObject track, boolean full) {
        long total = total(data);
        if (full && total > 0 && total <= MAX_ITEM_BYTES) return total;
        double duration = data.optDouble("duration", track.optDouble("duration", 0));
        return PreloadPolicy.prefixBytes(total, duration, limited());
    }

    /**
     * Keeps the best hint in previous, forces a fresh resolution, and sets wall-clock backoff from
     * the transport's retry delay.
     */
    private synchronized void failed(String id, JSONObject previous, Exception exception) {
        Entry entry = entries.computeIfAbsent(id, ignored -> new Entry());
        entry.previous = previous != null ? previous
                : entry.data != null ? entry.data : entry.previous;
        entry.data = null;
        entry.fresh = true;
        entry.failures = Math.min(Integer.MAX_VALUE, entry.failures + 1);
        entry.retryAt = System.currentTimeMillis() + transport.retryDelay(entry.failures);
        entry.generation++;
        String terminal = QueueAvailabilityPolicy.terminalCode(exception);
        // Counts only consecutive terminal failures. Example: terminal then terminal marks a
        // queued id unavailable, while terminal, non-terminal, terminal leaves the count at 1.
        entry.terminalFailures = terminal.isEmpty() ? 0 : entry.terminalFailures + 1;
        if (queue.containsKey(id) && entry.terminalFailures >= 2) {
            unavailable.put(id, terminal);
            availabilityVersion++;
        }
        dirty = true;
        failures++;
    }

    /**
     * Cancels jobs that no longer fit, then, if online, not memory-paused and above the free-space
     * reserve, submits new Work in queue-then-page order within the pool limits. Maintenance is
     * rescheduled in the finally, even after an early return.
     */
    synchronized void refresh() {
        try {
            conserving = transport.conserve();
            long now = SystemClock.elapsedRealtime();
            // Reports at most once a minute, and only while something is listed.
            if (now - lastReport > 60_000 && (!page.isEmpty() || !queue.isEmpty())) {
                lastReport = now;
                try { Telemetry.event(app, "prefetch", status().put("errors", failures)); failures = 0; }
                catch (Exception ignored) {}
            }
            boolean limited = limited();
            // Iterates over a copy because scheduled changes inside the loop. Work started on an
            // unlimited network is dropped once the network becomes limited, full fills are
            // dropped while conserving, and bulk fills are dropped while loading. Only Work still
            // waiting in a pool queue is removed from scheduled; running Work removes itself when
            // it finishes.
            for (Work work : new ArrayList<>(scheduled.values())) {
                boolean keep = wanted(work.id)
                        && (!limited || work.limitedAtStart) && (!work.full || !conserving)
                        && (!loading || !work.bulk);
                if (!keep) {
                    work.control.cancel();
                    if (workers.remove(work) || probes.remove(work)) scheduled.remove(work.id);
                }
            }
            if (now < memoryPauseUntil || !transport.online()) {
                return;
            }
            // Keeps StreamAudioCache.RESERVE_BYTES of the cache volume free before starting any
            // new Work.
            if (transport.freeBytes() < StreamAudioCache.RESERVE_BYTES) {
                return;
            }
            // Only the first QUEUE_TRACKS queue entries are considered, then page tracks if in the
            // foreground; putIfAbsent keeps the queue copy of an id on both lists.
            LinkedHashMap<String,JSONObject> ordered = new LinkedHashMap<>();
            int checkedQueue = 0;
            for (Map.Entry<String,JSONObject> item : queue.entrySet()) {
                if (checkedQueue++ >= PreloadPolicy.QUEUE_TRACKS) break;
                ordered.put(item.getKey(), item.getValue());
            }
            if (foreground) for (Map.Entry<String,JSONObject> item : page.entrySet())
                ordered.putIfAbsent(item.getKey(), item.getValue());
            int active = 0, deepActive = 0;
            // Counts scheduled Work by kind, waiting or running, so the limits cover jobs that
            // have not started yet.
            for (Work work : scheduled.values()) if (work.probeOnly) deepActive++; else active++;
            for (JSONObject track : ordered.values()) {
                if (active >= WORKERS && deepActive >= 1) break;
                String id = track.optString("id");
                int rank = queueRanks.getOrDefault(id, -1);
                // Page-only tracks have rank -1, so they are never deep. Deep probes wait while
                // loading, while another probe is pending, before nextProbeAt, or once the id has
                // been inspected.
                boolean deepQueue = rank >= PreloadPolicy.QUEUE_TRACKS;
                if (!wanted(id) || loading && rank < 0 || localReady.contains(id)
                        || scheduled.containsKey(id) || deepQueue && (loading || deepActive >= 1
                        || now < nextProbeAt || inspected.contains(id))
                        || !deepQueue && active >= WORKERS) continue;
                Entry backoff = entries.get(id);
                // retryAt is wall-clock time, so it is compared with currentTimeMillis rather than
                // elapsedRealtime.
                if (backoff != null && System.currentTimeMillis() < backoff.retryAt) continue;
                boolean full = !conserving
                        && PreloadPolicy.fullTrack(limited, loading, rank);
                JSONObject cached = peekLocked(id);
                boolean playable = false;
                if (cached != null) {
                    try {
                        // A deep probe only needs the first min(16384, total) bytes; other tracks
                        // need their full or prefix target. If those bytes are already cached,
                        // nothing is scheduled and a deep id is marked inspected.
                        long needed = deepQueue ? Math.min(16384L, Math.max(1, total(cached)))
                                : target(cached, track, full);
                        playable = transport.cached(cached, needed);
                    } catch (Exception ignored) {
                        playable = false;
                    }
                }
                if (playable) {
                    if (deepQueue) inspected.add(id);
                    continue;
                }
                // Above 90% of the cache limit a full fill is downgraded to a prefix. Example:
                // with a 1000 MB limit and 950 MB used, only the prefix is fetched.
                if (full && transport.cacheBytes()
                        > transport.cacheLimit() * 9 / 10) full = false;
                // The increasing sequence gives first-in, first-out order in the priority queues.
                Work work = new Work(track, full, deepQueue, sequence++);
                scheduled.put(id, work);
                (deepQueue ? probes : workers).execute(work);
                if (deepQueue) deepActive++; else active++;
            }
            trimEntries(false);
        } finally {
            scheduleMaintenance();
        }
    }

    /**
     * The delay is the time until 5 s after the last persist (at least 50 ms) when dirty; when
     * something is wanted it is also capped by the end of a memory pause and, if online, by the
     * earliest backoff of an unscheduled wanted entry. Example: dirty with the last persist 1200
     * ms ago gives 3800 ms. With no reason to run, the pending task is cancelled.
     */
    private synchronized void scheduleMaintenance() {
        if (!timerEnabled || timer.isShutdown()) return;
        long now = SystemClock.elapsedRealtime();
        long delay = dirty
                ? Math.max(50, 5000L - (now - lastPersist))
                : Long.MAX_VALUE;
        boolean interested = false;
        for (String id : queue.keySet()) if (wanted(id)) { interested = true; break; }
        if (!interested) for (String id : page.keySet()) if (wanted(id)) {
            interested = true;
            break;
        }
        if (interested && memoryPauseUntil > now) delay = Math.min(delay, memoryPauseUntil - now);
        if (interested && transport.online()) {
            for (Map.Entry<String,Entry> item : entries.entrySet()) {
                if (wanted(item.getKey()) && !scheduled.containsKey(item.getKey())
                        && item.getValue().retryAt > System.currentTimeMillis()) {
                    delay = Math.min(delay, Math.max(50,
                            item.getValue().retryAt - System.currentTimeMillis()));
                }
            }
        }
        if (delay == Long.MAX_VALUE) {
            if (maintenanceTask != null) maintenanceTask.cancel(false);
            maintenanceTask = null;
            maintenanceAt = Long.MAX_VALUE;
            return;
        }
        long target = now + delay;
        // An existing task that fires no later than the new target is kept, so repeated refresh
        // calls do not keep pushing it back.
        if (maintenanceTask != null && !maintenanceTask.isDone() && maintenanceAt <= target) return;
        if (maintenanceTask != null) maintenanceTask.cancel(false);
        maintenanceAt = target;
        // The task clears its own handle first, so the scheduleMaintenance in its finally can arm
        // the next run.
        maintenanceTask = timer.schedule(() -> {
            synchronized (this) {
                maintenanceTask = null;
                maintenanceAt = Long.MAX_VALUE;
            }
            try { refresh(); persist(); }
            catch (Exception ignored) {} finally {
                synchronized (this) { scheduleMaintenance(); }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    synchronized boolean maintenanceScheduled() {
        return maintenanceTask != null && !maintenanceTask.isDone();
    }

    /**
     * Starts a pause of 60 s for a severity of 15 or more and 30 s otherwise, cancels every job,
     * and shrinks the map to 8 entries. It does not reschedule maintenance, so the pause ends at
     * the next refresh.
     */
    synchronized void trimMemory(int severity) {
        memoryPauseUntil = SystemClock.elapsedRealtime()
                + (severity >= 15 ? 60_000 : 30_000);
        for (Work work : scheduled.values()) work.control.cancel();
        trimEntries(true);
        dirty = true;
    }

    /**
     * Never evicts the selected id, the first QUEUE_TRACKS queue ids, or entries with a flight in
     * progress. Others are removed, stalest first, while the map is over the maximum, or when they
     * are unwanted and resolved more than 10 minutes ago. Callers already hold the lock that
     * wanted takes.
     */
    private void trimEntries(boolean aggressive) {
        int maximum = aggressive ? 8 : PreloadPolicy.MAX_ENTRIES;
        Iterator<Map.Entry<String,Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,Entry> item = iterator.next();
            Entry entry = item.getValue();
            if (item.getKey().equals(selected) || queueRanks.getOrDefault(item.getKey(),
                    Integer.MAX_VALUE) < PreloadPolicy.QUEUE_TRACKS) continue;
            if (entry.foregroundFlight != null || entry.downloadFlight != null
                    || entry.backgroundFlight != null) continue;
            if (entries.size() > maximum || !wanted(item.getKey())
                    && System.currentTimeMillis() - entry.resolvedAt > 600_000) iterator.remove();
        }
    }

    /**
     * Counts page tracks with valid data and with complete audio. An exception part way leaves a
     * partly filled object instead of failing.
     */
    synchronized JSONObject status() {
        JSONObject value = new JSONObject();
        try {
            int pageReady = 0, pageComplete = 0;
            for (String id : page.keySet()) {
                JSONObject data = peekLocked(id);
                if (data != null) { pageReady++; if (completeData(data)) pageComplete++; }
            }
            value.put("listed", Math.min(page.size(), limited() ? 2 : PreloadPolicy.PAGE_TRACKS))
                    .put("prepared", pageReady).put("complete", pageComplete)
                    .put("jobs", scheduled.size())
                    .put("workers", workers.getActiveCount() + probes.getActiveCount())
                    .put("queueListed", queue.size()).put("queueInspected", inspected.size())
                    .put("queueUnavailable", unavailable.size())
                    .put("bytes", transport.cacheBytes());
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Cancels jobs and stops all three executors immediately; the instance cannot schedule
     * anything afterwards.
     */
    synchronized void closeForTest() {
        for (Work work : scheduled.values()) work.control.cancel();
        timer.shutdownNow();
        workers.shutdownNow();
        probes.shutdownNow();
    }

    /**
     * Skips files over 2 MiB. A missing file has length 0 and then throws on read, which the catch
     * swallows. Entries already in memory are kept, entries with a different matcher_version are
     * skipped, and loading stops at MAX_ENTRIES.
     */
    private void readIndex() {
        File file = new File(app.getCacheDir(), "page-audio-index.json");
        if (file.length() > 2 * 1024 * 1024) return;
        try {
            JSONObject index = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            synchronized (this) {
                for (Iterator<String> keys = index.keys(); keys.hasNext()
                        && entries.size() < PreloadPolicy.MAX_ENTRIES;) {
                    String id = keys.next();
                    if (entries.containsKey(id)) continue;
                    JSONObject saved = index.getJSONObject(id);
                    Entry entry = new Entry();
                    entry.data = saved.getJSONObject("data");
                    if (entry.data.optInt("matcher_version") != 3) continue;
                    entry.previous = entry.data;
                    // The saved wall-clock time is restored, so peekLocked's 10-minute age check
                    // still applies to entries read back from disk.
                    entry.resolvedAt = saved.getLong("at");
                    entries.put(id, entry);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes at most once every 5 s and only when dirty. The snapshot is built under the lock, but
     * the disk write happens outside it.
     */
    private void persist() {
        byte[] bytes;
        synchronized (this) {
            if (!dirty || SystemClock.elapsedRealtime() - lastPersist < 5000L) return;
            lastPersist = SystemClock.elapsedRealtime();
            try {
                JSONObject index = new JSONObject();
                for (Map.Entry<String,Entry> item : entries.entrySet()) {
                    Entry entry = item.getValue();
                    // Only entries resolved less than 10 minutes ago are saved; older ones would
                    // fail peekLocked's age check anyway.
                    if (entry.data != null && System.currentTimeMillis() - entry.resolvedAt < 600_000) {
                        index.put(item.getKey(), new JSONObject()
                                .put("data", entry.data).put("at", entry.resolvedAt));
                    }
                }
                bytes = index.toString().getBytes(StandardCharsets.UTF_8);
                dirty = false;
            } catch (Exception e) { return; }
        }
        File file = new File(app.getCacheDir(), "page-audio-index.json");
        File temporary = new File(app.getCacheDir(), "page-audio-index.tmp");
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(bytes);
            }
            // Writing to a temporary file and renaming keeps readIndex from seeing a partly
            // written index. On failure the temporary file is deleted and dirty is set again so a
            // later pass retries.
            if (!temporary.renameTo(file)) throw new IOException("Index rename failed");
        }
        catch (Exception e) {
            temporary.delete();
            synchronized (this) { dirty = true; }
        }
    }

    /**
     * Seam for network state, cache queries, resolution and cache filling; NetworkTransport is
     * used when none is injected. The default inspect just prepares the playback prefix.
     */
    interface Transport {
        boolean metered();
        default boolean cellular() { return false; }
        boolean online();
        long freeBytes();
        long cacheBytes();
        default long cacheLimit() { return StreamAudioCache.MAX_BYTES; }
        default boolean conserve() { return false; }
        JSONObject resolve(JSONObject track, JSONObject previous, boolean fresh,
                           boolean foreground, Control control) throws Exception;
        default void preparePlayback(JSONObject data, Control control) throws Exception {}
        default void inspect(JSONObject data, Control control) throws Exception {
            preparePlayback(data, control);
        }
        void fill(JSONObject data, long target, Control control,
                  LongConsumer progress) throws Exception;
        boolean cached(JSONObject data, long target) throws Exception;
        default long retryDelay(int failures) { return PreloadPolicy.retryDelay(failures); }
        default void networkChanged() {}
        default long probeDelayMillis() { return 1000; }
    }

    private final class NetworkTransport implements Transport {
        private NetworkCapabilities networkCapabilities;
        private long networkReadAt = -1000;

        @Override public synchronized void networkChanged() {
            networkReadAt = -1000;
        }

        /**
         * Capabilities are reread at most every 250 ms. A read time of -1000 (initially and after
         * networkChanged) forces the next call to query ConnectivityManager.
         */
        private synchronized NetworkCapabilities capabilities() {
            long now = SystemClock.elapsedRealtime();
            if (now - networkReadAt >= 250) {
                ConnectivityManager manager =
                        app.getSystemService(ConnectivityManager.class);
                networkCapabilities = manager.getNetworkCapabilities(
                        manager.getActiveNetwork());
                networkReadAt = now;
            }
            return networkCapabilities;
        }

        @Override
        public JSONObject resolve(JSONObject track, JSONObject previous, boolean fresh,
                                  boolean foreground, Control control) throws Exception {
            // Background preload threads that arrive without a mode load it here from the route
            // memory, the same way the public resolve methods do.
            if (control.streamingMode < 0 && Telemetry.background.get()) {
                control.streamingMode = control.preferProxy
                        ? StreamingNetworkPolicy.ON : StreamingRouteMemory.effectiveMode(app);
            }
            // The local extractor is used when a mode is set and either the request is not fresh
            // and the mode is not ON, or the mode is OFF.
            if (control.streamingMode >= 0
                    && (!fresh && control.streamingMode != StreamingNetworkPolicy.ON
                    || control.streamingMode == StreamingNetworkPolicy.OFF)) {
                JSONObject request = new JSONObject(track.toString());
                // A random tag makes each fresh request's text unique.
                if (fresh) request.put("_fresh_request", UUID.randomUUID().toString());
                String videoId = previous != null ? previous.optString("id") : "";
                // A fresh request with a previous id of the accepted form re-extracts that id's
                // audio directly; otherwise it resolves from the track object.
                JSONObject data = fresh && videoId.matches("[A-Za-z0-9_-]{11}")
                        ? LocalExtractor.extractStreaming(app, "audio", videoId, false, control)
                        : LocalExtractor.extractStreaming(app, "resolve_track",
                                request.toString(), false, control);
                // When that fresh lookup fails with a terminal code, resolution is retried with
                // the previous id added to exclude; the id is added only while the list holds
                // fewer than 12 entries.
                if (data.has("error") && fresh && !QueueAvailabilityPolicy.terminalCode(
                        new AudioLookupException(data)).isEmpty() && !videoId.isEmpty()) {
                    JSONArray exclude = request.optJSONArray("exclude");
                    if (exclude == null) exclude = new JSONArray();
                    if (exclude.length() < 12) exclude.put(videoId);
                    request.put("exclude", exclude);
                    data = LocalExtractor.extractStreaming(app, "resolve_track",
                            request.toString(), false, control);
                }
                if (!data.has("error")) {
                    // Keeps the metadata object the extractor returned, or falls back to the track
                    // itself.
                    data.put("spotify_metadata", data.optJSONObject("spotify_metadata") != null
                            ? data.getJSONObject("spotify_metadata") : track);
                    if (fresh) data.put("stream_generation", UUID.randomUUID().toString());
                }
                return data;
            }
            // The proxy path handles fresh requests and mode ON; anything else falls through to
            // plain extraction.
            if (fresh || control.streamingMode >= 0) {
                ProxyFallback fallback = new ProxyFallback(app, control.network);
                String id = previous != null ? previous.optString("id") : "";
                JSONObject data = id.matches("[A-Za-z0-9_-]{11}")
                        ? fallback.refreshAudio(id, control.network) : fallback.freshTrack(track, control.network);
                // For a refreshed id, a non-terminal error is thrown at once, while a terminal one
                // retries a fresh track lookup that excludes the id. Metadata is then carried over
                // from previous and matcher_version is set.
                if (id.matches("[A-Za-z0-9_-]{11}")) {
                    if (data.has("error")) {
                        if (QueueAvailabilityPolicy.terminalCode(
                                new AudioLookupException(data)).isEmpty()) {
                            throw new AudioLookupException(data);
                        }
                        JSONObject request = new JSONObject(track.toString());
                        JSONArray exclude = request.optJSONArray("exclude");
                        if (exclude == null) exclude = new JSONArray();
                        if (exclude.length() < 12) exclude.put(id);
                        request.put("exclude", exclude);
                        data = fallback.freshTrack(request, control.network);
                    }
                    data.put("spotify_metadata", previous.optJSONObject("spotify_metadata") != null
                            ? previous.getJSONObject("spotify_metadata") : track)
                            .put("matcher_version", 3);
                }
                // A proxy session equal to the previous one is rejected as an IOException, so
                // failed backs the entry off.
                if (previous != null && !previous.optString("proxy_session").isEmpty()
                        && previous.optString("proxy_session")
                        .equals(data.optString("proxy_session"))) {
                    throw new IOException("Proxy session was reused");
                }
                if (!data.has("error")) {
                    if (fresh) data.put("stream_generation", UUID.randomUUID().toString());
                    // Seeds the playback prefix right after a successful resolution.
                    StreamAudioCache.seedPlaybackPrefix(app, data, StreamAudioCache.key(data),
                            control);
                }
                return data;
            }
            JSONObject data = LocalExtractor.extract(app, "resolve_track",
                    track.toString(), false, control.network);
            if (!data.has("error")) StreamAudioCache.seedPlaybackPrefix(
                    app, data, StreamAudioCache.key(data), control);
            return data;
        }
        @Override
        public void fill(JSONObject data, long target, Control control,
                         LongConsumer progress) throws Exception {
            String key = StreamAudioCache.key(data);
            JSONObject stream = data.getJSONArray("direct_streams").getJSONObject(0);
            StreamAudioCache.touch(app, key);
            CacheWriter writer = new CacheWriter(
                    StreamAudioCache.factory(app, data, "preload", "").createDataSourceForDownloading(),
                    new DataSpec.Builder().setUri(stream.getString("url")).setKey(key)
                            .setLength(target).build(), null,
                    (used, bytes, delta) -> progress.accept(delta));
            control.writer = writer;
            try {
                if (control.cancelled) writer.cancel();
                writer.cache();
            } finally {
                control.writer = null;
            }
        }
        @Override
        public void preparePlayback(JSONObject data, Control control) throws Exception {
            StreamAudioCache.preparePlayback(app, data, control);
        }
        @Override
        public void inspect(JSONObject data, Control control) throws Exception {
            StreamAudioCache.preparePrefix(app, data, control, "preload");
        }
        @Override
        public boolean cached(JSONObject data, long target) throws Exception {
            return StreamAudioCache.cachedIfReady(StreamAudioCache.key(data), target);
        }
        @Override public long cacheBytes() { return StreamAudioCache.cachedBytes(); }
        @Override public long cacheLimit() { return StreamAudioCache.limitBytes(app); }
        @Override public long freeBytes() { return app.getCacheDir().getUsableSpace(); }
        @Override
        public boolean online() {
            NetworkCapabilities value = capabilities();
            // Requires a validated network, so a connection without verified access counts as
            // offline.
            return value != null && value.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        @Override public boolean conserve() { return ResourcePolicy.conserve(app); }
        @Override
        public boolean metered() {
            NetworkCapabilities value = capabilities();
            // Unknown capabilities count as metered, so limited applies until the network state is
            // known.
            return value == null || !value.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        @Override
        public boolean cellular() {
            NetworkCapabilities value = capabilities();
            return value != null && value.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
    }

    /**
     * data is the current usable resolution and previous the last known one, kept as a hint.
     * resolvedAt and retryAt are wall-clock milliseconds, and generation versions the entry so
     * stale results are not stored.
     */
    private static final class Entry {
        JSONObject data;
        JSONObject previous;
        long resolvedAt;
        long retryAt;
        int failures;
        int terminalFailures;
        int generation;
        /** Playback resolution never waits behind a preload or download flight. */
        Flight foregroundFlight;
        /** Download resolution has its own flight, apart from playback. */
        Flight downloadFlight;
        /**
         * Preload flight, shared by background Work for this track.
         */
        Flight backgroundFlight;
        /**
         * Set after failure or invalidation so the next resolution passes fresh to the transport.
         */
        boolean fresh;
    }

    /**
     * Pairs the owner's Control with a future that waiters block on; the owner alone completes it.
     */
    private static final class Flight {
        final Control control;
        final CompletableFuture<JSONObject> result = new CompletableFuture<>();
        Flight(Control control) { this.control = control; }
    }

    /**
     * Cancellation token for one attempt, passed through resolution and filling. A streamingMode
     * of -1 means no mode has been chosen yet.
     */
    static final class Control {
        volatile CacheWriter writer;
        volatile boolean cancelled;
        boolean preferProxy;
        boolean independentResolution;
        String attemptId = "";
        final ProxyFallback.Cancellation network = new ProxyFallback.Cancellation();
        int streamingMode = -1;

        Control forAttempt(String value) {
            attemptId = value;
            network.attemptId = value;
            return this;
        }

        void check() throws InterruptedIOException {
            if (cancelled) throw new InterruptedIOException("Preparation cancelled");
            network.check();
        }

        /**
         * Sets the flag first so later check calls throw, then stops network calls and any active
         * cache writer.
         */
        void cancel() {
            cancelled = true;
            network.cancel();
            CacheWriter activeWriter = writer;
            if (activeWriter != null) activeWriter.cancel();
        }
    }

    /**
     * One preload job: it resolves the track, then either probes it or fills a prefix and
     * optionally the full file, and finally posts another refresh.
     */
    private final class Work implements Runnable, Comparable<Work> {
        final JSONObject track;
        final String id;
        final boolean full;
        final boolean probeOnly;
        final long order;
        final boolean limitedAtStart;
        final Control control = new Control();
        /**
         * Volatile because refresh reads it on another thread when deciding to cancel bulk fills
         * during loading.
         */
        volatile boolean bulk;
        Work(JSONObject track, boolean full, boolean probeOnly, long order) {
            this.track = track;
            this.probeOnly = probeOnly;
            id = track.optString("id");
            this.full = full;
            // Captured when refresh creates the Work, so a later move to a limited network can be
            // detected.
            limitedAtStart = limited();
            this.order = order;
        }
        @Override public int compareTo(Work other) { return Long.compare(order, other.order); }
        @Override public void run() {
            String network = StreamingRouteMemory.network(app);
            long started = SystemClock.elapsedRealtime();
            // Gives resolution a 12-second deadline from the start of the job.
            control.network.deadlineAt = started + 12_000;
            control.network.fastMedia = true;
            JSONObject data = null;
            long[] bytesWritten = {0};
            // Thread-local telemetry tags are removed in the finally because pool threads are
            // reused.
            Telemetry.background.set(true);
            Telemetry.source.set("preload");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // The Work may have been cancelled, or become unwanted, while it waited in the
                // queue.
                if (control.cancelled || !wanted(id)) return;
                // A finished download already makes this track playable.
                if (MusicLibrary.playableDownload(app, id) != null) {
                    // Marks the id as both local and inspected, so refresh never schedules network
                    // work for it again.
                    synchronized (PageAudioPrefetch.this) {
                        localReady.add(id);
                        inspected.add(id);
                    }
                    return;
                }
                data = resolveInternal(track, false, Purpose.PRELOAD, control);
                if (control.cancelled || !wanted(id)) return;
                boolean promote;
                synchronized (PageAudioPrefetch.this) {
                    // Promotion is decided under the lock from the settings as they stand now, not
                    // as they were when scheduled.
                    promote = full && !loading && !limited() && total(data) <= MAX_ITEM_BYTES;
                }
                if (probeOnly) {
                    transport.inspect(data, control);
                } else {
                    // Fill the playback prefix first; the full track follows only when promoted.
                    transport.fill(data, target(data, track, false), control, bytes -> {
                        // Cancels mid-fill when the track is no longer wanted, free space falls
                        // below the reserve, a memory pause starts, or the network became limited
                        // after an unlimited start.
                        bytesWritten[0] += Math.max(0, bytes);
                        if (!wanted(id) || transport.freeBytes() < StreamAudioCache.RESERVE_BYTES
                                || SystemClock.elapsedRealtime() < memoryPauseUntil
                                || !limitedAtStart && limited()) control.cancel();
                    });
                    // bulk is set only after the prefix is done, so refresh's cancel-while-loading
                    // rule hits only the full-file phase. Example: prefix cached, promote true,
                    // loading false, so the fill continues to the whole declared size.
                    bulk = promote && !loading;
                    if (bulk && !control.cancelled) {
                        transport.fill(data, target(data, track, true), control, bytes -> {
                            bytesWritten[0] += Math.max(0, bytes);
                            if (!wanted(id) || transport.freeBytes() < StreamAudioCache.RESERVE_BYTES
                                    || SystemClock.elapsedRealtime() < memoryPauseUntil
                                    || !limitedAtStart && limited() || bulk && loading) {
                                control.cancel();
                            }
                        });
                    }
                }
                // Success clears backoff and terminal counts and marks the id inspected. A
                // direct-fallback resolution served on the proxy route is recorded for this
                // network as a working proxy.
                if (!control.cancelled) {
                    if (control.network.directFallback && data != null
                            && "proxy".equals(data.optString("route"))) {
                        StreamingRouteMemory.proxyWorked(app, network, true);
                    }
                    synchronized (PageAudioPrefetch.this) {
                        Entry entry = entries.get(id);
                        if (entry != null) {
                            entry.failures = 0;
                            entry.terminalFailures = 0;
                            entry.retryAt = 0;
                        }
                        inspected.add(id);
                    }
                    Telemetry.download(app, track, "preload", "complete", bytesWritten[0],
                            SystemClock.elapsedRealtime() - started, null);
                }
            } catch (Exception e) {
                // Cancellations and interrupts are reported but do not count as failures, so they
                // set no backoff.
                boolean stopped = control.cancelled || Thread.currentThread().isInterrupted();
                if (!stopped) failed(id, data, e);
                Telemetry.download(app, track, "preload", stopped ? "cancelled" : "error",
                        bytesWritten[0], SystemClock.elapsedRealtime() - started,
                        stopped ? null : e);
            } finally {
                Telemetry.background.remove();
                Telemetry.source.remove();
                synchronized (PageAudioPrefetch.this) {
                    // Removes the entry only if it is still this Work, so a newer job for the same
                    // id stays.
                    if (scheduled.get(id) == this) scheduled.remove(id);
                    // A finished probe delays the next one by the transport's probe delay.
                    if (probeOnly) nextProbeAt = SystemClock.elapsedRealtime()
                            + transport.probeDelayMillis();
                }
                // Posts a refresh so the freed slot is filled; after the timer shuts down the
                // rejection is ignored.
                try { timer.execute(() -> {
                    try { refresh(); } catch (Exception ignored) {}
                }); }
                catch (RejectedExecutionException ignored) {}
            }
        }
    }
}
