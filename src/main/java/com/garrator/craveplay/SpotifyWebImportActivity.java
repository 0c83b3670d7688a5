/*
 * Runs an in-app Spotify import: the user signs in on Spotify's own pages inside a WebView, an
 * injected script reads the library or one playlist, and the chosen playlists are handed to a
 * background import job. A string phase (welcome, signin, discovering, reading, loading, picker,
 * saving, done, error, handed_off) drives the screen, and nearly every callback first checks
 * phase, destroyed and whether its WebView is still the current one. Script results come back as
 * JSON through the import transport into accept, which checks a begin, chunk, end sequence tagged
 * with a run id. A generation counter is raised whenever a WebView or a read is abandoned, so late
 * callbacks and storage tasks drop their results. While this screen uses the import profile it
 * suspends a running import reader and resumes it on leaving.
 */
package com.garrator.craveplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SpotifyWebImportActivity extends Activity {
    // Spotify page that sign-in returns to.
    static final String LIBRARY = "https://open.spotify.com/collection/playlists";
    /**
     * Main-thread handler for every poll and timeout; releaseWeb and onDestroy clear all of its
     * pending callbacks at once with removeCallbacksAndMessages(null).
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread used only by savePlaylist, so library writes run one at a time off the
     * main thread; it is shut down in onDestroy.
     */
    final ExecutorService storage = Executors.newSingleThreadExecutor();
    /**
     * URIs of ticked playlists in insertion order; kept across recreation through
     * onSaveInstanceState and stored with SpotifyDiscoveryState.selection, and trimmed to
     * importable choices whenever choices are rebuilt.
     */
    final Set<String> selected = new LinkedHashSet<>();
    /**
     * choices feeds the picker; queue is walked by nextPlaylist using queueIndex, with current
     * holding the playlist being read.
     */
    final List<JSONObject> choices = new ArrayList<>(), queue = new ArrayList<>();
    /**
     * failures gathers one "title: message" line per queued playlist that failed, shown by done;
     * run is the id of the active script read, and while it is empty accept ignores every message.
     */
    final List<String> failures = new ArrayList<>(); String run = "", targetPath = "", mode = "", script, loginScript, importProfileName = SpotifyImportSession.NAME, loginMethod = "spotify";
    /**
     * received collects chunk items for the active run and receipt keeps its begin message, whose
     * counts the end message is checked against.
     */
    JSONObject current, receipt; JSONArray received = new JSONArray(); LinearLayout panel, footer, loadingOverlay;
    FrameLayout stage; WebView web; SpotifyImportTransport importTransport; TextView status, domain, loadingTitle, loadingPercent, loadingDetail;
    /**
     * expectedCount, expectedTotal and expectedSkipped come from the begin message; the discovery
     * counters drive progress and the picker's remaining-items notice; signinPolls is how many
     * more 500 ms sign-in polls may be scheduled.
     */
    Button action, retryMissing; Object backCallback; int imported, songs, skipped, page, expectedCount, expectedTotal, expectedSkipped, discoveryTotal, discoveryRemaining, discoveryChecked, queueIndex, signinPolls;
    boolean awaitingPage, receiving, requestedLogin, loginPreloaded, resumeOnLeave, googleApprovalRefreshUsed, googleApprovalOfferVisible, signInCoverActive,
            signInDocumentVisible, readerSuspendedForBackground, resumingDiscovery, appleSignInPending, googleSignInPending, appleSignInEnabled = false,
            googleSignInEnabled = true, providerNativeUserAgent, restoringSelections; volatile int generation; volatile boolean destroyed;
    /**
     * Volatile because the storage worker and WebView callbacks read phase, but it is only written
     * on the main thread.
     */
    volatile String phase = "welcome";
    String nativeSignInUserAgent = "", spotifyLayoutUserAgent = "", pendingSignInNavigation = "", pendingSignInMethod = "", committedSignInNavigation = "", committedSignInMethod = "",
            suspendedJobId = "";
    String analyticsLoginId = "", analyticsLoginStage = ""; long analyticsLoginSequence;
    long analyticsLoginAt, analyticsVerificationShownAt, analyticsVerificationPassedAt;
    /**
     * Posted 15 s after a sign-in page becomes visible to offer a one-time reload of a Google
     * approval page.
     */
    final Runnable googleApprovalOffer = this::offerGoogleApprovalRefresh;
    final SpotifyGoogleApprovalMonitor googleApprovalMonitor = new SpotifyGoogleApprovalMonitor(this);
    /**
     * Re-armed for 30 s on every read start and progress message, so it fires only when Spotify
     * sends nothing for that long during a read.
     */
    final Runnable readTimeout = () -> { if ("reading".equals(phase) || "loading".equals(phase)) fail("Spotify stopped loading the full playlist. Please retry.");};
    final Runnable loginPoll = this::inspectSignIn;
    String discoveryJobId = "", discoveryViewKey = "";
    final Runnable discoveryPoll = new Runnable() { @Override public void run() {
        // Re-reads the stored discovery state every 350 ms; once attachDiscovery moves the phase
        // to picker or error the loop stops rescheduling itself.
        if (!destroyed) { attachDiscovery(false); if ("discovering".equals(phase)) handler.postDelayed(this, 350); }}};

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A job that is already running means this screen must restart it when the user leaves,
        // because opening the WebView pauses its reader.
        JSONObject existingJob = SpotifyImportJobs.snapshot(this);
        if ("running".equals(existingJob.optString("status"))) {
            resumeOnLeave = true;
            suspendedJobId = existingJob.optString("id");
        }
        // Dark system bars match the 0xFF121212 background used by every panel and overlay.
        getWindow().setStatusBarColor(0xFF121212); getWindow().setNavigationBarColor(0xFF121212);
        LinearLayout main = new LinearLayout(this); main.setOrientation(LinearLayout.VERTICAL); main.setBackgroundColor(0xFF121212);
        LinearLayout top = new LinearLayout(this); top.setPadding(dp(18),dp(8),dp(18),dp(8)); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = label("‹  My Library",16,Color.WHITE); back.setOnClickListener(v -> leave()); top.addView(back);
        domain = label("",12,0xFFB3B3B3); domain.setGravity(Gravity.END); top.addView(domain,new LinearLayout.LayoutParams(0,-2,1)); main.addView(top);
        stage = new FrameLayout(this); main.addView(stage,new LinearLayout.LayoutParams(-1,0,1));
        footer = new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL); footer.setPadding(dp(20),dp(8),dp(20),dp(18)); status = label("",13,0xFFB3B3B3); footer.addView(status);
        action = button("",true,()->{}); footer.addView(action); main.addView(footer); setContentView(main);
        // Pads the root by the system window insets so the header and footer stay clear of the
        // status and navigation bars, then consumes them.
        main.setOnApplyWindowInsetsListener((v, b) -> { v.setPadding(b.getSystemWindowInsetLeft(), b.getSystemWindowInsetTop(), b.getSystemWindowInsetRight(), b.getSystemWindowInsetBottom());
        return b.consumeSystemWindowInsets(); }); main.requestApplyInsets();
        // Restores ticked URIs after recreation; attachDiscovery later trims them to what is still
        // importable.
        if (saved != null) { ArrayList<String> values = saved.getStringArrayList("spotify_selected"); if (values != null) selected.addAll(values); }
        // attachDiscovery(true) may show a running scan, an error or the picker from a stored job;
        // only when there is nothing to show, or a login is owed, does the welcome panel appear.
        boolean loginRequired = SpotifyImportJobs.needsLogin(this);
        if (loginRequired || !attachDiscovery(true)) {
            welcome();
            if (loginRequired) status.setText("Sign in to Spotify to continue your saved import.");
            // Preload the sign-in page shortly after the first frame.
            if (!"running".equals(existingJob.optString("status")))
                stage.postDelayed(this::prepareSignIn, 100);
        }
        // Predictive back on Android 13+.
        if (Build.VERSION.SDK_INT >= 33) backCallback = Api33.register(this, this::back);
    }

    /**
     * Converts dp to pixels with rounding, e.g. dp(18) at density 2.75 is 49.5, rounded to 50.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView label(String text, int size, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setPadding(0,dp(6),0,dp(8)); return view; }
    Button button(String text, boolean primary, Runnable click) { Button view = new Button(this); view.setText(text); view.setAllCaps(false); view.setTextColor(primary?Color.BLACK:Color.WHITE);
    GradientDrawable drawable = new GradientDrawable(); drawable.setColor(primary?0xFF1ED760:0xFF282828); drawable.setCornerRadius(dp(28));
    if (!primary) drawable.setStroke(dp(1),0xFF777777); view.setBackground(drawable); view.setPadding(dp(18),dp(8),dp(18),dp(8));
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1,-2); layout.topMargin=dp(10); view.setLayoutParams(layout); view.setOnClickListener(v -> click.run()); return view; }
    /**
     * Resets enabled state and alpha as well, because updateSelection may have dimmed and disabled
     * the same button.
     */
    void setAction(String text, Runnable click) { action.setVisibility(View.VISIBLE); action.setText(text); action.setEnabled(true); action.setAlpha(1); action.setOnClickListener(v -> click.run()); }
    /**
     * Clears the loading overlay and any earlier panel first, so the stage holds at most one
     * panel; the ScrollView is the panel's parent, which hidePanel later removes.
     */
    void newPanel(String title, String detail) { hideLoading(); hidePanel(); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xFF121212);
    panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(24),dp(22),dp(24),dp(30)); scroll.addView(panel); TextView heading = label(title,29,Color.WHITE);
    heading.setTypeface(null,Typeface.BOLD); panel.addView(heading); panel.addView(label(detail,16,0xFFB3B3B3)); stage.addView(scroll,new FrameLayout.LayoutParams(-1,-1)); }
    /**
     * Clearing signInCoverActive tells signInCover that no panel is covering the sign-in page any
     * more.
     */
    void hidePanel() { if (panel != null) { stage.removeView((View) panel.getParent()); panel = null; } signInCoverActive = false; }
    void hideLoading() { if (loadingOverlay != null) stage.removeView(loadingOverlay); loadingOverlay = null; loadingPercent = loadingDetail = loadingTitle = null; }

    /**
     * Reuses one overlay for all progress updates; it is clickable so touches never reach the
     * WebView underneath, and bringToFront keeps it above the WebView added at index 0.
     */
    void showLoading(String title, String detail, int percent) {
        hidePanel(); if (loadingOverlay == null) {
            loadingOverlay = new LinearLayout(this); loadingOverlay.setOrientation(LinearLayout.VERTICAL); loadingOverlay.setGravity(Gravity.CENTER);
            loadingOverlay.setPadding(dp(28),dp(24),dp(28),dp(24)); loadingOverlay.setBackgroundColor(0xFF121212); loadingOverlay.setClickable(true); loadingOverlay.setFocusable(true);
            ProgressBar spinner = new ProgressBar(this); spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFF1ED760));
            loadingOverlay.addView(spinner,new LinearLayout.LayoutParams(dp(48),dp(48))); loadingTitle = label("",24,Color.WHITE);
            loadingTitle.setTypeface(null,Typeface.BOLD); loadingTitle.setGravity(Gravity.CENTER); LinearLayout.LayoutParams titleLayout=new LinearLayout.LayoutParams(-1,-2);
            titleLayout.topMargin=dp(24); loadingOverlay.addView(loadingTitle,titleLayout);
            loadingPercent = label("",34,0xFF1ED760); loadingPercent.setTypeface(null,Typeface.BOLD); loadingPercent.setGravity(Gravity.CENTER);
            loadingOverlay.addView(loadingPercent); loadingDetail = label("",16,0xFFB3B3B3); loadingDetail.setGravity(Gravity.CENTER); loadingOverlay.addView(loadingDetail);
            stage.addView(loadingOverlay,new FrameLayout.LayoutParams(-1,-1));
        }
        // A negative percent hides the number for indeterminate waits; other values are clamped to
        // 0..100, e.g. 130 shows "100%".
        loadingTitle.setText(title); loadingDetail.setText(detail); loadingPercent.setVisibility(percent<0 ? View.GONE : View.VISIBLE);
        loadingPercent.setText(percent<0 ? "" : Math.max(0,Math.min(100,percent)) + "%"); loadingOverlay.bringToFront();
    }

    /**
     * Title for the current read, e.g. queueIndex 0 with three queued playlists gives "Reading
     * playlist 1 of 3".
     */
    String scanTitle() { return "library".equals(mode) ? "Finding your playlists" : "Reading playlist " + (queueIndex + 1) + " of " + queue.size(); }
    void showScanProgress(int loaded, int total) { showScanProgress(loaded,total,false); }
    /**
     * A zero total means Spotify has not reported a size yet, so an indeterminate overlay is shown
     * instead of a percentage.
     */
    void showScanProgress(int loaded, int total, boolean recovering) { loaded=Math.max(0,loaded); total=Math.max(0,total); if (total == 0) {
        showLoading(scanTitle(), "library".equals(mode) ? "Waiting for Spotify to load your library…" : "Waiting for Spotify to load the songs…",-1); return; }
    // Long arithmetic keeps loaded*100 from overflowing; e.g. 37 of 120 gives 3700/120 = 30%, and
    // recovering adds "Checking 83 remaining items…".
    int percent = (int)Math.min(100L,loaded*100L/total); String detail = loaded + " of " + total + ("library".equals(mode)?" library items checked":" songs read");
    if (!"library".equals(mode) && current != null) detail = current.optString("title") + "\n" + detail; if (recovering)
        detail += "\nChecking " + Math.max(0,total-loaded) + " remaining items…"; showLoading(scanTitle(), detail,percent); }

    /**
     * Setting signInCoverActive lets signInCover keep this welcome panel as the cover instead of
     * building a new one when sign-in starts.
     */
    void welcome() { phase = "welcome"; newPanel("Bring your playlists with you", "Sign in to Spotify, choose your playlists, and import all their songs into My Library.");
        panel.addView(label("You sign in on Spotify's own website. This app reads the playlists you choose; it doesn't change your Spotify library.",15,0xFFB3B3B3));
        status.setText("Connect your Spotify account to get started."); setAction("Sign in with Spotify",this::connect); signInCoverActive = true; }
    // Covers the sign-in WebView until its document has been shown.
    void signInCover() { hideLoading(); if (signInDocumentVisible) { hidePanel(); return; } if (panel == null || !signInCoverActive)
        newPanel("Sign in to Spotify", "Use your Spotify email or username to import your playlists."); signInCoverActive = true; status.setText(""); action.setVisibility(View.GONE); }

    // Loads the sign-in page in the background while the welcome panel is shown.
    void prepareSignIn() { if (destroyed || !"welcome".equals(phase) || web != null) return; try { ensureWeb();
        // Only runs in the welcome phase with no WebView yet; loginPreloaded tells connect the
        // page is already loading, and any failure resets it so connect loads the page itself.
        loginPreloaded = true; web.loadUrl("https://accounts.spotify.com/en/login?continue=" + Uri.encode(LIBRARY)); } catch (Exception ignored) { loginPreloaded = false; } }

    /**
     * Builds a desktop Linux Chrome user agent that keeps the device's Chrome version, e.g. a
     * string containing "Chrome/120.0.1" gets "Chrome/120.0.1 Safari/537.36"; without a Chrome
     * token the input comes back unchanged, including null.
     */
    static String desktopAgent(String value) { String version = ""; Matcher match = Pattern.compile("Chrome/([0-9.]+)").matcher(value==null?"":value);
        if (match.find()) version = match.group(1); return version.isEmpty() ? value : "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + version + " Safari/537.36"; }

    // Regional pages may use an /intl-XX prefix; ignore it and trailing slashes.
    static String normalizedPath(String value) { if (value==null) return ""; return value.replaceFirst("^/intl-[^/]+","").replaceFirst("/+$",""); }
    /**
     * Any HTTPS page on open.spotify.com except /login and paths below it, compared after
     * normalizedPath, so /intl-de/login/ also counts as login.
     */
    static boolean importPage(String url) { Uri uri=Uri.parse(url==null?"":url); String path=normalizedPath(uri.getPath());
        return "https".equals(uri.getScheme()) && "open.spotify.com".equals(uri.getHost()) && !"/login".equals(path) && !path.startsWith("/login/"); }
    /**
     * Spotify account and challenge hosts plus open.spotify.com login paths; on open.spotify.com
     * it is exactly the complement of importPage.
     */
    static boolean signInPage(String url) { Uri uri=Uri.parse(url==null?"":url); String host=uri.getHost();
        return "https".equals(uri.getScheme()) && ("accounts.spotify.com".equals(host) || "challenge.spotify.com".equals(host)
                || "open.spotify.com".equals(host) && !importPage(url)); }

    /**
     * Builds the WebView once, in order: suspend a running reader, check WebView support, load
     * both asset scripts, create and prepare the view on the import profile, apply settings and
     * the document-start script, open cookies, attach the transport and the client, then add it
     * beneath any panel or overlay.
     */
    void ensureWeb() throws Exception { if (web != null) return;
        // Pause a running import reader while this screen uses the import profile.
        if (SpotifyImportSession.NAME.equals(importProfileName)
                && "running".equals(SpotifyImportJobs.snapshot(this).optString("status"))) {
            // resumeOnLeave makes leave and onStop restart the reader that is paused here.
            resumeOnLeave = true; SpotifyImportJobs.suspendReader(this);
        }
        // Any exception thrown here reaches connect's catch, which shows its message through fail.
        SpotifyImportSession.requireSupported(); if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            throw new IOException("Please update Android System WebView to sign in to Spotify."); try (InputStream asset = getAssets().open("spotify-import.js");ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Reads the whole asset into memory in 4 KB steps and decodes it as UTF-8.
            byte[] buffer = new byte[4096]; int count; while ((count=asset.read(buffer)) != -1) output.write(buffer,0,count); script=output.toString("UTF-8"); }
        try (InputStream asset = getAssets().open("spotify-login-ui.js");ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count; while ((count=asset.read(buffer)) != -1) output.write(buffer,0,count); loginScript=output.toString("UTF-8"); }
        // The login script starts with two globals telling it whether Apple and Google sign-in are
        // enabled.
        loginScript=("window.__spotAppleLoginEnabled="+appleSignInEnabled+";window.__spotGoogleLoginEnabled="+googleSignInEnabled+";\n")+loginScript;
        // If preparing the profile fails the new view is destroyed and web cleared, so the next
        // call starts from scratch rather than reusing a half-built view.
        web = new WebView(new MutableContextWrapper(SpotifyWebImportActivity.this)); try { SpotifyImportSession.prepare(web,importProfileName); } catch (Exception error) { web.destroy(); web=null; throw error; }
        // Pages get JavaScript and DOM storage but no file or content access, geolocation, mixed
        // content or unprompted media playback.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setGeolocationEnabled(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setMediaPlaybackRequiresUserGesture(true);
        // Spotify pages get a desktop user agent; provider sign-in may switch
        // back to the WebView's own one.
        nativeSignInUserAgent = settings.getUserAgentString();
        // Spotify pages are served this desktop agent; ensureWeb picks the native one instead
        // whenever transitionSignInUserAgent has set providerNativeUserAgent before rebuilding.
        spotifyLayoutUserAgent = desktopAgent(nativeSignInUserAgent);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true); settings.setUserAgentString(providerNativeUserAgent?nativeSignInUserAgent:spotifyLayoutUserAgent);
        // When document-start scripts are supported the login script runs on every Spotify account
        // and open page before its own scripts; revealLogin also evaluates it after load.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) WebViewCompat.addDocumentStartJavaScript(web,
                loginScript, new HashSet<>(Arrays.asList("https://accounts.spotify.com","https://open.spotify.com"))); CookieManager cookie = WebViewCompat.getProfile(web).getCookieManager();
        // Cookies are taken from the WebView's profile; JSON that cannot be parsed, or that accept
        // rejects by throwing, ends the read through fail, and messages from a replaced WebView
        // are ignored.
        cookie.setAcceptCookie(true); cookie.setAcceptThirdPartyCookies(web,true); importTransport=new SpotifyImportTransport(web); importTransport.receiver =
                (view,json) -> { if (!destroyed && view==web) { try { accept(new JSONObject(json)); } catch (Exception e) { fail("Spotify returned an incomplete playlist. Please retry."); }}};
        web.setWebViewClient(new WebViewClient() {
            // Every main-frame start resets the Google approval monitor and offer, and keeps the
            // pending request method only when this URL is the same document as the pending
            // navigation.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { if (destroyed || view != web) return;
                googleApprovalMonitor.navigation();
                cancelGoogleApprovalOffer();
                committedSignInMethod=SpotifySignInRecovery.sameDocument(Uri.parse(url),Uri.parse(pendingSignInNavigation))?pendingSignInMethod:"";
                committedSignInNavigation=url;
                pendingSignInNavigation="";pendingSignInMethod="";
                noteProviderNavigation(url);
                // The header shows the current host so the user can see which site is asking for
                // credentials.
                domain.setText(Uri.parse(url).getHost()); boolean loginArrived=signInPage(url)||appleSignInPage(url)||googleSignInPage(url);
                // A redirect to sign-in stops the running read.
                if (loginArrived && ("reading".equals(phase) || "loading".equals(phase))) {
                    // Raising generation, clearing run and emptying the queue abandons the read;
                    // the user then gets up to 20 more sign-in polls after tapping Continue.
                    generation++; run=""; awaitingPage=false; receiving=false; handler.removeCallbacks(readTimeout); queue.clear(); current=null;
                    web.setEnabled(true); phase="signin"; signinPolls=20; setAction("Continue to import", () -> { signinPolls=20; inspectSignIn(); });
                    status.setText("Finish signing in on Spotify's page above.");
                }
                // On a sign-in page the cover hides the WebView until revealLogin sees the page
                // drawn; reaching a library page instead shows a library-loading overlay.
                if (loginArrived && "signin".equals(phase)) signInCover();
                else if ("signin".equals(phase)&&importPage(url)) showLoading("Finding your playlists","Loading your Spotify library…",-1);
                action.setVisibility(loginArrived&&"signin".equals(phase)?View.GONE:View.VISIBLE); }
            // Once the new page is about to be drawn: reveal sign-in pages, rearm the approval
            // monitor and, when eligible, schedule the Google approval offer.
            @Override public void onPageCommitVisible(WebView view,String url) { if (destroyed || view!=web) return;
                revealLogin(view,url); googleApprovalMonitor.schedule();
                if (canRefreshGoogleApproval()) handler.postDelayed(googleApprovalOffer,15000);
                // A library page during sign-in gets the import script and a 120-poll budget,
                // about 60 s at 500 ms per poll, for inspectSignIn to detect the account.
                if (view==web&&!destroyed&&"signin".equals(phase)&&importPage(url)) { signinPolls=120;
                    view.evaluateJavascript(script,value -> { if (view==web&&!destroyed&&"signin".equals(phase)) inspectSignIn(); }); } }
            // Returning true blocks the load and false lets the WebView continue; a destroyed or
            // replaced WebView is always blocked.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request) { if (destroyed || view!=web) return true;
                Uri uri = request.getUrl();
                // Subframes may only load over HTTPS.
                if (!request.isForMainFrame()) { return !"https".equals(uri.getScheme());
                }
                // Records Apple or Google entry pages before the policy check so the pending flags
                // below already reflect this navigation.
                noteProviderNavigation(uri.toString());
                // Only navigation allowed by the login policy proceeds; everything
                // else is blocked.
                if (SpotifyLoginPolicy.allows(uri,appleSignInEnabled&&"signin".equals(phase),appleSignInPending,
                        googleSignInEnabled&&"signin".equals(phase),googleSignInPending)) {
                    cancelGoogleApprovalOffer();
                    pendingSignInNavigation=uri.toString();pendingSignInMethod=request.getMethod();
                    googleApprovalMonitor.navigation();
                    return transitionSignInUserAgent(view,uri,request.getMethod()); }
                // Blocked links tapped by the user explain why nothing happened; blocked redirects
                // without a gesture fail silently.
                if (request.isForMainFrame()&&request.hasGesture()) new AlertDialog.Builder(SpotifyWebImportActivity.this)
                    .setMessage("To connect this import window, use the email or username option on Spotify's sign-in page.").setPositiveButton("OK",null).show();
                return true; }
            // Same-document history changes skip onPageStarted, so the approval offer is cancelled
            // here once it no longer applies and the monitor is rescheduled.
            @Override public void doUpdateVisitedHistory(WebView view,String url,boolean reloaded) {
                if (destroyed||view!=web) return; if (!canRefreshGoogleApproval()) cancelGoogleApprovalOffer();
                googleApprovalMonitor.schedule(); }
            // Finish events for a URL other than the current one are stale and ignored; on library
            // pages the import script runs and then either starts the awaited track read when the
            // path equals targetPath or checks sign-in.
            @Override public void onPageFinished(WebView view,String url) { if (destroyed || view!=web || !url.equals(view.getUrl())) return; revealLogin(view,url);
                // Flushes cookies after each finished page so the signed-in session persists in
                // the profile.
                WebViewCompat.getProfile(view).getCookieManager().flush(); googleApprovalMonitor.schedule();
                if (!importPage(url)) { if ("signin".equals(phase)) status.setText("challenge.spotify.com".equals(Uri.parse(url).getHost()) ? "Complete Spotify's verification above to continue." : appleSignInPage(url) ? "Complete Apple's sign-in above to return to Spotify." : googleSignInPage(url) ? "Complete Google's sign-in above to return to Spotify." : "Complete Spotify's sign-in form above.");
                    return;
                } web.evaluateJavascript(script,value -> { if (destroyed) return; if (awaitingPage && targetPath.equals(normalizedPath(Uri.parse(url).getPath()))) { awaitingPage=false; startScan("tracks",targetPath); }
                else if ("signin".equals(phase)) inspectSignIn(); }); }
            // Only main-frame errors matter; subresource failures are left to the page.
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error) { if (destroyed || view!=web || !request.isForMainFrame() || destroyed) return;
                // A failed preload stays silent; the welcome panel remains usable.
                if ("welcome".equals(phase)) { loginPreloaded=false; return; }
                fail("Couldn't reach Spotify. Check your connection and try again."); }
            // Returning true reports the crash as handled so the app keeps running; a view that is
            // no longer current just goes away.
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail) { if (view != web) return true;
                // Drop the dead WebView; fail visibly only outside the welcome screen.
                googleApprovalMonitor.navigation();
                cancelGoogleApprovalOffer();
                // Same reset as an abandoned read: later callbacks and messages from the dead
                // renderer are discarded.
                generation++; run=""; awaitingPage=false; receiving=false; queue.clear(); current=null;
                // With web null the next connect or retry builds a fresh WebView through
                // ensureWeb.
                stage.removeView(view); view.destroy(); if (web == view) web=null; loginPreloaded=false; signInDocumentVisible=false;
                if ("welcome".equals(phase)) return true;
                fail("Spotify's browser closed. Your saved music is safe; tap Try again to reconnect."); return true; } });
        // Index 0 keeps the WebView underneath the panel and loading overlay that cover it.
        stage.addView(web,0,new FrameLayout.LayoutParams(-1,-1)); }

    /**
     * Hides the action button only when the approval offer had taken it over, leaving other uses
     * of the button alone.
     */
    void cancelGoogleApprovalOffer() { handler.removeCallbacks(googleApprovalOffer); if (googleApprovalOfferVisible&&action!=null) action.setVisibility(View.GONE); googleApprovalOfferVisible=false; }

    /**
     * The reload offer is one-time per Google sign-in attempt; noteProviderNavigation resets
     * googleApprovalRefreshUsed when a new Google entry page opens.
     */
    boolean canRefreshGoogleApproval() { if (destroyed||web==null||!"signin".equals(phase)||!googleSignInEnabled||googleApprovalRefreshUsed) return false;
        Uri current=Uri.parse(web.getUrl()==null?"":web.getUrl());
        return SpotifySignInRecovery.eligible(current,Uri.parse(committedSignInNavigation),committedSignInMethod,googleSignInPending,false)||googleApprovalMonitor.verifiedCurrentGet(); }

    /**
     * Re-checks eligibility when the delayed offer fires, since the page may have changed during
     * the 15 s wait.
     */
    void offerGoogleApprovalRefresh() { if (!canRefreshGoogleApproval()) return; googleApprovalOfferVisible=true;
        status.setText("If you already approved the prompt on your phone, check for Google's response.");
        setAction("I approved on my phone",this::refreshGoogleApproval); }

    /**
     * Reloads the current page once as a GET; setting the pending navigation lets onPageStarted
     * record GET as the committed method for the next eligibility check.
     */
    void refreshGoogleApproval() { if (!canRefreshGoogleApproval()) { cancelGoogleApprovalOffer(); return; }
        String url=web.getUrl(); googleApprovalRefreshUsed=true; cancelGoogleApprovalOffer(); googleApprovalMonitor.navigation();
        status.setText("Checking Google's approval…"); web.stopLoading();
        pendingSignInNavigation=url; pendingSignInMethod="GET"; web.loadUrl(url); }

    // Recreates the WebView with the native user agent when entering Google
    // sign-in and with the desktop one when returning to the library.
    boolean transitionSignInUserAgent(WebView view,Uri next,String method) { if (view!=web || destroyed || !"signin".equals(phase) || !"GET".equalsIgnoreCase(method)) return false;
        // Only GET navigations during sign-in can switch agents: entering Google sign-in from the
        // desktop agent selects the native one, and a library GET while native selects the desktop
        // one again.
        boolean useNative=!providerNativeUserAgent&&SpotifyLoginPolicy.google(next,googleSignInEnabled,googleSignInPending);
        boolean useSpotifyLayout=providerNativeUserAgent&&SpotifyLoginPolicy.libraryGet(next,method);
        // providerNativeUserAgent is set before the rebuild so ensureWeb picks the matching agent
        // for the new view.
        if (!useNative&&!useSpotifyLayout) return false; String desired=useNative?nativeSignInUserAgent:spotifyLayoutUserAgent; providerNativeUserAgent=useNative;
        // Nothing needs rebuilding when the view already uses the wanted agent, and the WebView
        // simply proceeds.
        if (desired.equals(view.getSettings().getUserAgentString())) return false;
        WebViewClient client=view.getWebViewClient(); googleApprovalMonitor.navigation(); cancelGoogleApprovalOffer();
        // Detaches the transport and bumps generation so the old view's messages and callbacks are
        // discarded.
        generation++; if (importTransport!=null) importTransport.receiver=null; importTransport=null; web=null;
        // Cookies are flushed before destroying the view so the session carries into the rebuilt
        // WebView on the same profile.
        WebViewCompat.getProfile(view).getCookieManager().flush(); view.stopLoading(); stage.removeView(view); view.destroy();
        // The old client is reused on the new view, and the URL is loaded as a pending GET so
        // onPageStarted keeps its method.
        try { ensureWeb(); web.setWebViewClient(client); pendingSignInNavigation=next.toString(); pendingSignInMethod="GET";
            web.loadUrl(next.toString()); } catch (Exception e) { fail("Couldn't continue Spotify sign-in. Please try again."); }
        return true; }

    /**
     * Opening an Apple or Google entry page marks that provider pending and clears the other, and
     * sets the loginMethod reported in login analytics.
     */
    void noteProviderNavigation(String value) { Uri uri = Uri.parse(value == null ? "" : value);
        if (appleSignInEnabled&&"signin".equals(phase)&&SpotifyLoginPolicy.appleEntry(uri)) { appleSignInPending = true; googleSignInPending=false; loginMethod = "apple"; }
        if (googleSignInEnabled&&"signin".equals(phase)&&SpotifyLoginPolicy.googleEntry(uri)) { googleApprovalRefreshUsed=false; cancelGoogleApprovalOffer(); googleSignInPending=true; appleSignInPending=false; loginMethod = "google"; } }
    boolean appleSignInPage(String value) { return SpotifyLoginPolicy.apple(Uri.parse(value==null?"":value),appleSignInEnabled&&"signin".equals(phase),appleSignInPending); }
    boolean googleSignInPage(String value) { return SpotifyLoginPolicy.google(Uri.parse(value==null?"":value),googleSignInEnabled&&"signin".equals(phase),googleSignInPending); }

    /**
     * Only acts on the current document of a sign-in, Apple or Google page during sign-in; other
     * pages keep the cover in place.
     */
    void revealLogin(WebView view, String url) { if (destroyed || view != web || !"signin".equals(phase) || !url.equals(view.getUrl())) return;
        final String host = Uri.parse(url).getHost(); if (!signInPage(url)&&!appleSignInPage(url)&&!googleSignInPage(url)) return; if ("challenge.spotify.com".equals(host)) {
            status.setText("Complete Spotify's verification above to continue."); action.setVisibility(View.GONE); }
        // postVisualStateCallback waits until this document is actually drawn before the cover is
        // removed, so the user never sees a blank or half-loaded page.
        final Runnable show = () -> { if (destroyed || view != web || !"signin".equals(phase) || !url.equals(view.getUrl())) return;
            view.postVisualStateCallback(generation,new WebView.VisualStateCallback() { @Override public void onComplete(long requestId) {
            if (!destroyed && view == web && "signin".equals(phase) && url.equals(view.getUrl())) { hideLoading(); hidePanel(); signInDocumentVisible = true;
            // Records the verification step once per login operation, the first time a challenge
            // page becomes visible.
            if ("challenge.spotify.com".equals(host) && !analyticsLoginId.isEmpty() && analyticsVerificationShownAt == 0) {
                analyticsVerificationShownAt = System.currentTimeMillis(); analyticsLoginStage = "verification_required";
                SpotifyImportAnalytics.send(SpotifyWebImportActivity.this,"login",analyticsLoginId,
                        analyticsLoginStage,++analyticsLoginSequence,analyticsLoginAt,loginContext()); }}}}); };
        // Provider pages are shown at once; Spotify pages first get the login script evaluated so
        // it has run before they are revealed.
        if (appleSignInPage(url) || googleSignInPage(url)) { status.setText(appleSignInPage(url)
                ? "Complete Apple's sign-in above to return to Spotify."
                : "Complete Google's sign-in above to return to Spotify."); action.setVisibility(View.GONE); show.run(); }
        else view.evaluateJavascript(loginScript,value -> show.run()); }

    /**
     * Without a stored connection and no library page open, retrying means signing in again;
     * otherwise discovery resumes.
     */
    void retryDiscovery() { if (!getSharedPreferences("spotify_web_import", MODE_PRIVATE).getBoolean("connected",false) && (web==null||!importPage(web.getUrl()))) connect();
        else startDiscovery(true); }

    /**
     * Returns null when no login operation was started in this screen, so discovery is started
     * without login details.
     */
    JSONObject loginContext() { if (analyticsLoginId.isEmpty()) return null; try { return SpotifyImportAnalytics.identity(this)
        .put("login_operation_id",analyticsLoginId)
        .put("login_method",loginMethod).put("verification_shown_at",analyticsVerificationShownAt)
        .put("verification_passed_at",analyticsVerificationPassedAt); } catch (JSONException ignored) { return null; } }

    void connect() {
        // Start a fresh login operation for analytics.
        SpotifyImportAnalytics.clearAccount(this);
        // Each connect starts a new login operation id and sequence; later stages send
        // ++analyticsLoginSequence.
        analyticsLoginId = UUID.randomUUID().toString();
        analyticsLoginAt = System.currentTimeMillis();
        appleSignInPending = false; googleSignInPending=false; loginMethod = "spotify"; analyticsVerificationPassedAt = 0; analyticsVerificationShownAt = 0;
        analyticsLoginStage = "opened"; analyticsLoginSequence = 1;
        SpotifyImportAnalytics.send(this,"login",analyticsLoginId,"opened",1L,analyticsLoginAt,null);
        // Sign-in gets 120 polls; the Continue button stays hidden but wired so onPageStarted can
        // show it when a non-sign-in page loads.
        try { ensureWeb();phase="signin";requestedLogin=true;signinPolls=120;web.setEnabled(true);signInCover();
            setAction("Continue to import",() -> { signinPolls=20;inspectSignIn(); });
            action.setVisibility(View.GONE);
            // Reuses a preloaded page: a library page means the user is already signed in, and a
            // sign-in page only needs revealing.
            String currentUrl = web.getUrl();
            // Reuse a preloaded page instead of loading the sign-in page again.
            if (loginPreloaded) { if (currentUrl != null && importPage(currentUrl)) web.evaluateJavascript(script,value -> { if (web != null&&!destroyed&&"signin".equals(phase)) inspectSignIn(); });
            else { if (currentUrl != null) revealLogin(web,currentUrl); }
            }else { loginPreloaded=true;web.loadUrl("https://accounts.spotify.com/en/login?continue="+Uri.encode(LIBRARY)); }
        } catch (Exception e) { fail(e.getMessage()); } }

    /**
     * Off the library page the status says what to finish and the chain stops; onPageCommitVisible
     * or onPageFinished starts it again on a library page.
     */
    void inspectSignIn() { if (web == null || destroyed || !"signin".equals(phase)) return; handler.removeCallbacks(loginPoll); if (!importPage(web.getUrl())) { status.setText(
        "challenge.spotify.com".equals(Uri.parse(web.getUrl()==null?"":web.getUrl()).getHost()) ? "Complete Spotify's verification above to continue." : "Finish signing in on Spotify's page above."); return; }
        // evaluateJavascript returns its result JSON-encoded, so JSONTokener first decodes the
        // string literal and the result is then parsed as an object.
        WebView expected = web; web.evaluateJavascript("JSON.stringify(window.SpotWebImport ? window.SpotWebImport.inspect() : {})",value -> {
            if (destroyed || !"signin".equals(phase) || expected != web) return; try { JSONObject result = new JSONObject(String.valueOf(new JSONTokener(value).nextValue()));
                if (result.optBoolean("signedIn")) { SpotifyImportAnalytics.account(this,result.optJSONObject("account"));
                    analyticsLoginStage = "authenticated"; if (analyticsVerificationShownAt > 0) analyticsVerificationPassedAt = System.currentTimeMillis();
                    if (!analyticsLoginId.isEmpty()) SpotifyImportAnalytics.send(this,"login",analyticsLoginId,analyticsLoginStage,++analyticsLoginSequence,analyticsLoginAt,loginContext());
                    getSharedPreferences("spotify_web_import", MODE_PRIVATE).edit().putBoolean("connected",true).apply();
                    // A stored discovery waiting for login resumes first; otherwise a waiting
                    // import job is resumed, or a fresh library scan starts.
                    if ("needs_login".equals(SpotifyDiscoveryState.snapshot(this).optString("status"))) { startDiscovery(false); return; }
                    // The paused job is marked authenticated and resumed by its service, after the
                    // WebView is released.
                    if (SpotifyImportJobs.needsLogin(this)) { try { SpotifyImportJobs.authenticated(this); releaseWeb(); SpotifyImportService.resume(this); returnToLibrary(); } catch (Exception e) { fail(e.getMessage()); } }
                    else startScan("library",""); return; } status.setText("Waiting for your Spotify library…"); } catch (Exception ignored) { status.setText("Waiting for your Spotify library…"); }
            // Post-decrement: the chain reschedules while the count before decrementing is
            // positive, so 20 allows at most 20 further polls.
            if (signinPolls-->0) handler.postDelayed(loginPoll,500); });
    }

    void startScan(String type,String path) { startScan(type,path,false); }
    /**
     * Library scans go to the discovery service; any other type is read in this WebView by the
     * injected script.
     */
    void startScan(String type,String path,boolean resume) { if (destroyed) return; if ("library".equals(type)) startDiscovery(resume); else startDocumentRead(type,path,resume); }

    /**
     * Precondition for non-library reads: current is set, because its title is shown; discovery
     * counters are only zeroed for a fresh library read.
     */
    void startDocumentRead(String type,String path,boolean resume) { if (destroyed) return; resumingDiscovery=resume&&"library".equals(type); if ("library".equals(type)&&!resume) discoveryTotal=discoveryRemaining=discoveryChecked=0; mode=type; phase="reading";
        // A new run id makes accept ignore any message from an earlier run, and disabling the
        // WebView stops touches from changing the page mid-read.
        receiving=false;received=new JSONArray();receipt=null;run=UUID.randomUUID().toString();web.setEnabled(false);
        handler.removeCallbacks(readTimeout);handler.postDelayed(readTimeout,30000);showLoading(scanTitle(),"library".equals(mode)?"Finding playlists in your Spotify library…":current.optString("title")+"\nLoading all songs…",0);
        if (resumingDiscovery&&discoveryTotal>0) showScanProgress(discoveryChecked,discoveryTotal,true);status.setText("You can cancel at any time.");setAction("Cancel",this::cancel);
        try { JSONObject options=new JSONObject().put("run",run).put("mode",mode).put("path",path).put("resume",resumingDiscovery);
            // The script is evaluated again with the start call, so window.SpotWebImport exists
            // even if the page reloaded.
            web.evaluateJavascript(script+"\nwindow.SpotWebImport.start("+options+");",null); } catch (Exception e) { fail("Could not read this Spotify page. Please retry."); } }

    /**
     * Messages must carry the active run id and arrive during reading; everything else, including
     * late or duplicate results, is dropped silently.
     */
    void accept(JSONObject message) throws Exception { if (run.isEmpty() || !run.equals(message.optString("run")) || !"reading".equals(phase)) return; String kind=message.optString("kind");
        // Each progress message refreshes the 30 s timeout; library progress also updates the
        // discovery counters used when resuming.
        if ("progress".equals(kind)) { if ("library".equals(mode)) { discoveryChecked=message.optInt("loaded");discoveryTotal=message.optInt("total"); }
            handler.removeCallbacks(readTimeout);handler.postDelayed(readTimeout,30000);showScanProgress(message.optInt("loaded"),message.optInt("total"),message.optBoolean("recovering")); return; }
        if ("error".equals(kind)) { fail(message.optString("message","Could not read this playlist.")); return; }
        // A second begin or negative counts throw, and the transport receiver turns the throw into
        // fail.
        if ("begin".equals(kind)) { if (receiving) throw new IOException("Duplicate result");expectedCount=message.getInt("count");expectedTotal=message.getInt("total");
            expectedSkipped=message.getInt("skipped");if (expectedCount<0||expectedTotal<0||expectedSkipped<0) throw new IOException("Invalid count");receiving=true;receipt=message;return; }
        // Chunks must arrive in order and hold at most 50 items without exceeding count, e.g.
        // count 120 arrives as offsets 0, 50 and 100 with 50, 50 and 20 items.
        if ("chunk".equals(kind)) { JSONArray chunk=message.getJSONArray("items"); if (!receiving||message.getInt("offset")!=received.length()||chunk.length()>50||received.length()+chunk.length()>expectedCount) throw new IOException("Invalid chunk");
            // Track items must pass MusicLibrary.valid and library items need a playlist or Liked
            // Songs URI.
            for (int index=0;index<chunk.length();index++) { JSONObject item=chunk.getJSONObject(index); if ("tracks".equals(mode)?!MusicLibrary.valid(item):!validUri(item.optString("uri"))) throw new IOException("Invalid metadata");
                received.put(item); } return; }
        // The end message must repeat count and total, and for tracks read plus skipped must equal
        // total, e.g. 95 + 5 = 100.
        if ("end".equals(kind)) { if (!receiving||received.length()!=expectedCount||message.getInt("count")!=expectedCount||message.getInt("total")!=expectedTotal||"tracks".equals(mode)&&expectedCount+expectedSkipped!=expectedTotal) throw new IOException("Incomplete result");
            run="";receiving=false;handler.removeCallbacks(readTimeout);web.setEnabled(true); if ("library".equals(mode)) {
                // checked defaults to total, meaning every library item was examined.
                int checked=receipt.optInt("checked",expectedTotal);
                // Fewer checked than total is only accepted when the begin message is marked
                // incomplete, and results can never outnumber checked items.
                if (checked<0||checked>expectedTotal||expectedCount>checked||checked<expectedTotal&&!receipt.optBoolean("incomplete")) throw new IOException("Incomplete discovery result");
                discoveryChecked=checked;
                // e.g. total 300 and checked 280 leave 20 remaining, which the picker offers to
                // retry.
                discoveryRemaining=Math.max(0,(discoveryTotal=expectedTotal)-checked);
                getSharedPreferences("spotify_web_import",MODE_PRIVATE).edit().putBoolean("connected",true).apply();
                // Only sources SpotifyImportJobs.importableSource accepts are listed, and
                // unavailable ones are listed but never selectable.
                choices.clear();Set<String> importable=new HashSet<>();for (int i=0;i<received.length();i++) { JSONObject playlist=received.getJSONObject(i); if (SpotifyImportJobs.importableSource(playlist)) {
                    choices.add(playlist); if (!playlist.optBoolean("unavailable")) importable.add(playlist.getString("uri")); }}
                // A resumed scan keeps the user's ticks that are still importable; a fresh scan
                // starts with none ticked.
                if (resumingDiscovery) selected.retainAll(importable); else selected.clear();
                if (discoveryRemaining>0) Telemetry.event(this,"spotify_import_discovery",new JSONObject().put("status","incomplete").put("checked",checked).put("total",expectedTotal)
                        .put("playlists",choices.size()).put("missing_indices",receipt.optJSONArray("missing")));
                // A new result always opens the picker on its first page.
                page=0;picker();
            } else savePlaylist(received,receipt);
        }
    }
    /**
     * Accepts a playlist URI with exactly 22 letters or digits, or the Liked Songs URI.
     */
    static boolean validUri(String uri) { return uri.matches("spotify:playlist:[A-Za-z0-9]{22}")||"spotify:collection:tracks".equals(uri); }

    /**
     * Rebuilds the whole panel on every call, so each select-all or page change redraws it from
     * choices and selected.
     */
    void picker() { phase="picker";if(web!=null)web.setEnabled(true);newPanel("Import your playlists","Choose the playlists to bring into My Library. Your Spotify playlists stay unchanged.");retryMissing=null;int importable=0;
        for (JSONObject choice:choices) if (!choice.optBoolean("unavailable")) importable++;
        // Unavailable playlists stay visible but disabled, with a count of how many cannot be
        // imported.
        if (choices.size()>importable) panel.addView(label(choices.size()-importable + " playlists are marked unavailable by Spotify and cannot be imported.",15,0xFFFFD27D));
        if (discoveryRemaining>0) { panel.addView(label(discoveryRemaining+" library items haven't loaded yet. "+importable+" playlists are available below.",15,0xFFFFD27D));
            // Retrying resumes discovery, so already checked items and current ticks are kept.
            retryMissing=button("Retry remaining items",false,()->startScan("library","",true)); panel.addView(retryMissing); }
        if (choices.isEmpty()) panel.addView(label("No playlists found in this Spotify library.",16,0xFFB3B3B3));
        else { int available=importable; panel.addView(button(selected.size()==available?"Clear selection":"Select all",false,() -> { if (selected.size()==available) selected.clear();
            else for (JSONObject choice:choices) if(!choice.optBoolean("unavailable")) selected.add(choice.optString("uri"));
            // Clamps page to the last page, e.g. 120 choices give a last page of (120-1)/50 = 2,
            // so page 5 shows items 101–120; the select-all button clears the selection only when
            // everything importable is ticked.
            SpotifyDiscoveryState.selection(this,selected);picker(); }));int shownPage=page=Math.max(0,Math.min(page,(choices.size()-1)/50)),firstIndex=shownPage*50,lastIndex=Math.min(firstIndex+50,choices.size());
            panel.addView(label((firstIndex+1)+"–"+lastIndex+" of "+choices.size()+" playlists",13,0xFFB3B3B3));for (int position=firstIndex;position<lastIndex;position++) { JSONObject choice=choices.get(position);
            String uri=choice.optString("uri");CheckBox box=new CheckBox(this);boolean blocked=choice.optBoolean("unavailable");
            box.setText(choice.optString("title")+(blocked?"\n"+choice.optString("reason","Unavailable on Spotify"):""));box.setEnabled(!blocked);
            box.setTextSize(17);box.setTextColor(blocked?0xFF999999:Color.WHITE);box.setButtonTintList(ColorStateList.valueOf(0xFF1ED760));box.setPadding(dp(4),dp(12),dp(4),dp(12));
            // Every tick change is stored at once through SpotifyDiscoveryState.selection so it
            // survives the process being stopped.
            box.setChecked(!blocked&&selected.contains(uri));box.setOnCheckedChangeListener((b,checked) -> {if (checked) selected.add(uri);else selected.remove(uri);
            SpotifyDiscoveryState.selection(this,selected);updateSelection();});panel.addView(box);}
            if (shownPage>0) panel.addView(button("Previous page",false,() -> {page--;picker();}));
            if (lastIndex<choices.size()) panel.addView(button("Next page",false,() -> {page++;picker();}));}
        // A refresh restarts discovery from scratch, which clears the selection when results
        // arrive.
        panel.addView(button("Refresh Spotify library",false,() -> {hidePanel();startScan("library","");}));status.setText("Your songs are imported first. Download them later if you want offline access.");
        setAction("Import selected",this::importSelected);updateSelection(); }
    /**
     * The import button is disabled and faded while nothing is ticked.
     */
    void updateSelection() { action.setText("Import selected ("+selected.size()+")");action.setEnabled(!selected.isEmpty());action.setAlpha(selected.isEmpty()?.45f:1); }

    /**
     * Builds the job in picker order, not tick order, and skips unavailable or stale URIs.
     */
    void importSelected() { JSONArray selectedSources=new JSONArray();
        for(JSONObject choice:choices) if (!choice.optBoolean("unavailable")&&selected.contains(choice.optString("uri"))) selectedSources.put(choice);
        if(selectedSources.length()==0)return;
        // The WebView is released before enqueueing, and handed_off stops onStop from resuming the
        // old reader a second time.
        try { releaseWeb(); SpotifyImportJobs.enqueue(this,selectedSources);selected.clear();SpotifyDiscoveryState.selection(this,selected);phase="handed_off";returnToLibrary();
        } catch (Exception e) { fail(e.getMessage()); } }

    /**
     * An exhausted queue ends at done; otherwise a Liked Songs URI maps to /collection/tracks and
     * a playlist URI to /playlist/ plus its id.
     */
    void nextPlaylist() { if (destroyed) return; if (queueIndex>=queue.size()) { done(); return; } current=queue.get(queueIndex); String uri=current.optString("uri");
        targetPath="spotify:collection:tracks".equals(uri)?"/collection/tracks":"/playlist/"+uri.substring("spotify:playlist:".length());phase="loading";awaitingPage=true;showLoading("Reading playlist "+(queueIndex+1)+" of "+queue.size(),current.optString("title")+"\nLoading all songs…",0);
        // awaitingPage makes onPageFinished start the track read once the loaded path equals
        // targetPath.
        handler.removeCallbacks(readTimeout);handler.postDelayed(readTimeout,30000);status.setText("You can cancel at any time.");setAction("Cancel",this::cancel);web.loadUrl("https://open.spotify.com"+targetPath); }

    /**
     * Generation, source, skipped count and path are captured first because the main thread may
     * change or abandon them before the worker runs.
     */
    void savePlaylist(JSONArray items,JSONObject metadata) { int active=generation;JSONObject source=current;int skippedCount=expectedSkipped;String sourcePath=targetPath;
        phase="saving";showLoading("Saving playlist "+(queueIndex+1)+" of "+queue.size(),current.optString("title")+"\n"+items.length()+" songs read",100);status.setText("Saving songs to My Library…");storage.execute(() -> { try { if(destroyed||active!=generation)return;String uri=source.getString("uri"); JSONObject playlist=new JSONObject().put("title",source.optString("title",metadata.optString("title"))).put("source","spotify-web").put("sourceUrl","https://open.spotify.com"+sourcePath);
        // Liked Songs are stored per owner, so a missing owner fails this playlist rather than
        // saving it unassigned.
        if ("spotify:collection:tracks".equals(uri)) { String owner=metadata.optString("owner"); if (owner.isEmpty()) throw new IOException("Spotify did not identify the owner of Liked Songs. Please open Liked Songs and retry.");
            MusicLibrary.importLikedSongs(getApplicationContext(),owner,playlist,items); }
        else MusicLibrary.importSpotifyPlaylist(getApplicationContext(),playlist.put("id",uri.substring("spotify:playlist:".length())),items);
        // Counters and the next playlist are handled back on the main thread, and only when no
        // cancel or reset happened meanwhile.
        handler.post(() -> {if(destroyed||active!=generation)return;imported++;songs+=items.length();skipped+=skippedCount;queueIndex++;nextPlaylist();}); }
        catch (Exception e) { handler.post(() -> {if(destroyed||active!=generation)return;fail(e.getMessage());}); } }); }
    /**
     * Stops the timeout and any active run, and gives touches back to the WebView.
     */
    void fail(String message) { if (destroyed) return; handler.removeCallbacks(readTimeout); run=""; awaitingPage=false; receiving=false; if (web != null) web.setEnabled(true);
        // During a queued read a failure is recorded and the queue moves to the next playlist
        // instead of showing an error.
        if (current != null && queueIndex < queue.size() && !"picker".equals(phase) && !"signin".equals(phase)) { failures.add(current.optString("title")+": "+message);queueIndex++;nextPlaylist();return; }
        // Outside a queued read the error panel replaces the screen and Try again goes through
        // retryDiscovery.
        phase="error";newPanel("Couldn't read Spotify yet",message == null ? "Please try again." : message);
        status.setText("Your existing playlists and downloads are unchanged.");setAction("Try again",this::retryDiscovery); }

    /**
     * Summarises the finished queue, including skipped items and per-playlist failures.
     */
    void done() { phase="done"; newPanel("Your music is here","Imported "+imported+" playlist"+(imported==1?"":"s")+" · "+songs+" songs."); if (skipped>0)
        panel.addView(label("Skipped "+skipped+" unavailable songs or episodes.",14,0xFFB3B3B3)); for (String failure:failures) panel.addView(label(failure,14,0xFFFFAAA5));
        panel.addView(button("Import more playlists",false,this::picker)); status.setText("Ready in My Library."); setAction("Open My Library",this::leave); }

    /**
     * Cancelling discovery stops the service and its poll; clearing discoveryViewKey makes the
     * next attach redraw even an unchanged job.
     */
    void cancel() { if ("discovering".equals(phase)) { SpotifyDiscoveryService.cancel(this); handler.removeCallbacks(discoveryPoll);
        // For a WebView read, raising generation and clearing run discards anything still in
        // flight from the page.
        discoveryViewKey=""; if (!choices.isEmpty()) picker(); else welcome(); return; } generation++;handler.removeCallbacks(readTimeout);handler.removeCallbacks(loginPoll);run="";awaitingPage=false;receiving=false;
        // The page script is told to stop only on library pages, where it was injected.
        if(web!=null){web.stopLoading();web.setEnabled(true); if(importPage(web.getUrl()))web.evaluateJavascript("window.SpotWebImport && window.SpotWebImport.cancel()",null);}
        // Returns to the picker when results exist, else to welcome.
        queue.clear();current=null;if(!choices.isEmpty())picker();else welcome(); }
    /**
     * Fully tears down sign-in and reading: pending navigation state, every queued handler
     * callback, the transport and the WebView, with cookies flushed first.
     */
    void releaseWeb() { googleApprovalMonitor.navigation(); cancelGoogleApprovalOffer(); pendingSignInNavigation=pendingSignInMethod=committedSignInNavigation=committedSignInMethod=""; generation++; handler.removeCallbacksAndMessages(null); run=""; awaitingPage=false; receiving=false;
        if(importTransport!=null){importTransport.receiver=null;importTransport=null;}
        if(web!=null){WebViewCompat.getProfile(web).getCookieManager().flush();web.stopLoading();stage.removeView(web);web.destroy();web=null;}
        // Resets provider state so the next WebView starts with the desktop agent and no pending
        // Apple or Google sign-in.
        loginPreloaded=false;signInDocumentVisible=false;appleSignInPending=googleSignInPending=false;providerNativeUserAgent=false; }
    /**
     * CLEAR_TOP with SINGLE_TOP brings back the existing main screen rather than stacking a new
     * one.
     */
    void returnToLibrary() { startActivity(new Intent(this,MainActivity.class).putExtra("downloads",true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));finish(); }
    /**
     * Resumes the paused import only when this screen paused one.
     */
    void leave() { releaseWeb(); if (resumeOnLeave) SpotifyImportService.resume(this); returnToLibrary(); }

    /**
     * Stops any earlier discovery poll before choosing how discovery starts.
     */
    void startDiscovery(boolean resume) { handler.removeCallbacks(discoveryPoll);
        // A signed-in library page is handed to the discovery service instead of
        // loading a new one; its bridge is detached from this screen first.
        WebView foreground=null;SpotifyImportTransport transferredBridge=null;
        // A fresh scan from an open library page hands that WebView and its bridge to the
        // discovery service; both are detached from this screen first so its callbacks no longer
        // act on them.
        if (!resume&&web!=null&&importTransport!=null&&importPage(web.getUrl())) { foreground=web;transferredBridge=importTransport;web=null;importTransport=null;transferredBridge.receiver=null;
            // The plain client replaces this screen's, which would otherwise keep reacting to the
            // handed-off page.
            generation++;handler.removeCallbacksAndMessages(null);run="";awaitingPage=false;receiving=false;stage.removeView(foreground);foreground.setWebViewClient(new WebViewClient());
        } else releaseWeb();
        mode="library";phase="discovering";discoveryViewKey="";
        showLoading("Finding your playlists","Loading your saved Spotify library…",-1);setAction("Cancel",this::cancel);
        // Resumed scans send no login context; only a fresh scan reports which login started it.
        if (foreground!=null) SpotifyDiscoveryService.startWithPage(this,foreground,transferredBridge,resume?null:loginContext()); else SpotifyDiscoveryService.start(this,resume,resume?null:loginContext());
        // Shows the current job state at once, then polls every 350 ms.
        attachDiscovery(false); handler.postDelayed(discoveryPoll,350); }

    // Shows the state of the discovery job, if there is one.
    boolean attachDiscovery(boolean afterRecreate) { JSONObject job = SpotifyDiscoveryState.snapshot(this); String state=job.optString("status","idle");
        // Idle or cancelled jobs show nothing; outside recreation only an active discovering phase
        // may attach.
        if ("idle".equals(state)||"cancelled".equals(state)) return false; if (!afterRecreate&&!"discovering".equals(phase)) return false;
        // A running job shows progress, keeps its service going and keeps polling.
        discoveryJobId=job.optString("id"); if ("running".equals(state)) { phase="discovering"; mode="library"; discoveryChecked=job.optInt("checked");
            discoveryTotal=job.optInt("total"); showScanProgress(discoveryChecked,discoveryTotal,job.optBoolean("recovering")); setAction("Cancel",this::cancel);
            status.setText("This scan keeps running when you leave the app or turn off the screen."); SpotifyDiscoveryService.resume(this);
            handler.removeCallbacks(discoveryPoll); handler.postDelayed(discoveryPoll,350); return true; }
        // The key changes only when the job or its status or update time changes, so the 350 ms
        // polls do not rebuild an unchanged picker and reset the user's scroll.
        String viewKey=discoveryJobId+":"+state+":"+job.optLong("updatedAt"); if (viewKey.equals(discoveryViewKey)) return true; discoveryViewKey=viewKey;
        // Any finished state other than complete or partial shows an error, with a sign-in button
        // when the job needs login.
        if (!"complete".equals(state)&&!"partial".equals(state)) { phase="error";
            newPanel("needs_login".equals(state)?"Sign in to continue":"Couldn't finish the saved scan",
                    job.optString("error","Please try again."));
            status.setText("Your saved playlists and downloads are unchanged.");
            setAction("needs_login".equals(state)?"Sign in with Spotify":"Retry saved scan",
                    "needs_login".equals(state)?this::connect:()->startDiscovery(true)); return true; }
        // Stored choices are filtered again with validUri and importableSource before being
        // listed.
        choices.clear(); JSONArray playlists=job.optJSONArray("choices"); Set<String> importable=new HashSet<>();
        if (playlists!=null) for (int i=0;i<playlists.length();i++) { JSONObject playlist=playlists.optJSONObject(i);
            if (playlist!=null&&validUri(playlist.optString("uri"))&&SpotifyImportJobs.importableSource(playlist)) { choices.add(playlist);
                if (!playlist.optBoolean("unavailable")) importable.add(playlist.optString("uri")); }}
        // After recreation with no saved ticks, the selection stored with the job is restored.
        if (afterRecreate&&selected.isEmpty()) { JSONArray saved=job.optJSONArray("selected"); if (saved!=null) for (int i=0;i<saved.length();i++) selected.add(saved.optString(i)); }
        // Ticks are trimmed to importable URIs, then remaining items are derived, e.g. 280 checked
        // of 300 leaves 20.
        selected.retainAll(importable); discoveryChecked=job.optInt("checked"); discoveryTotal=job.optInt("total"); discoveryRemaining=Math.max(0,discoveryTotal-discoveryChecked);
        picker(); return true; }

    /**
     * Returning to a signing-in screen pauses the running import reader again, unless discovery is
     * using it.
     */
    @Override protected void onStart() { super.onStart();
        // Pause the running import reader again while this screen is signing in.
        if (web != null && "signin".equals(phase) && resumeOnLeave
                && "running".equals(SpotifyImportJobs.snapshot(this).optString("status"))
                && !SpotifyDiscoveryService.isRunning(this)) SpotifyImportJobs.suspendReader(this);
        // Reattaches and polls right away when the screen comes back during discovery.
        if ("discovering".equals(phase)) { attachDiscovery(false); handler.removeCallbacks(discoveryPoll); handler.post(discoveryPoll); } }

    /**
     * The approval monitor only runs while the screen is in the foreground.
     */
    @Override protected void onResume() { super.onResume(); googleApprovalMonitor.resume(); }
    @Override protected void onPause() { googleApprovalMonitor.pause(); cancelGoogleApprovalOffer(); super.onPause(); }
    /**
     * The discovery poll stops while hidden and is restarted by onStart.
     */
    @Override protected void onStop() { handler.removeCallbacks(discoveryPoll);
        // Resume the paused import when this screen goes to the background,
        // unless discovery is running or the selection was handed off.
        if (resumeOnLeave&&!isChangingConfigurations()&&!"handed_off".equals(phase)
                &&!SpotifyDiscoveryService.isRunning(this)) SpotifyImportService.resume(this); super.onStop(); }

    /**
     * Saves ticked URIs so onCreate can restore them.
     */
    @Override protected void onSaveInstanceState(Bundle saved) { saved.putStringArrayList("spotify_selected",new ArrayList<>(selected));super.onSaveInstanceState(saved); }

    /**
     * Back cancels a running scan or read, steps back inside the sign-in WebView, and otherwise
     * leaves the screen.
     */
    void back() { if ("reading".equals(phase)||"loading".equals(phase)||"discovering".equals(phase)) cancel(); else if ("signin".equals(phase)&&web!=null&&web.canGoBack()) web.goBack(); else leave(); }
    @Override public void onBackPressed() { back(); }
    /**
     * After destroyed and generation are set, pending handler callbacks, worker results and
     * transport messages are all ignored.
     */
    @Override protected void onDestroy() { googleApprovalMonitor.close();
        destroyed=true;generation++;handler.removeCallbacksAndMessages(null);storage.shutdown(); if(Build.VERSION.SDK_INT>=33&&backCallback!=null) Api33.unregister(this,backCallback); if(importTransport!=null){importTransport.receiver=null;importTransport=null;} if(web!=null){web.stopLoading();stage.removeView(web);web.destroy();web=null;} super.onDestroy(); }

    /**
     * Registers the back handler through OnBackInvokedDispatcher and returns it as Object so the
     * field needs no Android 13 type.
     */
    private static final class Api33 { static Object register(Activity activity,Runnable back) { OnBackInvokedCallback callback=back::run; activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,callback);return callback; }
        static void unregister(Activity activity,Object callback) { activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback)callback); } }
}
