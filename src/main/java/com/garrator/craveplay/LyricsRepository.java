package com.garrator.craveplay;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds lyrics on LRCLIB and keeps each found document in cache/lyrics for 30 days. Lookups run
 * one at a time on a worker thread; results come back on the main thread.
 */
final class LyricsRepository {
    static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000;
    private static LyricsRepository shared;
    private final File folder;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    static synchronized LyricsRepository get(Context context) {
        if (shared == null) shared = new LyricsRepository(context.getApplicationContext());
        return shared;
    }

    private LyricsRepository(Context context) {
        folder = new File(context.getCacheDir(), "lyrics");
    }

    /**
     * The track's duration in seconds; missing, non-finite or negative values give 0 (unknown).
     */
    static double duration(JSONObject track) {
        double value = track.optDouble("duration", 0);
        return Double.isFinite(value) && value > 0 ? value : 0;
    }

    /**
     * Delivers the cached or searched document, or null when none matches or the lookup fails.
     * Nothing is delivered after cancel.
     */
    Request load(JSONObject track, Consumer<LyricsDocument> callback) {
        String title = track.optString("title"), artist = track.optString("artist"),
                album = track.optString("album");
        double duration = duration(track);
        Request request = new Request();
        request.task = worker.submit(() -> {
            LyricsDocument document = null;
            try {
                File file = new File(folder, key(track.optString("id") + "\n" + title + "\n"
                        + artist + "\n" + album + "\n" + Math.round(duration)) + ".json");
                document = cached(file);
                if (document == null && !request.cancelled) {
                    document = LyricsDocument.select(search(request, title, artist, album),
                            title, artist, album, duration);
                    if (document != null) save(file, document);
                }
            } catch (Exception ignored) {}
            LyricsDocument result = document;
            main.post(() -> { if (!request.cancelled) callback.accept(result); });
        });
        return request;
    }

    /** Hex SHA-256, so any title or artist makes a safe file name. */
    static String key(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    /** A stale, unreadable or invalid file reads as a miss. */
    static LyricsDocument cached(File file) {
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > MAX_AGE) return null;
        try {
            return LyricsDocument.restore(new JSONObject(new String(new AtomicFile(file).readFully(),
                    StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Best effort: a failed write leaves the previous file, if any. */
    static void save(File file, LyricsDocument document) {
        file.getParentFile().mkdirs();
        AtomicFile target = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = target.startWrite();
            output.write(document.json().toString().getBytes(StandardCharsets.UTF_8));
            target.finishWrite(output);
        } catch (Exception ignored) {
            if (output != null) target.failWrite(output);
        }
    }

    /**
     * Searches by title and artist, and by album when one is known. The answer is a JSON array,
     * capped at 4 MiB.
     */
    static JSONArray search(Request request, String title, String artist, String album)
            throws Exception {
        Uri.Builder url = Uri.parse("https://lrclib.net/api/search").buildUpon()
                .appendQueryParameter("track_name", title).appendQueryParameter("artist_name", artist);
        if (!album.isEmpty()) url.appendQueryParameter("album_name", album);
        HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
        connection.setConnectTimeout(8_000); connection.setReadTimeout(12_000);
        connection.setRequestProperty("User-Agent", "CravePlay/1.13");
        // Published so cancel can drop the connection while it waits.
        request.connection = connection;
        try {
            if (request.cancelled) throw new IOException("Lyrics cancelled");
            if (connection.getResponseCode() != 200) throw new IOException("LYRICS_HTTP_" + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > 4 * 1024 * 1024) throw new IOException("Lyrics response too large");
                    output.write(buffer, 0, count);
                }
                return new JSONArray(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Deletes cached documents older than MAX_AGE, and AtomicFile leftovers of the same age. A
     * missing folder lists as null and is skipped.
     */
    static void prune(File dir, long nowMillis) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) if (nowMillis - file.lastModified() > MAX_AGE) file.delete();
    }

    static final class Request {
        volatile boolean cancelled;
        volatile Future<?> task;
        volatile HttpURLConnection connection;

        /** Drops a lookup still waiting and disconnects one in progress. */
        void cancel() {
            cancelled = true;
            Future<?> current = task;
            if (current != null) current.cancel(false);
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
        }
    }
}
