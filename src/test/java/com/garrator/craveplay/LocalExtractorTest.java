/*
 * Calls LocalExtractor.extract with an action name and a query, which is either JSON text or a
 * bare id, and reads back the JSON reply by key, such as direct_streams, tracks or video. Most
 * calls go through the extract helper, which fails the test whenever the reply has an "error" key.
 * Direct calls are used only where an error is an accepted answer. The track helper builds the
 * resolve query shared by two tests, and one test also checks a file written under the app cache
 * directory.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Each lookup a job runs, through LocalExtractor into the Python extractor (the Chaquopy stand-in)
 * and the stand-in servers, as the app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalExtractorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private static final String GLASS_HARBOR = "cpTrkGlassHarbor000001";

    /**
     * The assertion message is the whole reply, so when the extractor fails its error text shows
     * in the test output.
     */
    private JSONObject extract(String action, String query) throws Exception {
        JSONObject result = LocalExtractor.extract(app, action, query);
        assertTrue(result.toString(), !result.has("error"));
        return result;
    }

    /**
     * A new object is built on each call, so a test can replace its exclude array without changing
     * the query that other calls send.
     */
    private static JSONObject track() throws Exception {
        return new JSONObject().put("id", GLASS_HARBOR).put("title", "Glass Harbor").put("artist", "Nora Vale")
                .put("duration", 6).put("exclude", new JSONArray());
    }

    @Test public void resolveTrackFindsTheSongAndItsStream() throws Exception {
        JSONObject match = extract("resolve_track", track().toString());
        // The reply reports which version of the matching rules produced it, and this test expects
        // 3. A change to the matcher's version number must be reflected here.
        assertEquals(3, match.getInt("matcher_version"));
        assertEquals(GLASS_HARBOR, match.getJSONObject("spotify_metadata").getString("id"));
        JSONObject stream = match.getJSONArray("direct_streams").getJSONObject(0);
        assertTrue(stream.getString("url").startsWith("https://"));
        assertTrue(stream.getLong("bytes") > 0);
        // Excluding the match gives another video or none.
        JSONObject excluded = LocalExtractor.extract(app, "resolve_track",
                track().put("exclude", new JSONArray().put(match.getString("id"))).toString());
        // The second lookup lists the first match's id in exclude. Either a different video or an
        // error is accepted, because there may be no other candidate.
        assertTrue(excluded.has("error") || !excluded.getString("id").equals(match.getString("id")));
    }

    @Test public void audioAndPlayGiveTheVideosStreams() throws Exception {
        JSONObject audio = extract("audio", "GlsHrbrAud1");
        assertEquals("GlsHrbrAud1", audio.getString("id"));
        // The audio action lists one stream for this id, while play lists two for the video id.
        assertEquals(1, audio.getJSONArray("direct_streams").length());
        JSONObject play = extract("play", "GlsHrbrMV01");
        assertEquals(2, play.getJSONArray("direct_streams").length());
        // This call skips the extract helper because this id is expected to come back with an
        // error instead of streams.
        JSONObject restricted = LocalExtractor.extract(app, "audio", "SlwOrbtUnct");
        assertTrue(restricted.toString(), restricted.has("error"));
    }

    @Test public void radioRecommendsOtherTracks() throws Exception {
        // The seed id is also listed in exclude, and round 0 asks for the first batch.
        JSONArray tracks = extract("recommend", new JSONObject().put("id", GLASS_HARBOR)
                .put("exclude", new JSONArray().put(GLASS_HARBOR)).put("round", 0).toString()).getJSONArray("tracks");
        assertTrue(tracks.length() > 0);
        for (int i = 0; i < tracks.length(); i++) {
            // Each recommended track must pass MusicLibrary.valid, and none may be the seed track.
            assertTrue(MusicLibrary.valid(tracks.getJSONObject(i)));
            assertTrue(!GLASS_HARBOR.equals(tracks.getJSONObject(i).getString("id")));
        }
    }

    @Test public void artworkIsWrittenToTheCache() throws Exception {
        extract("artwork", GLASS_HARBOR);
        // The artwork action's only visible result is this file under the cache directory, named
        // by the track id with .jpg. A non-empty file shows that the image was written.
        File art = new File(app.getCacheDir(), "spotify-art/" + GLASS_HARBOR + ".jpg");
        assertTrue(art.length() > 0);
    }

    @Test public void recentDestinationNamesTheCollection() throws Exception {
        // The reply is copied through its text into a new JSONObject. The type is echoed back, and
        // the title must not be empty.
        JSONObject album = new JSONObject(extract("recent_destination",
                new JSONObject().put("type", "playlist").put("id", "cpStubMixPlaylist00001").toString()).toString());
        assertEquals("playlist", album.getString("type"));
        assertTrue(album.getString("title").length() > 0);
    }

    @Test public void musicVideoIsFoundAndPlayable() throws Exception {
        JSONObject video = extract("official_video", new JSONObject().put("track", track())
                .put("video_id", "GlsHrbrAud1").toString()).getJSONObject("video");
        assertTrue(video.getBoolean("official_video"));
        JSONObject play = extract("music_video_play", new JSONObject().put("video_id", video.getString("id")).toString());
        // A playable music video must report a positive frame height and at least one stream.
        assertTrue(play.getInt("height") > 0);
        assertTrue(play.getJSONArray("direct_streams").length() > 0);
    }

    @Test public void youtubePlaylistListsItsPlayableItems() throws Exception {
        // A playlist id returns the list's title and its items, and both must be non-empty.
        JSONObject list = extract("playlist", "PLcpStubRoadTrip000000000000000001");
        assertTrue(list.getString("title").length() > 0);
        assertTrue(list.getJSONArray("items").length() > 0);
    }
}
