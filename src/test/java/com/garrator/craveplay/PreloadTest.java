package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.datasource.cache.ContentMetadataMutations;
import androidx.work.ListenableWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;


/**
 * The songs of the page on screen and the next ones in the queue are loaded ahead into the
 * stream cache; the cache cleanup job later drops what has not been played for a while, and old
 * artwork.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
    /** The cache entry of a video's stream, or null while it has none. */
    static String cached(MainActivity activity, String video) {
        for (String key : StreamAudioCache.get(activity).getKeys())
            if (key.startsWith("audio:" + video + ":")) return key;
        return null;
    }

    @Test public void pageAndQueuePreloadThenCleanupPrunesStaleEntries() throws Exception {
        Host.device();
        MainActivity activity = Host.start().get();
        // The Static Bloom album page lists its songs; on a mobile network the first two load.
        activity.handleSpotifyMessage(new JSONObject().put("kind", "prefetchPage").put("tracks", new JSONArray()
                .put(PlaybackTest.track("cpTrkNorthbound0000004", "Northbound", "The Lantern Hours", "Static Bloom", 6))
                .put(PlaybackTest.track("cpTrkStaticBloom000005", "Static Bloom", "The Lantern Hours", "Static Bloom", 8))
                .put(PlaybackTest.track("cpTrkQuietEngines00006", "Quiet Engines", "The Lantern Hours", "Static Bloom", 5))));
        Host.until(() -> cached(activity, "NrthbndAud1") != null && cached(activity, "StcBlmAud01") != null, 30_000);
        assertEquals(null, cached(activity, "QtEngnsAud1"));

        // Playing Harbor Lights from its first song loads the next two ahead.
        activity.handleSpotifyMessage(new JSONObject().put("kind", "queue").put("index", 0)
                .put("context", "album:cpHarborLightsAlbum001").put("tracks", new JSONArray()
                        .put(PlaybackTest.track("cpTrkGlassHarbor000001", "Glass Harbor", "Nora Vale", "Harbor Lights", 6))
                        .put(PlaybackTest.track("cpTrkPaperLanterns0002", "Paper Lanterns", "Nora Vale", "Harbor Lights", 7))
                        .put(PlaybackTest.track("cpTrkLowTideRadio00003", "Low Tide Radio", "Nora Vale, Kito Marsh", "Harbor Lights", 5))));
        Host.until(() -> cached(activity, "PprLntrnAud") != null && cached(activity, "LowTdRdAud1") != null
                && "Glass Harbor".equals(Host.service.spotifyTrack.optString("title")), 30_000);
        File art = activity.artworkFile("cpTrkGlassHarbor000001");
        Host.until(art::isFile, 30_000);

        // A month later for the artwork, and eleven minutes after Northbound was last played.
        art.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        StreamAudioCache.get(activity).applyContentMetadataMutations(cached(activity, "NrthbndAud1"),
                new ContentMetadataMutations().set("last_played", System.currentTimeMillis() - 11 * 60_000));
        assertEquals(ListenableWorker.Result.success(), Host.cleanCaches(activity));
        assertFalse(art.exists());
        assertEquals(null, cached(activity, "NrthbndAud1"));
        assertTrue(cached(activity, "StcBlmAud01") != null && cached(activity, "GlsHrbrAud1") != null);
    }
}
