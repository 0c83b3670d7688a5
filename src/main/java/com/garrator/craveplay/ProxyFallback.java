/*
 * Sends typed requests to a remote fallback endpoint as JSON POSTs and hands other lookups (proxy
 * sessions, shared matches, track metadata, passthrough HTTP) to helper classes, with a
 * cancellation check before each. request() retries once() up to three times on retryable error
 * kinds, and once() records telemetry for each outcome. An optional Cancellation shared with
 * another thread carries the attempt's settings, a deadline and the in-flight connection or calls,
 * so cancel() can abort I/O in progress. Match responses passed to trace() are cached in a static
 * access-ordered map keyed by request id.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProxyFallback {
    /**
     * The access-order flag makes each get() move an entry to the end, so removing the iterator's
     * first key evicts the least recently used entry. The map is shared by all instances and is
     * only touched inside the static synchronized methods.
     */
    private static final LinkedHashMap<String, JSONObject> matches =
            new LinkedHashMap<>(64, 0.75f, true);
    private final Context app;
    private final Cancellation owner;
    private final boolean proxyAllowed;

    /**
     * Stores a response only when the request has a non-empty id and the response holds an "item"
     * object. Parse failures are dropped. Once a 257th id is stored, the oldest entry is evicted
     * so the size returns to 256.
     */
    private static synchronized void remember(String requestJson, JSONObject response) {
        try {
            JSONObject request = new JSONObject(requestJson);
            if (request.optString("id").isEmpty() || response.optJSONObject("item") == null) return;
            // Stores a copy made through toString() because trace() adds a "cancelled" flag to the
            // same response object right after this call.
            matches.put(request.getString("id"), new JSONObject(response.toString()));
            while (matches.size() > 256) matches.remove(matches.keySet().iterator().next());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a fresh copy of the cached response, or null in any of these cases: no entry exists,
     * the cached item's id appears in the request's "exclude" array, or the item has no id
     * (getString throws).
     */
    private static synchronized JSONObject known(JSONObject request) {
        try {
            JSONObject hit = matches.get(request.optString("id"));
            if (hit == null) return null;
            HashSet<String> excluded = new HashSet<>();
            JSONArray ids = request.optJSONArray("exclude");
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    excluded.add(ids.optString(i));
                }
            }
            return excluded.contains(hit.getJSONObject("item").getString("id"))
                    ? null : new JSONObject(hit.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    ProxyFallback(Context context) {
        this(context, null);
    }

    /**
     * A null owner means the calls below have no cancellation, deadline or per-attempt settings.
     * The shorter constructors allow the proxy.
     */
    ProxyFallback(Context context, Cancellation owner) {
        this(context, owner, true);
    }

    ProxyFallback(Context context, Cancellation owner, boolean proxyAllowed) {
        this.app = context.getApplicationContext();
        this.owner = owner;
        this.proxyAllowed = proxyAllowed;
    }

    public boolean allowProxy() { return proxyAllowed; }

    /**
     * Sets both flags on the owner in one chained assignment. Without an owner it does nothing.
     */
    public void directMediaFailed() {
        if (owner != null) owner.directAttempted = owner.directFallback = true;
    }

    /**
     * Checks the thread interrupt first and then the owner. Owner.check() can also throw
     * SocketTimeoutException, a subclass of InterruptedIOException, once the deadline has passed.
     */
    public void checkActive() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Request cancelled");
        if (owner != null) owner.check();
    }

    public String proxySession(String kind) throws Exception {
        checkActive();
        // Runs after checkActive(), so a cancelled attempt reports the cancellation rather than
        // the disabled proxy.
        if (!proxyAllowed) throw new IOException("STREAMING_PROXY_DISABLED");
        return DeviceProxy.issue(app, kind, "", owner);
    }

    public String proxySessionFor(String kind, String sourceJson) throws Exception {
        checkActive();
        if (!proxyAllowed) throw new IOException("STREAMING_PROXY_DISABLED");
        return DeviceProxy.issue(app, kind, sourceJson, owner);
    }

    public String cachedMatch(String requestJson) throws Exception {
        checkActive();
        // Returns the JSON literal "null" as a string, skipping the shared lookup entirely.
        if (owner != null && owner.skipSharedLookup) return "null";
        return DeviceProxy.lookupMatch(app, requestJson, owner);
    }

    public String trackMetadata(String trackId) throws Exception {
        checkActive();
        return TrackMetadataHttp.request(trackId, owner);
    }

    public String audioFormat() {
        return owner == null ? "" : owner.audioFormat;
    }

    public String audioQuality() {
        // A non-empty quality on the owner takes precedence over the stored streaming preference.
        return owner != null && !owner.audioQuality.isEmpty()
                ? owner.audioQuality : MediaPreferences.streaming(app);
    }

    public String youtubeHttp(String leaseId, String url, String method, String headersJson,
                              String bodyBase64, int timeoutMilliseconds) throws Exception {
        checkActive();
        return YoutubeHttp.request(leaseId, url, method, headersJson, bodyBase64, timeoutMilliseconds, owner);
    }

    /**
     * Without an owner these give public discovery, the "video" search profile and the "full"
     * media profile.
     */
    public boolean publicDiscovery() { return owner == null || !owner.proxyDiscovery; }
    public String searchProfile() { return owner != null && owner.musicSearch ? "music" : "video"; }
    public String mediaProfile() { return owner != null && owner.fastMedia ? "fast" : "full"; }

    public boolean foregroundRace() {
        return owner != null && !owner.attemptId.isEmpty();
    }

    JSONObject refreshAudio(String mediaKey, Cancellation attempt) throws Exception {
        return LocalExtractor.extractProxy(
                app, "audio", mediaKey, attempt);
    }

    JSONObject freshTrack(JSONObject track, Cancellation attempt) throws Exception {
        return LocalExtractor.extractProxy(
                app, "resolve_track", track.toString(), attempt);
    }

    /**
     * A "match" response is cached before any cancelled flag is added, so the cache never holds
     * that flag. An unparsable response or any other exception drops the whole telemetry event.
     */
    public void trace(String kind, String requestJson, String responseJson, long durationMs) {
        try {
            JSONObject event = new JSONObject(responseJson);
            if (kind.equals("match")) remember(requestJson, event);
            if (Thread.currentThread().isInterrupted()) event.put("cancelled", true);
            else if (owner != null && owner.cancelled) event.put("cancelled", true);
            Telemetry.extraction(app, kind, requestJson, event, durationMs);
        } catch (Exception ignored) {
            // Telemetry is best-effort.
        }
    }

    /**
     * Makes at most three attempts with no delay between them. After the first attempt, a new one
     * starts only while under 30 s have passed since the call began. For example, if attempt one
     * returns rate_limited at 12 s, attempt two runs, but an attempt due at 31 s is skipped and
     * the last response is returned. Attempts after the first ask the server for fresh results.
     */
    public String request(String kind, String value) throws Exception {
        long started = SystemClock.elapsedRealtime();
        JSONObject response = null;
        for (int attempts = 0; attempts < 3; attempts++) {
            if (attempts > 0 && SystemClock.elapsedRealtime() - started > 30_000) break;
            checkActive();
            try {
                // Each attempt allows 8 s to connect, then 25 s to read for "match" or 18 s for
                // other kinds. An owner's deadline can shorten both.
                response = new JSONObject(once(kind, value,
                        owner, 8_000, kind.equals("match") ? 25_000 : 18_000, attempts > 0));
                String code = response.optString("error_kind");
                // The loop stops on success or on any error kind other than the four retryable
                // ones.
                if (!response.has("error") || !(code.equals("network_failure")
                        || code.equals("upstream_timeout") || code.equals("rate_limited")
                        || code.equals("capacity"))) break;
            } catch (IOException failure) {
                // Cancellation surfaces as an InterruptedIOException, which this catch also
                // receives. Checking again here rethrows it instead of turning it into a retryable
                // network failure.
                checkActive();
                // The synthetic network_failure is retryable, so the next iteration runs if time
                // and attempts remain.
                response = new JSONObject().put(
                        "error", "The connection failed after retrying alternate connections. Tap Play to retry.")
                        .put("error_kind", "network_failure");
            }
        }
        // The response is non-null here because the first iteration either assigns it or throws.
        return response.toString();
    }

    /**
     * The shorter overloads default to no attempt object (so no deadline clamping), no forced
     * refresh and no audio.
     */
    private String once(String kind, String value) throws Exception {
        return once(kind, value, null, 8_000,
                kind.equals("match") ? 25_000 : 18_000);
    }

    private String once(String kind, String value,
            Cancellation attempt, int connectTimeout, int readTimeout) throws Exception {
        return once(kind, value, attempt, connectTimeout,
                readTimeout, false);
    }

    private String once(String kind, String value,
            Cancellation attempt, int connectTimeout, int readTimeout, boolean fresh) throws Exception {
        return once(kind, value, attempt, connectTimeout, readTimeout, fresh, false);
    }

    private String once(String kind, String value,
            Cancellation attempt, int connectTimeout, int readTimeout, boolean fresh,
            boolean includeAudio) throws Exception {
        if (!proxyAllowed) throw new IOException("STREAMING_PROXY_DISABLED");
        checkActive();
        String requestId = UUID.randomUUID().toString();
        long started = SystemClock.elapsedRealtime();
        // The prefix is requested for "audio" or when includeAudio is set, but never while the
        // background flag is on.
        JSONObject payload = SpotAffiliateTracker.telemetryIdentity(app).put("request_id", requestId).put("kind", kind)
                .put("value", value).put("force_fresh", fresh)
                .put("background", Telemetry.background.get())
                .put("include_prefix", (kind.equals("audio") || includeAudio)
                        && !Telemetry.background.get())
                .put("include_audio", includeAudio)
                .put("attempt_id", owner == null ? Telemetry.attemptId.get()
                        : owner.attemptId);
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://fallback.example/api/fallback/v9/request")
                        .openConnection();
        // Both timeouts are clamped to the time left before the attempt's deadline. timeout() also
        // throws if the attempt is already cancelled.
        connection.setConnectTimeout(attempt == null ? connectTimeout : attempt.timeout(connectTimeout));
        connection.setReadTimeout(attempt == null ? readTimeout : attempt.timeout(readTimeout));
        // Redirects are not followed, so a 3xx status, being below 400, is read from the normal
        // input stream.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "SpotPremium-Fallback/2");
        // The connection is registered before the body is written so cancel() can disconnect it
        // mid-request. If the attempt is already cancelled, the connection is disconnected and the
        // exception escapes before the try below.
        if (attempt != null) attempt.attach(connection);
        try {
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            int status = connection.getResponseCode();
            JSONObject result;
            // The error stream can be null. The body then stays empty, fails to parse, and becomes
            // PROXY_HTTP_<status>.
            try (InputStream stream = status < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
                    ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                if (stream != null) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        checkActive();
                        // Cancellation is checked per chunk, and reading stops once the body would
                        // exceed 4 MiB.
                        if (response.size() + read > 4 * 1024 * 1024) {
                            throw new IOException("PROXY_RESPONSE_TOO_LARGE");
                        }
                        response.write(buffer, 0, read);
                    }
                }
                try {
                    result = new JSONObject(response.toString("UTF-8"));
                } catch (org.json.JSONException failure) {
                    throw new IOException("PROXY_HTTP_" + status);
                }
            }
            // HTTP failures without a reported kind are mapped onto the retryable categories.
            if (status >= 400 && !result.has("error_kind")) {
                // For example, a 503 carrying only {"error":"x"} becomes network_failure and a 429
                // becomes rate_limited, both of which request() retries.
                result.put("error_kind", status == 429 ? "rate_limited" : "network_failure");
            }
            boolean failure = result.has("error") || !result.optString("error_kind").isEmpty();
            Telemetry.event(app, "proxy_result", new JSONObject()
                    .put("operation_id", requestId)
                    .put("attempt_id", owner == null ? Telemetry.attemptId.get() : owner.attemptId)
                    .put("kind", kind)
                    .put("route", "proxy")
                    .put("status", failure ? "error" : "ok")
                    .put("code", result.optString("error_kind"))
                    .put("duration_ms", SystemClock.elapsedRealtime() - started)
                    .put("proxy_session", result.optString("proxy_session"))
                    .put("background", Telemetry.background.get()));
            JSONObject timings = result.optJSONObject("timings");
            // Emits one event for each of the "match" and "audio" stages that has a timing, with
            // negative durations clamped to zero.
            if (timings != null) for (String stage : new String[] { "match", "audio" }) {
                if (!timings.has(stage + "_ms")) continue;
                Telemetry.event(app, "extraction", new JSONObject()
                        .put("kind", "broker_" + stage)
                        .put("attempt_id", owner == null ? Telemetry.attemptId.get()
                                : owner.attemptId)
                        .put("operation_id", requestId)
                        .put("status", failure ? "error" : "ok")
                        .put("route", "proxy")
                        .put("duration_ms", Math.max(0, timings.optLong(stage + "_ms")))
                        .put("background", Telemetry.background.get()));
            }
            return result.toString();
        } catch (IOException failure) {
            // An interrupt or a cancelled attempt marks the failure as cancelled rather than as a
            // network error.
            boolean cancelled = Thread.currentThread().isInterrupted()
                    || (attempt != null && attempt.cancelled);
            Telemetry.event(app, "proxy_result", new JSONObject()
                    .put("operation_id", requestId)
                    .put("attempt_id", owner == null ? Telemetry.attemptId.get() : owner.attemptId)
                    .put("kind", kind)
                    .put("route", "proxy")
                    .put("status", cancelled ? "cancelled" : "error")
                    .put("code", cancelled ? "CANCELLED" : "network_failure")
                    .put("exception_class", failure.getClass().getName())
                    .put("duration_ms", SystemClock.elapsedRealtime() - started)
                    .put("background", Telemetry.background.get()));
            // The exception is rethrown so request() can retry or propagate it.
            throw failure;
        } finally {
            // The connection is detached before disconnecting, so a later cancel() does not touch
            // a finished connection.
            if (attempt != null) attempt.detach();
            connection.disconnect();
        }
    }

    /**
     * Shared between the thread doing I/O and a thread that may call cancel(). The flags marked
     * volatile are read across threads.
     */
    static final class Cancellation {
        /**
         * Uses at most two threads that exit after 30 s idle, with a 32-slot queue. Once that
         * queue is full, further disconnect tasks are discarded without error.
         */
        private static final java.util.concurrent.ThreadPoolExecutor disconnects =
                new java.util.concurrent.ThreadPoolExecutor(
                        0, 2, 30, java.util.concurrent.TimeUnit.SECONDS,
                        new java.util.concurrent.ArrayBlockingQueue<>(32),
                        new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy());
        private HttpURLConnection connection;
        private final java.util.Set<okhttp3.Call> httpCalls = new java.util.HashSet<>();
        volatile boolean directAttempted;
        volatile boolean directFallback;
        /**
         * An absolute time on the elapsedRealtime clock, where zero means no deadline.
         */
        volatile long deadlineAt;
        boolean skipSharedLookup;
        boolean proxyDiscovery;
        boolean musicSearch;
        boolean fastMedia;
        String attemptId = "", audioQuality = "", audioFormat = "";
        volatile boolean cancelled;

        void check() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Request cancelled");
            }
            if (deadlineAt > 0 && SystemClock.elapsedRealtime() >= deadlineAt) {
                throw new java.net.SocketTimeoutException("Preparation deadline exceeded");
            }
        }

        /**
         * For example, with normal 8000 and a deadline 3000 ms away, this returns 3000. The result
         * is at least 1 because a timeout of 0 means "wait forever" to HttpURLConnection.
         */
        int timeout(int normal) throws InterruptedIOException {
            check();
            if (deadlineAt == 0) return normal;
            return (int) Math.max(1, Math.min(normal, deadlineAt - SystemClock.elapsedRealtime()));
        }

        /**
         * Holds a single connection, so a second attach replaces the first.
         */
        synchronized void attach(HttpURLConnection value) throws InterruptedIOException {
            try {
                check();
            } catch (InterruptedIOException cancelledBeforeIO) {
                value.disconnect();
                throw cancelledBeforeIO;
            }
            connection = value;
        }

        /**
         * Unlike the single connection slot, many calls can be registered at once and are each
         * cancelled on cancel().
         */
        synchronized void attach(okhttp3.Call call) throws InterruptedIOException {
            try {
                check();
            } catch (InterruptedIOException cancelledBeforeIO) {
                call.cancel();
                throw cancelledBeforeIO;
            }
            httpCalls.add(call);
        }

        synchronized void detach(okhttp3.Call call) {
            httpCalls.remove(call);
        }

        /**
         * The flag is set and the in-flight work is snapshotted under the lock, then cancelled
         * outside it, so attach and detach are not blocked by slow cancellation.
         */
        void cancel() {
            HttpURLConnection current;
            java.util.List<okhttp3.Call> calls;
            synchronized (this) {
                cancelled = true;
                current = connection;
                connection = null;
                calls = new java.util.ArrayList<>(httpCalls);
                httpCalls.clear();
            }
            for (okhttp3.Call call : calls) call.cancel();
            if (current == null) return;
            // On the main thread the disconnect is handed to the executor, because disconnect()
            // may perform network I/O.
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                disconnects.execute(current::disconnect);
            } else {
                current.disconnect();
            }
        }

        /**
         * Clears only the connection slot. Calls are removed one by one through detach(call).
         */
        synchronized void detach() {
            connection = null;
        }
    }

}
