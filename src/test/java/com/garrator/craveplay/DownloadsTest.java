/*
 * Drives downloads end to end through MainActivity: page messages, the track menu, the downloads
 * dialog, pasted links, collection downloads and Smart Downloads. Each test then checks the index
 * that OfflineStore keeps and the files on disk. until and step run the main looper one task at a
 * time while the workers run elsewhere, and step keeps in pageMaps the last state object the page
 * received that carries download maps. savedAudio checks that a finished entry's file is inside
 * the store, has the recorded size and equals one of the served streams byte for byte. goOffline
 * and wifi drive the app's network callbacks by hand.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.foreground.SystemForegroundService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Downloads and offline play against the stand-in YouTube and media hosts. WorkManager
 * runs the workers on its own threads while the test runs the main looper, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Track ids that song() puts into page messages; the download keys the tests wait on come from
     * MusicLibrary through keyOf, or are written out as literal keys.
     */
    static final String GLASS = "cpTrkGlassHarbor000001", PAPER = "cpTrkPaperLanterns0002",
            LOW_TIDE = "cpTrkLowTideRadio00003", NORTHBOUND = "cpTrkNorthbound0000004",
            COPPER = "cpTrkCopperSun00000007", SLOW = "cpTrkSlowOrbit00000008";

    /** A song as spotify-browser.js's track() sends it. */
    static JSONObject song(String id, String title, String artist, String album, int seconds) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("artist", artist).put("album", album)
                .put("duration", seconds).put("sourceUrl", "https://open.spotify.com/track/" + id);
    }

    static JSONObject glassHarbor() throws Exception { return song(GLASS, "Glass Harbor", "Nora Vale", "Harbor Lights", 6); }

    /** The catalog page, and the last state it got with the download maps. */
    android.webkit.WebView page;
    /**
     * pageMaps stays null until step sees an update with a "downloads" key; later updates without
     * that key leave it unchanged.
     */
    JSONObject pageMaps;

    /** Runs the main looper's tasks while the app's other threads work, until the condition holds. */
    void until(String what, BooleanSupplier condition) throws Exception {
        // The deadline is 90 seconds of wall time, with a poll every 50 ms. Each pass drains the
        // looper before testing the condition, so the condition sees the effects of tasks posted
        // by worker threads. On timeout, the message includes the whole index so each entry's
        // status shows.
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) step();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what + "; downloads: "
                + OfflineStore.read(RuntimeEnvironment.getApplication()));
    }

    /** Runs the main looper's next task, the clock moving on to it, and reads what the page got. */
    void step() {
        shadowOf(Looper.getMainLooper()).runOneTask();
        String update = "window.SpotPremiumAudio&&window.SpotPremiumAudio.update(";
        // Only the last evaluated script is visible, which is why step looks after every single
        // task; an update replaced by a newer one before step runs is never seen.
        String script = page == null ? null : shadowOf(page).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(update)) return;
        try {
            // The script is the prefix, a JSON object and a closing ")", so the substring from the
            // prefix's length to length-1 leaves only the object; "...update({"a":1})" yields
            // {"a":1}.
            JSONObject state = new JSONObject(script.substring(update.length(), script.length() - 1));
            if (state.has("downloads")) pageMaps = state;
        } catch (Exception error) { throw new AssertionError(error); }
    }

    /** Waits until these downloads are complete. */
    void saved(String... keys) throws Exception {
        until(String.join(", ", keys), () -> {
            // A key with no entry gives "" from status, so the wait goes on rather than failing.
            for (String key : keys) if (!"complete".equals(status(key))) return false;
            return true;
        });
    }

    /** Waits until these Spotify tracks' downloads are complete. */
    void savedTracks(String... ids) throws Exception {
        until(String.join(", ", ids), () -> {
            // keyOf is called again on every poll rather than once, so a track that enters the
            // library after the download starts is still found.
            for (String id : ids) if (!"complete".equals(status(keyOf(id)))) return false;
            return true;
        });
    }

    static String status(String key) {
        JSONObject entry = OfflineStore.get(RuntimeEnvironment.getApplication(), key);
        // A missing entry gives "" rather than null, so callers can compare with equals directly.
        return entry == null ? "" : entry.optString("status");
    }

    /** The complete download's file: inside the store, and the very bytes of one of the video's streams. */
    static File savedAudio(String key) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject entry = OfflineStore.get(context, key);
        assertEquals(key, "complete", entry.optString("status"));
        // Only the first stream's path is checked.
        File file = new File(entry.getJSONArray("streams").getJSONObject(0).getString("path"));
        // The trailing "/" makes this a folder test rather than a prefix test. If the root is
        // files/offline, then files/offline-copy/x starts with files/offline but not with
        // files/offline/, so it fails here.
        assertTrue(file.getCanonicalPath().startsWith(OfflineStore.root(context).getCanonicalPath() + "/"));
        assertEquals(entry.getLong("bytes"), file.length());
        byte[] got = Files.readAllBytes(file.toPath());
        boolean served = false;
        // The folder Host.STUBS/media/<video id> holds the files the media host serves for that
        // video, and the saved file must equal at least one of them.
        for (File stream : new File(Host.STUBS, "media/" + entry.getString("id")).listFiles())
            served |= Arrays.equals(got, Files.readAllBytes(stream.toPath()));
        assertTrue(file + " holds none of the media host's streams", served);
        return file;
    }

    static String keyOf(String trackId) {
        JSONObject track = MusicLibrary.track(RuntimeEnvironment.getApplication(), trackId);
        return track == null ? "" : track.optString("key");
    }

    /**
     * Uses the latest dialog's decor view, so Host lookups search the whole dialog window.
     */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    @Test public void catalogPageAndTrackMenuDownloadsSaveTheAudio() throws Exception {
        MainActivity activity = Host.start().get();
        page = activity.browser;
        // The download message is the song object with "kind" added, so its id, title and
        // sourceUrl reach the handler as the page sends them.
        activity.handleSpotifyMessage(glassHarbor().put("kind", "download"));
        assertEquals("Audio added to My Library", ShadowToast.getTextOfLatestToast());
        activity.handleSpotifyMessage(song(PAPER, "Paper Lanterns", "Nora Vale", "Harbor Lights", 7)
                .put("kind", "trackMenu").put("context", ""));
        // The trackMenu message opens a dialog, and tapping its Download starts the second
        // download.
        Host.tap(dialog(), "Download");
        savedTracks(GLASS, PAPER);

        savedAudio(keyOf(GLASS));
        savedAudio(keyOf(PAPER));
        // The catalog page gets the maps on its next state update.
        until("the page's download maps", () -> {
            // step is also called inside the condition, on top of until's draining, so pageMaps is
            // read again after each further task runs.
            step();
            return pageMaps != null && "complete".equals(pageMaps.optJSONObject("downloads").optString(GLASS))
                    && "complete".equals(pageMaps.optJSONObject("downloads").optString(PAPER));
        });
        // A complete track's progress is exactly 1.0, so the tolerance is zero.
        assertEquals(1.0, pageMaps.getJSONObject("downloadProgress").getDouble(GLASS), 0);
    }

    @Test public void collectionDownloadsFromCatalogAndLibrarySaveEverySong() throws Exception {
        MainActivity activity = Host.start().get();
        JSONArray album = new JSONArray().put(glassHarbor())
                .put(song(PAPER, "Paper Lanterns", "Nora Vale", "Harbor Lights", 7))
                .put(song(LOW_TIDE, "Low Tide Radio", "Nora Vale, Kito Marsh", "Harbor Lights", 5));
        // One collectionDownload records the album and its track list in the library and queues
        // every track in it.
        activity.handleSpotifyMessage(new JSONObject().put("kind", "collectionDownload").put("tracks", album)
                .put("collection", new JSONObject().put("type", "album").put("id", "cpHarborLightsAlbum001")
                        .put("title", "Harbor Lights").put("artwork", "")
                        .put("sourceUrl", "https://open.spotify.com/album/cpHarborLightsAlbum001")));
        // The library page's Download all on Liked Songs, after a like from the track menu.
        activity.handleSpotifyMessage(song(NORTHBOUND, "Northbound", "The Lantern Hours", "Static Bloom", 6)
                .put("kind", "trackMenu").put("context", ""));
        Host.tap(dialog(), "Add to Liked Songs");
        // The test waits until the like shows in the library before downloading local:liked, so
        // the Liked Songs collection already holds Northbound.
        until("the like", () -> MusicLibrary.liked(MusicLibrary.read(activity), NORTHBOUND));
        activity.downloadLibraryCollection("local:liked");
        savedTracks(GLASS, PAPER, LOW_TIDE, NORTHBOUND);

        JSONArray ids = MusicLibrary.read(activity).getJSONObject("collections")
                .getJSONObject("album:cpHarborLightsAlbum001").getJSONArray("trackIds");
        // The stored trackIds keep the order in which the tracks were sent.
        assertEquals(new JSONArray().put(GLASS).put(PAPER).put(LOW_TIDE).toString(), ids.toString());
        for (String id : new String[]{GLASS, PAPER, LOW_TIDE, NORTHBOUND}) savedAudio(keyOf(id));
    }

    /** Gets the next service start the app or a tapped notification asked for with this action. */
    static Intent started(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Each call to getNextStartedService removes that intent from the record. Starts with
        // other actions are dropped while searching, and a second search for the same action needs
        // a new start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (action.equals(intent.getAction())) return intent;
        throw new AssertionError("no service start for " + action);
    }

    @Test public void pastedVideoLinkDownloadsAndIsCancelledRetriedPlayedPausedAndDeleted() throws Exception {
        Host.device();
        MainActivity activity = Host.start().get();
        // The "downloads" kind opens the downloads dialog. Its view is kept because later dialogs
        // take over as the latest one.
        activity.handleSpotifyMessage(new JSONObject().put("kind", "downloads"));
        View downloads = dialog();
        Host.tap(downloads, "+  New download");
        ((EditText) Host.find(dialog(), EditText.class)).setText("https://www.youtube.com/watch?v=GlsHrbrAud1");
        Host.tap(dialog(), "Save audio only");
        assertEquals("Download queued", ShadowToast.getTextOfLatestToast());
        // An audio-only save is indexed under the video id followed by "_audio", the same form the
        // literal keys in the other tests use.
        String key = "GlsHrbrAud1_audio";
        // While the test holds the extractor's lock the worker cannot resolve the video, so the
        // cancel lands during the download.
        synchronized (LocalExtractor.class) {
            until("the download to start", () -> "downloading".equals(status(key)));
            // Android starts WorkManager's foreground service, which shows the notification.
            SystemForegroundService foreground = Robolectric.buildService(SystemForegroundService.class,
                    started("ACTION_START_FOREGROUND")).create().startCommand(0, 1).get();
            // Idling lets the foreground service post the worker's notification before it is read.
            ShadowLooper.idleMainLooper();
            Notification shown = shadowOf(foreground).getLastForegroundNotification();
            assertEquals("YouTube video", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Preparing offline download…", shown.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Cancel", shown.actions[0].title.toString());
            // Sending the Cancel action's PendingIntent records an ACTION_CANCEL_WORK service
            // start, which the test then delivers to the running service itself.
            shown.actions[0].actionIntent.send();
            foreground.onStartCommand(started("ACTION_CANCEL_WORK"), 0, 2);
            until("the cancel", () -> "cancelled".equals(status(key)));
        }
        // Advances the looper clock by 1.6 seconds so that delayed refreshes of the downloads list
        // run before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        List<String> texts = Host.visibleTexts(downloads);
        assertTrue(texts.toString(), texts.contains("Download interrupted. Tap Retry."));

        // Retry starts the same key again; this time the lock is free, so the download can finish.
        Host.tap(downloads, "Retry");
        saved(key);
        File file = savedAudio(key);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(Host.visibleTexts(downloads).contains("Glass Harbor"));
        Host.find(downloads, "\u25b6  Play").performClick();
        // The current media item must point at the saved file itself, not at a stream URL.
        assertEquals(Uri.fromFile(file), activity.player.getCurrentMediaItem().localConfiguration.uri);
        // Host.until waits for real playback, with a limit of 30 seconds.
        Host.until(() -> activity.player.isPlaying(), 30_000);
        Host.find(downloads, "Pause").performClick();
        assertFalse(activity.player.getPlayWhenReady());
        assertNotNull(Host.find(downloads, "\u25b6  Play"));
        // Delete removes the index entry and the download's whole folder, and the list then shows
        // its empty-state text.
        Host.tap(downloads, "Delete");
        assertNull(OfflineStore.get(activity, key));
        assertFalse(file.getParentFile().exists());
        assertNotNull(Host.find(downloads, "Ready for your next trip"));
    }

    @Test public void pastedPlaylistLinkQueuesItsPlayableVideos() throws Exception {
        MainActivity activity = Host.start().get();
        activity.handleSpotifyMessage(new JSONObject().put("kind", "downloads"));
        Dialog downloads = ShadowDialog.getLatestDialog();
        Host.tap(dialog(), "+  New download");
        ((EditText) Host.find(dialog(), EditText.class))
                .setText("https://www.youtube.com/playlist?list=PLcpStubRoadTrip000000000000000001");
        Dialog prompt = ShadowDialog.getLatestDialog();
        Host.tap(dialog(), "Save audio only");
        // The wait ends when a dialog newer than both the link prompt and the downloads list
        // appears, which is the confirmation shown once the playlist has been resolved.
        until("the playlist", () -> ShadowDialog.getLatestDialog() != prompt
                && ShadowDialog.getLatestDialog() != downloads);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save 3 items?", shadowOf(ask).getTitle().toString());
        // Pressing the positive button queues every playable item, and the toast counts them.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3 items queued", ShadowToast.getTextOfLatestToast());
        saved("GlsHrbrAud1_audio", "NrthbndMV01_audio", "CprSunAud01_audio");

        // The deleted video in the list is left out.
        assertEquals(3, OfflineStore.read(activity).length());
        for (String key : new String[]{"GlsHrbrAud1_audio", "NrthbndMV01_audio", "CprSunAud01_audio"}) {
            savedAudio(key);
            // Each item's entry is grouped under the playlist's title.
            assertEquals("Stub Road Trip", OfflineStore.get(activity, key).getString("group"));
        }
    }

    /** The device loses its network: Android reports it to the app's callback. */
    static void goOffline(MainActivity activity) {
        Host.online(false);
        // The app's callback is called directly, with a null network, as Robolectric does not
        // report the change itself.
        activity.networkCallback.onLost(null);
        ShadowLooper.idleMainLooper();
    }

    @Test public void offlineHomeListsSavedSongsAndPlaysTheSavedFile() throws Exception {
        Host.device();
        MainActivity activity = Host.start().get();
        activity.handleSpotifyMessage(glassHarbor().put("kind", "download"));
        savedTracks(GLASS);
        File file = savedAudio(keyOf(GLASS));
        goOffline(activity);

        View home = activity.offlineHome.view;
        // The offline home shows a count of the saved songs, one here.
        assertNotNull(Host.find(home, "Saved on this phone · 1"));
        assertNotNull(Host.find(home, "Glass Harbor"));
        Host.find(home, "\u25b6  Play").performClick();
        assertEquals(Uri.fromFile(file), activity.player.getCurrentMediaItem().localConfiguration.uri);
        assertEquals("GlsHrbrAud1", activity.player.getCurrentMediaItem().mediaId);
        // A position past 1000 ms shows that the saved file actually plays rather than only being
        // loaded.
        Host.until(() -> activity.player.isPlaying() && activity.player.getCurrentPosition() > 1000, 60_000);
    }

    @Test public void offlinePlayRefusesFilesOutsideTheStore() throws Exception {
        MainActivity activity = Host.start().get();
        // An index entry whose file lies in a sibling folder that shares the store's name.
        File outside = new File(activity.getFilesDir(), "offline-copy/stream-0.webm");
        outside.getParentFile().mkdirs();
        // The file holds 4096 bytes, matching the "bytes" recorded in the entry, so a size check
        // alone does not reject it.
        try (FileOutputStream out = new FileOutputStream(outside)) { out.write(new byte[4096]); }
        OfflineStore.write(activity, new JSONObject().put("GlsHrbrAud1_audio", new JSONObject()
                .put("id", "GlsHrbrAud1").put("title", "Glass Harbor").put("audio", true).put("status", "complete")
                .put("streams", new JSONArray().put(new JSONObject().put("path", outside.getPath()).put("bytes", 4096)))));
        goOffline(activity);

        Host.find(activity.offlineHome.view, "\u25b6  Play").performClick();
        // player stays null, so no player was created for a path outside the store.
        assertNull(activity.player);
        assertEquals("Could not play this song. Tap play to retry.", ShadowToast.getTextOfLatestToast());
    }

    /** The device joins an unmetered Wi-Fi network: Android reports it to every network callback. */
    static void wifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capabilities mark the network as having internet, validated, unmetered and on Wi-Fi.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each registered callback is told of the change by hand, since setting the shadow's state
        // does not notify them.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), capabilities);
    }

    @Test public void smartDownloadsSaveRecentAndLikedSongsOnceTurnedOn() throws Exception {
        MainActivity activity = Host.start().get();
        // One song is only played recently and the other is only liked, so Smart Downloads must
        // pick up both sources.
        MusicLibrary.remember(activity, song(COPPER, "Copper Sun", "Kito Marsh", "Copper Sun", 7));
        MusicLibrary.toggleLiked(activity, song(SLOW, "Slow Orbit", "Kito Marsh", "Copper Sun", 6));
        wifi(activity);
        // Smart Downloads is turned on only after Wi-Fi has been reported.
        OfflineStore.setSmart(activity, true);
        saved("CprSunAud01_audio", "SlwOrbtAud1_audio");

        for (String key : new String[]{"CprSunAud01_audio", "SlwOrbtAud1_audio"}) {
            savedAudio(key);
            assertTrue(OfflineStore.get(activity, key).getBoolean("smart"));
            assertEquals("Smart Downloads", OfflineStore.get(activity, key).getString("group"));
        }
        // Exactly the two smart songs are indexed, and nothing else was saved.
        assertEquals(2, OfflineStore.read(activity).length());
        // The saved copy plays in place of the stream.
        assertNotNull(MusicLibrary.playableDownload(activity, COPPER));
    }

    @Test public void smartDownloadsStopAtTheCapAndEvictTheOldest() throws Exception {
        MainActivity activity = Host.start().get();
        MusicLibrary.remember(activity, song(COPPER, "Copper Sun", "Kito Marsh", "Copper Sun", 7));
        // Liked last first: Slow Orbit, Glass Harbor, Northbound.
        MusicLibrary.toggleLiked(activity, song(NORTHBOUND, "Northbound", "The Lantern Hours", "Static Bloom", 6));
        MusicLibrary.toggleLiked(activity, glassHarbor());
        MusicLibrary.toggleLiked(activity, song(SLOW, "Slow Orbit", "Kito Marsh", "Copper Sun", 6));
        // An earlier smart download of Glass Harbor holds all but 200 kB of the cap.
        long held = OfflineStore.SMART_LIMIT - 200_000;
        OfflineStore.write(activity, new JSONObject().put("GlsHrbrAud1_audio", new JSONObject()
                .put("id", "GlsHrbrAud1").put("title", "Glass Harbor").put("audio", true).put("smart", true)
                .put("status", "complete").put("created", 1).put("bytes", held).put("totalBytes", held)
                .put("spotify", glassHarbor())));
        // Smart Downloads was turned on before; its schedule starts one run.
        activity.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putBoolean("smart", true).commit();
        wifi(activity);
        // refreshSmart reads the "smart" preference written just before and schedules the run,
        // with Wi-Fi already reported.
        OfflineStore.refreshSmart(activity);
        until("the run", () -> {
            try {
                // The run is looked up by the unique work name "smart-now"; the wait ends once its
                // first entry is in a finished state, whether succeeded, failed or cancelled.
                List<WorkInfo> runs = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("smart-now").get();
                return !runs.isEmpty() && runs.get(0).getState().isFinished();
            } catch (Exception error) { throw new AssertionError(error); }
        });
        saved("CprSunAud01_audio", "SlwOrbtAud1_audio");

        // Copper Sun and Slow Orbit fit; Glass Harbor's 500 MB stop the run before Northbound, and
        // the second new song evicts the oldest smart download to stay within the cap.
        savedAudio("CprSunAud01_audio");
        savedAudio("SlwOrbtAud1_audio");
        // Northbound was never saved, and the older Glass Harbor entry is gone from the index.
        assertNull(OfflineStore.get(activity, "NrthbndAud1_audio"));
        assertNull(OfflineStore.get(activity, "GlsHrbrAud1_audio"));
        // The total held by smart downloads after the run stays within SMART_LIMIT.
        assertTrue(OfflineStore.smartBytes(activity) <= OfflineStore.SMART_LIMIT);
    }
}
