/*
 * Presents the service's JSON queue to media session controllers as a playlist, wrapping the real
 * player. While the service manages the queue, getState replaces the wrapped player's playlist,
 * index, commands, repeat and shuffle with the service's values. The playlist is rebuilt only when
 * the queue array, its length, the current index or the music-video duration changes. Seek, repeat
 * and shuffle requests from controllers are sent to the service instead of the wrapped player.
 */
package com.garrator.craveplay;

import androidx.media3.common.C;
import androidx.media3.common.ForwardingSimpleBasePlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class QueueSessionPlayer extends ForwardingSimpleBasePlayer {
    private final PlaybackService service;
    /**
     * Compared by identity, so a new array forces a rebuild. An in-place edit is seen only through
     * the length or index checks, or after refreshQueue.
     */
    private JSONArray cachedQueue;
    private int cachedCount = -1;
    private int cachedIndex = -1;
    private long cachedVideoDuration = C.TIME_UNSET;
    private List<MediaItemData> items = Collections.emptyList();

    QueueSessionPlayer(Player player, PlaybackService service) {
        super(player);
        this.service = service;
    }

    /**
     * Dropping the cached array forces the next readQueue to rebuild even when the same array was
     * edited with the same length. invalidateState makes the base class ask for state again.
     */
    void refreshQueue() {
        cachedQueue = null;
        invalidateState();
    }

    private void readQueue() {
        // A real duration, in milliseconds, is used only while the music-video component owns the
        // player. Otherwise the value is unset.
        long videoDuration = service.musicVideos != null && service.musicVideos.ownsPlayer()
                && service.player != null
                ? service.player.getDuration()
                : C.TIME_UNSET;
        if (cachedQueue == service.queue && cachedCount == service.queue.length()
                && cachedIndex == service.queueIndex && cachedVideoDuration == videoDuration)
            return;
        ArrayList<MediaItemData> out = new ArrayList<>();
        for (int i = 0; i < service.queue.length(); i++) {
            JSONObject item = service.queue.optJSONObject(i);
            // Slots that are not objects get no playlist item.
            if (item == null) continue;
            String id = item.optString("id");
            MediaMetadata meta = new MediaMetadata.Builder()
                    .setTitle(item.optString("title"))
                    .setArtist(item.optString("artist"))
                    .build();
            // The current item takes the player's duration, converted from milliseconds to
            // microseconds. Others use "duration" in seconds, so 215.5 becomes 215500000. A
            // missing, non-numeric or non-positive value stays unset.
            long duration = i == service.queueIndex && videoDuration > 0
                    ? videoDuration * 1000L
                    : item.optDouble("duration") > 0
                    ? (long) (item.optDouble("duration") * 1000000.0)
                    : C.TIME_UNSET;
            // The unique id is the queue entry id. Without one it falls back to "id" plus
            // position, such as "abc:3", so repeats of one track still differ.
            out.add(new MediaItemData.Builder(
                    QueueEdits.id(item).isEmpty() ? id + ":" + i : QueueEdits.id(item))
                    .setMediaItem(new MediaItem.Builder().setMediaId(id).setMediaMetadata(meta).build())
                    .setMediaMetadata(meta)
                    .setIsSeekable(true)
                    .setDurationUs(duration)
                    .build());
        }
        items = out;
        cachedQueue = service.queue;
        cachedCount = service.queue.length();
        cachedIndex = service.queueIndex;
        cachedVideoDuration = videoDuration;
    }

    @Override
    protected State getState() {
        State state = super.getState();
        // With no service, an unmanaged queue or an empty one, the wrapped player's state is
        // passed through unchanged.
        if (service == null || !service.queueManaged || service.queue.length() == 0) return state;
        readQueue();
        // Removing media-item changes stops controllers from editing the playlist directly. Next
        // and previous are offered only when the service says it can move that way.
        var commands = state.availableCommands.buildUpon()
                .remove(COMMAND_CHANGE_MEDIA_ITEMS)
                .add(COMMAND_GET_TIMELINE)
                .add(COMMAND_SEEK_TO_MEDIA_ITEM)
                .add(COMMAND_SET_REPEAT_MODE)
                .add(COMMAND_SET_SHUFFLE_MODE)
                .addIf(COMMAND_SEEK_TO_NEXT, service.hasNextControl())
                .addIf(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, service.hasNextControl())
                .addIf(COMMAND_SEEK_TO_PREVIOUS, service.hasPreviousControl())
                .addIf(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, service.hasPreviousControl());
        // addIf never removes, and the wrapped player's commands may already include these, so
        // they are removed explicitly.
        if (!service.hasNextControl()) commands.remove(COMMAND_SEEK_TO_NEXT)
                .remove(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM);
        if (!service.hasPreviousControl()) commands.remove(COMMAND_SEEK_TO_PREVIOUS)
                .remove(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM);
        // The service uses 1 for repeat-all and 2 for repeat-one.
        var builder = state.buildUpon()
                .setAvailableCommands(commands.build())
                .setPlaylist(items)
                .setCurrentMediaItemIndex(Math.max(0, service.queueIndex))
                .setRepeatMode(service.repeatMode == 1 ? Player.REPEAT_MODE_ALL
                        : service.repeatMode == 2 ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF)
                .setShuffleModeEnabled(service.shuffleEnabled)
                .setMaxSeekToPreviousPositionMs(Long.MAX_VALUE);
        // While a track loads, controllers see buffering with no error, at the position the
        // service reports.
        if (service.queueLoading) {
            builder.setPlaybackState(Player.STATE_BUFFERING)
                    .setPlayerError(null)
                    .setContentPositionMs(service.sessionPosition());
        }
        return builder.build();
    }

    @Override
    protected ListenableFuture<?> handleSeek(
            int mediaItemIndex, long positionMs, @Player.Command int seekCommand) {
        if (!service.queueManaged) return super.handleSeek(mediaItemIndex, positionMs, seekCommand);
        if (seekCommand == COMMAND_SEEK_TO_NEXT || seekCommand == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            service.advanceQueue(false);
        else if (seekCommand == COMMAND_SEEK_TO_PREVIOUS
                || seekCommand == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            service.previousQueue();
        else if (seekCommand == COMMAND_SEEK_TO_MEDIA_ITEM) {
            // The current item is seeked within the wrapped player, and any other item is loaded
            // by the service. An unset position becomes 0.
            if (mediaItemIndex == service.queueIndex)
                getPlayer().seekTo(positionMs == C.TIME_UNSET ? 0 : positionMs);
            else service.loadQueueTrack(mediaItemIndex,
                    positionMs == C.TIME_UNSET ? 0 : positionMs);
        }
        else return super.handleSeek(mediaItemIndex, positionMs, seekCommand);
        // The future is already complete, and the service's resulting changes appear in later
        // state reads.
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetRepeatMode(@Player.RepeatMode int repeatMode) {
        if (!service.queueManaged) return super.handleSetRepeatMode(repeatMode);
        // Reverses the mapping in getState: all becomes 1, one becomes 2, and off becomes 0.
        service.setQueueRepeatMode(repeatMode == Player.REPEAT_MODE_ALL ? 1
                : repeatMode == Player.REPEAT_MODE_ONE ? 2 : 0);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (!service.queueManaged) {
            return super.handleSetShuffleModeEnabled(shuffleModeEnabled);
        }
        service.setQueueShuffle(shuffleModeEnabled);
        return Futures.immediateVoidFuture();
    }
}
