package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.IMediaRouter2;
import android.media.IMediaRouterService;
import android.media.MediaRoute2Info;
import android.media.RoutingSessionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaRouterServiceDelegate;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The library page (music-library.html) and the sheets it opens. The page does not run
 * here: the tests post what its script posts to the SpotPremiumBridge listener, as the device's
 * WebView would, and read what the app evaluates in the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LibraryTest.DeviceWebViewFeatures.class, LibraryTest.DeviceWebMessages.class,
        LibraryTest.DeviceWebView.class})
public class LibraryTest {
    static final String LIBRARY = "https://spotpremium.local";
    static final String STATE = "window.SpotPremiumAudio&&window.SpotPremiumAudio.update(";
    static final String CREATE_MENU = "!!window.openCreateMenu && (window.openCreateMenu(),true)";
    static final JSONObject SONG = song("4uLU6hMCjMI75M1A2tKUQC", "Never Gonna Give You Up");
    static final JSONObject A = song("0A0000000000000000000A", "Alpha");
    static final JSONObject B = song("0B0000000000000000000B", "Bravo");
    static final JSONObject C = song("0C0000000000000000000C", "Charlie");

    /** The device's WebView offers web message listeners; nothing else is asked of it here. */
    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class DeviceWebViewFeatures {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    /** The device's WebView keeps each page's listeners with their object name and origins. */
    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class DeviceWebMessages {
        static final Map<WebView, Map<String, Object[]>> listeners = new HashMap<>();

        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            listeners.computeIfAbsent(view, v -> new HashMap<>()).put(name, new Object[] {origins, listener});
        }
    }

