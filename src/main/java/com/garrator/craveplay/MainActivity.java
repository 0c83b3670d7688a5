package com.garrator.craveplay;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.app.PictureInPictureUiState;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;
import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field here is read and written on the main thread; work sent to the requests or
 * libraryWrites executors hands its results back through main.post and checks destroyed before it
 * touches any view.
 */
public final class MainActivity extends Activity {
    /**
     * Catalog start page; loadBrowse localises it through L10n.catalogUrl, and browsePath maps it
     * to "/" for destination comparisons.
     */
    static final String HOME = "https://open.spotify.com/";
    /**
     * Request codes for the permission prompt and the two settings screens;
     * onRequestPermissionsResult and onActivityResult route on them to finish the notification or
     * battery step.
     */
    private static final int BACKGROUND_NOTIFICATIONS = 74, BACKGROUND_BATTERY = 75, BACKGROUND_NOTIFICATION_SETTINGS = 76;
    WebView browser;
    /**
     * browseScroll holds the catalog scroll offset captured when openVideo first shows the player
     * box; onPageFinished scrolls back to it after a 400 ms delay when returning is set.
     */
    int browseIndex, browseScroll;
    /**
     * browseNavigationTicket goes up on every catalog navigation request or cancellation, and
     * browseDocumentGeneration goes up on every onPageStarted; script and PixelCopy callbacks
     * capture both and return early if either has changed in the meantime.
     */
    int browseNavigationTicket, browseDocumentGeneration;
    OfflineUi offlineUi;
    OfflineHome offlineHome;
    boolean offlineHomeVisible;
    AnnouncementManager announcements;
    NowPlayingView nativeNowPlaying;
    TrackMenuSheet trackMenuSheet;
    QueueSheet queueSheet;
    WebView libraryBrowser;
    FrameLayout webStage;
    LinearLayout playerBox;
    PlayerView playerView;
    LinearLayout root, header;
    ImageView miniCover;
    TextView status, playbackMessage, playerTitle, miniTitle, miniArtist;
    ProgressBar loadingSpinner, miniProgress;
    ImageButton miniToggle, settingsGear;
    Button homeAccount;
    /**
     * libraryVisible is true while the library WebView is the page in front; offlinePlayback is
     * true while the current player reads a downloaded file, which turns off the automatic retry
     * and the layout sync from page rectangles.
     */
    boolean returning, libraryVisible, offlinePlayback;
    LinearLayout persistentNav;
    LinearLayout miniTray;
    boolean createSheetOpen;
    /**
     * foreground spans onStart to onStop and stops the state ticker and renderer recovery outside
     * that window; destroyed is set in onDestroy and makes every late callback a no-op;
     * pipTransitioning is set while the system animates into picture-in-picture.
     */
    boolean foreground, destroyed, pipTransitioning;
    /**
     * The two pending flags keep the permission flow to one prompt at a time; pendingCreate makes
     * publishSpotifyState keep asking the library page to open its create menu until the page
     * reports success.
     */
    boolean notificationRequestPending, batteryRequestPending, pendingCreate;
    /**
     * Two worker threads serve extraction, artwork fetches and library reads, and onDestroy stops
     * them with shutdownNow so running tasks are interrupted; library writes use their own single
     * thread so edits apply in submission order.
     */
    final ExecutorService requests = Executors.newFixedThreadPool(2);
    final ExecutorService libraryWrites = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The system calls these network callbacks off the main thread, so each event is posted to
     * main before networkChanged touches any view.
     */
    final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(android.net.Network network, NetworkCapabilities capabilities) {
            main.post(() -> networkChanged());
        }
        @Override public void onLost(android.net.Network network) { main.post(() -> networkChanged()); }
    };
    ConnectivityManager connectivity;
    /**
     * Counts the network as usable only when the active network both offers internet and has been
     * validated; with no active network the capabilities are null and the result is false.
     */
    boolean networkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    /**
     * Returns until onCreate has built the offline home and the catalog browser. Being online
     * refreshes the recent destinations; a visible offline home is only re-rendered so its content
     * can follow the change; losing the network switches to the offline home, but only when no
     * player box is showing.
     */
    void networkChanged() {
        if (destroyed || offlineHome == null || browser == null) return;
        if (networkAvailable()) RecentHome.refresh(getApplicationContext());
        if (offlineHomeVisible) { offlineHome.render(); return; }
        if (!networkAvailable() && playerBox.getVisibility() != View.VISIBLE) showOfflineHome();
    }
    /**
     * Never replaces a visible player box. Stopping the catalog load first keeps a failing request
     * from raising the error page behind the offline home, and the local library is then opened on
     * top.
     */
    void showOfflineHome() {
        if (destroyed || playerBox.getVisibility() == View.VISIBLE) return;
        offlineHomeVisible = true;
        if (browser != null) { browser.stopLoading(); browser.setVisibility(View.GONE); }
        header.setVisibility(View.VISIBLE); offlineHome.render();
        offlineHome.view.setVisibility(View.VISIBLE);
        openLocalLibrary();
    }
    void hideOfflineHome() {
        offlineHomeVisible = false;
        if (offlineHome != null) offlineHome.view.setVisibility(View.GONE);
    }
    /**
     * While catalogResetting is set, repairLegacySpotifySession is wiping site data and loadBrowse
     * only records the requested URL; the reset's completion loads it. Only the latest request is
     * kept.
     */
    boolean catalogResetting;
    String pendingCatalogUrl = "";
    /**
     * Recreates a trimmed catalog browser and discards its saved bundle, because the new URL
     * replaces that history. Bumping the ticket invalidates any pending navigation callbacks, and
     * the request carries the UI locale tag as its Accept-Language header.
     */
    void loadBrowse(String raw) {
        if (browser == null) { createCatalogBrowser(); suspendedCatalog = null; }
        if (catalogResetting) { pendingCatalogUrl = raw; return; }
        browseNavigationTicket++;
        browseDestination = browsePath(raw);
        if (browserCompatibility != null) browserCompatibility.requested(raw);
        browser.loadUrl(L10n.catalogUrl(this, raw), java.util.Collections.singletonMap("Accept-Language", L10n.tag(this)));
    }
    /**
     * Offline, this shows the offline home instead of loading the catalog, so a home tap never
     * lands on a network error page.
     */
    void openHome() { hideBrowseError(); closeLocalLibrary(); if (!networkAvailable()) { showOfflineHome(); return; } hideOfflineHome(); browser.setVisibility(View.VISIBLE); loadBrowse(HOME); }

    PlaybackService playbackService;
    boolean serviceBound;
    /**
     * On connect, restorePlayback adopts any player the service already holds; on disconnect the
     * player reference and the view's player are cleared so nothing drives a player from the dead
     * binding.
     */
    final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            playbackService = ((PlaybackService.LocalBinder) binder).service();
            restorePlayback();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            playbackService = null;
            player = null;
            playerView.setPlayer(null);
        }
    };

    /**
     * Re-attaches to a player the service kept running, for example after the activity was
     * recreated, copying its track, play intent, offline flag and video id. It returns at once
     * when updates are blocked, the service has no player, or this activity already holds one, so
     * the repeated calls from onStart and showNowPlaying do nothing after the first.
     */
    void restorePlayback() {
        if (UpdateManager.blocked() || playbackService == null
            || playbackService.player == null || player != null) return;
        spotifyTrack = playbackService.spotifyTrack;
        selectedSpotifyTrack = spotifyTrack.optString("id");
        desiredPlaying = playbackService.player.getPlayWhenReady();
        hideOfflineHome();
        offlinePlayback = playbackService.offline;
        player = playbackService.player;
        player.addListener(pipListener);
        activeVideo = playbackService.videoId;
        playerView.setPlayer(player);
        playerTitle.setText(playbackService.title);
        header.setVisibility(View.GONE); playerBox.setVisibility(View.VISIBLE);
        playbackMessage.setVisibility(View.GONE); applyOrientation(); updatePipParams();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(13) gives 35.75 +
     * 0.5 = 36.25, which truncates to 36.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

    /**
     * ARGB colours shared by the hand-built views; BG also colours the system bars, the WebViews
     * and the screenshot cover so gaps match the page.
     */
    final int BG = 0xff121212, PANEL = 0xff242424, FG = 0xfff5f7fa, MUTED = 0xffa7a7a7, ACCENT = 0xff1db954;

    /**
     * Order matters here: build creates root, header, webStage, the catalog browser and playerBox
     * before anything uses them; repairLegacySpotifySession may set catalogResetting before the
     * first loadBrowse; and the initial page is chosen last, once the offline home, network
     * callback and service binding exist.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // The play history is a JSON array kept in this activity's preferences; a corrupt value
        // leaves the empty array in place.
        try { history = new JSONArray(getPreferences(MODE_PRIVATE).getString("history", "[]")); }
        catch (Exception ignored) {}

        build(); repairLegacySpotifySession(); RecentHome.worker.execute(() -> RecentHome.initialize(getApplicationContext()));
        announcements = new AnnouncementManager(this);
        SpotAffiliateTracker.opened(this);
        BackgroundConnection.initialize(this); LocalExtractor.warmup(this);
        // Posted so the prompts run after onCreate returns; requestPermissionsAfterServiceStart
        // then waits for the background service before asking.
        main.post(() -> requestPermissionsAfterServiceStart(0));
        offlineUi = new OfflineUi(this);
        offlineHome = new OfflineHome(this);
        // Inserting at playerBox's index places the offline home just below the player box in the
        // frame's drawing order; Math.max turns a missing player box (index -1) into index 0.
        webStage.addView(offlineHome.view, Math.max(0, webStage.indexOfChild(playerBox)),
            new FrameLayout.LayoutParams(-1, -1));
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivity.registerDefaultNetworkCallback(networkCallback);
        if (getIntent().getBooleanExtra("downloads", false)) main.post(this::openLocalLibrary);
        // BIND_AUTO_CREATE starts the service if it is not running; serviceBound records whether
        // binding succeeded so onDestroy unbinds only a real binding.
        serviceBound = bindService(new Intent(this, PlaybackService.class)
            .setAction(PlaybackService.LOCAL_BIND), playbackConnection, BIND_AUTO_CREATE);
        // On API 33 and later, back gestures go through the dispatcher at the default priority to
        // the same handleBack that onBackPressed uses.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        if (!networkAvailable()) {
            showOfflineHome();
        } else if (state != null && !L10n.tag(this).equals(state.getString("ui_locale", ""))) {
            loadBrowse(state.getString("ui_browse_url", HOME));
        } else if (state == null || browser.restoreState(state) == null) {
            loadBrowse(HOME);
        }
    }

    /**
     * Rounded solid background with the radius given in dp.
     */
    GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }

    TextView text(String value, int sp, int color) {
        TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(color); return v;
    }

    /**
     * Adds a 40 dp tall button of the given dp width to the header with a 6 dp left margin,
     * drawing a ripple over a diagonal gradient with a thin stroke.
     */
    Button headerButton(String label, int width, Runnable action) {
        Button button = button(label, action);
        button.setPadding(0, 0, 0, 0); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { 0xff245b38, 0xff163421 });
        fill.setCornerRadius(dp(13)); fill.setStroke(dp(1), 0xff34774a);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x441db954), fill, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(width), dp(40));
        params.leftMargin = dp(6); header.addView(button, params); return button;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextColor(FG); button.setTextSize(13); button.setMaxLines(2);
        // Text shrinks from 13 sp down to 9 sp in 1 sp steps so long localised labels still fit in
        // two lines.
        button.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        button.setBackground(shape(PANEL, 14)); button.setOnClickListener(v -> action.run()); return button;
    }

    /**
     * A single stored Runnable, so removeCallbacks can cancel exactly the pending timeout that
     * navigateBrowse posted.
     */
    final Runnable browseTransitionTimeout = this::expireBrowseTransition;
    /**
     * Runs 20 s after a covered navigation that never revealed its page. The guard reads as "no
     * cover of either kind", since && binds tighter than ||. It drops the screenshot, re-enables
     * and hides the library page used as a cover, and shows the error page for whatever URL is
     * loaded.
     */
    void expireBrowseTransition() {
        if (destroyed || browser == null || libraryVisible || !browseLibraryCover && browseFrameCover == null)
            return;
        clearBrowseFrame();
        browseLibraryCover = false;
        if (libraryBrowser != null) { libraryBrowser.setEnabled(true); libraryBrowser.setVisibility(View.GONE); }
        if (browser.getUrl() != null) showBrowseError(browser.getUrl());
    }
    /**
     * Each call takes a new ticket, so rapid taps abandon earlier navigations. When the library
     * page is in front, it stays visible but disabled as the cover while the catalog navigates
     * underneath; otherwise a screenshot of the catalog is taken first and navigation starts when
     * the capture finishes.
     */
    void browseMusic(boolean search) {
        int ticket = ++browseNavigationTicket;
        hideBrowseError();
        hideOfflineHome();
        resetNowPlaying();
        if (libraryBrowser != null && (libraryVisible || browseLibraryCover)) {
            libraryVisible = false;
            browseLibraryCover = true;
            libraryBrowser.setEnabled(false);
            navigateBrowse(search, ticket);
            return;
        }
        hideLocalLibrary();
        captureBrowseFrame(ticket, () -> navigateBrowse(search, ticket));
    }

    /**
     * Tries an in-page route change first, which keeps the loaded catalog and its state; when the
     * script reports it could not, the method falls back to a full load of the start or search
     * page. The 20 s timeout is armed only when some cover is hiding the catalog.
     */
    void navigateBrowse(boolean search, int ticket) {
        if (destroyed || ticket != browseNavigationTicket) return;
        browser.setVisibility(View.VISIBLE);
        String destination = search ? "/search" : "/";
        browseDestination = destination;
        main.removeCallbacks(browseTransitionTimeout);
        if (browseLibraryCover || browseFrameCover != null)
            main.postDelayed(browseTransitionTimeout, 20000);
        // JSONObject.quote turns the destination into an escaped script string, and the leading !!
        // forces a boolean, so the callback receives the text "true" only when the function exists
        // and accepted the route.
        browser.evaluateJavascript("!!(window.SpotPremiumNavigate && window.SpotPremiumNavigate("
            + JSONObject.quote(destination) + "))", result -> {
            if (destroyed || ticket != browseNavigationTicket) return;
            if ("true".equals(result)) finishBrowseNavigation(ticket, destination, 0);
            else loadBrowse(search ? HOME + "search" : HOME);
        });
    }

    /**
     * Polls every 100 ms, up to 21 checks (about 2 s), until the injected script is ready and the
     * page path matches the destination on the same document; the script strips a leading /intl-xx
     * segment and a trailing slash the same way browsePath does, so "/intl-de/search/" counts as
     * "/search". After the last check it reloads only if a frame had already become ready;
     * otherwise onPageFinished or the timeout finishes the transition.
     */
    void finishBrowseNavigation(int ticket, String destination, int attempt) {
        if (destroyed || browser == null || ticket != browseNavigationTicket) return;
        int document = browseDocumentGeneration;
        browser.evaluateJavascript("!!window.SpotPremiumReady && (location.pathname.replace(/^\\/intl-[^/]+/,'').replace(/\\/$/,'')||'/')==="
            + JSONObject.quote(destination), result -> {
            if (destroyed || ticket != browseNavigationTicket) return;
            if ("true".equals(result) && document == browseDocumentGeneration) {
                browseFrameReady = true;
                revealBrowseFrame();
            } else if (attempt < 20) {
                main.postDelayed(() -> finishBrowseNavigation(ticket, destination, attempt + 1), 100);
            } else if (browseFrameReady) {
                loadBrowse(HOME + ("/search".equals(destination) ? "search" : ""));
            }
        });
    }

    /**
     * Lifts the cover only when one exists, the library is hidden, the frame is ready and the
     * loaded path equals browseDestination. It then polls the script's content check every 100 ms
     * with no limit of its own; the 20 s timeout ends a stuck wait by clearing the cover, after
     * which this method returns at its first check.
     */
    void revealBrowseFrame() {
        if (browser == null || !(browseLibraryCover || browseFrameCover != null) || libraryVisible
            || !browseFrameReady || !browsePath(browser.getUrl()).equals(browseDestination)) return;
        int ticket = browseNavigationTicket;
        int document = browseDocumentGeneration;
        browser.evaluateJavascript("!!window.SpotPremiumContentReady && window.SpotPremiumContentReady()",
            result -> {
                if (destroyed || browser == null || ticket != browseNavigationTicket
                    || document != browseDocumentGeneration || libraryVisible) return;
                if (!"true".equals(result)) { main.postDelayed(this::revealBrowseFrame, 100); return; }
                // The visual state callback fires once the WebView has drawn everything up to this
                // point, so the cover is removed only after the new content is on screen. Every
                // condition is checked again because the page may have changed while waiting.
                browser.postVisualStateCallback(ticket, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long requestId) {
                        if (destroyed || browser == null || ticket != browseNavigationTicket
                            || document != browseDocumentGeneration || libraryVisible || !browseFrameReady
                            || !browsePath(browser.getUrl()).equals(browseDestination)) return;
                        main.removeCallbacks(browseTransitionTimeout);
                        browseLibraryCover = false;
                        if (libraryBrowser != null) { libraryBrowser.setVisibility(View.GONE); libraryBrowser.setEnabled(true); }
                        clearBrowseFrame();
                    }
                });
            });
    }

    /**
     * Reduces a URL to its path without a locale segment or trailing slash: a URL whose path is
     * "/intl-fr/album/x/" gives "/album/x", the bare host gives "/", and null gives "".
     */
    static String browsePath(String raw) {
        if (raw == null) return "";
        String path = Uri.parse(raw).getPath();
        if (path == null) return "";
        String normalized = path.replaceFirst("^/intl-[^/]+", "").replaceFirst("/$", "");
        return normalized.isEmpty() ? "/" : normalized;
    }

    /**
     * Bumping the ticket makes every pending navigate, finish, reveal and screenshot callback
     * return early; the library page, if it was acting as the cover, is re-enabled and hidden
     * unless it is the visible page.
     */
    void cancelBrowseTransition() {
        main.removeCallbacks(browseTransitionTimeout);
        browseNavigationTicket++;
        browseLibraryCover = false;
        clearBrowseFrame();
        if (libraryBrowser != null) {
            libraryBrowser.setEnabled(true);
            if (!libraryVisible) libraryBrowser.setVisibility(View.GONE);
        }
    }

    /**
     * Screenshot ImageView laid over the catalog during a navigation; null when no screenshot
     * cover is up.
     */
    ImageView browseFrameCover;
    String browseDestination = "/";
    /**
     * Set when the injected script reports ready on the current document and cleared at every
     * onPageStarted; revealBrowseFrame needs it before lifting a cover.
     */
    boolean browseFrameReady;
    /**
     * Skips the screenshot and runs the navigation at once when a cover already exists, the
     * catalog is hidden or has no size, or the player box is showing. The bitmap is capped at
     * 250,000 pixels on low-RAM devices and 500,000 otherwise: scale = sqrt(budget / area), at
     * most 1, so a 1080 × 2000 view with the 500,000 budget gives scale 0.481 and a 519 × 962
     * bitmap that FIT_XY stretches back to full size.
     */
    void captureBrowseFrame(int ticket, Runnable then) {
        if (browseFrameCover != null || browser == null || !browser.isShown()
            || browser.getWidth() == 0 || browser.getHeight() == 0
            || playerBox.getVisibility() == View.VISIBLE) { then.run(); return; }
        try {
            ActivityManager memory = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            double budget = memory.isLowRamDevice() ? 250_000.0 : 500_000.0;
            double scale = Math.min(1.0, Math.sqrt(budget / ((double) browser.getWidth() * browser.getHeight())));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (browser.getWidth() * scale)),
                Math.max(1, (int) (browser.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            int[] location = new int[2]; browser.getLocationInWindow(location);
            Rect source = new Rect(location[0], location[1], location[0] + browser.getWidth(),
                location[1] + browser.getHeight());
            // PixelCopy reads the window region asynchronously and reports on the main handler. A
            // stale ticket or a visible library drops the result without navigating; a failed copy
            // still runs the navigation, just without a cover. The cover is clickable so touches
            // do not reach the WebView beneath it.
            PixelCopy.request(getWindow(), source, bitmap, result -> {
                if (destroyed || ticket != browseNavigationTicket || libraryVisible) return;
                if (result == PixelCopy.SUCCESS) {
                    browseFrameCover = new ImageView(this);
                    browseFrameCover.setClickable(true);
                    browseFrameCover.setLongClickable(true);
                    browseFrameCover.setBackgroundColor(BG);
                    browseFrameCover.setScaleType(ImageView.ScaleType.FIT_XY);
                    browseFrameCover.setImageBitmap(bitmap);
                    webStage.addView(browseFrameCover, new FrameLayout.LayoutParams(-1, -1));
                }
                then.run();
            }, main);
        } catch (OutOfMemoryError | RuntimeException ignored) { then.run(); }
    }

    /**
     * Drops the bitmap from the view before removing it so the screenshot memory is no longer
     * referenced by the cover.
     */
    void clearBrowseFrame() {
        if (browseFrameCover == null) return;
        browseFrameCover.setImageDrawable(null);
        webStage.removeView(browseFrameCover);
        browseFrameCover = null;
    }

    boolean nowPlayingExpanded, spotifyLoading;
    boolean spotifySigningOut;
    /**
     * Id of the track the UI treats as current, or "" when none; the mini tray hides when it is
     * empty, and launchSpotifyTrack compares against it to resume instead of restarting.
     */
    String selectedSpotifyTrack = "";
    JSONObject spotifyTrack = new JSONObject();
    /**
     * Catalog WebView state saved by trimIdleBrowsers while the browser is released;
     * ensureCatalogBrowser restores it, and suspendedCatalogScroll of -1 means no scroll is
     * waiting to be applied.
     */
    Bundle suspendedCatalog;
    String suspendedCatalogUrl = HOME;
    int suspendedCatalogScroll = -1;
    String spotifyError = "";
    /**
     * Queue built by this activity before the service takes over; pendingQueueIndex is the current
     * entry and pendingQueueContext names its source, such as "radio:<id>", "library:<group>" or
     * "queue".
     */
    JSONArray pendingQueue = new JSONArray();
    int pendingQueueIndex;
    String pendingQueueContext = "";
    /**
     * The user's play intent; it stands in for the player's state while no player exists and is
     * applied with setPlayWhenReady once one is built.
     */
    boolean desiredPlaying = true;
    /**
     * Last library revision and catalog revision or document sent to the pages; -1 forces the next
     * publish to include the full library or download maps.
     */
    long publishedLibraryVersion = -1;
    long publishedBrowserVersion = -1;
    int publishedBrowserDocument = -1;
    /**
     * Registered on LibraryViewState between onStart and onStop so a library change republishes
     * state at once instead of waiting for the next tick.
     */
    final Runnable libraryRefresh = () -> { if (!destroyed && foreground) publishSpotifyState(); };
    /**
     * Republishes state and reschedules itself at an interval that ResourcePolicy.uiTick picks
     * from whether audio should be playing and whether an import is running while the library is
     * visible. It stops when backgrounded or destroyed; onStart and pipListener remove it before
     * posting again so only one chain ever runs.
     */
    final Runnable stateTicker = new Runnable() {
        @Override public void run() {
            if (destroyed || !foreground) return;
            publishSpotifyState();
            main.postDelayed(this, ResourcePolicy.uiTick(
                player != null && player.getPlayWhenReady(), libraryVisible && SpotifyImportService.active != null));
        }
    };
    final Runnable rendererRecovery = this::restoreRendererViews;
    final Runnable idleBrowserTrim = this::trimIdleBrowsers;

    /**
     * Closes now-playing in both the native view and the library page and hides music videos. The
     * navigation bar comes back, and the mini tray shows only when a track is selected.
     */
    void resetNowPlaying() {
        if (playbackService != null && playbackService.musicVideos != null) playbackService.musicVideos.setVisible(false);
        pendingNowPlaying = false;
        nowPlayingExpanded = false;
        if (persistentNav != null) persistentNav.setVisibility(View.VISIBLE);
        if (miniTray != null) miniTray.setVisibility(selectedSpotifyTrack.isEmpty() ? View.GONE : View.VISIBLE); if (nativeNowPlaying != null) nativeNowPlaying.setVisibility(View.GONE);
        if (libraryBrowser != null) libraryBrowser.evaluateJavascript("window.closeNowPlaying&&window.closeNowPlaying()", null);
    }

    void collapseNowPlaying() { resetNowPlaying(); publishSpotifyState(); }

    String pendingRecentCollection = "";
    /**
     * Appends the 58 dp mini player tray and the 60 dp tab bar to root below webStage, so they sit
     * under the web content rather than over it.
     */
    void buildPersistentNavigation() {
        miniTray = new LinearLayout(this); miniTray.setOrientation(LinearLayout.VERTICAL);
        miniTray.setBackground(shape(0xff343b38, 8)); miniTray.setElevation(dp(8));
        miniTray.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        miniTray.setVisibility(View.GONE);
        LinearLayout.LayoutParams trayParams = new LinearLayout.LayoutParams(-1, dp(58));
        trayParams.setMargins(dp(8), dp(4), dp(8), dp(4)); root.addView(miniTray, trayParams);
        LinearLayout body = new LinearLayout(this); body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(dp(8), dp(6), dp(8), dp(4)); miniTray.addView(body,
            new LinearLayout.LayoutParams(-1, 0, 1));
        miniCover = new ImageView(this); miniCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        body.addView(miniCover, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
        labelParams.setMargins(dp(10), 0, dp(8), 0); body.addView(labels, labelParams);
        miniTitle = text("", 14, FG); miniTitle.setSingleLine(); miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        miniTitle.setTypeface(null, Typeface.BOLD); miniArtist = text("", 11, 0xffdddddd);
        miniArtist.setSingleLine(); miniArtist.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(miniTitle); labels.addView(miniArtist);
        miniAction(body, R.drawable.ic_add_circle, L10n.t(this, "Add to playlists"), () -> choosePlaylist(spotifyTrack));
        miniAction(body, R.drawable.ic_audio_output, L10n.t(this, "Audio output"), this::showAudioOutput);
        miniToggle = new ImageButton(this); miniToggle.setImageResource(R.drawable.ic_play); miniToggle.setBackgroundColor(Color.TRANSPARENT);
        miniToggle.setPadding(dp(10), dp(10), dp(10), dp(10)); body.addView(miniToggle, new LinearLayout.LayoutParams(dp(44), -1));
        miniToggle.setOnClickListener(view -> { try { handleSpotifyMessage(new JSONObject().put("kind","control").put("action","toggle")); } catch (Exception ignored) {} });
        miniTray.setOnClickListener(view -> showNowPlaying());
        miniTray.setContentDescription(L10n.t(this, "Open Now Playing"));
        // The bar's maximum of 1000 makes progress a per-mille of position over duration, as
        // paintPersistentPlayer computes it.
        miniProgress = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        miniProgress.setMax(1000); miniProgress.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        miniTray.addView(miniProgress,new LinearLayout.LayoutParams(-1,dp(2)));

        persistentNav = new LinearLayout(this);
        persistentNav.setElevation(dp(8)); persistentNav.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        persistentNav.setBackgroundColor(BG);
        root.addView(persistentNav, new LinearLayout.LayoutParams(-1, dp(60)));
        String[] labelValues = { L10n.t(this, "Home"), L10n.t(this, "Search"),
            L10n.t(this, "My Library"), L10n.t(this, "Create") };
        String[] symbols = { "⌂", "⌕", "▥", "＋" };
        for (int i = 0; i < symbols.length; i++) {
            TextView item = text(symbols[i] + "\n" + labelValues[i], 12, 0xffb3b3b3);
            item.setText(labelValues[i]);
            int[] icons = { R.drawable.sp_home, R.drawable.sp_search, R.drawable.sp_library, R.drawable.sp_create };
            Drawable icon = getDrawable(icons[i]).mutate();
            icon.setTint(0xffb3b3b3); icon.setBounds(0, 0, dp(25), dp(25));
            item.setCompoundDrawables(null, icon, null, null); item.setCompoundDrawablePadding(dp(3));
            item.setMaxLines(1);
            item.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
            item.setGravity(Gravity.CENTER); item.setContentDescription(labelValues[i]);
            int destination = i;
            // A tap on Create that completes the streamingTaps sequence opens the streaming
            // settings instead. Otherwise, while the create sheet is open, any tab tap only closes
            // it. Home and Search browse the catalog; My Library opens the library; Create sets
            // pendingCreate so the next publish asks the library page to open its create menu.
            item.setOnClickListener(view -> {
                long now = SystemClock.elapsedRealtime();
                if (destination == 3 && streamingTaps.tap(now)) {
                    dismissCreateSheet();
                    showStreamingSettings();
                    return;
                }
                if (createSheetOpen) { dismissCreateSheet(); return; }
                if (destination < 2) browseMusic(destination == 1);
                else if (destination == 2) openLocalLibrary();
                else { pendingCreate = true; openLocalLibrary(); }
            });
            persistentNav.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    /**
     * Adds a 40 × 44 dp transparent icon button with an accessibility description to the mini tray
     * row.
     */
    void miniAction(LinearLayout parent,int icon,String description,Runnable action) {
        ImageButton button=new ImageButton(this); button.setImageResource(icon); button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(9),dp(9),dp(9),dp(9)); button.setContentDescription(description); button.setOnClickListener(view->action.run());
        parent.addView(button,new LinearLayout.LayoutParams(dp(40),dp(44)));
    }

    void showAudioOutput() { MusicSheets.output(this); }

    final StreamingNetworkPolicy.TapSequence streamingTaps = new StreamingNetworkPolicy.TapSequence();
    /**
     * Offers the three modes 0 to 2 and saves the choice; the prefetcher is told the policy
     * changed, and, as the toast says, the new mode applies from the next song or retry.
     */
    void showStreamingSettings() {
        int selected = StreamingNetworkPolicy.mode(this);
        new AlertDialog.Builder(this).setTitle("Streaming proxy").setSingleChoiceItems(new String[] {
            StreamingNetworkPolicy.label(StreamingNetworkPolicy.AUTO), StreamingNetworkPolicy.label(StreamingNetworkPolicy.ON),
            StreamingNetworkPolicy.label(StreamingNetworkPolicy.OFF)
        }, selected, (dialog, which) -> {
            StreamingNetworkPolicy.set(this, which); PageAudioPrefetch.get(this).networkPolicyChanged();
            dialog.dismiss(); Toast.makeText(this, "Streaming proxy: "
                + StreamingNetworkPolicy.label(which) + ". Applies to the next song or retry.",
                Toast.LENGTH_LONG).show();
        }).setNegativeButton("Close", null).show();
    }

    /**
     * Asks the library page to close its create menu and clears the local flag even if the page
     * script is absent.
     */
    void dismissCreateSheet() {
        if (libraryBrowser != null) libraryBrowser.evaluateJavascript("window.dismissCreateMenu&&window.dismissCreateMenu()", null);
        setCreateSheetOpen(false);
    }

    /**
     * The create sheet counts as open only while the library is visible; the mini tray hides
     * whenever the sheet or now-playing is open or no track is selected.
     */
    void setCreateSheetOpen(boolean open) {
        createSheetOpen = open && libraryVisible;
        if (miniTray != null) miniTray.setVisibility(createSheetOpen || nowPlayingExpanded || selectedSpotifyTrack.isEmpty() ? View.GONE : View.VISIBLE);
    }

    String miniArtPath = "";
    /**
     * Paints the tray from the published state. The second line shows an error first, then the
     * loading text, then the artist. Progress is position × 1000 / duration, so 83.2 s of 208 s
     * gives 400; a zero duration divides by 1 instead. Artwork shows only for 22-character
     * alphanumeric ids, and a bitmap is decoded only when the cached file path changes, so ticks
     * do not decode it again.
     */
    void paintPersistentPlayer(JSONObject state) {
        if (miniTray == null) return;
        persistentNav.setVisibility(nowPlayingExpanded ? View.GONE : View.VISIBLE);
        // Redraw the navigation bar and the mini player in full.
        persistentNav.invalidate();
        for (int i = 0; i < persistentNav.getChildCount(); i++)
            persistentNav.getChildAt(i).invalidate();
        miniTray.invalidate();
        miniToggle.invalidate();
        String id = state.optString("id");
        miniTray.setVisibility(id.isEmpty() || nowPlayingExpanded || createSheetOpen ? View.GONE : View.VISIBLE);
        miniTitle.setText(state.optString("title"));
        miniArtist.setText(!state.optString("error").isEmpty() ? state.optString("error")
            : state.optBoolean("loading") ? L10n.t(this, "Loading audio…") : state.optString("artist"));
        miniToggle.setImageResource(state.optBoolean("playing") ? R.drawable.ic_pause : R.drawable.ic_play);
        miniToggle.setContentDescription(L10n.t(this, state.optBoolean("playing") ? "Pause" : "Play"));
        miniProgress.setProgress((int)(state.optDouble("position", 0.0)*1000.0/Math.max(1.0,state.optDouble("duration", 0.0))));
        if (!id.matches("[A-Za-z0-9]{22}")) { miniCover.setImageDrawable(null); miniArtPath = ""; return; }
        cacheArtwork(id); File art=artworkFile(id); String path=art.isFile()?art.getPath():"";
        if(!path.equals(miniArtPath)){miniArtPath=path;miniCover.setImageBitmap(path.isEmpty()?null:BitmapFactory.decodeFile(path));}
    }

    /**
     * Root is a vertical stack of header, webStage (weight 1, holding the WebViews, player box and
     * overlays), mini tray and tab bar. Root's padding keeps content clear of system bars, the
     * keyboard and the display cutout, and drops to zero in picture-in-picture so the video fills
     * the window.
     */
    void build() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (isInPictureInPictureMode()) {
                root.setPadding(0, 0, 0, 0);
                return insets;
            }
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(12),0,dp(8),0); root.addView(header, new LinearLayout.LayoutParams(-1, dp(48)));
        ImageView spotifyMark = new ImageView(this);
        spotifyMark.setImageResource(R.drawable.spotify_mark); spotifyMark.setContentDescription("Spotify");
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        markParams.rightMargin = dp(6); header.addView(spotifyMark, markParams);
        TextView headerTitle = text("Spotify", 20, FG); headerTitle.setSingleLine(true);
        headerTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        header.addView(headerTitle, new LinearLayout.LayoutParams(0, -2, 1));
        // The label and visibility are set later by publishSpotifyState; the click reads the
        // stored connected flag, so it signs out when connected and opens the sign-in activity
        // otherwise.
        homeAccount = button("Sign in", () -> {
            if (createSheetOpen) { dismissCreateSheet(); return; }
            if (getSharedPreferences("spotify_web_import", MODE_PRIVATE).getBoolean("connected", false)) signOutSpotify();
            else startActivity(new Intent(this, SpotifyWebImportActivity.class));
        });
        homeAccount.setTextSize(14); homeAccount.setTypeface(null, Typeface.BOLD);
        homeAccount.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable premiumAction = shape(0xff181818, 24); premiumAction.setStroke(dp(1), 0xffdddddd);
        homeAccount.setBackground(premiumAction); homeAccount.setVisibility(View.GONE);
        header.addView(homeAccount, new LinearLayout.LayoutParams(dp(98), dp(38)));
        settingsGear = new ImageButton(this); settingsGear.setImageResource(R.drawable.sp_settings);
        settingsGear.setBackgroundColor(Color.TRANSPARENT); settingsGear.setPadding(dp(11), dp(11), dp(11), dp(11));
        settingsGear.setContentDescription(L10n.t(this, "Settings"));
        settingsGear.setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));
        header.addView(settingsGear, new LinearLayout.LayoutParams(dp(46), dp(46)));
        webStage = new FrameLayout(this); root.addView(webStage, new LinearLayout.LayoutParams(-1, 0, 1));
        buildPersistentNavigation();
        createCatalogBrowser();

        // The player box starts hidden at 230 dp high, on top of the catalog browser, which is
        // always inserted at index 0.
        playerBox = new LinearLayout(this); playerBox.setOrientation(LinearLayout.VERTICAL); playerBox.setVisibility(View.GONE); webStage.addView(playerBox, new FrameLayout.LayoutParams(-1, dp(230)));
        FrameLayout videoFrame = new FrameLayout(this); playerBox.addView(videoFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        playerView = (PlayerView) getLayoutInflater().inflate(R.layout.native_video, videoFrame, false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setKeepScreenOn(true);
        videoFrame.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        playerView.findViewById(R.id.video_download).setOnClickListener(view ->
            offlineUi.prompt());
        playerView.setFullscreenButtonClickListener(enabled -> toggleFullscreen());
        playerView.findViewById(R.id.video_pip).setOnClickListener(view -> enterMiniPlayer());
        playerView.findViewById(R.id.video_pip).setVisibility(supportsPip() ? View.VISIBLE : View.GONE);
        playerView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            -> updatePipParams());
        playerView.findViewById(R.id.video_back).setOnClickListener(view -> handleBack());
        loadingSpinner = new ProgressBar(this); loadingSpinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER);
        videoFrame.addView(loadingSpinner, spinnerParams);
        loadingSpinner.setVisibility(View.GONE);
        playbackMessage = text("", 14, FG); playbackMessage.setGravity(Gravity.CENTER);
        playbackMessage.setBackgroundColor(0xcc000000); playbackMessage.setPadding(dp(16), dp(12), dp(16), dp(12));
        videoFrame.addView(playbackMessage, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        playbackMessage.setVisibility(View.GONE);
        playerTitle = text("", 14, FG); playerTitle.setMaxLines(1); playerTitle.setEllipsize(TextUtils.TruncateAt.END); playerTitle.setPadding(dp(12), dp(4), dp(12), 0); playerBox.addView(playerTitle, 0, new LinearLayout.LayoutParams(-1, dp(30)));
        status = text("", 12, MUTED);
        // Starts the state ticker as soon as the views exist; onStop stops it and onStart restarts
        // it.
        main.post(stateTicker);
        // These settings run after the ones above and replace them: the controller stays shown
        // with no timeout, the picture-in-picture button is hidden, the fullscreen handler is
        // removed, and the download button queues an audio-only download.
        playerView.setControllerShowTimeoutMs(0); playerView.setControllerAutoShow(true);
        playerView.setShowSubtitleButton(false); playerView.showController();
        playerView.findViewById(R.id.video_pip).setVisibility(View.GONE);
        playerView.setFullscreenButtonClickListener(null);
        // Does nothing when no video is active; otherwise it queues the active video with the
        // title currently shown and reports the outcome in a toast.
        playerView.findViewById(R.id.video_download).setOnClickListener(view -> {
            if (activeVideo.isEmpty()) return;
            offlineUi.permission();
            try {
                OfflineStore.enqueue(this, activeVideo, playerTitle.getText().toString(), true, false, "");
                Toast.makeText(this, L10n.t(this, "Audio download queued"), Toast.LENGTH_SHORT).show();
            } catch (Exception exception) {
                Toast.makeText(this, L10n.t(this, "Could not queue audio download"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    void hideBrowseError() { if (browseErrorView != null) browseErrorView.setVisibility(View.GONE); }
    /**
     * Ignored while the library or now-playing covers the catalog, for hosts other than the
     * catalog, and for a URL that is not the one the browser has loaded, so an error from an
     * earlier page never shows over a later one. Any transition cover is cleared first. The view
     * is built once and reused, and it is brought to the front each time.
     */
    void showBrowseError(String raw) {
        if (destroyed || libraryVisible || nowPlayingExpanded) return;
        String host = Uri.parse(raw).getHost();
        if (!spotifyHost(host) || browser.getUrl() != null && !raw.equals(browser.getUrl())) return;
        failedBrowseUrl = raw;
        main.removeCallbacks(browseTransitionTimeout);
        clearBrowseFrame();
        browseLibraryCover = false;
        if (!libraryVisible && libraryBrowser != null) libraryBrowser.setVisibility(View.GONE);
        if (browseErrorView == null) {
            browseErrorView = new LinearLayout(this);
            browseErrorView.setOrientation(LinearLayout.VERTICAL);
            browseErrorView.setGravity(Gravity.CENTER);
            browseErrorView.setPadding(dp(28), dp(24), dp(28), dp(24));
            browseErrorView.setBackgroundColor(BG);
            TextView title = text(L10n.t(this, "Couldn't load this page"), 24, FG);
            title.setGravity(Gravity.CENTER); browseErrorView.addView(title);
            TextView subtitle = text(L10n.t(this, "Try again, or listen to music in My Library."), 15, MUTED);
            subtitle.setGravity(Gravity.CENTER); subtitle.setPadding(0, dp(16), 0, dp(24));
            browseErrorView.addView(subtitle);
            // The URL is read before hideBrowseError so the retry always reloads the page that
            // failed.
            Button retry = button(L10n.t(this, "Try again"), () -> { String url = failedBrowseUrl; hideBrowseError(); loadBrowse(url); });
            retry.setBackground(shape(ACCENT, 24)); retry.setTextColor(Color.BLACK);
            browseErrorView.addView(retry);
            browseErrorView.addView(button(L10n.t(this, "Go back"), () -> {
                hideBrowseError(); if (browser.canGoBack()) browser.goBack(); else browseMusic(false);
            }));
            browseErrorView.addView(button(L10n.t(this, "My Library"), this::openLocalLibrary));
            webStage.addView(browseErrorView, new FrameLayout.LayoutParams(-1, -1));
        }
        browseErrorView.setVisibility(View.VISIBLE);
        browseErrorView.bringToFront();
    }
    /**
     * Runs 100 ms after a renderer exit and at every onStart: the catalog is rebuilt from any
     * suspended state, the library is reopened if it was showing when its renderer died, and the
     * now-playing view is raised back above the new WebViews.
     */
    void restoreRendererViews() {
        if (destroyed || !foreground) return;
        ensureCatalogBrowser();
        if (restoreLibraryAfterRenderer) {
            restoreLibraryAfterRenderer = false;
            openLocalLibraryView();
        }
        if (nowPlayingExpanded && nativeNowPlaying != null) nativeNowPlaying.bringToFront();
    }
    /**
     * Both WebViews' clients send renderer exits here. Returning true tells the WebView the app
     * handled the exit, so the app process is not killed, and the dead WebView must then be
     * removed and destroyed. The catalog later resumes at lastBrowseUrl with no saved history or
     * scroll; a dead library remembers to reopen if it was in use. An unknown WebView is only
     * acknowledged.
     */
    boolean rendererGone(WebView owner, RenderProcessGoneDetail detail) {
        if (owner == browser) {
            suspendedCatalog = null;
            suspendedCatalogUrl = lastBrowseUrl;
            suspendedCatalogScroll = -1;
            cancelBrowseTransition();
            if (browserCompatibility != null) { browserCompatibility.close(); browserCompatibility = null; }
            browser = null;
            publishedBrowserDocument = -1;
        } else if (owner == libraryBrowser) {
            restoreLibraryAfterRenderer |= libraryVisible || browseLibraryCover;
            libraryVisible = false; setCreateSheetOpen(false);
            libraryBrowser = null;
            publishedLibraryVersion = -1;
        } else return true;
        webStage.removeView(owner);
        owner.destroy();
        try {
            Telemetry.event(this, "browser_compatibility", new JSONObject()
                .put("status", "error").put("code", "RENDERER_EXIT")
                .put("crashed", detail.didCrash()));
        } catch (Exception ignored) {}
        // Recovery is posted only in the foreground; otherwise onStart calls restoreRendererViews
        // directly.
        if (!destroyed && foreground) {
            main.removeCallbacks(rendererRecovery);
            main.postDelayed(rendererRecovery, 100);
        }
        return true;
    }
    /**
     * The catalog WebView goes in at index 0 so every overlay in webStage stays above it. Script
     * is on, file and content access off, mixed content blocked, popup windows refused and
     * third-party cookies rejected. The injected script is the locale prelude followed by the
     * bundled asset, and a read failure throws because the catalog cannot work without it.
     */
    void createCatalogBrowser() {
        browser = new WebView(this); browser.setBackgroundColor(BG); webStage.setBackgroundColor(BG);
        webStage.addView(browser, 0, new FrameLayout.LayoutParams(-1, -1)); WebSettings s = browser.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
        browserCompatibility = new BrowserCompatibility(this);
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);
        try (InputStream in = getAssets().open("spotify-browser.js"); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            browserScript = L10n.webScript(this) + out.toString("UTF-8");
        } catch (Exception exception) { throw new IllegalStateException(exception); }
        java.util.Set<String> rules = java.util.Collections.singleton("https://open.spotify.com");
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(browser, "SpotPremiumBridge", rules, (view, message, source, mainFrame, ports) -> {
                if (destroyed || view != browser || !mainFrame || !spotifyHost(source.getHost())) return;
                try {
                    JSONObject payload = new JSONObject(message.getData());
                    if (libraryVisible && "prefetchPage".equals(payload.optString("kind"))) return;
                    handleSpotifyMessage(payload);
                } catch (Exception ignored) {}
            });
        // When document-start injection is supported, the script runs at document start and again
        // in onPageFinished, so on those devices it executes twice per page.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
            WebViewCompat.addDocumentStartJavaScript(browser, browserScript, rules);
        browser.setWebChromeClient(new WebChromeClient());
        browser.setWebViewClient(new WebViewClient() {
            // A new document bumps browseDocumentGeneration and clears browseFrameReady, which
            // stops callbacks from the previous page; the error view and the prefetch page list
            // are cleared too.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (destroyed || view != browser) return;
                browseDocumentGeneration++; browseFrameReady = false;
                browserCompatibility.pageStarted(url); hideBrowseError();
                failedBrowseUrl = ""; PageAudioPrefetch.get(MainActivity.this).setPage(new JSONArray());
            }
            // Only main-frame navigations pass through navigate; subframes load without
            // interception.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request.isForMainFrame() && navigate(request.getUrl(), request.hasGesture());
            }
            @Override public void onPageCommitVisible(WebView view, String url) {
                if (view == browser) revealBrowseFrame();
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (destroyed || view != browser || browserCompatibility == null) return;
                browserCompatibility.pageFinished();
                if (spotifyHost(Uri.parse(url).getHost())) {
                    // publishedBrowserVersion is reset so the next publish sends the full download
                    // maps to the new document.
                    view.evaluateJavascript(browserScript, null); publishedBrowserVersion = -1;
                    int generation = browseDocumentGeneration, navigation = browseNavigationTicket;
                    view.evaluateJavascript("!!window.SpotPremiumReady", ready -> {
                        if (!destroyed && generation == browseDocumentGeneration && navigation == browseNavigationTicket
                            && "true".equals(ready)) {
                            browseFrameReady = true; revealBrowseFrame();
                        }
                    });
                    publishSpotifyState();
                }
                // A scroll saved when the catalog was trimmed is applied once, 400 ms after the
                // restored page finishes, and then cleared.
                if (MainActivity.this.suspendedCatalogScroll >= 0) {
                    int y = MainActivity.this.suspendedCatalogScroll;
                    MainActivity.this.suspendedCatalogScroll = -1;
                    main.postDelayed(() -> { if (browser != null) browser.scrollTo(0, y); }, 400);
                }
                if (returning) {
                    returning = false;
                    main.postDelayed(() -> { if (browser != null) browser.scrollTo(0, browseScroll); }, 400);
                }
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                      WebResourceResponse response) {
                // HTTP statuses of 400 and above on the main frame raise the error page;
                // subresource failures are ignored.
                if (view == browser && request.isForMainFrame() && response.getStatusCode() >= 400)
                    showBrowseError(request.getUrl().toString());
            }
            // lastBrowseUrl follows every catalog URL added to history, including in-page route
            // changes, so trim and renderer recovery know where to resume.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                if (view == browser && spotifyHost(Uri.parse(url).getHost())) lastBrowseUrl = url;
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return rendererGone(view, detail);
            }
            // A main-frame load failure shows the error page when the network is up and the
            // offline home when it is not.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (view == browser && request.isForMainFrame()) {
                    if (networkAvailable()) showBrowseError(request.getUrl().toString());
                    else showOfflineHome();
                }
            }
        });
    }

    /**
     * Called during renderer recovery; it rebuilds the browser only when it is missing, restoring
     * the suspended bundle if there is one and otherwise loading the URL saved with it.
     */
    void ensureCatalogBrowser() {
        if (browser != null) return;
        createCatalogBrowser();
        Bundle state = suspendedCatalog;
        suspendedCatalog = null;
        if (state == null || browser.restoreState(state) == null)
            loadBrowse(suspendedCatalogUrl);
    }

    /**
     * Every call restarts the 2-minute countdown, so the trim runs only after that long without a
     * new call.
     */
    void scheduleIdleBrowserTrim() {
        main.removeCallbacks(idleBrowserTrim);
        main.postDelayed(idleBrowserTrim, ResourcePolicy.IDLE_BROWSER_MS);
    }

    /**
     * Releases the library WebView whenever it is not in use, even in the foreground. In the
     * background it also saves the catalog's history, URL and scroll before destroying the catalog
     * browser, which onStart rebuilds through restoreRendererViews.
     */
    void trimIdleBrowsers() {
        if (destroyed) return;
        if (libraryBrowser != null && !libraryVisible && !browseLibraryCover) {
            webStage.removeView(libraryBrowser); libraryBrowser.stopLoading();
            libraryBrowser.destroy(); libraryBrowser = null; publishedLibraryVersion = -1;
        }
        if (!foreground && browser != null) {
            // In the background, save the catalog history and scroll position and release its renderer.
            cancelBrowseTransition();
            suspendedCatalog = new Bundle(); browser.saveState(suspendedCatalog);
            suspendedCatalogUrl = browser.getUrl() == null ? lastBrowseUrl : browser.getUrl();
            suspendedCatalogScroll = browser.getScrollY();
            if (browserCompatibility != null) { browserCompatibility.close(); browserCompatibility = null; }
            webStage.removeView(browser); browser.stopLoading(); browser.destroy(); browser = null;
            publishedBrowserDocument = -1;
        }
    }

    static boolean spotifyHost(String host) { return "open.spotify.com".equals(host); }
    static boolean youtubeHost(String host) {
        return "music.youtube.com".equals(host) || "m.youtube.com".equals(host)
            || "www.youtube.com".equals(host) || "youtube.com".equals(host) || "youtu.be".equals(host);
    }
    static String videoId(String raw) {
        try {
            Uri uri = Uri.parse(raw);
            if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()) || !youtubeHost(uri.getHost())) return null;
            String value = null, path = uri.getPath();
            if ("youtu.be".equals(uri.getHost())) value = uri.getLastPathSegment();
            else if ("/watch".equals(path)) value = uri.getQueryParameter("v");
            else if (path != null && (path.startsWith("/shorts/") || path.startsWith("/live/") || path.startsWith("/embed/")))
                value = uri.getLastPathSegment();
            return value != null && value.matches("[A-Za-z0-9_-]{11}") ? value : null;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Returns true to cancel the WebView's own load. A URL that localisation would rewrite is
     * loaded again in its localised form; https catalog and account pages load in place; any other
     * https link opens in an external app only after a user gesture. Everything else is cancelled
     * without a message.
     */
    boolean navigate(Uri uri, boolean gesture) {
        String localized = L10n.catalogUrl(this, uri.toString());
        if (!localized.equals(uri.toString())) { loadBrowse(localized); return true; }
        if ("https".equals(uri.getScheme()) && (spotifyHost(uri.getHost()) || "accounts.spotify.com".equals(uri.getHost()))) return false;
        if (gesture && "https".equals(uri.getScheme())) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
        }
        return true;
    }

    /**
     * When the service manages the queue and this activity's player is the service's, the
     * service's track, loading, error and video fields win over the local ones. The state starts
     * as a copy of the track metadata and gains queue, playback, connection, prefetch and download
     * fields. Any exception drops this publish; the next tick or action sends a fresh one.
     */
    void publishSpotifyState() {
        if (browser == null || destroyed) return;
        try {
            LibraryViewState.Snapshot snapshot = LibraryViewState.get(this).snapshot();
            if (playbackService != null && playbackService.queueManaged && player == playbackService.player) {
                spotifyTrack = playbackService.spotifyTrack;
                selectedSpotifyTrack = spotifyTrack.optString("id");
                spotifyLoading = playbackService.queueLoading;
                spotifyError = playbackService.queueError;
                activeVideo = playbackService.videoId;
            }
            JSONObject state = new JSONObject(spotifyTrack.toString());
            if (playbackService != null && playbackService.musicVideos != null)
                state.put("musicVideo", playbackService.musicVideos.state());
            // The local queue fields are sent only while the service is not managing a queue; the
            // service's own fields replace them once it is.
            if ((playbackService == null || !playbackService.queueManaged) && pendingQueue.length() > 0)
                state.put("queueContext", pendingQueueContext).put("queueIndex", pendingQueueIndex)
                    .put("queueCount", pendingQueue.length())
                    .put("hasNext", pendingQueueIndex + 1 < pendingQueue.length());
            if (playbackService != null && playbackService.queueManaged)
                state.put("queueContext", playbackService.queueContext)
                    .put("queueIndex", playbackService.queueIndex)
                    .put("queueCount", playbackService.queue.length())
                    .put("autoplayError", playbackService.autoplayError)
                    .put("shuffle", playbackService.shuffleEnabled)
                    .put("repeat", playbackService.repeatMode)
                    .put("hasNext", playbackService.hasNextControl());
            state.put("recentDestinations", RecentHome.snapshot(this));
            state.put("spotifyConnected",
                    getSharedPreferences("spotify_web_import", MODE_PRIVATE).getBoolean("connected", false))
                .put("prefetch", PageAudioPrefetch.get(this).status());
            state.put("downloadProgress", snapshot.progress).put("downloads", snapshot.downloads)
                .put("id", selectedSpotifyTrack)
                .put("loading", spotifyLoading || player != null && player.getPlaybackState() == Player.STATE_BUFFERING)
                .put("playing", player == null ? spotifyLoading && desiredPlaying
                    : player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED)
                .put("position", player == null ? 0.0 : Math.max(0L, player.getCurrentPosition()) / 1000.0)
                .put("duration", player != null && player.getDuration() >= 0 ? player.getDuration() / 1000.0
                    : spotifyTrack.optDouble("duration", 0.0))
                .put("error", spotifyError.isEmpty() ? "" : L10n.error(this, spotifyError));
            if (homeAccount != null) {
                homeAccount.setText(L10n.t(this, state.optBoolean("spotifyConnected") ? "Sign out" : "Sign in"));
                homeAccount.setEnabled(!spotifySigningOut);
                // The account button shows only on the catalog root page while the library is
                // hidden.
                homeAccount.setVisibility(!libraryVisible && "/".equals(browsePath(browser.getUrl())) ? View.VISIBLE : View.GONE);
            }
            if (snapshot.library != null) state.put("hiddenTracks", snapshot.library.optJSONObject("hiddenTracks"));
            paintPersistentPlayer(state);
            if (trackMenuSheet != null && trackMenuSheet.showing()) trackMenuSheet.update();
            if (queueSheet != null) queueSheet.update();
            if (nativeNowPlaying != null) nativeNowPlaying.update(state);
            if (!libraryVisible) {
                // Resend the download maps only when the library or the page changed.
                if (publishedBrowserVersion == snapshot.version && publishedBrowserDocument == browseDocumentGeneration) {
                    state.remove("downloads");
                    state.remove("downloadProgress");
                } else {
                    publishedBrowserVersion = snapshot.version;
                    publishedBrowserDocument = browseDocumentGeneration;
                }
                browser.evaluateJavascript("window.SpotPremiumAudio&&window.SpotPremiumAudio.update("
                    + state.toString() + ")", null);
            }
            if (libraryVisible && libraryBrowser != null) {
                state.put("libraryRevision", snapshot.version)
                    .put("importProgress", SpotifyImportJobs.snapshot(this));
                // The full library goes to the library page only when its revision changes; when
                // the page already has this revision the download maps are dropped as well.
                if (snapshot.library != null && publishedLibraryVersion != snapshot.version) {
                    state.put("library", snapshot.library);
                    publishedLibraryVersion = snapshot.version;
                } else if (publishedLibraryVersion == snapshot.version) {
                    state.remove("downloads");
                    state.remove("downloadProgress");
                }
                if (selectedSpotifyTrack.matches("[A-Za-z0-9]{22}")) {
                    cacheArtwork(selectedSpotifyTrack);
                    File art = artworkFile(selectedSpotifyTrack);
                    if (art.isFile())
                        state.put("artwork", "https://spotpremium.local/art/" + selectedSpotifyTrack + ".jpg?v="
                            + art.lastModified());
                }
                libraryBrowser.evaluateJavascript("window.SpotPremiumAudio&&window.SpotPremiumAudio.update("
                    + state.toString() + ")", null);
                // The pending collection, now-playing and create requests are repeated on every
                // publish until the page answers true; the collection key is cleared only if no
                // newer key replaced it meanwhile.
                if (!pendingRecentCollection.isEmpty()) {
                    String collection = pendingRecentCollection;
                    libraryBrowser.evaluateJavascript("!!window.openRecentCollection&&(window.openRecentCollection("
                        + JSONObject.quote(collection) + "),true)", opened -> {
                        if ("true".equals(opened) && collection.equals(pendingRecentCollection))
                            pendingRecentCollection = "";
                    });
                }
                if (pendingNowPlaying)
                    libraryBrowser.evaluateJavascript("!!window.openNowPlaying && (window.openNowPlaying(),true)",
                        opened -> { if ("true".equals(opened)) pendingNowPlaying = false; });
                if (pendingCreate)
                    libraryBrowser.evaluateJavascript("!!window.openCreateMenu && (window.openCreateMenu(),true)",
                        opened -> { if ("true".equals(opened)) pendingCreate = false; });
            }
        } catch (Exception ignored) {}
    }

    /**
     * A one-time migration marked by isolated_profile_v1. A session that was not connected is just
     * marked done. A connected one blocks catalog loads, flags a paused import as needing sign-in,
     * marks the account disconnected and wipes site data; the finished step then marks the
     * migration done and loads any URL parked by loadBrowse.
     */
    void repairLegacySpotifySession() {
        SharedPreferences prefs = getSharedPreferences("spotify_web_import", MODE_PRIVATE);
        if (prefs.getBoolean("isolated_profile_v1", false)) return;
        if (!prefs.getBoolean("connected", false)) {
            prefs.edit().putBoolean("isolated_profile_v1", true).apply();
            return;
        }
        catalogResetting = true;
        SpotifyImportJobs.pause(this);
        try {
            JSONObject job = SpotifyImportJobs.read(this);
            if ("paused".equals(job.optString("status")))
                SpotifyImportJobs.status(this, job.optString("id"), "needs_login",
                    "Sign in to Spotify to continue your saved import.");
        } catch (Exception ignored) {}
        prefs.edit().putBoolean("connected", false).apply();
        Runnable finished = () -> {
            prefs.edit().putBoolean("isolated_profile_v1", true).apply();
            catalogResetting = false;
            if (!destroyed && !pendingCatalogUrl.isEmpty()) {
                String url = pendingCatalogUrl;
                pendingCatalogUrl = "";
                loadBrowse(url);
            }
        };
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
            // With the compat API, one call clears all browsing data for the site and runs
            // finished when done.
            WebStorageCompat.deleteBrowsingDataForSite(WebStorage.getInstance(), "spotify.com", finished);
            return;
        }
        WebStorage.getInstance().deleteOrigin("https://open.spotify.com");
        WebStorage.getInstance().deleteOrigin("https://accounts.spotify.com");
        String[] cookies = { "sp_dc", "sp_key", "sp_sso_user" };
        String[] hosts = { "open.spotify.com", "accounts.spotify.com", "spotify.com" };
        // One callback per host, cookie and domain variant.
        AtomicInteger remaining = new AtomicInteger(18);
        for (String host : hosts) {
            for (String cookie : cookies) {
                String[] domains = { "", "; Domain=.spotify.com" };
                for (String domain : domains) {
                    CookieManager.getInstance().setCookie("https://" + host,
                        cookie + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; Secure; HttpOnly" + domain,
                        removed -> {
                            if (remaining.decrementAndGet() == 0) {
                                CookieManager.getInstance().flush();
                                finished.run();
                            }
                        });
                }
            }
        }
    }

    /**
     * The signing-out flag ignores repeat taps and disables the account button through
     * publishSpotifyState until the session sign-out callback clears it.
     */
    void signOutSpotify() {
        if (spotifySigningOut) return;
        spotifySigningOut = true;
        SpotifyImportJobs.pause(this);
        try {
            JSONObject job = SpotifyImportJobs.read(this);
            if ("paused".equals(job.optString("status")))
                SpotifyImportJobs.status(this, job.optString("id"), "needs_login",
                    "Sign in to Spotify to continue your saved import.");
        } catch (Exception ignored) {}
        getSharedPreferences("spotify_web_import", MODE_PRIVATE).edit().putBoolean("connected", false).apply();
        SpotifyImportSession.signOut(this, () -> {
            spotifySigningOut = false;
            if (destroyed) return;
            publishSpotifyState();
            Toast.makeText(this, "Signed out of Spotify", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Routes a page or native message by its kind; a required update blocks all of them. Native
     * controls build the same message shapes, such as the mini tray's control/toggle.
     */
    void handleSpotifyMessage(JSONObject message) {
        if (UpdateManager.guard(this)) return;
        String kind = message.optString("kind");
        if ("openSettings".equals(kind)) { startActivity(new Intent(this, SettingsActivity.class)); return; }
        if ("trackMenu".equals(kind)) { showTrackMenu(message, message.optString("context")); return; }
        if ("showQueue".equals(kind)) { showQueue(); return; }
        if ("recentArtist".equals(kind)) { RecentHome.openArtist(this, message); return; }
        if ("openRecent".equals(kind)) { openRecent(message.optString("key")); return; }
        if ("spotifyDisconnect".equals(kind)) { signOutSpotify(); return; }
        if ("spotifyConnect".equals(kind)) { startActivity(new Intent(this, SpotifyWebImportActivity.class)); return; }
        if ("unsupportedBrowser".equals(kind)) { browserCompatibility.unsupported(message.optString("url")); return; }
        if ("prefetchPage".equals(kind)) {
            JSONArray tracks = message.optJSONArray("tracks");
            // Prefetch lists longer than 500 tracks are ignored entirely rather than truncated.
            if (tracks != null && tracks.length() <= 500) PageAudioPrefetch.get(this).setPage(tracks);
            return;
        }
        if ("browseError".equals(kind)) { showBrowseError(message.optString("url")); return; }
        // Hides the error page only when the healthy report names the same URL that failed.
        if ("browseHealthy".equals(kind)) {
            if (message.optString("url").equals(failedBrowseUrl)) {
                hideBrowseError();
                failedBrowseUrl = "";
                PageAudioPrefetch.get(this).setPage(new JSONArray());
            }
            return;
        }
        if ("notice".equals(kind)) {
            Toast.makeText(this, message.optString("message", L10n.t(this, "Please try again.")), Toast.LENGTH_LONG).show();
            return;
        }
        if ("createPlaylist".equals(kind)) { pendingCreate = true; openLocalLibrary(); return; }
        // Rejects the whole request if the index is out of range, any track is invalid, or the
        // tapped track is hidden in this context. Hidden tracks are then left out and the start
        // index is remapped: tracks A, B (hidden), C, D with index 2 give the queue A, C, D
        // starting at 1.
        if ("queue".equals(kind)) {
            try {
                JSONArray tracks = message.getJSONArray("tracks");
                int index = message.optInt("index", 0);
                if (index < 0 || index >= tracks.length()) return;
                for (int i = 0; i < tracks.length(); i++)
                    if (!MusicLibrary.valid(tracks.optJSONObject(i))) return;
                JSONObject library = LibraryViewState.get(this).snapshot().library;
                String context = message.optString("context");
                if (library != null && MusicLibrary.hidden(library, context, tracks.getJSONObject(index).getString("id"))) {
                    Toast.makeText(this, L10n.t(this, "This song is hidden in this playlist"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray queue = new JSONArray();
                int start = 0;
                for (int i = 0; i < tracks.length(); i++) {
                    if (library != null && MusicLibrary.hidden(library, context, tracks.getJSONObject(i).getString("id")))
                        continue;
                    if (i == index) start = queue.length();
                    queue.put(tracks.getJSONObject(i));
                }
                // launchSpotifyTrack clears pendingQueue, so the queue is stored after the call;
                // when that call only resumed the same track on an existing player, the queue goes
                // to the service directly.
                launchSpotifyTrack(queue.getJSONObject(start));
                pendingQueue = queue;
                pendingQueueIndex = start;
                pendingQueueContext = message.optString("context");
                if (player != null && playbackService != null
                        && selectedSpotifyTrack.equals(queue.getJSONObject(start).optString("id")))
                    playbackService.installQueue(queue, start, pendingQueueContext);
            } catch (Exception ignored) {}
            return;
        }
        if ("addToPlaylist".equals(kind)) { choosePlaylist(message); return; }
        if ("download".equals(kind)) { downloadSpotifyTrack(message); return; }
        if ("downloads".equals(kind)) { openLocalLibrary(); return; }
        // Tracks are validated on the main thread so a bad payload fails before any work starts;
        // saving the collection and queuing downloads run on the request pool.
        if ("collectionDownload".equals(kind)) {
            try {
                JSONArray tracks = message.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                    if (!MusicLibrary.valid(tracks.optJSONObject(i))) throw new IllegalArgumentException("Invalid song");
                JSONObject collection = message.getJSONObject("collection");
                offlineUi.permission();
                openLocalLibrary();
                requests.execute(() -> {
                    try {
                        MusicLibrary.saveCollection(getApplicationContext(), collection, tracks);
                        CollectionDownloadWorker.enqueue(getApplicationContext(), tracks);
                        main.post(() -> { if (!destroyed) publishSpotifyState(); });
                    } catch (Exception exception) {
                        main.post(() -> { if (!destroyed) Toast.makeText(this,
                            L10n.t(this, "Could not start the download. Please try again."), Toast.LENGTH_LONG).show(); });
                    }
                });
            } catch (Exception exception) {
                Toast.makeText(this, L10n.t(this, "Could not start the download. Please try again."),
                    Toast.LENGTH_LONG).show();
            }
            return;
        }
        if ("ready".equals(kind)) { publishSpotifyState(); return; }
        // A single track plays as a one-track radio queue, assigned after launchSpotifyTrack
        // because that call empties pendingQueue.
        if ("track".equals(kind)) {
            launchSpotifyTrack(message);
            pendingQueue = new JSONArray().put(message);
            pendingQueueIndex = 0;
            pendingQueueContext = "radio:" + message.optString("id");
            return;
        }
        if (!"control".equals(kind)) return;
        String action = message.optString("action");
        if ("output".equals(action)) { showAudioOutput(); return; }
        // Shuffle and repeat exist only on the service; without a bound service these actions fall
        // through and end in a publish with no change.
        if (playbackService != null && ("shuffle".equals(action) || "repeat".equals(action))) {
            if ("shuffle".equals(action)) playbackService.toggleShuffle();
            else playbackService.cycleRepeat();
            publishSpotifyState();
            return;
        }
        // Next and previous go to the service while it manages the queue; otherwise they move
        // through the local queue by one, and a target outside the queue is ignored. The queue and
        // context are saved before launchSpotifyTrack clears them and restored afterwards.
        boolean step = "next".equals(action) || "previous".equals(action);
        if (step && playbackService != null && playbackService.queueManaged) {
            requestBackgroundNotifications(true);
            if ("previous".equals(action)) playbackService.previousQueue();
            else playbackService.advanceQueue(false);
            publishSpotifyState();
            return;
        }
        if (step && pendingQueue.length() > 0) {
            int target = pendingQueueIndex + ("next".equals(action) ? 1 : -1);
            if (target >= 0 && target < pendingQueue.length()) {
                JSONArray queue = pendingQueue;
                String context = pendingQueueContext;
                launchSpotifyTrack(queue.optJSONObject(target));
                pendingQueue = queue;
                pendingQueueIndex = target;
                pendingQueueContext = context;
                if (player != null && playbackService != null
                        && selectedSpotifyTrack.equals(queue.optJSONObject(target).optString("id")))
                    playbackService.installQueue(queue, target, context);
                publishSpotifyState();
            }
            return;
        }
        // The position is in seconds; negative, NaN or missing values are ignored, as is seeking
        // before the duration is known, and the target is capped at the duration.
        if ("seek".equals(action)) {
            double position = message.optDouble("position", -1.0);
            if (player != null && Double.isFinite(position) && position >= 0.0 && player.getDuration() > 0)
                player.seekTo(Math.min((long) (position * 1000.0), player.getDuration()));
        } else if ("pause".equals(action) || "play".equals(action) || "toggle".equals(action)) {
            // An outstanding error counts as not playing, so after a failure a toggle means play
            // and goes down a retry path below.
            boolean playing = spotifyError.isEmpty() && (player == null ? desiredPlaying
                : player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED);
            desiredPlaying = "play".equals(action) || "toggle".equals(action) && !playing;
            if (desiredPlaying) requestBackgroundNotifications(true);
            // Pausing during resolution closes the resolve race, so no player is built for a track
            // the user paused.
            if (!desiredPlaying && selectionRace != null) {
                selectionRace.close();
                selectionRace = null;
                spotifyLoading = false;
            }
            // With no player and no load in progress, play restarts the current track; clearing
            // selectedSpotifyTrack first stops launchSpotifyTrack from taking its same-track
            // resume shortcut.
            if (desiredPlaying && player == null && !spotifyLoading && !spotifyTrack.optString("id").isEmpty()) {
                JSONObject track = spotifyTrack;
                selectedSpotifyTrack = "";
                launchSpotifyTrack(track);
                publishSpotifyState();
                return;
            }
            if (desiredPlaying && !spotifyError.isEmpty() && playbackService != null && playbackService.queueManaged) {
                playbackService.retryCurrent();
                publishSpotifyState();
                return;
            }
            if (desiredPlaying && !spotifyError.isEmpty()) {
                JSONObject track = spotifyTrack;
                selectedSpotifyTrack = "";
                launchSpotifyTrack(track);
                return;
            }
            if (player != null) {
                // A player that has ended is rewound to 0 first, because setting play-when-ready
                // alone does not restart an ended item.
                if (desiredPlaying && player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                player.setPlayWhenReady(desiredPlaying);
            }
        }
        publishSpotifyState();
    }

    long lastVideoTap;
    /**
     * Completion callback for request: a non-null error means failure, and data may then carry an
     * error_kind for telemetry; on success error is null.
     */
    interface Reply { void done(JSONObject data, String error); }
    /**
     * Accepts only 11-character ids and ignores a tap on the video already shown in the player
     * box; the keyboard is hidden before playback opens.
     */
    void launchWebVideo(String id, String title) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) return;
        long now = SystemClock.elapsedRealtime();
        if (id.equals(activeVideo) && playerBox.getVisibility() == View.VISIBLE) return;
        lastVideoTap = now;
        android.view.inputmethod.InputMethodManager input = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(browser.getWindowToken(), 0);
        try { openVideo(new JSONObject().put("id", id).put("title", title)); }
        catch (JSONException ignored) {}
    }
    void pasteLink() {
        EditText input = new EditText(this); input.setSingleLine(true); input.setHint(L10n.t(this, "Paste a YouTube video link"));
        new AlertDialog.Builder(this).setTitle(L10n.t(this, "Open video")).setView(input)
            .setNegativeButton(L10n.t(this, "Cancel"), null)
            .setPositiveButton(L10n.t(this, "Play"), (dialog, which) -> {
                String id = videoId(input.getText().toString().trim());
                if (id == null) { Toast.makeText(this, L10n.t(this, "Enter a valid YouTube video link"), Toast.LENGTH_SHORT).show(); return; }
                launchWebVideo(id, L10n.t(this, "YouTube video"));
            }).show();
    }
    /**
     * Runs the lookup on the request pool. "prepared_audio" treats query as a track JSON for the
     * prefetch resolver, "proxy_audio" asks the extractor for audio with its proxy flag set, and
     * any other kind passes through. The answered flag makes sure exactly one reply reaches the
     * main thread: the worker's result or the 120 s timeout, which also interrupts the worker. No
     * reply is delivered after destroy.
     */
    void request(String kind, String query, Reply reply) {
        AtomicBoolean answered = new AtomicBoolean();
        Future<?> future = requests.submit(() -> {
            JSONObject data = null; String error = null;
            try {
                if ("prepared_audio".equals(kind)) data = PageAudioPrefetch.get(this)
                    .resolvePlayback(new JSONObject(query), false);
                else data = LocalExtractor.extract(this,
                    "proxy_audio".equals(kind) ? "audio" : kind, query, "proxy_audio".equals(kind));
                if (data.has("error")) error = data.optString("error");
            }
            catch (Exception exception) {
                // AudioLookupException messages reach the user as they are; any other exception
                // becomes the generic retry text, and its telemetry code is kept in error_kind.
                error = exception instanceof AudioLookupException ? exception.getMessage()
                        : L10n.t(this, "Could not play this song. Tap play to retry.");
                try { data = new JSONObject().put("error", error)
                        .put("error_kind", Telemetry.code(exception)); } catch (Exception ignored) {}
            }
            JSONObject safeData = data; String safeError = error;
            main.post(() -> { if (!destroyed && answered.compareAndSet(false, true)) reply.done(safeData, safeError); });
        });
        main.postDelayed(() -> {
            if (!destroyed && answered.compareAndSet(false, true)) {
                future.cancel(true); reply.done(null, L10n.t(this, "YouTube took too long to respond on this connection. Please retry."));
            }
        }, 120_000);
    }
    void openVideo(JSONObject item) { openVideo(item, 0, 0); }
    /**
     * Stale generations are ignored. The first failure of an online stream retries once
     * automatically at attempt 1, which requests proxy audio, from the current position and
     * carries the same telemetry attempt forward. A second failure, or any offline failure, ends
     * the attempt, releases the player and leaves a tap-to-retry message that starts over at
     * attempt 0 from where playback stopped.
     */
    void playbackFailed(JSONObject item, int attempt, int generation, String reason) {
        if (generation != playGeneration) return;
        Telemetry.Attempt finished = playbackService != null && playbackService.attempt != null
            ? playbackService.attempt : pendingAttempt;
        boolean autoRetry = attempt == 0 && !destroyed && !offlinePlayback;
        if (finished != null) finished.error(reason, !autoRetry);
        long position = autoRetry && player != null ? Math.max(0, player.getCurrentPosition()) : 0;
        if (autoRetry) {
            pendingAttempt = finished;
            if (playbackService != null) playbackService.attempt = null;
            openVideo(item, 1, position); return;
        }
        if (finished != null) finished.finish("error"); pendingAttempt = null;
        // The position is read before releasePlayer runs so the manual retry resumes from where
        // the failure happened.
        long retryPosition = player != null ? Math.max(0, player.getCurrentPosition()) : position;
        releasePlayer(); spotifyLoading = false;
        spotifyError = L10n.t(this, "Could not play this song. Tap play to retry.");
        Toast.makeText(this, spotifyError, Toast.LENGTH_LONG).show(); publishSpotifyState();
        loadingSpinner.setVisibility(View.GONE);
        playbackMessage.setText(L10n.t(this, "Couldn’t play this audio. Tap to retry."));
        playbackMessage.setVisibility(View.VISIBLE);
        playbackMessage.setOnClickListener(view -> {
            if (offlinePlayback) { playOffline(item); return; }
            pendingAttempt = new Telemetry.Attempt(this, spotifyTrack, "retry");
            openVideo(item, 0, retryPosition);
        });
    }
    void openVideo(JSONObject item, int attempt, long startupPosition) {
        openVideo(item, attempt, startupPosition, null);
    }
    /**
     * The catalog's history index and scroll are captured only while the player box is hidden, so
     * a second play keeps the first values. A new generation makes replies from earlier requests
     * return early, and prepared data skips the network request and replies synchronously.
     */
    void openVideo(JSONObject item, int attempt, long startupPosition, JSONObject prepared) {
        if (destroyed) return;
        if (browser != null && playerBox.getVisibility() != View.VISIBLE) {
            WebBackForwardList history = browser.copyBackForwardList();
            browseIndex = history.getCurrentIndex(); browseScroll = browser.getScrollY();
        }
        hideOfflineHome();
        offlinePlayback = false;
        activeVideo = item.optString("id"); int generation = ++playGeneration; releasePlayer();
        if (browser != null) { browser.setVisibility(View.VISIBLE); if (foreground) browser.onResume(); }
        header.setVisibility(View.VISIBLE); status.setVisibility(View.GONE);
        playerBox.setVisibility(View.VISIBLE); applyOrientation(); loadingSpinner.setVisibility(View.VISIBLE);
        playbackMessage.setVisibility(View.GONE); playbackMessage.setText(L10n.t(this, attempt == 0 ? "Resolving audio on your device…" : "Retrying from your device…"));
        playbackMessage.setOnClickListener(null); playerTitle.setText(item.optString("title"));
        String mode = attempt > 0 ? "proxy_audio" : "audio";
        Reply reply = (data, error) -> {
            if (generation != playGeneration) return;
            spotifyLoading = false; loadingSpinner.setVisibility(View.GONE);
            // Telemetry receives the error_kind when the reply carries one and the message text
            // otherwise.
            if (error != null) { playbackFailed(item, attempt, generation,
                data != null ? data.optString("error_kind", error) : error); return; }
            playerTitle.setText(data.optString("title"));
            startPlayback(item, data, attempt, generation, true, startupPosition);
            try { JSONObject row = new JSONObject(item.toString()); row.put("title", data.optString("title"))
                    .put("channel", data.optString("channel")).put("duration", data.optInt("duration"));
                saveHistory(row); } catch (JSONException ignored) {}
        };
        if (prepared != null) { reply.done(prepared, null); return; }
        request(mode, item.optString("id"), reply);
    }

    /**
     * Builds a media source for each stream and hands them to a player created by the service.
     * Offline files must resolve inside the OfflineStore root, compared with a trailing "/" so a
     * sibling folder that shares the prefix does not pass. Any failure, including an unbound
     * service, ends in routeFailed with PLAYER_SETUP_FAILED.
     */
    void startPlayback(JSONObject item, JSONObject data, int attempt, int generation,
                       boolean directMedia, long startupPosition) {
        long startupBegan = SystemClock.elapsedRealtime();
        if (UpdateManager.guard(this)) return;
        if (generation != playGeneration) return; releasePlayer();
        offlinePlayback = data.optBoolean("offline"); usingDirect = directMedia;
        String route = L10n.t(this, offlinePlayback ? "Saved on this device"
            : "Direct • on-device yt-dlp");
        playbackMessage.setVisibility(View.GONE); playbackMessage.setText(L10n.t(this, "Connecting directly to YouTube…")); status.setText(route);
        status.setOnClickListener(null);
        try {
            if (!offlinePlayback) {
                JSONArray streams = data.getJSONArray("direct_streams");
                // The cached prefix check uses the smaller of the first stream's size and the
                // cache's playback prefix size; an unknown size counts as Long.MAX_VALUE so the
                // prefix size wins.
                long first = streams.getJSONObject(0).optLong("bytes", Long.MAX_VALUE);
                data.put("startup_prefix_ready", StreamAudioCache.cachedIfReady(
                    StreamAudioCache.key(data), Math.min(first, StreamAudioCache.playbackPrefixBytes(data))));
            }
            JSONArray streams = data.getJSONArray("direct_streams");
            MediaSource[] sources = new MediaSource[streams.length()];
            for (int i = 0; i < sources.length; i++) {
                if (offlinePlayback) {
                    String path = streams.getJSONObject(i).getString("path");
                    java.io.File file = new java.io.File(path);
                        if (!file.getCanonicalPath().startsWith(OfflineStore.root(this).getCanonicalPath() + "/")
                                || !file.isFile()) throw new java.io.IOException(
                                    L10n.t(this, "Saved file missing"));
                        DefaultDataSource.Factory local = new DefaultDataSource.Factory(this);
                        sources[i] = new ProgressiveMediaSource.Factory(local).createMediaSource(
                            new MediaItem.Builder().setUri(Uri.fromFile(file)).setMediaId(item.optString("id"))
                                .setMediaMetadata(new MediaMetadata.Builder().setTitle(data.optString("title"))
                                    .setArtist(L10n.t(this, "Saved offline")).build()).build());
                    } else {
                        Map<String, String> headers = new HashMap<>();
                        JSONObject stream = streams.getJSONObject(i);
                        String url = stream.getString("url");
                        JSONObject requestHeaders = stream.optJSONObject("headers");
                        if (requestHeaders != null)
                            for (java.util.Iterator<String> key = requestHeaders.keys(); key.hasNext(); ) {
                                String name = key.next(); headers.put(name, requestHeaders.getString(name));
                            }
                        DefaultHttpDataSource.Factory remote = new DefaultHttpDataSource.Factory()
                            .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
                            .setUserAgent("CravePlay/1.13")
                            .setDefaultRequestProperties(headers);
                        androidx.media3.datasource.DataSource.Factory source = playbackService == null
                            ? StreamAudioCache.factory(this, data, "playback",
                                pendingAttempt == null ? "" : pendingAttempt.id)
                            : playbackService.playbackDataSource(data, pendingAttempt == null ? "" : pendingAttempt.id);
                        // A minimum retry count of 0 lets load errors surface at once as player
                        // errors, which routeFailed turns into the single proxy retry; the custom
                        // cache key lets cached bytes be reused across different stream URLs.
                        sources[i] = new ProgressiveMediaSource.Factory(source)
                            .setContinueLoadingCheckIntervalBytes(16 * 1024)
                            .setLoadErrorHandlingPolicy(new androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(0))
                        .createMediaSource(new MediaItem.Builder()
                            .setCustomCacheKey(StreamAudioCache.key(data)).setUri(url).setMediaId(item.optString("id"))
                            .setMediaMetadata(new MediaMetadata.Builder().setTitle(data.optString("title"))
                                .setArtist(data.optString("channel", "YouTube")).build()).build());
                }
            }
            PlaybackService service = playbackService;
            if (service == null) throw new IllegalStateException("Playback service not connected");
            ExoPlayer next = service.createPlayer(item.optString("id"), data.optString("title"));
            // The pending telemetry attempt passes to the service along with the stream data,
            // offline flag, track and cache key; the cache entry is touched so it counts as
            // recently used.
            playbackService.attempt = pendingAttempt; this.pendingAttempt = null; playbackService.currentData = data;
                if (playbackService.attempt != null) playbackService.attempt.route(offlinePlayback ? "offline" : data.optString("route", "device"));
                playbackService.offline = offlinePlayback;
                playbackService.spotifyTrack = spotifyTrack;
                playbackService.streamingCacheKey = offlinePlayback ? "" : StreamAudioCache.key(data);
                StreamAudioCache.touch(this, playbackService.streamingCacheKey);
                if (offlinePlayback) PlaybackService.activeOfflineKey = item.optString("id") +
                    (item.optBoolean("audio") ? "_audio" : "_video");
            player = next;
            next.addListener(pipListener); playerView.setPlayer(player);
            bufferingSince = SystemClock.elapsedRealtime(); next.addAnalyticsListener(startupAnalytics = new AnalyticsListener() {
                @Override public void onAudioDecoderInitialized(EventTime eventTime, String decoder,
                    long initializedMs, long initializationMs) {
                    try { data.put("startup_decoder_ms", SystemClock.elapsedRealtime() - startupBegan)
                        .put("startup_decoder_init_ms", initializationMs); } catch (Exception ignored) {}
                }
                @Override public void onAudioPositionAdvancing(EventTime eventTime, long playoutStart) {
                    try { data.put("startup_output_ms", SystemClock.elapsedRealtime() - startupBegan); }
                    catch (Exception ignored) {}
                }
            });
            next.addListener(playbackListener = new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) {
                    if (generation != playGeneration || player != next) return;
                    routeFailed(item, data, attempt, generation, directMedia, Telemetry.playbackCode(error));
                }
                @Override public void onPlaybackStateChanged(int state) {
                    if (generation != playGeneration || player != next) return;
                    if (state == Player.STATE_READY) {
                        bufferingSince = 0; status.setText(L10n.t(MainActivity.this, "Playing audio") + " • " + route);
                        playbackMessage.setText(route); playbackMessage.setVisibility(View.GONE);
                        loadingSpinner.setVisibility(View.GONE);
                    } else if (state == Player.STATE_BUFFERING) {
                        bufferingSince = SystemClock.elapsedRealtime(); playbackMessage.setVisibility(View.GONE);
                        playbackMessage.setText(L10n.t(MainActivity.this, "Loading audio…") + " • " + route);
                    }
                }
            });
            // An empty local queue becomes a one-track radio queue for the current track. Once a
            // queue is installed in the service, this activity's state listener is removed, so its
            // error handling and READY or BUFFERING updates no longer run for this player.
            if (pendingQueue.length() == 0 && !spotifyTrack.optString("id").isEmpty()) {
                pendingQueue = new JSONArray().put(spotifyTrack); pendingQueueIndex = 0;
                pendingQueueContext = "radio:" + spotifyTrack.optString("id");
            }
            if (pendingQueue.length() > 0) {
                playbackService.installQueue(pendingQueue, pendingQueueIndex, pendingQueueContext);
                next.removeListener(playbackListener); playbackListener = null;
            }
            next.setMediaSource(sources.length == 1 ? sources[0] : new MergingMediaSource(sources));
            // Seeking before prepare starts playback at the retry position, and applying
            // desiredPlaying honours a pause issued while audio was resolving.
            next.seekTo(startupPosition); next.prepare(); next.setPlayWhenReady(desiredPlaying);
            data.put("startup_player_setup_ms", SystemClock.elapsedRealtime() - startupBegan);
            publishSpotifyState();
            // Checks every second for as long as this player is current. Only while the service is
            // not managing a queue does buffering with play requested for more than 30 s count as
            // a failure with BUFFERING_TIMEOUT.
            playbackWatchdog = new Runnable() { @Override public void run() {
                if (generation != playGeneration || player != next) return;
                if ((playbackService == null || !playbackService.queueManaged)
                        && next.getPlayWhenReady() && bufferingSince > 0
                        && SystemClock.elapsedRealtime() - bufferingSince > 30_000) {
                    routeFailed(item, data, attempt, generation, directMedia,
                        "BUFFERING_TIMEOUT");
                    return;
                }
                main.postDelayed(this, 1_000);
            } };
            main.postDelayed(playbackWatchdog, 1_000);
        } catch (Exception exception) {
            routeFailed(item, data, attempt, generation, directMedia,
                "PLAYER_SETUP_FAILED");
        }
    }

    /**
     * Passes a route failure on to playbackFailed after dropping stale generations.
     */
    void routeFailed(JSONObject item, JSONObject data, int attempt, int generation,
                     boolean directMedia, String errorCode) {
        if (generation != playGeneration) return;
        playbackFailed(item, attempt, generation, errorCode);
    }

    /**
     * player is the instance this activity currently drives; the service owns it, and detachPlayer
     * only drops this reference and the listeners.
     */
    ExoPlayer player;
    Player.Listener playbackListener;
    AnalyticsListener startupAnalytics;
    Runnable playbackWatchdog;
    LinearLayout browseErrorView;
    String failedBrowseUrl = "", activeVideo = "";
    /**
     * Elapsed-realtime mark of the current buffering spell for the watchdog; 0 means the player
     * last reported READY.
     */
    long bufferingSince;
    boolean usingDirect;
    boolean restoreLibraryAfterRenderer;
    String lastBrowseUrl = HOME;
    BrowserCompatibility browserCompatibility;
    String browserScript;
    boolean browseLibraryCover;
    /**
     * Any player event updates the picture-in-picture parameters and, in the foreground, runs the
     * ticker at once so play and pause changes appear without waiting for the next interval.
     */
    final Player.Listener pipListener = new Player.Listener() {
        @Override public void onEvents(Player events, Player.Events changed) {
            updatePipParams();
            if (!foreground) return;
            main.removeCallbacks(stateTicker);
            main.post(stateTicker);
        }
    };

    JSONArray history = new JSONArray();
    int playGeneration;

    /**
     * Puts the item first, removes older entries with the same id and keeps at most 30: a history
     * of [B, A, C] saving A becomes [A, B, C].
     */
    void saveHistory(JSONObject item) {
        JSONArray updated = new JSONArray(); updated.put(item);
        for (int i = 0; i < history.length() && updated.length() < 30; i++) {
            JSONObject old = history.optJSONObject(i);
            if (old != null && !old.optString("id").equals(item.optString("id"))) updated.put(old);
        }
        history = updated;
        getPreferences(MODE_PRIVATE).edit().putString("history", history.toString()).apply();
    }

    /**
     * Removes the watchdog, this activity's listeners and the video surface without releasing the
     * player itself.
     */
    void detachPlayer() {
        if (playbackWatchdog != null) { main.removeCallbacks(playbackWatchdog); playbackWatchdog = null; }
        if (player != null) { player.removeListener(pipListener); if (playbackListener != null) player.removeListener(playbackListener);
            if (startupAnalytics != null) player.removeAnalyticsListener(startupAnalytics); }
        playbackListener = null; startupAnalytics = null; playerView.setPlayer(null); player = null; updatePipParams();
    }

    /**
     * Detaches when anything is still attached, then asks the service to drop its current playback
     * so the next player starts clean.
     */
    void releasePlayer() {
        if (player != null || playbackListener != null || playbackWatchdog != null
                || playerView.getPlayer() != null) detachPlayer();
        if (playbackService != null && playbackService.hasPlayback()) playbackService.clearPlayback();
    }

    /**
     * Cancels codec preparation, any resolve race and the pending telemetry attempt, and clears
     * the track and error. When no player is showing, bumping playGeneration is enough to
     * invalidate in-flight replies; otherwise the player is torn down and the catalog shown again
     * with the orientation unlocked.
     */
    void stopForNavigation() {
        SelectedAudioCodec.cancel(); if (selectionRace != null) { selectionRace.close(); selectionRace = null; }
        PageAudioPrefetch.get(this).audioStarted();
        if (pendingAttempt != null) { pendingAttempt.finish("cancelled"); pendingAttempt = null; }
        spotifyLoading = false; spotifyError = ""; spotifyTrack = new JSONObject();
        if (playerBox.getVisibility() != View.VISIBLE && player == null && activeVideo.isEmpty()) {
            ++playGeneration; selectedSpotifyTrack = ""; return;
        }
        offlinePlayback = false; selectedSpotifyTrack = ""; ++playGeneration; releasePlayer();
        activeVideo = "";
        playerBox.setVisibility(View.GONE); loadingSpinner.setVisibility(View.GONE);
        playbackMessage.setVisibility(View.GONE); playbackMessage.setOnClickListener(null);
        status.setVisibility(View.GONE); header.setVisibility(View.VISIBLE);
        if (browser != null) { browser.setVisibility(View.VISIBLE); if (foreground) browser.onResume(); }
        applyOrientation(); setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Stops playback and page loading before an update takes over the screen.
     */
    void stopForUpdate() {
        if (announcements != null) announcements.pause();
        stopForNavigation();
        PageAudioPrefetch.get(this).setForeground(false);
        if (browser != null) { browser.stopLoading(); browser.onPause(); }
    }
    void closePlayer() { stopForNavigation(); if (!networkAvailable()) showOfflineHome(); }
    /**
     * Requests the orientation opposite to the current one.
     */
    void toggleFullscreen() {
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    /**
     * Lays the native player over a rectangle reported in page CSS pixels, scaled by browser width
     * over viewport width: a 412-pixel viewport on a 1080-pixel browser gives 2.621, so a 412 ×
     * 232 rectangle becomes 1080 × 608. The result is clamped to the browser width and stage
     * height with a minimum of 1, and nothing happens in landscape, in picture-in-picture or
     * during offline playback.
     */
    void positionPlayer(JSONObject rect) {
        if (isInPictureInPictureMode() || pipTransitioning || offlinePlayback
                || playerBox.getVisibility() != View.VISIBLE
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return;
        float cssWidth = (float) rect.optDouble("viewport", 0);
        if (cssWidth <= 0) return;
        float scale = browser.getWidth() / cssWidth;
        int width = Math.min(browser.getWidth(), Math.max(1, (int) (rect.optDouble("w") * scale)));
        int height = Math.min(webStage.getHeight(), Math.max(1, (int) (rect.optDouble("h") * scale)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = (int) (rect.optDouble("x") * scale); params.topMargin = (int) (rect.optDouble("y") * scale);
        playerBox.setLayoutParams(params);
    }
    /**
     * Resets the layout: the player box is hidden and the header shown whatever the caller set
     * before, and the catalog fills the stage unless the offline home or the library is in front.
     */
    void applyOrientation() {
        playerBox.setVisibility(View.GONE); header.setVisibility(View.VISIBLE);
        if (browser == null) return;
        browser.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        browser.setVisibility(offlineHomeVisible || libraryVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs the bound service because startPlayback takes its player from it. Passing attempt 1
     * with offlinePlayback set means a failure never auto-retries; the toast tells the user to try
     * again instead. A failure while building the data reports the saved file as unavailable.
     */
    void playOffline(JSONObject download) {
        if (UpdateManager.guard(this)) return;
        if (playbackService != null && playbackService.queueManaged) playbackService.carryManualQueue();
        pendingQueue = new JSONArray();
        if (pendingAttempt == null)
            pendingAttempt = new Telemetry.Attempt(this,
                download.optJSONObject("spotify") == null ? download : download.optJSONObject("spotify"), "offline");
        requestBackgroundNotifications(true);
        if (playbackService == null) {
            Toast.makeText(this, L10n.t(this, "Player is starting. Try again."), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            spotifyLoading = false; spotifyError = ""; desiredPlaying = true;
            spotifyTrack = DownloadedQueue.track(download);
            spotifyTrack.remove("recentDestination");
            selectedSpotifyTrack = spotifyTrack.optString("id");
            if (networkAvailable()) hideOfflineHome();
            JSONObject data = new JSONObject(download.toString()).put("offline", true)
                .put("direct_streams", download.getJSONArray("streams"));
            activeVideo = download.getString("id");
            int generation = ++playGeneration;
            offlinePlayback = true;
            playerBox.setVisibility(View.VISIBLE); header.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.GONE); applyOrientation();
            startPlayback(download, data, 1, generation, false, 0);
        } catch (Exception exception) {
            Toast.makeText(this, L10n.t(this, "Saved file unavailable. Download it again."), Toast.LENGTH_LONG).show();
        }
    }

    PlaybackResolveRace selectionRace;
    Telemetry.Attempt pendingAttempt;
    /**
     * Wraps the three fields into a track JSON for the main launch method.
     */
    void launchSpotifyTrack(String id, String title, String artist) {
        try { launchSpotifyTrack(new JSONObject().put("id", id).put("title", title).put("artist", artist)); }
        catch (Exception ignored) {}
    }
    /**
     * Rejects ids that are not 22 alphanumerics, blank titles, and titles or artists longer than
     * 200 characters. Selecting the track already loading or playing without an error only resumes
     * it. A downloaded copy plays offline; anything else stops the current audio, records a new
     * telemetry attempt and starts resolution. pendingQueue is always emptied, so callers set
     * their queue after this returns.
     */
    void launchSpotifyTrack(JSONObject track) {
        long selectionBegan = SystemClock.elapsedRealtime();
        if (UpdateManager.guard(this)) return;
        if (playbackService != null) playbackService.carryManualQueue();
        pendingQueue = new JSONArray(); String id = track.optString("id"), title = track.optString("title");
        String artist = track.optString("artist");
        if (!id.matches("[A-Za-z0-9]{22}") || title.trim().isEmpty() || title.length() > 200 || artist.length() > 200) return;
        requestBackgroundNotifications(true);
        if (id.equals(selectedSpotifyTrack) && spotifyError.isEmpty()
                && (player != null || spotifyLoading)) {
            desiredPlaying = true;
            if (player != null) player.play();
            publishSpotifyState(); return;
        }
        JSONObject offline = MusicLibrary.playableDownload(this, id);
        if (offline != null) {
            try { offline.put("spotify", new JSONObject(track.toString())); } catch (Exception ignored) {}
            stopForNavigation();
            playOffline(offline);
            publishSpotifyState();
            return;
        }
        stopForNavigation(); SelectedAudioCodec.prepare(this);
        pendingAttempt = new Telemetry.Attempt(this, track, "selection");
        selectedSpotifyTrack = id; spotifyTrack = track; spotifyError = ""; spotifyLoading = true; desiredPlaying = true;
        int generation = ++playGeneration; hideOfflineHome(); applyOrientation(); publishSpotifyState();
        PageAudioPrefetch.get(this).prioritize(track);
        int[] unavailableFailures = { 0 };
        String selectionAttempt = pendingAttempt == null ? "" : pendingAttempt.id;
        PlaybackResolveRace.Result selectionResult = new PlaybackResolveRace.Result() {
            // On success the resolver's metadata replaces the track while its recentDestination is
            // kept, and openVideo receives the data as already prepared so it skips a second
            // lookup.
            @Override public void ready(JSONObject data) {
                if (destroyed || generation != playGeneration) return;
                selectionRace = null;
                try { data.put("startup_selection_overhead_ms",
                    SystemClock.elapsedRealtime() - selectionBegan
                    - data.optLong("startup_race_ms")); } catch (Exception ignored) {}
                PageAudioPrefetch.get(MainActivity.this).recovered(id, data);
                Telemetry.raceWinner(MainActivity.this, selectionAttempt, data, "selection");
                JSONObject metadata = data.optJSONObject("spotify_metadata");
                if (metadata != null) {
                    JSONObject recent = spotifyTrack.optJSONObject("recentDestination");
                    try { JSONObject copy = new JSONObject(metadata.toString()); copy.remove("recentDestination");
                        if (recent != null) copy.put("recentDestination", recent); spotifyTrack = copy; }
                    catch (Exception ignored) {}
                }
                openVideo(data, 0, 0, data);
            }
            // Non-terminal failures reset the count. Terminal ones are counted only while online,
            // and the second one hands the track to the service to skip, so a single transient
            // terminal result does not skip.
            @Override public void failed(Exception exception) {
                if (destroyed || generation != playGeneration) return;
                if (pendingAttempt != null) pendingAttempt.error(Telemetry.code(exception), false);
                String reason = QueueAvailabilityPolicy.terminalCode(exception);
                if (reason.isEmpty()) { unavailableFailures[0] = 0; return; }
                if (!networkAvailable()) return;
                if (++unavailableFailures[0] < QueueAvailabilityPolicy.CONFIRMATIONS) return;
                handoffUnavailableSelection(id, reason);
            }
        };
        JSONObject prepared = PageAudioPrefetch.get(this).preparedSelection(id);
        // A selection the prefetcher already resolved is posted as ready with zeroed race metrics,
        // skipping the race.
        if (prepared != null) {
            try { prepared.put("startup_race", "prepared").put("startup_candidate", 0)
                    .put("startup_width", 0).put("startup_race_ms", 0); } catch (Exception ignored) {}
            main.post(() -> selectionResult.ready(prepared));
            return;
        }
        selectionRace = PlaybackResolveRace.selected(this, main,
            () -> PlaybackStartPolicy.timeout(this),
            gate -> PageAudioPrefetch.get(this).resolvePlayback(track, false,
                gate.forAttempt(selectionAttempt)),
            gate -> PageAudioPrefetch.get(this).resolveFreshPlayback(track,
                gate.forAttempt(selectionAttempt)), selectionResult, false);
    }

    /**
     * Runs only while the same track is still loading and is the current entry of the local queue.
     * A placeholder player from the service takes over, the queue is installed, and the service
     * skips the track with the given reason.
     */
    void handoffUnavailableSelection(String unavailableId, String unavailableReason) {
        if (destroyed || playbackService == null || !spotifyLoading
            || !unavailableId.equals(selectedSpotifyTrack) || pendingQueue.length() == 0) return;
        JSONObject unavailableTrack = pendingQueue.optJSONObject(pendingQueueIndex);
        if (unavailableTrack == null || !unavailableId.equals(unavailableTrack.optString("id"))) return;
        if (selectionRace != null) { selectionRace.close(); selectionRace = null; }
        playGeneration++; if (pendingAttempt != null) { pendingAttempt.finish("skip"); pendingAttempt = null; }
        releasePlayer(); ExoPlayer next = playbackService.createPlayer(
            unavailableId, unavailableTrack.optString("title"));
        playbackService.spotifyTrack = unavailableTrack; player = next; player.addListener(pipListener);
        playerView.setPlayer(player); spotifyLoading = false; spotifyError = ""; desiredPlaying = true;
        playbackMessage.setVisibility(View.GONE); loadingSpinner.setVisibility(View.GONE);
        playbackService.installQueue(pendingQueue, pendingQueueIndex, pendingQueueContext);
        playbackService.skipCurrent(unavailableReason, true);
        publishSpotifyState();
    }

    /**
     * Maps each library track id to a completed fraction: complete is 1.0, partial progress is
     * capped at 0.99 so it never looks finished, and an unknown total gives -1; 3,000,000 of
     * 4,000,000 bytes gives 0.75.
     */
    JSONObject spotifyDownloadProgress() {
        JSONObject progress = new JSONObject();
        try {
            JSONObject tracks = MusicLibrary.snapshot(this).getJSONObject("tracks");
            for (java.util.Iterator<String> i = tracks.keys(); i.hasNext();) {
                String id = i.next(); JSONObject track = tracks.getJSONObject(id);
                long total = track.optLong("totalBytes");
                progress.put(id, "complete".equals(track.optString("status")) ? 1.0
                    : total > 0 ? Math.min(.99, Math.max(0, track.optLong("bytes") / (double) total)) : -1);
            }
        } catch (Exception ignored) {}
        return progress;
    }
    /**
     * Maps each library track id to its download status string; an empty object when the library
     * has no tracks.
     */
    JSONObject spotifyDownloads() {
        JSONObject downloads = new JSONObject();
        try {
            JSONObject tracks = MusicLibrary.snapshot(this).optJSONObject("tracks");
            if (tracks == null) return downloads;
            java.util.Iterator<String> keys = tracks.keys();
            while (keys.hasNext()) {
                String id = keys.next(); downloads.put(id, tracks.getJSONObject(id).optString("status"));
            }
        } catch (Exception ignored) {}
        return downloads;
    }
    void downloadSpotifyTrack(JSONObject track) {
        try {
            offlineUi.permission();
            MusicLibrary.enqueue(this, track);
            Toast.makeText(this, L10n.t(this, "Audio added to My Library"), Toast.LENGTH_SHORT).show();
            publishSpotifyState();
        } catch (Exception exception) {
            Toast.makeText(this, L10n.t(this, "Could not queue audio download"), Toast.LENGTH_LONG).show();
        }
    }
    File artworkFile(String id) { return new File(getCacheDir(), "spotify-art/" + id + ".jpg"); }
    /**
     * Ids whose artwork was already requested in this process, so a missing or failed image is not
     * fetched again on every tick; onTrimMemory clears it.
     */
    final Set<String> artworkRequested = new HashSet<>();
    /**
     * Skips invalid ids, cached files and offline periods; after the background fetch,
     * republishing lets the new image reach the pages.
     */
    void cacheArtwork(String id) {
        if (!id.matches("[A-Za-z0-9]{22}") || artworkFile(id).isFile() || !networkAvailable()
            || !artworkRequested.add(id)) return;
        requests.execute(() -> {
            try { LocalExtractor.extract(this, "artwork", id); }
            catch (Exception ignored) {}
            main.post(this::publishSpotifyState);
        });
    }

    /**
     * Without web message listener support the library page cannot talk back, so the native
     * offline UI is shown instead.
     */
    void openLocalLibrary() {
        cancelBrowseTransition();
        hideBrowseError();
        resetNowPlaying();
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            offlineUi.show();
            return;
        }
        openLocalLibraryView();
    }

    boolean pendingNowPlaying;
    /**
     * The now-playing view is created once and laid over the stage; the tab bar and mini tray hide
     * while it is expanded.
     */
    void showNowPlaying() {
        restorePlayback();
        if (nativeNowPlaying == null) {
            nativeNowPlaying = new NowPlayingView(this);
            webStage.addView(nativeNowPlaying, new FrameLayout.LayoutParams(-1, -1));
        }
        nowPlayingExpanded = true; pendingNowPlaying = false;
        if (playbackService != null) playbackService.musicVideos().setVisible(true);
        if (persistentNav != null) persistentNav.setVisibility(View.GONE);
        if (miniTray != null) miniTray.setVisibility(View.GONE); nativeNowPlaying.setVisibility(View.VISIBLE);
        nativeNowPlaying.bringToFront(); publishSpotifyState();
    }

    /**
     * The library WebView is created lazily from a bundled HTML asset with a base URL on the local
     * host, and only that origin may send messages. Library-only kinds are handled here and all
     * others fall through to handleSpotifyMessage; failures show a localised toast.
     */
    void openLocalLibraryView() {
        if (libraryBrowser == null) {
            publishedLibraryVersion = -1;
            libraryBrowser = new WebView(this); libraryBrowser.setHorizontalScrollBarEnabled(false); libraryBrowser.setBackgroundColor(BG);
            libraryBrowser.setWebChromeClient(new WebChromeClient()); libraryBrowser.getSettings().setJavaScriptEnabled(true);
            libraryBrowser.getSettings().setAllowFileAccess(false); libraryBrowser.getSettings().setAllowContentAccess(false);
            WebViewCompat.addWebMessageListener(libraryBrowser, "SpotPremiumBridge", java.util.Collections.singleton("https://spotpremium.local"),
                (view, message, source, mainFrame, ports) -> {
                    if (destroyed || view != libraryBrowser || !mainFrame) return;
                    try {
                        JSONObject payload = new JSONObject(message.getData());
                        String kind = payload.optString("kind");
                        if ("prefetchPage".equals(kind)) {
                            if (!libraryVisible) return;
                        } else if ("createSheet".equals(kind)) {
                            setCreateSheetOpen(payload.optBoolean("open"));
                            return;
                        } else if ("resumeImport".equals(kind)) {
                            SpotifyImportJobs.resume(this); publishSpotifyState(); return;
                        } else if ("cancelImport".equals(kind)) {
                            SpotifyImportJobs.cancel(this); publishSpotifyState(); return;
                        } else if ("spotifyConnect".equals(kind)) {
                            startActivity(new Intent(this, SpotifyWebImportActivity.class));
                            return;
                        } else if ("downloadCollection".equals(kind)) {
                            downloadLibraryCollection(payload.optString("key"));
                            return;
                        } else if ("spotifySource".equals(kind)) {
                            String playlistId = payload.optString("id");
                            // Only 22-character playlist ids open a catalog playlist; otherwise
                            // only the Liked Songs URL opens, and anything else is ignored.
                            if (!playlistId.matches("[A-Za-z0-9]{22}")) {
                                if ("https://open.spotify.com/collection/tracks".equals(payload.optString("url"))) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payload.getString("url"))));
                                    return;
                                }
                                return;
                            }
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://open.spotify.com/playlist/" + playlistId)));
                            return;
                        } else if ("playlistEdit".equals(kind)) {
                            String key = MusicLibrary.editPlaylist(this, payload);
                            publishSpotifyState();
                            if ("create".equals(payload.optString("action"))) libraryBrowser.evaluateJavascript(
                                "window.playlistCreated(" + JSONObject.quote(key) + ")", null);
                            return;
                        } else if ("playlistSuggestions".equals(kind)) {
                            loadPlaylistSuggestions(payload.optString("key")); return;
                        } else if ("home".equals(kind)) {
                            browseMusic(payload.optBoolean("search")); return;
                        } else if ("collapseNowPlaying".equals(kind)) {
                            collapseNowPlaying(); return;
                        } else if ("close".equals(kind)) {
                            closeLocalLibrary(); return;
                        } else if ("libraryPlay".equals(kind)) {
                            playLibraryTrack(payload); return;
                        } else if ("retry".equals(kind)) {
                            downloadSpotifyTrack(MusicLibrary.snapshot(this).getJSONObject("tracks").getJSONObject(payload.getString("id"))); return;
                        } else if ("remove".equals(kind)) {
                            MusicLibrary.remove(this, payload.getString("id")); publishSpotifyState(); return;
                        }
                        handleSpotifyMessage(payload);
                    } catch (Exception exception) {
                        Toast.makeText(this, L10n.error(this, exception.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                });
            libraryBrowser.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    if (destroyed || view != libraryBrowser) return;
                    publishedLibraryVersion = -1; publishSpotifyState();
                }
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return rendererGone(view, detail);
                }
                // Returning true for every request keeps the library page from navigating
                // anywhere.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
                // Serves local-host "/art/<22 chars>.jpg" requests from the artwork cache; a
                // missing file answers with an empty JPEG body so no request leaves the device.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl(); String path = uri.getPath();
                    if (!"spotpremium.local".equals(uri.getHost()) || path == null || !path.matches("/art/[A-Za-z0-9]{22}\\.jpg"))
                        return super.shouldInterceptRequest(view, request);
                    try { return new WebResourceResponse("image/jpeg", null,
                        new FileInputStream(artworkFile(uri.getLastPathSegment().substring(0, 22)))); }
                    catch (Exception exception) { return new WebResourceResponse("image/jpeg", null,
                        new java.io.ByteArrayInputStream(new byte[0])); }
                }
            });
            webStage.addView(libraryBrowser, new FrameLayout.LayoutParams(-1, -1));
            try (InputStream in = getAssets().open("music-library.html");
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                libraryBrowser.loadDataWithBaseURL("https://spotpremium.local/",
                    L10n.html(this, out.toString("UTF-8")), "text/html", "UTF-8", null);
            } catch (Exception exception) { throw new IllegalStateException(exception); }
        }
        // The catalog's prefetch list is cleared on entry because the library page supplies its
        // own.
        if (!libraryVisible) PageAudioPrefetch.get(this).setPage(new JSONArray());
        libraryVisible = true; if (browser != null) browser.setVisibility(View.GONE);
        libraryBrowser.setVisibility(View.VISIBLE);
        libraryBrowser.bringToFront(); publishSpotifyState();
        libraryBrowser.evaluateJavascript("window.resumeLibraryPrefetch&&window.resumeLibraryPrefetch()", null);
    }

    /**
     * Suggestions are recent tracks first, then recommendations seeded by the most recent track
     * when online, then every library track, with duplicates removed by id. Any failure still
     * sends whatever was gathered to the page.
     */
    void loadPlaylistSuggestions(String localKey) {
        requests.execute(() -> {
            JSONArray suggestions = new JSONArray();
            try {
                JSONObject snapshot = MusicLibrary.snapshot(this);
                JSONArray recent = snapshot.optJSONArray("recent");
                Set<String> seen = new HashSet<>();
                if (recent != null) for (int i = 0; i < recent.length(); i++) {
                    JSONObject track = recent.getJSONObject(i);
                    if (seen.add(track.getString("id"))) suggestions.put(track);
                }
                if (recent != null && recent.length() > 0 && networkAvailable()) try {
                    JSONArray recommended = LocalExtractor.extract(this, "recommend",
                        recent.getJSONObject(0).toString()).optJSONArray("tracks");
                    if (recommended != null) for (int i = 0; i < recommended.length(); i++) {
                        JSONObject track = recommended.getJSONObject(i);
                        if (seen.add(track.getString("id"))) suggestions.put(track);
                    }
                } catch (Exception ignored) {}
                JSONObject tracks = snapshot.getJSONObject("tracks");
                for (java.util.Iterator<String> keys = tracks.keys(); keys.hasNext();) {
                    JSONObject track = tracks.getJSONObject(keys.next());
                    if (seen.add(track.optString("id"))) suggestions.put(track);
                }
            } catch (Exception ignored) {}
            main.post(() -> { if (!destroyed && libraryBrowser != null)
                libraryBrowser.evaluateJavascript("window.playlistSuggestions(" + JSONObject.quote(localKey)
                    + "," + suggestions.toString() + ")", null); });
        });
    }

    /**
     * Collects the collection's valid tracks in order, once each, and queues them for download;
     * success and failure are reported on the main thread.
     */
    void downloadLibraryCollection(String localKey) {
        offlineUi.permission();
        requests.execute(() -> {
            try {
                JSONObject snapshot = MusicLibrary.snapshot(this);
                JSONArray ids = snapshot.getJSONObject("collections").getJSONObject(localKey).getJSONArray("trackIds");
                JSONArray tracks = new JSONArray(); Set<String> seen = new HashSet<>();
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i); JSONObject track = snapshot.getJSONObject("tracks").optJSONObject(id);
                    if (track != null && MusicLibrary.valid(track) && seen.add(id)) tracks.put(track);
                }
                CollectionDownloadWorker.enqueue(this, tracks);
                main.post(() -> { if (!destroyed) {
                    Toast.makeText(this, "Playlist added to the download queue",
                        Toast.LENGTH_SHORT).show(); publishSpotifyState(); }});
            } catch (Exception exception) {
                main.post(() -> { if (!destroyed) Toast.makeText(this,
                    "Could not queue the playlist. Please try again.", Toast.LENGTH_LONG).show(); });
            }
        });
    }

    /**
     * Replaces any open track menu so only one is ever shown.
     */
    void showTrackMenu(JSONObject track, String group) {
        if (!MusicLibrary.valid(track)) return;
        if (trackMenuSheet != null) trackMenuSheet.dismiss();
        trackMenuSheet = new TrackMenuSheet(this, track, group);
    }

    void showQueue() {
        if (trackMenuSheet != null) trackMenuSheet.dismiss();
        if (queueSheet != null) queueSheet.dismiss();
        queueSheet = new QueueSheet(this);
    }

    void shareTrack(JSONObject track) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, track.optString("title") + " — " + track.optString("artist")
                + "\nhttps://open.spotify.com/track/" + track.optString("id")), L10n.t(this, "Share")));
    }

    /**
     * Runs on the single write thread so concurrent like and hide edits apply in order; the toast
     * reports which way the toggle went.
     */
    void toggleLikedTrack(JSONObject track) {
        libraryWrites.execute(() -> {
            try {
                boolean added = MusicLibrary.toggleLiked(this, track);
                main.post(() -> { if (!destroyed) {
                    publishSpotifyState();
                    Toast.makeText(this, L10n.t(this, added ? "Added to Liked Songs"
                        : "Removed from Liked Songs"), Toast.LENGTH_SHORT).show();
                }});
            } catch (Exception exception) { libraryWriteFailed(exception); }
        });
    }

    /**
     * After hiding, the service is asked to skip the track if it plays in that group.
     */
    void setTrackHidden(JSONObject track, String group, boolean hidden) {
        libraryWrites.execute(() -> {
            try {
                MusicLibrary.setHidden(this, group, track.getString("id"), hidden);
                main.post(() -> { if (!destroyed) {
                    if (hidden && playbackService != null)
                        playbackService.skipHidden(group, track.optString("id"));
                    publishSpotifyState();
                }});
            } catch (Exception exception) {
                libraryWriteFailed(exception);
            }
        });
    }

    void libraryWriteFailed(Exception exception) {
        Log.w("SpotLibrary", "Library update failed", exception);
        main.post(() -> { if (!destroyed) Toast.makeText(this,
            L10n.t(this, "Could not update library. Please try again."), Toast.LENGTH_SHORT).show(); });
    }

    /**
     * With a service-managed queue the track is queued there; while a selection is still loading,
     * it is inserted into the local queue relative to the current index; otherwise it starts
     * playing as a one-track queue named "queue".
     */
    void addTrackToQueue(JSONObject track) {
        if (!MusicLibrary.valid(track)) return;
        if (playbackService != null && player != null && playbackService.queueManaged)
            playbackService.enqueueTrack(track);
        else if (spotifyLoading && pendingQueue.length() > 0) pendingQueue = QueueEdits.add(
            pendingQueue, pendingQueueIndex, track);
        else {
            try {
                launchSpotifyTrack(track);
                pendingQueue = new JSONArray().put(track); pendingQueueIndex = 0;
                pendingQueueContext = "queue";
                if (player != null && playbackService != null)
                    playbackService.installQueue(pendingQueue, 0, "queue");
            } catch (Exception ignored) { return; }
        }
        publishSpotifyState(); Toast.makeText(this, L10n.t(this, "Added to queue"), Toast.LENGTH_SHORT).show();
    }

    void choosePlaylist(JSONObject track) { MusicSheets.playlists(this, track); }
    /**
     * Adds one track to a playlist through the same edit path the library page uses, with the
     * action given by the caller.
     */
    void playlistWithTrack(String action, String key, String title, JSONObject track) {
        try {
            MusicLibrary.editPlaylist(this, new JSONObject().put("action", action)
                .put("key", key).put("title", title).put("tracks", new JSONArray().put(track)));
            publishSpotifyState();
            Toast.makeText(this, L10n.t(this, "Added to playlist"), Toast.LENGTH_SHORT).show();
        } catch (Exception exception) {
            Toast.makeText(this, L10n.error(this, exception.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    void closeLocalLibrary() {
        cancelBrowseTransition();
        hideLocalLibrary();
    }

    /**
     * The catalog comes back, with its error page if the failed URL is still loaded; the catalog's
     * prefetch resumes only when the library was actually showing. The trim is rescheduled so the
     * hidden library WebView is released after 2 minutes.
     */
    void hideLocalLibrary() {
        boolean wasVisible = libraryVisible;
        if (wasVisible) PageAudioPrefetch.get(this).setPage(new JSONArray());
        scheduleIdleBrowserTrim();
        dismissCreateSheet();
        browseLibraryCover = false;
        resetNowPlaying();
        libraryVisible = false;
        if (browser != null) browser.setVisibility(View.VISIBLE);
        if (libraryBrowser != null) libraryBrowser.setVisibility(View.GONE);
        if (browser != null && !failedBrowseUrl.isEmpty() && failedBrowseUrl.equals(browser.getUrl()))
            showBrowseError(failedBrowseUrl);
        if (browserCompatibility != null) browserCompatibility.restore();
        if (wasVisible && browser != null)
            browser.evaluateJavascript("window.SpotPremiumAudio&&window.SpotPremiumAudio.resumePrefetch&&window.SpotPremiumAudio.resumePrefetch()", null);
    }

    /**
     * The queue is the group's valid, non-hidden tracks, and the index points at the tapped one:
     * collection A, B, C with B hidden and C tapped gives A, C at index 1 with context
     * "library:<group>". With no collection the track plays as a radio queue of one. The queue is
     * assigned after launching because launchSpotifyTrack empties it.
     */
    void playLibraryTrack(JSONObject message) throws Exception {
        JSONObject snapshot = MusicLibrary.snapshot(this);
        JSONObject track = snapshot.getJSONObject("tracks").getJSONObject(message.getString("id"));
        JSONArray queue = new JSONArray(); String group = message.optString("group");
        if (MusicLibrary.hidden(snapshot, group, track.getString("id"))) {
            Toast.makeText(this, L10n.t(this, "This song is hidden in this playlist"), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject collection = snapshot.getJSONObject("collections").optJSONObject(group);
        int index = 0;
        if (collection != null) {
            JSONArray ids = collection.optJSONArray("trackIds");
            if (ids != null) for (int i = 0; i < ids.length(); i++) {
                JSONObject queued = snapshot.getJSONObject("tracks").optJSONObject(ids.optString(i));
                if (!MusicLibrary.valid(queued) || MusicLibrary.hidden(snapshot, group, queued.optString("id"))) continue;
                if (queued.optString("id").equals(track.optString("id"))) index = queue.length();
                queue.put(queued); }
        }
        String context;
        if (queue.length() == 0) { track = new JSONObject(track.toString()); track.remove("recentDestination");
            queue.put(track); context = "radio:" + track.optString("id");
        } else context = "library:" + group;
        JSONObject local = MusicLibrary.playableDownload(this, track.optString("id"));
        if (local != null) {
            if (playbackService != null) playbackService.carryManualQueue();
            playOffline(local);
        } else launchSpotifyTrack(track);
        pendingQueue = queue; pendingQueueIndex = index; pendingQueueContext = context;
        if (player != null && playbackService != null && selectedSpotifyTrack.equals(track.optString("id")))
            playbackService.installQueue(queue, index, context);
    }

    /**
     * Recent collections that still exist open inside the library. Artists go to
     * RecentHome.openArtist, and artists, playlists and albums with a 22-character id also load
     * their catalog page; other types stop there.
     */
    void openRecent(String key) {
        JSONObject recent = RecentHome.find(this, key); if (recent == null) return;
        String collectionKey = recent.optString("collectionKey");
        if (!collectionKey.isEmpty() && MusicLibrary.snapshot(this).optJSONObject("collections").has(collectionKey)) {
            pendingRecentCollection = collectionKey; openLocalLibrary(); return;
        }
        String id = recent.optString("id"), type = recent.optString("type");
        if (type.equals("artist")) RecentHome.openArtist(this, recent);
        if (!id.matches("[A-Za-z0-9]{22}") || !type.equals("artist") && !type.equals("playlist") && !type.equals("album")) return;
        closeLocalLibrary(); hideOfflineHome(); browser.setVisibility(View.VISIBLE);
        loadBrowse("https://open.spotify.com/" + type + "/" + id);
    }

    boolean supportsPip() {
        return getPackageManager().hasSystemFeature("android.software.picture_in_picture");
    }

    /**
     * True only while a video with a real width is showing in the player box and the player is
     * neither idle nor ended.
     */
    boolean hasPipVideo() {
        return player != null && player.getVideoSize().width > 0 && playerBox.getVisibility() == View.VISIBLE
            && player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED;
    }

    /**
     * Uses the video's displayed aspect ratio (width × pixel ratio / height), 1.7777778 when
     * unknown, clamped to the platform's picture-in-picture range of 1:2.39 to 2.39:1, and
     * expressed over 1000: 1.7777778 becomes 1778/1000. The source hint is the player view's
     * on-screen rectangle, and from API 31 auto-enter is on only while video plays.
     */
    PictureInPictureParams pipParams() {
        float ratio = 1.7777778f;
        if (player != null) {
            VideoSize size = player.getVideoSize();
            if (size.width > 0 && size.height > 0) ratio = size.width * size.pixelWidthHeightRatio / size.height;
        }
        float clamped = Math.max(0.41841003f, Math.min(2.39f, ratio));
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(Math.round(clamped * 1000f), 1000));
        Rect hint = new Rect();
        if (!isInPictureInPictureMode() && !pipTransitioning && playerView.getGlobalVisibleRect(hint)
                && hint.width() > 0 && hint.height() > 0)
            builder.setSourceRectHint(hint);
        if (Build.VERSION.SDK_INT >= 31)
            builder.setAutoEnterEnabled(hasPipVideo() && player.getPlayWhenReady()).setSeamlessResizeEnabled(true);
        return builder.build();
    }

    /**
     * Parameter errors from the system are ignored so a layout change never crashes the activity.
     */
    void updatePipParams() {
        if (destroyed || playerView == null || !supportsPip()) return;
        try { setPictureInPictureParams(pipParams()); }
        catch (IllegalStateException | IllegalArgumentException ignored) {}
    }

    void enterMiniPlayer() {
        if (!supportsPip() || !hasPipVideo()) return;
        try {
            if (!enterPictureInPictureMode(pipParams()))
                Toast.makeText(this, L10n.t(this, "Enable picture-in-picture for SpotPremium in Android settings"),
                    Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException | IllegalArgumentException exception) {
            Toast.makeText(this, L10n.t(this, "Picture-in-picture is unavailable right now"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Before API 31 leaving the app enters picture-in-picture by hand; later versions rely on the
     * auto-enter flag from pipParams.
     */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT < 31 && hasPipVideo() && player.getPlayWhenReady()) enterMiniPlayer();
    }

    /**
     * Picture-in-picture shows only the video: padding, header, catalog and controls are removed,
     * and the player is re-attached in case the surface was detached.
     */
    void applyPipLayout() {
        root.setPadding(0, 0, 0, 0); header.setVisibility(View.GONE);
        if (browser != null) browser.setVisibility(View.GONE);
        playerBox.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        playerView.setUseController(false); playerView.hideController();
        playbackMessage.setVisibility(View.GONE);
        if (player != null) playerView.setPlayer(player);
    }

    /**
     * Leaving picture-in-picture restores the controls, catalog and header and asks for insets
     * again so root's padding is recomputed.
     */
    @Override public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration config) {
        super.onPictureInPictureModeChanged(inPictureInPicture, config);
        pipTransitioning = false;
        if (inPictureInPicture) applyPipLayout();
        else {
            playerView.setUseController(true);
            if (browser != null) browser.setVisibility(View.VISIBLE);
            header.setVisibility(playerBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); root.requestApplyInsets(); applyOrientation();
        }
        updatePipParams();
    }
    /**
     * On API 35 the catalog and controls are hidden as soon as the system starts animating into
     * picture-in-picture, before the mode change arrives.
     */
    @Override public void onPictureInPictureUiStateChanged(PictureInPictureUiState state) {
        super.onPictureInPictureUiStateChanged(state);
        if (Build.VERSION.SDK_INT >= 35 && state.isTransitioningToPip()) {
            pipTransitioning = true; if (browser != null) browser.setVisibility(View.INVISIBLE); playerView.hideController();
        }
    }
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config); applyOrientation();
        if (announcements != null) announcements.resize();
    }
    /**
     * foreground is set before restoreRendererViews, which returns early otherwise. The trim is
     * then rescheduled, so an unused library WebView is still released after 2 minutes in the
     * foreground. The video surface is re-attached unless now-playing is expanded.
     */
    @Override protected void onStart() {
        super.onStart(); SpotifyImportJobs.dismissCompletedBanner(this); SpotifyDiscoveryService.resume(this);
        SpotifyImportService.resume(this);
        BackgroundConnection.ensure(this);
        SpotAffiliateTracker.permissionState(this);
        foreground = true; LibraryViewState.get(this).addListener(libraryRefresh);
        Telemetry.setForeground(true);
        main.removeCallbacks(idleBrowserTrim); restoreRendererViews(); scheduleIdleBrowserTrim();
        PageAudioPrefetch.get(this).setForeground(true);
        if (browser != null) browser.onResume(); if (libraryBrowser != null) libraryBrowser.onResume();
        restorePlayback(); if (nowPlayingExpanded && playbackService != null) playbackService.musicVideos().setVisible(true); if (player != null && !nowPlayingExpanded) playerView.setPlayer(player);
        main.removeCallbacks(stateTicker); main.post(stateTicker); networkChanged();
    }

    /**
     * Polls every 150 ms, up to 20 times (about 3 s), for the background service to reach the
     * foreground, then asks for permissions either way.
     */
    void requestPermissionsAfterServiceStart(int attempt) {
        if (destroyed || UpdateManager.blocked()) return;
        if (!BackgroundConnection.foregroundRunning(this) && attempt < 20) {
            main.postDelayed(() -> requestPermissionsAfterServiceStart(attempt + 1), 150);
            return;
        }
        // Wait briefly for the foreground service, then prompt either way.
        if (!BackgroundConnection.foregroundRunning(this))
            Log.w("SpotBackground", "Service was not foreground before permission prompt; startup will retry");
        SpotAffiliateTracker.permissionState(this);
        requestBackgroundNotifications();
    }

    boolean permissionRequestFromPlayback;
    void requestBackgroundNotifications() { requestBackgroundNotifications(false); }
    /**
     * One request at a time; with notifications already allowed the flow moves on to the battery
     * exemption. A request not triggered by playback asks only once ever. API 33 and later show
     * the system prompt when never asked or when a rationale is due; otherwise a dialog offers the
     * notification settings. Every path ends in finishNotificationRequest.
     */
    void requestBackgroundNotifications(boolean fromPlayback) {
        if (destroyed || UpdateManager.blocked() || notificationRequestPending || batteryRequestPending) return;
        if (SpotAffiliateTracker.notificationsAllowed(this)) { requestBackgroundBatteryAccess(fromPlayback); return; }
        boolean alreadyAsked = getPreferences(MODE_PRIVATE).getBoolean("backgroundNotificationAsked", false);
        if (!fromPlayback && alreadyAsked) return;
        permissionRequestFromPlayback = fromPlayback; notificationRequestPending = true;
        boolean directPrompt = Build.VERSION.SDK_INT >= 33 && (!alreadyAsked
            || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS));
        if (directPrompt) {
            getPreferences(MODE_PRIVATE).edit()
                .putBoolean("backgroundNotificationAsked", true).apply();
            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                BACKGROUND_NOTIFICATIONS);
            return;
        }
        // Without the system prompt, offer the app's notification settings instead.
        new AlertDialog.Builder(this)
            .setTitle(L10n.t(this, "Allow notifications"))
            .setMessage(L10n.t(this, "Enable Spotify Premium notifications in Android settings for playback controls and background activity."))
            .setPositiveButton(L10n.t(this, "Open settings"), (dialog, which) -> {
                try { startActivityForResult(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()),
                    BACKGROUND_NOTIFICATION_SETTINGS);
                } catch (ActivityNotFoundException ignored) { finishNotificationRequest(); }
            })
            .setNegativeButton(L10n.t(this, "Not now"), (dialog, which) -> finishNotificationRequest())
            .setOnCancelListener(dialog -> finishNotificationRequest()).show();
    }
    /**
     * Clears the pending state, then posts the battery step with the same fromPlayback flag so the
     * two prompts never overlap.
     */
    void finishNotificationRequest() {
        boolean fromPlayback = permissionRequestFromPlayback;
        notificationRequestPending = false; permissionRequestFromPlayback = false;
        SpotAffiliateTracker.permissionState(this);
        BackgroundConnection.ensure(this);
        main.post(() -> requestBackgroundBatteryAccess(fromPlayback));
    }

    void requestBackgroundBatteryAccess() { requestBackgroundBatteryAccess(false); }
    /**
     * Skips when already exempt, or when not triggered by playback and asked before. If the
     * per-app request screen is unavailable, it falls back to the general optimisation settings
     * list.
     */
    void requestBackgroundBatteryAccess(boolean fromPlayback) {
        if (destroyed || UpdateManager.blocked() || batteryRequestPending
            || notificationRequestPending) return;
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        if (power == null || power.isIgnoringBatteryOptimizations(getPackageName())
            || !fromPlayback && getPreferences(MODE_PRIVATE).getBoolean("backgroundBatteryAsked", false))
            return;
        getPreferences(MODE_PRIVATE).edit().putBoolean("backgroundBatteryAsked", true).apply();
        batteryRequestPending = true;
        try { startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())), BACKGROUND_BATTERY);
        } catch (ActivityNotFoundException exception) {
            try { startActivityForResult(new Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), BACKGROUND_BATTERY);
            } catch (ActivityNotFoundException unavailable) {
                batteryRequestPending = false;
                Log.w("SpotBackground", "Battery settings unavailable", unavailable);
            }
        }
    }
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code == BACKGROUND_NOTIFICATIONS) finishNotificationRequest();
    }
    /**
     * Returning from notification settings continues the chain; returning from battery settings
     * clears the pending flag and re-checks the background service.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == BACKGROUND_NOTIFICATION_SETTINGS) finishNotificationRequest();
        if (code == BACKGROUND_BATTERY) {
            batteryRequestPending = false;
            SpotAffiliateTracker.permissionState(this);
            BackgroundConnection.ensure(this);
        }
    }
    /**
     * Replacing the intent lets onResume see the downloads extra as well; onResume removes it so
     * later resumes do not reopen the library.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        if (intent.getBooleanExtra("downloads", false)) openLocalLibrary();
    }
    @Override protected void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra("downloads", false)) {
            getIntent().removeExtra("downloads");
            openLocalLibrary();
        }
        if (browserCompatibility != null) browserCompatibility.resume();
        if (!UpdateManager.guard(this) && announcements != null) announcements.resume();
    }
    @Override protected void onPause() {
        if (browserCompatibility != null) browserCompatibility.pause();
        if (announcements != null) announcements.pause();
        super.onPause();
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (announcements != null) announcements.focusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        // foreground is cleared first so the ticker and renderer recovery stop rescheduling; music
        // videos stay visible in picture-in-picture. Only the video surface is detached, and the
        // WebViews are paused.
        LibraryViewState.get(this).removeListener(libraryRefresh); foreground = false; Telemetry.setForeground(false);
        if (!isInPictureInPictureMode() && playbackService != null
            && playbackService.musicVideos != null)
            playbackService.musicVideos.setVisible(false);
        scheduleIdleBrowserTrim(); main.removeCallbacks(stateTicker);
        PageAudioPrefetch.get(this).setForeground(false); super.onStop();
        // Detach only the video surface; the player keeps running.
        if (player != null && !isInPictureInPictureMode()) playerView.setPlayer(null);
        if (browser != null) browser.onPause(); if (libraryBrowser != null) libraryBrowser.onPause();
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN has a larger value than TRIM_MEMORY_RUNNING_LOW, so it needs its own
     * check to be ignored. At running-low and above, artwork requests may be retried, background
     * browsers are trimmed, and a hidden library WebView is released even in the foreground.
     */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_UI_HIDDEN) return;
        if (level < TRIM_MEMORY_RUNNING_LOW) return;
        artworkRequested.clear();
        if (!foreground) trimIdleBrowsers();
        if (libraryBrowser != null && !libraryVisible && !browseLibraryCover) {
            webStage.removeView(libraryBrowser); libraryBrowser.stopLoading();
            libraryBrowser.destroy(); libraryBrowser = null;
        }
    }

    /**
     * destroyed is set before unbinding and shutting down the executors, so callbacks already
     * posted see it and return; pending main-thread work is dropped, running requests are
     * interrupted, and queued library writes are allowed to finish.
     */
    @Override protected void onDestroy() {
        SelectedAudioCodec.cancel();
        if (playbackService != null && playbackService.musicVideos != null)
            playbackService.musicVideos.setVisible(false);
        if (trackMenuSheet != null) trackMenuSheet.dismiss();
        if (queueSheet != null) queueSheet.dismiss();
        if (nativeNowPlaying != null) nativeNowPlaying.lyrics.close();
        setCreateSheetOpen(false); clearBrowseFrame();
        if (browserCompatibility != null) browserCompatibility.close();
        if (selectionRace != null) { selectionRace.close(); selectionRace = null; }
        if (pendingAttempt != null) pendingAttempt.finish("cancelled");
        if (announcements != null) announcements.destroy();
        destroyed = true; if (connectivity != null)
            connectivity.unregisterNetworkCallback(networkCallback);
        if (offlineUi != null) offlineUi.destroy(); detachPlayer();
        if (serviceBound) { unbindService(playbackConnection); serviceBound = false; }
        requests.shutdownNow(); libraryWrites.shutdown(); main.removeCallbacksAndMessages(null);
        if (libraryBrowser != null) { webStage.removeView(libraryBrowser); libraryBrowser.destroy(); }
        if (browser != null) { browser.stopLoading(); webStage.removeView(browser); browser.destroy(); }
        super.onDestroy();
    }
    /**
     * The locale tag lets onCreate detect a language change; the URL comes from the live browser,
     * or from the suspended copy when the browser was trimmed, and the matching WebView state goes
     * into the same bundle.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("ui_locale", L10n.tag(this));
        out.putString("ui_browse_url", browser == null ? suspendedCatalogUrl : browser.getUrl() == null ? HOME : browser.getUrl());
        if (browser != null) browser.saveState(out);
        else if (suspendedCatalog != null) out.putAll(suspendedCatalog);
    }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * Back steps through layers in order: a transition cover returns to the library; then the
     * compatibility notice, expanded now-playing, the library page's own back, and the error page;
     * then landscape video returns to portrait; then the player closes; then catalog history goes
     * back; and finally the activity finishes.
     */
    void handleBack() {
        boolean restoreCatalogCover = browseLibraryCover;
        cancelBrowseTransition();
        if (restoreCatalogCover) { openLocalLibrary(); return; }
        if (browserCompatibility != null && browserCompatibility.visible()) {
            browserCompatibility.hide();
            openLocalLibrary();
            return;
        }
        if (nowPlayingExpanded) { collapseNowPlaying(); return; }
        if (libraryVisible) {
            libraryBrowser.evaluateJavascript("window.libraryBack()", null);
            return;
        }
        if (browseErrorView != null && browseErrorView.isShown()) {
            hideBrowseError();
            if (browser.canGoBack()) browser.goBack();
            else openHome();
            return;
        }
        if (playerBox.getVisibility() == View.VISIBLE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (playerBox.getVisibility() == View.VISIBLE) closePlayer();
        else if (browser.canGoBack()) browser.goBack();
        else finish();
    }
}
