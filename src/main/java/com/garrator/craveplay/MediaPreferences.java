/*
 * Reads and writes playback and download settings in a private SharedPreferences file. Quality
 * values are forced to one of four known levels. Streaming quality uses a separate key for Wi-Fi
 * or cellular, chosen from the active network.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONObject;

final class MediaPreferences {
    static final String FILE = "media_preferences";
    static final String[] QUALITIES = {"low", "normal", "high", "very_high"};

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns any unknown value, including null, as "high".
     */
    static String valid(String value) {
        for (String q : QUALITIES) if (q.equals(value)) return value;
        return "high";
    }

    static String quality(Context c, String key) {
        // An unset cellular key defaults to "normal" and any other key to "high"; stored values
        // are still validated.
        return valid(prefs(c).getString(key, "cellular".equals(key) ? "normal" : "high"));
    }

    static void quality(Context c, String key, String value) {
        prefs(c).edit().putString(key, valid(value)).apply();
    }

    static String streaming(Context c) {
        ConnectivityManager manager = c.getSystemService(ConnectivityManager.class);
        android.net.Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities =
                manager == null ? null : manager.getNetworkCapabilities(network);
        // Counts only as Wi-Fi when the network has Wi-Fi transport and no cellular transport; a
        // missing manager, network or capabilities falls back to the cellular setting.
        return quality(c, capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? "wifi" : "cellular");
    }

    static String download(Context c) { return quality(c, "download"); }
    static boolean gapless(Context c) { return prefs(c).getBoolean("gapless", true); }
    /**
     * Clamped to 0..12, so a stored 20 reads as 12 and -3 as 0.
     */
    static int crossfade(Context c) { return Math.max(0, Math.min(12, prefs(c).getInt("crossfade", 0))); }
    static boolean accepts(String usedQuality, JSONObject track) {
        // Exact string match; a track with no audio_quality is treated as "high".
        return usedQuality.equals(track.optString("audio_quality", "high"));
    }

    private MediaPreferences() {}
}
