/*
 * Runs gapless and crossfaded advances for the service's ExoPlayer. A main-thread tick keeps
 * calling update, which looks up the next queue entry on a worker thread and appends it to the
 * player's playlist so playback can move into it without a gap. With crossfade on, a second muted
 * player loads the current song near its end, takes over at full volume when the main player skips
 * ahead, and later ticks trade volume between the two. A generation counter, bumped by promote and
 * invalidate, discards stale lookup results. attach needs the service's player to exist, and close
 * ends the ticking and the worker.
 */
package com.garrator.craveplay;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AudioTransitions {
  private final PlaybackService service;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  private boolean closing;
  private boolean loading;
  /**
   * These describe the entry appended behind the current item; nextData is null whenever nothing
   * is pending.
   */
  private JSONObject nextData;
  private JSONObject nextTrack;
  private int nextIndex = -1;
  private String nextOccurrence = "";
  private String quality = "";
  /**
   * Lookup results carrying an older value are dropped, and tail media ids embed it.
   */
  private int generation;
  /**
   * Earliest elapsed-realtime moment for the next lookup, keeping attempts at least 2000 ms apart.
   */
  private long nextProbeAt;
  private ExoPlayer tail;
  /**
   * Fade length in ms, counted from the start of the new track; zero means no fade is running.
   */
  private long fadeMs;
  private Player.Listener listener;
  /**
   * True only while this class skips the main player itself, so that seek does not cancel the
   * tail.
   */
  private boolean advancing;

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (closing || service.player == null) return;
      // A failure in update drops the tail and restores full volume, and the tick still goes on.
      try { update(); }
      catch (Exception error) { stopTail(); }
      long remaining = service.player.getDuration() - service.player.getCurrentPosition();
      // The tick only reschedules itself while playback is wanted; onPlayWhenReadyChanged restarts
      // it.
      if (service.player.getPlayWhenReady()) {
        // Poll faster while fading or near the end of the track.
        main.postDelayed(this, fadeMs > 0 || remaining < 16000 ? 80 : 500);
      }
    }
  };

  AudioTransitions(@NonNull PlaybackService service) {
    this.service = service;
  }

  void attach() {
    listener = new Player.Listener() {
      @Override public void onMediaItemTransition(MediaItem item, int reason) {
        // Promotes only when the player enters the exact item that prepare appended.
        if (nextData != null && item != null && nextOccurrence.equals(item.mediaId)) promote();
      }
      @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // The tail sounds only during an active fade, and it pauses with the main player.
        if (tail != null) tail.setPlayWhenReady(playWhenReady && fadeMs > 0);
        main.removeCallbacks(tick);
        if (playWhenReady) main.post(tick);
      }
      @Override public void onPositionDiscontinuity(
          @NonNull Player.PositionInfo previous, @NonNull Player.PositionInfo current, int reason
      ) {
        // A user seek ends any fade; the skip made in update is excluded through advancing.
        if (reason == Player.DISCONTINUITY_REASON_SEEK && !advancing) stopTail();
      }
    };
    service.player.addListener(listener);
    main.post(tick);
  }

  /**
   * Both features need a managed queue that is not reloading, no music-video block, and gapless on
   * or a crossfade length above zero.
   */
  private boolean allowed() {
    return service.player != null && service.queueManaged && !service.queueLoading
        && (service.musicVideos == null || !service.musicVideos.blocksAudioTransitions())
        && (MediaPreferences.gapless(service) || MediaPreferences.crossfade(service) > 0);
  }

  private void update() throws Exception {
    ExoPlayer player = service.player;
    if (!allowed()) { invalidate(); return; }
    int candidate = service.nextQueueIndex(true);
    JSONObject candidateTrack = candidate >= 0 ? service.queue.optJSONObject(candidate) : null;
    String candidateOccurrence = candidateTrack == null ? "" : QueueEdits.id(candidateTrack);
    String candidateQuality = MediaPreferences.streaming(service);
    // A pending entry goes stale when the next index, its occurrence id or the streaming quality
    // changes, or when a streamed entry loses the network.
    if (nextData != null && (
        nextIndex != candidate || !candidateOccurrence.equals(nextOccurrence)
            || !quality.equals(candidateQuality)
            || !nextData.optBoolean("offline") && !service.networkPresent()
    )) invalidate();

    if (candidateTrack != null && nextData == null && !loading
        && SystemClock.elapsedRealtime() >= nextProbeAt) {
      // Set before starting, so a lookup that yields nothing is retried no sooner than 2 s later.
      nextProbeAt = SystemClock.elapsedRealtime() + 2000;
      prepare(candidate, candidateTrack, candidateQuality);
    }

    if (fadeMs > 0) {
      // While the new track buffers, the tail plays at full volume and the main player stays
      // muted, unless the tail is gone or finished.
      if (player.getPlaybackState() == Player.STATE_BUFFERING) {
        if (tail == null || tail.getPlaybackState() == Player.STATE_ENDED) stopTail();
        else { player.setVolume(0); tail.setVolume(1); }
        return;
      }
      // Equal-power crossfade between the outgoing tail and the new track.
      float progress = Math.min(1f, (float) player.getCurrentPosition() / fadeMs);
      // Example: with fadeMs 4000 and position 2000, progress is 0.5 and the angle is pi/4, so
      // both volumes are about 0.707; the squares of the two volumes always add up to 1.
      double angle = progress * Math.PI / 2;
      player.setVolume((float) Math.sin(angle));
      if (tail != null) tail.setVolume((float) Math.cos(angle));
      if (progress >= 1 || tail == null || tail.getPlaybackState() == Player.STATE_ENDED) stopTail();
      return;
    }

    int seconds = MediaPreferences.crossfade(service);
    long duration = player.getDuration();
    long position = player.getCurrentPosition();
    if (seconds > 0 && nextData != null && duration > 0 && player.isPlaying()) {
      // Example: a 6 s crossfade on a 200 s track gives 6000 ms; if the next track lasts 10 s, the
      // cap of half its length (5000 ms) wins.
      long tailMs = Math.min(seconds * 1000L, duration / 2);
      double sourceSeconds = nextTrack.optDouble("duration", 0);
      if (sourceSeconds > 0) tailMs = Math.min(tailMs, (long) (sourceSeconds * 500));
      long remaining = duration - position;
      // The tail is built only within 8 s of the fade window, for example once 14 s remain for a
      // 6000 ms window.
      if (remaining > tailMs + 8000) return;
      if (tail == null) {
        // A second player keeps the current track sounding while the main player advances.
        tail = new ExoPlayer.Builder(service, new StartupAudioRenderers(service))
            .setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(10000, 20000, 250, 500)
                .setTargetBufferBytes(2 * 1024 * 1024)
                .build())
            .build();
        tail.addListener(new Player.Listener() {
          @Override public void onPlayerError(@NonNull PlaybackException error) { stopTail(); }
        });
        // Passing false leaves audio focus handling to the main player.
        tail.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false);
        tail.setVolume(0);
        // The tail loads the current song at the current position but stays muted and paused until
        // the switch.
        tail.setMediaSource(source(service.currentData, service.spotifyTrack,
            "tail:" + generation), Math.max(0, position));
        tail.prepare();
        return;
      }
      // The switch waits for a ready tail and a queued next item with more than 500 ms buffered
      // past what the current track still needs.
      if (remaining <= tailMs && tail.getPlaybackState() == Player.STATE_READY
          && player.hasNextMediaItem()
          && player.getTotalBufferedDuration() > remaining + 500) {
        // The value is at least 1, so the fade branch runs even when the track is already at its
        // end.
        fadeMs = Math.max(1, remaining);
        // The tail was prepared earlier at an older position, so it is realigned before it takes
        // over.
        tail.seekTo(position);
        tail.setVolume(1);
        tail.play();
        player.setVolume(0);
        advancing = true;
        try { player.seekToNextMediaItem(); } finally { advancing = false; }
      }
    }
  }

  private void prepare(int queueIndex, @NonNull JSONObject track, @NonNull String selectedQuality) {
    loading = true;
    // Captured so that a result arriving after promote, invalidate or a player swap is ignored.
    int token = generation;
    ExoPlayer expectedPlayer = service.player;
    work.execute(() -> {
      JSONObject prepared = null;
      try {
        // A saved download wins over the network; its streams become direct_streams, flagged
        // offline, so source reads a file path.
        JSONObject offline = MusicLibrary.playableDownload(service, track.optString("id"));
        if (offline != null) {
          prepared = new JSONObject(offline.toString())
              .put("direct_streams", offline.getJSONArray("streams")).put("offline", true);
        } else if (service.networkPresent()) {
          prepared = service.preparation().peek(track.optString("id"));
        }
      }
      catch (Exception error) { prepared = null; }
      JSONObject data = prepared;
      main.post(() -> {
        if (closing || token != generation || service.player != expectedPlayer) return;
        loading = false;
        // These checks run again because the queue, network or quality may have changed during the
        // lookup; on a mismatch nothing is appended, and the probe delay sets when the lookup is
        // retried.
        if (!allowed() || queueIndex != service.nextQueueIndex(true)
            || data == null || !data.optBoolean("offline") && !service.networkPresent()
            || !selectedQuality.equals(MediaPreferences.streaming(service))) return;
        try {
          String occurrence = QueueEdits.id(track);
          MediaSource preparedSource = source(data, track, occurrence);
          nextIndex = queueIndex;
          nextOccurrence = occurrence;
          quality = selectedQuality;
          nextData = data;
          nextTrack = track;
          expectedPlayer.addMediaSource(preparedSource);
        } catch (Exception error) { invalidate(); }
      });
    });
  }

  private MediaSource source(
      @NonNull JSONObject data, @NonNull JSONObject track, @NonNull String mediaId
  ) throws Exception {
    JSONObject stream = data.getJSONArray("direct_streams").getJSONObject(0);
    MediaItem.Builder builder = new MediaItem.Builder().setMediaId(mediaId)
        .setMediaMetadata(new MediaMetadata.Builder().setTitle(track.optString("title"))
            .setArtist(track.optString("artist")).build());
    DataSource.Factory factory;
    if (data.optBoolean("offline")) {
      File file = new File(stream.getString("path"));
      // The canonical path must lie inside the offline store root; the trailing slash also rejects
      // a sibling folder that shares the prefix.
      if (!file.isFile() || !file.getCanonicalPath().startsWith(
          OfflineStore.root(service).getCanonicalPath() + "/"
      )) throw new IOException("Missing saved audio");
      builder.setUri(Uri.fromFile(file));
      factory = new DefaultDataSource.Factory(service);
    } else {
      builder.setUri(stream.getString("url")).setCustomCacheKey(StreamAudioCache.key(data));
      // Tail sources are tagged preload for the cache factory, and all others are tagged playback.
      factory = StreamAudioCache.factory(service, data,
          mediaId.startsWith("tail:") ? "preload" : "playback", "");
    }
    // Checks the load control every 16 KiB and uses a minimum loadable retry count of zero.
    return new ProgressiveMediaSource.Factory(factory)
        .setContinueLoadingCheckIntervalBytes(16 * 1024)
        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0))
        .createMediaSource(builder.build());
  }

  private void promote() {
    // The pending fields are captured and cleared before the service is told, and generation moves
    // on so that any lookup still running is discarded.
    int promotedIndex = nextIndex;
    JSONObject promotedData = nextData;
    JSONObject promotedTrack = nextTrack;
    nextData = null;
    nextTrack = null;
    nextIndex = -1;
    nextOccurrence = "";
    generation++;
    loading = false;
    // Without a fade in progress the tail still holds the old song, so it is dropped here and the
    // next fade builds one from the new track.
    if (fadeMs == 0) stopTail();
    service.transitioned(promotedIndex, promotedTrack, promotedData);
    // Posted so the earlier items are removed after the transition callback returns, which leaves
    // the current track at index 0.
    main.post(() -> {
      if (service.player != null && service.player.getCurrentMediaItemIndex() > 0) {
        service.player.removeMediaItems(0, service.player.getCurrentMediaItemIndex());
      }
    });
  }

  void invalidate() {
    generation++;
    loading = false;
    nextData = null;
    nextTrack = null;
    nextIndex = -1;
    nextOccurrence = "";
    if (service.player != null) {
      // Removes every item after the current one, which is where prepare appends; the start > 0
      // check skips a negative current index.
      int start = service.player.getCurrentMediaItemIndex() + 1;
      if (start > 0 && service.player.getMediaItemCount() > start) {
        service.player.removeMediaItems(start, service.player.getMediaItemCount());
      }
    }
    stopTail();
  }

  private void stopTail() {
    fadeMs = 0;
    if (service.player != null) service.player.setVolume(1);
    if (tail != null) {
      tail.release();
      tail = null;
    }
  }

  void close() {
    closing = true;
    // Clearing every pending post stops the tick and drops any posted lookup result.
    main.removeCallbacksAndMessages(null);
    invalidate();
    if (service.player != null && listener != null) service.player.removeListener(listener);
    // Interrupts a running lookup; its posted result would return early anyway because closing is
    // set.
    work.shutdownNow();
  }
}
