/*
 * Runs a two-step lyric-sharing screen. A full-screen dialog lets the user toggle lyric lines,
 * then a background job renders the chosen lines into an image that appears in a bottom sheet with
 * edit and share buttons. Each selection change rebuilds a plan through LyricShareCard.plan, and a
 * null plan for a non-empty selection blocks Continue. Rendering and file writing run on one
 * worker thread, and their results come back to the main thread through a Handler. There, the
 * generation counter and the closed flag decide whether each result is shown or thrown away.
 * close() tears down the worker, both dialogs and the caller's onClose.
 */
package com.garrator.craveplay;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class LyricsShareFlow {

    final MainActivity activity;
    final LyricShareCard.Snapshot snapshot;
    final Runnable onClose;
    /**
     * Starts as the activity's startActivity but is not final, so the way the share chooser is
     * opened can be replaced after construction.
     */
    Launcher launcher;
    final Dialog selection;
    final RecyclerView list;
    final TextView count;
    final Button continueButton;
    final ProgressBar progress;
    /**
     * Iterates indexes in ascending order, so the plan receives lines in lyric order no matter
     * what order they were tapped in.
     */
    final TreeSet<Integer> selected = new TreeSet<>();
    final Rows adapter = new Rows();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so render jobs run one at a time in submission order; close() shuts it down
     * for good.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> rendering;
    /**
     * Bumped by each preview request and by close(); a posted result is used only if the number it
     * captured still matches.
     */
    private int generation;
    /**
     * True from the moment a render is submitted until its result or failure reaches the main
     * thread; while set, toggle, Clear and Continue do nothing.
     */
    private boolean busy;
    /**
     * Set once by close() and never reset; every later entry point and every posted render result
     * checks it first.
     */
    volatile boolean closed;
    LyricShareCard.Plan currentPlan;
    /**
     * Holds the latest rendered image while the preview is open; it is recycled when that preview
     * is dismissed, while imageFile is kept for share().
     */
    Bitmap bitmap;
    File imageFile;
    PlayerSheet preview;
    ImageView previewImage;
    Button editButton;
    Button shareButton;

    interface Launcher {
        void open(Intent intent);
    }

    LyricsShareFlow(MainActivity activity,
                    LyricShareCard.Snapshot snapshot,
                    Runnable onClose) {
        this.activity = activity;
        this.snapshot = snapshot;
        this.onClose = onClose;
        launcher = activity::startActivity;
        selection = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(snapshot.color);
        root.setPadding(
                activity.dp(18),
                activity.dp(8),
                activity.dp(18),
                activity.dp(14));
        // Chooses dark text on light backgrounds: a white background (luminance 1.0) gives
        // 0xFF101010, and black (0.0) or any colour at or below 0.16 gives white.
        int foreground = Color.luminance(snapshot.color) > 0.16
                ? 0xFF101010
                : 0xFFFFFFFF;
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton close = new ImageButton(activity);
        close.setImageResource(R.drawable.ic_chevron_down);
        close.setColorFilter(foreground);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setContentDescription(L10n.t(activity, "Close lyric sharing"));
        close.setOnClickListener(view -> close());
        toolbar.addView(close, new LinearLayout.LayoutParams(
                activity.dp(48),
                activity.dp(56)));
        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        TextView title = activity.text(
                L10n.t(activity, "Select lyrics"), 18, foreground);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        count = activity.text("", 13, foreground);
        count.setGravity(Gravity.CENTER);
        titleBox.addView(title);
        titleBox.addView(count);
        toolbar.addView(titleBox, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));
        Button clear = new Button(activity);
        clear.setText(L10n.t(activity, "Clear"));
        clear.setTextColor(foreground);
        clear.setTextSize(12);
        clear.setBackgroundColor(Color.TRANSPARENT);
        clear.setMinWidth(0);
        clear.setMinimumWidth(0);
        clear.setOnClickListener(view -> {
            // Ignored while a render is pending so the selection cannot change under it.
            if (!busy) {
                selected.clear();
                adapter.notifyDataSetChanged();
                refresh();
            }
        });
        toolbar.addView(clear, new LinearLayout.LayoutParams(
                activity.dp(56), activity.dp(48)));
        root.addView(toolbar);
        TextView context = activity.text(
                snapshot.title + " \u00b7 " + snapshot.artist, 12, foreground);
        context.setMaxLines(2);
        context.setGravity(Gravity.CENTER);
        context.setPadding(activity.dp(6), 0, activity.dp(6), activity.dp(12));
        root.addView(context);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        // Full width (-1) with zero height and weight 1, so the list takes all space left between
        // the header and the action area.
        root.addView(list, new LinearLayout.LayoutParams(
                -1, 0, 1));
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER);
        actions.setOrientation(LinearLayout.VERTICAL);
        progress = new ProgressBar(activity);
        progress.setVisibility(View.GONE);
        actions.addView(progress, new LinearLayout.LayoutParams(
                activity.dp(28), activity.dp(28)));
        // A background of -1 is opaque white, paired here with black text.
        continueButton = pill("Continue", -1, 0xFF000000);
        continueButton.setOnClickListener(view -> createPreview());
        LinearLayout.LayoutParams continueLayout =
                new LinearLayout.LayoutParams(
                        activity.dp(164), activity.dp(50));
        continueLayout.topMargin = activity.dp(12);
        actions.addView(continueButton, continueLayout);
        root.addView(actions);
        // Adds the system-bar insets to the same base padding set above, so repeated inset passes
        // replace the padding instead of adding to it; on API 30 and later the typed systemBars
        // plus displayCutout insets replace the older per-side getters.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            int left = insets.getSystemWindowInsetLeft();
            int right = insets.getSystemWindowInsetRight();
            if (Build.VERSION.SDK_INT >= 30) {
                Insets system = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                top = system.top;
                bottom = system.bottom;
                left = system.left;
                right = system.right;
            }
            view.setPadding(
                    activity.dp(18) + left,
                    activity.dp(8) + top,
                    activity.dp(18) + right,
                    activity.dp(14) + bottom);
            return insets;
        });
        selection.setContentView(root);
        // Any dismissal, including back navigation, goes through close(); when close() itself
        // dismisses this dialog, its closed guard makes the second call return at once.
        selection.setOnDismissListener(dialog -> close());
        selection.getWindow().setStatusBarColor(snapshot.color);
        selection.getWindow().setNavigationBarColor(snapshot.color);
        selection.show();
        selection.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Asks for a fresh inset pass now that the window is full-screen, so the listener above
        // pads the root.
        root.requestApplyInsets();
        // With nothing selected, this shows the zero-count status and disables Continue.
        refresh();
    }

    /**
     * The label passes through L10n.t, so callers give the English key; the background is
     * activity.shape with a 28dp corner value.
     */
    Button pill(String text, int background, int foreground) {
        Button button = new Button(activity);
        button.setText(L10n.t(activity, text));
        button.setTextColor(foreground);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(false);
        button.setBackground(activity.shape(background, 28));
        return button;
    }

    /**
     * Rejects taps while busy and out-of-range positions, such as the -1 that
     * getBindingAdapterPosition returns for a holder no longer bound. A failed remove means the
     * index was absent, so one call toggles it either way.
     */
    void toggle(int position) {
        if (busy || position < 0 || position >= snapshot.lines.size()) {
            return;
        }
        if (!selected.remove(position)) {
            selected.add(position);
        }
        adapter.notifyDataSetChanged();
        refresh();
    }

    /**
     * Rebuilds the plan on every change. One line gives the singular text; zero or, say, three
     * lines give the counted form. Continue is enabled only with a non-empty selection, a non-null
     * plan and no render pending, and it is drawn at 40% alpha when disabled.
     */
    void refresh() {
        currentPlan = LyricShareCard.plan(snapshot, selected);
        int size = selected.size();
        String status = size == 1
                ? L10n.t(activity, "1 line selected")
                : L10n.f(activity, "{count} lines selected", "count", String.valueOf(size));
        // A non-empty selection the planner rejects shows this warning in place of the count.
        if (size > 0 && currentPlan == null) {
            status =
                    L10n.t(
                            activity,
                            "Choose fewer lines to keep the image readable");
        }
        count.setText(status);
        continueButton.setEnabled(
                size > 0 && currentPlan != null && !busy);
        continueButton.setAlpha(continueButton.isEnabled() ? 1 : .4f);
    }

    void createPreview() {
        if (closed || busy || currentPlan == null) {
            return;
        }
        // Results of a superseded request (or after close) are discarded.
        int request = ++generation;
        // The plan is captured here so the job renders exactly what was chosen when Continue was
        // pressed.
        LyricShareCard.Plan plan = currentPlan;
        busy = true;
        progress.setVisibility(View.VISIBLE);
        // Runs with busy already set so Continue greys out during the render.
        refresh();
        rendering = worker.submit(() -> {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Bitmap rendered = null;
            File saved = null;
            try {
                rendered = LyricShareCard.render(activity, plan);
                // close() cancels with interruption, so checking here skips writing the file and
                // jumps to the cleanup below.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                saved =
                        LyricShareFiles.write(activity, rendered);
                // Effectively final copies for the main-thread lambda.
                Bitmap image = rendered;
                File file = saved;
                main.post(() -> {
                    // A stale or post-close result will never be shown, so its bitmap and file are
                    // freed here rather than left behind.
                    if (closed || request != generation) {
                        image.recycle();
                        file.delete();
                        return;
                    }
                    busy = false;
                    progress.setVisibility(View.GONE);
                    refresh();
                    // Stored before showPreview, which reads bitmap for its layout and image.
                    bitmap = image;
                    imageFile = file;
                    showPreview(plan);
                });
            } catch (Exception | OutOfMemoryError ignored) {
                if (rendered != null && !rendered.isRecycled()) {
                    rendered.recycle();
                }
                if (saved != null) {
                    saved.delete();
                }
                main.post(() -> {
                    // A failure from a superseded request or after close() stays silent.
                    if (closed || request != generation) {
                        return;
                    }
                    busy = false;
                    progress.setVisibility(View.GONE);
                    refresh();
                    Toast.makeText(activity,
                            L10n.t(
                                    activity,
                                    "Could not create the lyric image. Please try again."),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Builds the preview sheet from the rendered bitmap. The Edit button only dismisses the sheet,
     * which leaves the selection dialog underneath. The dismiss listener clears state only if this
     * sheet is still the current one, so an older sheet closing later cannot wipe a newer sheet's
     * image. It recycles the bitmap but keeps imageFile.
     */
    private void showPreview(LyricShareCard.Plan plan) {
        preview = new PlayerSheet(activity);
        previewImage = new PreviewImage();
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImage.setImageBitmap(bitmap);
        // Screen readers hear title, artist and the planned lyric text instead of an unlabelled
        // image.
        previewImage.setContentDescription(snapshot.title + " \u2014 "
                + snapshot.artist + "\n" + plan.text);
        preview.box.addView(previewImage, new LinearLayout.LayoutParams(
                -1, 0, 1));
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        editButton = pill("Edit lyrics", 0xFF454545, -1);
        editButton.setOnClickListener(view -> {
            if (preview != null) {
                preview.dismiss();
            }
        });
        shareButton = pill("Share image", -1, 0xFF000000);
        shareButton.setOnClickListener(view -> share());
        LinearLayout.LayoutParams first =
                new LinearLayout.LayoutParams(0, activity.dp(48), 1);
        first.setMargins(0, activity.dp(12), activity.dp(8), 0);
        actions.addView(editButton, first);
        LinearLayout.LayoutParams second =
                new LinearLayout.LayoutParams(0, activity.dp(48), 1);
        second.setMargins(activity.dp(8), activity.dp(12), 0, 0);
        actions.addView(shareButton, second);
        preview.box.addView(actions);
        PlayerSheet sheet = preview;
        sheet.dialog.setOnDismissListener(dialog -> {
            if (preview == sheet) {
                previewImage.setImageDrawable(null);
                preview = null;
                previewImage = null;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
            }
        });
        // Falls back to the display width when the decor view has not been laid out yet and
        // reports 0.
        int decorWidth = activity.getWindow().getDecorView().getWidth();
        int dialogWidth = decorWidth > 0
                ? decorWidth
                : activity.getResources().getDisplayMetrics().widthPixels;
        // The width the image will take, minus 36dp, with a floor of 1.
        int renderedWidth = Math.max(1, dialogWidth - activity.dp(36));
        // Scales the bitmap's aspect ratio to that width, then adds a fixed 148dp. For example, a
        // width of 1000 and a 1080x1920 bitmap give round(1920000/1080f) = 1778.
        int height = Math.round(renderedWidth
                * bitmap.getHeight()
                / (float) bitmap.getWidth()) + activity.dp(148);
        int maximum = (int) (
                activity.getResources().getDisplayMetrics().heightPixels
                        * .86);
        // Clamps the sheet between 240dp and 86% of the screen height. On a 2400px-tall screen at
        // density 3, 1778 + 444 = 2222 is cut to 2064.
        preview.show(Math.min(
                maximum,
                Math.max(activity.dp(240), height)));
    }

    /**
     * Needs a written image file that still exists. The read-URI grant flag is added to the
     * chooser intent as well, and any failure to build or launch the intent becomes a toast.
     */
    void share() {
        if (closed || imageFile == null || !imageFile.isFile()) {
            return;
        }
        try {
            Intent send =
                    LyricShareFiles.intent(
                                    activity, imageFile, snapshot);
            Intent chooser = Intent.createChooser(
                    send,
                    L10n.t(activity, "Share lyrics"));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            launcher.open(chooser);
        } catch (Exception error) {
            Toast.makeText(activity,
                    L10n.t(
                            activity,
                            "Could not share the lyric image. Please try again."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Safe to call repeatedly; only the first call acts, so onClose runs once. The generation bump
     * invalidates any result already posted, and cancel plus shutdownNow interrupt a running
     * render. Dismissing the dialogs here triggers their listeners, which see the updated state.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        generation++;
        if (rendering != null) {
            rendering.cancel(true);
        }
        worker.shutdownNow();
        if (preview != null) {
            preview.dismiss();
        }
        if (selection.isShowing()) {
            selection.dismiss();
        }
        if (onClose != null) {
            onClose.run();
        }
    }

    /**
     * Stable ids are the line indexes themselves.
     */
    final class Rows extends RecyclerView.Adapter<Holder> {
        Rows() {
            setHasStableIds(true);
        }

        public int getItemCount() {
            return snapshot.lines.size();
        }

        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            TextView text = activity.text("", 24, 0xFF000000);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setPadding(
                    activity.dp(14),
                    activity.dp(15),
                    activity.dp(14),
                    activity.dp(15));
            text.setMinHeight(activity.dp(56));
            RecyclerView.LayoutParams layout =
                    new RecyclerView.LayoutParams(
                            -1,
                            RecyclerView.LayoutParams.WRAP_CONTENT);
            layout.setMargins(0, 0, 0, activity.dp(5));
            text.setLayoutParams(layout);
            return new Holder(text);
        }

        /**
         * Selected rows get white text on a 0xFF171717 rounded background; other rows use the same
         * light/dark rule as the header. Once anything is selected, unselected rows fade to 60%
         * alpha. The click handler reads the holder's position at tap time instead of capturing
         * index, so a reused holder reports its current row.
         */
        public void onBindViewHolder(Holder holder, int index) {
            boolean selectedLine = selected.contains(index);
            int ink = Color.luminance(snapshot.color) > 0.16
                    ? 0xFF101010
                    : 0xFFFFFFFF;
            holder.text.setText(snapshot.lines.get(index));
            holder.text.setTextColor(selectedLine ? -1 : ink);
            holder.text.setAlpha(
                    selectedLine
                            || selected.isEmpty()
                            ? 1
                            : .6f);
            holder.text.setBackground(activity.shape(
                    selectedLine ? 0xFF171717 : 0, 12));
            holder.text.setSelected(selectedLine);
            holder.text.setContentDescription(
                    snapshot.lines.get(index)
                            + ", "
                            + L10n.t(
                                    activity,
                                    selectedLine
                                            ? "Selected"
                                            : "Not selected"));
            holder.text.setOnClickListener(view ->
                    toggle(holder.getBindingAdapterPosition()));
        }

        public long getItemId(int index) {
            return index;
        }
    }

    final class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView view) {
            super(view);
            text = view;
        }
    }

    /**
     * Clips drawing to a 12dp rounded rectangle around the fitted image area. The scale and
     * centring mirror FIT_CENTER: a 1000x1000 view with a 1080x1920 drawable gives scale
     * min(0.926, 0.521) = 0.521, so the area is 562.5x1000 at left 218.75, top 0. Math.max(1, ...)
     * keeps a zero or -1 intrinsic size from dividing by zero, and save/restore stops the clip
     * from leaking into later drawing.
     */
    final class PreviewImage extends ImageView {
        final Path outline = new Path();

        PreviewImage() {
            super(activity);
        }

        protected void onDraw(Canvas canvas) {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                super.onDraw(canvas);
                return;
            }
            float scale = Math.min(
                    getWidth() / (float) Math.max(
                            1, drawable.getIntrinsicWidth()),
                    getHeight() / (float) Math.max(
                            1, drawable.getIntrinsicHeight()));
            float width = drawable.getIntrinsicWidth() * scale;
            float height = drawable.getIntrinsicHeight() * scale;
            float left = (getWidth() - width) / 2;
            float top = (getHeight() - height) / 2;
            outline.reset();
            outline.addRoundRect(new RectF(
                            left,
                            top,
                            left + width,
                            top + height),
                    activity.dp(12),
                    activity.dp(12),
                    Path.Direction.CW);
            canvas.save();
            canvas.clipPath(outline);
            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
