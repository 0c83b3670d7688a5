/*
 * Keeps streamed audio in an on-disk media cache under the app cache directory, keyed by track,
 * stream format and size, and builds the data sources that playback reads through. get opens the
 * single cache instance on first use and schedules cleanup work. factory wraps each upstream
 * transport so that reads fill the cache, and preparePrefix fills the first bytes before playback,
 * first from initial bytes sent with the stream info and then from the network. touch records play
 * times as cache metadata, and prune removes entries idle longer than the TTL, returning the delay
 * used to reschedule the expiry job.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadataMutations;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class StreamAudioCache {
    static final long MAX_BYTES = 1024L * 1024L * 1024L;
    /**
     * Free-space floor on the cache directory: below it, new data sources stop writing to the
     * cache and inline prefix seeding is skipped.
     */
    static final long RESERVE_BYTES = 256L * 1024L * 1024L;
    /**
     * Ten minutes of idleness after the last play (or last span touch) before pruneExpired removes
     * an entry.
     */
    static final long TTL_MS = 600_000L;
    private static volatile SimpleCache cache;
    private static AdaptiveAudioCacheEvictor evictor;
    /**
     * Keys exempt from expiry, read both by the evictor's supplier and by prune; the field is
     * volatile and is replaced as a whole, so readers see either the old set or the new one.
     */
    static volatile Set<String> protectedKeys = Collections.emptySet();
    /**
     * A single thread runs metadata writes and prunes one at a time, in submission order.
     */
    private static final ExecutorService maintenance = Executors.newSingleThreadExecutor();
    /**
     * Last time each key was touched, used to skip repeat metadata writes for the same key.
     */
    private static final ConcurrentHashMap<String, Long> touches = new ConcurrentHashMap<>();
    /**
     * Set while a prune is queued or running, so overlapping pruneAsync calls collapse into one.
     */
    private static final AtomicBoolean pruning = new AtomicBoolean();

    /**
     * Lazily creates the single SimpleCache under "stream-audio" and wires the evictor to live
     * usable space and the current protected keys. The method is synchronized because SimpleCache
     * allows only one instance per directory. The work is enqueued only in the call that creates
     * the cache, once per process.
     */
    static synchronized SimpleCache get(Context context) {
        if (cache == null) {
            File dir = context.getCacheDir();
            evictor = new AdaptiveAudioCacheEvictor(dir::getUsableSpace, () -> protectedKeys);
            StandaloneDatabaseProvider db = new StandaloneDatabaseProvider(context.getApplicationContext());
            db.setWriteAheadLoggingEnabled(true);
            cache = new SimpleCache(new File(dir, "stream-audio"), evictor, db);
            // UPDATE keeps one periodic job under this name and applies this request to it, while
            // KEEP below leaves any pending expiry job untouched.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("stream-cache-maintenance",
                    ExistingPeriodicWorkPolicy.UPDATE,
                    new PeriodicWorkRequest.Builder(StreamCacheCleanupWorker.class, 15, TimeUnit.MINUTES)
                            .build());
            // Periodic work cannot run more often than every fifteen minutes; a one-time expiry job
            // covers the ten-minute cache TTL.
            WorkManager.getInstance(context).enqueueUniqueWork("stream-audio-expiry",
                    ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(StreamCacheCleanupWorker.class)
                            .setInitialDelay(TTL_MS, TimeUnit.MILLISECONDS).build());
        }
        return cache;
    }

    /**
     * Hands the evictor's budget calculation the current usable space and the bytes already
     * cached.
     */
    static long limitBytes(Context context) {
        return AdaptiveAudioCacheEvictor.budget(context.getCacheDir().getUsableSpace(), cachedBytes());
    }

    /**
     * Builds "audio:<id>:<itag>:<bytes>" from the first direct stream, for example id "abc", itag
     * 251 and 3000000 bytes give "audio:abc:251:3000000". If the URL has no itag, that segment
     * reads "null", and a missing byte count gives -1.
     */
    static String key(JSONObject info) throws Exception {
        JSONObject selected = info.getJSONArray("direct_streams").getJSONObject(0);
        String key = "audio:" + info.getString("id") + ":"
                + Uri.parse(selected.getString("url")).getQueryParameter("itag") + ":"
                + selected.optLong("bytes", -1);
        // A stream_generation value gives the same track a separate key, so entries cached under
        // an earlier generation are not reused.
        return info.has("stream_generation") ? key + ":" + info.getString("stream_generation") : key;
    }

    /**
     * Reads the volatile field once and returns false before the cache exists or when bytes is not
     * positive. Otherwise it returns true only if bytes [0, bytes) are cached for the key.
     */
    static boolean cachedIfReady(String key, long bytes) {
        SimpleCache active = cache;
        return active != null && bytes > 0 && active.isCached(key, 0, bytes);
    }

    static long cachedBytes() {
        SimpleCache active = cache;
        return active == null ? 0L : active.getCacheSpace();
    }

    /**
     * Stores the play time as "last_played" metadata, which pruneExpired prefers over span touch
     * times. The write runs on the maintenance thread, and any failure there is ignored.
     */
    static void touch(Context context, String key) {
        if (key == null || key.isEmpty()) return;
        long now = System.currentTimeMillis();
        Long last = touches.get(key);
        // Repeat touches of the same key within ten seconds are dropped.
        if (last != null && now - last < 10_000) return;
        touches.put(key, now);
        // Clearing the whole map once it passes 256 keys bounds its size, at the cost of allowing
        // an early repeat write.
        if (touches.size() > 256) touches.clear();
        Context app = context.getApplicationContext();
        maintenance.execute(() -> {
            try {
                get(app).applyContentMetadataMutations(key,
                        new ContentMetadataMutations().set("last_played", now));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * If another prune is already pending, this call returns at once. Otherwise the prune runs on
     * the maintenance thread, the expiry job is rescheduled with the delay it returns, and the
     * flag is cleared in finally even if pruning throws.
     */
    static void pruneAsync(Context context) {
        if (!pruning.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        maintenance.execute(() -> {
            try {
                long next = prune(app, System.currentTimeMillis());
                schedule(app, next);
            } finally {
                pruning.set(false);
            }
        });
    }

    /**
     * Labels the source "preload" while Telemetry reports background mode, otherwise "playback".
     */
    static CacheDataSource.Factory factory(Context context, JSONObject info) throws Exception {
        return factory(context, info, Telemetry.background.get() ? "preload" : "playback", "");
    }

    static CacheDataSource.Factory factory(Context context, JSONObject info, String source,
            String attemptId) throws Exception {
        return factory(context, info, source, attemptId, null);
    }

    static CacheDataSource.Factory factory(Context context, JSONObject info, String source,
            String attemptId, ResumableAudioDataSource.Observer recoveryObserver) throws Exception {
        return factory(context, info, source, attemptId, recoveryObserver, true);
    }

    /**
     * Each data source created from the factory builds a fresh route, so every open uses the
     * current stream info. FLAG_IGNORE_CACHE_ON_ERROR makes a request read from upstream alone
     * after a cache error. The free-space check runs once, when the factory is built.
     */
    private static CacheDataSource.Factory factory(Context context, JSONObject info, String source,
            String attemptId, ResumableAudioDataSource.Observer recoveryObserver, boolean interactive) throws Exception {
        CacheDataSource.Factory factory = new CacheDataSource.Factory()
                .setCache(get(context))
                .setUpstreamDataSourceFactory(() -> {
                    try {
                        ResumableAudioDataSource.Route route = transport(context, info, source, attemptId);
                        String network = StreamingRouteMemory.network(context);
                        // Only interactive playback gets the resumable wrapper; prefix filling
                        // passes interactive false and reads the plain chunked source.
                        if (interactive && "playback".equals(source)) {
                            // Refresher called by the resumable source to obtain a new route: it
                            // re-resolves the stream info with a fresh deadline and builds a
                            // transport from the result.
                            return new ResumableAudioDataSource(route, attempt -> {
                                attempt.attemptId = attemptId;
                                attempt.fastMedia = true;
                                attempt.audioQuality = info.optString("audio_quality", "high");
                                attempt.audioFormat = info.getJSONArray("direct_streams").getJSONObject(0).optString("format_id");
                                // The deadline is the current elapsed time plus the candidate
                                // budget derived from the playback start timeout.
                                attempt.deadlineAt = SystemClock.elapsedRealtime()
                                        + PlaybackResolveRace.candidateBudget(PlaybackStartPolicy.timeout(context));
                                JSONObject fresh;
                                try (Telemetry.Scope ignored = Telemetry.scope(attemptId)) {
                                    // With the network policy OFF, stream info is extracted on the
                                    // device; otherwise ProxyFallback refreshes it.
                                    fresh = StreamingNetworkPolicy.mode(context) == StreamingNetworkPolicy.OFF
                                            ? LocalExtractor.extract(context, "audio", info.getString("id"),
                                            false, attempt, false)
                                            : new ProxyFallback(context, attempt).refreshAudio(
                                            info.getString("id"), attempt);
                                }
                                // An error in the refreshed info becomes an AudioLookupException,
                                // which connectionFailure does not treat as a connection failure.
                                if (fresh.has("error")) throw new AudioLookupException(fresh);
                                if (info.has("spotify_metadata")) {
                                    fresh.put("spotify_metadata", info.getJSONObject("spotify_metadata"));
                                }
                                return transport(context, fresh, source, attemptId);
                            }, (phase, attempts, position, session, error) -> {
                                // A resume on a route reported as "device" (or with no route,
                                // which defaults to "device") counts as a direct failure followed
                                // by recovery. The network id captured when the source was created
                                // must still match for proxyWorked to record it.
                                if ("resumed".equals(phase)
                                        && "device".equals(info.optString("route", "device"))) {
                                    StreamingRouteMemory.proxyWorked(context, network, true);
                                }
                                Telemetry.streamRecovery(context, info, attemptId, phase, attempts,
                                        position, session, error);
                                if (recoveryObserver != null) {
                                    recoveryObserver.report(phase, attempts, position, session, error);
                                }
                            });
                        }
                        return route.source;
                    } catch (Exception e) {
                        // Checked exceptions from route building are rethrown unchecked, because
                        // the upstream factory cannot throw them.
                        throw new IllegalArgumentException("Invalid audio transport", e);
                    }
                })
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        File dir = context.getCacheDir();
        if (dir.getUsableSpace() < RESERVE_BYTES) {
            // Under space pressure, keep reading from the cache but stop writing new data to it.
            factory.setCacheWriteDataSinkFactory(null);
        }
        return factory;
    }

    static void preparePlayback(Context context, JSONObject info, PageAudioPrefetch.Control control)
            throws Exception {
        preparePrefix(context, info, control, "playback");
    }

    /**
     * Takes a sidecar value between 32 and 256 KiB as given, uses 32 KiB for WebM or Opus, and
     * otherwise takes 200 bytes per second of duration plus 16 KiB, clamped to 64 to 256 KiB. For
     * example, 300 s gives 76384 bytes, 60 s gives 28384 and is raised to 65536, and 1500 s gives
     * 316384 and is lowered to 262144.
     */
    static long playbackPrefixBytes(JSONObject info) {
        JSONArray streams = info.optJSONArray("direct_streams");
        JSONObject selected = streams == null ? null : streams.optJSONObject(0);
        String ext = selected == null ? "" : selected.optString("ext");
        long sidecar = selected == null ? 0 : selected.optLong("startup_prefix_bytes");
        if (sidecar >= 32 * 1024 && sidecar <= 256 * 1024) return sidecar;
        // WebM/Opus streams get a small fixed prefix; other formats scale with the duration.
        if ("webm".equals(ext) || (selected != null && selected.optString("acodec").contains("opus"))) return 32 * 1024;
        double duration = info.optDouble("duration", 0);
        // A missing, negative, NaN or infinite duration counts as zero, which leads to the 64 KiB
        // floor.
        if (!Double.isFinite(duration) || duration < 0) duration = 0;
        long target = (long) (duration * 200) + 16 * 1024;
        return Math.max(64 * 1024, Math.min(256 * 1024, target));
    }

    /**
     * Ensures the first target bytes of the stream are cached before it returns, unless the fill
     * fails or is cancelled.
     */
    static void preparePrefix(Context context, JSONObject info, PageAudioPrefetch.Control control, String source)
            throws Exception {
        String key = key(info);
        long limit = info.getJSONArray("direct_streams").getJSONObject(0).optLong("bytes", -1);
        long target = playbackPrefixBytes(info);
        // For example, a 40000-byte stream with a 65536-byte target only needs 40000 bytes.
        if (limit > 0) target = Math.min(target, limit);
        if (cachedIfReady(key, target)) return;
        // Seed the cache from the initial bytes sent with the stream info before fetching remotely.
        seedPlaybackPrefix(context, info, key, control);
        // Seeding may have covered the whole target, which saves the network request.
        if (cachedIfReady(key, target)) return;
        CacheDataSource caching = playbackProbeSource(factory(context,
                info, source, control.attemptId, null, false));
        DataSpec spec = new DataSpec.Builder()
                .setUri(info.getJSONArray("direct_streams").getJSONObject(0).getString("url"))
                .setKey(key).setLength(target).build();
        CacheWriter writer = new CacheWriter(caching, spec, null, null);
        // Publishing the writer lets another thread cancel the fill in progress through control.
        control.writer = writer;
        try {
            // This catches a cancellation that arrived before the writer was published, so that
            // cache() stops early.
            if (control.cancelled) writer.cancel();
            writer.cache();
        } finally {
            control.writer = null;
        }
    }

    static CacheDataSource playbackProbeSource(CacheDataSource.Factory factory) {
        return factory.createDataSource();
    }

    // Writes the MP4 initial bytes into the cache. startReadWriteNonBlocking holds the span's
    // write lock until the file is committed and the hole span released.
    static void seedPlaybackPrefix(Context context, JSONObject info, String key, PageAudioPrefetch.Control control) {
        JSONObject selected = null;
        SimpleCache active = null;
        CacheSpan lock = null;
        File staged = null;
        try {
            selected = info.getJSONArray("direct_streams").getJSONObject(0);
            String encoded = selected.optString("initial_bytes");
            long remote = selected.optLong("bytes", -1);
            if (control.cancelled || encoded.isEmpty() || encoded.length() > 22_000 || remote <= 0
                    || context.getCacheDir().getUsableSpace() < RESERVE_BYTES) return;
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // The decoded data must be the whole stream when it is shorter than 16 KiB, and
            // exactly 16384 bytes otherwise. Bytes 4 to 7 must read "ftyp", the MP4 file type box.
            if (bytes.length != Math.min(16 * 1024, remote) || bytes.length < 8
                    || bytes[4] != 'f' || bytes[5] != 't' || bytes[6] != 'y' || bytes[7] != 'p') return;
            active = get(context);
            // A null result means another writer holds this range. Nothing is written in that
            // case.
            lock = active.startReadWriteNonBlocking(key, 0, bytes.length);
            // Skips data that is already cached, and skips holes shorter than the data, which
            // happen when cached content starts inside the first bytes.
            if (lock == null || lock.isCached || lock.length >= 0 && lock.length < bytes.length) {
                return;
            }
            staged = active.startFile(key, 0, bytes.length);
            try (FileOutputStream output = new FileOutputStream(staged)) {
                output.write(bytes);
            }
            // A cancel that arrives after staging discards the file instead of committing it.
            if (control.cancelled) { staged.delete(); return; }
            active.commitFile(staged, bytes.length);
        } catch (Exception expected) {
            if (staged != null) staged.delete();
        } finally {
            // The initial bytes are removed from the info in every outcome, so later calls with
            // the same object never seed from them again.
            if (selected != null) selected.remove("initial_bytes");
            // A committed or abandoned write still holds the hole span returned by
            // startReadWriteNonBlocking, which must be released to unlock the range.
            if (active != null && lock != null && !lock.isCached) active.releaseHoleSpan(lock);
        }
    }

    /**
     * Wraps the device transport for the first stream in a chunked source that reports segments to
     * telemetry. The route also carries the stream URL, its byte length (-1 if unknown) and the
     * proxy session.
     */
    static ResumableAudioDataSource.Route transport(Context context, JSONObject info, String source, String attemptId) throws Exception {
        JSONObject selected = info.getJSONArray("direct_streams").getJSONObject(0);
        DataSource.Factory direct = DeviceProxy.transport(selected, 5000, "SpotPremium-Audio/1");
        long length = selected.optLong("bytes", -1);
        return new ResumableAudioDataSource.Route(new ChunkedDataSource(direct.createDataSource(), length,
                Telemetry.segmentListener(context, info, source, attemptId)),
                Uri.parse(selected.getString("url")), length,
                info.optString("proxy_session"));
    }

    /**
     * Removes expired entries first, then runs the evictor's trim while holding the cache's
     * monitor, so the trim does not interleave with SimpleCache's synchronized operations.
     */
    static long prune(Context context, long now) {
        SimpleCache active = get(context);
        long nextExpiry = pruneExpired(active, now, protectedKeys);
        synchronized (active) {
            evictor.trim(active, 0);
            return nextExpiry;
        }
    }

    /**
     * Returns the delay until the next unprotected entry expires, capped at the TTL when nothing
     * is pending and never below one second. For example, an entry last played 450 s ago yields
     * 150 s.
     */
    static long pruneExpired(SimpleCache active, long now, Set<String> protectedKeys) {
        long nextExpiry = TTL_MS;
        for (String key : new HashSet<>(active.getKeys())) {
            long lastPlayed = active.getContentMetadata(key).get("last_played", 0L);
            if (protectedKeys.contains(key)) continue;
            // Entries without "last_played" metadata fall back to the newest touch time among
            // their cached spans; with no spans the age is measured from zero and the entry is
            // removed.
            if (lastPlayed <= 0) {
                for (CacheSpan span : active.getCachedSpans(key)) {
                    lastPlayed = Math.max(lastPlayed, span.lastTouchTimestamp);
                }
            }
            long age = now - lastPlayed;
            if (age >= TTL_MS) {
                try { active.removeResource(key); } catch (Exception ignored) {
                }
            } else nextExpiry = Math.min(nextExpiry, TTL_MS - age);
        }
        return Math.max(1000L, nextExpiry);
    }

    /**
     * APPEND_OR_REPLACE chains after unfinished expiry work under this name instead of cancelling
     * it, so the running worker can queue its successor.
     */
    static void scheduleNext(Context context, long delay) {
        WorkManager.getInstance(context).enqueueUniqueWork("stream-audio-expiry",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(StreamCacheCleanupWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS).build());
    }

    /**
     * REPLACE cancels any pending expiry job and starts the delay over.
     */
    static void schedule(Context context, long delay) {
        WorkManager.getInstance(context).enqueueUniqueWork("stream-audio-expiry",
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(StreamCacheCleanupWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS).build());
    }
}
