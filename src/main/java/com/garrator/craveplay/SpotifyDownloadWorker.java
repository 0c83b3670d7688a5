/*
 * A WorkManager job that matches one library track to a playable video, adds that video to the
 * offline download queue and marks the library track as queued. The input id and token identify
 * the track. If the stored token no longer matches, either before or after matching, the job ends
 * successfully without changing anything. DownloadFailurePolicy sorts failures: permanent ones
 * mark the track failed, and retryable ones mark it matching and hand off to a follow-up request
 * that retries with WorkManager backoff.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Resolves one saved Spotify track and queues it for offline download. */
public final class SpotifyDownloadWorker extends Worker {
    /**
     * Carries the audio quality into resolve and is cancelled from onStopped, so one object links
     * the two.
     */
    private final PageAudioPrefetch.Control control = new PageAudioPrefetch.Control();

    public SpotifyDownloadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Tags telemetry from this job as saved_download; the finally removes the tag whether
        // download returns or throws.
        Telemetry.source.set("saved_download");
        try {
            return download();
        } finally {
            Telemetry.source.remove();
        }
    }

    ListenableWorker.Result download() {
        Context context = getApplicationContext();
        String trackId = getInputData().getString("id");
        String token = getInputData().getString("token");
        JSONObject track = MusicLibrary.track(context, trackId);
        // A missing track or a different token ends the job as success, so WorkManager does not
        // retry it.
        if (track == null || !token.equals(track.optString("token"))) return ListenableWorker.Result.success();
        long matchStarted = SystemClock.elapsedRealtime();
        // The track's own audio quality wins, and the download preference is only the fallback.
        control.network.audioQuality = track.optString("audio_quality", MediaPreferences.download(context));
        try {
            JSONObject result = PageAudioPrefetch.get(context).resolve(track, control);
            String videoId = result.getString("id");
            JSONObject current = MusicLibrary.track(context, trackId);
            // Resolving can take a long time, so the track and token are read again, and the job
            // stops quietly if either changed or the work was stopped in the meantime.
            if (isStopped() || current == null || !token.equals(current.optString("token"))) return ListenableWorker.Result.success();
            String key = OfflineStore.enqueue(context, videoId,
                    track.optString("title"), true, false, track.optString("artist"));
            // The new offline entry is updated under its own current token and tagged with the
            // Spotify metadata and the chosen quality.
            OfflineStore.update(context, key, OfflineStore.get(context, key).optString("token"),
                    new JSONObject().put("spotify", track).put("audio_quality", control.network.audioQuality)
                            .put("spotify_title", track.optString("title")));
            MusicLibrary.update(context, trackId, token,
                    new JSONObject().put("key", key).put("status", "queued"));
        } catch (Exception ex) {
            // A stop during resolve surfaces as an exception here and is not reported as a
            // failure.
            if (isStopped()) return ListenableWorker.Result.success();
            Throwable cause = DownloadFailurePolicy.cause(ex);
            boolean retry = DownloadFailurePolicy.retryable(cause);
            Telemetry.download(context, track, "download_match", retry ? "retrying" : "error", 0L,
                    SystemClock.elapsedRealtime() - matchStarted, cause);
            try {
                MusicLibrary.update(context, trackId, token,
                        new JSONObject().put("status", retry ? "matching" : "failed")
                                .put("error", retry ? "" : DownloadFailurePolicy.message(cause)));
            } catch (Exception ignored) {}
            if (retry) {
                // The first retryable failure schedules a separate request; that request retries through WorkManager.
                if (getInputData().getBoolean("independent_retry", false)) return ListenableWorker.Result.retry();
                // A unique name per track and token with KEEP leaves at most one follow-up
                // pending, however often this fails. The follow-up waits 10 s, needs a network
                // connection and backs off exponentially from 30 s.
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SpotifyDownloadWorker.class)
                        .setInputData(new Data.Builder().putString("id", trackId).putString("token", token)
                                .putBoolean("independent_retry", true).build())
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInitialDelay(10L, TimeUnit.SECONDS)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                        .addTag("spotify-download").build();
                WorkManager.getInstance(context).enqueueUniqueWork("spotify-match-retry-" + trackId
                        + "-" + token, ExistingWorkPolicy.KEEP, request);
            }
            // This request always finishes here; any further retry runs in the follow-up request.
            return ListenableWorker.Result.success();
        }
        // Artwork extraction is best effort and is skipped after a stop; a failure there does not
        // change the result.
        try { if (!isStopped()) LocalExtractor.extract(context, "artwork", trackId); }
        catch (Exception ignored) {}
        return ListenableWorker.Result.success();
    }

    /**
     * Cancelling the shared control lets a resolve in progress end early.
     */
    @Override public void onStopped() { control.cancel(); }
}
