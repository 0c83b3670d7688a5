/*
 * Remembers the connected account's id and name in private preferences and sends import usage
 * events through Telemetry.event. identity reads the stored pair back as empty strings when it is
 * missing, and clearAccount wipes it. send adds the kind, operation id, status, sequence and
 * duration to a copy of the caller's fields, or to the stored identity when there are none. job
 * gives the job its next event sequence, saves the job, sums up its queue and an optional item,
 * and then calls send.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SpotifyImportAnalytics {
    private SpotifyImportAnalytics() {}

    /**
     * Skipped when both values are empty; a single empty value is still stored.
     */
    static void account(Context context, JSONObject account) {
        if (account == null) return;
        String id = account.optString("id"), name = account.optString("name");
        if (id.isEmpty() && name.isEmpty()) return;
        context.getSharedPreferences("spotify_import_analytics", Context.MODE_PRIVATE).edit()
                .putString("account_id", id).putString("account_name", name).apply();
    }

    static JSONObject identity(Context context) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("spotify_import_analytics", Context.MODE_PRIVATE);
        return new JSONObject().put("spotify_account_id", preferences.getString("account_id", ""))
                .put("spotify_account_name", preferences.getString("account_name", ""));
    }

    /**
     * Clears the whole preference file, removing both the id and the name.
     */
    static void clearAccount(Context context) {
        context.getSharedPreferences("spotify_import_analytics", Context.MODE_PRIVATE).edit().clear().apply();
    }

    static void send(Context context, String kind, String operation, String status, long sequence,
                     long started, JSONObject fields) {
        try {
            // The toString round trip copies fields, so the keys added below never touch the
            // caller's object; a clock that moved backwards gives a duration of 0.
            JSONObject data = fields == null ? identity(context) : new JSONObject(fields.toString());
            data.put("kind", kind).put("operation_id", operation).put("status", status)
                    .put("sequence", sequence).put("duration_ms", Math.max(0, System.currentTimeMillis() - started));
            // Any failure is swallowed, so sending usage data never disturbs the caller.
            Telemetry.event(context, "spotify_import_usage", data);
        } catch (Exception ignored) {
        }
    }

    static void job(Context context, JSONObject job, JSONObject item) {
        try {
            // The counter is saved with the job before the event is built, so each event from one
            // job gets the next number (1, 2, …) even when sending fails.
            long sequence = job.optLong("analyticsSequence") + 1;
            job.put("analyticsSequence", sequence);
            SpotifyImportJobs.write(context, job);
            // analyticsAccount is stored as a JSON string; when it is missing, the event starts
            // from an empty object.
            JSONObject data = new JSONObject(job.optString("analyticsAccount", "{}"));
            JSONArray queue = job.getJSONArray("queue");
            // Queue with states complete (10 tracks, 1 attempt), failed (3 attempts) and pending
            // gives selected 3, completed 1, failed 1, tracks 10 and retries 4.
            int completed = 0, failed = 0, tracks = 0, retries = 0;
            for (int index = 0; index < queue.length(); index++) {
                JSONObject current = queue.getJSONObject(index);
                if ("complete".equals(current.optString("state"))) { completed++; tracks += current.optInt("importedTracks"); }
                if ("failed".equals(current.optString("state"))) failed++;
                retries += current.optInt("attempts");
            }
            data.put("selected", queue.length()).put("completed", completed).put("failed", failed)
                    .put("tracks", tracks).put("retries", retries);
            if (item != null) {
                data.put("playlist_uri", item.optString("uri")).put("playlist_title", item.optString("title"))
                        .put("item_status", item.optString("state")).put("item_tracks", item.optInt("importedTracks"))
                    .put("attempt", item.optInt("attempts")).put("code", item.optString("failureReason"))
                    .put("failure_detail", item.optString("lastFailure"))
                        .put("loaded", item.optInt("lastLoaded")).put("expected", item.optInt("lastTotal"))
                        .put("reader_page_refreshes", item.optInt("pageRefreshes"))
                        .put("item_skipped_tracks", item.optInt("skippedTracks"))
                        .put("item_skipped_reasons", item.optJSONObject("skippedReasons"))
                        .put("item_skipped_samples", item.optJSONArray("skippedItems"));
            }
            // Copies only the readerState keys that start with "reader_" into the event.
            if (item != null && item.optJSONObject("readerState") != null) {
                JSONObject state = item.getJSONObject("readerState"); Iterator<String> keys = state.keys();
                while (keys.hasNext()) { String key = keys.next(); if (key.startsWith("reader_")) data.put(key, state.get(key)); }
            }
            // With no startedAt, the start is taken as now, so the reported duration is about 0.
            send(context, "import", job.optString("id"), job.optString("status"), sequence,
                    job.optLong("startedAt", System.currentTimeMillis()), data);
        } catch (Exception ignored) {
        }
    }
}
