/*
 * Remembers, per network, that the proxy route worked better than the device route, for automatic
 * mode. Networks are identified by boot count and network handle. proxyWorked records proxy wins
 * and learns a 30-minute preference, effectiveMode turns that preference into ON, and directWorked
 * forgets it.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONObject;

final class StreamingRouteMemory {
    static final long HOLD_MS = 30 * 60_000L;
    static final long SLOW_WINDOW_MS = 5 * 60_000L;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("streaming_route_memory", Context.MODE_PRIVATE);
    }

    /**
     * Pairing the boot count with the network handle ties a remembered choice to this boot. The
     * method returns an empty string when there is no active network or the lookup throws, and
     * valid never matches an empty id.
     */
    static String network(Context context) {
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            Network active = manager.getActiveNetwork();
            return active == null ? ""
                    : Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0)
                    + ":" + active.getNetworkHandle();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * A preference holds only for the same non-empty network, within [at, until); a clock moved
     * back before at also invalidates it.
     */
    static boolean valid(String current, String remembered, long now, long at, long until) {
        return !current.isEmpty() && current.equals(remembered) && now >= at && now < until;
    }

    static boolean prefersProxy(Context context) {
        SharedPreferences prefs = prefs(context);
        return valid(network(context), prefs.getString("network", ""), System.currentTimeMillis(),
                prefs.getLong("at", 0), prefs.getLong("until", 0));
    }

    static int effectiveMode(Context context) {
        int configured = StreamingNetworkPolicy.mode(context);
        // Manual controls are authoritative. In automatic mode, a direct failure or two proxy wins
        // on the same network are remembered as a proxy preference.
        return configured == StreamingNetworkPolicy.AUTO && prefersProxy(context)
                ? StreamingNetworkPolicy.ON : configured;
    }

    /**
     * Only applies in AUTO mode, and only while the network the success happened on is still the
     * active one.
     */
    static synchronized void proxyWorked(Context context, String network, boolean directFailed) {
        if (StreamingNetworkPolicy.mode(context) != StreamingNetworkPolicy.AUTO
                || network.isEmpty() || !network.equals(network(context))) return;
        long now = System.currentTimeMillis();
        SharedPreferences prefs = prefs(context);
        // Earlier proxy wins count only on the same network within five minutes of the last
        // recorded win; otherwise counting restarts.
        int wins = prefs.getString("slow_network", "").equals(network)
                && now - prefs.getLong("slow_at", 0) >= 0
                && now - prefs.getLong("slow_at", 0) < SLOW_WINDOW_MS
                ? prefs.getInt("slow_count", 0) : 0;
        wins++;
        // For example, a first proxy win without a direct failure only stores a count of one. A
        // second win within five minutes, or any win after a direct failure, learns the preference
        // until 30 minutes from now.
        if (!directFailed && wins < 2) {
            prefs.edit().putString("slow_network", network)
                    .putLong("slow_at", now).putInt("slow_count", wins).apply();
            return;
        }
        boolean learned = prefersProxy(context);
        prefs.edit().putString("network", network).putLong("at", now)
                .putLong("until", now + HOLD_MS).remove("slow_count").apply();
        // The event is logged only when no preference was in force before, so renewing the hold
        // does not log it again.
        if (!learned) {
            try {
                Telemetry.event(context, "playback_recovery", new JSONObject()
                        .put("phase", "network_route_learned").put("route", "proxy")
                        .put("code", directFailed ? "DIRECT_ROUTE_FAILED" : "PROXY_REPEATEDLY_FASTER")
                        .put("duration_ms", HOLD_MS));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A direct success on the remembered network, or on the one collecting proxy wins, clears all
     * stored route memory.
     */
    static synchronized void directWorked(Context context, String network) {
        if (!network.equals(network(context))) return;
        SharedPreferences prefs = prefs(context);
        if (network.equals(prefs.getString("network", ""))
                || network.equals(prefs.getString("slow_network", ""))) {
            prefs.edit().clear().apply();
        }
    }

    /**
     * Counts network or upstream timeout codes, HTTP 403 and 429, and IO errors other than
     * AudioLookupException. An InterruptedIOException is excluded while the current thread is
     * interrupted, so a cancelled read is not counted.
     */
    static boolean connectionFailure(Exception e) {
        String code = Telemetry.code(e);
        return code.equals("network_failure") || code.equals("upstream_timeout")
                || code.startsWith("HTTP_403") || code.startsWith("HTTP_429")
                || e instanceof IOException && !(e instanceof AudioLookupException)
                && (!(e instanceof InterruptedIOException)
                || !Thread.currentThread().isInterrupted());
    }

    private StreamingRouteMemory() {}
}
