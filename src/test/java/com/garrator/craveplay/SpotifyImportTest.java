/*
 * Robolectric tests of the Spotify web import: sign-in navigation rules, Google's phone-approval
 * probe, the library scan with its checkpoint and retry, playlist import with leases and resumes,
 * pause and cancel from the library page, sign-out, and the playlist-file route. The DeviceWebView
 * and DevicePage shadows replace the WebView APK's glue and the page. They record every script
 * Java evaluates in a per-WebView Page and answer it through the static page function. Helpers
 * such as library and tracks then post what the page script would post, tagged with the run of the
 * last start call. PLAYED keeps one run from being played twice, and every static map is reset
 * before each test.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.internal.WebViewProviderFactory;
import androidx.webkit.internal.WebkitToCompatConverter;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spotify sign-in, library scan, playlist import, sign-out and the playlist-file import.
 * Spotify's pages do not load here: the device's WebView (DeviceWebView, DevicePage) runs no page,
 * so each test plays the page: it answers what Java evaluates the way the page scripts would and
 * posts what they post to the SpotImportBridge listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SpotifyImportTest.DeviceWebView.class, SpotifyImportTest.DevicePage.class})
public class SpotifyImportTest {
    // The library URL serves both as the URL the session cookie is set for and as the navigation
    // that ends sign-in.
    static final String LIBRARY = "https://open.spotify.com/collection/playlists";
    // The account JSON that inspect() reports and that the library scan's begin message carries;
    // its id "ann" is what the stored identity is checked against. evaluateJavascript hands back
    // JSON, so a string answer such as SIGNED_IN's must arrive quoted as a JSON string literal.
    static final String ACCOUNT = "{\"id\":\"ann\",\"name\":\"Ann\"}";
    /** spotify-import.js on a signed-in library page: inspect() knows the account. */
    static final Function<String, String> SIGNED_IN = script -> script.contains("SpotWebImport.inspect()")
            ? JSONObject.quote("{\"signedIn\":true,\"account\":" + ACCOUNT + "}") : "null";
    // Set as WebView's default agent so the test can tell the device's own agent, expected on
    // Google pages, from the desktop agent the app puts on Spotify pages.
    static final String DEVICE_AGENT = "Mozilla/5.0 (Linux; Android 15; Pixel 8 Build/AP4A.250105.002; wv) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.6778.200 Mobile Safari/537.36";

    // Static service fields and the shadow maps outlive a test in the same JVM, so each is reset
    // here. page falls back to answering the JSON text "null" to every script.
    @Before public void freshProcess() throws Exception {
        // Each test is a fresh app process: no service instance or start request left over.
        SpotifyDiscoveryService.startRequested.set(false); SpotifyDiscoveryService.active = null;
        SpotifyDiscoveryService.pending = null;
        SpotifyImportService.startRequested.set(false); SpotifyImportService.active = null;
        RoboWebSettings.setDefaultUserAgentOverride(DEVICE_AGENT);
        PAGES.clear(); COOKIES.clear(); STORAGE.clear(); CLEARED.clear(); PLAYED.clear(); page = script -> "null";
    }

    // Clears the agent override so later test classes get Robolectric's default agent.
    @After public void defaultAgent() { RoboWebSettings.setDefaultUserAgentOverride(null); }

    @Test public void signInMarksTheAccountConnectedAndHandsTheLibraryToTheScan() throws Exception {
        SpotifyWebImportActivity screen = signIn(Host.start());
        assertTrue(prefs().getBoolean("connected", false));
        // The account id comes from the inspect() answer in SIGNED_IN.
        assertEquals("ann", SpotifyImportAnalytics.identity(screen).getString("spotify_account_id"));
        assertTrue(texts(screen).toString(), texts(screen).contains("Finding your playlists"));
        assertTrue(started(SpotifyDiscoveryService.class) != null);
    }

    @Test public void signInWindowOpensOnlySpotifyAndGooglePages() throws Exception {
        SpotifyWebImportActivity screen = signInPage(Host.start());
        WebView web = find(screen, WebView.class);
        // navigate returns false when the client stops a navigation. Facebook and Apple sign-in
        // links are refused even with a gesture, and Facebook also gets an explanatory dialog.
        assertFalse(navigate(web, "https://www.facebook.com/login.php", "GET", true));
        assertEquals("To connect this import window, use the email or username option on Spotify's sign-in page.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(navigate(web, "https://appleid.apple.com/auth/authorize?client_id=spotify", "GET", true));
        // Plain http to Spotify and a Google page reached without a gesture are refused, while a
        // Spotify challenge page loads in place.
        assertFalse(navigate(web, "http://accounts.spotify.com/en/login", "GET", false));
        assertFalse(navigate(web, "https://accounts.google.com/signin/v2/identifier", "GET", false));
        assertTrue(navigate(web, "https://challenge.spotify.com/c/1", "GET", false));
        // Continue with Google: Google's pages get the device's own user agent in a new WebView.
        String google = "https://accounts.google.com/o/oauth2/v2/auth?client_id=spotify";
        // Google with a gesture is stopped here but reopened in a new WebView, so find is called
        // again to get it.
        assertFalse(navigate(web, google, "GET", true));
        web = find(screen, WebView.class);
        assertEquals(google, web.getUrl());
        assertEquals(DEVICE_AGENT, web.getSettings().getUserAgentString());
        loaded(web);
        // Inside Google's WebView, Google pages load, including a form POST.
        assertTrue(navigate(web, "https://accounts.google.com/signin/v2/identifier", "POST", false));
        // Back on Spotify's library, signed in, in Spotify's desktop layout again.
        page = SIGNED_IN;
        // Returning to the library is stopped in Google's WebView and opens a fresh one with a
        // desktop Linux agent.
        assertFalse(navigate(web, LIBRARY, "GET", false));
        web = find(screen, WebView.class);
        assertTrue(web.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (X11; Linux x86_64)"));
        loaded(web);
        // Gives the app main-thread time to evaluate inspect() on the library page and act on the
        // signed-in answer.
        idle(600);
        assertTrue(prefs().getBoolean("connected", false));
        assertTrue(started(SpotifyDiscoveryService.class) != null);
    }

    @Test public void googlePhoneApprovalIsProbedThenReloadedOnce() throws Exception {
        SpotifyWebImportActivity screen = signInPage(Host.start());
        navigate(find(screen, WebView.class), "https://accounts.google.com/o/oauth2/v2/auth?client_id=spotify", "GET", true);
        WebView web = find(screen, WebView.class);
        loaded(web);
        // Google's phone prompt arrives from a form post, which a reload must not repeat.
        String challenge = "https://accounts.google.com/v3/signin/challenge/dp?TL=abc";
        // A POST challenge is allowed to load; the test later checks that the reload uses loadUrl,
        // so the form is not resubmitted.
        assertTrue(navigate(web, challenge, "POST", false));
        // google-approval-probe.js: the page is ready, and a GET of it is still answered by Google.
        Pattern probe = Pattern.compile("(?:start\\(\\{\"id\":|result\\()\"([0-9:]+)\"");
        page = script -> {
            if (script.contains(".readiness(")) return "\"ready\"";
            Matcher id = probe.matcher(script);
            return id.find() ? JSONObject.quote("{\"id\":\"" + id.group(1) + "\",\"stage\":\""
                    + (script.contains(".result(") ? "waiting" : "pending") + "\"}") : "null";
        };
        // After 14 seconds the approval button is not offered yet; after 8 more seconds (22 in
        // all) it is.
        idle(14_000);
        assertFalse(texts(screen).toString(), texts(screen).contains("I approved on my phone"));
        idle(8_000);
        // loads counts loadUrl calls, so the test can see that the click causes exactly one
        // reload.
        int loads = page(web).loads;
        click(screen, "I approved on my phone");
        assertEquals(challenge, web.getUrl());
        assertEquals(loads + 1, page(web).loads);
        loaded(web);
        // Another 40 seconds pass with no second button and no second reload.
        idle(40_000);
        assertFalse(texts(screen).toString(), texts(screen).contains("I approved on my phone"));
        assertEquals(loads + 1, page(web).loads);
    }

    @Test public void libraryScanKeepsItsCheckpointForRetryAndThePickerRefreshes() throws Throwable {
        SpotifyWebImportActivity screen = signIn(Host.start());
        ServiceController<SpotifyDiscoveryService> scan = service(SpotifyDiscoveryService.class);
        // Liked Songs and 52 playlists; the second page of playlists does not load.
        assertFalse(library(scan.get().web, 52, true).optBoolean("resume"));
        stopped(scan);
        idle(400);
        // 51 visited items (Liked Songs and Playlists 1–50) leave positions 52 and 53 missing,
        // hence 2 unloaded and 51 available.
        assertTrue(texts(screen).toString(), texts(screen).contains(
                "2 library items haven't loaded yet. 51 playlists are available below."));
        click(screen, "Retry remaining items");
        scan = service(SpotifyDiscoveryService.class);
        loaded(scan.get().web);
        // The retry start carries resume with the saved seed of 51 visited positions. library
        // re-posts offset 0, adding nothing new, then reads positions 52–53, for 53 in all.
        JSONObject retry = library(scan.get().web, 52, false);
        assertTrue(retry.getBoolean("resume"));
        assertEquals(51, retry.getJSONObject("seed").getJSONArray("visited").length());
        stopped(scan);
        idle(400);
        assertTrue(texts(screen).toString(), texts(screen).contains("1–50 of 53 playlists"));
        click(screen, "Select all");
        assertTrue(texts(screen).toString(), texts(screen).contains("Import selected (53)"));
        // A refresh is expected to start a new scan whose snapshot id differs from the finished
        // one.
        String scanned = SpotifyDiscoveryState.snapshot(screen).getString("id");
        click(screen, "Refresh Spotify library");
        assertTrue(started(SpotifyDiscoveryService.class) != null);
        assertFalse(scanned.equals(SpotifyDiscoveryState.snapshot(screen).getString("id")));
    }

    @Test public void importReadsEachSelectedPlaylistIntoTheLibraryResumingFromItsCheckpoint() throws Throwable {
        SpotifyWebImportActivity screen = importing(Host.start(), 2, "Playlist 1", "Playlist 2");
        ServiceController<SpotifyImportService> importer = service(SpotifyImportService.class);
        // Playlist 1 reads in one go; Playlist 2 loses the network after its first 50 songs.
        tracks(reader(importer, 1), 3, 0);
        until("Playlist 1 saved", () -> SpotifyImportJobs.snapshot(screen).optInt("completed") == 1);
        // Sixty songs failing after 50 send the checkpoint for rows 1–50 and then an error, so
        // only Playlist 1 counts as completed.
        tracks(reader(importer, 2), 60, 50);
        assertTrue(notifications().toString(), notifications().contains("1 of 2 playlists · 0 reading"));
        WebView retried = reader(importer, 2);
        // The retry's page is seeded with the 50 checkpointed rows before its start call, and the
        // page then reads all 60 again.
        assertEquals(50, seeded(retried).length());
        tracks(retried, 60, 0);
        until("the import completes", () -> "complete".equals(SpotifyImportJobs.snapshot(screen).optString("status")));
        JSONObject collections = MusicLibrary.read(screen).getJSONObject("collections");
        assertEquals(3, collections.getJSONObject("playlist:" + playlistId(1)).getJSONArray("trackIds").length());
        assertEquals(60, collections.getJSONObject("playlist:" + playlistId(2)).getJSONArray("trackIds").length());
        stopped(importer);
    }

    @Test public void aReadWhosePlaylistWentToAnotherReaderLetsItsPageGo() throws Throwable {
        SpotifyWebImportActivity screen = importing(Host.start(), 1, "Playlist 1");
        ServiceController<SpotifyImportService> importer = service(SpotifyImportService.class);
        WebView web = reader(importer, 1);
        // With one playlist chosen, the only reader in the map is taken as the one reading it.
        SpotifyImportService.Reader read = importer.get().readers.values().iterator().next();
        // The playlist is leased to another reader before this one's read ends.
        JSONObject job = SpotifyImportJobs.read(screen);
        // A different lease written into this playlist's queue entry means the page's finishing
        // messages arrive for a playlist the reader no longer holds. The test expects the reader
        // to close, release its WebView and leave the map.
        job.getJSONArray("queue").getJSONObject(read.index).put("lease", "another reader");
        SpotifyImportJobs.write(screen, job);
        tracks(web, 3, 0);
        until("the reader closes", () -> read.closed && read.web == null);
        assertFalse(importer.get().readers.containsValue(read));
    }

    @Test public void libraryPageResumesAndCancelsAPausedImport() throws Throwable {
        ActivityController<MainActivity> main = Host.start();
        SpotifyWebImportActivity screen = importing(main, 1, "Playlist 1");
        // MainActivity takes the intent the import screen started and resumes, so its library page
        // exists for the posts below.
        main.restart().newIntent(shadowOf(screen).getNextStartedActivity()).resume();
        ServiceController<SpotifyImportService> importer = service(SpotifyImportService.class);
        reader(importer, 1);
        // Android's time limit for the foreground service runs out.
        importer.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        stopped(importer);
        idle(1000);
        WebView libraryPage = main.get().libraryBrowser;
        // shown reads the last state the app pushed into the library page's update call.
        assertEquals("paused", shown(libraryPage).getJSONObject("importProgress").getString("status"));
        // The library page's own bridge, from its local origin, asks for a resume; a new service
        // start is expected to follow.
        post(libraryPage, "SpotPremiumBridge", "https://spotpremium.local", new JSONObject().put("kind", "resumeImport"));
        assertEquals("running", SpotifyImportJobs.snapshot(screen).getString("status"));
        importer = service(SpotifyImportService.class);
        reader(importer, 1);
        post(libraryPage, "SpotPremiumBridge", "https://spotpremium.local", new JSONObject().put("kind", "cancelImport"));
        assertEquals("cancelled", SpotifyImportJobs.snapshot(screen).getString("status"));
        assertTrue(importer.get().readers.isEmpty());
        idle(1000);
        assertEquals("cancelled", shown(libraryPage).getJSONObject("importProgress").getString("status"));
    }

    @Test public void signOutClearsTheProfileTheJobAndTheAccount() throws Throwable {
        ActivityController<MainActivity> main = Host.start();
        SpotifyWebImportActivity screen = importing(main, 1, "Playlist 1");
        ServiceController<SpotifyImportService> importer = service(SpotifyImportService.class);
        reader(importer, 1);
        // The import screen went back to My Library; the user goes Home and signs out.
        main.restart().newIntent(shadowOf(screen).getNextStartedActivity()).resume();
        // Five seconds of main-thread time let the Home view settle before Sign out is looked up.
        click(main.get(), "Home");
        idle(5000);
        click(main.get(), "Sign out");
        assertFalse(prefs().getBoolean("connected", true));
        assertEquals("", SpotifyImportAnalytics.identity(screen).getString("spotify_account_id"));
        assertEquals("needs_login", SpotifyImportJobs.snapshot(screen).getString("status"));
        assertTrue(importer.get().readers.isEmpty());
        assertEquals("idle", SpotifyDiscoveryState.snapshot(screen).getString("status"));
        // The import profile's own cookie manager no longer returns the session cookie set during
        // sign-in. CLEARED records the profile name when its browsing data is deleted.
        assertEquals(null, COOKIES.get(SpotifyImportSession.NAME).getCookie(LIBRARY));
        assertTrue(CLEARED.toString(), CLEARED.contains(SpotifyImportSession.NAME));
        idle(5000);
        assertTrue(texts(main.get()).toString(), texts(main.get()).contains("Sign in"));
    }

    @Test public void playlistFileFromTheImportLinkGoesIntoTheLibrary() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("spotpremium://spotify/import"));
        // Checks through the package manager that the import link resolves to
        // SpotifyImportActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(SpotifyImportActivity.class.getName(), target.activityInfo.name);
        SpotifyImportActivity screen = Robolectric.buildActivity(SpotifyImportActivity.class, link).setup().get();
        // The Web API route needs SpotifyAccount.CLIENT_ID, which this build leaves empty.
        assertFalse(texts(screen).toString(), texts(screen).contains("Connect Spotify"));
        click(screen, "Choose playlist file");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The document the user picks: Spotify's Playlist JSON export.
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        String export = "{\"playlists\":[{\"name\":\"Road Trip\",\"items\":["
                + "{\"track\":{\"trackName\":\"Song 1\",\"artistName\":\"Artist\",\"trackUri\":\"spotify:track:" + playlistId(1) + "\"}},"
                + "{\"track\":{\"trackName\":\"Song 2\",\"artistName\":\"Artist\",\"trackUri\":\"spotify:track:" + playlistId(2) + "\"}},"
                + "{\"episode\":{\"episodeName\":\"Talk\"}}]}]}";
        // The content resolver serves the export whenever the activity opens this URI after the
        // picker result.
        shadowOf(screen.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(export.getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        // The export holds two tracks and one podcast episode; the episode is skipped, so the row
        // reads "2 songs" and the summary counts 1 skipped.
        until("the file's playlist", () -> texts(screen).contains("Road Trip\n2 songs"));
        click(screen, "Select all playlists");
        click(screen, "Import selected (1)");
        until("the summary", () -> texts(screen).contains("Open My Library"));
        assertTrue(texts(screen).toString(), texts(screen).contains(
                "Imported 1 playlist · 2 songs. Skipped 1 unavailable songs, local files or podcast episodes."));
        JSONObject collections = MusicLibrary.read(screen).getJSONObject("collections");
        // Only the one playlist from the file becomes a collection.
        assertEquals(1, collections.length());
        JSONObject playlist = collections.getJSONObject(collections.keys().next());
        assertEquals("Road Trip", playlist.getString("title"));
        assertEquals(2, playlist.getJSONArray("trackIds").length());
    }

    // ---- The user's part and the page's part ------------------------------------------------

    /** Header Sign in, then the sign-in screen showing Spotify's sign-in page. */
    static SpotifyWebImportActivity signInPage(ActivityController<MainActivity> main) throws Exception {
        // Robolectric does not start activities, so the Sign in intent is built into
        // SpotifyWebImportActivity by hand. Main is paused and stopped as Android does when it is
        // covered.
        click(main.get(), "Sign in");
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        SpotifyWebImportActivity screen = Robolectric.buildActivity(SpotifyWebImportActivity.class, open)
                .setup().get();
        // Gives the screen time to set up its WebView before the first page is marked loaded and
        // Spotify's sign-in option is clicked.
        idle(200);
        loaded(find(screen, WebView.class));
        click(screen, "Sign in with Spotify");
        return screen;
    }

    /** The sign-in page, Spotify's form, then the library page signed in. */
    static SpotifyWebImportActivity signIn(ActivityController<MainActivity> main) throws Exception {
        SpotifyWebImportActivity screen = signInPage(main);
        WebView web = find(screen, WebView.class);
        // page is switched before navigating, so inspect() on the library page answers signed in.
        page = SIGNED_IN;
        // Spotify's form signs in: its session cookie, then the library page.
        WebViewCompat.getProfile(web).getCookieManager().setCookie(LIBRARY, "sp_dc=session");
        assertTrue(navigate(web, LIBRARY, "GET", false));
        idle(600);
        return screen;
    }

    /** Signs in, scans a library of that many playlists and imports the chosen ones. */
    static SpotifyWebImportActivity importing(ActivityController<MainActivity> main, int playlists,
            String... chosen) throws Throwable {
        SpotifyWebImportActivity screen = signIn(main);
        ServiceController<SpotifyDiscoveryService> scan = service(SpotifyDiscoveryService.class);
        // The scan reads every playlist, and its service is expected to stop itself. The picker
        // rows are then clicked by title, and the button label counts the choices.
        library(scan.get().web, playlists, false);
        stopped(scan);
        idle(400);
        for (String title : chosen) click(screen, title);
        click(screen, "Import selected (" + chosen.length + ")");
        return screen;
    }

    /** The page of the import reader for Playlist number, loaded, once Java started reading it. */
    static WebView reader(ServiceController<SpotifyImportService> importer, int number) {
        // Holds the reader's path; the one-element array carries the match out of the lambda.
        String path = "/playlist/" + playlistId(number);
        WebView[] web = new WebView[1];
        // Waits for a reader whose path matches and whose WebView URL has that path too, then
        // marks the page loaded. It then waits until Java has evaluated a start call whose run has
        // not been played.
        until("a reader for " + path, () -> {
            for (SpotifyImportService.Reader reader : importer.get().readers.values())
                if (reader.path.equals(path) && reader.web != null
                        && path.equals(Uri.parse(String.valueOf(reader.web.getUrl())).getPath())) web[0] = reader.web;
            return web[0] != null;
        });
        loaded(web[0]);
        until("the read of " + path, () -> fresh(web[0]));
        return web[0];
    }

    /**
     * spotify-import.js reading a playlist of songs rows (readTracks) for the run Java started
     * last in web; with failAfter above 0 the Web API stops answering after that many rows.
     */
    static void tracks(WebView web, int songs, int failAfter) throws Throwable {
        JSONObject options = started(web);
        String run = options.getString("run"), path = options.getString("path");
        post(web, run, new JSONObject().put("kind", "progress").put("loaded", 0).put("total", 0).put("stage", "grid_loading"));
        List<JSONObject> read = new ArrayList<>();
        for (int row = 1; row <= songs; row++) {
            // Track ids are "tr" plus the row number padded to 20 digits.
            String id = String.format(Locale.ROOT, "tr%020d", row);
            read.add(new JSONObject().put("id", id).put("title", "Song " + row).put("artist", "Artist")
                    .put("duration", 200.0).put("sourceUrl", "https://open.spotify.com/track/" + id));
            // A checkpoint is sent every 50 rows and at the last row. For row 60, (59 / 50) * 50 =
            // 50 gives rows 51–60; for row 50 it is 0, giving rows 1–50.
            if (row % 50 != 0 && row != songs) continue;
            List<JSONObject> page = read.subList(Math.max(0, (row - 1) / 50 * 50), row);
            post(web, run, new JSONObject().put("kind", "track_checkpoint").put("sourcePath", path).put("items", new JSONArray(page)));
            post(web, run, new JSONObject().put("kind", "progress").put("loaded", row).put("total", songs).put("stage", "reading"));
            // Rows start at 1, so failAfter 0 never matches and the read completes. With 60 songs
            // and failAfter 50, the error follows the first checkpoint and nothing after it is
            // sent.
            if (row == failAfter) {
                post(web, run, new JSONObject().put("kind", "error").put("code", "network_error")
                        .put("message", "Couldn't reach Spotify. Check your connection.").put("diagnostics", new JSONObject()));
                return;
            }
        }
        post(web, run, new JSONObject().put("kind", "begin").put("count", songs).put("total", songs).put("skipped", 0)
                .put("sourcePath", path).put("title", "").put("owner", "ann"));
        // Chunks go out 50 rows at a time: 60 songs give offsets 0 (rows 1–50) and 50 (rows
        // 51–60).
        for (int offset = 0; offset < songs; offset += 50)
            post(web, run, new JSONObject().put("kind", "chunk").put("offset", offset)
                    .put("items", new JSONArray(read.subList(offset, Math.min(songs, offset + 50)))));
        post(web, run, new JSONObject().put("kind", "end").put("count", songs).put("total", songs).put("skipped", 0)
                .put("sourcePath", path));
    }

    /** The last state the app sent a page through window.SpotPremiumAudio.update. */
    static JSONObject shown(WebView web) throws Exception {
        // Scans newest first for an update call and parses its argument, dropping the final
        // character, the closing parenthesis.
        List<String> evaluated = page(web).evaluated;
        String call = "window.SpotPremiumAudio&&window.SpotPremiumAudio.update(";
        for (int i = evaluated.size() - 1; i >= 0; i--)
            if (evaluated.get(i).startsWith(call))
                return new JSONObject(evaluated.get(i).substring(call.length(), evaluated.get(i).length() - 1));
        throw new AssertionError("Nothing shown in " + web.getUrl());
    }

    /** The songs Java seeded into the page before its last start. */
    static JSONArray seeded(WebView web) throws Exception {
        // Each seedTracks batch is appended to seeds. Each start call moves seeds into before and
        // starts over, so the result holds the seeds between the last two starts. For example,
        // seed A, start, seed B, start returns B, and seeds after the last start are ignored.
        JSONArray seeds = new JSONArray(), before = new JSONArray();
        for (String script : page(web).evaluated)
            if (script.startsWith("window.SpotWebImport.seedTracks(")) {
                JSONArray batch = new JSONArray(script.substring("window.SpotWebImport.seedTracks(".length(), script.length() - 1));
                for (int i = 0; i < batch.length(); i++) seeds.put(batch.get(i));
            } else if (script.startsWith("window.SpotWebImport.start(")) { before = seeds; seeds = new JSONArray(); }
        return before;
    }

    /** Runs the main thread, and waits for worker threads, until ok holds (at most ~10 s). */
    static void until(String what, BooleanSupplier ok) {
        // Each of the 400 rounds runs 100 ms of main-looper clock and then sleeps 25 ms of real
        // time for worker threads. That makes about 10 seconds of real waiting and 40 seconds of
        // looper clock.
        for (int i = 0; i < 400; i++) {
            if (ok.getAsBoolean()) return;
            idle(100);
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("Never saw " + what);
    }

    // Text of every posted notification; a notification without EXTRA_TEXT adds the string "null"
    // through String.valueOf.
    static List<String> notifications() {
        List<String> out = new ArrayList<>();
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            out.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return out;
    }

    /**
     * spotify-import.js reading the library (readLibrary) for the run Java started last in web:
     * Liked Songs then playlists pages of 50; a saved checkpoint skips pages it has seen; with
     * failSecond the page at offset 50 does not load. Returns the options of that start call.
     */
    static JSONObject library(WebView web, int playlists, boolean failSecond) throws Throwable {
        JSONObject options = started(web);
        String run = options.getString("run");
        // Position 1 is Liked Songs and Playlist n sits at position n + 1, so 52 playlists give
        // expected 53.
        int expected = playlists + 1;
        JSONObject seed = options.optBoolean("resume") ? options.optJSONObject("seed") : null;
        TreeSet<Integer> visited = new TreeSet<>();
        Map<String, JSONObject> items = new LinkedHashMap<>();
        // A seed is used only on a resume start and only when it was saved for the same expected
        // count; otherwise the scan starts empty.
        if (seed != null && seed.getInt("expected") == expected) {
            for (int i = 0; i < seed.getJSONArray("visited").length(); i++) visited.add(seed.getJSONArray("visited").getInt(i));
            for (int i = 0; i < seed.getJSONArray("items").length(); i++)
                items.putIfAbsent(seed.getJSONArray("items").getJSONObject(i).getString("uri"), seed.getJSONArray("items").getJSONObject(i));
        }
        post(web, run, new JSONObject().put("kind", "progress").put("loaded", 0).put("total", 0));
        visited.add(1);
        items.putIfAbsent("spotify:collection:tracks",
                new JSONObject().put("uri", "spotify:collection:tracks").put("title", "Liked Songs").put("artwork", ""));
        // Pages cover positions offset + 2 up to min(expected, offset + 51). A fully visited page
        // is skipped unless it is the first, and failSecond drops offset 50. With 52 playlists the
        // pages are 2–51 and 52–53. With no playlists only Liked Songs is reported.
        for (int offset = 0; offset < playlists; offset += 50) {
            boolean done = true;
            for (int at = offset + 2; at <= Math.min(expected, offset + 51); at++) done &= visited.contains(at);
            if ((done && offset > 0) || (failSecond && offset == 50)) continue;
            for (int at = offset + 2; at <= Math.min(expected, offset + 51); at++) {
                if (!visited.add(at)) continue;
                items.putIfAbsent("spotify:playlist:" + playlistId(at - 1), new JSONObject()
                        .put("uri", "spotify:playlist:" + playlistId(at - 1)).put("title", "Playlist " + (at - 1)).put("artwork", ""));
            }
            // Each page sends the whole state so far (visited positions in ascending TreeSet order
            // and all items) as the checkpoint a retry can resume from.
            post(web, run, new JSONObject().put("kind", "checkpoint").put("checkpoint", new JSONObject()
                    .put("expected", expected).put("visited", new JSONArray(visited)).put("items", new JSONArray(items.values()))));
            post(web, run, new JSONObject().put("kind", "progress").put("loaded", visited.size()).put("total", expected));
        }
        // missing lists every unvisited position; incomplete is true while fewer than expected
        // positions were visited.
        JSONArray missing = new JSONArray();
        for (int at = 1; at <= expected; at++) if (!visited.contains(at)) missing.put(at);
        List<JSONObject> found = new ArrayList<>(items.values());
        post(web, run, new JSONObject().put("kind", "begin").put("count", found.size()).put("total", expected)
                .put("checked", visited.size()).put("incomplete", visited.size() < expected).put("missing", missing)
                .put("account", new JSONObject(ACCOUNT)).put("diagnostics", new JSONObject()));
        for (int offset = 0; offset < found.size(); offset += 50)
            post(web, run, new JSONObject().put("kind", "chunk").put("offset", offset)
                    .put("items", new JSONArray(found.subList(offset, Math.min(found.size(), offset + 50)))));
        post(web, run, new JSONObject().put("kind", "end").put("count", found.size()).put("total", expected));
        return options;
    }

    // Playlist ids are "pl" plus the number padded to 20 digits; the file test reuses them as
    // track ids.
    static String playlistId(int number) { return String.format(Locale.ROOT, "pl%020d", number); }

    /** The options of the last window.SpotWebImport.start(...) Java evaluated in web, or null. */
    static JSONObject lastStart(WebView web) {
        List<String> evaluated = page(web).evaluated;
        for (int i = evaluated.size() - 1; i >= 0; i--) {
            // The JSONTokener reads only the first JSON value after "start(", so the closing
            // parenthesis and anything after it are ignored.
            int at = evaluated.get(i).lastIndexOf("window.SpotWebImport.start(");
            if (at >= 0) try {
                return new JSONObject(new JSONTokener(evaluated.get(i).substring(at + "window.SpotWebImport.start(".length())));
            } catch (Exception e) { throw new AssertionError(e); }
        }
        return null;
    }

    /** Whether Java started a read in web that the page has not played yet. */
    static boolean fresh(WebView web) {
        JSONObject options = lastStart(web);
        // A start counts as fresh until started records its run in PLAYED.
        return options != null && !PLAYED.contains(options.optString("run"));
    }

    /** The read Java started in web, which the page now plays. */
    static JSONObject started(WebView web) {
        // Marking the run played makes a second call fail until Java evaluates a new start.
        if (!fresh(web)) throw new AssertionError("No new read started in " + web.getUrl());
        JSONObject options = lastStart(web);
        PLAYED.add(options.optString("run"));
        return options;
    }

    /** Android starts the service its last start request named: created, then its start command. */
    static <T extends Service> ServiceController<T> service(Class<T> type) {
        // Drains the recorded start requests, keeps the last one for this class, then creates the
        // service and delivers startCommand with flags 0 and start id 1.
        Intent intent = started(type);
        if (intent == null) throw new AssertionError("No start of " + type.getSimpleName());
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idle(0);
        return controller;
    }

    /** A service that stopped itself is destroyed, as Android does. */
    static void stopped(ServiceController<?> controller) {
        // Asserts the service called stopSelf before destroying it, then runs any work posted
        // during destroy.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        idle(0);
    }

    /** spotify-import.js posting one message of run from open.spotify.com. */
    static void post(WebView web, String run, JSONObject message) throws Throwable {
        // Adds the run to the caller's message object, then delivers it from open.spotify.com to
        // the SpotImportBridge listener.
        post(web, "SpotImportBridge", "https://open.spotify.com", message.put("run", run));
    }

    /** The last start request for service since the previous call, or null. */
    static Intent started(Class<?> service) {
        // Every pending start request is consumed, including other services' requests, so a later
        // call for another class will not see these.
        Intent found = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (service.getName().equals(intent.getComponent().getClassName())) found = intent;
        return found;
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; these are the same preferences that hold the connected flag.
        return RuntimeEnvironment.getApplication().getSharedPreferences("spotify_web_import", 0);
    }

    /** Runs the main thread for ms of its clock, a second at a time. */
    static void idle(long ms) {
        // Runs whatever is already due, then advances the clock in steps of at most a second, so
        // idle(2500) steps 1000, 1000 and 500. idle(0) only runs due tasks.
        ShadowLooper.idleMainLooper();
        for (long left = ms; left > 0; left -= 1000)
            ShadowLooper.idleMainLooper(Math.min(1000, left), TimeUnit.MILLISECONDS);
    }

    static List<String> texts(Activity activity) {
        return Host.visibleTexts(activity.getWindow().getDecorView());
    }

    static void click(Activity activity, String text) {
        // findText walks depth first and skips hidden subtrees, so the first visible view whose
        // whole text matches is clicked; posted work runs right after.
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No " + text + " in " + texts(activity));
        view.performClick();
        idle(0);
    }

    static View findText(View view, String text) {
        // A view that is not visible hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(Activity activity, Class<T> type) {
        // Unlike findText, this collects hidden views too, in pre-order, and returns the first
        // view of the type.
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (View view : all) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("No " + type.getSimpleName());
    }

    static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The document the WebView was told to load arrives: started, drawn, finished. */
    static void loaded(WebView web) {
        String url = web.getUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client callbacks run in the order a real load gives them: started, committed
        // visible, finished, all for the WebView's current URL.
        client.onPageStarted(web, url, null);
        client.onPageCommitVisible(web, url);
        client.onPageFinished(web, url);
        idle(0);
    }

    /** A navigation the page starts; WebView asks the client first. False when it was stopped. */
    static boolean navigate(WebView web, String url, String method, boolean gesture) {
        // A main-frame request whose isRedirect is the opposite of gesture, with no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return !gesture; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // An override means the client stopped the navigation, so nothing loads. Otherwise the URL
        // is loaded, which also counts in Page.loads, and the load is finished.
        if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request)) return false;
        web.loadUrl(url);
        loaded(web);
        return true;
    }

    // ---- The device's WebView ----------------------------------------------------------------

    /** How the page answers what Java evaluates in it; null leaves the call unanswered. */
    static Function<String, String> page;
    // One Page per WebView, created on first use by page(web).
    static final Map<WebView, Page> PAGES = new HashMap<>();
    // Cookie managers per profile name, for every profile except "Default".
    static final Map<String, CookieManager> COOKIES = new HashMap<>();
    static final Map<String, WebStorage> STORAGE = new HashMap<>();
    // Profile names whose web storage deletion ran.
    static final List<String> CLEARED = new ArrayList<>();
    /** Runs the page has already played. */
    static final Set<String> PLAYED = new HashSet<>();

    /** One WebView's page: its listeners, profile and what was evaluated in it. */
    static final class Page implements InvocationHandler {
        /**
         * Keyed by the name the app registered; the value is the handler passed as the listener
         * argument (args[2]).
         */
        final Map<String, InvocationHandler> listeners = new HashMap<>();
        final List<String> evaluated = new ArrayList<>();
        String profile = "Default";
        /**
         * Counts loadUrl calls made on this WebView.
         */
        int loads;

        /**
         * Answers WebViewProviderBoundaryInterface calls by method name.
         * addDocumentStartJavaScript returns a handler that does nothing, and any other method
         * returns null.
         */
        @Override public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "addWebMessageListener": listeners.put((String) args[0], (InvocationHandler) args[2]); return null;
                case "addDocumentStartJavaScript": return (InvocationHandler) (p, m, a) -> null;
                case "setProfile": profile = (String) args[0]; return null;
                case "getProfile": return profile(profile);
                default: return null;
            }
        }
    }

    static Page page(WebView web) { return PAGES.computeIfAbsent(web, key -> new Page()); }

    // The "Default" profile uses the process CookieManager. Other names get a RoboCookieManager
    // kept in COOKIES, so cookies set through one lookup are seen by the next.
    static InvocationHandler profile(String name) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName": return name;
                case "getCookieManager":
                    return "Default".equals(name) ? CookieManager.getInstance()
                            : COOKIES.computeIfAbsent(name, key -> new RoboCookieManager());
                case "getWebStorage": return STORAGE.computeIfAbsent(name, key -> WebStorage.getInstance());
                default: return null;
            }
        };
    }

    /** Posts a message from the page's main frame at origin to the listener named name. */
    static void post(WebView web, String name, String origin, JSONObject message) throws Throwable {
        // getData returns the message's JSON text and getPorts returns no ports. The reply's
        // getOrCreatePeer runs the Callable it is given.
        InvocationHandler data = (proxy, method, args) -> "getData".equals(method.getName()) ? message.toString()
                : "getPorts".equals(method.getName()) ? new InvocationHandler[0] : null;
        InvocationHandler reply = (proxy, method, args) -> "getOrCreatePeer".equals(method.getName())
                ? ((Callable<?>) args[0]).call() : null;
        // onPostMessage is looked up by reflection and invoked on the registered handler with
        // isMainFrame true, as the support library would.
        Method onPost = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage", WebView.class,
                InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        InvocationHandler listener = page(web).listeners.get(name);
        if (listener == null) throw new AssertionError("No " + name + " listener on " + web.getUrl());
        listener.invoke(null, onPost, new Object[] {web, data, Uri.parse(origin), true, reply});
        idle(0);
    }

    // Builds a dynamic proxy of type whose every call goes to handler.
    static <T> T boundary(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /**
     * The WebView APK's support-library glue, where androidx.webkit finds it: a current WebView
     * with message listeners, document-start scripts, profiles and browsing-data deletion.
     */
    @Implements(className = "androidx.webkit.internal.WebViewGlueCommunicator", isInAndroidSdk = false)
    public static class DeviceWebView {
        /**
         * Advertised so androidx.webkit enables message listeners, document-start scripts,
         * multi-process queries, profiles and browsing-data deletion.
         */
        static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1",
                "MULTI_PROCESS_QUERY", "MULTI_PROFILE", "WEB_STORAGE_DELETE_BROWSING_DATA"};

        /**
         * createWebView's first argument is the WebView, and its Page becomes the provider. The
         * statics report multi-process enabled. Any profile-store method ending in "Profile" that
         * has arguments returns the profile for the name in args[0].
         */
        @Implementation public static WebViewProviderFactory getFactory() {
            return boundary(WebViewProviderFactory.class, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getWebViewFeatures": return FEATURES;
                    case "createWebView": return boundary(
                            WebViewProviderBoundaryInterface.class,
                            page((WebView) args[0]));
                    case "getStatics": return boundary(StaticsBoundaryInterface.class,
                            (p, m, a) -> "isMultiProcessEnabled".equals(m.getName()) ? true : null);
                    case "getProfileStore": return boundary(
                            ProfileStoreBoundaryInterface.class,
                            (p, m, a) -> m.getName().endsWith("Profile") && a != null ? profile((String) a[0]) : null);
                    default: return null;
                }
            });
        }

        /**
         * Only convertWebStorage is handled, turning a WebStorage into the handler from storage.
         */
        @Implementation public static WebkitToCompatConverter getCompatConverter() {
            return new WebkitToCompatConverter(boundary(
                    WebkitToCompatConverterBoundaryInterface.class,
                    (proxy, method, args) -> "convertWebStorage".equals(method.getName()) ? storage(args[0]) : null));
        }

        /**
         * Whatever method is called takes its last argument as the completion Runnable and the one
         * before as the Executor. It records each profile whose WebStorage is this very object and
         * runs the completion on that executor. With three arguments it returns the first,
         * otherwise null.
         */
        static InvocationHandler storage(Object storage) {
            return (proxy, method, args) -> {
                Runnable done = (Runnable) args[args.length - 1];
                for (Map.Entry<String, WebStorage> entry : STORAGE.entrySet())
                    if (entry.getValue() == storage) CLEARED.add(entry.getKey());
                ((Executor) args[args.length - 2]).execute(done);
                return args.length == 3 ? args[0] : null;
            };
        }
    }

    /** WebView's side of a page: scripts answered as the page answers them, drawing done at once. */
    @Implements(WebView.class)
    public static class DevicePage extends ShadowWebView {
        /**
         * The WebView this shadow belongs to, used to find its Page.
         */
        @RealObject WebView real;

        @Implementation @Override protected void loadUrl(String url) {
            super.loadUrl(url);
            // Counted after the real shadow records the URL, so reloads of the same URL are
            // counted too.
            page(real).loads++;
        }

        /**
         * Records the script, then answers it through page. The answer is posted to the main
         * looper, so it arrives asynchronously on the next idle, and a null answer leaves the
         * callback uncalled.
         */
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            page(real).evaluated.add(script);
            String value = page.apply(script);
            if (callback != null && value != null)
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }

        /**
         * Drawing completes on the next main-looper turn, and true reports that the callback was
         * accepted.
         */
        @Implementation protected boolean postVisualStateCallback(long id, WebView.VisualStateCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(id));
            return true;
        }
    }
}
