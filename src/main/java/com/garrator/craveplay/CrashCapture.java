package com.garrator.craveplay;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes an uncaught crash to disk synchronously; drain() later hands stored crashes to telemetry. */
final class CrashCapture {
    private static boolean installed;

    static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                File dir = new File(context.getFilesDir(), "crash-outbox");
                dir.mkdirs();
                JSONObject payload = new JSONObject()
                    .put("code", throwable.getClass().getName())
                    .put("process", Telemetry.process())
                    .put("thread", thread.getName())
                    .put("occurred_at", System.currentTimeMillis());
                JSONArray frames = new JSONArray();
                Throwable current = throwable;
                Set<Throwable> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
                while (current != null && seen.add(current)) {
                    payload.put("exception_class", current.getClass().getName());
                    int target = current.getCause() == null ? 40 : Math.min(40, frames.length() + 8);
                    for (StackTraceElement element : current.getStackTrace()) {
                        if (frames.length() >= target) break;
                        frames.put(element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber());
                    }
                    current = current.getCause();
                }
                android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                payload.put("app_version", packageInfo.versionName)
                    .put("app_version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
                payload.put("frames", frames);
                try (FileOutputStream output = new FileOutputStream(new File(dir, UUID.randomUUID() + ".json"))) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                }
            } catch (Throwable ignored) {
            } finally {
                if (previous != null) previous.uncaughtException(thread, throwable);
                else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
    }

    static void drain(Context context) {
        File dir = new File(context.getFilesDir(), "crash-outbox");
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) {
            try {
                if (file.length() <= 16_000)
                    Telemetry.save(context, "crash", new JSONObject(new String(
                        java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), System.currentTimeMillis());
                file.delete();
            } catch (Exception unreadable) { file.delete(); }
        }
        // Reports process exits recorded by the system since the last checkpoint.
        if (Build.VERSION.SDK_INT >= 30) {
            android.content.SharedPreferences prefs = context.getSharedPreferences("diagnostic-exits", Context.MODE_PRIVATE);
            long checkpoint = prefs.getLong("last", 0), newest = checkpoint;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ApplicationExitInfo info : activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 12)) {
                newest = Math.max(newest, info.getTimestamp());
                int reason = info.getReason();
                if (info.getTimestamp() > checkpoint && (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    || reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                    || reason == ApplicationExitInfo.REASON_CRASH || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                    || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE))
                    try { Telemetry.event(context, "process_exit", new JSONObject()
                        .put("app_version", "unknown").put("app_version_code", 0)
                        .put("code", "EXIT_" + reason).put("occurred_at", info.getTimestamp())
                        .put("process", info.getProcessName()).put("pss_kb", info.getPss())
                        .put("rss_kb", info.getRss())); } catch (Exception ignored) {}
            }
            prefs.edit().putLong("last", newest).apply();
        }
    }
}
