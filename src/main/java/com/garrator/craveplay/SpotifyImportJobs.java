/*
 * Keeps one Spotify playlist import job as a single JSON document in an AtomicFile and runs its
 * whole lifecycle as read-modify-write steps, each of which rewrites the full file. enqueue
 * creates or extends the job's queue and starts the service. A worker then calls claim to lease
 * the next ready item and reports back through progress, pageRefresh, finished, retry, unavailable
 * or release; each of these first checks through leased that the job id, the running status and
 * the lease token still match. snapshot condenses the file into a progress summary for the UI.
 * pause, cancel, activate, authenticated and status move the job between running, paused,
 * needs_login, cancelled and complete. Every method that reads or writes the file directly is
 * static synchronized on the class, so their read-modify-write sequences never interleave within
 * this process.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpotifyImportJobs {
    /**
     * Attempt count at which claim moves an item to its last priority pass, snapshot counts a
     * waiting item as deferred, retryDelay switches to long backoff, and retry marks an item
     * failed if its code is unrecoverable.
     */
    static final int MAX_ATTEMPTS = 5;

    /**
     * Transient failures are retryable beyond MAX_ATTEMPTS: network_ prefixes, _stalled suffixes,
     * the named page and reader codes, and HTTP 408, 425, 429 and any 5xx. A null code never is.
     * matches must cover the whole string, so "http_503" passes and "http_5031" does not.
     */
    static boolean recoverable(String error) {
        return error != null && (error.startsWith("network_") || error.endsWith("_stalled")
                || error.equals("playlist_not_ready") || error.equals("playlist_read_timeout")
                || error.equals("reader_setup") || error.equals("renderer_exit")
                || error.equals("invalid_transfer") || error.equals("library_grid_changed")
                || error.matches("http_(408|425|429|5[0-9]{2})"));
    }

    /**
     * Backoff in milliseconds. Below MAX_ATTEMPTS, or for unrecoverable codes, it is 3 s per
     * attempt up to 30 s (0 or 1 → 3 s, 4 → 12 s, 10 or more → 30 s). Recoverable codes at
     * MAX_ATTEMPTS or beyond double from 30 s up to 5 min (5 → 30 s, 6 → 60 s, 8 → 240 s, 9 or
     * more → 300 s). The minimum argument is a lower bound on both results.
     */
    static long retryDelay(String error, int attempts, long minimum) {
        // Example: "http_503" at 7 attempts shifts by min(4, 2) = 2, giving 4 × 30 s = 120 s; the
        // shift is capped at 4 so the product can't grow without bound before the 5‑minute clamp.
        if (recoverable(error) && attempts >= MAX_ATTEMPTS) {
            return Math.max(minimum,
                    Math.min(5 * 60_000L, (1L << Math.min(4, attempts - MAX_ATTEMPTS)) * 30_000L));
        }
        // Math.max(1, attempts) keeps zero or negative counts from producing no delay. For
        // example, an unrecoverable code at 6 attempts gives 18 s.
        return Math.max(minimum, Math.min(30_000L, Math.max(1, attempts) * 3_000L));
    }

    /**
     * Rejects a playlist only when its artwork host is lexicon-assets.spotifycdn.com and its path
     * starts with /dj-, both compared case-insensitively. Missing or empty artwork parses to a
     * null host and so passes. enqueue uses this to skip selections, and recover uses it to drop
     * queued items.
     */
    static boolean importableSource(JSONObject playlist) {
        Uri artwork = Uri.parse(playlist.optString("artwork"));
        String path = artwork.getPath();
        return !"lexicon-assets.spotifycdn.com".equalsIgnoreCase(artwork.getHost())
                || path == null
                || !path.toLowerCase(Locale.ROOT).startsWith("/dj-");
    }
    private SpotifyImportJobs() {}

    /**
     * The file name is fixed, so there is at most one saved import job. A new AtomicFile wrapper
     * is built on each call.
     */
    static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "spotify-import-job.json"));
    }

    /**
     * A missing file means no job and yields an empty object, whose optString lookups return "" so
     * every status check fails. Any other read or parse error becomes an unchecked
     * IllegalStateException, which callers that catch Exception absorb.
     */
    static synchronized JSONObject read(Context c) {
        try {
            return new JSONObject(new String(file(c).readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            return new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read the saved Spotify import.", e);
        }
    }

    /**
     * AtomicFile only replaces the saved job on finishWrite. failWrite discards the partial
     * output, so a failed write leaves the previous job intact before the error is rethrown.
     */
    static synchronized void write(Context c, JSONObject job) throws Exception {
        AtomicFile atomic = file(c);
        FileOutputStream output = atomic.startWrite();
        try {
            output.write(job.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (Exception e) {
            atomic.failWrite(output);
            throw e;
        }
    }

    public static synchronized JSONObject snapshot(Context c) {
        try {
            JSONObject job = read(c);
            JSONObject response = new JSONObject();
            JSONArray queue = job.optJSONArray("queue");
            int total = queue == null ? 0 : queue.length();
            int completed = 0;
            int failed = 0;
            double progress = 0;
            int loaded = 0;
            int tracks = 0;
            int active = 0;
            int deferred = 0;
            long retryAt = 0;
            String title = "";
            // The job-level error is reported as stored, separate from the per-item errors
            // gathered into the active list.
            String error = job.optString("error");
            JSONArray activeItems = new JSONArray();
            if (queue != null) for (int i = 0; i < total; i++) {
                JSONObject item = queue.getJSONObject(i);
                String state = item.optString("state");
                if ("complete".equals(state)) {
                    completed++;
                }
                else if ("failed".equals(state)) failed++;
                else {
                    boolean reading = "reading".equals(state);
                    // A pending item with a positive retryAt was rescheduled by retry and is shown
                    // as retrying. claim, activate and unavailable reset retryAt to 0.
                    boolean retrying = "pending".equals(state) && item.optLong("retryAt") > 0;
                    if (retrying) {
                        // Deferred counts waiting items that have reached MAX_ATTEMPTS and are
                        // therefore on the long backoff.
                        if (item.optInt("attempts") >= MAX_ATTEMPTS) deferred++;
                        long itemRetryAt = item.optLong("retryAt");
                        // nextRetryAt keeps the earliest positive retryAt among waiting items; 0
                        // means nothing is scheduled.
                        if (retryAt == 0 || itemRetryAt < retryAt) retryAt = itemRetryAt;
                    }
                    int itemLoaded = item.optInt("loaded");
                    int itemTotal = item.optInt("totalItems");
                    // Each unfinished item with a known total adds a fraction clamped to 0..1. For
                    // example, 50 of 200 loaded adds 0.25; fresh pending items add nothing.
                    if (itemTotal > 0) progress += Math.min(1, Math.max(0, itemLoaded / (double) itemTotal));
                    if (reading || retrying) {
                        activeItems.put(new JSONObject().put("index", i).put("title", item.optString("title"))
                                .put("loaded", itemLoaded).put("totalItems", itemTotal)
                                .put("state", reading ? "reading" : "retrying")
                                .put("error", item.optString("error"))
                                .put("retryAt", item.optLong("retryAt")));
                        // Only reading items feed loaded, totalItems and activeCount. Retrying
                        // items appear in the active list but are not counted there.
                        if (reading) {
                            active++;
                            loaded += itemLoaded;
                            tracks += itemTotal;
                        }
                        // The title comes from the first reading or retrying item, but the first
                        // reading item overrides an earlier retrying one. For queue [retrying A,
                        // reading B] it is B. active equals 1 only at the first reading item, so
                        // later reading items don't override it.
                        if (title.isEmpty() || reading && active == 1) title = item.optString("title");
                    }
                }
            }
            String status = job.optString("status", "idle");
            // Finished items count fully. For example, 4 items with 1 complete, 1 failed and one
            // reading at 50/200 give (2 + 0.25) × 100 / 4 = 56.25.
            double percent = total == 0 ? 0 : ((completed + failed) + progress) * 100 / total;
            // Percent is held at 99.9 or below until claim has marked the job complete, so the UI
            // never shows 100 while work remains.
            return response.put("id", job.optString("id")).put("status", status).put("total", total)
                    .put("completed", completed).put("failed", failed)
                    .put("percent", "complete".equals(status) ? 100
                            : Math.min(99.9, percent))
                    .put("currentTitle", title).put("loaded", loaded).put("totalItems", tracks)
                    .put("error", error).put("active", activeItems).put("activeCount", active)
                    .put("deferred", deferred).put("nextRetryAt", retryAt)
                    .put("completionDismissed", job.optBoolean("completionDismissed"));
        } catch (Exception e) {
            // Any failure, including a corrupt file surfacing from read, yields a minimal paused
            // summary carrying the message and an empty active list, so callers still get a
            // status.
            JSONObject unavailable = new JSONObject();
            try {
                unavailable.put("status", "paused").put("error", e.getMessage())
                        .put("active", new JSONArray());
            } catch (JSONException ignored) {}
            return unavailable;
        }
    }

    /**
     * Writes only when a completed job's banner flag is not yet set, which avoids needless
     * rewrites. claim resets the flag to false each time a job completes. Errors are ignored.
     */
    static synchronized void dismissCompletedBanner(Context c) {
        try {
            JSONObject job = read(c);
            if ("complete".equals(job.optString("status"))
                    && !job.optBoolean("completionDismissed")) {
                job.put("completionDismissed", true);
                write(c, job);
            }
        } catch (Exception ignored) {}
    }

    /**
     * A running, paused or needs_login job is extended; any other state, including complete or
     * cancelled, is replaced by a new job with a fresh UUID. The write comes after the loop, so an
     * invalid URI or an empty result throws before anything is saved.
     */
    public static synchronized void enqueue(Context c, JSONArray selected) throws Exception {
        JSONObject job = read(c);
        boolean active = "running".equals(job.optString("status"))
                || "paused".equals(job.optString("status"))
                || "needs_login".equals(job.optString("status"));
        if (!active) job = new JSONObject().put("id", java.util.UUID.randomUUID().toString())
                .put("queue", new JSONArray()).put("startedAt", System.currentTimeMillis())
                .put("analyticsAccount", SpotifyImportAnalytics.identity(c).toString());
        JSONArray queue = job.getJSONArray("queue");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < queue.length(); i++) {
            // getString throws if a stored item has no uri.
            seen.add(queue.getJSONObject(i).getString("uri"));
        }
        for (int i = 0; i < selected.length(); i++) {
            JSONObject source = selected.getJSONObject(i);
            // Unavailable and DJ-style sources are skipped silently rather than rejected.
            if (source.optBoolean("unavailable")) continue;
            if (!importableSource(source)) continue;
            String uri = source.getString("uri");
            if (!SpotifyWebImportActivity.validUri(uri)) throw new IOException("Invalid Spotify playlist.");
            // seen.add returns false for duplicates. A playlist that is already queued, or
            // selected twice, is added once, with a fresh count of zero attempts.
            if (seen.add(uri)) queue.put(new JSONObject().put("uri", uri)
                    .put("title", source.optString("title", "Spotify playlist"))
                    .put("artwork", RecentHome.artwork(source.optString("artwork")))
                    .put("state", "pending").put("attempts", 0)
                    .put("untitled", source.optBoolean("untitled")));
        }
        // For example, a new job whose selections were all unavailable ends up here.
        if (queue.length() == 0) throw new IOException("Choose at least one playlist.");
        // Adding playlists also resumes a paused or needs_login job, then records analytics and
        // restarts the service.
        job.put("status", "running").put("error", "");
        write(c, job);
        SpotifyImportAnalytics.job(c, job, null);
        SpotifyImportService.resume(c);
    }

    /**
     * Returns false without writing when the id no longer matches the saved job. A same-status
     * call still rewrites the error, but analytics are recorded only on an actual transition.
     */
    static synchronized boolean status(Context c, String id, String status,
            String error) throws Exception {
        JSONObject job = read(c);
        if (!id.equals(job.optString("id"))) return false;
        boolean unchanged = status.equals(job.optString("status"));
        job.put("status", status).put("error", error == null ? "" : error);
        write(c, job);
        if (!unchanged) SpotifyImportAnalytics.job(c, job, null);
        return true;
    }

    /**
     * Clearing the lease makes every later leased check by the previous holder fail. attempts and
     * retryAt are left for the caller to set.
     */
    static void pending(JSONObject item) throws JSONException {
        item.put("state", "pending").put("loaded", 0).put("totalItems", 0);
        item.remove("lease");
    }

    /**
     * Items left reading lose their lease and go back to pending, and items now rejected by
     * importableSource are dropped. The rest keep their order, but their indices shift after any
     * removal.
     */
    static synchronized void recover(Context c, String id) throws Exception {
        JSONObject job = read(c);
        if (!id.equals(job.optString("id"))) return;
        JSONArray queue = job.getJSONArray("queue");
        JSONArray recovered = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            if (!importableSource(item)) continue;
            if ("reading".equals(item.optString("state"))) pending(item);
            recovered.put(item);
        }
        job.put("queue", recovered);
        write(c, job);
    }

    /**
     * Runs three passes: items never tried, then items with fewer than MAX_ATTEMPTS, then the
     * rest, each pass in queue order. The first pending item whose retryAt has arrived is leased
     * under a new UUID and returned as a copy with its index. For example, [A with 2 attempts, B
     * with 0] yields B first.
     */
    static synchronized JSONObject claim(Context c, String id) throws Exception {
        JSONObject job = read(c);
        if (!id.equals(job.optString("id"))
                || !"running".equals(job.optString("status"))) return null;
        JSONArray queue = job.getJSONArray("queue");
        long now = System.currentTimeMillis();
        boolean waiting = false;
        for (int group = 0; group < 3; group++) for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.getJSONObject(i);
                String itemState = item.optString("state");
                // Complete and failed items are never claimed and don't hold the job open.
                if (!"pending".equals(itemState) && !"reading".equals(itemState)) continue;
                int itemGroup = item.optInt("attempts") == 0 ? 0
                        : item.optInt("attempts") < MAX_ATTEMPTS ? 1 : 2;
                if (itemGroup != group) continue;
                // A retryAt of 0 or absent is always due.
                if ("pending".equals(itemState) && item.optLong("retryAt") <= now) {
                    item.put("state", "reading").put("lease", java.util.UUID.randomUUID().toString())
                            .put("loaded", 0).put("totalItems", 0).put("retryAt", 0);
                    job.put("error", "");
                    write(c, job);
                    return new JSONObject(item.toString()).put("index", i);
                }
                // Items still backing off, or leased by another reader, keep the job from being
                // declared complete.
                waiting = true;
            }
        // With no pending or reading item left, the job becomes complete and its banner is shown
        // again. null is returned both here and when everything is merely waiting.
        if (!waiting) {
            job.put("status", "complete").put("error", "").put("completionDismissed", false);
            write(c, job);
            SpotifyImportAnalytics.job(c, job, null);
        }
        return null;
    }

    /**
     * Works on a job the caller has just read under the class lock and returns the live item, so
     * the caller can mutate it and write the job back. null means the job was replaced or is no
     * longer running, the index is out of range, the item isn't reading, or the lease differs; any
     * of these drops reports from stale readers.
     */
    static JSONObject leased(JSONObject job, String id, int index,
            String lease) throws JSONException {
        if (!id.equals(job.optString("id"))
                || !"running".equals(job.optString("status"))) return null;
        JSONObject item = job.getJSONArray("queue").optJSONObject(index);
        if (item == null || !"reading".equals(item.optString("state"))
                || !lease.equals(item.optString("lease"))) return null;
        return item;
    }

    static synchronized boolean owns(Context c, String id, int index,
            String lease) throws Exception {
        return leased(read(c), id, index, lease) != null;
    }

    /**
     * Negative counts are stored as 0.
     */
    static synchronized boolean progress(Context c, String id, int index, String lease,
            int loaded, int total) throws Exception {
        JSONObject job = read(c);
        JSONObject item = leased(job, id, index, lease);
        if (item == null) return false;
        item.put("loaded", Math.max(0, loaded)).put("totalItems", Math.max(0, total));
        write(c, job);
        return true;
    }

    /**
     * readerState is copied by reparsing its JSON text, so the stored state is detached from the
     * caller's object.
     */
    static synchronized void pageRefresh(Context c, String id, int index, String lease,
            JSONObject readerState) throws Exception {
        JSONObject job = read(c);
        JSONObject item = leased(job, id, index, lease);
        if (item == null) return;
        item.put("pageRefreshes", item.optInt("pageRefreshes") + 1)
                .put("readerState", new JSONObject(readerState.toString()));
        write(c, job);
        SpotifyImportAnalytics.job(c, job, item);
    }

    static synchronized boolean finished(Context c, String id, int index,
            String lease) throws Exception {
        return finished(c, id, index, lease, 0);
    }

    static synchronized boolean finished(Context c, String id, int index, String lease,
            int skipped) throws Exception {
        return finished(c, id, index, lease, skipped, null);
    }

    /**
     * Only the first 100 report entries are examined. An entry is kept only when its id is empty
     * or 22 alphanumerics and its reason is one of the three listed, and only its id, position and
     * reason are stored. skipped_counts is stored as given.
     */
    static synchronized boolean finished(Context c, String id, int index, String lease,
            int skipped, JSONObject report) throws Exception {
        JSONObject job = read(c);
        JSONObject item = leased(job, id, index, lease);
        if (item == null) return false;
        item.put("skippedTracks", Math.max(0, skipped));
        if (report != null) {
            JSONArray reportItems = report.optJSONArray("skipped_items");
            JSONArray storedItems = new JSONArray();
            if (reportItems != null) for (int i = 0; i < Math.min(100, reportItems.length()); i++) {
                    JSONObject source = reportItems.optJSONObject(i);
                    if (source == null) continue;
                    String sourceId = source.optString("id");
                    String reason = source.optString("reason");
                    if ((sourceId.isEmpty() || sourceId.matches("[A-Za-z0-9]{22}"))
                            && reason.matches("spotify_(metadata_empty|not_found|row_unavailable)")) {
                        storedItems.put(new JSONObject().put("id", sourceId)
                                .put("position", source.optInt("position")).put("reason", reason));
                    }
                }
            item.put("skippedItems", storedItems);
            if (report.optJSONObject("skipped_counts") != null) {
                item.put("skippedReasons", report.getJSONObject("skipped_counts"));
            }
        }
        // importedTracks takes the last reported loaded count before the counters are zeroed, so
        // this order matters.
        item.put("importedTracks", item.optInt("loaded"))
                .put("state", "complete").put("loaded", 0).put("totalItems", 0)
                .put("error", "");
        item.remove("lease");
        write(c, job);
        SpotifyImportAnalytics.job(c, job, item);
        return true;
    }

    static synchronized int retry(Context c, String id, int index, String lease,
            String safe, String code, long cooldown,
            boolean diagnostic) throws Exception {
        return retry(c, id, index, lease, safe, code, cooldown, diagnostic, null);
    }

    /**
     * Attempts grow only for diagnostic failures; other retries reschedule without counting. The
     * method returns the new count, or -1 for a stale lease. Example: 4 attempts plus a diagnostic
     * "network_x" gives 5, still pending, due in 30 s; an unrecoverable code gives 5 and the item
     * is marked failed.
     */
    static synchronized int retry(Context c, String id, int index, String lease,
            String safe, String code, long cooldown,
            boolean diagnostic, JSONObject readerState) throws Exception {
        JSONObject job = read(c);
        JSONObject item = leased(job, id, index, lease);
        if (item == null) return -1;
        int attempts = item.optInt("attempts") + (diagnostic ? 1 : 0);
        // Last progress is captured here because pending() zeroes loaded and totalItems.
        item.put("lastLoaded", item.optInt("loaded"))
                .put("lastTotal", item.optInt("totalItems"))
                .put("failureReason", code).put("lastFailure", safe);
        if (readerState != null) item.put("readerState", new JSONObject(readerState.toString()));
        pending(item);
        item.put("attempts", attempts).put("error", "").put("retryAt",
                System.currentTimeMillis() + retryDelay(code, attempts,
                        cooldown));
        if (attempts >= MAX_ATTEMPTS
                && !recoverable(code)) item.put("state", "failed");
        write(c, job);
        if (diagnostic) SpotifyImportAnalytics.job(c, job, item);
        return attempts;
    }

    /**
     * Marks the item failed at once, whatever its attempt count, and clears retryAt so snapshot
     * doesn't show it as retrying.
     */
    static synchronized boolean unavailable(Context c, String id, int index, String lease,
            String error) throws Exception {
        JSONObject job = read(c);
        JSONObject item = leased(job, id, index, lease);
        if (item == null) return false;
        item.put("lastLoaded", item.optInt("loaded"))
                .put("lastTotal", item.optInt("totalItems"));
        pending(item);
        item.put("state", "failed").put("error", error)
                .put("failureReason", "playlist_unavailable").put("lastFailure", error)
                .put("attempts", item.optInt("attempts") + 1).put("retryAt", 0);
        write(c, job);
        SpotifyImportAnalytics.job(c, job, item);
        return true;
    }

    /**
     * Unlike the other lease calls, this one needs only a matching id and lease, not a running job
     * or reading state, so a reader can still hand its item back after a pause.
     */
    static synchronized void release(Context c, String id, int index,
            String lease) throws Exception {
        JSONObject job = read(c);
        if (!id.equals(job.optString("id"))) return;
        JSONObject item = job.getJSONArray("queue").optJSONObject(index);
        if (item != null && lease.equals(item.optString("lease"))) {
            pending(item);
            write(c, job);
        }
    }

    /**
     * Exceptions are ignored so the service is always stopped. A cancelled job isn't active, so
     * the next enqueue starts a new one.
     */
    public static synchronized void cancel(Context c) {
        try {
            JSONObject job = read(c);
            if (job.has("id")) status(c, job.getString("id"), "cancelled", "");
        } catch (Exception ignored) {}
        SpotifyImportService.stop(c);
    }

    /**
     * Only a running job becomes paused; a needs_login or complete job keeps its status while the
     * service stops.
     */
    public static synchronized void pause(Context c) {
        try {
            JSONObject job = read(c);
            if (job.has("id") && "running".equals(job.optString("status"))) {
                status(c, job.getString("id"), "paused", "");
            }
        } catch (Exception ignored) {}
        SpotifyImportService.stop(c);
    }

    /**
     * Stops the service without touching the saved status, so a running job stays running and
     * claimable later.
     */
    static synchronized void suspendReader(Context c) {
        SpotifyImportService.stop(c);
    }

    /**
     * Not synchronized itself; activate takes the lock. If activate throws, the service isn't
     * resumed and the error is swallowed.
     */
    public static void resume(Context c) {
        try {
            activate(c);
            SpotifyImportService.resume(c);
        } catch (Exception ignored) {}
    }

    /**
     * A paused job simply resumes. A complete job restarts only if it has failed items, which are
     * reset to pending with zero attempts. needs_login, cancelled and running jobs are left
     * unchanged.
     */
    static synchronized void activate(Context c) throws Exception {
        JSONObject job = read(c);
        String status = job.optString("status");
        boolean changed = "paused".equals(status);
        if ("complete".equals(status)) {
            JSONArray queue = job.getJSONArray("queue");
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.getJSONObject(i);
                if ("failed".equals(item.optString("state"))) {
                    pending(item);
                    item.put("attempts", 0).put("error", "").put("retryAt", 0);
                    changed = true;
                }
            }
        }
        if (changed) {
            job.put("status", "running").put("error", "");
            write(c, job);
            SpotifyImportAnalytics.job(c, job, null);
        }
    }

    /**
     * An unreadable file throws an unchecked IllegalStateException to the caller.
     */
    static synchronized boolean needsLogin(Context c) {
        return "needs_login".equals(read(c).optString("status"));
    }

    /**
     * Resumes only a job waiting for login; the caller must still restart the service.
     */
    static synchronized void authenticated(Context c) throws Exception {
        JSONObject job = read(c);
        if ("needs_login".equals(job.optString("status"))) {
            job.put("status", "running").put("error", "");
            write(c, job);
            SpotifyImportAnalytics.job(c, job, null);
        }
    }
}
