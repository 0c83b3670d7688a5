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
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import kotlin.coroutines.EmptyCoroutineContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * J18-J20 on Now Playing: the lyrics card and its expanded view, sharing lyric lines, and the
 * song's official video, for Glass Harbor played as the catalog page plays it. The device's
 * decoders are Robolectric's MediaCodec stand-ins, set up here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricsVideoTest {
    @Test public void lyricsCardFollowsTheSongAndTheExpandedViewSeeksAndPlays() throws Exception {
        MainActivity activity = nowPlaying();
        LyricsPanel card = activity.nativeNowPlaying.lyrics;
        until(card::isShown, "the lyrics card");
        assertEquals("LRCLIB · Synced lyrics", card.provider.getText().toString());
        assertTrue(card.previewLines.getContentDescription().toString()
                .startsWith("Lights along the water\nGlass on every wave\n"));
        card.expandButton.performClick();
        until(() -> card.expanded != null && card.seek.getWidth() > 0, "the expanded lyrics");
        drag(card.seek, .6f);
        until(() -> card.fullLines.active == 2, "the line at 0:03");
        long position = activity.player.getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 3400 && position < 4800);
        assertEquals("Harbor keeps the morning", card.document.lines.get(card.fullLines.active).text);
        card.play.performClick();
        until(activity.player::isPlaying, "playing again");

        // Kept in cache/lyrics, and dropped by the cache cleanup once 30 days old.
        File[] kept = new File(activity.getCacheDir(), "lyrics").listFiles();
        assertEquals(1, kept.length);
        kept[0].setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        assertEquals(ListenableWorker.Result.success(), new StreamCacheCleanupWorker(activity, new WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run,
                EmptyCoroutineContext.INSTANCE, null, null, null, null)).doWork());
        assertFalse(kept[0].exists());
    }

    @Test public void sharesChosenLinesAsAnImageThroughTheProvider() throws Exception {
        MainActivity activity = nowPlaying();
        LyricsPanel card = activity.nativeNowPlaying.lyrics;
        until(card::isShown, "the lyrics card");
        card.shareButton.performClick();
        LyricsShareFlow flow = card.shareFlow;
        until(() -> flow.list.getChildCount() == 4, "the line picker");
        tap(flow.list.getChildAt(2));
        tap(flow.list.getChildAt(1));
        assertEquals("2 lines selected", flow.count.getText().toString());
        flow.continueButton.performClick();
        until(() -> flow.preview != null, "the preview");
        assertTrue(flow.previewImage.getContentDescription().toString()
                .endsWith("\nGlass on every wave\nHarbor keeps the morning"));
        flow.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://" + activity.getPackageName() + ".lyric-shares",
                image.getScheme() + "://" + image.getAuthority());
        // The app the person picks reads the card.
        try (InputStream in = activity.getContentResolver().openInputStream(image)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(1080, shared.getWidth());
        }
    }

    @Test public void switchesToTheOfficialVideoAndBackOnTheSamePlayer() throws Exception {
        MainActivity activity = nowPlaying();
        NowPlayingView view = activity.nativeNowPlaying;
        until(view.videoSwitch::isShown, "the video switch");
        assertEquals("Switch to video", view.videoSwitch.getText().toString());
        ExoPlayer player = activity.player;
        view.videoSwitch.performClick();
        until(() -> "Switch to audio".equals(view.videoSwitch.getText().toString()), "the video");
        assertSame(player, activity.player);
        assertSame(player, view.videoView.getPlayer());
        assertTrue(view.videoView.isShown());
        assertFalse(view.art.isShown());
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().contains("id=GlsHrbrMV01"));

        view.fullscreenButton.performClick();
        MusicVideoFullscreen full = view.fullscreen;
        assertTrue(full.dialog.isShowing());
        assertSame(player, full.video.getPlayer());
        assertNull(view.videoView.getPlayer());
        full.exit.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(full.dialog.isShowing());
        assertSame(player, view.videoView.getPlayer());

        view.videoSwitch.performClick();
        until(() -> "Switch to video".equals(view.videoSwitch.getText().toString()), "the audio");
        assertSame(player, activity.player);
        assertTrue(view.art.isShown());
        assertFalse(view.videoView.isShown());
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().contains("id=GlsHrbrAud1"));
    }

    /**
     * Plays Glass Harbor as a tap on its catalog page posts it, opens Now Playing from the mini
     * player and pauses there, so the few seconds of the song last.
     */
    static MainActivity nowPlaying() throws Exception {
        decoders();
        MainActivity activity = Host.start().get();
        activity.handleSpotifyMessage(new JSONObject().put("kind", "track").put("id", "cpTrkGlassHarbor000001")
                .put("title", "Glass Harbor").put("artist", "Nora Vale").put("album", "Harbor Lights")
                .put("duration", 6).put("sourceUrl", "https://open.spotify.com/track/cpTrkGlassHarbor000001"));
        ShadowLooper.idleMainLooper();
        activity.miniTray.performClick();
        until(() -> activity.player != null && activity.player.isPlaying(), "playback");
        activity.nativeNowPlaying.play.performClick();
        until(() -> !activity.player.getPlayWhenReady(), "the pause");
        return activity;
    }

    /**
     * The device's AAC, Opus and H.264 decoders: video passes through, and each audio packet
     * becomes its length of 16-bit silence (an AAC packet holds 1024 samples, an Opus one 20 ms).
     */
    static void decoders() {
        for (String mime : new String[] {MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_OPUS,
                MediaFormat.MIMETYPE_VIDEO_AVC}) {
            boolean video = mime.startsWith("video/");
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
            if (video) {
                MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
                level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
                capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            String name = "device.decoder." + mime;
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                    .setCapabilities(capabilities.build()).build());
            int[] silence = {0};
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(200_000, 200_000,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        @Override public void onConfigured(MediaFormat configured, Surface surface,
                                MediaCrypto crypto, int flags) {
                            if (!video) silence[0] = 2 * configured.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                    * (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC) ? 1024
                                    : configured.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 50);
                        }

                        @Override public void process(ByteBuffer in, ByteBuffer out) {
                            byte[] packet = new byte[in.remaining()];
                            in.get(packet);
                            out.put(video || packet.length == 0 ? packet : new byte[silence[0]]);
                        }
                    }));
        }
    }

    /** Lets the app's threads and the stand-ins work, and the device's clock run, until done. */
    static void until(BooleanSupplier done, String what) throws Exception {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue("waiting for " + what, done.getAsBoolean());
    }

    /** A tap, and the frame after it. */
    static void tap(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** A finger pressing the bar and lifting at this fraction of its track. */
    static void drag(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
