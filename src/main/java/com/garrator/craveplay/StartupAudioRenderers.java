package com.garrator.craveplay;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.SynchronousMediaCodecAdapter;

import java.util.ArrayList;

/**
 * The default renderers, video included, with an audio renderer that starts on the decoder
 * SelectedAudioCodec prewarmed when the names match.
 */
final class StartupAudioRenderers extends DefaultRenderersFactory {
    StartupAudioRenderers(Context context) {
        super(context);
    }

    @Override
    protected void buildAudioRenderers(Context context, int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink,
            Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        MediaCodecAdapter.Factory codecs = getCodecAdapterFactory();
        out.add(new MediaCodecAudioRenderer(context, configuration -> {
            MediaCodec prewarmed = SelectedAudioCodec.take(configuration.codecInfo.name);
            // Without a matching prewarmed decoder, the default factory creates a new one.
            if (prewarmed == null) return codecs.createAdapter(configuration);
            // The synchronous adapter is the one whose codec can be handed in; it configures and
            // later releases it.
            return new SynchronousMediaCodecAdapter.Factory() {
                @Override
                protected MediaCodec createCodec(MediaCodecAdapter.Configuration ignored) {
                    return prewarmed;
                }
            }.createAdapter(configuration);
        }, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink));
        // Extension renderers stay off, as in the base factory's default mode.
    }
}
