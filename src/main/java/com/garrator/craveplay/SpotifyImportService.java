/*
 * Runs a foreground service that imports Spotify playlists by loading each playlist page in an
 * off-screen WebView, drawn onto a virtual display, and receiving the tracks from an injected
 * script. A pump on the main looper reads the job snapshot from SpotifyImportJobs, claims items up
 * to the current reader limit and starts one Reader per item. Each Reader navigates, waits out or
 * reports sign-in pages, and takes progress, checkpoint and track-chunk messages over a web
 * message listener. It then saves the finished list on a single storage thread. Memory callbacks
 * lower the reader limit and a delayed task raises it again, and finished readers park their
 * surfaces for the next reader to reuse.
 */
package com.garrator.craveplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Presentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Readers, the surface pool and the limits are changed from callbacks on the main looper, and
 * storage tasks post their results back to it before touching reader state.
 */
public final class SpotifyImportService extends Service {
  static final String CHANNEL = "spotify-import";
  static final int NOTIFICATION = 7412;
  /**
   * Set between asking Android to start the service and onStartCommand, so resume asks only once
   * and stop ignores calls made while that start is still pending.
   */
  static final AtomicBoolean startRequested = new AtomicBoolean();
  /**
   * The most recently created instance, read by the static resume and stop from any thread;
   * onDestroy clears it only when it still points at the same instance.
   */
  static volatile SpotifyImportService active;
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A separate handler on the same looper, so stopReaders clearing every callback on main does not
   * cancel the wake lock renewal chain.
   */
  final Handler wakeHandler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so checkpoint reads, checkpoint writes and playlist saves run one at a time
   * in submission order.
   */
  final ExecutorService storage = Executors.newSingleThreadExecutor();
  /**
   * Keyed by item index; insertion order makes the first entry the oldest running reader, which
   * the memory paths keep.
   */
  final Map<Integer, Reader> readers = new LinkedHashMap<>();
  final ArrayDeque<Surface> idleSurfaces = new ArrayDeque<>();
  PowerManager.WakeLock wake;
  /**
   * Stays empty until onStartCommand adopts a running job; pump stops the service once the
   * snapshot id no longer matches.
   */
  String id = "";
  /**
   * Maximum number of readers at once; memory pressure lowers it, and recoverConcurrency raises it
   * back towards normalReaderLimit.
   */
  volatile int readerLimit;
  int normalReaderLimit;
  /**
   * elapsedRealtime instant before which recoverConcurrency will not raise the limit and instead
   * re-posts itself for the remaining time.
   */
  long recoveryAt;
  /**
   * Once promotionBlocked is set, every later onStartCommand stops the service without touching
   * the job.
   */
  boolean destroyed, stopping, promotionBlocked;
  String script;
  /**
   * Hooks with default behaviour: readerObserver sees each reader after its WebView exists,
   * readerBudget asks ResourcePolicy with the current limit, and foregroundPromotion calls
   * startForeground.
   */
  Consumer<Reader> readerObserver;
  IntSupplier readerBudget = () -> ResourcePolicy.importReaders(this, readerLimit);
  Consumer<Notification> foregroundPromotion = notification -> startForeground(NOTIFICATION, notification);
  /**
   * Stored once as fields because removeCallbacks matches the Runnable instance, and each
   * evaluation of a method reference can produce a new object that would never match.
   */
  final Runnable pumpTask = this::pump;
  final Runnable wakeRenewal = this::renewWakeLock;
  final Runnable memoryRecovery = this::recoverConcurrency;
  /**
   * Count how many reader surfaces were built fresh and how many were taken from the idle pool.
   */
  int surfaceCreates;
  int surfaceReuses;

  /**
   * Resumes a running job. If a live, non-stopping service already owns the same job id, it just
   * queues a pump there; otherwise it starts the service at most once until onStartCommand clears
   * the pending flag. Example: the snapshot is running with id "a" and the active service has id
   * "a", so a pump is posted and no new start is requested.
   */
  public static void resume(Context context) {
    try {
      if (SpotifyDiscoveryService.blocksPlaylistImports(context)) return;
      var job = SpotifyImportJobs.snapshot(context);
      if (!"running".equals(job.optString("status"))) return;
      var active = SpotifyImportService.active;
      // An empty id means the service has not adopted a job yet, so it must not count as the owner
      // even of a job whose id is also empty.
      if (active != null && !active.destroyed && !active.stopping
          && active.id.equals(job.optString("id")) && !active.id.isEmpty()) {
        active.main.post(active::schedulePump);
        return;
      }
      if (startRequested.compareAndSet(false, true))
        context.startForegroundService(new Intent(context, SpotifyImportService.class));
    } catch (RuntimeException error) {
      // Clearing the flag lets a later resume try the start again; the job is then marked paused
      // so the user knows to reopen the library.
      startRequested.set(false);
      try {
        SpotifyImportJobs.status(context, SpotifyImportJobs.read(context).optString("id"),
            "paused", "Open My Library to resume the import.");
      } catch (Exception ignored) { }
    }
  }

  /**
   * While a start is pending and no instance exists yet, nothing is stopped; once onStartCommand
   * runs, it re-checks the job status itself.
   */
  public static void stop(Context context) {
    if (active == null && startRequested.get()) return;
    var service = active;
    if (service != null) {
      service.stopping = true;
      // Reader teardown touches WebViews, so it runs here only on the main thread; otherwise
      // onDestroy does it through stopReaders.
      if (Looper.myLooper() == Looper.getMainLooper()) service.stopReaders();
      context.stopService(new Intent(context, SpotifyImportService.class));
    }
  }

  /**
   * The normal reader count, before any memory reductions, comes from the low-RAM flag and the
   * per-app memory class.
   */
  static int concurrency(android.app.ActivityManager activityManager) {
    return ResourcePolicy.maxImportReaders(activityManager.isLowRamDevice(),
        activityManager.getMemoryClass());
  }

