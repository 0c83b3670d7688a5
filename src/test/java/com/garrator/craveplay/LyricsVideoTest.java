/*
 * Starts one track through MainActivity.handleSpotifyMessage, opens Now Playing and pauses there
 * (nowPlaying). It then drives the lyrics card, the share flow and the video switch with clicks
 * and synthetic touches. Background work is awaited with Host.until, and each wait has its own
 * time limit. The tap and drag helpers idle the main looper after input, so work posted by the
 * click or touch runs before the next assertion. Native graphics mode gives Robolectric real
 * bitmap rendering, which the shared image decode depends on.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.work.ListenableWorker;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * The lyrics card on Now Playing and its expanded view, sharing lyric lines, and the
 * song's official video, for Glass Harbor played as the catalog page plays it. The device's
 * decoders are Robolectric's MediaCodec stand-ins, set up here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricsVideoTest {
    @Test public void lyricsCardFollowsTheSongAndTheExpandedViewSeeksAndPlays() throws Exception {
        MainActivity activity = nowPlaying();
        LyricsPanel card = activity.nativeNowPlaying.lyrics;
        // Lyrics are fetched in the background, so the card only becomes shown once they arrive.
        Host.until(card::isShown, 30_000);
        assertEquals("LRCLIB · Synced lyrics", card.provider.getText().toString());
        // The preview's content description holds the first lines joined by newlines, which lets
        // the test read text that is drawn on screen.
        assertTrue(card.previewLines.getContentDescription().toString()
                .startsWith("Lights along the water\nGlass on every wave\n"));
        card.expandButton.performClick();
        // The expanded view must exist and the seek bar must have a width before drag can turn a
        // fraction into an x position.
        Host.until(() -> card.expanded != null && card.seek.getWidth() > 0, 30_000);
        // For the six-second track, 0.6 of the bar is about 3600 ms, which falls inside the
        // accepted window of 3400 to 4800 ms.
        drag(card.seek, .6f);
        Host.until(() -> card.fullLines.active == 2, 30_000);
        long position = activity.player.getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 3400 && position < 4800);
        // The active index points into card.document.lines, so the highlighted line must be the
        // lyric at the seek point.
        assertEquals("Harbor keeps the morning", card.document.lines.get(card.fullLines.active).text);
        card.play.performClick();
        Host.until(activity.player::isPlaying, 30_000);

        // Kept in cache/lyrics, and dropped by the cache cleanup once 30 days old.
        File[] kept = new File(activity.getCacheDir(), "lyrics").listFiles();
        assertEquals(1, kept.length);
        // Backdates the one cached lyrics file by 31 days, which puts it past the 30-day age at
        // which cleanup removes it.
        kept[0].setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        assertEquals(ListenableWorker.Result.success(), Host.cleanCaches(activity));
        assertFalse(kept[0].exists());

        // A song of unknown length still takes synced lyrics over a shorter plain record.
        JSONArray found = new JSONArray()
                .put(new JSONObject().put("trackName", "Glass Harbor").put("artistName", "Nora Vale")
                        .put("duration", 90.0).put("plainLyrics", "Lights along the water"))
                .put(new JSONObject().put("trackName", "Glass Harbor").put("artistName", "Nora Vale")
                        .put("duration", 240.0).put("syncedLyrics", "[00:00.40] Lights along the water"));
        // With 0 as the length, the synced 240-second record is chosen even though the plain
        // record comes first in the array.
        assertTrue(LyricsDocument.select(found, "Glass Harbor", "Nora Vale", "", 0).synced);
    }

    @Test public void sharesChosenLinesAsAnImageThroughTheProvider() throws Exception {
        MainActivity activity = nowPlaying();
        LyricsPanel card = activity.nativeNowPlaying.lyrics;
        Host.until(card::isShown, 30_000);
        card.shareButton.performClick();
        LyricsShareFlow flow = card.shareFlow;
        // Rows are built in the background, and this lyric document gives four of them.
        Host.until(() -> flow.list.getChildCount() == 4, 30_000);
        // The rows are tapped out of order, index 2 and then index 1. The preview still lists the
        // lines in document order.
        tap(flow.list.getChildAt(2));
        tap(flow.list.getChildAt(1));
        assertEquals("2 lines selected", flow.count.getText().toString());
        flow.continueButton.performClick();
        Host.until(() -> flow.preview != null, 30_000);
        assertTrue(flow.previewImage.getContentDescription().toString()
                .endsWith("\nGlass on every wave\nHarbor keeps the morning"));
        flow.shareButton.performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent. Its stream extra is a content
        // URI on the app's lyric-shares authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://" + activity.getPackageName() + ".lyric-shares",
                image.getScheme() + "://" + image.getAuthority());
        // The app the person picks reads the card.
        try (InputStream in = activity.getContentResolver().openInputStream(image)) {
            // Opening the URI through the content resolver proves that the provider serves the
            // image. The card is 1080 pixels wide.
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(1080, shared.getWidth());
        }
    }

    @Test public void switchesToTheOfficialVideoAndBackOnTheSamePlayer() throws Exception {
        MainActivity activity = nowPlaying();
        NowPlayingView view = activity.nativeNowPlaying;
        Host.until(view.videoSwitch::isShown, 30_000);
        assertEquals("Switch to video", view.videoSwitch.getText().toString());
        ExoPlayer player = activity.player;
        view.videoSwitch.performClick();
        Host.until(() -> "Switch to audio".equals(view.videoSwitch.getText().toString()), 30_000);
        // Switching swaps the media item on the same ExoPlayer and reattaches that player to the
        // video view, instead of creating a new player.
        assertSame(player, activity.player);
        assertSame(player, view.videoView.getPlayer());
        assertTrue(view.videoView.isShown());
        assertFalse(view.art.isShown());
        // The current media item's URI carries the video id. On audio it carries the audio id, as
        // checked below.
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().contains("id=GlsHrbrMV01"));

        view.fullscreenButton.performClick();
        MusicVideoFullscreen full = view.fullscreen;
        assertTrue(full.dialog.isShowing());
        assertSame(player, full.video.getPlayer());
        // The player is attached to one view at a time. Fullscreen takes it from the inline view,
        // and exit gives it back.
        assertNull(view.videoView.getPlayer());
        full.exit.performClick();
        // Idling the looper lets the dialog dismissal finish before its state is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(full.dialog.isShowing());
        assertSame(player, view.videoView.getPlayer());

        view.videoSwitch.performClick();
        Host.until(() -> "Switch to video".equals(view.videoSwitch.getText().toString()), 30_000);
        assertSame(player, activity.player);
        assertTrue(view.art.isShown());
        assertFalse(view.videoView.isShown());
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().contains("id=GlsHrbrAud1"));

        // The video fails as it plays: it is resolved once more, through the proxy, and when it
        // fails again the song stays on audio.
        MusicVideoController videos = Host.service.musicVideos;
        view.videoSwitch.performClick();
        Host.until(videos::isVideo, 30_000);
        // The first error leads to one more resolve, after which the controller reports video
        // again. The longer 60-second wait covers that resolve.
        videos.onError();
        Host.until(videos::isVideo, 60_000);
        videos.onError();
        // After the second error, the controller is no longer loading, and the switch returns to
        // audio on the audio media item.
        assertFalse(videos.state().optBoolean("loading"));
        Host.until(() -> "Switch to video".equals(view.videoSwitch.getText().toString()), 30_000);
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().contains("id=GlsHrbrAud1"));
    }

    /**
     * Plays Glass Harbor as a tap on its catalog page posts it, opens Now Playing from the mini
     * player and pauses there, so the few seconds of the song last.
     */
    static MainActivity nowPlaying() throws Exception {
        // This runs before the activity starts, so its device set-up is in place when playback
        // begins.
        Host.device();
        MainActivity activity = Host.start().get();
        // The kind "track" makes the message start playback. The other fields match a catalog
        // row's track.
        activity.handleSpotifyMessage(new JSONObject().put("kind", "track").put("id", "cpTrkGlassHarbor000001")
                .put("title", "Glass Harbor").put("artist", "Nora Vale").put("album", "Harbor Lights")
                .put("duration", 6).put("sourceUrl", "https://open.spotify.com/track/cpTrkGlassHarbor000001"));
        // Lets the activity apply the message before the mini tray is tapped to open Now Playing.
        ShadowLooper.idleMainLooper();
        activity.miniTray.performClick();
        Host.until(() -> activity.player != null && activity.player.isPlaying(), 30_000);
        // The button toggles playback. While the track is playing, one click pauses it, which
        // shows as playWhenReady becoming false.
        activity.nativeNowPlaying.play.performClick();
        Host.until(() -> !activity.player.getPlayWhenReady(), 30_000);
        return activity;
    }

    /** A tap, and the frame after it. */
    static void tap(View view) {
        view.performClick();
        // Advancing 50 ms of looper time lets the work posted by the click run.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** A finger pressing the bar and lifting at this fraction of its track. */
    static void drag(SeekBar bar, float fraction) {
        // x is measured inside the padded track. For example, a 500 px bar with 20 px of padding
        // on each side and fraction .6 gives 20 + .6 × 460 = 296.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up land on the same point 50 ms apart with no move between them, so the bar
        // sees a press and release at x.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
