/*
 * Polls a remote service for announcements while the activity is resumed and shows at most one at
 * a time, in a dialog that renders server-supplied HTML in a WebView with JavaScript off. A
 * main-thread tick reruns poll every INTERVAL. A single worker thread does all network work: it
 * first flushes a preferences-backed queue of seen, click and dismiss events, then fetches items
 * and posts them back to the main thread. Per-item view counts and timestamps decide eligibility.
 * Audio paused for a video announcement resumes when the dialog closes or the manager resumes.
 */
package com.garrator.craveplay;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnnouncementManager {
  /**
   * A call sends an action name with a JSON body and returns the parsed reply; a null transport in
   * the constructor selects the built-in HTTP request.
   */
  interface Transport { JSONObject call(String action, JSONObject body) throws Exception; }
  static final long INTERVAL = 60_000L;
  /**
   * Carries the HTTP status so flush can tell rejected events (400, 404) apart from failures worth
   * retrying.
   */
  private static final class HttpFailure extends IOException { final int code; HttpFailure(int c) { super("Announcement HTTP " + c); code = c; } }
  private final MainActivity owner; private final SharedPreferences prefs;
  private final Transport transport; private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::poll;
  private ExoPlayer pausedPlayer; private Dialog dialog; private WebView web;
  private JSONObject displayed; private JSONArray pending; private boolean busy, destroyed, resumed, shown;
  /**
   * Starting one interval in the past lets the first poll run at once: at elapsedRealtime 5000,
   * 5000 minus -60000 is 65000, which passes the interval check.
   */
  private long lastPoll = -INTERVAL;

  AnnouncementManager(MainActivity owner) { this(owner, null); }
  AnnouncementManager(MainActivity owner, Transport transport) {
    this.owner = owner; prefs = owner.getSharedPreferences("spot_announcements", Context.MODE_PRIVATE);
    this.transport = transport == null ? this::request : transport;
  }
  /**
   * Plays any player that an announcement paused, then runs a tick immediately instead of waiting
   * out the interval.
   */
  void resume() { if (destroyed) return; resumed = true; restoreAudio(); main.removeCallbacks(tick); main.post(tick); }
  void focusChanged(boolean focused) { if (focused && resumed) { main.removeCallbacks(tick); main.post(tick); } }
  /**
   * Dismissing here runs the dialog's dismiss listener, which logs the dismissal and restores
   * audio but does not reschedule, because resumed is already false.
   */
  void pause() { resumed = false; main.removeCallbacks(tick); if (dialog != null) dialog.dismiss(); }
  /**
   * destroyed is set after pause so the dismiss event can still be queued; shutdown still lets
   * tasks already queued on the worker finish.
   */
  void destroy() { pause(); destroyed = true; worker.shutdown(); main.removeCallbacksAndMessages(null); }

  private boolean canShow() {
    return resumed && !destroyed && !owner.isFinishing() && !owner.isDestroyed()
        && owner.hasWindowFocus() && !owner.notificationRequestPending
        && !owner.batteryRequestPending && !owner.isInPictureInPictureMode();
  }

  /**
   * Only a 200 reply is accepted. Redirects are not followed, and any other status raises
   * HttpFailure carrying that status.
   */
  private JSONObject request(String action, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(
        "https://service.example/api/announcements/" + action).openConnection();
    connection.setConnectTimeout(8_000); connection.setReadTimeout(12_000);
    connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST");
    connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("User-Agent", "SpotPremium-Announcements/1");
    try {
      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setFixedLengthStreamingMode(payload.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      int code = connection.getResponseCode(); if (code != 200) throw new HttpFailure(code);
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
          // The check runs before writing, so the body never exceeds 1 MiB: 1,048,000 bytes held
          // plus an 8192-byte read would make 1,056,192 and fails.
          if ((long) output.size() + count > 1_048_576L) throw new IOException("Announcement response too large");
          output.write(buffer, 0, count);
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Events queue as a JSON array in preferences. enqueue, removeEvent and flush's head read share
   * this object's lock, so each read-modify-write of the array is atomic. Any failure drops the
   * event silently.
   */
  private synchronized void enqueue(JSONObject item, String event, String action) {
    try {
      JSONArray events = new JSONArray(prefs.getString("events", "[]"));
      events.put(new JSONObject().put("event_id", UUID.randomUUID().toString())
          .put("event", event).put("action", action)
          .put("delivery_token", item.getString("token")));
      prefs.edit().putString("events", events.toString()).commit();
    } catch (Exception ignored) {}
  }

  private synchronized void removeEvent(String id) throws Exception {
    JSONArray events = new JSONArray(prefs.getString("events", "[]"));
    JSONArray kept = new JSONArray();
    for (int i = 0; i < events.length(); i++) {
      if (!events.getJSONObject(i).optString("event_id").equals(id)) kept.put(events.get(i));
    }
    prefs.edit().putString("events", kept.toString()).commit();
  }

  /**
   * Sends queued events one at a time from the head, with each event's fields overriding the
   * identity fields. The lock is released during the network call, and removal goes by id, so
   * events enqueued meanwhile survive. A 400 or 404 counts as delivered; any other failure
   * propagates and leaves the event at the head for the next flush.
   */
  private void flush() throws Exception {
    while (true) {
      JSONObject event;
      synchronized (this) {
        JSONArray events = new JSONArray(prefs.getString("events", "[]"));
        if (events.length() == 0) return;
        event = events.getJSONObject(0);
      }
      JSONObject body = SpotAffiliateTracker.announcementIdentity(owner);
      Iterator<String> keys = event.keys();
      while (keys.hasNext()) {
        String key = keys.next(); body.put(key, event.get(key));
      }
      try { transport.call("event", body); }
      catch (HttpFailure failure) { if (failure.code != 400 && failure.code != 404) throw failure; }
      removeEvent(event.getString("event_id"));
    }
  }

  private void poll() {
    // Clearing and then reposting the tick keeps exactly one tick pending, so the loop continues
    // even when this run returns early.
    main.removeCallbacks(tick);
    if (!resumed || destroyed) return;
    main.postDelayed(tick, INTERVAL);
    if (!canShow() || dialog != null) return;
    showPending();
    if (dialog != null || busy) return;
    long now = SystemClock.elapsedRealtime();
    // Ticks from resume and focus changes can come sooner than the interval, so network polls are
    // throttled by elapsed time.
    if (now - lastPoll < INTERVAL) return;
    lastPoll = now; busy = true;
    // If flushing throws, the poll is skipped and items stays null, so showPending does nothing.
    // busy is cleared on the main thread either way, so later ticks can poll again.
    worker.execute(() -> {
      JSONArray items = null;
      try { flush();
        JSONObject body = SpotAffiliateTracker.announcementIdentity(owner);
        items = transport.call("poll", body).optJSONArray("items");
      } catch (Exception ignored) {}
      JSONArray fetched = items;
      main.post(() -> { busy = false; if (destroyed) return;
        pending = fetched; showPending(); });
    });
  }

  /**
   * The fetched batch is consumed once: the first eligible item is shown and the rest are dropped,
   * so only a later poll can supply them again.
   */
  private void showPending() {
    if (!canShow() || dialog != null || pending == null) return;
    JSONArray items = pending; pending = null;
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item != null && eligible(item)) { show(item); return; }
    }
  }

  /**
   * An item needs a 24-character lowercase hex id and fewer views than max_views (default 1),
   * counting the larger of the local and server tallies. After its first view it also needs a
   * cooldown (default one day) since the last local view. Example: with count 1 and a view three
   * hours ago, 10,800,000 ms is under 86,400,000, so the item is refused.
   */
  boolean eligible(JSONObject item) {
    try {
      String id = item.getString("id");
      if (!id.matches("[a-f0-9]{24}")) return false;
      JSONObject state = new JSONObject(prefs.getString("item:" + id, "{}"));
      int count = Math.max(state.optInt("count"), item.optInt("views"));
      if (count >= item.optInt("max_views", 1)) return false;
      return count == 0 || System.currentTimeMillis() - state.optLong("at")
          >= item.optLong("cooldown_seconds", 86_400L) * 1000L;
    } catch (Exception ignored) { return false; }
  }

  /**
   * Uses the same maximum of local and server counts as eligible, adds one, stamps the time and
   * queues a seen event; the nested enqueue call reenters the same lock.
   */
  private synchronized void markSeen(JSONObject item) {
    try {
      String key = "item:" + item.getString("id");
      JSONObject state = new JSONObject(prefs.getString(key, "{}"));
      int count = Math.max(state.optInt("count"), item.optInt("views")) + 1;
      state.put("count", count).put("at", System.currentTimeMillis());
      prefs.edit().putString(key, state.toString()).commit();
      enqueue(item, "seen", "");
    } catch (Exception ignored) {}
  }

  private void event(JSONObject item, String event, String action) {
    if (destroyed) return;
    worker.execute(() -> { enqueue(item, event, action);
      try { flush(); } catch (Exception ignored) {} });
  }

  private int dp(int value) { return Math.round(value * owner.getResources().getDisplayMetrics().density); }

  private void restoreAudio() {
    // Resumes only when the paused player is still the playback service's current player. The
    // reference is cleared either way, so playback resumes at most once.
    ExoPlayer player = pausedPlayer; if (player == null) return; pausedPlayer = null;
    if (owner.playbackService != null && owner.playbackService.player == player) player.play();
  }

  private void openLink(JSONObject item, Uri uri) {
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) return;
    // The click's action is the index of a button whose url matches exactly, with the last match
    // winning; otherwise the action is inline.
    JSONArray buttons = item.optJSONArray("buttons"); String action = "inline";
    if (buttons != null) for (int i = 0; i < buttons.length(); i++) {
      JSONObject button = buttons.optJSONObject(i);
      if (button != null && uri.toString().equals(button.optString("url"))) action = String.valueOf(i);
    }
    event(item, "click", action);
    try { owner.startActivity(new Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE));
      if (item.optBoolean("dismiss_on_action", true) && dialog != null) dialog.dismiss();
    } catch (ActivityNotFoundException error) { Toast.makeText(owner,
        L10n.t(owner, "No browser is available for this link"), Toast.LENGTH_SHORT).show(); }
  }

  void show(JSONObject item) {
    if (!canShow() || dialog != null) return;
    // Only a player that is playing gets paused and remembered, so restoreAudio later resumes only
    // what this dialog stopped.
    if (item.optBoolean("has_video") && owner.player != null && owner.player.isPlaying()) {
      pausedPlayer = owner.player; owner.player.pause();
    }
    Dialog candidate = new Dialog(owner);
    candidate.requestWindowFeature(Window.FEATURE_NO_TITLE);
    candidate.setCancelable(true); candidate.setCanceledOnTouchOutside(false);
    LinearLayout panel = new LinearLayout(owner); panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(8), dp(8), dp(8), dp(8));
    GradientDrawable background = new GradientDrawable();
    try { background.setColor(Color.parseColor(item.optString("background", "#121212"))); }
    catch (Exception ignored) { background.setColor(Color.rgb(18, 18, 18)); }
    background.setCornerRadius(dp(20)); panel.setBackground(background);
    LinearLayout header = new LinearLayout(owner); header.setGravity(Gravity.END);
    Button close = new Button(owner); close.setText("×"); close.setTextColor(Color.WHITE);
    close.setTextSize(24); close.setContentDescription(L10n.t(owner, "Close announcement"));
    close.setBackgroundColor(Color.TRANSPARENT); close.setMinHeight(0); close.setMinimumHeight(0);
    header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(44))); panel.addView(header);
    close.setOnClickListener(view -> candidate.dismiss());
    // If the WebView cannot be created, the dialog is abandoned before any state is set and any
    // paused audio resumes.
    WebView content; try { content = new WebView(owner); }
    catch (RuntimeException | LinkageError error) { restoreAudio(); return; }
    web = content; shown = false; displayed = item;
    WebSettings settings = content.getSettings(); settings.setJavaScriptEnabled(false);
    settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    settings.setDomStorageEnabled(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(!item.optBoolean("video_autoplay", true));
    content.setBackgroundColor(Color.TRANSPARENT); content.setWebChromeClient(new WebChromeClient());
    content.setContentDescription(L10n.t(owner, "Announcement content"));
    // Zero height with weight 1 lets the content fill the space between the close row and the
    // Continue button.
    panel.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    Button continueButton = new Button(owner); continueButton.setText(L10n.t(owner, "Continue"));
    continueButton.setAllCaps(false); continueButton.setTextColor(Color.rgb(30, 215, 96));
    continueButton.setBackgroundColor(Color.TRANSPARENT);
    panel.addView(continueButton, new LinearLayout.LayoutParams(-1, dp(44)));
    continueButton.setOnClickListener(view -> candidate.dismiss());
    content.setWebViewClient(new WebViewClient() {
      // Always returns true, so the WebView never navigates by itself; only a main-frame link the
      // user tapped leaves the dialog, and only through openLink.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request.isForMainFrame() && request.hasGesture()) openLink(item, request.getUrl());
        return true;
      }
      private void visible() {
        // Both page callbacks land here. shown makes the seen mark happen once per display, and
        // the dialog check ignores callbacks from a dialog that has been replaced or closed.
        if (shown || dialog != candidate || !candidate.isShowing() || !resumed || destroyed) return;
        shown = true; worker.execute(() -> { markSeen(item);
          try { flush(); } catch (Exception ignored) {} });
      }
      @Override public void onPageCommitVisible(WebView view, String url) { visible(); }
      @Override public void onPageFinished(WebView view, String url) { visible(); }
      // Returning true keeps the app alive after the renderer dies; the dismiss listener then
      // destroys this WebView.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (candidate.isShowing()) candidate.dismiss(); return true;
      }
    });
    candidate.setContentView(panel);
    dialog = candidate;
    candidate.setOnDismissListener(ignored -> {
      // Clears the shared state and destroys the WebView. A dismiss is logged only if the item was
      // recorded as seen, and the next tick is scheduled a full interval later.
      boolean wasShown = shown; dialog = null; web = null; displayed = null;
      if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
      try { content.stopLoading(); content.destroy(); } catch (RuntimeException ignored2) {}
      if (wasShown) event(item, "dismiss", ""); restoreAudio();
      if (resumed && !destroyed) { main.removeCallbacks(tick); main.postDelayed(tick, INTERVAL); }
    });
    try { candidate.show(); resize(); content.loadDataWithBaseURL(
        "https://service.example/announcements/", item.optString("rendered_html"),
        "text/html", "UTF-8", null); }
    catch (RuntimeException error) {
      // If the dialog appeared, dismissing runs the listener's cleanup; otherwise part of that
      // cleanup is done here directly.
      if (candidate.isShowing()) candidate.dismiss(); else { dialog = null; content.destroy(); restoreAudio(); }
    }
  }

  /**
   * Sizes the dialog to the visible frame. Example: a 1080 by 2200 frame at density 2.625 gives a
   * width of min(1038, min(1785, 1015)) = 1015 and a height of min(2158, 1870) = 1870.
   */
  void resize() {
    if (dialog == null || displayed == null || dialog.getWindow() == null) return;
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    android.graphics.Rect available = new android.graphics.Rect();
    owner.getWindow().getDecorView().getWindowVisibleDisplayFrame(available);
    if (available.width() < 1 || available.height() < 1) {
      available.set(0, 0, owner.getResources().getDisplayMetrics().widthPixels,
          owner.getResources().getDisplayMetrics().heightPixels);
    }
    int width = Math.min(available.width() - dp(16),
        Math.min(dp(680), available.width() * displayed.optInt("width_percent", 94) / 100));
    int height = Math.min(available.height() - dp(16),
        available.height() * displayed.optInt("height_percent", 85) / 100);
    // Results are floored to one pixel, because -1 and -2 would be read as MATCH_PARENT and
    // WRAP_CONTENT.
    dialog.getWindow().setLayout(Math.max(1, width), Math.max(1, height));
  }

  boolean isShowing() { return dialog != null && dialog.isShowing(); }
  WebView content() { return web; }
}