  /**
   * The lock is held while no job is adopted or while readers run, and released once an adopted
   * job has no readers. Releasing ends the renewal chain, and renewWakeLockForWork restarts it
   * when pump claims work again.
   */
  void renewWakeLock() {
    if (destroyed || wake == null) return;
    if (!id.isEmpty() && readers.isEmpty()) {
      // Nothing is being read for this job, so let the CPU sleep.
      if (wake.isHeld()) wake.release();
    } else {
      // A ten-minute timeout renewed every five minutes keeps the lock held without a gap, yet
      // lets it expire if renewals stop.
      wake.acquire(600_000L);
      wakeHandler.postDelayed(wakeRenewal, 300_000L);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Published before promotion, so resume can find this instance while onCreate is still
    // running.
    active = this;
    normalReaderLimit = concurrency(getSystemService(android.app.ActivityManager.class));
    // readerLimit is still zero when the budget is first asked here.
    readerLimit = readerBudget.getAsInt();
    getSystemService(NotificationManager.class)
        .createNotificationChannel(new NotificationChannel(
            CHANNEL, "Playlist imports", NotificationManager.IMPORTANCE_LOW));
    // If promotion is refused, no wake lock is created, so wake stays null and the wake lock
    // checks in renewWakeLock and pump skip it.
    if (!promoteForeground()) return;
    var powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    wake = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":spotify-import");
    // Without reference counting, a single release frees the lock however many times it was
    // acquired.
    wake.setReferenceCounted(false);
    renewWakeLock();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startRequested.set(false);
    stopping = false;
    // START_NOT_STICKY keeps Android from recreating a service whose foreground start was refused
    // or whose job is not running.
    if (promotionBlocked || !promoteForeground()) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    if (SpotifyDiscoveryService.blocksPlaylistImports(this)) {
      stopping = true;
      stopReaders();
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    var snapshot = SpotifyImportJobs.snapshot(this);
    if (!"running".equals(snapshot.optString("status"))) {
      stopping = true;
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // The same job is already adopted, so nothing is reloaded; this start only wakes the pump.
    if (id.equals(snapshot.optString("id"))) {
      schedulePump();
      return START_STICKY;
    }
    // Switching jobs: the old job's readers are dropped and their leases released. stopReaders
    // also removes every queued main callback, including memoryRecovery, which is why it is
    // re-posted below while the limit is still reduced.
    stopReaders();
    id = snapshot.optString("id");
    if (readerLimit < normalReaderLimit)
      main.postDelayed(memoryRecovery, Math.max(0, recoveryAt - SystemClock.elapsedRealtime()));
    try {
      // Setup steps: recover the job's item state, check that sessions are supported, require the
      // web message listener feature, and load the page script. Any failure pauses the job with
      // the exception's message.
      SpotifyImportJobs.recover(this, id);
      SpotifyImportSession.requireSupported();
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
        throw new IOException("Update Android System WebView to continue importing.");
      try (var asset = getAssets().open("spotify-import.js")) {
        var bytes = new ByteArrayOutputStream();
        var chunk = new byte[4096];
        // Copies the asset in 4 KiB chunks until read returns -1 at end of stream.
        for (int read; (read = asset.read(chunk)) != -1; ) bytes.write(chunk, 0, read);
        script = bytes.toString("UTF-8");
      }
      schedulePump();
    } catch (Exception e) { pauseAs("paused", e.getMessage()); }
    return START_STICKY;
  }

  boolean promoteForeground() {
    // Android can refuse foreground promotion; the import is then paused for
    // the user instead of running without a foreground notification.
    try {
      foregroundPromotion.accept(notification(true));
      return true;
    } catch (RuntimeException exception) {
      // promotionBlocked makes every later start command stop at once; stopping keeps resume from
      // posting pumps to this instance.
      promotionBlocked = true;
      stopping = true;
      startRequested.set(false);
      try {
        var snapshot = SpotifyImportJobs.read(this);
        // The job is paused only while it is still running, so a finished or already paused job
        // keeps its state; bookkeeping failures are ignored so the service still stops.
        if ("running".equals(snapshot.optString("status")))
          SpotifyImportJobs.status(this, snapshot.optString("id"), "paused",
              "Android paused background importing. Open My Library to resume.");
        Telemetry.event(this, "spotify_import_discovery", new JSONObject()
            .put("status", "paused").put("code", "foreground_start_blocked")
            .put("exception_class", exception.getClass().getName()));
      } catch (Exception ignored) { }
      stopReaders();
      stopSelf();
      return false;
    }
  }

  Notification notification() {
    return notification(false);
  }

  Notification notification(boolean promotion) {
    // For the promotion notice an empty object is used instead of reading the job store, so it
    // shows "0 of 0 playlists · 0 reading" and an empty bar.
    var job = promotion ? new JSONObject() : SpotifyImportJobs.snapshot(this);
    var finished = job.optInt("completed") + job.optInt("failed");
    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens the
    // downloads view of MainActivity.
    var open = PendingIntent.getActivity(this, NOTIFICATION,
        new Intent(this, MainActivity.class).putExtra("downloads", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The bar runs from 0 to 1000, so a percent of 42.5 becomes (int) 425.
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("Importing Spotify playlists")
        .setContentText(finished + " of " + job.optInt("total") + " playlists · "
            + job.optInt("activeCount") + " reading")
        .setProgress(1000, (int) (job.optDouble("percent") * 10), false)
        .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true).build();
  }

  void notifyProgress() {
    // Skipped after destruction, so a late callback cannot re-post the ongoing notification that
    // onDestroy removed.
    if (!destroyed) getSystemService(NotificationManager.class)
        .notify(NOTIFICATION, notification());
  }

  /**
   * Counts as online only when the active network reports internet capability; missing
   * capabilities count as offline.
   */
  boolean online() {
    var connectivity = getSystemService(ConnectivityManager.class);
    var capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  void schedulePump() {
    // Removing first merges any number of requests into one queued pump.
    main.removeCallbacks(pumpTask);
    if (!destroyed) main.post(pumpTask);
  }

  /**
   * One scheduling pass. It stops if the job changed or is no longer running, waits 15 s while
   * offline, shrinks to a lower memory budget, then claims items until the limit is reached or
   * nothing is claimable. It finally picks the next pass time. Any exception pauses the job.
   */
  void pump() {
    if (destroyed) return;
    var snapshot = SpotifyImportJobs.snapshot(this);
    if (!id.equals(snapshot.optString("id")) || !"running".equals(snapshot.optString("status"))) {
      stopping = true;
      stopSelf();
      return;
    }
    try {
      if (!online()) {
        // The status is written only when the message changes, so the job store is not rewritten
        // every 15 seconds while offline.
        if (!"Waiting for an internet connection…".equals(snapshot.optString("error")))
          SpotifyImportJobs.status(this, id, "running", "Waiting for an internet connection…");
        notifyProgress();
        main.removeCallbacks(pumpTask);
        main.postDelayed(pumpTask, 15_000);
        return;
      }
      int budget = readerBudget.getAsInt();
      // The budget fell below the limit: parked surfaces go first, the limit drops, recovery is
      // scheduled in 60 s, and surplus readers are abandoned except the oldest. Example: limit 3,
      // budget 1, readers A, B, C: A is kept, B is disposed leaving 2, then C is disposed leaving
      // 1.
      if (budget < readerLimit) {
        clearIdleSurfaces();
        readerLimit = budget;
        recoveryAt = SystemClock.elapsedRealtime() + 60_000;
        main.removeCallbacks(memoryRecovery);
        main.postDelayed(memoryRecovery, 60_000);
        var current = firstReader();
        for (var reader : new ArrayList<>(readers.values()))
          if (readers.size() > readerLimit && reader != current) reader.dispose(true);
      }
      while (readers.size() < readerLimit) {
        var item = SpotifyImportJobs.claim(this, id);
        if (item == null) break;
        // The lock may have been released when the job ran out of readers, so claiming new work
        // re-acquires it and restarts renewals.
        if (wake != null && !wake.isHeld()) renewWakeLockForWork();
        var reader = new Reader(item);
        readers.put(reader.index, reader);
        reader.start();
      }
      notifyProgress();
      // No readers and a complete job means everything has been saved, failed or marked
      // unavailable, so the service stops.
      if (readers.isEmpty() && "complete".equals(SpotifyImportJobs.snapshot(this).optString("status"))) {
        stopping = true;
        stopSelf();
        return;
      }
      // Fewer readers than the limit means nothing was claimable. With no readers and a retry due,
      // the wait is clamped to 1 to 30 s: due in 7 s waits 7000 ms, due in 90 s waits 30000 ms,
      // due in 200 ms waits 1000 ms. In every other case it waits one second.
      if (readers.size() < readerLimit) {
        long next = SpotifyImportJobs.snapshot(this).optLong("nextRetryAt");
        long delay = readers.isEmpty() && next > System.currentTimeMillis()
            ? Math.min(30_000, Math.max(1_000, next - System.currentTimeMillis())) : 1_000;
        // With no readers the parked surfaces and the wake lock are released; the pump keeps
        // polling on the main handler.
        if (readers.isEmpty()) {
          clearIdleSurfaces();
          wakeHandler.removeCallbacks(wakeRenewal);
          if (wake != null && wake.isHeld()) wake.release();
        }
        main.removeCallbacks(pumpTask);
        main.postDelayed(pumpTask, delay);
      } else {
        // At full capacity readers trigger pumps as they finish; this 15-second pass is only a
        // periodic check.
        main.removeCallbacks(pumpTask);
        main.postDelayed(pumpTask, 15_000);
      }
    } catch (Exception e) { pauseAs("paused", e.getMessage()); }
  }

  /**
   * Restarts the renewal chain that renewWakeLock ends when it releases the lock.
   */
  void renewWakeLockForWork() {
    wake.acquire(600_000L);
    wakeHandler.removeCallbacks(wakeRenewal);
    wakeHandler.postDelayed(wakeRenewal, 300_000L);
  }

  void pauseAs(String state, String message) {
    stopping = true;
    // A failed status write is ignored so that readers are still stopped and the service still
    // stops.
    try { SpotifyImportJobs.status(this, id, state, message); } catch (Exception ignored) { }
    stopReaders();
    stopSelf();
  }

  /**
   * Clears every callback queued on main, including the pump, memory recovery and reader
   * watchdogs. Abandoning each reader saves its checkpoint and releases its lease; the loop runs
   * over a copy because dispose removes entries from the map.
   */
  void stopReaders() {
    main.removeCallbacksAndMessages(null);
    for (var reader : new ArrayList<>(readers.values())) reader.dispose(true);
    readers.clear();
    clearIdleSurfaces();
  }

  /**
   * Once recoveryAt has passed and memory is not low, the limit rises to the smaller of the normal
   * limit and the current budget. While it stays below normal, another check follows in 30 s.
   * Example: normal 4, limit 1, budget 3 gives a limit of 3, with a retry in 30 s.
   */
  void recoverConcurrency() {
    if (destroyed || readerLimit >= normalReaderLimit) return;
    long remaining = recoveryAt - SystemClock.elapsedRealtime();
    if (remaining > 0) {
      main.postDelayed(memoryRecovery, remaining);
      return;
    }
    var memory = new android.app.ActivityManager.MemoryInfo();
    getSystemService(android.app.ActivityManager.class).getMemoryInfo(memory);
    if (!memory.lowMemory && readerLimit < readerBudget.getAsInt()) {
      readerLimit = Math.min(normalReaderLimit, readerBudget.getAsInt());
      schedulePump();
    }
    if (readerLimit < normalReaderLimit) {
      recoveryAt = SystemClock.elapsedRealtime() + 30_000;
      main.postDelayed(memoryRecovery, 30_000);
    }
  }

  /**
   * Cuts to a single reader, keeping preferred; with a null preferred every reader is abandoned.
   * The limit may rise again no sooner than 60 s later.
   */
  void reduceConcurrency(Reader preferred) {
    readerLimit = 1;
    clearIdleSurfaces();
    for (var reader : new ArrayList<>(readers.values()))
      if (reader != preferred) reader.dispose(true);
    recoveryAt = SystemClock.elapsedRealtime() + 60_000;
    main.removeCallbacks(memoryRecovery);
    main.postDelayed(memoryRecovery, 60_000);
  }

  Reader firstReader() {
    return readers.isEmpty() ? null : readers.values().iterator().next();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    reduceConcurrency(firstReader());
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Moderate pressure keeps the oldest reader and waits 60 s before recovery; the harsher levels
    // below keep the first reader in map order and recheck after 30 s. Both queue a pump, which
    // can claim an item if no reader remains.
    if (level == TRIM_MEMORY_RUNNING_MODERATE) {
      reduceConcurrency(firstReader());
      schedulePump();
    } else if (level == TRIM_MEMORY_RUNNING_LOW
        || level == TRIM_MEMORY_RUNNING_CRITICAL
        || level == TRIM_MEMORY_MODERATE
        || level == TRIM_MEMORY_COMPLETE) {
      readerLimit = 1;
      clearIdleSurfaces();
      boolean first = true;
      for (var reader : new ArrayList<>(readers.values()))
        if (first) first = false; else reader.dispose(true);
      recoveryAt = SystemClock.elapsedRealtime() + 30_000;
      main.removeCallbacks(memoryRecovery);
      main.postDelayed(memoryRecovery, 30_000);
      schedulePump();
    }
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Called when Android ends the foreground service's allowed run time; the job is paused with a
    // message the user can act on.
    pauseAs("paused", "Android paused the long-running import. Open My Library to continue.");
  }

  @Override
  public void onDestroy() {
    // Set first so queued pumps, notifications and reader callbacks that check destroyed or closed
    // return early during teardown.
    destroyed = true;
    wakeHandler.removeCallbacksAndMessages(null);
    // Must come before storage.shutdown: abandoned readers queue their checkpoint writes while the
    // executor still accepts tasks, and a shutdown executor runs tasks already queued.
    stopReaders();
    storage.shutdown();
    if (wake != null && wake.isHeld()) wake.release();
    if (active == this) active = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  /**
   * Destroys every parked surface; surfaces still held by readers are not in the pool and are
   * unaffected.
   */
  void clearIdleSurfaces() {
    while (!idleSurfaces.isEmpty()) idleSurfaces.removeFirst().destroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * The WebView and its display pipeline, parked between readers so a new reader can skip building
   * them.
   */
  static final class Surface {
    final WebView web; final Presentation presentation; final VirtualDisplay display; final ImageReader images;

    Surface(WebView web, Presentation presentation, VirtualDisplay display, ImageReader images) {
      this.web = web; this.presentation = presentation; this.display = display; this.images = images;
    }

    void destroy() {
      // The tag and client are cleared before the view is destroyed, so the bridge listener and
      // page callbacks ignore anything the dying page sends. The view goes before its presentation
      // and display, and the image reader is closed last.
      web.setTag(null);
      web.setWebViewClient(new WebViewClient());
      web.stopLoading();
      if (web.getParent() instanceof android.view.ViewGroup parent) parent.removeView(web);
      web.destroy();
      presentation.dismiss();
      display.release();
      images.setOnImageAvailableListener(null, null);
      images.close();
    }
  }

  /**
   * One claimed playlist. It moves from start through createWeb, navigate and pageCommitted to
   * beginRead, then reads script messages in accept, and saves; afterwards it is recycled or
   * disposed. closed marks the end, after which every callback returns early.
   */
  final class Reader {
    final JSONObject item;
    final int index;
    final String jobId;
    /**
     * The lease from claim is passed with every job update for this item; owns checks it under the
     * lock before saving.
     */
    final String lease;
    final String path;
    WebView web;
    Presentation presentation;
    VirtualDisplay display;
    ImageReader images;
    /**
     * Id of the current script run; empty means no run is active. Messages carrying any other run
     * id are ignored.
     */
    String run = "";
    String stage = "navigation";
    JSONArray tracks = new JSONArray();
    /**
     * receipt is the accepted begin message and receiving is true once it arrives; count, total
     * and skipped come from it.
     */
    JSONObject receipt; boolean receiving;
    int count, total, skipped;
    long lastProgress;
    volatile boolean closed;
    /**
     * Increased by every watchdog reset and auth bootstrap, so a stall check queued earlier can
     * tell it is stale.
     */
    int watchdogGeneration;
    /**
     * -1 means no progress has been seen yet; lastHttpStatus holds the latest Spotify HTTP failure
     * seen by this reader.
     */
    int lastLoaded = -1, lastTotal = -1, lastHttpStatus;
    /**
     * Checkpointed tracks keyed by id, in order of last sighting, capped at 1000 with the oldest
     * dropped first.
     */
    final LinkedHashMap<String, JSONObject> cachedTracks = new LinkedHashMap<>();
    long cacheSavedAt, authBootstrapStarted, authFormSince;
    boolean authBootstrapping;
    String authCommittedUrl = "";
    String authFormKind = "";
    int authGeneration;
    String lastHttpHost = "";
    JSONObject failureState;
    final Runnable watchdog = this::stalled;
    boolean routePending;
    boolean saving, cacheReady;
    boolean pageReady;
    boolean refreshedEmptyPage, reusedSurface;
    final Runnable authWatch = this::checkAuthBootstrap;
    final Runnable authDeadline = () -> {
      if (!closed && authBootstrapping) requireAuthentication("account_bootstrap_timeout");
    };
    /**
     * The sign-in bootstrap may take 12 s in total, measured from its first auth page.
     */
    static final long AUTH_BOOTSTRAP_TIMEOUT_MS = 12_000L;

    /**
     * getInt and getString throw when a field is missing; pump catches this and pauses the job.
     */
    Reader(JSONObject item) throws Exception {
      this.item = item;
      this.index = item.getInt("index");
      jobId = id;
      lease = item.getString("lease");
      String source = item.getString("uri");
      // "spotify:collection:tracks" maps to "/collection/tracks"; a uri of "spotify:playlist:X"
      // maps to "/playlist/X".
      path = "spotify:collection:tracks".equals(source)
          ? "/collection/tracks" : "/playlist/" + source.substring("spotify:playlist:".length());
    }

    /**
     * Runs when the watchdog expires. It asks the page script for its state for diagnostics and
     * schedules a fallback retry 500 ms later in case that callback never arrives. Whichever runs
     * first retries and disposes the reader, and the other then sees closed; the generation check
     * drops both if progress reset the watchdog meanwhile.
     */
    void stalled() {
      if (closed || saving) return;
      var failedStage = stage;
      int expectedGeneration = watchdogGeneration;
      main.postDelayed(() -> {
        if (expectedGeneration == watchdogGeneration)
          retry("Spotify is taking longer to load. Retrying…",
              failedStage + "_stalled", 0, true);
      }, 500);
      var currentWeb = web;
      if (currentWeb == null) return;
      currentWeb.evaluateJavascript(
          "JSON.stringify(window.SpotWebImport ? window.SpotWebImport.state() : {})",
          diagnostic -> {
            if (closed || saving || expectedGeneration != watchdogGeneration) return;
            try {
              // The callback value is the JSON.stringify result encoded once more as a JSON
              // string, so the tokener unwraps the string before it is parsed as an object; parse
              // failures keep the previous state.
              failureState = new JSONObject(String.valueOf(new JSONTokener(diagnostic).nextValue()));
            } catch (Exception ignored) { }
            retry("Spotify is taking longer to load. Retrying…",
                failedStage + "_stalled", 0, true);
          });
    }

    void start() {
      // Items marked unavailable, or sources that cannot be imported, are recorded without loading
      // a page, and the slot goes to the next item.
      if (item.optBoolean("unavailable") || !SpotifyImportJobs.importableSource(item)) {
        try {
          SpotifyImportJobs.unavailable(SpotifyImportService.this, jobId, index, lease,
              !SpotifyImportJobs.importableSource(item)
                  ? "Spotify DJ is a live mix, not a saved playlist."
                  : item.optString("reason", "This playlist is not available."));
        } catch (Exception e) {
          pauseAs("paused", e.getMessage());
          return;
        }
        dispose(false);
        schedulePump();
        return;
      }
      if (!online()) {
        // Offline: retry keeps the position and applies at least a 15-second cooldown.
        retry("Waiting for an internet connection…", "offline", 15_000, false);
        return;
      }
      try {
        // Load the saved checkpoint off the main thread while the WebView is set up.
        storage.execute(() -> {
          var saved = SpotifyTrackCheckpoints.read(SpotifyImportService.this,
              item.optString("uri"));
          // Applied on main, where beginRead reads the cache; cacheReady keeps beginRead from
          // starting before the checkpoint can be seeded.
          main.post(() -> {
            if (closed) return;
            for (int i = 0; i < saved.length(); i++) {
              var track = saved.optJSONObject(i);
              if (track != null) cachedTracks.put(track.optString("id"), track);
            }
            cacheReady = true;
            var current = web;
            // The page may already be on the playlist; start reading now in that case.
            if (current != null && current.getUrl() != null
                && path.equals(SpotifyWebImportActivity.normalizedPath(
                android.net.Uri.parse(current.getUrl()).getPath()))) beginRead();
          });
        });
        createWeb();
        if (readerObserver != null) readerObserver.accept(this);
        // The 45-second watchdog covers navigation until a read begins.
        resetWatchdog();
        navigate();
      } catch (Exception e) { retry(e.getMessage(), "reader_setup", 0, true); }
    }

    boolean requestedPage(String url) {
      // A null URL parses as empty, which has no scheme, so it never matches.
      android.net.Uri uri = android.net.Uri.parse(url == null ? "" : url);
      return "https".equals(uri.getScheme()) && "open.spotify.com".equals(uri.getHost())
          && path.equals(SpotifyWebImportActivity.normalizedPath(uri.getPath()));
    }

    /**
     * Account and challenge hosts are auth pages, and so is any open.spotify.com page that
     * importPage rejects.
     */
    boolean authPage(String url) {
      android.net.Uri uri = android.net.Uri.parse(url == null ? "" : url);
      String host = uri.getHost();
      return "https".equals(uri.getScheme())
          && ("accounts.spotify.com".equals(host)
              || "challenge.spotify.com".equals(host)
              || ("open.spotify.com".equals(host) && !SpotifyWebImportActivity.importPage(url)));
    }

    void beginAuthBootstrap() {
      // The start time is kept across repeated auth pages, so the deadline covers the whole
      // bootstrap. Example: started 5 s ago gives a deadline in 7 s; past 12 s it fires after 1
      // ms.
      if (!authBootstrapping) {
        authBootstrapping = true;
        authBootstrapStarted = SystemClock.elapsedRealtime();
      }
      authCommittedUrl = "";
      authFormKind = "";
      authFormSince = 0;
      // Bumping authGeneration makes pending page probes discard their results, and bumping
      // watchdogGeneration cancels any queued stall fallback.
      authGeneration++;
      stage = "auth_bootstrap";
      routePending = false;
      watchdogGeneration++;
      // The page watchdog is replaced by the auth poll and the bootstrap deadline.
      main.removeCallbacks(watchdog);
      main.removeCallbacks(authWatch);
      main.postDelayed(authWatch, 200);
      main.removeCallbacks(authDeadline);
      main.postDelayed(authDeadline,
          Math.max(1L, AUTH_BOOTSTRAP_TIMEOUT_MS - (SystemClock.elapsedRealtime()
              - authBootstrapStarted)));
    }

    /**
     * Ends the bootstrap and cancels its poll and deadline; the generation bump makes any probe
     * still running ignore its result.
     */
    void clearAuthBootstrap() {
      authBootstrapping = false;
      authBootstrapStarted = 0;
      authCommittedUrl = "";
      authFormKind = "";
      authFormSince = 0;
      authGeneration++;
      main.removeCallbacks(authWatch);
      main.removeCallbacks(authDeadline);
    }

    /**
     * Reports how long the bootstrap ran and on which host, marks the saved session disconnected,
     * and pauses the whole job as needs_login, which stops every reader.
     */
    void requireAuthentication(String code) {
      if (closed) return;
      try {
        Telemetry.event(SpotifyImportService.this, "spotify_import_discovery",
            new JSONObject().put("status", "needs_login").put("code", code)
                .put("reader_auth_bootstrap_ms",
                    Math.max(0, SystemClock.elapsedRealtime() - authBootstrapStarted))
                .put("reader_auth_page_host", web == null ? "" : android.net.Uri.parse(
                    web.getUrl() == null ? "" : web.getUrl()).getHost()));
      } catch (Exception ignored) { }
      // Mark the saved Spotify session as disconnected.
      getSharedPreferences("spotify_web_import", MODE_PRIVATE).edit()
          .putBoolean("connected", false).apply();
      pauseAs("needs_login",
          "verification_required".equals(code)
              ? "Complete Spotify verification to continue your saved import."
              : "Sign in to Spotify to continue your saved import.");
    }

    /**
     * Polls every 350 ms while bootstrapping. Reaching the requested page starts the read once the
     * page is ready, and any page that is neither requested nor auth retries the item. An auth
     * page is probed only after its URL has committed.
     */
    void checkAuthBootstrap() {
      if (closed || saving || !authBootstrapping || web == null) return;
      if (SystemClock.elapsedRealtime() - authBootstrapStarted
          >= AUTH_BOOTSTRAP_TIMEOUT_MS) {
        requireAuthentication("account_bootstrap_timeout");
        return;
      }
      WebView currentWeb = web;
      String currentUrl = currentWeb.getUrl();
      int generation = authGeneration;
      if (requestedPage(currentUrl)) {
        if (pageReady) {
          clearAuthBootstrap();
          // Start the read from a clean state with a fresh watchdog.
          run = "";
          receiving = false;
          tracks = new JSONArray();
          receipt = null;
          resetWatchdog();
          beginRead();
        } else {
          main.removeCallbacks(authWatch);
          main.postDelayed(authWatch, 350);
        }
        return;
      }
      if (!authPage(currentUrl)) {
        retry("Spotify returned a different page. Retrying the requested playlist…",
            "playlist_identity_changed", 0, true);
        return;
      }
      // Probe the auth page only once its current URL has committed.
      if (!java.util.Objects.equals(currentUrl, authCommittedUrl)) {
        main.postDelayed(authWatch, 350);
        return;
      }
      // Detect a verification challenge or a visible, enabled sign-in form.
      currentWeb.evaluateJavascript(
          "(()=>{if(document.readyState!=='complete')return 'loading';"
              + "const visible=n=>{const r=n.getBoundingClientRect(),s=getComputedStyle(n);"
              + "return r.width>0&&r.height>0&&s.display!=='none'&&s.visibility!=='hidden'};"
              + "if(location.hostname==='challenge.spotify.com'||[...document.querySelectorAll("
              + "'iframe[src*=\"challenge.spotify.com\"],[data-testid=\"captcha\"],"
              + "[data-testid=\"captcha-challenge\"]')].some(visible))return 'verification';"
              + "if([...document.querySelectorAll('input:not([type=\"hidden\"]):not([type=\"button\"])"
              + ":not([type=\"submit\"]):not([type=\"checkbox\"]):not([type=\"radio\"]),"
              + "[data-testid=\"login-button\"]')].some(n=>!n.disabled&&visible(n)))return 'login';"
              + "return 'waiting'})()",
          value -> {
            // Results from a replaced WebView or an older bootstrap generation are dropped.
            if (closed || !authBootstrapping || currentWeb != web
                || generation != authGeneration) return;
            // The URL moved while the probe ran, so the check runs again at once against the new
            // page.
            if (!java.util.Objects.equals(currentUrl, currentWeb.getUrl())) {
              main.removeCallbacks(authWatch);
              main.post(authWatch);
              return;
            }
            if ("\"verification\"".equals(value)) {
              requireAuthentication("verification_required");
              return;
            }
            if ("\"login\"".equals(value)) {
              if (!"login".equals(authFormKind)) {
                authFormKind = "login";
                authFormSince = SystemClock.elapsedRealtime();
              }
              // The sign-in form must stay visible for 1.5 seconds.
              if (SystemClock.elapsedRealtime() - authFormSince
                  >= 1_500) {
                requireAuthentication("account_form_visible");
                return;
              }
            } else {
              authFormKind = "";
              authFormSince = 0;
            }
            main.removeCallbacks(authWatch);
            main.postDelayed(authWatch, 350);
          });
    }

    /**
     * Called from both commit-visible and finished, so it can run twice for one URL; beginRead
     * ignores the second call while a run is active. URLs that no longer match the WebView's
     * current URL are stale and ignored.
     */
    void pageCommitted(String url) {
      if (closed || saving) return;
      var currentWeb = web;
      if (currentWeb == null || !java.util.Objects.equals(url, currentWeb.getUrl())) return;
      if (requestedPage(url)) {
        pageReady = true;
        if (authBootstrapping) {
          clearAuthBootstrap();
          run = "";
          receiving = false;
          tracks = new JSONArray();
          receipt = null;
          resetWatchdog();
        }
        // Flushes the session before reading starts.
        SpotifyImportSession.flush();
        beginRead();
      } else if (authBootstrapping) {
        // Recording the committed URL lets checkAuthBootstrap probe this auth page, and posting
        // the poll runs it now instead of after the delay.
        authCommittedUrl = url;
        main.removeCallbacks(authWatch);
        main.post(authWatch);
      }
    }

    /**
     * A new surface loads the playlist URL. A reused one first tries the page's router: it
     * remembers the old track grid, pushes the new path and fires popstate. If the page has no
     * main element or no grid, it loads the URL instead.
     */
    void navigate() {
      if (!reusedSurface) {
        web.loadUrl("https://open.spotify.com" + path);
        return;
      }
      // A reused page switches playlists through the in-page router; if that
      // isn't possible the URL is loaded normally.
      routePending = true;
      web.evaluateJavascript(
          "(()=>{if(!document.getElementById('main'))return false;"
              + "window.__spotImportOldGrid=document.querySelector("
              + "'[data-testid=\"track-list\"],[data-testid=\"playlist-tracklist\"]');"
              + "if(!window.__spotImportOldGrid)return false;"
              + "history.pushState(history.state,'',"
              + JSONObject.quote(path) + ");"
              + "dispatchEvent(new PopStateEvent('popstate',{state:history.state}));return true})()",
          changed -> {
            if (closed) return;
            if ("true".equals(changed)) awaitRoute(0);
            else fallbackNavigation();
          });
    }

    void fallbackNavigation() {
      if (closed) return;
      routePending = false;
      web.loadUrl("https://open.spotify.com" + path);
    }

    /**
     * Polls every 100 ms. Attempts 0 to 35 give 36 checks, about 3.6 s, before a full load. Path
     * and title reach the script through JSONObject.quote, and the title is compared after
     * collapsing whitespace.
     */
    void awaitRoute(int attempt) {
      if (closed || !routePending) return;
      // The route counts as switched once the path matches, the old grid is
      // gone, and the page is loading or shows this playlist's heading with a
      // new grid or an empty state.
      String script = "(()=>{const normalize=s=>(s||'').trim().replace(/\\s+/g,' ');"
          + "const g=document.querySelector('[data-testid=\"track-list\"],"
          + "[data-testid=\"playlist-tracklist\"]'),"
          + "h=document.querySelector('main h1,[role=main] h1'),"
          + "loading=document.querySelector('[data-testid=\"loading-page\"]'),"
          + "empty=document.querySelector('[data-testid=\"playlist-inline-curation-results\"],"
          + "[data-testid=\"playlist-empty-state\"],[data-testid=\"empty-playlist\"]');"
          + "return location.pathname.replace(/^\\/intl-[^/]+/,'').replace(/\\/$/,'')==="
          + JSONObject.quote(path)
          + "&&!window.__spotImportOldGrid?.isConnected&&(loading||(h&&normalize(h.textContent)==="
          + "normalize(" + JSONObject.quote(item.optString("title")) + ")&&"
          + "(g&&g!==window.__spotImportOldGrid&&"
          + "(!g.getAttribute('aria-label')||normalize(g.getAttribute('aria-label'))==="
          + "normalize(h.textContent))||!g&&empty)))})()";
      web.evaluateJavascript(script, changed -> {
        if (closed || !routePending) return;
        if ("true".equals(changed)) {
          routePending = false;
          pageReady = true;
          beginRead();
        }
        else if (attempt >= 35) fallbackNavigation();
        else main.postDelayed(() -> awaitRoute(attempt + 1), 100);
      });
    }

    void resetWatchdog() { resetWatchdog(45_000); }

    /**
     * The generation bump makes stall checks queued earlier ignore themselves.
     */
    void resetWatchdog(long ms) {
      watchdogGeneration++;
      main.removeCallbacks(watchdog);
      main.postDelayed(watchdog, ms);
    }

    /**
     * Takes a parked surface when one exists; otherwise builds an ImageReader, a presentation-only
     * virtual display and a Presentation hosting a new WebView, all sized by ResourcePolicy for
     * the current limit.
     */
    void createWeb() throws Exception {
      // Reuse a parked surface when one is available.
      var recycled = idleSurfaces.pollFirst();
      reusedSurface = recycled != null;
      if (recycled != null) {
        web = recycled.web;
        presentation = recycled.presentation;
        display = recycled.display;
        images = recycled.images;
        surfaceReuses++;
      } else {
        images = ImageReader.newInstance(ResourcePolicy.renderWidth(readerLimit),
            ResourcePolicy.renderHeight(readerLimit), PixelFormat.RGBA_8888, 2);
        // Each frame is taken and closed right away so the two-image reader never fills up; an
        // IllegalStateException from a reader being torn down is ignored.
        images.setOnImageAvailableListener(reader -> {
          try {
            Image image = reader.acquireLatestImage();
            if (image != null) image.close();
          } catch (IllegalStateException ignored) {
          }
        }, main);
        display = getSystemService(DisplayManager.class).createVirtualDisplay(
            "Spotify import " + index, ResourcePolicy.renderWidth(readerLimit),
            ResourcePolicy.renderHeight(readerLimit), DisplayMetrics.DENSITY_DEFAULT,
            images.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        if (display == null) throw new IOException("Couldn't create the playlist reader.");
        presentation = new Presentation(SpotifyImportService.this, display.getDisplay());
        var view = new WebView(presentation.getContext());
        // A failed prepare destroys the new view before rethrowing; the display, presentation and
        // image reader already stored are released later by dispose.
        try { SpotifyImportSession.prepare(view); }
        catch (Exception error) { view.destroy(); throw error; }
        web = view;
        var settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false); settings.setLoadsImagesAutomatically(false);
        settings.setBlockNetworkImage(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        settings.setUserAgentString(SpotifyWebImportActivity.desktopAgent(settings.getUserAgentString()));
        surfaceCreates++;
      }
      // The tag names the reader that owns this WebView; the bridge listener and recycle depend on
      // it.
      web.setTag(this);
      if (!reusedSurface) {
        // The listener stays with the WebView; the current owner is read from its tag.
        WebView bridgeWeb = web;
        // Added only for a new WebView, because the listener stays with the view through reuse. It
        // accepts main-frame messages from https open.spotify.com only, and only for an open owner
        // whose current view this is. Parse and protocol failures are retried as invalid_transfer.
        WebViewCompat.addWebMessageListener(bridgeWeb, "SpotImportBridge",
            Collections.singleton("https://open.spotify.com"), (view, message, source, mainFrame, reply) -> {
              var owner = bridgeWeb.getTag();
              if (!(owner instanceof Reader reader) || !mainFrame || reader.closed || view != reader.web
                  || !"https".equals(source.getScheme())
                  || !"open.spotify.com".equals(source.getHost())) return;
              try { reader.accept(new JSONObject(message.getData())); }
              catch (Exception e) {
                reader.retry(e.getMessage() == null ? "Spotify returned an incomplete playlist. Retrying…" : e.getMessage(),
                    "invalid_transfer", 0, true);
              }
            });
      }
      web.setWebViewClient(new WebViewClient() {
        // Returning true cancels the load, so only https URLs on spotify.com or its subdomains
        // open inside the reader.
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          var uri = request.getUrl(); var host = uri.getHost();
          return !("https".equals(uri.getScheme())
              && ("spotify.com".equals(host) || host != null && host.endsWith(".spotify.com")));
        }
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
          // An auth page starts or continues the bootstrap. While bootstrapping, reaching the
          // requested page ends it with a fresh watchdog, and any other page retries the item. Run
          // state is reset for the new page unless a save is in progress.
          if (closed || view != web) return; pageReady = false;
          if (authPage(url)) {
            beginAuthBootstrap();
            return;
          }
          if (authBootstrapping) {
            if (!requestedPage(url)) {
              retry("Spotify returned a different page. Retrying the requested playlist…",
                  "playlist_identity_changed", 0, true);
              return;
            }
            clearAuthBootstrap();
            resetWatchdog();
          }
          if (!saving) { run = ""; receiving = false; tracks = new JSONArray(); receipt = null; }
        }
        @Override public void onPageCommitVisible(WebView view, String url) {
          if (view == web) pageCommitted(url);
        }
        @Override public void onPageFinished(WebView view, String url) {
          if (view == web) pageCommitted(url);
        }
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          // Only main-frame failures retry; the position advances only when the device is still
          // online.
          if (!closed && view == web && request.isForMainFrame())
            retry("Couldn't reach Spotify. Retrying…", "network_" + error.getErrorCode(),
                0, online());
        }
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
          String host = request.getUrl().getHost();
          // Remember the latest Spotify HTTP failure, keeping a 429 once seen.
          if (!closed && view == web && response.getStatusCode() >= 400 && host != null
              && (host.equals("spotify.com") || host.endsWith(".spotify.com")) && lastHttpStatus != 429) {
            lastHttpStatus = response.getStatusCode();
            lastHttpHost = host;
          }
          // A 429 on the page itself waits 30 s before the item is retried; other codes retry
          // without a cooldown.
          if (!closed && view == web && request.isForMainFrame() && response.getStatusCode() >= 400)
            retry("Spotify returned " + response.getStatusCode() + ". Retrying…",
                "http_" + response.getStatusCode(),
                response.getStatusCode() == 429 ? 30_000 : 0, true);
        }
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          // Returning true keeps the app process alive after the renderer exits. Other readers are
          // abandoned to free memory, and this one then retries with a 5-second cooldown, which
          // disposes it as well.
          if (!closed && view == web) { reduceConcurrency(Reader.this);
            retry("The Spotify page renderer exited. Restarting one reader…", "renderer_exit", 5_000, true); }
          return true;
        }
      });
    // Only new surfaces need the WebView set as content and the presentation shown; reused ones
    // are still attached.
    if (!reusedSurface) { presentation.setContentView(web, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      presentation.show(); }
      web.onResume();
    }

    /**
     * Called from several places: checkpoint load, page commit, route switch and auth poll. It
     * starts a run only when the page is ready and matches, the cache is loaded, no route switch
     * is pending and no run is active, so one page gets one run.
     */
    void beginRead() {
      if (closed || authBootstrapping || !pageReady || web == null
          || !requestedPage(web.getUrl())) return;
      if (!cacheReady || routePending || !run.isEmpty()) return;
      try {
        stage = "loading"; lastTotal = -1; lastLoaded = -1;
        // The first rows of a fresh page get a longer watchdog.
        resetWatchdog(75_000);
        run = UUID.randomUUID().toString();
        // After one refresh of an empty page, the script waits 30 s for the page instead of 12 s.
        int timeout = refreshedEmptyPage ? 30_000 : 12_000;
        var options = new JSONObject().put("run", run).put("mode", "tracks")
            .put("path", path)
            .put("readyTimeout", timeout).put("nativeTimers", true);
        // The asset script is injected first, then the checkpoint is seeded, then the run starts.
        // Example: 120 cached tracks are seeded as 50, 50 and 20.
        web.evaluateJavascript(script, null);
        // Seed the script with checkpointed tracks in batches of 50.
        JSONArray batch = new JSONArray();
        for (var track : cachedTracks.values()) {
          batch.put(track);
          if (batch.length() == 50) {
            web.evaluateJavascript("window.SpotWebImport.seedTracks(" + batch + ")", null);
            batch = new JSONArray();
          }
        }
        if (batch.length() > 0)
          web.evaluateJavascript("window.SpotWebImport.seedTracks(" + batch + ")", null);
        web.evaluateJavascript("window.SpotWebImport.start(" + options + ");", null);
      } catch (Exception e) { retry(e.getMessage(), "script_start", 0, true); }
    }

    /**
     * Handles one message from the page script. Messages for another run, during sign-in or during
     * a save are ignored, and any exception thrown here makes the bridge retry the item.
     */
    void accept(JSONObject message) throws Exception {
      if (closed || authBootstrapping || run.isEmpty() || !run.equals(message.optString("run"))
          || saving) return;
      String kind = message.optString("kind");
      if ("track_checkpoint".equals(kind)) {
        if (!path.equals(message.optString("sourcePath"))) throw new IOException("Checkpoint playlist changed");
        JSONArray observed = message.getJSONArray("items"); if (observed.length() > 50) throw new IOException("Checkpoint too large");
        for (int i = 0; i < observed.length(); i++) {
          JSONObject track = observed.getJSONObject(i); if (!MusicLibrary.valid(track)) throw new IOException("Invalid checkpoint metadata");
          // Removing before putting moves a track seen again to the end, so the 1000-track cap
          // drops the least recently seen first.
          cachedTracks.remove(track.getString("id")); cachedTracks.put(track.getString("id"), track);
        }
        while (cachedTracks.size() > 1_000) cachedTracks.remove(cachedTracks.keySet().iterator().next());
        // Persist the checkpoint at most every five seconds.
        if (SystemClock.elapsedRealtime() - cacheSavedAt >= 5_000) saveCheckpoint();
        return;
      }
      if ("wait".equals(kind)) {
        String ticket = message.optString("ticket"), currentRun = run; var targetWeb = web;
        // The ticket must be 1 to 12 digits; the delay is clamped to 50 to 1000 ms, defaulting to
        // 150, so 5000 becomes 1000 and 10 becomes 50. Captured run and WebView drop a wake meant
        // for an older run.
        if (!ticket.matches("[0-9]{1,12}")) return;
        // Wake the script's timer from the main thread; the ticket is
        // validated and quoted before it reaches JavaScript.
        main.postDelayed(() -> {
          if (!closed && targetWeb == web && currentRun.equals(run))
            targetWeb.evaluateJavascript("window.SpotWebImport&&window.SpotWebImport.wake("
                + JSONObject.quote(ticket) + ")", null);
        }, Math.max(50, Math.min(1_000, message.optInt("ms", 150))));
        return;
      }
      if ("progress".equals(kind)) {
        int loaded = message.optInt("loaded"), progressTotal = message.optInt("total");
        stage = "grid_loading".equals(message.optString("stage", "reading")) ? "grid_loading" : "reading";
        // The watchdog resets only when the loaded count grows, so a page reporting the same count
        // still stalls out.
        if (loaded > lastLoaded) { lastLoaded = loaded; resetWatchdog(); }
        lastTotal = progressTotal;
        // Job store and notification updates are limited to one every 900 ms.
        if (SystemClock.elapsedRealtime() - lastProgress > 900) {
          lastProgress = SystemClock.elapsedRealtime();
          SpotifyImportJobs.progress(SpotifyImportService.this, jobId, index, lease, loaded, progressTotal);
          notifyProgress();
        }
        return;
      }
      if ("error".equals(kind)) {
        failureState = message.optJSONObject("diagnostics");
        if (failureState == null) failureState = new JSONObject();
        failureState.put("reader_http_status", lastHttpStatus)
            .put("reader_http_host", lastHttpHost);
        // A not-ready playlist gets one reload per reader, but only when online and not
        // rate-limited. Clearing run lets beginRead start again after the reload, with the longer
        // ready timeout.
        if ("playlist_not_ready".equals(message.optString("code")) && !refreshedEmptyPage
            && lastHttpStatus != 429 && online()) {
          SpotifyImportJobs.pageRefresh(SpotifyImportService.this, jobId, index, lease, failureState);
          refreshedEmptyPage = true; run = ""; stage = "navigation"; resetWatchdog(); web.reload(); return;
        }
        String error = message.optString("message");
        // Unavailable playlists are recorded as such and the slot is freed without a retry.
        if ("playlist_unavailable".equals(message.optString("code")) || "unavailable".equals(message.optString("code"))) {
          SpotifyImportJobs.unavailable(SpotifyImportService.this, jobId, index, lease, error);
          dispose(false); notifyProgress(); schedulePump();
          return;
        }
        // Sign-in or verification failures pause the whole job as needs_login and mark the session
        // disconnected.
        if ("account_not_ready".equals(message.optString("code"))
            || "verification_required".equals(message.optString("code"))
            || error.toLowerCase(Locale.ROOT).contains("sign in")) {
          getSharedPreferences("spotify_web_import", MODE_PRIVATE).edit()
              .putBoolean("connected", false).apply();
          pauseAs("needs_login", "verification_required".equals(message.optString("code"))
              ? "Complete Spotify verification to continue your saved import."
              : "Sign in to Spotify to continue your saved import.");
          return;
        }
        // Other errors retry under the script's code, or scan_error if it has none; a recorded 429
        // overrides the code and adds a 30-second cooldown.
        retry(error, lastHttpStatus == 429 ? "http_429"
            : (message.optString("code").isEmpty() ? "scan_error" : message.optString("code")),
            lastHttpStatus == 429 ? 30_000 : 0, true);
        return;
      }
      if ("begin".equals(kind)) {
        if (!path.equals(message.optString("sourcePath")) || web == null
            || !path.equals(SpotifyWebImportActivity.normalizedPath(
            android.net.Uri.parse(web.getUrl()).getPath()))) throw new IOException("Playlist identity changed");
        if (receiving) throw new IOException("Duplicate result");
        // The counts must be non-negative and add up, checked in long so large values cannot
        // overflow. Example: count 98 and skipped 2 require a total of 100.
        count = message.getInt("count"); total = message.getInt("total"); skipped = message.getInt("skipped");
        if (count < 0 || total < 0 || skipped < 0 || (long) count + skipped != total)
          throw new IOException("Invalid count");
        receiving = true; receipt = message; return;
      }
      if ("chunk".equals(kind)) {
        JSONArray items = message.getJSONArray("items");
        // Each chunk must start at the number of tracks held so far, carry at most 50 and not pass
        // count. Example: count 120 arrives as offsets 0, 50 and 100 with 50, 50 and 20 items.
        if (!receiving || message.getInt("offset") != tracks.length() || items.length() > 50
            || (long) tracks.length() + items.length() > count) throw new IOException("Invalid chunk");
        for (int i = 0; i < items.length(); i++) {
          JSONObject track = items.getJSONObject(i); if (!MusicLibrary.valid(track))
            throw new IOException("Invalid metadata"); tracks.put(track);
        }
        return;
      }
      if (!"end".equals(kind)) return;
      if (!path.equals(message.optString("sourcePath")) || web == null
          || !path.equals(SpotifyWebImportActivity.normalizedPath(
          android.net.Uri.parse(web.getUrl()).getPath()))) throw new IOException("Playlist identity changed");
      // The end message must repeat the begin counts, and every announced track must have arrived;
      // skipped may be left out.
      if (!receiving || tracks.length() != count || message.getInt("count") != count
          || message.getInt("total") != total || message.optInt("skipped", skipped) != skipped)
        throw new IOException("Incomplete playlist");
      // Clearing run ignores later messages, saving blocks retries and stall checks, and the
      // watchdog is dropped for the save.
      run = ""; saving = true; stage = "saving"; main.removeCallbacks(watchdog);
      // The receipt and track list are captured before the storage thread runs, because
      // onPageStarted can replace the fields.
      var metadata = receipt; var scanned = tracks;
      storage.execute(() -> {
        try {
          // The lease check and the library writes run under one lock on SpotifyImportJobs.class.
          // If the reader was closed or lost its lease, the save is dropped; a reader that lost
          // its lease is closed so its slot and page go to the next item.
          synchronized (SpotifyImportJobs.class) {
            // Only the current lease holder may save this playlist.
            if (closed || !SpotifyImportJobs.owns(SpotifyImportService.this, jobId, index, lease)) {
              main.post(() -> { if (!closed) { dispose(false); schedulePump(); } });
              return;
            }
            JSONObject payload = new JSONObject()
                .put("title", item.optBoolean("untitled") && !metadata.optString("title").trim().isEmpty()
                    ? metadata.optString("title") : item.optString("title"))
                .put("artwork", item.optString("artwork"))
                .put("source", "spotify-web")
                .put("sourceUrl", "https://open.spotify.com" + path);
            if ("spotify:collection:tracks".equals(item.getString("uri"))) {
              String owner = metadata.optString("owner");
              // Liked Songs are stored per owner, so a save without one fails and is retried as
              // save_error.
              if (owner.isEmpty())
                throw new IOException("Spotify did not identify the owner of Liked Songs.");
              MusicLibrary.importLikedSongs(SpotifyImportService.this, owner, payload, scanned);
            } else {
              payload.put("id", item.getString("uri").substring("spotify:playlist:".length()));
              MusicLibrary.importSpotifyPlaylist(SpotifyImportService.this, payload, scanned);
            }
            // Progress is set to the full count before the item is marked finished; the checkpoint
            // is cleared once the playlist is stored.
            SpotifyImportJobs.progress(SpotifyImportService.this, jobId, index, lease, scanned.length(), scanned.length());
            SpotifyImportJobs.finished(SpotifyImportService.this, jobId, index, lease, skipped, metadata);
            SpotifyTrackCheckpoints.clear(SpotifyImportService.this, item.optString("uri"));
          }
          // After a successful save the surface is parked and the pump claims the next item.
          main.post(() -> { if (!closed) { recycle(); schedulePump(); } });
        } catch (Exception e) {
          main.post(() -> {
            if (closed) return;
            // Clearing saving lets retry proceed, since it returns early during a save.
            saving = false;
            retry(e.getMessage(), "save_error", 0, true);
          });
        }
      });
    }

    /**
     * Offline failures keep their position with at least a 15-second cooldown. A negative result
     * from the job store disposes the reader without a checkpoint or a pump; otherwise the
     * checkpoint is saved and the slot freed, without releasing the lease here, since the retry
     * call already updated the item.
     */
    void retry(String message, String code, long cooldown, boolean advance) {
      if (closed || saving) return;
      if (!online()) {
        // Offline failures are reported as waiting for a connection.
        advance = false;
        cooldown = Math.max(15_000, cooldown);
        message = "Waiting for an internet connection…";
        code = "offline";
      }
      try {
        if (SpotifyImportJobs.retry(SpotifyImportService.this, jobId, index, lease,
            message == null ? "Could not read this playlist." : message, code, cooldown, advance, failureState) < 0) {
          dispose(false);
          return;
        }
        saveCheckpoint();
        dispose(false);
        notifyProgress();
        schedulePump();
      } catch (Exception e) { pauseAs("paused", e.getMessage()); }
    }

    void saveCheckpoint() {
      // Nothing is written when the cache is empty or once storage has shut down.
      if (cachedTracks.isEmpty() || storage.isShutdown()) return;
      cacheSavedAt = SystemClock.elapsedRealtime();
      JSONArray items = new JSONArray();
      // Copied on main into a new array, so the storage thread never iterates the live map.
      for (var track : cachedTracks.values()) items.put(track);
      storage.execute(() -> SpotifyTrackCheckpoints.write(SpotifyImportService.this,
          item.optString("uri"), items));
    }

    // Parks this reader's surface for the next reader while the pool has room.
    void recycle() {
      if (closed) return;
      // The pool is kept within the limit. Example: limit 2, two readers including this one and no
      // idle surface: 2 is not above 2, so the surface is parked. With one surface already idle, 3
      // exceeds 2 and this one is destroyed.
      if (readers.size() + idleSurfaces.size() > readerLimit) {
        dispose(false);
        return;
      }
      closed = true;
      run = "";
      clearAuthBootstrap();
      main.removeCallbacks(watchdog);
      readers.remove(index);
      // The script is cancelled and the tag cleared, so the bridge drops anything the page sends
      // until a new reader takes the surface.
      web.evaluateJavascript("window.SpotWebImport&&window.SpotWebImport.cancel()", null);
      web.stopLoading();
      web.setTag(null);
      var parked = new Surface(web, presentation, display, images);
      // If the renderer dies while parked, the surface is taken out of the pool and destroyed
      // instead of being handed to a reader.
      web.setWebViewClient(new WebViewClient() { @Override public boolean onRenderProcessGone(
          WebView view, RenderProcessGoneDetail detail) {
        if (idleSurfaces.remove(parked)) parked.destroy();
        return true; } });
      idleSurfaces.addLast(parked);
      // The surface now belongs to the pool; dispose on this closed reader returns early.
      web = null; presentation = null; display = null; images = null;
    }

    /**
     * Closes the reader and tears its surface down. Abandoning saves the checkpoint and releases
     * the lease so the item can be claimed again; otherwise the caller has already reported the
     * outcome to the job store.
     */
    void dispose(boolean abandon) {
      if (closed) return;
      closed = true; run = ""; clearAuthBootstrap(); main.removeCallbacks(watchdog);
      readers.remove(index);
      if (abandon) saveCheckpoint();
      if (abandon) {
        try { SpotifyImportJobs.release(SpotifyImportService.this, jobId, index, lease); }
        catch (Exception ignored) { }
      }
      var currentWeb = web;
      web = null;
      if (currentWeb != null) {
        // The client is replaced first so callbacks from the stopping page reach nothing; the view
        // is detached before it is destroyed.
        currentWeb.setWebViewClient(new WebViewClient());
        currentWeb.stopLoading();
        if (currentWeb.getParent() instanceof ViewGroup parent) parent.removeView(currentWeb);
        currentWeb.destroy();
      }
      if (presentation != null) { presentation.dismiss(); presentation = null; }
      if (display != null) { display.release(); display = null; }
      if (images != null) { images.setOnImageAvailableListener(null, null); images.close(); images = null; }
    }
  }
}
