/*
 * Runs one offline download as a WorkManager job. doWork holds a process-wide lock and calls
 * download, which checks the stored manifest and token, resolves stream URLs through
 * LocalExtractor, then copies each direct stream with an OfflineTransfer while writing progress
 * and status back to OfflineStore. A failed attempt may be repeated once straight away, with the
 * proxy preferred, before WorkManager's own retry applies. onStopped reaches the running transfer,
 * lookup handle and thread through volatile fields that download, resolve and doWork set and
 * clear, so a stop from another thread can abort work in progress.
 */
package com.garrator.craveplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineWorker extends Worker {

    /**
     * Static and held for the whole of doWork, so at most one instance in this process downloads
     * at a time while others block.
     */
    static final Object TRANSFER_LOCK = new Object();
    /**
     * These three are set only while a transfer, a lookup or doWork is running, and onStopped
     * reads them from another thread, hence volatile.
     */
    private volatile OfflineTransfer activeTransfer;
    private volatile ProxyFallback.Cancellation activeCancellation;
    private volatile Thread workThread;
    /**
     * Counts immediate retries over the life of this instance; any nonzero value makes later
     * download calls prefer the proxy.
     */
    private int immediateRetries;
    /**
     * Written by download when a failure is retryable and read by doWork to decide whether to loop
     * once more.
     */
    private boolean retryRequested;
    public OfflineWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    /**
     * Only an unmetered Wi-Fi transport counts; a null capabilities result gives false.
     */
    static boolean onWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !manager.isActiveNetworkMetered();
    }

    /**
     * Builds the foreground notification. Zero bytes shows a preparing message, otherwise
     * megabytes with one decimal, e.g. 5242880 bytes shows 5.0 MB. The Cancel action uses
     * WorkManager's cancel intent for this work id, which stops the worker and leads to onStopped.
     */
    ForegroundInfo notification(String title, long bytes) {
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Called on every progress refresh; the channel is recreated each time with the same id.
        manager.createNotificationChannel(new NotificationChannel("downloads",
                L10n.t(context, "Offline downloads"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(context, 8,
                new Intent(context, MainActivity.class).putExtra("downloads", true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, "downloads")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(bytes == 0 ? L10n.t(context, "Preparing offline download…")
                        : L10n.f(context, "{size} MB saved", "size",
                        String.format(L10n.locale(context), "%.1f", bytes / 1048576.0)))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, L10n.t(context, "Cancel"),
                        WorkManager.getInstance(context).createCancelPendingIntent(getId())).build())
                .build();
        // Derives a per-job id from the work id, so each job updates its own notification, e.g. a
        // hash of -123456 gives 2000 + 23456 = 25456.
        int id = 2000 + Math.abs(getId().hashCode() % 100000);
        // On API 29 and later the notification is tagged with the data sync foreground service
        // type.
        return android.os.Build.VERSION.SDK_INT >= 29
                ? new ForegroundInfo(id, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(id, notification);
    }

    @Override
    public Result doWork() {
        // The lock stays held across both attempts, so another job waits for the whole run.
        synchronized (TRANSFER_LOCK) {
            workThread = Thread.currentThread();
            int retries = 0;
            try {
                // At most one immediate retry within this run.
                for (;;) {
                    // Cleared before each attempt so a request left from the previous attempt
                    // cannot cause another loop.
                    retryRequested = false;
                    Result result = download();
                    // Two failures in a row return the second attempt's result, e.g. Result.retry,
                    // to WorkManager.
                    if (!retryRequested || retries >= 1 || isStopped()) return result;
                    // Kept on the instance so the next download() sees it and sets preferProxy.
                    immediateRetries++;
                    retries++;
                }
            } finally {
                // Cleared so a later onStopped does not interrupt this thread after it has left
                // the run.
                workThread = null;
            }
        }
    }

    /**
     * Looks up the stream list for the manifest's id, as audio or play, through the proxy or the
     * direct extractor, publishing a cancellation handle so onStopped can abort the lookup.
     */
    private JSONObject resolve(Context context, JSONObject manifest,
                               boolean preferProxy) throws Exception {
        ProxyFallback.Cancellation cancel = new ProxyFallback.Cancellation();
        // Uses the quality saved with the item, falling back to the current download preference.
        cancel.audioQuality = manifest.optString("audio_quality", MediaPreferences.download(context));
        activeCancellation = cancel;
        JSONObject response;
        try {
            // Checked after the handle is published, so a stop that came just before still aborts.
            if (isStopped()) throw new InterruptedIOException("Download cancelled");
            // Uses the proxy when the policy mode is ON, or when preferProxy is set and the mode is
            // not OFF.
            boolean useProxy = (preferProxy && StreamingNetworkPolicy.mode(context) != StreamingNetworkPolicy.OFF)
                    || StreamingNetworkPolicy.mode(context) == StreamingNetworkPolicy.ON;
            if (useProxy) {
                response = LocalExtractor.extractProxy(context, manifest.optBoolean("audio") ? "audio" : "play",
                        manifest.getString("id"), cancel);
            } else {
                response = LocalExtractor.extract(context, manifest.optBoolean("audio") ? "audio" : "play",
                        manifest.getString("id"), false, cancel,
                        StreamingNetworkPolicy.mode(context) != StreamingNetworkPolicy.OFF);
            }
            // An error reply becomes AudioLookupException, which download retries.
            if (response.has("error")) throw new AudioLookupException(response);
            // A reply with a different id fails with a message download does not retry; a reply
            // without an id counts as matching.
            if (!manifest.getString("id").equals(response.optString("id", manifest.getString("id")))) {
                throw new IOException("MEDIA_RECORDING_CHANGED");
            }
        } finally {
            // Clears the field only if no newer lookup has replaced it.
            if (activeCancellation == cancel) activeCancellation = null;
        }
        return response;
    }

    /**
     * Takes format_id, or else the itag query parameter of the stream URL, and keeps it only if it
     * is 1 to 80 letters, digits, underscores, dots or dashes; otherwise, including a missing
     * value, returns an empty string.
     */
    static String format(JSONObject stream) {
        String id = stream.optString("format_id");
        if (id.isEmpty()) id = Uri.parse(stream.optString("url")).getQueryParameter("itag");
        return id != null && id.matches("[A-Za-z0-9_.-]{1,80}") ? id : "";
    }

    /**
     * Builds the transfer source for one track. The key joins id, audio flag, track count and
     * index, e.g. abc:true:2:1.
     */
    private OfflineTransfer.Source source(Context context, JSONObject manifest,
                                          JSONObject response, int index,
                                          int trackCount) throws Exception {
        JSONArray expected = response.getJSONArray("direct_streams");
        // A re-resolved reply with a different stream count throws a message download retries.
        if (expected.length() != trackCount) {
            throw new IOException("MEDIA_LAYOUT_CHANGED");
        }
        JSONObject stream = expected.getJSONObject(index);
        // -1 marks an unknown length.
        long length = stream.optLong("bytes", -1);
        DataSource upstream = DeviceProxy.transport(stream, 8_000, "SpotPremium-Download/1")
                .createDataSource();
        ChunkedDataSource source = new ChunkedDataSource(upstream, length,
                Telemetry.segmentListener(context, response, "saved_download", ""));
        return new OfflineTransfer.Source(
                manifest.getString("id") + ":" + manifest.optBoolean("audio")
                        + ":" + trackCount + ":" + index,
                OfflineWorker.format(stream), Uri.parse(stream.getString("url")), length, source);
    }

    /**
     * Performs one attempt and reports its outcome both in OfflineStore and as a Result.
     */
    Result download() {
        Context context = getApplicationContext();
        String key = getInputData().getString("key");
        String token = getInputData().getString("token");
        JSONObject manifest = OfflineStore.get(context, key);
        // A missing manifest or a different token means the entry no longer belongs to this job,
        // so it ends with success and writes nothing.
        if (manifest == null || !manifest.optString("token").equals(token)
                || isStopped()) return Result.success();
        File folder = new File(OfflineStore.root(context), key);
        folder.mkdirs();
        long startedAt = SystemClock.elapsedRealtime();
        // A one-element array so the progress lambda can update it; it starts from bytes already
        // recorded.
        long[] downloaded = {manifest.optLong("bytes")};
        Exception failure = null;
        boolean smart = manifest.optBoolean("smart");
        try {
            // Smart downloads wait through WorkManager retry until the setting is on and the
            // device is on unmetered Wi-Fi; this return leaves retryRequested false, so doWork
            // does not loop.
            if (smart && (!OfflineStore.smartEnabled(context) || !onWifi(context))) {
                return Result.retry();
            }
            // Blocks until the worker runs in the foreground, before any network work.
            setForegroundAsync(notification(manifest.optString("title"),
                    downloaded[0])).get();
            OfflineStore.update(context, key, token,
                    new JSONObject().put("status", "downloading").put("error", ""));
            // After any earlier attempt, resolve takes the preferProxy path.
            boolean preferProxy = getRunAttemptCount() > 0 || immediateRetries > 0;

            JSONObject response = resolve(context, manifest, preferProxy);
            JSONArray expected = response.getJSONArray("direct_streams");
            JSONArray saved = new JSONArray();
            long declaredTotal = 0;
            // Unknown lengths count as zero, so the total understates when any stream lacks a
            // size.
            for (int index = 0; index < expected.length(); index++) {
                declaredTotal += Math.max(0, expected.getJSONObject(index).optLong("bytes", -1));
            }
            // e.g. two 300 MB streams fail here without retry, as a plain IOException with this
            // message is not in the retry list.
            if (declaredTotal > 500L * 1024 * 1024) {
                throw new IOException("This item exceeds the 500 MB per-download limit.");
            }
            OfflineStore.update(context, key, token,
                    new JSONObject().put("totalBytes", declaredTotal));
            // With no declared size, 100 MB of room is requested instead.
            if (smart) OfflineStore.makeSmartRoom(context, declaredTotal > 0
                    ? declaredTotal : 100L * 1024 * 1024);
            // Excludes this item's own recorded bytes so a resumed item is not counted twice.
            long otherSmartBytes = smart ? Math.max(0,
                    OfflineStore.smartBytes(context) - manifest.optLong("bytes")) : 0;
            long previous = 0;
            long[] lastSave = {0};
            long[] lastCheck = {0};
            for (int index = 0; index < expected.length(); index++) {
                // Each stream has its own partial, final and resume files, so a later attempt can
                // resume stream by stream.
                File partial = new File(folder, "stream-" + index + ".part");
                // Audio uses .webm only when the stream says webm, else .m4a; video always uses
                // .mp4.
                String extension = manifest.optBoolean("audio")
                        && "webm".equals(expected.getJSONObject(index).optString("ext"))
                        ? ".webm" : manifest.optBoolean("audio") ? ".m4a" : ".mp4";
                File file = new File(folder, "stream-" + index + extension);
                File metadata = new File(folder, "stream-" + index + ".resume.json");
                int trackCount = expected.length();
                int trackIndex = index;
                // A forced refresh re-resolves with preferProxy. Otherwise it reuses the first
                // response.
                OfflineTransfer.Factory refresh = forced -> source(context, manifest,
                        forced ? resolve(context, manifest, true) : response,
                        trackIndex, trackCount);
                // A smart download also stops when the setting turns off or Wi-Fi is lost.
                BooleanSupplier stopped = () -> isStopped() || smart
                        && (!OfflineStore.smartEnabled(context) || !onWifi(context));
                // Bytes of earlier streams, so progress is a running total across all streams.
                long baseline = previous;
                OfflineTransfer.Progress progress = (written, nominal) -> {
                    downloaded[0] = baseline + written;
                    long now = SystemClock.elapsedRealtime();
                    // At most every 250 ms the store and disk are checked: a missing or changed
                    // token aborts as a cancel, under 100 MB free space aborts as an error.
                    if (now - lastCheck[0] >= 250) {
                        lastCheck[0] = now;
                        JSONObject current = OfflineStore.get(context, key);
                        if (current == null || !token.equals(current.optString("token"))) {
                            throw new InterruptedIOException("Download cancelled");
                        }
                        if (folder.getUsableSpace() < 100L * 1024 * 1024) {
                            throw new IOException("Free up storage and retry this download.");
                        }
                    }
                    // Runs on every callback, e.g. with 300 MB in other smart items this one stops
                    // once its bytes exceed SMART_LIMIT minus 300 MB.
                    if (downloaded[0] > 500L * 1024 * 1024
                            || smart && otherSmartBytes + downloaded[0] > OfflineStore.SMART_LIMIT) {
                        throw new IOException("Download storage limit reached.");
                    }
                    // Saves progress and refreshes the notification at most once a second.
                    if (now - lastSave[0] >= 1000) {
                        lastSave[0] = now;
                        OfflineStore.update(context, key, token, new JSONObject()
                                .put("bytes", downloaded[0])
                                .put("title", response.optString("title")));
                        setForegroundAsync(notification(response.optString("title"),
                                downloaded[0])).get();
                    }
                };
                OfflineTransfer transfer = new OfflineTransfer(partial, file, metadata, refresh,
                        stopped, progress);
                // Published for onStopped and cleared only if not replaced.
                activeTransfer = transfer;
                try {
                    transfer.run();
                } finally {
                    if (activeTransfer == transfer) activeTransfer = null;
                }
                // Uses the finished file's real size rather than the declared one.
                previous = baseline + file.length();
                downloaded[0] = previous;
                saved.put(new JSONObject().put("path", file.getAbsolutePath()).put("bytes", file.length()));
            }
            // A stop after the last stream still counts as a cancel, not a completion.
            if (isStopped()) throw new InterruptedIOException("Download cancelled");
            OfflineStore.update(context, key, token, new JSONObject()
                    .put("status", "complete").put("title", response.optString("title"))
                    .put("channel", response.optString("channel"))
                    .put("duration", response.optInt("duration")).put("bytes", downloaded[0])
                    .put("totalBytes", downloaded[0]).put("streams", saved));
            Telemetry.download(context, manifest, "saved_download", "complete", downloaded[0],
                    SystemClock.elapsedRealtime() - startedAt, null);
            return Result.success();
        } catch (Exception caught) {
            failure = caught;
        }
        boolean cancelled = isStopped();
        Telemetry.download(context, manifest, "saved_download",
                cancelled ? "cancelled" : "error", downloaded[0],
                SystemClock.elapsedRealtime() - startedAt, failure);
        // Network, lookup, end-of-stream, socket and interrupt failures plus the two change
        // messages retry unless the work was stopped; all else fails.
        boolean retry = !isStopped() && (failure instanceof HttpDataSource.HttpDataSourceException
                || failure instanceof AudioLookupException || failure instanceof EOFException
                || failure instanceof SocketException || failure instanceof InterruptedIOException
                || "MEDIA_LENGTH_CHANGED".equals(failure.getMessage())
                || "MEDIA_LAYOUT_CHANGED".equals(failure.getMessage()));
        // Lets doWork repeat this attempt once straight away with the proxy preferred.
        retryRequested = retry;
        try {
            // A stop marks the entry cancelled, a retry leaves it queued without error, and a
            // failure shows its message or a generic one; store errors here are ignored.
            OfflineStore.update(context, key, token, new JSONObject()
                    .put("status", isStopped() ? "cancelled" : retry ? "queued" : "failed")
                    .put("bytes", downloaded[0])
                    .put("error", retry ? "" : isStopped() ? "Download interrupted. Tap Retry."
                            : failure.getMessage() == null ? "Download interrupted. Tap Retry."
                            : failure.getMessage()));
        } catch (Exception ignored) {
        }
        return retry ? Result.retry() : Result.failure();
    }

    @Override
    public void onStopped() {
        // Cancels the transfer and interrupts the thread at once, then does the lookup cancel and
        // store update on another thread.
        OfflineTransfer transfer = activeTransfer;
        if (transfer != null) transfer.cancel();
        ProxyFallback.Cancellation cancellation = activeCancellation;
        Thread thread = workThread;
        if (thread != null) thread.interrupt();
        Context context = getApplicationContext();
        String key = getInputData().getString("key");
        String token = getInputData().getString("token");
        CompletableFuture.runAsync(() -> {
            if (cancellation != null) cancellation.cancel();
            try {
                // The read and the write happen under one lock on OfflineStore.class.
                synchronized (OfflineStore.class) {
                    JSONObject current = OfflineStore.get(context, key);
                    // A completed entry, or one now under another token, is left unchanged.
                    if (current != null && token != null && token.equals(current.optString("token"))
                            && !"complete".equals(current.optString("status"))) {
                        OfflineStore.update(context, key, token, new JSONObject()
                                .put("status", "cancelled")
                                .put("error", "Download interrupted. Tap Retry."));
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }}
