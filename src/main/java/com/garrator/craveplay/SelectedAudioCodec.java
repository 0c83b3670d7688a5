/*
 * Creates a decoder on a background thread for the MIME type matching the streaming preference. It
 * holds the decoder until take asks for one with the same codec name, and releases it otherwise. A
 * generation counter guarded by lock marks in-flight work as stale. prepare, take and cancel each
 * bump it, so a worker that finishes late releases its codec instead of publishing it. One
 * scheduled thread runs creation, the ten-second expiry and releases.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.media.MediaCodec;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Prewarms the audio decoder for the selected streaming quality. */
final class SelectedAudioCodec {
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private static final Object lock = new Object();
    private static MediaCodec ready;
    private static String name = "";
    private static long generation;

    static void prepare(Context context) {
        cancel();
        if (ResourcePolicy.conserve(context)) return;
        String streaming = MediaPreferences.streaming(context);
        // "high" and "normal" select Opus; every other value, including an unknown one, selects
        // AAC.
        String mime = "high".equals(streaming) || "normal".equals(streaming)
                ? MimeTypes.AUDIO_OPUS : MimeTypes.AUDIO_AAC;
        long prepared;
        // Read after cancel has bumped the counter, so any later take or cancel makes this task
        // stale.
        synchronized (lock) { prepared = generation; }
        worker.execute(() -> {
            MediaCodec codec = null;
            try {
                // Checked before the codec lookup so a task that is already stale skips the costly
                // work.
                synchronized (lock) { if (prepared != generation) return; }
                MediaCodecInfo decoder = MediaCodecUtil.getDecoderInfo(mime, false, false);
                if (decoder == null) return;
                codec = MediaCodec.createByCodecName(decoder.name);
                synchronized (lock) {
                    if (prepared != generation) return;
                    ready = codec;
                    name = decoder.name;
                    // Cleared so the finally block does not release the decoder that is now
                    // published.
                    codec = null;
                }
                // Release an unused prewarmed decoder after a while.
                worker.schedule(() -> { synchronized (lock) {
                    // Runs ten seconds later and cancels only if nothing changed the generation in
                    // between.
                    if (prepared == generation) cancel();
                } }, 10, TimeUnit.SECONDS);
            } catch (Exception ignored) {}
            finally { release(codec); }
        });
    }

    /**
     * Hands over the prepared decoder only when its codec name equals expected; bumping the
     * generation stops the pending expiry from releasing it.
     */
    static MediaCodec take(String expected) {
        synchronized (lock) {
            if (ready == null || !name.equals(expected)) return null;
            MediaCodec codec = ready;
            ready = null;
            name = "";
            generation++;
            return codec;
        }
    }

    static void cancel() {
        MediaCodec codec;
        synchronized (lock) {
            generation++;
            codec = ready;
            ready = null;
            name = "";
        }
        // Releases outside the lock and off the caller's thread.
        if (codec != null) worker.execute(() -> release(codec));
    }

    private static void release(MediaCodec codec) {
        try { if (codec != null) codec.release(); } catch (RuntimeException ignored) {}
    }
}
