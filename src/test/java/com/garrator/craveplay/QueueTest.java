/*
 * One test plays an album queue and then drives it from each surface in turn: page control
 * messages, Now Playing buttons, the media session player, the track menu and the queue sheet.
 * After each step it reads the service's queue and queueIndex. The steps build on one another, so
 * the expected upcoming lists depend on every earlier edit. The control, playing and dragDown
 * helpers wrap message posting, settled-playback waits and a synthetic drag.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The play queue driven from the page's controls, Now Playing, the media session, the track
 * menu and the queue sheet (a phone-sized screen, so the sheet's list has room for its rows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class QueueTest {
    /**
     * Set at the start of the test, and read by control.
     */
    MainActivity activity;

    void control(String action) throws Exception {
        activity.handleSpotifyMessage(new JSONObject().put("kind", "control").put("action", action));
    }

    /**
     * The wait requires loading to be finished and the player playing, as well as the title, so
     * the next step acts on a settled track.
     */
    void playing(String title) throws Exception {
        Host.until(() -> title.equals(Host.service.spotifyTrack.optString("title")) && !Host.service.queueLoading
                && Host.service.player.isPlaying(), 30_000);
    }

    /**
     * Lists the titles from the entry after queueIndex to the end. The list is empty when the
     * current song is last.
     */
    static List<String> upcoming() {
        List<String> titles = new ArrayList<>();
        for (int i = Host.service.queueIndex + 1; i < Host.service.queue.length(); i++)
            titles.add(Host.service.queue.optJSONObject(i).optString("title"));
        return titles;
    }

    /** Drags a row of the queue sheet by its handle, one and a half rows down. */
    static void dragDown(QueueSheet sheet, int row) throws Exception {
        // The drag handle is the row's third child (index 2), and the touch starts at its centre.
        View item = sheet.list.getChildAt(row), handle = ((ViewGroup) item).getChildAt(2);
        float x = handle.getLeft() + handle.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long at = SystemClock.uptimeMillis();
        sheet.list.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves of a quarter row each reach 1.5 rows below the start, the same point as the up
        // event.
        for (int step = 1; step <= 6; step++)
            sheet.list.dispatchTouchEvent(MotionEvent.obtain(at, at + step * 16, MotionEvent.ACTION_MOVE,
                    x, y + step * item.getHeight() / 4f, 0));
        sheet.list.dispatchTouchEvent(MotionEvent.obtain(at, at + 120, MotionEvent.ACTION_UP,
                x, y + item.getHeight() * 1.5f, 0));
        // Lets half a second of wall-clock time pass through Host.until before the caller reads
        // the queue.
        long until = System.currentTimeMillis() + 500;
        Host.until(() -> System.currentTimeMillis() > until, 5_000);
    }

    @Test public void controlsAndQueueEditsFollowEverySurface() throws Exception {
        Host.device();
        activity = Host.start().get();
        JSONArray album = new JSONArray()
                .put(PlaybackTest.track("cpTrkGlassHarbor000001", "Glass Harbor", "Nora Vale", "Harbor Lights", 6))
                .put(PlaybackTest.track("cpTrkPaperLanterns0002", "Paper Lanterns", "Nora Vale", "Harbor Lights", 7))
                .put(PlaybackTest.track("cpTrkLowTideRadio00003", "Low Tide Radio", "Nora Vale, Kito Marsh", "Harbor Lights", 5));
        activity.handleSpotifyMessage(new JSONObject().put("kind", "queue").put("tracks", album).put("index", 0)
                .put("context", "album:cpHarborLightsAlbum001"));
        playing("Glass Harbor");

        // The page's player bar.
        control("next");
        playing("Paper Lanterns");
        control("previous");
        playing("Glass Harbor");
        // The seek position is given in seconds, so 4 must put the player at 4000 ms or later.
        activity.handleSpotifyMessage(new JSONObject().put("kind", "control").put("action", "seek").put("position", 4));
        assertTrue(Host.service.player.getCurrentPosition() >= 4000);

        // Now Playing: repeat all (which also stops the radio), shuffle on and off again.
        activity.miniTray.performClick();
        View nowPlaying = activity.nativeNowPlaying;
        Host.find(nowPlaying, "Repeat off; enable repeat all").performClick();
        Host.find(nowPlaying, "Enable shuffle").performClick();
        // Repeat mode 1 is the value expected for repeat all.
        assertEquals(1, Host.service.repeatMode);
        assertTrue(Host.service.shuffleEnabled);
        Host.find(nowPlaying, "Disable shuffle").performClick();
        // Turning shuffle off restores album order after the current song.
        assertEquals(List.of("Paper Lanterns", "Low Tide Radio"), upcoming().subList(0, 2));

        // The media session, as a headset or the lock screen sends it.
        Host.service.getSessions().get(0).getPlayer().seekToNext();
        playing("Paper Lanterns");
        Host.find(nowPlaying, "Close Now Playing").performClick();
        Host.find(activity.miniTray, "Pause").performClick();
        assertFalse(Host.service.player.getPlayWhenReady());

        // The track menu: Add to Queue twice, then Go to Queue.
        JSONObject northbound = PlaybackTest.track("cpTrkNorthbound0000004", "Northbound", "The Lantern Hours", "Static Bloom", 6);
        activity.handleSpotifyMessage(new JSONObject(northbound.toString()).put("kind", "trackMenu").put("context", ""));
        Host.find(activity.trackMenuSheet.box, "Add to Queue").performClick();
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());
        activity.handleSpotifyMessage(PlaybackTest.track("cpTrkQuietEngines00006", "Quiet Engines", "The Lantern Hours", "Static Bloom", 5)
                .put("kind", "trackMenu").put("context", ""));
        Host.find(activity.trackMenuSheet.box, "Add to Queue").performClick();
        // Added songs go after the current Paper Lanterns, in the order they were added, and ahead
        // of the album's remaining Low Tide Radio.
        assertEquals(List.of("Northbound", "Quiet Engines", "Low Tide Radio"), upcoming().subList(0, 3));
        activity.handleSpotifyMessage(new JSONObject(northbound.toString()).put("kind", "trackMenu").put("context", ""));
        Host.find(activity.trackMenuSheet.box, "Go to Queue").performClick();
        QueueSheet sheet = activity.queueSheet;
        // The sheet fills its rows after opening, so the test waits for at least three.
        Host.until(() -> sheet.list.getChildCount() >= 3, 5_000);
        List<String> shown = Host.visibleTexts(sheet.box);
        assertTrue(shown.toString(), shown.contains("Paper Lanterns") && shown.contains("Northbound")
                && shown.contains("The Lantern Hours · Added by you"));

        // The queue sheet: drag Northbound below Quiet Engines, remove Low Tide Radio, tap Quiet
        // Engines to play it, then clear the added songs.
        dragDown(sheet, 0);
        assertEquals(List.of("Quiet Engines", "Northbound", "Low Tide Radio"), upcoming().subList(0, 3));
        // A long click on row 2, Low Tide Radio, opens a confirmation dialog, and its positive
        // button removes the song.
        sheet.list.getChildAt(2).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the removal apply before the queue is read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Quiet Engines", "Northbound"), upcoming().subList(0, 2));
        assertFalse(upcoming().contains("Low Tide Radio"));
        sheet.list.getChildAt(0).performClick();
        playing("Quiet Engines");
        // Only Northbound is still an added song at this point, so clearing leaves no added songs
        // upcoming.
        Host.find(sheet.box, "Clear added songs").performClick();
        assertFalse(upcoming().contains("Northbound"));
    }
}
