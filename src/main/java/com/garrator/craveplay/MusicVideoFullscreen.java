/*
 * Shows the music video in a fullscreen black dialog, with a bottom control bar for seeking,
 * play/pause and exit that reads and drives the activity's audio player. The constructor builds
 * the views and moves the video player from the inline view to this one. It then forces landscape
 * and starts a 250 ms refresh loop on the main thread. close() and any dismissal both end in
 * finish(), which runs once, cancels all posted callbacks, restores the orientation and hands the
 * video back to the inline view.
 */
package com.garrator.craveplay;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

final class MusicVideoFullscreen {
    final NowPlayingView owner;
    final MainActivity activity;
    /**
     * Captured before landscape is forced, so finish() can put the activity back the way it was.
     */
    private final int previousOrientation;
    /**
     * Track selected when the screen opened; the refresh loop closes the screen as soon as the
     * selection differs.
     */
    private final String trackId;
    final Dialog dialog;
    final PlayerView video;
    final LinearLayout controls;
    final SeekBar seek;
    final TextView elapsed;
    final TextView remaining;
    final ImageButton play;
    final ImageButton exit;
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Set by the first finish() call. close() dismisses the dialog, whose listener also calls
     * finish(), so the flag turns the second call into a no-op and stops the refresh loop.
     */
    private boolean closed;
    /**
     * True while the user holds the seek thumb, so the refresh loop leaves progress and elapsed
     * text alone and the controls stay visible.
     */
    private boolean dragging;
    /**
     * Posted by showControls(); if a drag is still under way it leaves the bar up, and
     * onStopTrackingTouch schedules it again.
     */
    private final Runnable hideControls=new Runnable(){public void run(){if(!dragging)controls.setVisibility(View.GONE);}};

    // Refreshes position and play state; closes once the track or the video player is gone.
    private final Runnable tick=new Runnable(){public void run(){if(closed)return;if(activity.destroyed||!trackId.equals(activity.selectedSpotifyTrack)||activity.playbackService==null||activity.playbackService.musicVideos==null||activity.playbackService.musicVideos.videoPlayer==null){close();return;}if(video.getPlayer()!=activity.playbackService.musicVideos.videoPlayer)video.setPlayer(activity.playbackService.musicVideos.videoPlayer);if(activity.player!=null){long duration=Math.max(1L,activity.player.getDuration()),position=activity.player.getCurrentPosition();if(!dragging){seek.setProgress((int)(1000L*position/duration));elapsed.setText(owner.time(position/1000d));}
        // Remaining time keeps updating even during a drag. The icon and spoken label follow
        // getPlayWhenReady, so they show the requested state, not whether audio is buffering.
        remaining.setText("\u2212"+owner.time((duration-position)/1000d));boolean ready=activity.player.getPlayWhenReady();play.setImageResource(ready?R.drawable.ic_pause:R.drawable.ic_play);play.setContentDescription(L10n.t(activity,ready?"Pause":"Play"));}
        // Reposts itself until closed is set or finish() clears the handler.
        main.postDelayed(this,250L);
    }};