    /** Keeps every script evaluated in a WebView, with its callback, not only the last. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> answers = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            answers.add(callback);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The device's media router service: the built-in speaker plays, and connected Bluetooth
     * headphones can take the system session over. Keeps each route a transfer asks for.
     */
    public static class DeviceMediaRouter extends MediaRouterServiceDelegate {
        final List<String> transfers = new ArrayList<>();
        public void transferToRouteWithRouter2(IMediaRouter2 router, String sessionId, MediaRoute2Info route) {
            transfers.add(route.getName().toString());
        }
        @Override public List<MediaRoute2Info> getSystemRoutes() {
            List<MediaRoute2Info> routes = new ArrayList<>(super.getSystemRoutes());
            routes.add(new MediaRoute2Info.Builder("BLUETOOTH_HEADPHONES", "Pixel Buds")
                    .setType(MediaRoute2Info.TYPE_BLUETOOTH_A2DP).addFeature(MediaRoute2Info.FEATURE_LIVE_AUDIO)
                    .setProviderId(routes.get(0).getProviderId()).build());
            return routes;
        }
        @Override public RoutingSessionInfo getSystemSessionInfo() {
            return new RoutingSessionInfo.Builder(super.getSystemSessionInfo())
                    .addTransferableRoute("BLUETOOTH_HEADPHONES").build();
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void start() throws Exception {
        DeviceWebMessages.listeners.clear();
        controller = Host.start();
        activity = controller.get();
    }

    // Create in the tab bar opens the library page with its create menu; the playlist named
    // there is created and filled from the page, and the page gets it with its song.
    @Test public void createTabMakesAPlaylistThePageLists() throws Exception {
        tap(activity.getWindow().getDecorView(), "Create");
        WebView page = libraryPage();
        int menu = scripts(page).indexOf(CREATE_MENU);
        assertTrue(scripts(page).toString(), menu >= 0);
        post(page, new JSONObject().put("kind", "createSheet").put("open", true));
        ((DeviceWebView) Shadow.extract(page)).answers.get(menu).onReceiveValue("true");
        assertTrue(activity.createSheetOpen);
        post(page, new JSONObject().put("kind", "createSheet").put("open", false));
        String key = playlist(page, "Road trip", SONG);
        JSONObject library = awaitLibrary(page, l -> l.getJSONObject("collections").getJSONObject(key)
                .getJSONArray("trackIds").length() == 1);
        assertEquals("Road trip", library.getJSONObject("collections").getJSONObject(key).getString("title"));
        assertEquals(Collections.singletonList(id(SONG)), ids(library, key));
        assertEquals("Never Gonna Give You Up", library.getJSONObject("tracks").getJSONObject(id(SONG)).getString("title"));
        assertFalse(activity.createSheetOpen);
    }

    // The song's menu from a playlist row offers its actions; Add to Liked Songs likes it, and
    // the menu then offers to remove it.
    @Test public void trackMenuLikesTheSong() throws Exception {
        WebView page = openLibrary();
        String key = playlist(page, "Road trip", SONG);
        post(page, new JSONObject(SONG.toString()).put("kind", "trackMenu").put("context", key));
        assertTrue(Host.visibleTexts(sheet()).toString(), Host.visibleTexts(sheet()).containsAll(Arrays.asList(
                "Never Gonna Give You Up", "Share", "Add to Liked Songs", "Add to playlist", "Hide in this playlist",
                "Add to Queue", "Go to Queue", "Download", "Remove from playlist", "Delete from library")));
        tap(sheet(), "Add to Liked Songs");
        awaitLibrary(page, l -> ids(l, "local:liked").contains(id(SONG)));
        assertEquals("Added to Liked Songs", ShadowToast.getTextOfLatestToast());
        post(page, new JSONObject(SONG.toString()).put("kind", "trackMenu").put("context", key));
        assertTrue(Host.visibleTexts(sheet()).contains("Remove from Liked Songs"));
    }

    // Add to playlist lists the playlists with the song's ones ticked; ticking another and
    // Done adds the song there.
    @Test public void addToPlaylistSheetAddsTheSong() throws Exception {
        WebView page = openLibrary();
        String trip = playlist(page, "Road trip", SONG), gym = playlist(page, "Gym");
        post(page, new JSONObject(SONG.toString()).put("kind", "trackMenu").put("context", trip));
        tap(sheet(), "Add to playlist");
        View sheet = sheet();
        assertTrue(Host.visibleTexts(sheet).toString(), Host.visibleTexts(sheet).containsAll(Arrays.asList(
                "Add to playlist", "New playlist", "Road trip", "Playlist · 1 song", "Gym", "Playlist · 0 songs")));
        assertTrue(checkBox(sheet, "Select Road trip").isChecked());
        assertFalse(checkBox(sheet, "Select Gym").isChecked());
        tap(sheet, "Gym");
        tap(sheet, "Done");
        JSONObject library = awaitLibrary(page, l -> ids(l, gym).contains(id(SONG)));
        assertEquals(Collections.singletonList(id(SONG)), ids(library, trip));
    }

    // New playlist asks for a name (a blank one is refused), creates the playlist with the
    // song, and the picker opens again with it ticked.
    @Test public void newPlaylistSheetCreatesItWithTheSong() throws Exception {
        WebView page = openLibrary();
        post(page, new JSONObject(SONG.toString()).put("kind", "trackMenu").put("context", ""));
        tap(sheet(), "Add to playlist");
        tap(sheet(), "New playlist");
        View naming = sheet();
        assertTrue(Host.visibleTexts(naming).contains("Give your playlist a name"));
        tap(naming, "Create");
        assertSame("a blank name is refused", naming, sheet());
        editText(naming).setText("  Chill  ");
        tap(naming, "Create");
        View picker = sheet();
        assertTrue(Host.visibleTexts(picker).toString(), Host.visibleTexts(picker).contains("Chill"));
        assertTrue(checkBox(picker, "Select Chill").isChecked());
        awaitLibrary(page, l -> {
            JSONObject all = l.getJSONObject("collections");
            for (Iterator<String> keys = all.keys(); keys.hasNext();) {
                String key = keys.next();
                if ("Chill".equals(all.getJSONObject(key).optString("title"))) return ids(l, key).contains(id(SONG));
            }
            return false;
        });
    }

    // The output button of Now Playing in the page opens the device sheet: this phone plays
    // and the connected headphones are offered, and tapping them hands them to Android's router;
    // Bluetooth & other devices opens the system's Bluetooth settings when no output switcher is
    // shown.
    @Test public void outputSheetListsTheDevices() throws Exception {
        DeviceMediaRouter service = new DeviceMediaRouter();
        ShadowServiceManager.addBinderService(Context.MEDIA_ROUTER_SERVICE, IMediaRouterService.class,
                ReflectionHelpers.createDelegatingProxy(IMediaRouterService.class, service));
        WebView page = openLibrary();
        post(page, new JSONObject().put("kind", "control").put("action", "output"));
        assertEquals(Arrays.asList("Current device", "This phone", "Select a device", "Pixel Buds",
                "Bluetooth & other devices", "Connect a speaker or headphones", "Done"), Host.visibleTexts(sheet()));
        tap(sheet(), "Pixel Buds");
        assertEquals(Collections.singletonList("Pixel Buds"), service.transfers);
        tap(sheet(), "Bluetooth & other devices");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next.getAction());
    }

