/*
 * Background job started by both the periodic and the one-time schedules set up in
 * StreamAudioCache.get. It caps cached artwork at 32 MiB, prunes lyrics and expired audio, and
 * requeues itself for the next audio expiry.
 */
package com.garrator.craveplay;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

public final class StreamCacheCleanupWorker extends Worker {
    public StreamCacheCleanupWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        long now = System.currentTimeMillis();
        CacheMaintenance.pruneArtwork(new File(context.getCacheDir(), "spotify-art"),
                now, 32L * 1024L * 1024L);
        LyricsRepository.prune(new File(context.getCacheDir(), "lyrics"), now);
        long nextExpiry = StreamAudioCache.prune(context, now);
        // With the audio cache empty, the one-time chain stops until a later prune schedules it
        // again.
        if (!StreamAudioCache.get(context).getKeys().isEmpty()) {
            StreamAudioCache.scheduleNext(context, nextExpiry);
        }
        return ListenableWorker.Result.success();
    }
}
