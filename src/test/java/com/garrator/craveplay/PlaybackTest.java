/*
 * Posts one track message to MainActivity and follows it through the service's player, the mini
 * tray, Now Playing and the media session. The request log is marked before the message, so the
 * final check only sees this playback's fetches.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A catalog track plays from the page's message to the player, the mini player and Now Playing. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** A track as spotify-browser.js's track() builds it for a row of a catalog page. */
    static JSONObject track(String id, String title, String artist, String album, int seconds) throws Exception {
        // sourceUrl is derived from the id, so every track built here carries a matching source
        // link.
        return new JSONObject().put("id", id).put("title", title).put("artist", artist)
                .put("album", album).put("duration", seconds)
                .put("sourceUrl", "https://open.spotify.com/track/" + id);
    }

    @Test public void catalogTrackPlaysThroughTheServicePlayer() throws Exception {
        Host.device();
        MainActivity activity = Host.start().get();
        long mark = Host.requestsMark();
        activity.handleSpotifyMessage(track("cpTrkGlassHarbor000001", "Glass Harbor", "Nora Vale", "Harbor Lights", 6)
                .put("kind", "track"));
        // Waiting past 1.5 s of playback ensures the mini progress bar has moved above zero.
        Host.until(() -> Host.service.player != null && Host.service.player.isPlaying()
                && Host.service.player.getCurrentPosition() > 1500, 60_000);

        List<String> mini = Host.visibleTexts(activity.miniTray);
        assertTrue(mini.toString(), mini.contains("Glass Harbor") && mini.contains("Nora Vale"));
        assertTrue(activity.miniProgress.getProgress() > 0);
        Host.find(activity.miniTray, "Pause").performClick();
        Host.until(() -> !Host.service.player.getPlayWhenReady(), 5_000);
        assertEquals(View.VISIBLE, Host.find(activity.miniTray, "Play").getVisibility());

        activity.miniTray.performClick();
        // For example, paused at 2300 ms in the 6000 ms track, elapsed shows as "0:02" and the
        // remainder (6000 − 2300) / 1000 = 3 shows as "−0:03".
        long at = Host.service.player.getCurrentPosition(), left = (Host.service.player.getDuration() - at) / 1000;
        List<String> shown = Host.visibleTexts(activity.nativeNowPlaying);
        assertTrue(shown.toString(), shown.contains("Glass Harbor") && shown.contains("Nora Vale")
                && shown.contains("0:0" + at / 1000) && shown.contains("−0:0" + left));
        Host.find(activity.nativeNowPlaying, "Play").performClick();
        Host.until(() -> Host.service.player.isPlaying(), 5_000);
        // The session's player is what a controller sees, so its title shows that the metadata
        // reached the session.
        assertEquals("Glass Harbor", String.valueOf(Host.service.getSessions().get(0).getPlayer().getMediaMetadata().title));

        // Normal quality on a mobile network streams the 64 kb/s Opus file.
        assertTrue(Host.requestsSince(mark).contains("id=GlsHrbrAud1&itag=250"));
    }
}
