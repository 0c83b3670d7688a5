package com.garrator.craveplay;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps recently played and liked songs saved while Smart Downloads is on. Songs are taken in
 * order, recent plays newest first, then liked songs most recently liked first, until their audio
 * would pass the smart cap.
 */
public final class SmartDownloadsWorker extends Worker {
    private volatile PageAudioPrefetch.Control control;

    public SmartDownloadsWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Resolves count as download lookups in telemetry, like SpotifyDownloadWorker's.
        Telemetry.source.set("saved_download");
        try {
            return refresh();
        } finally {
            Telemetry.source.remove();
        }
    }

    ListenableWorker.Result refresh() {
        Context context = getApplicationContext();
        if (!OfflineStore.smartEnabled(context)) return ListenableWorker.Result.success();
        JSONObject library = MusicLibrary.read(context), entries = OfflineStore.read(context);
        JSONObject tracks = library.optJSONObject("tracks");
        if (tracks == null) tracks = new JSONObject();
        // Library rows carry more metadata than the recent list, so they are preferred.
        Map<String, JSONObject> wanted = new LinkedHashMap<>();
        JSONArray recent = library.optJSONArray("recent");
        if (recent != null) for (int i = 0; i < recent.length(); i++) {
            JSONObject track = recent.optJSONObject(i);
            if (!MusicLibrary.valid(track)) continue;
            JSONObject saved = tracks.optJSONObject(track.optString("id"));
            wanted.putIfAbsent(track.optString("id"), MusicLibrary.valid(saved) ? saved : track);
        }
        JSONObject collections = library.optJSONObject("collections");
        JSONObject liked = collections == null ? null : collections.optJSONObject("local:liked");
        JSONArray ids = liked == null ? null : liked.optJSONArray("trackIds");
        // Liking appends, so the list is read from the end.
        if (ids != null) for (int i = ids.length() - 1; i >= 0; i--) {
            JSONObject track = tracks.optJSONObject(ids.optString(i));
            if (MusicLibrary.valid(track)) wanted.putIfAbsent(track.optString("id"), track);
        }
        // Each song's download row: through the library track's key, or through the Spotify copy
        // a download keeps.
        Map<String, JSONObject> downloads = new HashMap<>();
        for (Iterator<String> keys = entries.keys(); keys.hasNext();) {
            JSONObject entry = entries.optJSONObject(keys.next());
            JSONObject spotify = entry == null ? null : entry.optJSONObject("spotify");
            if (spotify != null) downloads.put(spotify.optString("id"), entry);
        }
        for (Iterator<String> keys = tracks.keys(); keys.hasNext();) {
            String id = keys.next();
            JSONObject entry = entries.optJSONObject(tracks.optJSONObject(id).optString("key"));
            if (entry != null) downloads.put(id, entry);
        }
        String group = L10n.t(context, "Smart Downloads");
        long planned = 0;
        for (Map.Entry<String, JSONObject> item : wanted.entrySet()) {
            if (isStopped()) return ListenableWorker.Result.success();
            JSONObject track = item.getValue(), entry = downloads.get(item.getKey());
            // A manual match in progress will queue the song itself.
            if ("matching".equals(track.optString("status"))) continue;
            if (entry != null && Arrays.asList("complete", "queued", "downloading")
                    .contains(entry.optString("status"))) {
                // Songs saved by hand do not count against the smart cap.
                if (entry.optBoolean("smart")) planned += Math.max(entry.optLong("bytes"), entry.optLong("totalBytes"));
                if (planned > OfflineStore.SMART_LIMIT) break;
                continue;
            }
            PageAudioPrefetch.Control current = new PageAudioPrefetch.Control();
            // Published so onStopped can cancel the lookup in progress.
            control = current;
            try {
                JSONObject result = PageAudioPrefetch.get(context).resolve(track, current);
                JSONArray streams = result.getJSONArray("direct_streams");
                long size = 0;
                for (int i = 0; i < streams.length(); i++) size += Math.max(0, streams.getJSONObject(i).optLong("bytes", -1));
                // Like OfflineWorker, an undeclared size reserves 100 MB.
                planned += size > 0 ? size : 100L * 1024 * 1024;
                if (planned > OfflineStore.SMART_LIMIT) break;
                if (isStopped()) return ListenableWorker.Result.success();
                String key = OfflineStore.enqueue(context, result.getString("id"), track.optString("title"),
                        true, true, group);
                // The Spotify copy lets the song play offline from the catalog and the library.
                OfflineStore.update(context, key, OfflineStore.get(context, key).optString("token"),
                        new JSONObject().put("spotify", track).put("spotify_title", track.optString("title")));
            } catch (Exception ignored) {
                // A song that cannot be matched now is tried again on the next run.
            }
        }
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        PageAudioPrefetch.Control current = control;
        if (current != null) current.cancel();
    }
}
