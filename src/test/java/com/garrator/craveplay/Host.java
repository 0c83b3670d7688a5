package com.garrator.craveplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does from its launcher: the application (HostProviders creates the
 * providers first), PlaybackService created and its binder handed to MainActivity's bindService,
 * then MainActivity brought to the resumed, visible state.
 */
final class Host {
    static PlaybackService service;

    static ActivityController<MainActivity> start() {
        online(true);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class)
                .setAction(PlaybackService.LOCAL_BIND);
        service = Robolectric.buildService(PlaybackService.class, bind).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class),
                service.onBind(bind));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The device's network: online means connected and validated. */
    static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Taps the shown text as a person does: the click lands on the clickable view around it. */
    static void tap(View root, String text) {
        View target = find(root, text);
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the cache upkeep as WorkManager runs the worker when its time comes. */
    static androidx.work.ListenableWorker.Result cleanCaches(Context context) {
        return new StreamCacheCleanupWorker(context, new androidx.work.WorkerParameters(java.util.UUID.randomUUID(),
                androidx.work.Data.EMPTY, List.of(), new androidx.work.WorkerParameters.RuntimeExtras(), 0, 0,
                Runnable::run, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, null, null, null, null)).doWork();
    }

    /** The first shown view of this kind. */
    static View find(View root, Class<?> kind) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (kind.isInstance(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), kind);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts a person sees: every shown TextView (buttons included) with text. */
    static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** The first shown view whose text or content description is label, or null. */
    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * The device's decoders, as its codec list names them: AAC and Opus decode each access unit
     * to one frame of 16-bit PCM silence (1024 and 960 samples per channel), H.264 passes
     * through. The audio output is Robolectric's AudioTrack, which takes every byte written.
     */
    static void device() {
        decoder("c2.android.aac.decoder", "audio/mp4a-latm", 1024);
        decoder("c2.android.opus.decoder", "audio/opus", 960);
        decoder("c2.android.avc.decoder", "video/avc", 0);
    }

    private static void decoder(String name, String mime, int samples) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (samples == 0) capabilities.setColorFormats(new int[] {
                android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int channels = 1;
                    @Override public void onConfigured(MediaFormat configured, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        if (configured.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            channels = configured.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        if (samples == 0) { out.put(in); return; }
                        boolean empty = !in.hasRemaining();
                        in.position(in.limit());
                        if (!empty) out.put(new byte[samples * channels * 2]);
                    }
                }));
    }

    /**
     * Lets the device run as it would in real time until the condition holds: the main looper
     * and the clock move on 10 ms per 10 ms waited, so players, workers and timers all advance.
     */
    static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Taps Create five times in quick succession and picks a mode in the streaming-proxy dialog. */
    static void streamingProxy(MainActivity activity, String mode) {
        View create = find(activity.getWindow().getDecorView(), "Create");
        for (int i = 0; i < 5; i++) create.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (mode.equals(items.getItem(i).toString())) shadowOf(dialog).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a song on the catalog page and lets it play for a second. */
    static void playTrack(MainActivity activity, String id, String title, String artist) throws Exception {
        activity.handleSpotifyMessage(new JSONObject().put("kind", "track").put("id", id).put("title", title)
                .put("artist", artist).put("sourceUrl", "https://open.spotify.com/track/" + id));
        until(() -> service.player != null && title.equals(service.title) && service.player.isPlaying()
                && service.player.getCurrentPosition() > 1000, 60_000);
    }

    /** The stand-ins' folder (run.py's DIR), beside the hosts file the JVM resolves through. */
    static final File STUBS = new File(System.getProperty("jdk.net.hosts.file")).getParentFile();

    /** The stand-ins' request log so far: one "host method target range status" line per request. */
    static long requestsMark() {
        return new File(STUBS, "access.log").length();
    }

    static String requestsSince(long mark) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(STUBS, "access.log"), "r")) {
            byte[] bytes = new byte[(int) (file.length() - mark)];
            file.seek(mark);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