    /**
     * The seek bar works in thousandths of the duration. During a drag, elapsed shows
     * duration*progress/1000000 seconds; for example 120000 ms at progress 250 shows 30 s. On
     * release it seeks to duration*progress/1000 ms, but not when the duration is not positive.
     * Tapping the video toggles the bar. The inset listener adds bar and cutout insets to the base
     * padding so the buttons stay clear of them.
     */
    MusicVideoFullscreen(NowPlayingView owner){this.owner=owner;activity=owner.activity;previousOrientation=activity.getRequestedOrientation();trackId=activity.selectedSpotifyTrack;dialog=new Dialog(activity,android.R.style.Theme_Black_NoTitleBar_Fullscreen);FrameLayout root=new FrameLayout(activity);root.setBackgroundColor(0xff000000);video=(PlayerView)activity.getLayoutInflater().inflate(R.layout.music_video_player,root,false);video.setKeepScreenOn(true);root.addView(video,new FrameLayout.LayoutParams(-1,-1));controls=new LinearLayout(activity);controls.setOrientation(LinearLayout.VERTICAL);controls.setBackgroundColor(0xbb000000);controls.setPadding(activity.dp(16),activity.dp(8),activity.dp(16),activity.dp(12));root.addView(controls,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));seek=new SeekBar(activity);seek.setMax(1000);seek.setContentDescription(L10n.t(activity,"Playback position"));seek.setProgressTintList(ColorStateList.valueOf(0xffffffff));seek.setThumbTintList(ColorStateList.valueOf(0xffffffff));controls.addView(seek,new LinearLayout.LayoutParams(-1,activity.dp(36)));LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);controls.addView(row);elapsed=owner.text("0:00",13,false);remaining=owner.text("",13,false);row.addView(elapsed,new LinearLayout.LayoutParams(0,-2,1));play=owner.control(R.drawable.ic_pause,L10n.t(activity,"Pause"),()->{owner.action("toggle");showControls();});row.addView(play,new LinearLayout.LayoutParams(activity.dp(52),activity.dp(48)));remaining.setGravity(Gravity.RIGHT);row.addView(remaining,new LinearLayout.LayoutParams(0,-2,1));exit=owner.control(R.drawable.ic_fullscreen_exit,"Exit fullscreen",this::close);row.addView(exit,new LinearLayout.LayoutParams(activity.dp(52),activity.dp(48)));seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int progress,boolean user){if(user&&activity.player!=null)elapsed.setText(owner.time(activity.player.getDuration()*progress/1000000.0));}public void onStartTrackingTouch(SeekBar bar){dragging=true;main.removeCallbacks(hideControls);}public void onStopTrackingTouch(SeekBar bar){if(activity.player!=null&&activity.player.getDuration()>0)activity.player.seekTo(activity.player.getDuration()*bar.getProgress()/1000L);dragging=false;showControls();}});video.setOnClickListener(v->{if(controls.getVisibility()==View.VISIBLE){controls.setVisibility(View.GONE);main.removeCallbacks(hideControls);}else showControls();});root.setOnApplyWindowInsetsListener((v,insets)->{int left=insets.getSystemWindowInsetLeft(),right=insets.getSystemWindowInsetRight(),bottom=insets.getSystemWindowInsetBottom();if(Build.VERSION.SDK_INT>=30){android.graphics.Insets system=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());left=system.left;right=system.right;bottom=system.bottom;}
        // After showing the dialog, this hides the system bars: swipe-to-reveal on API 30 and up,
        // immersive sticky flags below that. It detaches the inline view before attaching the
        // video player here so only this view renders it, locks sensor landscape, then starts the
        // refresh loop and shows the controls.
        controls.setPadding(activity.dp(16)+left,activity.dp(8),activity.dp(16)+right,activity.dp(12)+bottom);return insets;});dialog.setContentView(root);dialog.setOnDismissListener(d->finish());dialog.show();Window window=dialog.getWindow();window.setLayout(-1,-1);window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);window.setNavigationBarColor(0xff000000);window.setStatusBarColor(0xff000000);if(Build.VERSION.SDK_INT>=30){window.setDecorFitsSystemWindows(false);WindowInsetsController insets=window.getInsetsController();if(insets!=null){insets.hide(WindowInsets.Type.systemBars());insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}}else window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN);owner.videoView.setPlayer(null);video.setPlayer(activity.playbackService.musicVideos.videoPlayer);activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);root.requestApplyInsets();main.post(tick);showControls();}

    /**
     * Each showControls() call restarts the 4 s hide timer. close() calls finish() directly as
     * well as through the dismiss listener, and the closed flag keeps cleanup to one run.
     */
    void showControls(){controls.setVisibility(View.VISIBLE);main.removeCallbacks(hideControls);main.postDelayed(hideControls,4000);}void close(){dialog.dismiss();finish();}
    /**
     * Once the activity is destroyed, this skips the orientation restore and the reattachment. The
     * video goes back to the inline view only when that view is shown and the current item is a
     * video.
     */
    private void finish(){if(closed)return;closed=true;main.removeCallbacksAndMessages(null);video.setPlayer(null);if(owner.fullscreen==this)owner.fullscreen=null;if(!activity.destroyed){activity.setRequestedOrientation(previousOrientation);if(owner.isShown()&&activity.playbackService!=null&&activity.playbackService.musicVideos!=null&&activity.playbackService.musicVideos.isVideo())owner.videoView.setPlayer(activity.playbackService.musicVideos.videoPlayer);activity.publishSpotifyState();}}

}
