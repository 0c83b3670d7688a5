/*
 * Records playback, download and extraction diagnostics as JSON events in a local SQLite table and
 * uploads them in batches through WorkManager. Callers pass events to event(), which snapshots the
 * data and then, on a single IO thread, adds app, device, process and network fields, stores the
 * row and asks schedule() for a debounced flush. The flush checks that rows exist and enqueues
 * this class as a unique one-time worker, whose doWork() posts batches and deletes rows only after
 * an HTTP 200. Thread-local attempt id, source and background flag let extraction() tag events
 * without extra parameters, and Attempt tracks one playback from first request to end.
 */
package com.garrator.craveplay;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Telemetry extends Worker {
    /**
     * Single thread that runs the delayed flush tasks created by schedule().
     */
    private static final ScheduledExecutorService FLUSH = Executors.newSingleThreadScheduledExecutor();
    /**
     * Single thread that runs every save, so inserts and the periodic prune never run at the same
     * time as each other.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static volatile String processName;
    private static long lastPrune;
    /**
     * Incremented on each reschedule so that a flush task which was cancelled too late can see it
     * is stale and return without touching pendingFlush.
     */
    private static long flushGeneration;
    /**
     * Attempt id that extraction() attaches to its events; set and restored through Scope.
     */
    static final ThreadLocal<String> attemptId = ThreadLocal.withInitial(() -> "");
    static final ThreadLocal<String> source = ThreadLocal.withInitial(() -> "playback");
    static final ThreadLocal<Boolean> background = ThreadLocal.withInitial(() -> false);
    private static volatile boolean foreground;
    private static ScheduledFuture<?> pendingFlush;
    /**
     * Elapsed-realtime moment at which pendingFlush will fire, used to keep only the earliest
     * pending flush.
     */
    private static long pendingFlushAt;

    static void setForeground(boolean value) { foreground = value; }

    /**
     * Use in try-with-resources: the constructor replaces the thread's attempt id and close()
     * restores the value captured before it, so nested scopes unwind correctly.
     */
    static final class Scope implements AutoCloseable {
        final String previous = attemptId.get();

        /**
         * A null id is stored as the empty string, which extraction() then reports as the attempt
         * id.
         */
        Scope(String id) { attemptId.set(id != null ? id : ""); }

        @Override public void close() { attemptId.set(previous); }
    }

    static Scope scope(String id) { return new Scope(id); }

    public Telemetry(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Walks at most 8 links of the cause chain, which also stops on cyclic chains. The first
     * AudioLookupException gives its own code, and the first HTTP response error gives "HTTP_"
     * plus its status, for example HTTP_403. Otherwise the top-level message is used only if it is
     * a token of 1 to 80 characters drawn from A-Z, 0-9 and underscore, so IOException("TIMEOUT")
     * gives TIMEOUT and IOException("connection reset") gives IOException.
     */
    static String code(Throwable error) {
        int depth = 0;
        for (Throwable cause = error; cause != null && depth < 8; cause = cause.getCause(), depth++) {
            if (cause instanceof AudioLookupException o) return o.code;
            if (cause instanceof HttpDataSource.InvalidResponseCodeException o) return "HTTP_" + o.responseCode;
        }
        String message = error.getMessage();
        return message != null && message.matches("[A-Z0-9_]{1,80}") ? message : error.getClass().getSimpleName();
    }

    /**
     * Starts from the player's error code name and appends the HTTP status of the first HTTP
     * response error found within 8 causes, for example an error code name followed by _HTTP_404.
     */
    static String playbackCode(PlaybackException error) {
        String code = error.getErrorCodeName();
        int depth = 0;
        for (Throwable cause = error; depth < 8 && cause != null; cause = cause.getCause(), depth++) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException o) return code + "_HTTP_" + o.responseCode;
        }
        return code;
    }

    /**
     * The result is cached in processName, so the lookup runs at most a few times even if threads
     * race on the first call.
     */
    static String process() {
        if (processName != null) return processName;
        String value;
        if (Build.VERSION.SDK_INT >= 28) {
            value = Application.getProcessName();
        } else {
            // Before API 28 the name comes from the kernel's command line for this process, read
            // up to the first NUL byte or 256 bytes.
            try (FileInputStream input = new FileInputStream("/proc/self/cmdline")) {
                byte[] bytes = new byte[256];
                int length = input.read(bytes), end = 0;
                while (end < length && bytes[end] != 0) ++end;
                value = new String(bytes, 0, end, StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                value = "com.garrator.spotpremium:unknown";
            }
        }
        if (value == null || value.isEmpty()) value = "com.garrator.spotpremium:unknown";
        processName = value;
        return value;
    }

    /**
     * Serializes data and captures the timestamp on the caller's thread, so changes the caller
     * makes to the object afterwards cannot leak into the stored event. Failures on the IO thread
     * are dropped.
     */
    static void event(Context context, String type, JSONObject data) {
        Context app = context.getApplicationContext();
        String body = data.toString();
        long now = System.currentTimeMillis();
        IO.execute(() -> {
            try {
                JSONObject json = new JSONObject(body);
                save(app, type, json, now);
                schedule(app, important(type, json));
            } catch (Exception ignored) {}
        });
    }

    /**
     * Adds version, device, process and current network type to data, then inserts one row. The
     * version code uses getLongVersionCode() from API 28 and the older int field before that.
     */
    static void save(Context context, String type, JSONObject data, long timestamp) throws Exception {
        if (!data.has("app_version")) {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            data.put("app_version", info.versionName).put("app_version_code", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        }
        data.put("os_api", Build.VERSION.SDK_INT).put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER);
        if (!data.has("process")) data.put("process", process());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // No capabilities for the active network is reported as offline; Wi-Fi is checked before
        // cellular, so a network with both transports counts as wifi.
        data.put("network", capabilities == null ? "offline" : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other");
        String payload = data.toString();
        // Oversized payloads are dropped without error: the limit is 48,000 characters for
        // update_flow and 12,000 for every other type.
        if (payload.length() > (type.equals("update_flow") ? 48_000 : 12_000)) return;
        SQLiteDatabase database = store(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", UUID.randomUUID().toString());
        values.put("at", timestamp);
        values.put("type", type);
        values.put("payload", payload);
        values.put("priority", important(type, data) ? 1 : 0);
        values.put("coalesce_key", coalesceKey(type, data));
        // With the partial unique index on coalesce_key, CONFLICT_REPLACE removes an older row
        // with the same non-empty key, so only the newest progress event per attempt and the
        // newest error-free prefetch event per process are kept.
        if (database.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IOException("Could not save diagnostic event");
        long now = SystemClock.elapsedRealtime();
        // At most once a minute, deletes all low-priority rows except the newest 5000 (LIMIT -1
        // means no limit after the offset); high-priority rows are never pruned here.
        if (now - lastPrune >= 60_000) { lastPrune = now; database.execSQL("DELETE FROM events WHERE id IN (SELECT id FROM events WHERE priority=0 ORDER BY at DESC LIMIT -1 OFFSET 5000)"); }
    }

    /**
     * Decides both the stored priority and whether the flush runs after 1 second. Any event whose
     * status field is "error", and any prefetch with a positive error count, also counts as
     * important.
     */
    static boolean important(String type, JSONObject data) {
        return type.equals("update_flow") || type.equals("spotify_import_usage") || type.equals("spotify_import_discovery")
                || type.equals("playback_attempt") || type.equals("playback_start") || type.equals("playback_end")
                || type.equals("playback_error") || type.equals("playback_recovery")
                || type.equals("crash") || type.equals("process_exit") || "error".equals(data.optString("status"))
                || (type.equals("prefetch") && data.optInt("errors") > 0);
    }

    /**
     * A non-empty key makes later rows replace earlier ones in save(). Prefetch without errors
     * coalesces per process, and progress coalesces per attempt id when one is present. The empty
     * string means no coalescing.
     */
    static String coalesceKey(String type, JSONObject data) {
        if (type.equals("prefetch") && data.optInt("errors") == 0) return "prefetch:" + process();
        if (type.equals("playback_progress") && !data.optString("attempt_id").isEmpty()) return "progress:" + data.optString("attempt_id");
        return "";
    }

    static void schedule(Context context) {
        schedule(context, true);
    }

    /**
     * Keeps a single pending flush at the earliest requested time. For example, if a 30-second
     * flush is pending and an important event asks for 1 second, the old task is cancelled and a
     * new one is scheduled. If a 1-second flush is pending, a later 30-second request is ignored.
     */
    static synchronized void schedule(Context context, boolean important) {
        long delay = flushDelay(important, foreground);
        long at = SystemClock.elapsedRealtime() + delay;
        // Skips only when the pending flush is still live and fires no later than the new target.
        if (pendingFlush != null && !pendingFlush.isDone() && pendingFlushAt <= at) return;
        if (pendingFlush != null) pendingFlush.cancel(false);
        pendingFlushAt = at;
        long generation = ++flushGeneration;
        pendingFlush = FLUSH.schedule(() -> {
            synchronized (Telemetry.class) {
                // A newer schedule call has replaced this task, so it exits without touching the
                // newer task's state.
                if (generation != flushGeneration) return;
                pendingFlush = null;
                pendingFlushAt = 0L;
            }
            // Skips enqueuing the worker when the table is empty.
            try (Cursor cursor = store(context).getReadableDatabase().rawQuery("SELECT 1 FROM events LIMIT 1", null)) {
                if (!cursor.moveToFirst()) return;
            }
            // APPEND_OR_REPLACE chains this upload after any queued one and starts a new chain if
            // the earlier one failed or was cancelled. The worker waits for connectivity and
            // retries with exponential backoff starting at 30 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork("spot-telemetry", ExistingWorkPolicy.APPEND_OR_REPLACE, new OneTimeWorkRequest.Builder(Telemetry.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build());
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Installs crash capture synchronously, then on the IO thread drains captured crashes and
     * schedules an important flush.
     */
    static void start(Context context) {
        Context app = context.getApplicationContext();
        CrashCapture.install(app);
        IO.execute(() -> {
            try {
                CrashCapture.drain(app);
                schedule(app);
            } catch (Exception ignored) {}
        });
        // KEEP leaves an existing 15-minute periodic worker in place, so calling start() on every
        // launch does not reset its timer.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork("spot-telemetry-retry", ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(Telemetry.class, 15, TimeUnit.MINUTES).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
    }

    /**
     * Uploads up to 20 batches per run, highest priority first and oldest first within each
     * priority. An empty table returns success. A non-200 response or any exception returns retry
     * with the rows kept. Running through all 20 batches also returns retry, so WorkManager runs
     * the worker again for any remaining rows.
     */
    @Override public ListenableWorker.Result doWork() {
        SQLiteDatabase database;
        try { database = store(getApplicationContext()).getWritableDatabase(); } catch (Exception ignored) { return Result.retry(); }
        for (int batches = 0; batches < 20; ++batches) {
            try {
                JSONArray events = new JSONArray();
                List<String> ids = new ArrayList<>();
                int size = 0;
                try (Cursor cursor = database.rawQuery("SELECT id,at,type,payload FROM events ORDER BY priority DESC,at LIMIT 60", null)) {
                    while (cursor.moveToNext()) {
                        String payload = cursor.getString(3);
                        // Each row counts its UTF-8 payload size plus 200 bytes for its envelope.
                        // With 12,000-byte payloads, four rows total 48,800, and a fifth would
                        // reach 61,000, so the batch stops at four.
                        size += payload.getBytes(StandardCharsets.UTF_8).length + 200;
                        // The first row is always taken even when it alone exceeds 60,000, so one
                        // large event cannot stall the queue.
                        if (size > 60_000 && !ids.isEmpty()) break;
                        ids.add(cursor.getString(0));
                        events.put(new JSONObject().put("event_id", cursor.getString(0)).put("occurred_at", cursor.getLong(1)).put("event", cursor.getString(2)).put("data", new JSONObject(payload)));
                    }
                }
                if (ids.isEmpty()) return Result.success();
                // The events array is added to the identity object returned by telemetryIdentity,
                // which forms the request body.
                JSONObject body = SpotAffiliateTracker.telemetryIdentity(getApplicationContext()).put("events", events);
                HttpURLConnection connection = (HttpURLConnection) new URL("https://app.example/api/android/telemetry").openConnection();
                try {
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("User-Agent", "SpotPremium-Telemetry/1");
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    // Fixed-length streaming sends a Content-Length header and writes the body
                    // without buffering it a second time.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                    if (connection.getResponseCode() != 200) return Result.retry();
                } finally { connection.disconnect(); }
                // Rows are deleted in one transaction only after a 200, so a failed upload leaves
                // every row in place for the next attempt.
                database.beginTransaction();
                try {
                    for (String id : ids) database.delete("events", "id=?", new String[] { id });
                    database.setTransactionSuccessful();
                } finally { database.endTransaction(); }
            } catch (Exception ignored) {
                return Result.retry();
            }
        }
        return Result.retry();
    }

    /**
     * Returns a listener for download segment callbacks. Track fields come from spotify_metadata
     * when present and otherwise from the audio object's title and channel.
     */
    static ChunkedDataSource.SegmentListener segmentListener(Context context, JSONObject audio, String source, String attempt) {
        Context app = context.getApplicationContext();
        JSONObject metadata = audio.optJSONObject("spotify_metadata");
        String trackId = metadata != null ? metadata.optString("id") : "";
        String title = metadata != null ? metadata.optString("title") : audio.optString("title");
        String artist = metadata != null ? metadata.optString("artist") : audio.optString("channel");
        String videoId = audio.optString("id"), route = audio.optString("route", "device");
        // A one-element array gives the lambda a mutable operation id shared across its callbacks.
        String[] operation = { "" };
        return (status, start, expected, bytes, duration, error) -> {
            try {
                // A new operation id starts on each "started" status, or on the first callback if
                // it is not a start.
                if (status.equals("started") || operation[0].isEmpty()) operation[0] = UUID.randomUUID().toString();
                // range_end is inclusive: start 1000 with 500 expected bytes gives 1499, and zero
                // expected bytes gives range_end equal to start. background is true only for the
                // "preload" source.
                JSONObject data = new JSONObject().put("operation_id", operation[0]).put("track_id", trackId).put("track_title", title).put("artist", artist).put("video_id", videoId).put("route", route)
                        .put("source", source).put("background", source.equals("preload")).put("status", status).put("range_start", start)
                        .put("range_end", start + Math.max(0L, expected - 1L)).put("expected_bytes", expected)
                        .put("bytes", bytes).put("duration_ms", duration);
                if (!attempt.isEmpty()) data.put("attempt_id", attempt);
                if (error != null) {
                    data.put("code", error instanceof HttpDataSource.InvalidResponseCodeException o ? "HTTP_" + o.responseCode : code(error));
                }
                event(app, "download_segment", data);
            } catch (Exception ignored) {}
        };
    }

    /**
     * Records a whole-track download; negative byte counts and durations are reported as 0.
     */
    static void download(Context context, JSONObject track, String source, String status, long bytes, long duration, Throwable error) {
        try {
            JSONObject data = new JSONObject().put("track_id", track.optString("id")).put("track_title", track.optString("title")).put("artist", track.optString("artist"))
                    .put("source", source).put("background", source.equals("preload")).put("status", status)
                    .put("bytes", Math.max(0L, bytes)).put("duration_ms", Math.max(0L, duration));
            if (error != null) data.put("code", code(error));
            event(context, "download", data);
        } catch (Exception ignored) {}
    }

    /**
     * Reads attempt id, source and background from this thread's ThreadLocals, so it must run on
     * the thread that set them.
     */
    static void extraction(Context context, String kind, String subject, JSONObject data, long duration) {
        try {
            JSONObject json = new JSONObject().put("attempt_id", attemptId.get()).put("kind", kind).put("source", source.get())
                    .put("duration_ms", duration).put("route", data.optString("route", "device")).put("background", background.get());
            // cancelled takes precedence; then an error key or a non-empty error_kind means error;
            // otherwise ok. The code prefers error_kind and falls back to error_code, then to the
            // empty string.
            String status = data.optBoolean("cancelled") ? "cancelled" : data.has("error") || !data.optString("error_kind").isEmpty() ? "error" : "ok";
            json.put("status", status).put("code", data.optString("error_kind", data.optString("error_code", "")));
            for (String key : new String[] { "candidate_count", "query_count" }) if (data.has(key)) json.put(key, data.optInt(key));
            for (String key : new String[] { "rejection_reason", "best_candidate_id", "matched_version", "audio_quality" }) if (data.has(key)) json.put(key, data.optString(key));
            if (data.has("recovery_search")) json.put("recovery_search", data.optBoolean("recovery_search"));
            if (data.has("cache_hit")) json.put("cache_hit", data.optBoolean("cache_hit"));
            if (data.has("visitor_cache")) json.put("visitor_cache", data.optBoolean("visitor_cache"));
            // For match and resolve_track, subject must be a track in JSON text; a parse failure
            // drops the whole event. For audio, subject is the video id.
            if (kind.equals("match") || kind.equals("resolve_track")) {
                JSONObject track = new JSONObject(subject);
                json.put("track_id", track.optString("id")).put("track_title", track.optString("title")).put("artist", track.optString("artist"));
            }
            else if (kind.equals("audio")) json.put("video_id", subject);
            event(context, "extraction", json);
        } catch (Exception ignored) {}
    }

    /**
     * Emits an event only when the audio came from a parallel_proxy startup race, recording which
     * candidate won, the number of workers and the race time.
     */
    static void raceWinner(Context context, String attempt, JSONObject audio, String source) {
        try {
            if ("parallel_proxy".equals(audio.optString("startup_race"))) event(context, "extraction", new JSONObject()
                    .put("attempt_id", attempt).put("kind", "parallel_proxy_winner").put("source", source).put("status", "ok")
                    .put("route", audio.optString("route")).put("attempt", audio.optInt("startup_candidate"))
                    .put("workers", audio.optInt("startup_width")).put("duration_ms", audio.optLong("startup_race_ms"))
                    .put("visitor_cache", audio.optBoolean("visitor_cache")));
        } catch (Exception ignored) {}
    }

    /**
     * Reports one timed playback stage as a playback_ prefixed extraction kind. Nothing is sent
     * without an attempt id.
     */
    static void stage(Context context, String attempt, String kind, long started, JSONObject audio, Throwable error) {
        if (attempt == null || attempt.isEmpty()) return;
        try {
            JSONObject data = new JSONObject().put("attempt_id", attempt).put("kind", "playback_" + kind)
                    .put("duration_ms", Math.max(0, SystemClock.elapsedRealtime() - started))
                    .put("status", error == null ? "ok" : error instanceof InterruptedIOException && !(error instanceof SocketTimeoutException) ? "cancelled" : "error")
                    .put("background", false);
            if (audio != null) {
                data.put("route", audio.optString("route", "device"));
                if (audio.has("visitor_cache")) data.put("visitor_cache", audio.optBoolean("visitor_cache"));
            }
            if (error != null) data.put("code", code(error));
            event(context, "extraction", data);
        } catch (Exception ignored) {}
    }

    /**
     * The current route is always reported as proxy, and the audio's own route, defaulting to
     * device, becomes previous_route.
     */
    static void streamRecovery(Context context, JSONObject audio, String id, String phase, int attempts, long position, String session, IOException failure) {
        try {
            JSONObject metadata = audio.optJSONObject("spotify_metadata");
            JSONObject data = new JSONObject().put("attempt_id", id).put("phase", phase)
                    .put("code", "BUFFERED_STREAM_RECOVERY").put("recovery_count", attempts).put("range_start", position)
                    .put("proxy_session", session).put("route", "proxy")
                    .put("previous_route", audio.optString("route", "device"));
            if (metadata != null) data.put("track_id", metadata.optString("id")).put("track_title", metadata.optString("title")).put("artist", metadata.optString("artist"));
            if (failure != null) data.put("reason", code(failure));
            event(context, "playback_recovery", data);
        } catch (Exception ignored) {}
    }

    /**
     * Important events flush after 1 second; others after 30 seconds in the foreground or 60
     * seconds in the background.
     */
    static long flushDelay(boolean important, boolean foreground) {
        return important ? 1_000 : foreground ? 30_000 : 60_000;
    }

    /**
     * Tracks one playback from request to end under a random attempt id. The constructor sends
     * playback_attempt, and all timing uses elapsed realtime. After finish() every method except
     * route() and endBuffer() is a no-op.
     */
    static final class Attempt {
        final String id = UUID.randomUUID().toString();
        final long at = SystemClock.elapsedRealtime();
        final Context app;
        final JSONObject track;
        String route = "pending";
        boolean started, ended;
        /**
         * playingAt is 0 while paused; listened sums completed playing stretches in milliseconds;
         * bufferAt is 0 when not buffering.
         */
        long bufferAt, lastProgress, listened, playingAt;

        Attempt(Context context, JSONObject track, String source) {
            app = context.getApplicationContext();
            JSONObject copy;
            // Copies the track through its JSON text so that later changes by the caller do not
            // affect the reported fields; an unparseable track becomes an empty object.
            try { copy = new JSONObject(track.toString()); } catch (Exception ignored) { copy = new JSONObject(); }
            this.track = copy;
            send("playback_attempt", new JSONObject(), source);
        }

        private void send(String type, JSONObject data, String source) {
            try {
                // Every event carries the attempt id, track fields and the route at send time, so
                // call route() before the events it should describe.
                data.put("attempt_id", id).put("track_id", track.optString("id")).put("track_title", track.optString("title"))
                        .put("artist", track.optString("artist")).put("route", route);
                if (source != null) data.put("source", source);
                event(app, type, data);
            } catch (Exception ignored) {}
        }

        void route(String value) { route = value; }

        /**
         * Playing closes any open buffering period. The first transition to playing sends
         * playback_start with the time since the attempt was created and notifies the page
         * prefetcher. Pausing adds the finished stretch to listened.
         */
        void playing(boolean value) {
            if (ended) return;
            long now = SystemClock.elapsedRealtime();
            boolean was = playingAt != 0;
            if (value) {
                if (!was) playingAt = now;
                endBuffer();
                if (!started) {
                    started = true;
                    PageAudioPrefetch.get(app).audioStarted();
                    try { send("playback_start", new JSONObject().put("duration_ms", now - at), null); } catch (Exception ignored) {}
                }
                endBuffer();
            } else if (was) {
                listened += now - playingAt;
                playingAt = 0;
            }
        }

        /**
         * Only the first call of a buffering period records its start, so repeated buffering
         * callbacks do not reset the timer.
         */
        void buffering() { if (!ended && bufferAt == 0) bufferAt = SystemClock.elapsedRealtime(); }

        void endBuffer() {
            if (bufferAt == 0) return;
            // startup is true when buffering ended before playback first started.
            try { send("buffering", new JSONObject().put("duration_ms", SystemClock.elapsedRealtime() - bufferAt).put("startup", !started), null); } catch (Exception ignored) {}
            bufferAt = 0;
        }

        void error(String code, boolean terminal) {
            if (!ended) try { send("playback_error", new JSONObject().put("code", code).put("terminal", terminal).put("started", started), null); } catch (Exception ignored) {}
        }

        void recovery(String phase, String code, long position, int attempts, String previousRoute, String session) {
            if (!ended) try {
                send("playback_recovery", new JSONObject().put("phase", phase).put("code", code)
                        .put("position_ms", position).put("recovery_count", attempts).put("previous_route", previousRoute)
                        .put("proxy_session", session), null);
            } catch (Exception ignored) {}
        }

        /**
         * Throttled to one event per 30 seconds. listened_ms includes the stretch that is still
         * playing, for example 40,000 stored plus 5,000 ongoing reports 45,000.
         */
        void progress(long position) {
            if (ended || !started) return;
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgress < 30_000) return;
            lastProgress = now;
            try { send("playback_progress", new JSONObject().put("position_ms", position).put("listened_ms", listened + (playingAt != 0 ? now - playingAt : 0)), null); } catch (Exception ignored) {}
        }

        /**
         * Idempotent; closes any playing stretch and buffering period before marking the attempt
         * ended, so the final listened time is complete.
         */
        void finish(String reason) {
            if (ended) return;
            playing(false);
            endBuffer();
            ended = true;
            try { send("playback_end", new JSONObject().put("reason", reason).put("started", started).put("listened_ms", listened).put("duration_ms", SystemClock.elapsedRealtime() - at), null); } catch (Exception ignored) {}
        }
    }

    /**
     * Lazily creates one shared helper on the application context; synchronized so concurrent
     * callers get the same instance.
     */
    private static synchronized Store store(Context context) {
        if (store == null) store = new Store(context.getApplicationContext());
        return store;
    }

    private static Store store;

    static final class Store extends SQLiteOpenHelper {
        /**
         * Schema version 2; write-ahead logging lets the upload worker read while the IO thread
         * writes.
         */
        Store(Context context) { super(context, "playback-telemetry.sqlite", null, 2); setWriteAheadLoggingEnabled(true); }

        @Override public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY,at INTEGER NOT NULL,type TEXT NOT NULL,payload TEXT NOT NULL,priority INTEGER NOT NULL DEFAULT 0,coalesce_key TEXT NOT NULL DEFAULT '')");
            database.execSQL("CREATE INDEX events_time ON events(at)");
            // Partial unique index: rows with an empty coalesce_key never conflict, while
            // non-empty keys are unique.
            database.execSQL("CREATE UNIQUE INDEX events_coalesce ON events(coalesce_key) WHERE coalesce_key!=''");
        }

        @Override public void onOpen(SQLiteDatabase database) {
            super.onOpen(database);
            // Recreates the time index if it is missing.
            database.execSQL("CREATE INDEX IF NOT EXISTS events_time ON events(at)");
        }

        /**
         * Version 1 tables gain the priority and coalescing columns, and existing rows of
         * important types, or rows whose payload text contains an error status, are marked high
         * priority.
         */
        @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                database.execSQL("ALTER TABLE events ADD COLUMN priority INTEGER NOT NULL DEFAULT 0");
                database.execSQL("ALTER TABLE events ADD COLUMN coalesce_key TEXT NOT NULL DEFAULT ''");
                database.execSQL("CREATE UNIQUE INDEX events_coalesce ON events(coalesce_key) WHERE coalesce_key!=''");
                database.execSQL("UPDATE events SET priority=1 WHERE type IN ('update_flow','spotify_import_usage','spotify_import_discovery','playback_attempt','playback_start','playback_end','playback_error','crash','process_exit','playback_recovery') OR payload LIKE '%\"status\":\"error\"%'");
            }
        }
    }
}