    // Playlist edits from the page keep the order: single steps swap neighbours, a step past
    // either end changes nothing, adding a listed song does not repeat it, removing keeps the rest
    // in place, a blank rename is refused, and deleting keeps the songs in the library.
    @Test public void playlistEditsKeepOrder() throws Exception {
        WebView page = openLibrary();
        String key = playlist(page, "Mix", A, B, C);
        edit(page, key, "move", new JSONObject().put("id", id(B)).put("direction", -1));
        edit(page, key, "move", new JSONObject().put("id", id(A)).put("direction", 1));
        edit(page, key, "move", new JSONObject().put("id", id(B)).put("direction", -1));
        edit(page, key, "add", new JSONObject().put("tracks", new JSONArray().put(A)));
        awaitLibrary(page, l -> ids(l, key).equals(Arrays.asList(id(B), id(C), id(A))));
        edit(page, key, "removeTrack", new JSONObject().put("id", id(C)));
        edit(page, key, "rename", new JSONObject().put("title", " "));
        assertEquals("Use a playlist name of 1–100 characters", ShadowToast.getTextOfLatestToast());
        edit(page, key, "rename", new JSONObject().put("title", "Best"));
        awaitLibrary(page, l -> "Best".equals(l.getJSONObject("collections").getJSONObject(key).getString("title"))
                && ids(l, key).equals(Arrays.asList(id(B), id(A))));
        edit(page, key, "delete", new JSONObject());
        awaitLibrary(page, l -> !l.getJSONObject("collections").has(key) && l.getJSONObject("tracks").has(id(C)));
    }

    // A song hidden from its menu is left out when the playlist plays, and tapping it plays
    // nothing.
    @Test public void hiddenSongIsSkipped() throws Exception {
        WebView page = openLibrary();
        String key = playlist(page, "Mix", A, B, C);
        post(page, new JSONObject(B.toString()).put("kind", "trackMenu").put("context", key));
        tap(sheet(), "Hide in this playlist");
        await(() -> lastState(page).getJSONObject("hiddenTracks").getJSONObject(key).optBoolean(id(B)));
        post(page, new JSONObject().put("kind", "libraryPlay").put("id", id(B)).put("group", key));
        assertEquals("This song is hidden in this playlist", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.selectedSpotifyTrack);
        post(page, new JSONObject().put("kind", "libraryPlay").put("id", id(C)).put("group", key));
        JSONObject state = lastState(page);
        assertEquals(id(C), state.getString("id"));
        assertEquals("library:" + key, state.getString("queueContext"));
        assertEquals(2, state.getInt("queueCount"));
        assertEquals(1, state.getInt("queueIndex"));
    }

    // The library opens from the catalog page's downloads and createPlaylist messages (the latter
    // with the create menu) and from the downloads notification's intent.
    @Test public void libraryOpensFromPageAndNotification() throws Exception {
        WebView catalog = activity.browser;
        WebViewCompat.WebMessageListener listener =
                (WebViewCompat.WebMessageListener) DeviceWebMessages.listeners.get(catalog).get("SpotPremiumBridge")[1];
        listener.onPostMessage(catalog, new WebMessageCompat("{\"kind\":\"downloads\"}"),
                Uri.parse("https://open.spotify.com"), true, null);
        WebView page = libraryPage();
        post(page, new JSONObject().put("kind", "close"));
        assertEquals(View.GONE, page.getVisibility());
        int before = scripts(page).size();
        listener.onPostMessage(catalog, new WebMessageCompat("{\"kind\":\"createPlaylist\"}"),
                Uri.parse("https://open.spotify.com"), true, null);
        settle();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(scripts(page).subList(before, scripts(page).size()).contains(CREATE_MENU));
        post(page, new JSONObject().put("kind", "close"));
        assertFalse(activity.libraryVisible);
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("downloads", true));
        settle();
        assertTrue(activity.libraryVisible);
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    // The import card: a paused import shows its progress on the page, and Cancel on the card
    // cancels it.
    @Test public void importProgressReachesThePage() throws Exception {
        SpotifyImportJobs.write(activity, new JSONObject().put("id", "job-1").put("status", "paused")
                .put("queue", new JSONArray()
                        .put(new JSONObject().put("uri", "spotify:playlist:37i9dQZF1DXcBWIGoYBM5M").put("state", "complete"))
                        .put(new JSONObject().put("uri", "spotify:playlist:37i9dQZF1DX0XUsuxWHRQd").put("state", "pending"))));
        WebView page = openLibrary();
        JSONObject progress = lastState(page).getJSONObject("importProgress");
        assertEquals("paused", progress.getString("status"));
        assertEquals(1, progress.getInt("completed"));
        assertEquals(2, progress.getInt("total"));
        assertEquals(50.0, progress.getDouble("percent"), 0.001);
        post(page, new JSONObject().put("kind", "cancelImport"));
        assertEquals("cancelled", lastState(page).getJSONObject("importProgress").getString("status"));
    }

