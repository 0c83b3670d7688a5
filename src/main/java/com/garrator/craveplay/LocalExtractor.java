/*
 * Runs extraction requests in an embedded Python runtime that starts on first use. Each request
 * passes the native library and cache directories, a ProxyFallback callback and the background
 * telemetry flag, then parses the returned JSON and records telemetry. The extract overloads all
 * lead to the six-argument form. extractStreaming first decides the proxy order and whether direct
 * fallback is allowed from a streaming control. Warmup and memory trimming share one single-thread
 * executor, so they run one after another, and atomic flags stop either from being queued twice.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.os.SystemClock;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class LocalExtractor {
    /**
     * A single worker thread makes warmup and trim tasks run one at a time, in submission order.
     */
    private static final ExecutorService maintenance = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean trimPending = new AtomicBoolean();
    private static final AtomicBoolean warmed = new AtomicBoolean();

    static void warmup(Context context) {
        // Only the first caller queues warmup; the flag is cleared on failure so a later call can
        // retry.
        if (!warmed.compareAndSet(false, true)) return;
        // The queued task outlives this call, so it captures the application context instead of
        // the caller's.
        Context app = context.getApplicationContext();
        maintenance.execute(() -> {
            try {
                runtime(app).getModule("fast_audio").callAttr("warmup");
                StreamAudioCache.get(app);
                DeviceProxy.prewarm(app);
            } catch (Exception ignored) { warmed.set(false); }
        });
    }

    static void trimMemory() {
        // Trimming never starts the runtime itself, and it is skipped while another trim is still
        // queued; the finally clears the flag even when the Python call fails.
        if (!Python.isStarted() || !trimPending.compareAndSet(false, true)) return;
        maintenance.execute(() -> {
            try {
                Python.getInstance().getModule("local_extractor").callAttr("trim_memory");
            } catch (Exception ignored) {} finally { trimPending.set(false); }
        });
    }

    /**
     * Synchronized so that two threads making the first call cannot both call Python.start.
     */
    private static synchronized Python runtime(Context context) {
        if (!Python.isStarted()) Python.start(new AndroidPlatform(context.getApplicationContext()));
        return Python.getInstance();
    }

    static JSONObject extract(Context ctx, String action, String query) throws Exception {
        return extract(ctx, action, query, false);
    }

    static JSONObject extractProxy(Context context, String action, String query,
                                   ProxyFallback.Cancellation cancellation) throws Exception {
        // Unlike the six-argument extract, errors here propagate without a telemetry entry, and
        // success is logged for every action.
        long startedAt = SystemClock.elapsedRealtime();
        String json = runtime(context).getModule("local_extractor").callAttr(
                "proxy_extract", action, query,
                context.getApplicationInfo().nativeLibraryDir,
                context.getCacheDir().getAbsolutePath(),
                new ProxyFallback(context, cancellation),
                Telemetry.background.get()).toString();
        JSONObject result = new JSONObject(json);
        // The cancellation check runs after the result is parsed and before telemetry is written.
        if (cancellation != null) cancellation.check();
        Telemetry.extraction(context, action, query, result, SystemClock.elapsedRealtime() - startedAt);
        return result;
    }

    static JSONObject extract(Context ctx, String action, String query,
                              boolean useProxyFirst) throws Exception {
        return extract(ctx, action, query, useProxyFirst, null);
    }

    static JSONObject extract(Context ctx, String action, String query,
                              boolean useProxyFirst,
                              ProxyFallback.Cancellation cancellation) throws Exception {
        return extract(ctx, action, query, useProxyFirst, cancellation, true);
    }

    static JSONObject extractStreaming(Context ctx, String action, String query, boolean restricted,
                                      PageAudioPrefetch.Control control) throws Exception {
        // A negative streaming mode on the control means "use the remembered route".
        int globalMode = control.streamingMode >= 0
                ? control.streamingMode
                : StreamingRouteMemory.effectiveMode(ctx);
        // Proxy goes first if the control asks for it, if the mode is ON, or if the query is
        // restricted and the mode is not OFF. OFF also turns off direct fallback.
        boolean proxyFirst = control.preferProxy || globalMode == StreamingNetworkPolicy.ON
                || (restricted && globalMode != StreamingNetworkPolicy.OFF);
        // The direct route is marked as attempted before the call whenever it goes first.
        if (!proxyFirst) control.network.directAttempted = true;
        // For example, mode OFF with restricted true gives proxy first only if preferProxy is set,
        // and it always passes false for direct fallback.
        return extract(ctx, action, query, proxyFirst, control.network,
                globalMode != StreamingNetworkPolicy.OFF);
    }

    static JSONObject extract(Context ctx, String action, String query,
                              boolean useProxyFirst,
                              ProxyFallback.Cancellation cancellation,
                              boolean allowDirectFallback) throws Exception {
        long startedAt = SystemClock.elapsedRealtime();
        try {
            String json = runtime(ctx).getModule("local_extractor")
                    .callAttr("extract", action, query,
                            ctx.getApplicationInfo().nativeLibraryDir,
                            ctx.getCacheDir().getAbsolutePath(),
                            new ProxyFallback(ctx, cancellation, allowDirectFallback),
                            useProxyFirst,
                            Telemetry.background.get()).toString();
            JSONObject result = new JSONObject(json);
            // A cancelled or interrupted request still returns its parsed result, flagged with
            // cancelled.
            if (Thread.currentThread().isInterrupted()
                    || (cancellation != null && cancellation.cancelled)) {
                result.put("cancelled", true);
            }
            // Successful calls are logged only for these three actions, but every failure below is
            // logged whatever the action.
            if (action.equals("match") || action.equals("search") || action.equals("audio")) {
                Telemetry.extraction(ctx, action, query, result, SystemClock.elapsedRealtime() - startedAt);
            }
            return result;
        } catch (Exception error) {
            boolean cancelled = Thread.currentThread().isInterrupted()
                    || (cancellation != null && cancellation.cancelled);
            // The route records the requested order, not the route that actually failed, and
            // CANCELLED replaces the derived error code.
            Telemetry.extraction(ctx, action, query, new JSONObject().put("error", true)
                            .put("cancelled", cancelled)
                            .put("error_code", cancelled ? "CANCELLED" : Telemetry.code(error))
                            .put("route", useProxyFirst ? "proxy" : "device"),
                    SystemClock.elapsedRealtime() - startedAt);
            // The original exception is rethrown unchanged after logging.
            throw error;
        }
    }

}
