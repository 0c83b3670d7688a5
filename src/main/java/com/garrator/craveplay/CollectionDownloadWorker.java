package com.garrator.craveplay;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;

/** Queues the download of every valid track of a collection, one MusicLibrary.enqueue each. */
public final class CollectionDownloadWorker extends Worker {
    public CollectionDownloadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "collection-downloads");
        folder.mkdirs();
        return folder;
    }

    /**
     * A large collection would overflow Data's 10 KB limit, so the tracks go to a file and the
     * request carries only its name. Requests share one unique chain, so collections are queued
     * in the order they were asked for.
     */
    static void enqueue(Context context, JSONArray tracks) throws Exception {
        String name = UUID.randomUUID() + ".json";
        try (FileOutputStream output = new FileOutputStream(new File(folder(context), name))) {
            output.write(tracks.toString().getBytes(StandardCharsets.UTF_8));
        }
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(CollectionDownloadWorker.class)
                .setInputData(new Data.Builder().putString("file", name).build())
                .addTag("collection-download").build();
        WorkManager.getInstance(context).enqueueUniqueWork("collection-download-queue",
                ExistingWorkPolicy.APPEND_OR_REPLACE, work);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        File file = new File(folder(context), getInputData().getString("file"));
        JSONArray tracks;
        try {
            tracks = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // A missing or unreadable list has nothing left to queue.
            file.delete();
            return ListenableWorker.Result.success();
        }
        for (int i = 0; i < tracks.length(); i++) {
            // The file stays when stopped; the next run re-queues from the start, and
            // MusicLibrary.enqueue skips tracks already queued, matching or complete.
            if (isStopped()) return ListenableWorker.Result.retry();
            if (!MusicLibrary.valid(tracks.optJSONObject(i))) continue;
            try {
                MusicLibrary.enqueue(context, tracks.getJSONObject(i));
            } catch (Exception ignored) {}
        }
        file.delete();
        return ListenableWorker.Result.success();
    }
}
