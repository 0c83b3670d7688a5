/*
 * Builds and refreshes the now-playing screen: a vertical scrolling column with a top bar, an
 * artwork or music-video area, title and artist, a seek bar with times, playback controls, an
 * output/status/queue row and a lyrics panel. Taps become control messages sent to the activity's
 * Spotify message handler, or go straight to the activity and its playback service. The `update`
 * method takes each published JSON state, restyles every control and resizes the media area for
 * artwork or video. The inline video view holds a player only while the screen is visible, video
 * is active and no fullscreen window is open.
 */
package com.garrator.craveplay;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

final class NowPlayingView extends ScrollView {
    final MainActivity activity;
    final LinearLayout body;
    final FrameLayout mediaBox;
    final ImageView art;
    final PlayerView videoView;
    final ImageButton fullscreenButton;
    final TextView videoSwitch;
    final TextView title;
    final ImageView saved;
    final TextView artist;
    final SeekBar seek;
    final TextView elapsed;
    final TextView remaining;
    final ImageButton shuffle;
    final ImageButton previous;
    final ImageButton play;
    final ImageButton next;
    final ImageButton repeat;
    final TextView source;
    /**
     * Stays null until the fullscreen button opens a window; it is closed whenever this view is
     * hidden or detached.
     */
    MusicVideoFullscreen fullscreen;
    final TextView status;
    final LyricsPanel lyrics;
    /**
     * Side length in pixels of the square artwork area, fixed at construction; the media box goes
     * back to this size whenever video is inactive.
     */
    final int artworkSize;
    /**
     * Path of the artwork file last shown, or empty for the placeholder; update compares it so the
     * bitmap is decoded only when the file changes.
     */
    String artwork = "";
    /**
     * True while the user drags the seek bar, so incoming state does not move the thumb under
     * their finger.
     */
    boolean seeking;

