/*
 * Runs a foreground service that reads the user's Spotify library in a hidden WebView and collects
 * a validated list of playlists, keeping job state in SpotifyDiscoveryState. start and resume
 * record or check a running job and call requestStart. startWithPage instead parks an
 * already-loaded page as a pending Transfer that read() adopts if it arrives within 10 seconds.
 * onStartCommand posts read(), which builds the reader on an offscreen virtual display, reaches
 * the library page and injects the import script. The script's messages come back through
 * accept(), which stores checkpoints and progress and assembles begin/chunk/end results. Errors go
 * through retry(), which backs off and pauses after repeated attempts, or through fail(), which
 * records a status and stops the service; the static fields active, pending and startRequested
 * coordinate callers with the live instance.
 */
package com.garrator.craveplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class SpotifyDiscoveryService extends Service {
  /**
   * Used both as the foreground notification id and as the request code of the notification's
   * PendingIntent.
   */
  static final int NOTIFICATION = 7413;
  static final String CHANNEL = "spotify-discovery";
  /**
   * Set by the first requestStart and cleared in onStartCommand or when the start call throws, so
   * repeated callers send only one start intent while a start is outstanding.
   */
  static final AtomicBoolean startRequested = new AtomicBoolean();
  /**
   * The live instance, set in onCreate and cleared in onDestroy only while it still points at that
   * instance; volatile so static callers on other threads see the current value.
   */
  static volatile SpotifyDiscoveryService active;
  /**
   * When set, receives each WebView that createReader attaches, after the presentation is shown.
   */
  static Consumer<WebView> readerObserver;

  /**
   * A page handed over by the import screen that waits for the service to adopt it; it is either
   * taken by takeTransfer or disposed by its expiry or by clearTransfer.
   */
  static final class Transfer {
    final String id;
    final WebView web;
    final com.garrator.craveplay.SpotifyImportTransport bridge;
    /**
     * Posted 10 seconds after startWithPage parks the transfer; the identity check means a
     * transfer that was already taken or replaced is not disposed.
     */
    final Runnable expiry = () -> {
      if (pending == this) {
        pending = null;
        dispose();
      }
    };

    Transfer(String id, WebView web, com.garrator.craveplay.SpotifyImportTransport bridge) {
      this.id = id;
      this.web = web;
      this.bridge = bridge;
    }

    /**
     * Detaches the bridge receiver before destroying the page, so late script messages have
     * nowhere to go.
     */
    void dispose() {
      transfers.removeCallbacks(expiry);
      bridge.receiver = null;
      web.stopLoading();
      web.destroy();
    }
  }

  /**
   * At most one parked page; clearTransfer disposes any older one before a new one is stored.
   */
  static Transfer pending;
  /**
   * Main-looper handler that runs transfer expiries and disposals posted from other threads.
   */
  static final android.os.Handler transfers = new android.os.Handler(android.os.Looper.getMainLooper());

  /**
   * Schedules read, retries and the watchdog; a new job and onDestroy clear all of its callbacks
   * at once.
   */
  final Handler main = new Handler(Looper.getMainLooper());
  final Runnable wakeRenewal = this::renewWake;
  PowerManager.WakeLock wake;
  WebView web;
  android.app.Presentation presentation;
  android.hardware.display.VirtualDisplay display;
  android.media.ImageReader images;
  com.garrator.craveplay.SpotifyImportTransport transport;
  /**
   * id is the job id taken from persisted state, empty until the first onStartCommand; script
   * caches the asset; run is the token of the current script run, and an empty value means no run
   * is active.
   */
  String id = "", script, run = "";
  boolean receiving, checkingPage, destroyed, retryScheduled, stopping;
  /**
   * lastChecked starts at -1, so the first progress message, even one reporting 0 loaded, re-arms
   * the watchdog.
   */
  int expectedCount, total, checked, lastChecked = -1;
  org.json.JSONArray choices = new org.json.JSONArray();
  org.json.JSONObject receipt;
  /**
   * Armed for 35 seconds when a read starts and re-armed whenever reported progress grows; if it
   * fires, the reader is rebuilt through retry.
   */
  final Runnable watchdog = () ->
      retry("Spotify stopped loading your library. Retrying the saved scan…");

  /**
   * Reflects the persisted job status, not whether a service instance exists.
   */
  public static boolean isRunning(Context context) {
    return "running".equals(SpotifyDiscoveryState.snapshot(context).optString("status"));
  }

  public static boolean blocksPlaylistImports(Context context) {
    return isRunning(context);
  }

  public static void start(Context context, boolean resume) {
    start(context, resume, null);
  }

  /**
   * begin records a fresh or resumed job with optional login data; any exception from it or from
   * resume is shown to the user as a toast with its message.
   */
  static void start(Context context, boolean resume, org.json.JSONObject login) {
    try {
      SpotifyDiscoveryState.begin(context, resume, login);
      resume(context);
    } catch (Exception error) {
      Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  static void startWithPage(Context context, WebView web,
                            SpotifyImportTransport transport) {
    startWithPage(context, web, transport, null);
  }

  /**
   * Always begins a fresh job (resume false). On failure, a transfer that was already parked is
   * disposed through clearTransfer; otherwise the page was never parked, so its receiver is
   * detached and it is destroyed here. The job is then marked paused.
   */
  static void startWithPage(Context context, WebView web,
                            SpotifyImportTransport transport,
                            org.json.JSONObject login) {
    clearTransfer();
    try {
      String id = SpotifyDiscoveryState.begin(
          context, false, login);
      pending = new Transfer(id, web, transport);
      transfers.postDelayed(pending.expiry, 10_000);
      requestStart(context);
    } catch (Exception error) {
      if (pending != null) clearTransfer();
      else { transport.receiver = null; web.destroy(); }
      SpotifyDiscoveryState.status(context,
          SpotifyDiscoveryState.snapshot(context).optString("id"), "paused",
          "Open playlist import to continue the saved scan.");
    }
  }

  /**
   * pending is cleared before dispose so the transfer's own expiry check fails if it runs
   * afterwards.
   */
  static void clearTransfer() {
    Transfer transfer = pending;
    pending = null;
    if (transfer != null) transfer.dispose();
  }

  /**
   * Returns the parked page only for the matching job. A page that belongs to another job is
   * disposed, and a matching one has its expiry cancelled because the service now owns the
   * WebView.
   */
  static Transfer takeTransfer(String job) {
    Transfer transfer = pending;
    if (transfer == null) return null;
    if (!job.equals(transfer.id)) { clearTransfer(); return null; }
    pending = null;
    transfers.removeCallbacks(transfer.expiry);
    return transfer;
  }

  /**
   * Nothing is done when the job is not running, or when a live instance that is not stopping
   * already has a reader for the same job id. If the platform refuses the start, the job is marked
   * paused instead of being left as running.
   */
  public static void resume(Context context) {
    if (!isRunning(context)) return;
    org.json.JSONObject state = SpotifyDiscoveryState.snapshot(context);
    if (active != null && !active.stopping
        && active.id.equals(state.optString("id"))
        && active.web != null) return;
    try { requestStart(context); }
    catch (RuntimeException ignored) {
      startRequested.set(false);
      SpotifyDiscoveryState.status(context,
          SpotifyDiscoveryState.snapshot(context).optString("id"), "paused",
          "Open playlist import to continue the saved scan.");
    }
  }

  /**
   * compareAndSet lets only one caller through until onStartCommand resets the flag; on failure
   * the flag is reset before rethrowing so a later call can try again.
   */
  static void requestStart(Context context) {
    if (!startRequested.compareAndSet(false, true)) return;
    try {
      context.startForegroundService(new Intent(context, SpotifyDiscoveryService.class));
    } catch (RuntimeException error) {
      startRequested.set(false);
      throw error;
    }
  }

  /**
   * The status is written before stopping, so an onStartCommand that is already queued finds the
   * job not running and stops itself.
   */
  public static void cancel(Context context) {
    SpotifyDiscoveryState.status(context,
        SpotifyDiscoveryState.snapshot(context).optString("id"), "cancelled", "");
    stop(context);
  }

  public static void clear(Context context) {
    SpotifyDiscoveryState.clear(context);
    stop(context);
  }

  /**
   * Stops the live instance and discards any parked page; callable from any thread.
   */
  static void stop(Context context) {
    // Disposing the pending page touches its WebView, so other threads post it to the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) clearTransfer();
    else { Transfer stale = pending; transfers.post(() -> { if (pending == stale) clearTransfer(); }); }
    // A service that is still starting needs no stopService call, because its onStartCommand sees
    // the non-running status and stops itself.
    if (active == null && startRequested.get()) return;
    if (active == null) return;
    // Marks the instance as no longer live, so a following resume requests a new start instead of
    // returning early.
    active.stopping = true;
    // The reader touches WebViews, so it is closed here only on the main thread; otherwise
    // onDestroy closes it.
    if (Looper.myLooper() == Looper.getMainLooper()) active.closeReader();
    context.stopService(new Intent(context, SpotifyDiscoveryService.class));
  }

  /**
   * Goes foreground with a placeholder notification that reads no state, then holds a partial wake
   * lock for as long as the instance lives.
   */
  @Override public void onCreate() {
    super.onCreate();
    active = this;
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL,
        "Finding Spotify playlists", NotificationManager.IMPORTANCE_LOW));
    startForeground(NOTIFICATION, notification(true));
    wake = getSystemService(PowerManager.class).newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":spotify-discovery");
    // Not reference-counted, so the repeated acquire calls in renewWake do not stack and the
    // single release in onDestroy frees it.
    wake.setReferenceCounted(false);
    renewWake();
  }

  final Handler wakeHandler = new Handler(Looper.getMainLooper());

  /**
   * Each call holds the lock for 10 minutes and schedules the next renewal after 5, so the lock
   * does not lapse while the service runs but still expires by itself once renewals stop.
   */
  void renewWake() {
    if (destroyed || wake == null) return;
    wake.acquire(10 * 60 * 1000L);
    wakeHandler.postDelayed(wakeRenewal, 5 * 60 * 1000L);
  }

  /**
   * Runs for every start intent and switches the instance to the job currently stored in state.
   */
  @Override public int onStartCommand(Intent ignored, int flags, int start) {
    startRequested.set(false);
    stopping = false;
    // Re-enters the foreground for each start request, since every startForegroundService call
    // expects it.
    startForeground(NOTIFICATION, notification(true));
    org.json.JSONObject state = SpotifyDiscoveryState.snapshot(this);
    if (!"running".equals(state.optString("status"))) {
      stopping = true;
      // Stops only for this start id, so a start request that arrives later is not lost.
      stopSelf(start);
      return START_NOT_STICKY;
    }
    SpotifyImportJobs.suspendReader(this);
    // Same job with a reader in place: the scan already in progress continues untouched.
    if (id.equals(state.optString("id")) && web != null) return START_STICKY;
    // A different job drops all pending reads, retries and watchdogs and closes the old reader
    // before the id changes.
    main.removeCallbacksAndMessages(null);
    closeReader();
    id = state.optString("id");
    main.post(this::read);
    return START_STICKY;
  }

  Notification notification() {
    return notification(false);
  }

  /**
   * A placeholder uses empty state, giving max 0: an indeterminate bar with the loading text. For
   * example, total 40 and checked 12 show "12 of 40 library items checked" with progress 12 out of
   * 40.
   */
  Notification notification(boolean placeholder) {
    org.json.JSONObject state = placeholder ? new org.json.JSONObject()
        : SpotifyDiscoveryState.snapshot(this);
    int max = state.optInt("total"), current = state.optInt("checked");
    // Opens the import activity, reusing an existing instance at the top of the task instead of
    // stacking a new one.
    PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
        new Intent(this, SpotifyWebImportActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("Finding your Spotify playlists")
        .setContentText(max > 0 ? current + " of " + max + " library items checked"
            : "Loading your saved Spotify library…")
        .setProgress(max > 0 ? max : 100, current, max == 0)
        .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open).build();
  }

  void notifyProgress() {
    if (!destroyed) getSystemService(NotificationManager.class)
        .notify(NOTIFICATION, notification());
  }

  void trace(String status) {
    trace(status, "");
  }

  /**
   * Derives a route from the reader's current URL: no WebView gives "unknown", path
   * "/collection/playlists" gives "library", "/playlist/x" gives "playlist", and an empty path
   * gives "home". Counts are clamped at 0, and every exception is swallowed so telemetry cannot
   * interrupt the scan.
   */
  void trace(String status, String code) {
    try {
      org.json.JSONObject state = SpotifyDiscoveryState.snapshot(this);
      String url = web == null ? null : web.getUrl();
      String path = url == null ? "" : com.garrator.craveplay.SpotifyWebImportActivity
          .normalizedPath(Uri.parse(url).getPath());
      String route = url == null ? "unknown" : path.equals("/collection/playlists")
          ? "library" : path.startsWith("/playlist/") ? "playlist"
              : path.isEmpty() ? "home" : "other";
      Telemetry.event(this, "spotify_import_discovery", new org.json.JSONObject()
          .put("source", "library_dom_v6").put("status", status).put("route", route)
          .put("code", code)
          .put("checked", Math.max(0, state.optInt("checked")))
          .put("total", Math.max(0, state.optInt("total")))
          .put("attempt", Math.max(0, state.optInt("attempts"))));
    } catch (Exception ignored) { }
  }

  /**
   * The diagnostics are copied through toString, so the added keys do not change the message
   * object they came from.
   */
  void readerTrace(String code, org.json.JSONObject diagnostics) {
    if (diagnostics == null) return;
    try {
      Telemetry.event(this, "spotify_import_discovery", new org.json.JSONObject(
          diagnostics.toString()).put("code", code).put("status", "reader_state")
          .put("source", "library_dom_v7"));
    } catch (Exception ignored) { }
  }

  /**
   * Offline when there is no active network (null capabilities) or when the network lacks internet
   * capability.
   */
  boolean online() {
    ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
    android.net.Network network = connectivity.getActiveNetwork();
    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
    return capabilities != null && capabilities.hasCapability(
        NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  /**
   * Stale calls are dropped when the service is destroyed, the job stopped or the job id changed.
   * While offline it polls every 5 seconds. A parked page for this job is adopted and begins
   * reading at once; otherwise a fresh WebView loads the library URL.
   */
  void read() {
    if (destroyed || !isRunning(this)
        || !id.equals(SpotifyDiscoveryState.snapshot(this).optString("id"))) return;
    retryScheduled = false;
    if (!online()) {
      main.postDelayed(this::read, 5_000);
      return;
    }
    com.garrator.craveplay.SpotifyDiscoveryService.Transfer transfer = takeTransfer(id);
    try {
      createReader(transfer);
      run = ""; receiving = false; choices = new org.json.JSONArray();
      receipt = null; lastChecked = -1;
      main.removeCallbacks(watchdog);
      main.postDelayed(watchdog, 35_000);
      if (transfer == null) {
        trace("loading");
        web.loadUrl("https://open.spotify.com/collection/playlists");
      } else {
        trace("page_reused");
        beginRead();
      }
    } catch (Exception error) {
      // A transfer already adopted as web is released later by fail's closeReader, so only one
      // that was not adopted is disposed here.
      if (transfer != null && web != transfer.web) transfer.dispose();
      fail("failed", error.getMessage());
    }
  }

  /**
   * Does nothing while a reader exists, and reads the script asset only once per service instance.
   */
  void createReader(com.garrator.craveplay.SpotifyDiscoveryService.Transfer transfer)
      throws Exception {
    if (web != null) return;
    SpotifyImportSession.requireSupported();
    if (!androidx.webkit.WebViewFeature.isFeatureSupported(
        androidx.webkit.WebViewFeature.WEB_MESSAGE_LISTENER)) {
      throw new java.io.IOException("Update Android System WebView to continue importing.");
    }
    if (script == null) {
      try (java.io.InputStream input = getAssets().open("spotify-import.js");
           java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        script = output.toString("UTF-8");
      }
    }
    // The reader renders into an offscreen virtual display, independent of any Activity window.
    images = android.media.ImageReader.newInstance(1024, 1280,
        android.graphics.PixelFormat.RGBA_8888, 2);
    // Each frame is acquired and closed at once so the buffers never fill up; callbacks from a
    // replaced reader are ignored, and IllegalStateException covers a reader that was already
    // closed.
    images.setOnImageAvailableListener(reader -> {
      if (reader != images) return;
      try {
        android.media.Image image = reader.acquireLatestImage();
        if (image != null) image.close();
      } catch (IllegalStateException ignored) { }
    }, main);
    // The presentation flag allows a Presentation to target this display, and own-content-only
    // keeps other apps' windows from being mirrored onto it.
    display = getSystemService(DisplayManager.class).createVirtualDisplay(
        "Spotify library discovery", 1024, 1280, 160,
        images.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
    if (display == null) throw new java.io.IOException("Couldn't prepare the playlist reader. Try again.");
    presentation = new android.app.Presentation(this, display.getDisplay());
    // An adopted page is rebased onto the presentation's context when its context is a
    // MutableContextWrapper, so the view belongs to the display it is now shown on.
    if (transfer != null) {
      web = transfer.web;
      transport = transfer.bridge;
      if (web.getContext() instanceof android.content.MutableContextWrapper)
        ((android.content.MutableContextWrapper) web.getContext())
            .setBaseContext(presentation.getContext());
    } else {
      // Destroyed if preparation throws, so a half-set-up WebView is not leaked.
      WebView created = new WebView(presentation.getContext());
      try {
        SpotifyImportSession.prepare(created);
      } catch (Exception error) {
        created.destroy();
        throw error;
      }
      web = created;
      transport = new SpotifyImportTransport(web);
    }
    // Settings are applied only to a WebView created here; an adopted page keeps the configuration
    // it was given.
    if (transfer == null) {
      WebSettings settings = web.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setGeolocationEnabled(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setMediaPlaybackRequiresUserGesture(true);
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
      settings.setUserAgentString(com.garrator.craveplay
          .SpotifyWebImportActivity.desktopAgent(settings.getUserAgentString()));
    }
    // Messages from any other WebView or after destruction are dropped, and any parse or
    // validation exception thrown by accept leads to a retry.
    transport.receiver = (origin, message) -> {
      if (destroyed || origin != web) return;
      try { accept(new org.json.JSONObject(message)); }
      catch (Exception ignored) {
        retry("Spotify returned an incomplete library. Retrying the saved scan…");
      }
    };
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String host = uri.getHost();
        return !"https".equals(uri.getScheme()) || (!"spotify.com".equals(host)
            && (host == null || !host.endsWith(".spotify.com")));
      }
      @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        if (view != web || destroyed) return;
        // Any host other than challenge or accounts, and open.spotify.com import pages, reset
        // per-run state, so the new page needs a fresh run. accounts.spotify.com, or an
        // open.spotify.com page that is not an import page, means the session was lost: the
        // connected flag is cleared and the scan fails with needs_login.
        String host = Uri.parse(url).getHost();
        if ("challenge.spotify.com".equals(host)) {
          fail("needs_login",
              "Complete Spotify verification to continue your saved scan.");
        } else if (!"accounts.spotify.com".equals(host)
            && (!"open.spotify.com".equals(host)
                || SpotifyWebImportActivity.importPage(url))) {
          run = ""; receiving = false; choices = new org.json.JSONArray();
          receipt = null;
        } else {
          getSharedPreferences("spotify_web_import", MODE_PRIVATE)
              .edit().putBoolean("connected", false).apply();
          fail("needs_login",
              "Sign in to Spotify to continue your saved scan.");
        }
      }
      // Both commit and finish call beginRead; its run and checkingPage guards make the second
      // call a no-op.
      @Override public void onPageCommitVisible(WebView view, String url) {
        if (view == web && !destroyed && SpotifyWebImportActivity.importPage(url)) beginRead();
      }
      @Override public void onPageFinished(WebView view, String url) {
        if (view == web && !destroyed && SpotifyWebImportActivity.importPage(url)) beginRead();
      }
      // Only main-frame failures restart the reader; failed subresources are ignored.
      @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
        if (view == web && request.isForMainFrame())
          retry("Couldn't reach Spotify. Retrying the saved scan…");
      }
      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                      android.webkit.WebResourceResponse response) {
        // A 429 waits at least 30 seconds before the next read; other 4xx and 5xx statuses use the
        // normal backoff.
        if (view == web && request.isForMainFrame() && response.getStatusCode() >= 400)
          retry("Spotify is temporarily unavailable. Retrying…",
              response.getStatusCode() == 429 ? 30_000 : 0);
      }
      @Override public boolean onRenderProcessGone(WebView view,
                                                   android.webkit.RenderProcessGoneDetail detail) {
        // Returning true keeps the app process alive; the dead WebView is dropped first, and retry
        // then builds a new one.
        if (view == web) {
          closeReader();
          retry("Restarting the playlist reader…");
        }
        return true;
      }
    });
    // Attaching and showing the page on the virtual display gives it a window to lay out and
    // render into, and onResume keeps its timers running.
    presentation.setContentView(web, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    presentation.show();
    web.onResume();
    Consumer<WebView> observer = readerObserver;
    if (observer != null) observer.accept(web);
  }

  /**
   * Only one page check may run at a time, and none may start while a script run is active.
   */
  void beginRead() {
    if (!run.isEmpty() || checkingPage || web == null || !isRunning(this)) return;
    checkingPage = true;
    checkLibraryPage(web, web.getUrl(), 3);
  }

  /**
   * The injected snippet forces a 1200-pixel viewport and reports "true" when any list-row title
   * has text. A result that comes back after navigation or a reader swap is dropped. With retries
   * 3 the page is checked up to four times, 200 ms apart, before the library URL is loaded.
   */
  void checkLibraryPage(WebView view, String url, int retries) {
    view.evaluateJavascript("(function(){"
            + "var viewport=document.querySelector('meta[name=viewport]');"
            + "if(!viewport){viewport=document.createElement('meta');viewport.name='viewport';(document.head||document.documentElement).appendChild(viewport);}"
            + "if(viewport.content!=='width=1200')viewport.content='width=1200';"
            + "return Array.from(document.querySelectorAll('[id^=\"listrow-title-spotify:\"]')).some(function(n){return !!n.textContent.trim();});"
            + "})()",
        result -> {
          if (destroyed || view != web || !Objects.equals(url, view.getUrl())
              || !isRunning(this)) {
            checkingPage = false;
            return;
          }
          String path = com.garrator.craveplay.SpotifyWebImportActivity.normalizedPath(
              Uri.parse(url == null ? "" : url).getPath());
          if ("/collection/playlists".equals(path) || "true".equals(result)) {
            checkingPage = false;
            readReadyPage();
          } else if (retries > 0) {
            main.postDelayed(() -> checkLibraryPage(view, url, retries - 1), 200);
          } else {
            checkingPage = false;
            trace("opening_library");
            view.loadUrl("https://open.spotify.com/collection/playlists");
          }
        });
  }

  /**
   * Each run gets a new UUID that accept matches against incoming messages, so output from a
   * superseded run is ignored. Resume is requested only when the saved checkpoint has a visited
   * array, and any checkpoint is passed as the seed.
   */
  void readReadyPage() {
    if (!run.isEmpty() || web == null || !isRunning(this)) return;
    try {
      SpotifyImportSession.flush();
      run = UUID.randomUUID().toString();
      org.json.JSONObject checkpoint = SpotifyDiscoveryState.snapshot(this)
          .optJSONObject("checkpoint");
      org.json.JSONObject request = new org.json.JSONObject()
          .put("run", run).put("mode", "library").put("path", "")
          .put("resume", checkpoint != null && checkpoint.optJSONArray("visited") != null);
      if (checkpoint != null) request.put("seed", checkpoint);
      trace("reading");
      web.evaluateJavascript(script + "\nwindow.SpotWebImport.start("
          + request + ");", null);
    } catch (Exception error) {
      retry(error.getMessage());
    }
  }

  /**
   * A zero-item library counts as genuine only when total, count and checked are all numeric
   * zeros, incomplete is absent or false, and diagnostics sets reader_empty_library to true. For
   * example, total 0 without diagnostics returns false, and begin then rejects the result.
   */
  static boolean isConfirmedEmptyResult(org.json.JSONObject receipt) {
    if (receipt == null) return false;
    org.json.JSONObject diagnostics = receipt.optJSONObject("diagnostics");
    Object total = receipt.opt("total");
    Object count = receipt.opt("count");
    Object checked = receipt.opt("checked");
    return total instanceof Number && count instanceof Number && checked instanceof Number
        && ((Number) total).doubleValue() == 0.0 && ((Number) count).doubleValue() == 0.0
        && ((Number) checked).doubleValue() == 0.0
        && (!receipt.has("incomplete") || Boolean.FALSE.equals(receipt.opt("incomplete")))
        && diagnostics != null && Boolean.TRUE.equals(
            diagnostics.opt("reader_empty_library"));
  }

  void accept(org.json.JSONObject message) throws Exception {
    // Ignores messages from other runs, from a stopped job or from a job that has since changed
    // id.
    if (destroyed || run.isEmpty() || !run.equals(message.optString("run"))
        || !isRunning(this) || !id.equals(SpotifyDiscoveryState.snapshot(this).optString("id")))
      return;
    String kind = message.optString("kind");
    if ("checkpoint".equals(kind)) {
      org.json.JSONObject checkpoint = message.optJSONObject("checkpoint");
      // Stores the nested checkpoint object when present, otherwise the whole message.
      SpotifyDiscoveryState.checkpoint(this, id,
          checkpoint != null ? checkpoint : message);
    } else if ("progress".equals(kind)) {
      int loaded = message.optInt("loaded");
      // Only growing progress re-arms the watchdog, so a reader that keeps repeating the same
      // count still times out.
      if (loaded > lastChecked) {
        lastChecked = loaded;
        main.removeCallbacks(watchdog);
        main.postDelayed(watchdog, 35_000);
      }
      SpotifyDiscoveryState.progress(this, id, loaded, message.optInt("total"),
          message.optBoolean("recovering"));
      notifyProgress();
    } else if ("error".equals(kind)) {
      String error = message.optString("message");
      trace("reader_error", message.optString("code"));
      readerTrace(message.optString("code"), message.optJSONObject("diagnostics"));
      // Account and verification codes, or a message that mentions signing in, stop the scan for
      // login; any other error retries.
      if ("account_not_ready".equals(message.optString("code"))
          || "verification_required".equals(message.optString("code"))
          || error.toLowerCase(java.util.Locale.ROOT).contains("sign in")) {
        fail("needs_login", error);
      } else {
        retry(error);
      }
    } else if ("begin".equals(kind)) {
      // A second begin throws, and the receiver turns that into a retry.
      if (receiving) throw new java.io.IOException("Duplicate discovery result");
      expectedCount = message.getInt("count");
      // total is assigned inside the argument, so checked defaults to total when it is absent. For
      // example, count 5, checked 10, total 12 with incomplete true passes, but the same numbers
      // without incomplete fail because checked is below total.
      checked = message.optInt("checked", total = message.getInt("total"));
      if (expectedCount < 0 || total < 0 || (total == 0 && !isConfirmedEmptyResult(message))
          || checked < 0 || checked > total || expectedCount > checked
          || (checked < total && !message.optBoolean("incomplete")))
        throw new java.io.IOException("Incomplete discovery result");
      receipt = message; receiving = true;
    } else if ("chunk".equals(kind)) {
      // Chunks must be contiguous and at most 50 items, without going past the announced count;
      // for example, after two chunks of 50 the next offset must be 100.
      org.json.JSONArray items = message.getJSONArray("items");
      if (!receiving || message.getInt("offset") != choices.length()
          || items.length() > 50 || choices.length() + items.length() > expectedCount)
        throw new java.io.IOException("Invalid discovery chunk");
      for (int index = 0; index < items.length(); index++) {
        org.json.JSONObject item = items.getJSONObject(index);
        // Each item needs a valid uri and a title of 1 to 200 characters; a single bad item
        // rejects the whole transfer.
        if (!SpotifyWebImportActivity.validUri(item.optString("uri"))
            || item.optString("title").isEmpty() || item.optString("title").length() > 200)
          throw new java.io.IOException("Invalid playlist");
        choices.put(item);
      }
    } else if ("end".equals(kind)) {
      // The end totals must match begin, and exactly the announced number of items must have
      // arrived.
      if (!receiving || choices.length() != expectedCount
          || message.getInt("count") != expectedCount || message.getInt("total") != total)
        throw new java.io.IOException("Incomplete discovery transfer");
      SpotifyImportAnalytics.account(this, receipt.optJSONObject("account"));
      // When complete returns false, nothing is logged and the reader is left running.
      if (!SpotifyDiscoveryState.complete(this, id, choices, receipt)) return;
      org.json.JSONObject outcome = receipt.optJSONObject("diagnostics") == null
          ? new org.json.JSONObject()
          : new org.json.JSONObject(receipt.getJSONObject("diagnostics").toString());
      Telemetry.event(this, "spotify_import_discovery", outcome
          .put("status", receipt.optBoolean("incomplete") ? "incomplete" : "complete")
          .put("checked", checked).put("total", total).put("playlists", choices.length())
          .put("missing_indices", receipt.optJSONArray("missing"))
          .put("source", "library_dom_v6"));
      // Clears the run and closes the reader before stopping, so nothing further is accepted from
      // the page.
      run = ""; main.removeCallbacks(watchdog); closeReader(); stopping = true; stopSelf();
    }
  }

  void retry(String message) { retry(message, 0); }

  /**
   * Only one retry can be pending at a time. Offline waits do not count as attempts. The delay is
   * the larger of the requested delay and attempt × 1.5 s: attempt 1 waits 1.5 s, attempt 2 after
   * a 429 waits 30 s, and from attempt 3 the scan is paused.
   */
  void retry(String message, long delay) {
    if (destroyed || retryScheduled || !isRunning(this)) return;
    trace("retrying");
    retryScheduled = true; run = ""; main.removeCallbacks(watchdog); closeReader();
    try {
      if (!online()) {
        retryScheduled = false;
        main.postDelayed(this::read, 5_000);
        return;
      }
      int attempt = SpotifyDiscoveryState.attempt(this, id, message);
      // A negative attempt ends here with nothing scheduled.
      if (attempt < 0) return;
      if (attempt >= 3) {
        fail("paused", "Spotify is taking longer to load. Your scan is saved; tap Retry to continue.");
      } else {
        main.postDelayed(this::read, Math.max(delay, attempt * 1_500L));
      }
    } catch (Exception error) { fail("failed", error.getMessage()); }
  }

  /**
   * Records the status and message for the current job, releases the reader and stops the service.
   */
  void fail(String status, String message) {
    trace(status); SpotifyDiscoveryState.status(this, id, status, message); closeReader();
    stopping = true; stopSelf();
  }

  /**
   * The receiver is detached and the client replaced before the WebView is destroyed, so late
   * callbacks never reach this service. The presentation is dismissed before its display is
   * released, and the image reader is closed last.
   */
  void closeReader() {
    main.removeCallbacks(watchdog); run = ""; receiving = false; checkingPage = false;
    if (transport != null) transport.receiver = null; transport = null;
    WebView discarded = web; web = null;
    if (discarded != null) {
      discarded.stopLoading();
      discarded.setWebViewClient(new WebViewClient());
      if (discarded.getParent() instanceof ViewGroup)
        ((ViewGroup) discarded.getParent()).removeView(discarded);
      discarded.destroy();
    }
    if (presentation != null) { presentation.dismiss(); presentation = null; }
    if (display != null) { display.release(); display = null; }
    if (images != null) {
      images.setOnImageAvailableListener(null, null);
      images.close();
      images = null;
    }
  }

  /**
   * Called when the platform ends the foreground service's allowed running time; the job is saved
   * as paused.
   */
  @Override public void onTimeout(int start, int type) {
    fail("paused", "Android paused the long scan. Open playlist import to continue.");
  }

  @Override public IBinder onBind(Intent ignored) { return null; }

  /**
   * destroyed is set first so queued callbacks and WebView events return early. active is cleared
   * only if it still points to this instance, because a newer instance may already have replaced
   * it.
   */
  @Override public void onDestroy() {
    destroyed = true;
    main.removeCallbacksAndMessages(null);
    wakeHandler.removeCallbacksAndMessages(null);
    closeReader();
    if (wake != null && wake.isHeld()) wake.release();
    if (active == this) active = null;
    if (!isRunning(this)) SpotifyImportService.resume(this);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
