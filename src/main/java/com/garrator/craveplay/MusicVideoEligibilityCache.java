/*
 * Keeps a small persisted record of whether a track and source pair has an official video, so
 * discovery can skip extraction. Entries load lazily from one JSON file on the first get or put,
 * and each expires by timestamp. The map is held in access order, so the least recently used entry
 * is evicted once there are more than 64. Each put rewrites the whole file atomically, and both
 * public methods are synchronized.
 */
package com.garrator.craveplay;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class MusicVideoEligibilityCache {
    static final int LIMIT = 64;
    /**
     * Lifetimes are in milliseconds: a no-video answer lasts ten minutes, and a found video lasts
     * one day.
     */
    static final long NEGATIVE_TTL = 600_000;
    static final long POSITIVE_TTL = 86_400_000;
    private boolean loaded;
    /**
     * With access order on, each get moves an entry to the end, so the first key is always the
     * least recently used.
     */
    private final LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>(16, .75f, true);
    private final AtomicFile file;

    MusicVideoEligibilityCache(File directory) {
        file = new AtomicFile(new File(directory, "music-video-eligibility.json"));
    }

    private void load() {
        if (loaded) return; loaded = true;
        // A file over 131072 bytes is ignored and not retried, because loaded is already true.
        // Entries that have expired, and any beyond LIMIT, are skipped.
        try { if (file.getBaseFile().length() > 131_072) return;
            JSONObject values = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            for (Iterator<String> keys = values.keys(); keys.hasNext() && entries.size() < LIMIT;) {
                String key = keys.next(); JSONObject entry = values.optJSONObject(key);
                if (entry != null && entry.optLong("expires") > now) entries.put(key, entry);
            }
        } catch (Exception ignored) {}
    }

    synchronized JSONObject get(String key) {
        load(); JSONObject entry = entries.get(key); if (entry == null) return null;
        if (entry.optLong("expires") <= System.currentTimeMillis()) { entries.remove(key); return null; }
        // A fresh copy is returned, so callers cannot change the cached entry. A malformed entry
        // is dropped.
        try { return new JSONObject(entry.getJSONObject("result").toString()); }
        catch (Exception ignored) { entries.remove(key); return null; }
    }

    synchronized void put(String key, JSONObject video) {
        load(); FileOutputStream output = null; try {
            // Only an official video with a well-formed id is stored, reduced to its id and the
            // flag. A null video is stored as a negative answer, and any other video is not cached
            // at all.
            JSONObject safeVideo = video != null && video.optBoolean("official_video") &&
                    video.optString("id").matches("[A-Za-z0-9_-]{11}") ?
                    new JSONObject().put("id", video.getString("id")).put("official_video", true) : null;
            if (video != null && safeVideo == null) return;
            long now = System.currentTimeMillis();
            entries.entrySet().removeIf(entry -> entry.getValue().optLong("expires") <= now);
            entries.put(key, new JSONObject().put("expires", now + (safeVideo == null
                    ? NEGATIVE_TTL : POSITIVE_TTL)).put("result", new JSONObject()
                    .put("video", safeVideo == null ? JSONObject.NULL : safeVideo)));
            while (entries.size() > LIMIT) entries.remove(entries.keySet().iterator().next());
            JSONObject next = new JSONObject(); for (Map.Entry<String, JSONObject> entry : entries.entrySet()) next.put(entry.getKey(), entry.getValue());
            // The whole map is written through AtomicFile. On failure, failWrite discards the
            // partial output.
            output = file.startWrite(); output.write(next.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output);
        } catch (Exception ignored) { if (output != null) file.failWrite(output); }
    }
}
