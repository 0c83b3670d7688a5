/*
 * Shows lyrics for the current track in a compact card and in an optional full-screen dialog, and
 * highlights the line that matches the playback position. bind receives playback state as JSON and
 * builds a track key from the activity's committed track. It starts at most one LyricsRepository
 * load per key and waits 60 seconds before retrying an empty result. renderPosition then passes
 * the active line index to both Lines views and asks each FollowScroll to keep that line in view,
 * unless the user touched the list recently. The pending request, the expanded dialog and the
 * share flow all belong to this panel, and hidden and close tear them down.
 */
package com.garrator.craveplay;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

final class LyricsPanel extends LinearLayout {
    /**
     * One colour is used for the card, the dialog background, the system bars, the play icon tint
     * and the share snapshot.
     */
    static final int ACCENT = 0xFFBA553E;
    final MainActivity activity;
    LyricsRepository repository;
    /**
     * This field is non-null only while a load is pending, and bind uses it to avoid starting a
     * second load in parallel.
     */
    LyricsRepository.Request request;
    final TextView provider;
    final Lines previewLines;
    final FollowScroll preview;
    final ImageButton shareButton, expandButton;
    LyricsDocument document;
    Dialog expanded;
    LyricsShareFlow shareFlow;
    /**
     * Holds the identity of the committed track; it is empty before the first bind and after
     * close, so the next bind always counts as a track change.
     */
    String trackKey = "";
    boolean sync;
    JSONObject track = new JSONObject();
    /**
     * position is in milliseconds. retryAt is an elapsedRealtime value, and no new load starts
     * before it.
     */
    long position, retryAt;
    double duration;
    /**
     * seeking is true while the user drags the seek bar, so that renderPosition does not move the
     * thumb out from under the finger.
     */
    boolean playing, seeking;
    FollowScroll fullScroll;
    Lines fullLines;
    TextView fullTitle, fullArtist, elapsed, remaining;
    SeekBar seek;
    ImageButton play, fullShareButton;

