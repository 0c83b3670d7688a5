package com.garrator.craveplay;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps the Spotify Web API tokens (access_token, refresh_token, expires_at) as one JSON value in
 * app-private preferences.
 */
final class SpotifyTokenStore {
    final SharedPreferences preferences;

    SpotifyTokenStore(Context context) {
        preferences = context.getSharedPreferences("spotify_tokens", Context.MODE_PRIVATE);
    }

    /**
     * Nothing stored, or a value that no longer parses, reads as an empty object, which the
     * account treats as not connected.
     */
    JSONObject read() {
        try {
            return new JSONObject(preferences.getString("tokens", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    void write(JSONObject tokens) {
        preferences.edit().putString("tokens", tokens.toString()).apply();
    }

    void clear() {
        preferences.edit().remove("tokens").apply();
    }
}
