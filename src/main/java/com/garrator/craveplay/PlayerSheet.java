/*
 * Builds a bottom-anchored dialog with a rounded gradient panel and a drag grip, and offers
 * helpers for labels, icon buttons and rows that callers add to box. show() then installs box,
 * dims and sizes the window, pads the panel for system bars and attaches DrawerDrag to the grip.
 * artwork() decodes an image file at a reduced sample size.
 */
package com.garrator.craveplay;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

class PlayerSheet {
  final MainActivity a;
  final Dialog dialog;
  final LinearLayout box;
  final View grip;
  DrawerDrag drag;

  PlayerSheet(MainActivity activity) {
    this.a = activity;
    dialog = new Dialog(activity);
    box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(16));
    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{0xFF34302F, 0xFF232529});
    // Only the top corners are rounded; the last four radii, for the bottom corners, are zero.
    background.setCornerRadii(new float[]{activity.dp(26), activity.dp(26), activity.dp(26),
        activity.dp(26), 0, 0, 0, 0});
    box.setBackground(background);
    grip = DrawerDrag.handle(activity, 0xFF777474);
    LinearLayout.LayoutParams gripParams = new LinearLayout.LayoutParams(-1,
        activity.dp(32));
    gripParams.bottomMargin = activity.dp(4);
    box.addView(grip, gripParams);
    dialog.setCanceledOnTouchOutside(true);
  }

  TextView label(String text, int size, int color, boolean bold) {
    TextView value = a.text(text, size, color);
    value.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    return value;
  }

  ImageButton icon(int resId, String description, Runnable action) {
    ImageButton button = new ImageButton(a);
    button.setImageResource(resId);
    button.setColorFilter(Color.WHITE);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10));
    button.setContentDescription(L10n.t(a, description));
    button.setOnClickListener(click -> action.run());
    return button;
  }

  LinearLayout row() {
    LinearLayout out = new LinearLayout(a);
    out.setGravity(android.view.Gravity.CENTER_VERTICAL);
    return out;
  }

  void show(int height) {
    dialog.setContentView(box);
    Window window = dialog.getWindow();
    window.setBackgroundDrawableResource(android.R.color.transparent);
    window.setGravity(android.view.Gravity.BOTTOM);
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    WindowManager.LayoutParams attrs = window.getAttributes();
    attrs.dimAmount = 0.58f;
    window.setAttributes(attrs);
    dialog.show();
    // Sized after dialog.show(): full width and the caller's height in pixels.
    window.setLayout(-1, height);
    // Padding is rebuilt from the base values plus the insets each time insets arrive, so it never
    // accumulates; the insets are returned unconsumed.
    box.setOnApplyWindowInsetsListener((view, insets) -> {
      int bottom = insets.getSystemWindowInsetBottom();
      int left = insets.getSystemWindowInsetLeft();
      int right = insets.getSystemWindowInsetRight();
      // From API 30 only navigation bar and display cutout insets are used, replacing the system
      // window values.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets all = insets.getInsets(
            WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        bottom = all.bottom; left = all.left; right = all.right;
      }
      view.setPadding(a.dp(18) + left, a.dp(10), a.dp(18) + right,
          a.dp(16) + bottom);
      return insets;
    });
    // Asks for an insets pass so the listener runs for the shown window.
    box.requestApplyInsets();
    // Each show replaces drag with a new attachment.
    drag = DrawerDrag.attach(a, dialog, grip);
  }

  /**
   * Doubles the sample size while both sides stay above twice size; e.g. a 2000×1500 file at size
   * 300 goes to 2, then 4, and stops at 500×375 because 500 is not above 600.
   */
  static Bitmap artwork(File file, int size) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // The bounds-only pass reads the dimensions without allocating pixels.
    BitmapFactory.decodeFile(file.getPath(), bounds);
    BitmapFactory.Options opts = new BitmapFactory.Options();
    int sample = 1;
    while (bounds.outWidth / sample > size * 2 && bounds.outHeight / sample > size * 2) sample *= 2;
    opts.inSampleSize = sample;
    return BitmapFactory.decodeFile(file.getPath(), opts);
  }

  void dismiss() { dialog.dismiss(); }
  boolean showing() { return dialog.isShowing(); }
}
