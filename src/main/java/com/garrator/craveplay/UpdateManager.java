/*
 * Keeps one process-wide gate that decides whether regular activities may run, based on an update
 * policy cached in the app_updates preferences and refreshed from the network. install seeds the
 * gate from the cached policy and registers the lifecycle callbacks. Each resume of a non-update
 * activity runs check, which acts on the cache at once and, at most every 15 seconds, fetches a
 * fresh policy on the single worker thread before applying it back on the main thread. show opens
 * UpdateActivity at most once until that activity is destroyed or allow resets the launching flag.
 */
package com.garrator.craveplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fetches update metadata and decides whether Craveplay must stop.
 *
 * The cached policy is loaded synchronously on every foreground resume. If it is unavailable or
 * invalid, the app opens normally.
 */
public final class UpdateManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Set once by install; every static entry point returns early or reports not blocked while it
     * is null.
     */
    private static UpdateManager instance;
    /**
     * Starts true so the app opens normally; false makes blocked and guard stop regular
     * activities.
     */
    private volatile boolean authorized = true;
    private Activity resumed;
    /**
     * True while a fetch is in flight so a second check cannot start another; it is cleared in the
     * main-thread result post.
     */
    private boolean checking;
    /**
     * Prevents stacking several UpdateActivity launches; it is cleared when UpdateActivity is
     * destroyed or when allow runs.
     */
    private boolean launching;
    /**
     * elapsedRealtime at which the last fetch started, used for the 15-second throttle.
     */
    private long lastCheck;
    /**
     * Optional updates are not prompted before this elapsedRealtime, while required ones still
     * are; it starts at 0, so the first optional prompt is not held back.
     */
    private long optionalUntil;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Re-runs check and re-arms itself only while a non-update activity is resumed;
     * onActivityPaused removes it.
     */
    private final Runnable periodic = () -> {
        Activity current = resumed;
        if (current != null && !(current instanceof UpdateActivity)) {
            check(current);
            schedule();
        }
    };

    public static void install(Application application) {
        // A repeated call is ignored, so the callbacks are registered only once.
        if (instance != null) return;
        UpdateEvents.app = application;
        instance = new UpdateManager();
        UpdatePolicy cached = cached(application);
        // A missing or invalid cached policy leaves the gate open.
        instance.authorized = cached == null || !cached.required(85);
        application.registerActivityLifecycleCallbacks(instance);
        int pending = application.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
                .getInt("pending_version", 0);
        // 85 is recorded as installed_version; if it has reached the pending target the update
        // counts as installed. For example, pending 85 is logged and cleared, while pending 86 is
        // kept for a later launch.
        if (pending > 0 && 85 >= pending) {
            try {
                UpdateEvents.record(
                        "update_flow",
                        new JSONObject()
                                .put("stage", "update_installed")
                                .put("target_version", pending)
                                .put("installed_version", 85));
            } catch (Exception ignored) {
            }
            // The prepared file and the marker are both removed, so this block runs once per
            // installed update.
            UpdateFiles.preparedFile(application).delete();
            application
                    .getSharedPreferences("app_updates", Context.MODE_PRIVATE)
                    .edit()
                    .remove("pending_version")
                    .apply();
        }
    }

    public static boolean blocked() {
        return instance != null && !instance.authorized;
    }

    /**
     * Returns true when the caller must stop, after trying to open the update screen with the
     * cached policy.
     */
    static boolean guard(Activity activity) {
        if (!blocked()) return false;
        if (instance != null) instance.show(activity, cached(activity));
        return true;
    }

    /**
     * Any read, parse or validation failure, including a package name mismatch, yields null.
     */
    static UpdatePolicy cached(Context context) {
        try {
            String cachedRaw =
                    context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
                            .getString("policy", "");
            return new UpdatePolicy(cachedRaw, context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    @Override public void onActivityResumed(Activity activity) {
        // Stored before check runs, so the asynchronous result can find the activity that is
        // currently in front.
        resumed = activity;
        if (!(activity instanceof UpdateActivity)) {
            check(activity);
            schedule();
        }
    }

    @Override public void onActivityPaused(Activity activity) {
        if (resumed == activity) resumed = null;
        // Pausing cancels the one-minute timer; the next resume arms it again.
        main.removeCallbacks(periodic);
    }

    @Override public void onActivityDestroyed(Activity activity) {
        if (resumed == activity) resumed = null;
        // With UpdateActivity gone, show may launch it again.
        if (activity instanceof UpdateActivity) launching = false;
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}

    /** Re-checks every minute while a regular activity stays resumed. */
    private void schedule() {
        // Removing first keeps at most one pending timer.
        main.removeCallbacks(periodic);
        main.postDelayed(periodic, 60_000);
    }

    /**
     * The return value reflects the gate before the background fetch finishes; a fetched result
     * only changes later calls.
     */
    public static boolean check(Activity activity) {
        UpdateManager self = instance;
        if (self == null || activity instanceof UpdateActivity) return false;
        UpdatePolicy cached = cached(activity);
        // A cached required policy closes the gate immediately, without waiting for the network.
        if (cached != null && cached.required(85)) {
            self.authorized = false;
            self.show(activity, cached);
        }
        // Throttle example: with lastCheck at 100000 and a call at 110000, the difference of 10000
        // is under 15000, so no fetch starts.
        if (self.checking || SystemClock.elapsedRealtime() - self.lastCheck < 15_000) return blocked();
        self.checking = true;
        // Stamped before fetching, so failed fetches are throttled too.
        self.lastCheck = SystemClock.elapsedRealtime();
        // The worker keeps only the application context, not the activity.
        Context appContext = activity.getApplicationContext();
        self.worker.execute(() -> {
            UpdatePolicy policy;
            try {
                policy = new UpdatePolicy(UpdateFiles.fetchPolicy(appContext), appContext.getPackageName());
                // commit writes synchronously on the worker; a failed save is turned into an
                // exception so the cached policy is used instead.
                if (!appContext.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
                        .edit()
                        .putString("policy", policy.raw)
                        .commit()) {
                    throw new IOException("Could not save update policy");
                }
            } catch (Exception ignored) {
                // On a network, parse or save failure the last cached policy is used; if that is
                // null too, the gate is left as it was.
                policy = cached(appContext);
            }
            UpdatePolicy result = policy;
            self.main.post(() -> {
                self.checking = false;
                if (result != null) {
                    self.authorized = !result.required(85);
                    Activity current = self.resumed;
                    // A required update is always offered, subject to show's own checks, while an
                    // optional one only appears once optionalUntil has passed.
                    if (current != null
                            && !(current instanceof UpdateActivity)
                            && result.available(85)
                            && (result.required(85)
                                    || SystemClock.elapsedRealtime() >= self.optionalUntil)) {
                        self.show(current, result);
                    }
                }
            });
        });
        return blocked();
    }

    private void show(Activity activity, UpdatePolicy policy) {
        // The launching check keeps repeated calls from opening several update screens.
        if (policy == null
                || activity instanceof UpdateActivity
                || activity.isFinishing()
                || activity.isDestroyed()
                || launching) {
            return;
        }
        launching = true;
        // A required update first stops MainActivity through stopForUpdate before the update
        // screen opens.
        if (policy.required(85)
                && activity instanceof MainActivity) {
            ((MainActivity) activity).stopForUpdate();
        }
        activity.startActivity(
                new Intent(activity, UpdateActivity.class)
                        .putExtra("available_policy", policy.raw));
    }

    static void allow() {
        allow(false);
    }

    /**
     * Reopens the gate and holds back optional prompts for 60 minutes when requiredUpdateReached
     * is true, otherwise for 1 minute; for example, at elapsed 500000 with false, optionalUntil
     * becomes 560000. A later check that finds a required policy closes the gate again.
     */
    static void allow(boolean requiredUpdateReached) {
        if (instance == null) return;
        instance.authorized = true;
        instance.launching = false;
        instance.optionalUntil = SystemClock.elapsedRealtime()
                + (requiredUpdateReached ? 60 * 60_000 : 60_000);
    }

    public static void checkNow(Activity activity) {
        UpdateManager self = instance;
        if (self == null) return;
        // Setting launching makes automatic checks skip show while the manual screen opens; unlike
        // show, this path does not look at the activity's state.
        self.launching = true;
        activity.startActivity(
                new Intent(activity, UpdateActivity.class)
                        .putExtra("manual_check", true));
    }
}