    static JSONObject song(String id, String title) {
        try {
            return new JSONObject().put("id", id).put("title", title).put("artist", "Artist").put("album", "")
                    .put("duration", 213).put("sourceUrl", "https://open.spotify.com/track/" + id);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static String id(JSONObject song) { return song.optString("id"); }

    WebView openLibrary() {
        tap(activity.getWindow().getDecorView(), "My Library");
        return libraryPage();
    }

    /** The library WebView, with the device telling the app its page has loaded. */
    WebView libraryPage() {
        WebView page = activity.libraryBrowser;
        assertNotNull("library page open", page);
        assertTrue(activity.libraryVisible);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals(LIBRARY + "/", load.baseUrl);
        assertTrue(load.data.contains("window.SpotPremiumAudio"));
        shadowOf(page).getWebViewClient().onPageFinished(page, load.baseUrl);
        settle();
        return page;
    }

    /** Posts as the page's script does: a JSON string to SpotPremiumBridge, from the page's origin. */
    void post(WebView page, JSONObject message) {
        Object[] registered = DeviceWebMessages.listeners.getOrDefault(page, new HashMap<>()).get("SpotPremiumBridge");
        assertNotNull("SpotPremiumBridge listener", registered);
        assertTrue(((Set<?>) registered[0]).contains(LIBRARY));
        ((WebViewCompat.WebMessageListener) registered[1]).onPostMessage(page,
                new WebMessageCompat(message.toString()), Uri.parse(LIBRARY), true, null);
        settle();
    }

    void edit(WebView page, String key, String action, JSONObject fields) throws Exception {
        post(page, fields.put("kind", "playlistEdit").put("action", action).put("key", key));
    }

    /** Creates a playlist from the page as a person does: the name, then the songs. */
    String playlist(WebView page, String title, JSONObject... songs) throws Exception {
        int before = scripts(page).size();
        post(page, new JSONObject().put("kind", "playlistEdit").put("action", "create").put("title", title));
        String created = null;
        for (String script : scripts(page).subList(before, scripts(page).size()))
            if (script.startsWith("window.playlistCreated(")) created = script;
        assertNotNull("playlistCreated answered", created);
        String key = new JSONArray("[" + created.substring(23, created.length() - 1) + "]").getString(0);
        if (songs.length > 0) edit(page, key, "add", new JSONObject().put("tracks", new JSONArray(Arrays.asList(songs))));
        return key;
    }

    static List<String> scripts(WebView page) { return ((DeviceWebView) Shadow.extract(page)).scripts; }

    /** The last state the app sent the page through SpotPremiumAudio.update. */
    static JSONObject lastState(WebView page) throws Exception {
        List<String> all = scripts(page);
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).startsWith(STATE)) return new JSONObject(all.get(i).substring(STATE.length(), all.get(i).length() - 1));
        throw new AssertionError("no state published: " + all);
    }

    /** The library as the page keeps it: the last one the app sent. */
    static JSONObject pageLibrary(WebView page) throws Exception {
        List<String> all = scripts(page);
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).startsWith(STATE)) {
                JSONObject state = new JSONObject(all.get(i).substring(STATE.length(), all.get(i).length() - 1));
                if (state.has("library")) return state.getJSONObject("library");
            }
        throw new AssertionError("no library published");
    }

    static List<String> ids(JSONObject library, String key) throws Exception {
        List<String> out = new ArrayList<>();
        JSONObject collection = library.getJSONObject("collections").optJSONObject(key);
        JSONArray ids = collection == null ? new JSONArray() : collection.getJSONArray("trackIds");
        for (int i = 0; i < ids.length(); i++) out.add(ids.getString(i));
        return out;
    }

    interface Check { boolean test(JSONObject library) throws Exception; }

    JSONObject awaitLibrary(WebView page, Check check) {
        await(() -> check.test(pageLibrary(page)));
        try { return pageLibrary(page); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Lets the app's library writer, the library cache and the main looper finish their work. */
    void await(Callable<Boolean> condition) {
        for (int i = 0; i < 30; i++) {
            try { if (condition.call()) return; } catch (Exception notYet) {}
            settle();
        }
        try { assertTrue(condition.call()); } catch (Exception e) { throw new AssertionError(e); }
    }

    void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The sheet in front. */
    static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a sheet is shown", dialog != null && dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Taps what shows this text: the view itself or the row holding it. */
    void tap(View root, String text) {
        View found = find(root, text);
        assertNotNull(text + " in " + Host.visibleTexts(root), found);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
        settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static CheckBox checkBox(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view instanceof CheckBox) return (CheckBox) view;
        throw new AssertionError("no box " + description);
    }

    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
