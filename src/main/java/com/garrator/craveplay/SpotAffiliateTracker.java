/*
 * Records app events in a local outbox and uploads them to a fixed HTTP endpoint through
 * WorkManager jobs that run this same Worker class. The public entry points capture their data on
 * the caller's thread, then write rows on a single background executor and schedule a unique
 * one-time send. A 12-hour periodic job runs the same worker. Each upload merges the install
 * identity, built once from the bundled affiliate asset and cached in SharedPreferences, with the
 * app version and the event's own fields. Health samples skip the outbox and are posted directly
 * on their own one-slot executor.
 */
package com.garrator.craveplay;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public final class SpotAffiliateTracker extends Worker {
    private static final String PREFS = "spot_affiliate";
    private static final String ENDPOINT = "https://events.example/api/android/events";
    /**
     * Single thread, so outbox writes run one after another, and the permission-state
     * compare-and-store cannot interleave and enqueue the same state twice.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * One worker thread with a one-slot queue and discard-oldest policy: while one health post is
     * running, only the newest waiting sample is kept. For example, if three samples arrive during
     * a slow request, only the third stays queued and the first two are silently dropped.
     */
    private static final ThreadPoolExecutor HEALTH_IO = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Held by doWork for a whole drain. An overlapping run in this process gets retry instead of
     * blocking, so the same rows are not uploaded by two runs at once.
     */
    private static final ReentrantLock SENDING = new ReentrantLock();

    public SpotAffiliateTracker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Synchronized so two threads building the identity together cannot create two installation
     * ids. Later calls just parse the cached JSON. If the asset is missing, lacks campaign or
     * token, or the commit fails, the call throws and nothing is cached, so the next call tries
     * again.
     */
    private static synchronized JSONObject identity(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = prefs.getString("identity", "");
        if (!existing.isEmpty()) return new JSONObject(existing);

        JSONObject config;
        try (var input = context.getAssets().open("affiliate.json");
             var output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            config = new JSONObject(output.toString("UTF-8"));
        }
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // True only while the package has never been updated since first install. It is evaluated
        // once, when the identity is first built, so it records the state at that moment.
        boolean newInstall = packageInfo.firstInstallTime > 0
                && packageInfo.lastUpdateTime == packageInfo.firstInstallTime;
        JSONObject saved = new JSONObject()
                .put("installation_id", UUID.randomUUID().toString())
                .put("campaign", config.getString("campaign"))
                .put("token", config.getString("token"))
                .put("new_install", newInstall);
        // Uses commit rather than apply so that a failed write throws instead of handing out an id
        // that would change on the next call.
        if (!prefs.edit().putString("identity", saved.toString()).commit()) {
            throw new IOException("Could not save install identity");
        }
        return saved;
    }

    static String installationId(Context context) throws Exception {
        return identity(context).getString("installation_id");
    }

    /**
     * Builds a new object without new_install. The version code is read as a long on API 28+ and
     * from the older int field below that.
     */
    static JSONObject announcementIdentity(Context context) throws Exception {
        JSONObject identity = identity(context);
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return new JSONObject()
                .put("installation_id", identity.getString("installation_id"))
                .put("campaign", identity.getString("campaign"))
                .put("token", identity.getString("token"))
                .put("version_code", Build.VERSION.SDK_INT >= 28
                        ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
    }

    /**
     * Adds new_install and version_name to the announcement fields. The second identity call reads
     * the cached copy.
     */
    static JSONObject telemetryIdentity(Context context) throws Exception {
        JSONObject identity = announcementIdentity(context);
        return identity
                .put("new_install", identity(context).optBoolean("new_install"))
                .put("version_name", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
    }

    /**
     * Ensures the periodic job exists and asks for an immediate drain of the outbox.
     */
    static void checkin(Context context) {
        Context appContext = context.getApplicationContext();
        schedulePeriodic(appContext);
        scheduleNow(appContext);
    }

    static void sdkHealth(Context context, String status,
                          boolean workerAlive, boolean inNative) {
        sdkHealth(context, status, workerAlive, inNative, null);
    }

    /**
     * The sample is built on the health thread, so the permission and foreground checks reflect
     * the moment it runs. Status is cut to 80 characters, and sdk_connected is true only for the
     * exact string "connected". A failure is only logged; the sample itself is not resent.
     */
    static void sdkHealth(Context context, String status, boolean workerAlive,
                          boolean inNative, JSONObject details) {
        Context appContext = context.getApplicationContext();
        HEALTH_IO.execute(() -> {
            try {
                JSONObject health = new JSONObject()
                        .put("event_id", UUID.randomUUID().toString())
                        .put("event", "sdk_health")
                        .put("occurred_at", System.currentTimeMillis())
                        .put("sdk_status", limit(status, 80))
                        .put("sdk_connected", "connected".equals(status))
                        .put("sdk_worker_alive", workerAlive)
                        .put("sdk_in_native", inNative)
                        .put("notifications_allowed", notificationsAllowed(appContext))
                        .put("battery_exempt", batteryExempt(appContext))
                        .put("foreground_running", BackgroundConnection.foregroundRunning(appContext));
                // Details are nested under one key here, whereas enqueue copies detail keys into
                // the row itself.
                if (details != null) health.put("sdk_details", details);
                send(appContext, health);
            } catch (Exception error) {
                Log.w("SpotAffiliate", "SDK health will retry at next sample", error);
            }
        });
    }

    /**
     * On API 33+ the runtime POST_NOTIFICATIONS grant is also required; below that, the manager's
     * switch alone decides.
     */
    static boolean notificationsAllowed(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
    }

    static boolean batteryExempt(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Snapshots the three flags on the caller's thread as a string such as "true:false:true". An
     * event is queued only when this string differs from the stored one, so the first call after
     * install always queues one.
     */
    static void permissionState(Context context) {
        Context appContext = context.getApplicationContext();
        boolean notifications = notificationsAllowed(appContext);
        boolean battery = batteryExempt(appContext);
        boolean foreground = BackgroundConnection.foregroundRunning(appContext);
        String state = notifications + ":" + battery + ":" + foreground;
        IO.execute(() -> {
            try {
                var prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (state.equals(prefs.getString("last_permission_state", ""))) return;
                enqueue(appContext, "permission_state", new JSONObject()
                        .put("notifications_allowed", notifications)
                        .put("battery_exempt", battery)
                        .put("foreground_running", foreground));
                // Stored only after enqueue succeeds, so a failed save makes the next call with
                // the same state try again.
                prefs.edit().putString("last_permission_state", state).apply();
            } catch (Exception error) {
                Log.w("SpotAffiliate", "Permission state will retry", error);
            }
        });
    }

    public static void opened(Context context) {
        // Captured before the hand-off so the event time reflects the call, not the time spent
        // waiting in the executor queue.
        long occurredAt = System.currentTimeMillis();
        Context appContext = context.getApplicationContext();
        schedulePeriodic(appContext);
        IO.execute(() -> {
            try {
                enqueue(appContext, "open", null, occurredAt);
            } catch (Exception error) {
                Log.w("SpotAffiliate", "Open event was not saved", error);
            }
        });
    }

    public static void playbackStarted(Context context, JSONObject track) {
        long occurredAt = System.currentTimeMillis();
        Context appContext = context.getApplicationContext();
        // Fields are cut to 80, 200 and 160 characters; missing fields become empty strings. Any
        // exception leaves the details partly filled, but the event is still queued.
        JSONObject details = new JSONObject();
        try {
            details.put("track_id", limit(track.optString("id"), 80));
            details.put("track_title", limit(track.optString("title"), 200));
            details.put("artist", limit(track.optString("artist"), 160));
        } catch (Exception ignored) {
        }
        IO.execute(() -> {
            try {
                enqueue(appContext, "playback", details, occurredAt);
            } catch (Exception error) {
                Log.w("SpotAffiliate", "Playback event was not saved", error);
            }
        });
    }

    /**
     * Truncates by char count; value must be non-null.
     */
    private static String limit(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static void enqueue(Context context, String event, JSONObject details)
            throws Exception {
        enqueue(context, event, details, System.currentTimeMillis());
    }

    private static void enqueue(Context context, String event, JSONObject details,
                                long occurredAt) throws Exception {
        // Called first so the identity exists before any row is stored. If it throws, the row is
        // not saved.
        identity(context);
        JSONObject row = new JSONObject()
                .put("event_id", UUID.randomUUID().toString())
                .put("event", event)
                .put("occurred_at", occurredAt);
        // Detail keys are copied to the top level of the row; a key named event_id, event or
        // occurred_at replaces the value set above.
        if (details != null) {
            var keys = details.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                row.put(key, details.get(key));
            }
        }
        try (AffiliateOutbox outbox = new AffiliateOutbox(context)) {
            // Migration runs before every add, so older stored rows are brought into the outbox
            // before the new one.
            outbox.migrate(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
            outbox.add(row);
        }
        scheduleNow(context);
    }

    /**
     * APPEND_OR_REPLACE chains this request after any pending send, or replaces the chain if the
     * earlier one failed or was cancelled. Retries back off exponentially from 30 seconds.
     */
    private static void scheduleNow(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                "spot-affiliate-send", ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(SpotAffiliateTracker.class)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                        .build());
    }

    /**
     * KEEP leaves an existing schedule alone, so calling this on every open does not restart the
     * 12-hour period.
     */
    private static void schedulePeriodic(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "spot-affiliate-checkin", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(SpotAffiliateTracker.class, 12, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build());
    }

    private static void send(Context context, JSONObject event)
            throws Exception {
        // Starts from a copy of the identity, new_install included. The version fields are laid
        // over it, then the event fields, so an event key wins on any name clash.
        JSONObject payload = new JSONObject(identity(context).toString());
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        payload.put("version_code", Build.VERSION.SDK_INT >= 28
                        ? packageInfo.getLongVersionCode() : packageInfo.versionCode)
                .put("version_name", packageInfo.versionName);
        var keys = event.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            payload.put(key, event.get(key));
        }

        HttpURLConnection connection = (HttpURLConnection)
                new URL(ENDPOINT).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so a 3xx reply counts as a failure. Any status other
            // than 200, including 201 or 204, throws and leaves the row pending.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int response = connection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("Tracking request failed: " + response);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Drains up to 500 rows per run, 50 at a time. Each row is acknowledged only after its send
     * returns, so a failure stops the loop and leaves that row and later ones pending. When the
     * outbox is empty, an extra registration event is posted directly, without going through the
     * outbox, on every successful run. The lock is taken before the try, so finally only unlocks a
     * lock that this run holds.
     */
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!SENDING.tryLock()) return Result.retry();
        try (AffiliateOutbox outbox = new AffiliateOutbox(context)) {
            outbox.migrate(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
            int attempted = 0;
            while (attempted < 500) {
                List<JSONObject> rows = outbox.read(50);
                if (rows.isEmpty()) break;
                for (JSONObject row : rows) {
                    // Checked before each send, so a stopped job leaves the unsent rows for the
                    // next run.
                    if (isStopped()) return Result.retry();
                    send(context, row);
                    outbox.acknowledge(row.getString("event_id"));
                    attempted++;
                }
            }
            // Reached when the 500-row cap is hit with rows still waiting; retry lets a backed-off
            // run keep draining.
            if (outbox.hasPending()) return Result.retry();
            send(context, new JSONObject()
                    .put("event_id", UUID.randomUUID().toString())
                    .put("event", "registration")
                    .put("occurred_at", System.currentTimeMillis()));
            return Result.success();
        } catch (Exception error) {
            Log.w("SpotAffiliate", "Tracking will retry", error);
            return Result.retry();
        } finally {
            SENDING.unlock();
        }
    }
}
