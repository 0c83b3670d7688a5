/*
 * Picks the next track to play from what is on the device, given a play queue, the index of the
 * track that just finished and a repeat mode. choose joins library tracks with entries in the
 * offline store by their "key", then adds audio entries from the store that no library track links
 * to, converting them with track. It tries, in order: the finished track again, later queue
 * entries, a wrap to the start of the queue, and finally up to three passes over all downloaded
 * tracks with looser filters. The result is a Choice, or null when nothing is available.
 */
package com.garrator.craveplay;

import android.content.Context;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DownloadedQueue {
    /**
     * index is the queue position, or -1 when the fallback picks a track that is not in the queue;
     * newCycle is true only for fallback picks made on the second or third pass.
     */
    static final class Choice {
        final int index; final JSONObject track; final boolean newCycle;
        Choice(int i, JSONObject t, boolean c) { index = i; track = t; newCycle = c; }
    }
    /**
     * Copies the "spotify" object through its string form when MusicLibrary.valid accepts it, so
     * the copy is independent of the stored entry. Otherwise it builds a minimal track: media id
     * "abc" gives id "local_abc_audio", the channel becomes the artist, and duration defaults to
     * 0.
     */
    static JSONObject track(JSONObject media) throws JSONException {
        JSONObject source = media.optJSONObject("spotify");
        if (MusicLibrary.valid(source)) return new JSONObject(source.toString());
        return new JSONObject().put("id", "local_" + media.optString("id") + "_audio")
                .put("title", media.optString("title", "Downloaded audio"))
                .put("artist", media.optString("channel")).put("duration", media.optDouble("duration", 0));
    }
    /**
     * Matching ids always count as the same artist. Otherwise artist strings are trimmed,
     * lowercased and compared whole, then as comma-separated names: "A, B" and "b" share "b" and
     * match. An empty artist on either side never matches by name.
     */
    static boolean sameArtist(JSONObject left, JSONObject right) {
        if (left.optString("id").equals(right.optString("id"))) return true;
        String a = left.optString("artist").trim().toLowerCase(java.util.Locale.ROOT);
        String b = right.optString("artist").trim().toLowerCase(java.util.Locale.ROOT);
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b)) return true;
        java.util.Set<String> values = new java.util.HashSet<>(Arrays.asList(a.split(",\\s*")));
        for (String value : b.split(",\\s*")) if (!value.isEmpty() && values.contains(value)) return true;
        return false;
    }
    static Choice choose(Context context, JSONArray queue, int finished, int repeat, boolean automatic,
                         java.util.Set<String> played, java.util.Set<String> failed,
                         String queueContext, JSONObject autoplay) throws Exception {
        JSONObject library = MusicLibrary.read(context);
        JSONObject tracks = library.optJSONObject("tracks");
        JSONObject active = OfflineStore.read(context);
        // jobs maps a track id to its offline store entry. downloadedTracks keeps library order,
        // and that order decides which track the fallback passes try first. linked holds store
        // keys already matched, so the second loop skips them.
        java.util.LinkedHashMap<String, JSONObject> jobs = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, JSONObject> downloadedTracks = new java.util.LinkedHashMap<>();
        java.util.Set<String> linked = new java.util.HashSet<>();
        if (tracks != null) for (Iterator<String> keys = tracks.keys(); keys.hasNext();) {
            String id = keys.next();
            JSONObject media = tracks.optJSONObject(id);
            JSONObject job = media == null ? null : active.optJSONObject(media.optString("key"));
            if (job != null) {
                jobs.put(id, job); downloadedTracks.put(id, media); linked.add(media.optString("key"));
            }
        }
        for (Iterator<String> keys = active.keys(); keys.hasNext();) {
            String key = keys.next(); JSONObject job = active.optJSONObject(key);
            // Only unlinked entries flagged "audio" are added, and putIfAbsent keeps a library
            // track if a synthetic id collides with it.
            if (!linked.contains(key) && job != null && job.optBoolean("audio")) {
                JSONObject item = track(job); jobs.putIfAbsent(item.optString("id"), job);
                downloadedTracks.putIfAbsent(item.optString("id"), item);
            }
        }
        java.util.Map<String, Boolean> verified = new java.util.HashMap<>();
        // Results are memoised per id for this call. A queue id with no downloaded entry passes a
        // null row to MusicLibrary.playableDownloadedRow.
        java.util.function.Predicate<String> available = id -> verified.computeIfAbsent(id,
                __ -> !failed.contains(id) && !MusicLibrary.hidden(library, queueContext, id)
                        && MusicLibrary.playableDownloadedRow(context, jobs.get(id)));
        // On an automatic advance with repeat 2, the finished track is offered again if it is still
        // available.
        if (automatic && repeat == 2 && finished >= 0 && finished < queue.length()) {
            JSONObject current = queue.optJSONObject(finished);
            if (available.test(current.optString("id"))) return new Choice(finished, current, false);
        }
        // Math.max lets a finished index of -1 start the scan at the first entry.
        for (int offset = Math.max(0, finished + 1); offset < queue.length(); offset++) {
            JSONObject item = queue.optJSONObject(offset);
            if (item != null && available.test(item.optString("id"))) return new Choice(offset, item, false);
        }
        // Repeat value 1 wraps around to the start and scans up to and including the finished
        // entry, skipping items QueueEdits.manual marks.
        if (repeat == 1) {
            for (int offset = 0; offset <= finished && offset < queue.length(); offset++) {
                JSONObject item = queue.optJSONObject(offset);
                if (item != null && !QueueEdits.manual(item) && available.test(item.optString("id"))) return new Choice(offset, item, false);
            }
        }
        // An empty id when finished is out of range, so the first two passes exclude no current
        // track.
        String current = finished >= 0 && finished < queue.length() ? queue.optJSONObject(finished).optString("id") : "";
        // Fall back to any downloaded track, relaxing the filters on each later pass.
        for (int pass = 0; pass < 3; pass++) for (java.util.Map.Entry<String, JSONObject> entry : downloadedTracks.entrySet()) {
            String id = entry.getKey();
            // Pass 0 skips the current track and played ids, pass 1 allows played ids, and pass 2
            // also allows the current track. The autoplay artist filter holds on every pass. If
            // the only downloaded track is the one that just finished, pass 2 returns it with
            // newCycle true.
            if ((pass < 2 && id.equals(current)) || (pass == 0 && played.contains(id)) || (autoplay != null && !sameArtist(entry.getValue(), autoplay))
                    || !available.test(id)) continue;
            int existing = -1;
            // The first queue entry with the same id supplies the index; otherwise it stays -1.
            for (int offset = 0; offset < queue.length(); offset++) if (id.equals(queue.optJSONObject(offset).optString("id"))) { existing = offset; break; }
            return new Choice(existing, entry.getValue(), pass > 0);
        }
        return null;
    }
    private DownloadedQueue() {}
}
