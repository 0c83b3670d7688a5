/*
 * Finds an official music video for the playing track, resolves it to playable streams, and swaps
 * the shared service player between that video and the original audio. Discovery runs on a single
 * background worker and posts its outcome back to the main looper. Resolution races a primary
 * route against a fallback route on two pools. Each posted callback carries the generation and
 * resolve generation it started under, so a reset or a newer resolve makes older callbacks return
 * without effect. Switching back to audio rebuilds the audio source that was saved when discovery
 * succeeded.
 */
package com.garrator.craveplay;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicVideoController {
    /**
     * The two network steps, kept replaceable: discover maps a track and its audio source id to a
     * candidate video object, and resolve turns a video id into streams. A null result or a thrown
     * exception is treated as no video.
     */
    interface Transport {
        JSONObject discover(JSONObject track, String source, PageAudioPrefetch.Control control) throws Exception;
        JSONObject resolve(String id, boolean forceProxy, PageAudioPrefetch.Control control) throws Exception;
    }
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs discovery lookups and cache-retain work one at a time, in submission
     * order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * These pools run the resolve race: two threads for the direct route and six for the proxy
     * route.
     */
    private final ThreadPoolExecutor directWorker = PlaybackResolveRace.pool(2);
    private final ThreadPoolExecutor proxyWorker = PlaybackResolveRace.pool(6);
    private final PlaybackService service;
    Transport transport;
    /**
     * sourceId is the id of the audio stream's video, while videoId becomes the discovered video's
     * id, which differs from it when an edited video was found.
     */
    private String trackId = "", videoId = "", sourceId = "";
    private JSONObject track = new JSONObject(), prepared, audio;
    /**
     * checking means discovery is in flight, and eligible means a usable official video was found.
     * requested means video is wanted, resolving means a race is running, primaryVideo means the
     * shared player holds the video, and video means it reached READY. proxyRecovery means the
     * single per-track retry has been spent.
     */
    private Future<?> work; private PageAudioPrefetch.Control control; private boolean checking, eligible, requested, resolving, primaryVideo, editedVideo, proxyRecovery, video, visible;
    private PlaybackResolveRace videoRace;
    /**
     * generation changes on every reset, and resolveGeneration changes on every new or cancelled
     * resolve. Callbacks compare their captured copies against these before touching state.
     */
    private int generation, resolveGeneration;
    int recoveryCount; String lastFailure = ""; private long bufferingSince;
    ExoPlayer videoPlayer;
    MusicVideoController(PlaybackService service) {
        this.service = service;
        MusicVideoEligibilityCache cache = new MusicVideoEligibilityCache(service.getCacheDir());
        transport = new Transport() {
            @Override public JSONObject discover(JSONObject track, String source, PageAudioPrefetch.Control control) throws Exception {
                // Cache key combines the track id with the source video id.
                String key = track.optString("id") + "|" + source;
                // A hit skips extraction entirely. A negative entry stores a JSON null, which
                // optJSONObject turns into null.
                JSONObject cached = cache.get(key);
                if (cached != null) return cached.optJSONObject("video");
                JSONObject result = LocalExtractor.extract(service, "official_video",
                        new JSONObject().put("track", track).put("video_id", source).toString(),
                        StreamingRouteMemory.effectiveMode(service) == StreamingNetworkPolicy.ON, control.network,
                        StreamingNetworkPolicy.mode(service) != StreamingNetworkPolicy.OFF);
                JSONObject video = result.optJSONObject("video");
                // Only completed, uncancelled, error-free lookups are cached, so a cancelled
                // lookup is never recorded as the track having no video.
                if (!control.cancelled && !result.has("error") && !result.optBoolean("cancelled")) cache.put(key, video);
                return video;
            }
            @Override public JSONObject resolve(String id, boolean proxy, PageAudioPrefetch.Control control) throws Exception {
                // The proxy is used when the caller asks for it or the control prefers it.
                // Otherwise the direct extractor is marked as attempted and tried, and an error
                // object is turned into an exception so the race counts it as a failure.
                if (proxy || control.preferProxy) return MusicVideoProxy.play(service, id, control);
                control.network.directAttempted = true;
                JSONObject direct = LocalExtractor.extract(service, "music_video_play", new JSONObject().put("video_id", id).toString(), false, control.network, StreamingNetworkPolicy.mode(service) != StreamingNetworkPolicy.OFF);
                if (direct.has("error")) throw new AudioLookupException(direct);
                return direct;
            }
        };
    }
    /**
     * Hiding the video surface drops straight back to audio, and showing it restarts discovery if
     * the track changed.
     */
    void setVisible(boolean visible) { this.visible = visible; if (visible) observe(); else switchToAudio(); }
    void observe() {
        if (!visible || service.player == null || service.currentData.length() == 0) return;
        String id = service.spotifyTrack.optString("id"), source = service.currentData.optString("id");
        // A lookup needs a non-empty track id and an audio source id of 11 characters from
        // letters, digits, underscore and dash. The same track and source pair is not looked up
        // twice, so tick can call this repeatedly.
        if (id.isEmpty() || !source.matches("[A-Za-z0-9_-]{11}") || (id.equals(trackId) && source.equals(sourceId))) return;
        // The track, source and audio are captured now because the service fields may change
        // before the background lookup finishes.
        reset(); trackId = id; videoId = source; sourceId = source; track = service.spotifyTrack; checking = true; int token = generation; JSONObject sourceTrack = track, sourceAudio = service.currentData;
        PageAudioPrefetch.Control lookup = new PageAudioPrefetch.Control(); control = lookup;
        // A found video whose id differs from the audio source is flagged as edited. The
        // main-thread callback drops the result if the generation moved on or the lookup was
        // cancelled. On success it saves the source audio object that restoreAudio later rebuilds.
        work = worker.submit(() -> { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); JSONObject result = null; try { result = transport.discover(sourceTrack, source, lookup); if (result != null && !source.equals(result.optString("id"))) result.put("edited_video", true); } catch (Exception ignored) {} final JSONObject finished = result; main.post(() -> { if (token != generation || lookup.cancelled) return; checking = false; eligible = finished != null && finished.optBoolean("official_video") && finished.optString("id").matches("[A-Za-z0-9_-]{11}"); if (eligible) { videoId = finished.optString("id"); prepared = null; audio = sourceAudio; editedVideo = finished.optBoolean("edited_video"); } event("discovery", eligible ? "available" : "unavailable", ""); }); });
    }
    /**
     * Transitions to the next audio track are held while video owns the player, is wanted, or is
     * being resolved.
     */
    boolean blocksAudioTransitions() { return primaryVideo || requested || resolving; } boolean ownsPlayer() { return primaryVideo; } boolean isVideo() { return video; }
    /**
     * A prepared result is applied at once. Otherwise a resolve starts unless one is already
     * running, and because requested is now set, its ready callback applies the video.
     */
    void toggle() { if (service.transitions != null) service.transitions.invalidate(); if (video) { switchToAudio(); return; } if (!eligible) return; requested = true; if (prepared != null) apply(prepared); else if (!resolving) resolve(false, true); }
    private void resolve(boolean proxy, boolean requestedFlag) {
        // The position at resolve time goes to cache preparation. token and operation pin this
        // resolve, so a later resolve or a reset disables its callbacks.
        if (resolving) return; requested |= requestedFlag; resolving = true; int token = generation, operation = ++resolveGeneration; String selected = videoId, song = trackId; long position = service.player == null ? 0 : service.player.getCurrentPosition();
        // Both routes validate before preparing the cache, so a mismatched or streamless result
        // fails that route instead of reaching the player.
        PlaybackResolveRace.Resolve direct = network -> { JSONObject result = transport.resolve(selected, false, network); validate(result, selected); MusicVideoCache.prepare(service, song, result, network, unmetered(), position); return result; };
        PlaybackResolveRace.Resolve indirect = network -> { JSONObject result = transport.resolve(selected, true, network); validate(result, selected); MusicVideoCache.prepare(service, song, result, network, unmetered(), position); return result; };
        // Route mode ON or an explicit proxy request makes the proxy path primary. In mode OFF the
        // fallback is the direct path; in other modes it is the proxy.
        int routeMode = StreamingNetworkPolicy.mode(service); boolean forceProxy = proxy || routeMode == StreamingNetworkPolicy.ON;
        videoRace = PlaybackResolveRace.selected(service, main, () -> PlaybackStartPolicy.timeout(service), forceProxy ? indirect : direct, routeMode == StreamingNetworkPolicy.OFF ? direct : indirect, new PlaybackResolveRace.Result() {
            @Override public void ready(JSONObject result) {
                // prepared is kept even when video was not requested, so a later toggle can apply
                // it without another lookup.
                if (token != generation || operation != resolveGeneration) return; videoRace = null; resolving = false; prepared = result; event("prepare", "ready", ""); if (requested) apply(result);
            }
            // A failure only records its code and reports a retry. resolving stays true until a
            // ready result arrives or the watchdog below fires.
            @Override public void failed(Exception error) { if (token != generation || operation != resolveGeneration) return; lastFailure = Telemetry.code(error); event("prepare", "retrying", lastFailure); }
        }, forceProxy, directWorker, proxyWorker);
        // If this same resolve is still running after 60 seconds, the race is closed and the
        // request is dropped. The last failure code is reported, or a timeout code if there was
        // none.
        main.postDelayed(() -> { if (token == generation && operation == resolveGeneration && resolving) { if (videoRace != null) videoRace.close(); videoRace = null; resolving = false; requested = false; event("prepare", "failed", lastFailure.isEmpty() ? "VIDEO_PREPARATION_TIMEOUT" : lastFailure); } }, 60_000);
    }
    private JSONObject resolveDirect(String selected, PageAudioPrefetch.Control operation) throws Exception {
        PageAudioPrefetch.Control lookup = new PageAudioPrefetch.Control();
        Future<JSONObject> task = directWorker.submit(() -> { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); return transport.resolve(selected, false, lookup); });
        try { JSONObject result = task.get(6, TimeUnit.SECONDS); if (operation.cancelled) throw new InterruptedIOException("Video cancelled"); return result; }
        catch (TimeoutException error) { throw new SocketTimeoutException("Device video lookup deadline"); }
        catch (ExecutionException error) { Throwable cause = error.getCause(); if (cause instanceof Exception) throw (Exception) cause; throw error; }
        finally { if (!task.isDone() || operation.cancelled) { lookup.cancel(); task.cancel(true); } directWorker.purge(); }
    }
    /**
     * A result is accepted only if it matches the selected id, has a positive height, and has one
     * or two direct streams.
     */
    static void validate(JSONObject result, String selected) throws Exception {
        if (result == null || result.has("error") || !selected.equals(result.optString("id")) || result.optInt("height") <= 0) throw new IOException("Not a matching video");
        JSONArray streams = result.optJSONArray("direct_streams"); if (streams == null || streams.length() < 1 || streams.length() > 2) throw new IOException("Invalid video streams");
    }
    /**
     * Clears the controller's claim on the player without stopping it. Callers that want audio
     * back load a new source themselves.
     */
    private void releaseVideo() { videoPlayer = null; primaryVideo = false; video = false; bufferingSince = 0; }
    /**
     * Nothing happens when the service has no player or has moved to another track. Any failure
     * while loading clears the video state and the request and records the code.
     */
    private void apply(JSONObject result) { if (service.player == null || !trackId.equals(service.spotifyTrack.optString("id"))) return; try { applyVideo(result); } catch (Exception error) { releaseVideo(); requested = false; lastFailure = Telemetry.code(error); event("switch", "failed", lastFailure); } }
    /**
     * With a raw position of 250000 ms and a 200.0 s duration, the result is min(250000, 199000) =
     * 199000. A negative raw value becomes 0, and a missing (NaN) or zero duration keeps the
     * position unchanged.
     */
    static long preservedPosition(long rawPosition, double videoDuration) {
        long position = Math.max(0L, rawPosition);
        // Keep the position at least one second before the end of the target media.
        return videoDuration > 0 ? Math.min(position,
                Math.max(0L, (long) (videoDuration * 1000) - 1000L)) : position;
    }
    private void applyVideo(JSONObject result) throws Exception {
        // Position and play state are captured before the source is replaced, so playback
        // continues where the audio was.
        long position = service.player.getCurrentPosition(); boolean playing = service.player.getPlayWhenReady(); releaseVideo(); primaryVideo = true; videoPlayer = service.player; requested = true; bufferingSince = SystemClock.elapsedRealtime(); int token = generation;
        // The listener marks video as active only when the player reaches READY, then removes
        // itself. It also removes itself if a reset or a switch back to audio happened first.
        service.player.addListener(new Player.Listener() { @Override public void onPlaybackStateChanged(int state) { if (token != generation || !primaryVideo) { service.player.removeListener(this); return; } if (state == Player.STATE_READY) { video = true; requested = false; bufferingSince = 0; event("switch", editedVideo ? "edited_video" : "video", ""); service.player.removeListener(this); } } });
        // The result is copied through its string form, so adding spotify_metadata does not alter
        // the prepared object that may be reused later.
        service.player.setMediaSource(MusicVideoCache.source(service, trackId, new JSONObject(result.toString()).put("spotify_metadata", track), true), preservedPosition(position, result.optDouble("duration")));
        service.player.prepare(); service.player.setPlayWhenReady(playing);
    }
    private void restoreAudio() throws Exception {
        if (audio == null || service.player == null) return;
        // The position is clamped to the audio's own duration, since the video may run longer than
        // the song.
        long position = preservedPosition(service.player.getCurrentPosition(), audio.optDouble("duration")); boolean playing = service.player.getPlayWhenReady(); releaseVideo();
        JSONArray streams = audio.getJSONArray("direct_streams"); MediaSource[] sources = new MediaSource[streams.length()];
        // Streams with a local path read from disk through the default data source. Remote streams
        // use the service's playback data source and a cache key derived from the audio object.
        for (int index = 0; index < streams.length(); index++) { JSONObject stream = streams.getJSONObject(index); boolean local = stream.has("path"); DataSource.Factory factory = local ? new DefaultDataSource.Factory(service) : service.playbackDataSource(audio, service.attempt == null ? "" : service.attempt.id);
            MediaItem.Builder item = new MediaItem.Builder().setUri(local ? Uri.fromFile(new File(stream.getString("path"))).toString() : stream.getString("url")).setMediaId(trackId).setMediaMetadata(new MediaMetadata.Builder().setTitle(track.optString("title")).setArtist(track.optString("artist")).build()); if (!local) item.setCustomCacheKey(StreamAudioCache.key(audio)); sources[index] = new ProgressiveMediaSource.Factory(factory).createMediaSource(item.build()); }
        // Two streams are merged into one source, and a single stream is used directly.
        service.player.setMediaSource(sources.length == 1 ? sources[0] : new MergingMediaSource(sources), position); service.player.prepare(); service.player.setPlayWhenReady(playing);
    }
    /**
     * Bumping resolveGeneration disables an in-flight resolve's callbacks and its watchdog. If
     * restoring audio throws, the failure code is kept and the video state is still cleared. The
     * audio event fires only when a video player had been attached.
     */
    void switchToAudio() { requested = false; if (resolving) { resolveGeneration++; if (videoRace != null) videoRace.close(); videoRace = null; resolving = false; } boolean hadVideo = videoPlayer != null; if (primaryVideo) try { restoreAudio(); } catch (Exception restoreError) { lastFailure = Telemetry.code(restoreError); releaseVideo(); } else releaseVideo(); if (hadVideo) event("switch", "audio", ""); }
    boolean onError() { return onError("VIDEO_PLAYBACK_ERROR"); }
    boolean onError(String code) {
        // Returns false when no video is attached, so the caller handles the error. A prepared
        // result is dropped and resolved again from scratch, via the proxy unless route mode is OFF,
        // once per track: after a failed recovery the song stays on audio.
        lastFailure = code; recoveryCount++; event("playback", "failed", code); if (videoPlayer == null) return false; boolean recoverable = prepared != null && !proxyRecovery; switchToAudio(); prepared = null; if (recoverable) { proxyRecovery = true; resolve(StreamingNetworkPolicy.mode(service) != StreamingNetworkPolicy.OFF, true); } return true;
    }
    void tick() { observe(); if (videoPlayer == null || service.player == null) return;
        // Before its first READY, the video has 20 seconds from applyVideo to start. Once active,
        // a stall counts only while playback is wanted, and it trips after more than 6 seconds of
        // continuous buffering. The buffering clock resets whenever the player is not buffering.
        if (!video) { if (bufferingSince > 0 && SystemClock.elapsedRealtime() - bufferingSince > 20_000) onError("VIDEO_BUFFERING_TIMEOUT"); }
        else if (service.player.getPlayWhenReady() && videoPlayer.getPlaybackState() == Player.STATE_BUFFERING) { if (bufferingSince == 0) bufferingSince = SystemClock.elapsedRealtime(); if (SystemClock.elapsedRealtime() - bufferingSince > 6_000) onError("VIDEO_BUFFERING_TIMEOUT"); } else bufferingSince = 0;
    }
    /**
     * loading is true while a requested video is still resolving, or is attached but not yet
     * READY.
     */
    JSONObject state() { JSONObject state = new JSONObject(); try { state.put("available", eligible).put("active", video).put("loading", requested && (resolving || videoPlayer != null && !video)).put("checking", checking); } catch (Exception ignored) {} return state; }
    /**
     * The network counts as unmetered only when an active network exists and is not metered. A
     * missing manager or no active network counts as metered.
     */
    private boolean unmetered() { ConnectivityManager manager = service.getSystemService(ConnectivityManager.class); return manager != null && manager.getActiveNetwork() != null && !manager.isActiveNetworkMetered(); }
    private void event(String kind, String status, String code) { try { Telemetry.event(service, "playback_recovery", new JSONObject().put("source", "music_video").put("kind", kind).put("status", status).put("code", code).put("track_id", trackId).put("video_id", videoId)); } catch (Exception ignored) {} }
    /**
     * Removing all main-looper callbacks also drops pending discovery results and resolve
     * watchdogs. Cancelling the control and the future stops the background lookup.
     */
    void reset() { generation++; resolveGeneration++; releaseVideo(); main.removeCallbacksAndMessages(null); if (videoRace != null) videoRace.close(); videoRace = null; if (control != null) control.cancel(); if (work != null) work.cancel(true); trackId = videoId = sourceId = ""; track = new JSONObject(); prepared = audio = null; primaryVideo = editedVideo = proxyRecovery = video = requested = resolving = checking = eligible = false; bufferingSince = 0; worker.execute(() -> MusicVideoCache.retain("")); }
    /**
     * The executors are shut down after reset, so a closed controller cannot run further lookups.
     */
    void close() { reset(); worker.shutdown(); directWorker.shutdownNow(); proxyWorker.shutdownNow(); }
}