    /**
     * Builds a header with the title and the share and expand buttons, a 240dp preview, and a
     * provider label. The panel starts GONE and becomes visible only once a document loads.
     */
    LyricsPanel(MainActivity activity) {
        super(activity);
        this.activity = activity;
        repository = LyricsRepository.get(activity);
        setOrientation(VERTICAL);
        setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(14));
        setBackground(activity.shape(ACCENT, 18));
        setVisibility(GONE);
        LinearLayout head = row();
        head.addView(label(L10n.t(activity, "Lyrics"), 20, true, 0xFFFFFFFF),
                new LayoutParams(0, activity.dp(48), 1));
        shareButton = button(R.drawable.ic_share, L10n.t(activity, "Share lyrics"), this::share);
        shareButton.setBackground(activity.shape(0x3320100C, 24));
        head.addView(shareButton, new LayoutParams(activity.dp(44), activity.dp(44)));
        expandButton = button(R.drawable.ic_expand, L10n.t(activity, "Expand lyrics"), this::expand);
        expandButton.setBackground(activity.shape(0x3320100C, 24));
        LayoutParams eb = new LayoutParams(activity.dp(44), activity.dp(44));
        eb.leftMargin = activity.dp(8);
        head.addView(expandButton, eb);
        addView(head);
        preview = new FollowScroll();
        previewLines = new Lines(false);
        preview.addView(previewLines, new FrameLayout.LayoutParams(-1, -2));
        preview.setVerticalFadingEdgeEnabled(true);
        preview.setFadingEdgeLength(activity.dp(28));
        addView(preview, new LayoutParams(-1, activity.dp(240)));
        // The lines and the whole card both open the dialog, and expand does nothing until a
        // document exists.
        previewLines.setOnClickListener(v -> expand());
        provider = label("LRCLIB", 11, false, 0xCCFFFFFF);
        provider.setPadding(0, activity.dp(12), 0, 0);
        addView(provider);
        setOnClickListener(v -> expand());
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView label(String value, int size, boolean bold, int color) {
        TextView view = activity.text(value, size, color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    ImageButton button(int icon, String desc, Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        button.setColorFilter(0xFFFFFFFF);
        button.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
        button.setBackgroundColor(0);
        button.setContentDescription(desc);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    void bind(JSONObject value) {
        track = value;
        // position arrives in seconds and is stored in milliseconds, so 12.5 becomes 12500.
        position = (long) (value.optDouble("position", 0) * 1000d);
        duration = value.optDouble("duration", 0);
        playing = value.optBoolean("playing");
        JSONObject committedTrack;
        try {
            // Reparses the activity's track from its string form, so the duration put here lands
            // in a separate object. If that step fails, bind returns without rendering.
            committedTrack = new JSONObject(activity.spotifyTrack.toString());
            if (LyricsRepository.duration(committedTrack) <= 0 && duration > 0) committedTrack.put("duration", duration);
        } catch (Exception ignored) { return; }
        // The key joins id, title, artist and the rounded duration, so 215.4 is keyed as 215. A
        // duration that only becomes known later therefore also counts as a new track.
        String key = committedTrack.optString("id") + "\n" + committedTrack.optString("title") + "\n" + committedTrack.optString("artist") + "\n" +
                Math.round(LyricsRepository.duration(committedTrack));
        // On a track change, cancels any pending load, closes the dialog, drops the old document,
        // hides the card, clears the retry delay and scrolls the preview back to the top.
        if (!key.equals(trackKey)) {
            cancel();
            dismiss();
            trackKey = key;
            document = null;
            setVisibility(GONE);
            retryAt = 0;
            preview.resetFollow();
        }
        // Loads only when there is no document, no request in flight, the retry time has passed,
        // and the track has a title.
        if (document == null && request == null && SystemClock.elapsedRealtime() >= retryAt &&
                !committedTrack.optString("title").isEmpty()) {
            // The key at request time is captured so the callback can tell whether its result
            // still belongs to the current track.
            String loadingKey = trackKey;
            request = repository.load(committedTrack, loaded -> {
                // Ignore results that arrive after the track has changed.
                if (!loadingKey.equals(trackKey)) return;
                request = null;
                document = loaded;
                // Stamped on success as well, but it only matters after a null result, because a
                // non-null document already blocks further loads. In that case the next bind at
                // least 60 s later tries again.
                retryAt = SystemClock.elapsedRealtime() + 60_000;
                if (loaded == null) { setVisibility(GONE); return; }
                sync = loaded.canSync(duration);
                previewLines.content(loaded, sync);
                provider.setText("LRCLIB · " + L10n.t(activity, sync ? "Synced lyrics" : "Lyrics"));
                setVisibility(VISIBLE);
                // Forces a jump rather than a smooth scroll, so the freshly filled preview lands
                // straight on the current line.
                renderPosition(true);
            });
        }
        renderPosition(false);
    }

    /**
     * Checks canSync again on every call, because the duration may arrive after the document. When
     * the result flips, both Lines views get their content again with the new timing mode.
     */
    void renderPosition(boolean forceScroll) {
        if (document == null) return;
        boolean newSync = document.canSync(duration);
        if (sync != newSync) {
            sync = newSync;
            previewLines.content(document, sync);
            provider.setText("LRCLIB · " + L10n.t(activity, sync ? "Synced lyrics" : "Lyrics"));
            if (fullLines != null) fullLines.content(document, sync);
        }
        // Unsynced lyrics get index -1, and no follow scrolling happens for them.
        int activeIndex = sync ? document.activeAt(position) : -1;
        previewLines.active(activeIndex);
        if (sync) preview.follow(previewLines, activeIndex, forceScroll);
        if (expanded != null && expanded.isShowing()) {
            fullLines.active(activeIndex);
            if (sync) fullScroll.follow(fullLines, activeIndex, forceScroll);
            fullTitle.setText(track.optString("title"));
            fullArtist.setText(track.optString("artist"));
            // Progress is in thousandths, matching seek.setMax(1000). At 30000 ms into a 120 s
            // track it is 30000000 / 120000 = 250. The Math.max guard avoids dividing by zero when
            // the duration is 0.
            if (!seeking) seek.setProgress((int) ((position * 1000) / Math.max(1d, duration * 1000d)));
            elapsed.setText(time(position));
            // Remaining time is clamped at zero and shown with a typographic minus sign.
            remaining.setText("−" + time(Math.max(0, (long) (duration * 1000) - position)));
            play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
            play.setContentDescription(L10n.t(activity, playing ? "Pause" : "Play"));
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, treating negative input as 0. Minutes do not roll
     * over into hours: 125000 gives "2:05" and 3725000 gives "62:05".
     */
    static String time(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    /**
     * Allows one share flow at a time; the flow's close callback clears the field so sharing can
     * start again.
     */
    void share() {
        if (document == null || shareFlow != null) return;
        LyricShareCard.Snapshot snapshot = new LyricShareCard.Snapshot(
                track, document, activity.artworkFile(track.optString("id")), ACCENT);
        shareFlow = new LyricsShareFlow(activity, snapshot, () -> shareFlow = null);
    }

    /**
     * Builds the full-screen dialog only once and only with a loaded document. The layout is, from
     * top to bottom: a close button with title and artist, the scrolling lines, share and source,
     * the seek bar, the times, and play/pause.
     */
    void expand() {
        if (document == null || expanded != null) return;
        expanded = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(VERTICAL);
        root.setBackgroundColor(ACCENT);
        root.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(18));
        LinearLayout top = row();
        top.addView(button(R.drawable.ic_chevron_down, L10n.t(activity, "Close lyrics"), this::dismiss),
                new LayoutParams(activity.dp(44), activity.dp(52)));
        LinearLayout center = new LinearLayout(activity);
        center.setOrientation(VERTICAL);
        fullTitle = label(track.optString("title"), 16, true, 0xFFFFFFFF);
        fullArtist = label(track.optString("artist"), 14, true, 0xFFFFFFFF);
        fullTitle.setMaxLines(1);
        fullTitle.setEllipsize(TextUtils.TruncateAt.END);
        fullArtist.setMaxLines(1);
        fullArtist.setEllipsize(TextUtils.TruncateAt.END);
        fullTitle.setGravity(Gravity.CENTER);
        fullArtist.setGravity(Gravity.CENTER);
        center.addView(fullTitle);
        center.addView(fullArtist);
        top.addView(center, new LayoutParams(0, -2, 1));
        // This empty view matches the close button's width, so the title column stays centred on
        // the screen.
        top.addView(new View(activity), new LayoutParams(activity.dp(44), 1));
        root.addView(top);
        fullScroll = new FollowScroll();
        fullLines = new Lines(true);
        fullScroll.addView(fullLines, new FrameLayout.LayoutParams(-1, -2));
        fullScroll.setVerticalFadingEdgeEnabled(true);
        fullScroll.setFadingEdgeLength(activity.dp(40));
        root.addView(fullScroll, new LayoutParams(-1, 0, 1));
        // The lines are filled straight away with the current sync flag. Later flips reach them
        // through renderPosition.
        fullLines.content(document, sync);
        LinearLayout meta = row();
        meta.addView(fullShareButton = button(R.drawable.ic_share, L10n.t(activity, "Share lyrics"), this::share),
                new LayoutParams(activity.dp(48), activity.dp(48)));
        TextView small = label("LRCLIB · " + L10n.t(activity, sync ? "Synced lyrics" : "Lyrics"), 11, false, 0xCCFFFFFF);
        small.setPadding(activity.dp(8), activity.dp(10), 0, activity.dp(4));
        meta.addView(small, new LayoutParams(0, -2, 1));
        root.addView(meta);
        seek = new SeekBar(activity);
        seek.setMax(1000);
        // The seek bar and the times row are forced left-to-right, so time runs from left to right
        // even in right-to-left locales and elapsed stays on the left.
        seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seek.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        seek.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        seek.setContentDescription(L10n.t(activity, "Playback position"));
        root.addView(seek, new LayoutParams(-1, activity.dp(32)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {}
            public void onStartTrackingTouch(SeekBar s) { seeking = true; }
            public void onStopTrackingTouch(SeekBar s) {
                if (activity.player != null && activity.player.getDuration() > 0) {
                    // Converts the thousandths back into the player's duration units by
                    // multiplying before dividing, so 200000 × 250 / 1000 gives 50000. Nothing
                    // happens while the player reports no duration.
                    activity.player.seekTo(activity.player.getDuration() * s.getProgress() / 1000L);
                }
                // Cleared only after the seek is issued, so the next render can move the thumb
                // again.
                seeking = false;
            }
        });
        LinearLayout times = row();
        times.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        elapsed = label("", 12, true, 0xDDFFFFFF);
        remaining = label("", 12, true, 0xDDFFFFFF);
        remaining.setGravity(Gravity.END);
        times.addView(elapsed, new LayoutParams(0, -2, 1));
        times.addView(remaining, new LayoutParams(0, -2, 1));
        root.addView(times);
        LinearLayout controls = row();
        controls.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Sends a toggle control message through the activity. renderPosition later swaps the icon
        // and label according to playing.
        play = button(R.drawable.ic_pause, L10n.t(activity, "Pause"), () -> {
            try { activity.handleSpotifyMessage(new JSONObject().put("kind", "control").put("action", "toggle")); }
            catch (Exception ignored) {}
        });
        play.setBackground(activity.shape(0xFFFFFFFF, 40));
        play.setColorFilter(ACCENT);
        play.setPadding(activity.dp(17), activity.dp(17), activity.dp(17), activity.dp(17));
        LayoutParams pp = new LayoutParams(activity.dp(64), activity.dp(64));
        pp.topMargin = activity.dp(12);
        controls.addView(play, pp);
        root.addView(controls);
        // Keep content clear of system bars and display cutouts.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int insetTop = insets.getSystemWindowInsetTop(), insetBottom = insets.getSystemWindowInsetBottom();
            int insetLeft = insets.getSystemWindowInsetLeft(), insetRight = insets.getSystemWindowInsetRight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout());
                insetTop = bars.top; insetBottom = bars.bottom; insetLeft = bars.left; insetRight = bars.right;
            }
            view.setPadding(activity.dp(20) + insetLeft, activity.dp(8) + insetTop,
                    activity.dp(20) + insetRight, activity.dp(18) + insetBottom);
            return insets;
        });
        // The dialog is captured locally, so a dismiss that arrives late from an older dialog
        // cannot clear the references of a newer one.
        Dialog dialog = expanded;
        dialog.setContentView(root);
        dialog.setOnDismissListener(gone -> {
            if (expanded == dialog) { expanded = null; fullScroll = null; fullLines = null; seeking = false; }
        });
        Window window = dialog.getWindow();
        window.setStatusBarColor(ACCENT);
        window.setNavigationBarColor(ACCENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The window is sized to full screen after show. Insets are then requested so the padding
        // applies, and a forced render fills in the times and progress and jumps to the active
        // line.
        dialog.show();
        window.setLayout(-1, -1);
        root.requestApplyInsets();
        renderPosition(true);
    }

    /**
     * Dismissing fires the dismiss listener set in expand, which is what clears expanded and the
     * full-view references.
     */
    void dismiss() {
        if (expanded != null) expanded.dismiss();
    }

    void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * Keeps document and trackKey, so the same track can show again without reloading.
     */
    void hidden() {
        cancel();
        dismiss();
        if (shareFlow != null) shareFlow.close();
    }

    /**
     * Also forgets the document and key, so the next bind treats the track as new and loads again.
     */
    void close() {
        hidden();
        document = null;
        trackKey = "";
    }

    /**
     * A scroll view that keeps the active lyric line about a quarter of the way down the viewport,
     * and pauses that auto-follow for 8 seconds after any touch.
     */
    final class FollowScroll extends ScrollView {
        int lastTarget = Integer.MIN_VALUE;
        // Auto-follow is paused until this time after the user touches the list.
        long manualUntil;

        FollowScroll() {
            super(activity);
            setVerticalScrollBarEnabled(false);
            setFillViewport(false);
        }

        /**
         * Intercepting ACTION_DOWN catches touches even when a child such as the clickable preview
         * lines handles them. Resetting lastTarget makes the first follow after the pause scroll
         * even if the target did not change.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                manualUntil = SystemClock.elapsedRealtime() + 8_000L;
                lastTarget = Integer.MIN_VALUE;
            }
            return super.onInterceptTouchEvent(ev);
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            manualUntil = SystemClock.elapsedRealtime() + 8_000L;
            lastTarget = Integer.MIN_VALUE;
            return super.onTouchEvent(ev);
        }

        @Override public boolean performClick() { return super.performClick(); }

        /**
         * Used on a track change, so the new lyrics start at the top and auto-follow resumes at
         * once.
         */
        void resetFollow() {
            manualUntil = 0;
            lastTarget = Integer.MIN_VALUE;
            scrollTo(0, 0);
        }

        void follow(Lines lines, int active, boolean force) {
            // Skips views that are detached or hidden. A non-forced follow is also skipped while
            // the manual pause is active.
            if (!isAttachedToWindow() || !isShown() || (!force && SystemClock.elapsedRealtime() < manualUntil)) return;
            // Before Lines has been laid out there are no line positions to use, so the call is
            // retried on the next animation frame while the lines are still this view's child and
            // visible.
            if (lines.getWidth() == 0 || lines.starts.length == 0) {
                postOnAnimation(() -> {
                    if (lines.getParent() == this && isShown()) follow(lines, active, force);
                });
                return;
            }
            // Clamps the target between 0 and the largest scroll offset. With the line at 900, a
            // 600 px viewport and 2000 px of content, 900 - 150 = 750 falls inside [0, 1400] and
            // is kept.
            int target = Math.min(Math.max(0, lines.lineTop(active) - getHeight() / 4),
                    Math.max(0, lines.getHeight() - getHeight()));
            // Skipping an unchanged target stops the smooth scroll from restarting on every
            // playback tick.
            if (target == lastTarget && !force) return;
            lastTarget = target;
            if (force) scrollTo(0, target);
            else smoothScrollTo(0, target);
        }
    }

    /**
     * Draws each lyric line as its own StaticLayout block. The blocks are stacked vertically, and
     * the view's measured height is the total of the stack.
     */
    final class Lines extends View {
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final Rect clip = new Rect();
        final ArrayList<StaticLayout> layouts = new ArrayList<>();
        final boolean full;
        LyricsDocument data;
        boolean timed;
        int[] starts = new int[0];
        int totalHeight;
        int layoutWidth = -1;
        /**
         * Starts at -2 so the first active(-1) or active(0) still counts as a change and redraws.
         */
        int active = -2;

        Lines(boolean full) {
            super(activity);
            this.full = full;
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            // The text size is multiplied by scaledDensity, so it follows the user's font scale
            // like sp units do.
            paint.setTextSize((full ? 27 : 25) * getResources().getDisplayMetrics().scaledDensity);
            setPadding(0, activity.dp(full ? 26 : 10), 0, activity.dp(full ? 80 : 30));
        }

        /**
         * Resets the cached width so the blocks are rebuilt on the next measure. The drawn text is
         * also joined with newlines and set as the content description, for accessibility.
         */
        void content(LyricsDocument document, boolean useTiming) {
            data = document;
            timed = useTiming;
            layoutWidth = -1;
            active = -2;
            StringBuilder description = new StringBuilder();
            for (LyricsDocument.Line line : document.lines) {
                if (description.length() > 0) description.append('\n');
                description.append(line.text);
            }
            setContentDescription(description.toString());
            requestLayout();
            invalidate();
        }

        void active(int value) {
            if (active != value) {
                active = value;
                invalidate();
            }
        }

        /**
         * Clamps the index into range, so -1 maps to the first line's top.
         */
        int lineTop(int index) {
            if (starts.length == 0) return 0;
            return starts[Math.max(0, Math.min(index, starts.length - 1))];
        }

        /**
         * The layout is cached per width and rebuilt only when the width changes or content resets
         * it.
         */
        void layoutLines(int width) {
            if (width == layoutWidth) return;
            layouts.clear();
            layoutWidth = width;
            if (data == null) {
                starts = new int[0];
                totalHeight = 0;
                return;
            }
            starts = new int[data.lines.size()];
            int y = getPaddingTop();
            for (int i = 0; i < data.lines.size(); i++) {
                String text = data.lines.get(i).text;
                StaticLayout block = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                        .setIncludePad(false)
                        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                        .setLineSpacing(activity.dp(3), 1f)
                        .build();
                starts[i] = y;
                layouts.add(block);
                // Each block advances y by at least 18dp plus a 24dp or 22dp gap, so blank lyric
                // lines still take up space. At density 2, a 60 px block moves the next start down
                // by 60 + 48 = 108.
                y += Math.max(block.getHeight(), activity.dp(18)) + activity.dp(full ? 24 : 22);
            }
            totalHeight = y + getPaddingBottom();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            layoutLines(width - getPaddingLeft() - getPaddingRight());
            // The measured height always comes from the laid-out lines, whatever height the parent
            // offers.
            setMeasuredDimension(width, totalHeight);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.getClipBounds(clip);
            for (int i = 0; i < layouts.size(); i++) {
                StaticLayout block = layouts.get(i);
                // Blocks lying entirely outside the canvas clip are skipped, so long lyrics draw
                // only what is visible.
                if (starts[i] + block.getHeight() < clip.top || starts[i] > clip.bottom) continue;
                // Lines after the active one are dimmed when timing is available.
                paint.setColor(timed && i > active ? 0xFF26140F : 0xFFFFFFFF);
                canvas.save();
                // Each block is drawn at its precomputed top, shifted right by the left padding.
                canvas.translate(getPaddingLeft(), starts[i]);
                block.draw(canvas);
                canvas.restore();
            }
        }
    }
}
