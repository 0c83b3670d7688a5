package com.garrator.craveplay;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * Tracks already read from one playlist, kept while its import is retried so the next reader can
 * seed the page script with them. One JSON array per playlist URI, in app-private storage; the
 * import service caps it at 1,000 tracks.
 */
final class SpotifyTrackCheckpoints {
    private SpotifyTrackCheckpoints() {}

    /**
     * The URI is percent-encoded into the file name, e.g. "spotify:playlist:…" becomes
     * "spotify%3Aplaylist%3A….json".
     */
    static AtomicFile file(Context context, String uri) {
        return new AtomicFile(new File(new File(context.getFilesDir(), "spotify-checkpoints"),
                Uri.encode(uri) + ".json"));
    }

    /**
     * A missing or unreadable checkpoint reads as no tracks, because reading starts over then
     * anyway.
     */
    static synchronized JSONArray read(Context context, String uri) {
        try {
            return new JSONArray(new String(file(context, uri).readFully(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * AtomicFile keeps the previous checkpoint until the new one is complete. A failed write only
     * loses this checkpoint; the import itself goes on.
     */
    static synchronized void write(Context context, String uri, JSONArray tracks) {
        AtomicFile file = file(context, uri);
        FileOutputStream output = null;
        try {
            file.getBaseFile().getParentFile().mkdirs();
            output = file.startWrite();
            output.write(tracks.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception ignored) {
            if (output != null) file.failWrite(output);
        }
    }

    static synchronized void clear(Context context, String uri) {
        file(context, uri).delete();
    }
}
