/*
 * Robolectric test of radio playback through MainActivity and the shared Host service. It
 * downloads one track first, then plays another track on its own and waits for the recommended
 * titles to reach the queue and start playing. It then cuts the network and checks that the
 * downloaded track takes over without any new stream request.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A song played on its own becomes a radio that the app keeps filling with recommendations;
 * when the network goes, playback carries on with what was downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Collects each queue entry's title in queue order; an entry without a title adds an empty
     * string through optString.
     */
    static List<String> queued() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < Host.service.queue.length(); i++)
            titles.add(Host.service.queue.optJSONObject(i).optString("title"));
        return titles;
    }

    @Test public void radioFillsTheQueueAndOfflineItContinuesWithDownloads() throws Exception {
        Host.device();
        MainActivity activity = Host.start().get();
        activity.handleSpotifyMessage(PlaybackTest.track("cpTrkCopperSun00000007", "Copper Sun", "Kito Marsh",
                "Copper Sun", 7).put("kind", "download"));
        // The download has to be playable before the network is cut, or nothing local would be
        // left to continue with; the wait allows up to 90 seconds.
        Host.until(() -> MusicLibrary.playableDownload(activity, "cpTrkCopperSun00000007") != null, 90_000);

        Host.playTrack(activity, "cpTrkGlassHarbor000001", "Glass Harbor", "Nora Vale");
        assertEquals("radio:cpTrkGlassHarbor000001", Host.service.queueContext);
        Host.until(() -> queued().containsAll(List.of("Paper Lanterns", "Low Tide Radio")), 30_000);
        Host.until(() -> "Paper Lanterns".equals(Host.service.spotifyTrack.optString("title"))
                && Host.service.player.isPlaying(), 30_000);

        Host.online(false);
        // The request log position is taken right after going offline, so only requests made from
        // then on are checked for "videoplayback".
        long mark = Host.requestsMark();
        Host.until(() -> "Copper Sun".equals(Host.service.spotifyTrack.optString("title"))
                && Host.service.player.isPlaying(), 30_000);
        assertTrue(Host.service.offline);
        assertTrue(Host.visibleTexts(activity.miniTray).contains("Copper Sun"));
        assertFalse(Host.requestsSince(mark).contains("videoplayback"));
    }
}
