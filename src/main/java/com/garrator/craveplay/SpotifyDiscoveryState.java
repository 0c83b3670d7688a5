/*
 * Keeps one discovery run as a JSON object in an atomically replaced file under the app's files
 * directory, and moves it through its lifecycle. begin creates or resumes the run and returns its
 * id. progress, checkpoint, attempt and complete then change it only while the stored id matches
 * and the status is "running"; otherwise they return false or -1 without writing. status and
 * selection use a weaker guard or none, and they swallow failures. Each method that reads the file
 * and writes it back is synchronized on the class, and lifecycle changes also report an analytics
 * event through usage.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists resumable playlist discovery state in app storage. */
public final class SpotifyDiscoveryState {
    private SpotifyDiscoveryState() {}

    /**
     * All methods share this single file; AtomicFile keeps a backup during a write, so an
     * interrupted write leaves the previous contents readable.
     */
    static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "spotify-discovery.json"));
    }

    /**
     * A missing file means no run has started and yields an empty object. Any other failure,
     * including malformed JSON, becomes an IllegalStateException, so corrupt state is not mistaken
     * for an empty one.
     */
    static synchronized JSONObject read(Context context) {
        try {
            return new JSONObject(new String(file(context).readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException ignored) {
            return new JSONObject();
        } catch (Exception ex) {
            throw new IllegalStateException("Couldn't read saved playlist discovery.", ex);
        }
    }

    /**
     * Writes the whole object as UTF-8 JSON. On any error, failWrite discards the partial file and
     * keeps the old one, and the exception is rethrown to the caller.
     */
    static synchronized void write(Context context, JSONObject state) throws Exception {
        AtomicFile file = file(context);
        FileOutputStream output = file.startWrite();
        try {
            output.write(state.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception ex) {
            file.failWrite(output);
            throw ex;
        }
    }

    /**
     * Public view of the state: a file with no status reads as idle, and a read failure is
     * returned as status "failed" with the exception message instead of being thrown.
     */
    public static synchronized JSONObject snapshot(Context context) {
        try {
            JSONObject state = read(context);
            if (!state.has("status")) state.put("status", "idle");
            return state;
        } catch (Exception ex) {
            JSONObject state = new JSONObject();
            // The inner catch keeps snapshot from throwing even if building the fallback object
            // fails.
            try { state.put("status", "failed").put("error", ex.getMessage()); }
            catch (Exception ignored) {}
            return state;
        }
    }

    /**
     * Same as the three-argument form with no login data, so a login already stored on a resumed
     * run is kept.
     */
    static synchronized String begin(Context context, boolean resume) throws Exception {
        return begin(context, resume, null);
    }

    /**
     * Starts a fresh record unless resume is true and an id exists. Resuming keeps choices,
     * checkpoint and counts but still resets attempts and error. Example: resume=true on a file
     * with no id creates a new record with a random id.
     */
    static synchronized String begin(Context context, boolean resume, JSONObject login) throws Exception {
        JSONObject state = read(context);
        if (!resume || !state.has("id")) {
            state = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("startedAt", System.currentTimeMillis())
                    .put("choices", new JSONArray())
                    .put("checkpoint", new JSONObject())
                    .put("checked", 0).put("total", 0).put("missing", new JSONArray());
        }
        // The login data is copied through its JSON text, so later edits to the caller's object
        // don't reach the stored state.
        if (login != null) state.put("login", new JSONObject(login.toString()));
        state.put("status", "running").put("error", "").put("attempts", 0)
                .put("updatedAt", System.currentTimeMillis());
        // The state is written before usage, which increments the analytics sequence and writes
        // the file again.
        write(context, state);
        usage(context, state);
        return state.getString("id");
    }

    /**
     * Negative counts are clamped to 0, so checked=-3 and total=10 stores 0 of 10. A mismatched id
     * or a non-running status returns false without writing.
     */
    static synchronized boolean progress(Context context, String id, int checked, int total, boolean recovering)
            throws Exception {
        JSONObject state = read(context);
        if (!id.equals(state.optString("id")) || !"running".equals(state.optString("status"))) return false;
        state.put("checked", Math.max(0, checked)).put("total", Math.max(0, total))
                .put("recovering", recovering).put("error", "")
                .put("updatedAt", System.currentTimeMillis());
        write(context, state);
        return true;
    }

    /**
     * The checkpoint is checked before anything is stored: expected must be present and not
     * negative, and visited and items must both be arrays.
     */
    static synchronized boolean checkpoint(Context context, String id, JSONObject checkpoint) throws Exception {
        JSONObject state = read(context);
        if (!id.equals(state.optString("id")) || !"running".equals(state.optString("status"))) return false;
        JSONArray visited = checkpoint.optJSONArray("visited");
        JSONArray items = checkpoint.optJSONArray("items");
        int total = checkpoint.optInt("expected", -1);
        if (total < 0 || visited == null || items == null) throw new IOException("Incomplete discovery checkpoint");
        // Each visited position must lie in 1..expected and appear only once. With expected 3,
        // visited [1,3,3] fails on the second 3 because seen.add returns false, and [0] fails the
        // range check.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < visited.length(); i++) {
            int position = visited.getInt(i);
            if (position < 1 || position > total || !seen.add(position)) {
                throw new IOException("Invalid discovery position");
            }
        }
        // Each item needs a URI accepted by validUri and a title of 1 to 200 characters. One bad
        // item rejects the whole checkpoint, and nothing is written.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!SpotifyWebImportActivity.validUri(item.optString("uri"))
                    || item.optString("title").isEmpty() || item.optString("title").length() > 200) {
                throw new IOException("Invalid discovery item");
            }
        }
        // checked is taken from the number of visited positions, so it cannot drift from the
        // checkpoint contents.
        state.put("checkpoint", checkpoint).put("checked", visited.length()).put("total", total)
                .put("updatedAt", System.currentTimeMillis());
        write(context, state);
        return true;
    }

    /**
     * Ends a running run as "partial" when the report sets incomplete, otherwise as "complete".
     * total is required, because getInt throws without it. checked defaults to total, so a report
     * {total: 5} records 5 of 5.
     */
    static synchronized boolean complete(Context context, String id, JSONArray choices, JSONObject report) throws Exception {
        JSONObject state = read(context);
        if (!id.equals(state.optString("id")) || !"running".equals(state.optString("status"))) return false;
        int total = report.getInt("total");
        int checked = report.optInt("checked", total);
        state.put("status", report.optBoolean("incomplete") ? "partial" : "complete")
                .put("choices", choices)
                .put("checked", checked).put("total", total)
                .put("missing", report.optJSONArray("missing") == null ? new JSONArray() : report.getJSONArray("missing"))
                .put("recovering", false).put("error", "")
                .put("updatedAt", System.currentTimeMillis());
        write(context, state);
        usage(context, state);
        return true;
    }

    /**
     * Sets any status for the matching id whether or not the run is still running. A mismatched id
     * does nothing, and failures are swallowed.
     */
    static synchronized void status(Context context, String id, String status, String error) {
        try {
            JSONObject state = read(context);
            if (!id.equals(state.optString("id"))) return;
            state.put("status", status).put("error", error == null ? "" : error)
                    .put("updatedAt", System.currentTimeMillis());
            write(context, state);
            usage(context, state);
        } catch (Exception ignored) {}
    }

    /**
     * Increments the retry counter of a running run and returns the new count; a stored 1 becomes
     * 2. A return of -1 means the run is no longer the current running one.
     */
    static synchronized int attempt(Context context, String id, String error) throws Exception {
        JSONObject state = read(context);
        if (!id.equals(state.optString("id")) || !"running".equals(state.optString("status"))) return -1;
        int attempts = state.optInt("attempts") + 1;
        state.put("attempts", attempts).put("error", error);
        write(context, state);
        return attempts;
    }

    /**
     * Stores the chosen ids with no id or status check, so they apply to whatever run is on file;
     * errors are ignored.
     */
    static synchronized void selection(Context context, Set<String> ids) {
        try {
            JSONObject state = read(context);
            state.put("selected", new JSONArray(ids));
            write(context, state);
        } catch (Exception ignored) {}
    }

    /** Bumps the analytics sequence, saves it and reports the current discovery state. */
    static void usage(Context context, JSONObject snapshot) {
        try {
            // The sequence is saved before sending, so the next event for this run gets a higher
            // number. If that write fails, the catch drops the event as well.
            long sequence = snapshot.optLong("analyticsSequence") + 1;
            snapshot.put("analyticsSequence", sequence);
            write(context, snapshot);
            JSONObject event = SpotifyImportAnalytics.identity(context)
                    .put("checked", snapshot.optInt("checked"))
                    .put("total", snapshot.optInt("total"))
                    .put("playlists", snapshot.optJSONArray("choices") == null ? 0 : snapshot.getJSONArray("choices").length())
                    .put("retries", snapshot.optInt("attempts"));
            // Login timing fields are added only when a login object was stored by begin.
            JSONObject login = snapshot.optJSONObject("login");
            if (login != null) {
                event.put("login_operation_id", login.optString("login_operation_id"))
                        .put("verification_shown_at", login.optLong("verification_shown_at"))
                        .put("verification_passed_at", login.optLong("verification_passed_at"));
            }
            // startedAt falls back to the current time when the record lacks it.
            SpotifyImportAnalytics.send(context, "discovery", snapshot.optString("id"),
                    snapshot.optString("status"), sequence, snapshot.optLong("startedAt", System.currentTimeMillis()), event);
        } catch (Exception ignored) {}
    }

    /**
     * AtomicFile.delete removes the file and its backup. The next read then returns an empty
     * object, and snapshot reports idle.
     */
    static synchronized void clear(Context context) {
        file(context).delete();
    }
}
