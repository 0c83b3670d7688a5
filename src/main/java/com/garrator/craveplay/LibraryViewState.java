/*
 * Keeps one process-wide view of the music library, with each track's download status and
 * progress, built on a single background thread. The data counts as current while the revisions it
 * was built from still equal MusicLibrary.revision and OfflineStore.revision. refresh starts a
 * rebuild only when it is stale and no build is running, and registered listeners run on the main
 * thread after each successful build. snapshot returns whatever is cached at once, which may be
 * stale, and requests a refresh.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class LibraryViewState {
    static final class Snapshot {
        /**
         * library is null until the first successful build, and version rises by one with each
         * build.
         */
        final JSONObject library, downloads, progress; final long version;
        Snapshot(JSONObject library, JSONObject downloads, JSONObject progress, long version) {
            this.library = library; this.downloads = downloads; this.progress = progress; this.version = version;
        }
    }
    private static LibraryViewState shared; private final Context app;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean loading = new AtomicBoolean();
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile Snapshot snapshot = new Snapshot(null, new JSONObject(), new JSONObject(), 0);
    /**
     * counter is touched only on the worker thread.
     */
    private volatile long libraryRevision = -1, downloadRevision = -1; private long counter;
    static synchronized LibraryViewState get(Context c) {
        // Holding the application context keeps the shared instance from retaining an activity.
        if (shared == null) shared = new LibraryViewState(c.getApplicationContext());
        return shared;
    }
    private LibraryViewState(Context c) { app = c; }
    void addListener(Runnable listener) { listeners.add(listener); refresh(); }
    void removeListener(Runnable listener) { listeners.remove(listener); }
    Snapshot snapshot() { refresh(); return snapshot; }
    boolean knownNotDownloaded(String trackId) {
        Snapshot current = snapshot;
        // True only when the snapshot is current and the track's status is not "complete"; while
        // data is stale or unloaded it returns false.
        return current.library != null && libraryRevision == MusicLibrary.revision
                && downloadRevision == OfflineStore.revision && !"complete".equals(current.downloads.optString(trackId));
    }
    void refresh() {
        if (snapshot.library != null && libraryRevision == MusicLibrary.revision
                && downloadRevision == OfflineStore.revision) return;
        // Only one build runs at a time. A change made during a build is picked up by the next
        // refresh call, not by this one.
        if (!loading.compareAndSet(false, true)) return;
        worker.execute(() -> {
            try {
                // Revisions are read before the data, so a change made while reading leaves older
                // revisions stored and forces another rebuild.
                long expectedLibrary = MusicLibrary.revision, expectedDownloads = OfflineStore.revision;
                JSONObject library = MusicLibrary.snapshot(app), downloads = new JSONObject(), progress = new JSONObject();
                JSONObject tracks = library.optJSONObject("tracks");
                if (tracks != null) for (Iterator<String> keys = tracks.keys(); keys.hasNext();) {
                    String id = keys.next(); JSONObject track = tracks.getJSONObject(id);
                    String status = track.optString("status"); long total = track.optLong("totalBytes");
                    // Progress is 1 for complete tracks, bytes over total clamped to 0 to .99 when
                    // the total is known, and -1 otherwise: 500 of 1000 gives .5, while 1000 of
                    // 1000 without "complete" gives .99.
                    downloads.put(id, status); progress.put(id, "complete".equals(status) ? 1D : total > 0
                            ? Math.min(.99, Math.max(0, track.optLong("bytes") / (double) total)) : -1D);
                }
                snapshot = new Snapshot(library, downloads, progress, ++counter);
                libraryRevision = expectedLibrary; downloadRevision = expectedDownloads;
            } catch (Exception ignored) {
                // A failed build keeps the previous snapshot and revisions and notifies no one,
                // and finally still clears the loading flag.
                return;
            } finally { loading.set(false); }
            ui.post(() -> { for (Runnable listener : listeners) listener.run(); });
        });
    }
}
