package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The changes between an album's songs as Settings sets them: gapless, where the next song
 * follows in the same audio output, then a crossfade, where the outgoing and the incoming song
 * sound together for a while.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitionsTest {
    /** The device's audio outputs in the order they took data: a new entry each time it moves. */
    final List<Object> outputs = new ArrayList<>();

    void playing(String title, long atLeastMs) throws Exception {
        Host.until(() -> title.equals(Host.service.spotifyTrack.optString("title")) && Host.service.player.isPlaying()
                && Host.service.player.getCurrentPosition() > atLeastMs, 30_000);
    }

    @Test public void gaplessThenCrossfadeAsSettingsSetThem() throws Exception {
        Host.device();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (outputs) {
                if (outputs.isEmpty() || outputs.get(outputs.size() - 1) != track) outputs.add(track);
            }
        });
        MainActivity main = Host.start().get();
        View playback = playbackSettings(main);
        assertTrue(((Switch) Host.find(playback, Switch.class)).isChecked());

        album(main);
        playing("Paper Lanterns", 500);
        synchronized (outputs) { assertEquals(1, outputs.size()); }

        crossfade(playback, 3);
        playing("Low Tide Radio", 0);
        assertTrue(Host.service.player.getVolume() < 1);
        playing("Low Tide Radio", 3000);
        // Both songs' outputs took turns while the fade lasted.
        synchronized (outputs) { assertTrue(outputs.toString(), outputs.size() > 4); }
        assertEquals(1f, Host.service.player.getVolume(), 0f);
    }

    @Test public void aFadeAfterAPlainChangeFadesOutTheSongThatIsEnding() throws Exception {
        Host.device();
        MainActivity main = Host.start().get();
        View playback = playbackSettings(main);
        crossfade(playback, 3);
        album(main);
        // The fade's second player is made ready near the end of Glass Harbor; the fade is then
        // turned off before it starts, so the album moves on without one.
        Host.until(() -> tail() != null, 30_000);
        crossfade(playback, 0);
        playing("Paper Lanterns", 500);
        crossfade(playback, 3);
        playing("Low Tide Radio", 0);
        assertTrue(Host.service.player.getVolume() < 1);
        assertTrue(tail().getCurrentMediaItem().localConfiguration.uri.toString().contains("id=PprLntrnAud"));
    }

    /** Settings' Playback page, opened from the gear. */
    static View playbackSettings(MainActivity main) {
        main.settingsGear.performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Host.tap(settings.getWindow().getDecorView(), "Playback");
        return settings.getWindow().getDecorView();
    }

    static void crossfade(View playback, int seconds) {
        SeekBar crossfade = (SeekBar) Host.find(playback, SeekBar.class);
        shadowOf(crossfade).getOnSeekBarChangeListener().onProgressChanged(crossfade, seconds, true);
    }

    /** Harbor Lights from its first song, its page listed first so the opening songs load ahead. */
    static void album(MainActivity main) throws Exception {
        JSONArray album = new JSONArray()
                .put(PlaybackTest.track("cpTrkGlassHarbor000001", "Glass Harbor", "Nora Vale", "Harbor Lights", 6))
                .put(PlaybackTest.track("cpTrkPaperLanterns0002", "Paper Lanterns", "Nora Vale", "Harbor Lights", 7))
                .put(PlaybackTest.track("cpTrkLowTideRadio00003", "Low Tide Radio", "Nora Vale, Kito Marsh", "Harbor Lights", 5));
        main.handleSpotifyMessage(new JSONObject().put("kind", "prefetchPage").put("tracks", album));
        Host.until(() -> PreloadTest.cached(main, "GlsHrbrAud1") != null && PreloadTest.cached(main, "PprLntrnAud") != null, 30_000);
        main.handleSpotifyMessage(new JSONObject().put("kind", "queue").put("tracks", album).put("index", 0)
                .put("context", "album:cpHarborLightsAlbum001"));
    }

    /** The second player that sounds the outgoing song during a fade, or null. */
    static ExoPlayer tail() {
        try {
            Field tail = AudioTransitions.class.getDeclaredField("tail");
            tail.setAccessible(true);
            return Host.service.transitions == null ? null : (ExoPlayer) tail.get(Host.service.transitions);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