    NowPlayingView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        // Stretches the body to at least the screen height even when its content is shorter.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF343B38, 0xFF121212}));
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setClipToPadding(false);
        setClipToPadding(false);
        body.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(20));
        // Width matches the scroll view and height wraps the content, so only vertical scrolling
        // happens.
        addView(body, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout top = line();
        top.addView(control(R.drawable.ic_chevron_down, L10n.t(activity, "Close Now Playing"), activity::collapseNowPlaying),
                new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        source = text(L10n.t(activity, "NOW PLAYING"), 11, true);
        source.setGravity(Gravity.CENTER);
        top.addView(source, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(control(R.drawable.ic_more, L10n.t(activity, "Song options"),
                () -> activity.showTrackMenu(activity.spotifyTrack, activity.playbackService == null ? "" : activity.playbackService.queueContext)),
                new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        body.addView(top);
        art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImageResource(R.drawable.ic_music_note);
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // The smaller of the screen width less 64dp and 29% of the screen height; with 1080x2340
        // pixels and dp(64) at 168, this gives min(912, 678) = 678.
        artworkSize = Math.min(m.widthPixels - activity.dp(64), (int)(m.heightPixels * .29));
        mediaBox = new FrameLayout(activity);
        mediaBox.addView(art, new FrameLayout.LayoutParams(-1, -1));
        // Inflated without attaching so it can be added with explicit match-parent params, stacked
        // over the artwork in the same frame.
        videoView = (PlayerView)activity.getLayoutInflater().inflate(R.layout.music_video_player, mediaBox, false);
        videoView.setVisibility(GONE);
        videoView.setKeepScreenOn(true);
        mediaBox.addView(videoView, new FrameLayout.LayoutParams(-1, -1));
        // Opens at most one fullscreen window, and only when the service reports that a music
        // video is the current output.
        fullscreenButton = control(R.drawable.ic_expand, "Fullscreen", () -> {
            if (fullscreen == null && activity.playbackService != null && activity.playbackService.musicVideos != null &&
                    activity.playbackService.musicVideos.isVideo()) fullscreen = new MusicVideoFullscreen(this);
        });
        fullscreenButton.setBackground(activity.shape(0x99000000, 24));
        fullscreenButton.setVisibility(GONE);
        FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(activity.dp(48), activity.dp(48),
                Gravity.BOTTOM | Gravity.RIGHT);
        fullscreenParams.setMargins(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        mediaBox.addView(fullscreenButton, fullscreenParams);
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(artworkSize, artworkSize);
        mediaParams.gravity = Gravity.CENTER_HORIZONTAL;
        mediaParams.topMargin = activity.dp(24);
        mediaParams.bottomMargin = activity.dp(28);
        body.addView(mediaBox, mediaParams);
        videoSwitch = text(L10n.t(activity, "Switch to video"), 14, true);
        videoSwitch.setGravity(Gravity.CENTER_VERTICAL);
        videoSwitch.setPadding(activity.dp(14), activity.dp(10), activity.dp(16), activity.dp(10));
        videoSwitch.setCompoundDrawablePadding(activity.dp(8));
        videoSwitch.setBackground(activity.shape(0xFF292929, 24));
        videoSwitch.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        videoSwitch.setElevation(activity.dp(1));
        videoSwitch.setVisibility(GONE);
        LinearLayout.LayoutParams videoSwitchParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        videoSwitchParams.bottomMargin = activity.dp(16);
        body.addView(videoSwitch, videoSwitchParams);
        // Toggles between audio and video in the service, then republishes state so update can
        // redraw the switch and the media area.
        videoSwitch.setOnClickListener(view -> {
            if (activity.playbackService != null) {
                activity.playbackService.musicVideos().toggle();
                activity.publishSpotifyState();
            }
        });
        title = text("", 24, true);
        LinearLayout titleLine = line();
        titleLine.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        saved = new ImageView(activity);
        saved.setImageResource(R.drawable.ic_saved);
        saved.setContentDescription(L10n.t(activity, "Downloaded"));
        titleLine.addView(saved, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(24)));
        body.addView(titleLine);
        artist = text("", 15, false);
        artist.setTextColor(0xFFBBBBBB);
        artist.setPadding(0, activity.dp(8), 0, activity.dp(20));
        body.addView(artist);
        seek = new SeekBar(activity);
        // Progress is kept in thousandths of the track, independent of its length.
        seek.setMax(1000);
        seek.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        seek.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        seek.setContentDescription(L10n.t(activity, "Playback position"));
        body.addView(seek, new LinearLayout.LayoutParams(-1, activity.dp(36)));
        // Forced left-to-right, together with the times and controls rows, so the seek direction
        // and button order stay the same in right-to-left locales.
        seek.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        LinearLayout times = line();
        times.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        elapsed = text("0:00", 11, false);
        remaining = text("", 11, false);
        remaining.setGravity(Gravity.RIGHT);
        times.addView(elapsed, new LinearLayout.LayoutParams(0, -2, 1));
        times.addView(remaining, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(times);
        LinearLayout controls = line();
        controls.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        controls.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams controlParams =
                new LinearLayout.LayoutParams(-1, activity.dp(92));
        controlParams.topMargin = activity.dp(12);
        body.addView(controls, controlParams);
        shuffle = control(R.drawable.ic_shuffle, L10n.t(activity, "Enable shuffle"), () -> action("shuffle"));
        previous = control(R.drawable.ic_previous, L10n.t(activity, "Previous song"), () -> action("previous"));
        play = control(R.drawable.ic_pause, L10n.t(activity, "Pause"), () -> action("toggle"));
        next = control(R.drawable.ic_next, L10n.t(activity, "Next song"), () -> action("next"));
        repeat = control(R.drawable.ic_repeat, L10n.t(activity, "Enable repeat"), () -> action("repeat"));
        // The play button gets a fixed 64dp circle; the other four split the remaining width
        // equally by weight 1.
        for (ImageButton b: new ImageButton[] { shuffle, previous, play, next, repeat }) {
            LinearLayout.LayoutParams params = b == play
                    ? new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64))
                    : new LinearLayout.LayoutParams(0, activity.dp(52), 1);
            if (b == play) {
                b.setBackground(activity.shape(0xFFFFFFFF, 40));
                b.setColorFilter(0xFF121212);
            }
            controls.addView(b, params);
        }
        LinearLayout bottom = line();
        bottom.addView(control(R.drawable.ic_audio_output, L10n.t(activity, "Audio output"), activity::showAudioOutput),
                new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
        status = text("", 12, false);
        status.setTextColor(0xFFAAAAAA);
        bottom.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        bottom.addView(control(R.drawable.ic_queue, L10n.t(activity, "Go to Queue"), activity::showQueue),
                new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
        body.addView(bottom);
        lyrics = new LyricsPanel(activity);
        LinearLayout.LayoutParams lyricsParams = new LinearLayout.LayoutParams(-1, -2);
        lyricsParams.topMargin = activity.dp(20);
        body.addView(lyrics, lyricsParams);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean byUser) {}
            public void onStartTrackingTouch(SeekBar bar) { seeking = true; }
            public void onStopTrackingTouch(SeekBar bar) {
                // Converts per-mille progress back to milliseconds using the player's own
                // duration: 200000 ms at progress 250 seeks to 50000 ms. An unknown or zero
                // duration skips the seek, but seeking is still cleared.
                if (activity.player != null && activity.player.getDuration() > 0)
                    activity.player.seekTo(activity.player.getDuration() * bar.getProgress() / 1000);
                seeking = false;
            }
        });
        // Starts hidden; update ignores state until the view is made visible.
        setVisibility(GONE);
    }

    /**
     * Horizontal row with children centred vertically, used for every row in the body.
     */
    LinearLayout line() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * White text from the activity's helper, switched to the sans-serif family in bold or normal
     * weight.
     */
    TextView text(String value, int sp, boolean bold) {
        TextView view = activity.text(value, sp, 0xFFFFFFFF);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Icon button with a white tint, 12dp padding, a transparent background and the label as its
     * accessibility description; the Runnable runs on each click.
     */
    ImageButton control(int icon, String label, Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        button.setColorFilter(0xFFFFFFFF);
        int padding = activity.dp(12);
        button.setPadding(padding, padding, padding, padding);
        button.setBackgroundColor(0);
        button.setContentDescription(label);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override
    protected void onVisibilityChanged(View changed, int state) {
        super.onVisibilityChanged(changed, state);
        // Each time the view stops being visible, lyrics are told they are hidden, the inline
        // video view lets go of its player and any fullscreen window is closed.
        if (lyrics != null && state != VISIBLE) lyrics.hidden();
        if (videoView != null && state != VISIBLE) videoView.setPlayer(null);
        if (fullscreen != null && state != VISIBLE) fullscreen.close();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Same cleanup as on hiding, since a detached view gets no later visibility callback to do
        // it.
        if (fullscreen != null) fullscreen.close();
        if (videoView != null) videoView.setPlayer(null);
        super.onDetachedFromWindow();
    }

    /**
     * Wraps a playback command as a control message and passes it to the activity's message
     * handler; an exception from building or handling it is swallowed, so a failed tap does
     * nothing.
     */
    void action(String action) {
        try { activity.handleSpotifyMessage(new JSONObject()
                .put("kind", "control").put("action", action)); } catch (Exception ignored) {}
    }

    /**
     * Formats whole seconds as minutes and two-digit seconds, with no hour field: 125.7 gives
     * "2:05", 3725 gives "62:05" and a negative value gives "0:00".
     */
    String time(double seconds) {
        int total = (int)Math.max(0, seconds);
        return (total / 60) + ":" + String.format(Locale.ROOT, "%02d", total % 60);
    }

    void update(JSONObject state) {
        // Hidden screens skip all work; the next state published while visible refreshes
        // everything.
        if (getVisibility() != VISIBLE) return;
        JSONObject video = state.optJSONObject("musicVideo");
        boolean videoActive = video != null && video.optBoolean("active");
        boolean videoLoading = video != null && video.optBoolean("loading");
        // The switch shows when video is active, loading or available, and is disabled while
        // loading so a second toggle can't start.
        videoSwitch.setVisibility(videoActive || videoLoading ||
                (video != null && video.optBoolean("available")) ? VISIBLE : GONE);
        String switchLabel = videoActive ? "Switch to audio"
                : videoLoading ? "Switching to video…" : "Switch to video";
        videoSwitch.setText(L10n.t(activity, switchLabel));
        videoSwitch.setContentDescription(L10n.t(activity, switchLabel));
        videoSwitch.setEnabled(!videoLoading);
        Drawable switchIcon = activity.getDrawable(videoActive ? R.drawable.ic_music_note : R.drawable.ic_switch_video);
        if (switchIcon != null) {
            switchIcon.setTint(0xFFFFFFFF);
            switchIcon.setBounds(0, 0, activity.dp(21), activity.dp(21));
        }
        // setCompoundDrawables uses the 21dp bounds set above rather than the icon's intrinsic
        // size.
        videoSwitch.setCompoundDrawables(switchIcon, null, null, null);
        videoSwitch.invalidate();
        art.setVisibility(videoActive ? GONE : VISIBLE);
        videoView.setVisibility(videoActive ? VISIBLE : GONE);

        Player videoPlayer = activity.playbackService != null &&
                activity.playbackService.musicVideos != null
                ? activity.playbackService.musicVideos.videoPlayer : null;
        fullscreenButton.setVisibility(videoActive ? VISIBLE : GONE);
        // An open fullscreen window is closed here only when video is inactive and the service has
        // no video player.
        if (!videoActive && fullscreen != null && videoPlayer == null) fullscreen.close();

        // The inline view gets the service's video player only when video is active and no
        // fullscreen window is open; in every other case it is detached, so the two views never
        // show one player at once.
        if (videoActive && fullscreen == null && videoView.getPlayer() != videoPlayer)
            videoView.setPlayer(videoPlayer);
        else if ((!videoActive || fullscreen != null) && videoView.getPlayer() != null) videoView.setPlayer(null);

        LinearLayout.LayoutParams mediaParams = (LinearLayout.LayoutParams)mediaBox.getLayoutParams();
        // Video spans the whole view width, falling back to the screen width before the first
        // layout, while artwork keeps its fixed square.
        int width = videoActive ? (getWidth() > 0 ? getWidth() : activity.getResources().getDisplayMetrics().widthPixels)
                : artworkSize;
        // Default height is 16:9 of the width, so 1080 pixels wide gives 607.
        int height = videoActive ? width * 9 / 16 : artworkSize;
        if (videoActive && videoPlayer != null) {
            VideoSize size = videoPlayer.getVideoSize();
            if (size.width > 0 && size.height > 0) {
                float ratio = Math.max(.1f, size.pixelWidthHeightRatio);
                // Height follows the real frame shape, corrected for non-square pixels: 1920x1080
                // at ratio 1 on a 1080-wide box gives 1080*1080/1920 = 607.5, rounded to 608. The
                // ratio is floored at 0.1 and the result at 1 pixel.
                height = Math.max(1, Math.round(width * size.height / (size.width * ratio)));
            }
        }
        // Negative side margins let the video span past the body's horizontal padding.
        int bleed = videoActive ? -activity.dp(24) : 0;
        // Layout params are replaced only when the size or bleed changes, which avoids a fresh
        // layout pass on every state tick.
        if (mediaParams.width != width || mediaParams.height != height || mediaParams.leftMargin != bleed) {
            mediaParams.width = width;
            mediaParams.height = height;
            mediaParams.leftMargin = bleed;
            mediaParams.rightMargin = bleed;
            mediaBox.setLayoutParams(mediaParams);
        }
        lyrics.bind(state);
        title.setText(state.optString("title"));
        // Marks the track as saved when the downloads object maps its id to "complete".
        saved.setVisibility(state.optJSONObject("downloads") != null &&
                "complete".equals(state.optJSONObject("downloads").optString(state.optString("id"))) ? VISIBLE : GONE);
        artist.setText(state.optString("artist"));
        double duration = state.optDouble("duration");
        double position = state.optDouble("position");
        // Position 50 s of a 200 s track gives progress 250; the duration is floored at 1 so a
        // zero duration doesn't divide by zero.
        if (!seeking) seek.setProgress((int)(1000 * position / Math.max(1, duration)));
        elapsed.setText(time(position));
        remaining.setText("−" + time(duration - position));
        boolean playing = state.optBoolean("playing");
        play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        play.setContentDescription(L10n.t(activity, playing ? "Pause" : "Play"));
        boolean shuffleEnabled = state.optBoolean("shuffle");
        shuffle.setColorFilter(shuffleEnabled ? 0xFF1ED760 : 0xFFFFFFFF);
        shuffle.setSelected(shuffleEnabled);
        shuffle.setContentDescription(L10n.t(activity, shuffleEnabled ? "Disable shuffle" : "Enable shuffle"));
        // Repeat arrives as 0, 1 or 2, taken by the labels as off, all and one; any non-zero mode
        // tints the button green, and mode 2 switches the icon to repeat-one.
        int repeatMode = state.optInt("repeat");
        repeat.setColorFilter(repeatMode == 0 ? 0xFFFFFFFF : 0xFF1ED760);
        repeat.setImageResource(repeatMode == 2 ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
        repeat.setSelected(repeatMode != 0);
        String[] repeatLabels = { "Repeat off; enable repeat all", "Repeat all; enable repeat one", "Repeat one; disable repeat" };
        repeat.setContentDescription(L10n.t(activity, repeatLabels[repeatMode]));
        next.setEnabled(state.optBoolean("hasNext"));
        next.setAlpha(next.isEnabled() ? 1f : .3f);
        // Previous stays enabled past the first queue item, or in repeat-all mode where it can
        // wrap around.
        previous.setEnabled(state.optInt("queueIndex") > 0 || repeatMode == 1);
        previous.setAlpha(previous.isEnabled() ? 1f : .3f);
        // A non-empty error takes priority over the loading message; with neither, the status is
        // blank.
        status.setText(state.optString("error").isEmpty()
                ? (state.optBoolean("loading") ? L10n.t(activity, "Loading audio…") : "")
                : L10n.error(activity, state.optString("error")));
        String context = state.optString("queueContext");
        // Checked in order: any "album:" in the context, then an "artist:" prefix, then "playlist"
        // anywhere or a "library:" prefix; anything else shows the plain heading.
        source.setText(L10n.t(activity, context.contains("album:") ? "PLAYING FROM ALBUM"
                : context.startsWith("artist:") ? "PLAYING FROM ARTIST"
                : context.contains("playlist") || context.startsWith("library:")
                ? "PLAYING FROM PLAYLIST" : "NOW PLAYING"));

        File art = activity.artworkFile(state.optString("id"));
        String path = art.isFile() ? art.getPath() : "";
        // The artwork and background are unchanged while the file path is the same as last time; a
        // missing file maps to the empty path and the placeholder note.
        if (path.equals(artwork)) return;
        artwork = path;
        if (path.isEmpty()) this.art.setImageResource(R.drawable.ic_music_note);
        else {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            this.art.setImageBitmap(bitmap);
            if (bitmap != null) {
                // The background is retinted from the bitmap's centre pixel, scaled to 45% and
                // faded into near-black: a centre of (200, 100, 50) becomes (90, 45, 22). If the
                // file can't be decoded, the image is cleared and the old background stays.
                int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { Color.rgb((int)(Color.red(color) * .45), (int)(Color.green(color) * .45),
                                (int)(Color.blue(color) * .45)), 0xFF121212 }));
            }
        }
    }
}
