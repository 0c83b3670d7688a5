/*
 * Turns a dialog anchored to the bottom of the screen into a drawer driven by a grip view.
 * Dragging down translates the grip's parent, dragging up grows the dialog window toward the
 * visible screen height, and on release an animation settles it back, expands it, or slides it
 * down and dismisses it. Clicks and the expand and collapse accessibility actions move the window
 * between its default and maximum heights. measure must run before placing or animating, because
 * it fills startHeight, defaultHeight and maxHeight; it is posted once after construction and
 * re-run on each touch down and each click.
 */
package com.garrator.craveplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

final class DrawerDrag implements View.OnTouchListener {
    final Activity activity; final Dialog dialog; final View grip; final View body;
    /**
     * pointer is -1 whenever no drag is tracked. offset records the body's translation at touch
     * down, so grabbing the drawer mid-animation continues from where it was.
     */
    final int slop; int pointer = -1; float downY, offset; boolean moved;
    /**
     * defaultHeight takes the first positive measured height and is never changed afterward.
     * settling holds the single running animation.
     */
    int startHeight, defaultHeight, maxHeight; ValueAnimator settling;
    private DrawerDrag(Activity a, Dialog d, View g) {
        activity = a; dialog = d; grip = g; body = (View) g.getParent();
        slop = ViewConfiguration.get(a).getScaledTouchSlop();
        g.setOnTouchListener(this);
        g.setOnClickListener(v -> {
            // Treats a window within slop of maxHeight as expanded and collapses it; any other
            // height expands.
            if (dialog.isShowing()) { measure(); int h = dialog.getWindow().getDecorView().getHeight();
                animate(0, h >= maxHeight - slop ? defaultHeight : maxHeight, false); }
        });
        g.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS);
            }
            public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                if (action == AccessibilityNodeInfo.ACTION_DISMISS) { dialog.dismiss(); return true; }
                if (action != AccessibilityNodeInfo.ACTION_EXPAND && action != AccessibilityNodeInfo.ACTION_COLLAPSE)
                    return super.performAccessibilityAction(host, action, arguments);
                measure(); animate(0, action == AccessibilityNodeInfo.ACTION_EXPAND ? maxHeight : defaultHeight, false); return true;
            }
        });
        g.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            // Cancelling the animation and clearing the translation and pointer lets a re-attached
            // grip start from a clean state.
            public void onViewDetachedFromWindow(View view) {
                if (settling != null) { settling.cancel(); settling = null; }
                body.setTranslationY(0); pointer = -1;
            } });
        // Posting defers measuring until after layout. While the window height is still 0, measure
        // stores it as startHeight and returns without setting the other heights.
        g.post(this::measure);
    }
    /**
     * Builds a focusable row with a centred 36 by 4 dp bar and a content description, ready to
     * pass as the grip to attach.
     */
    static View handle(MainActivity a, int color) {
        FrameLayout row = new FrameLayout(a); row.setContentDescription(L10n.t(a, "Drag drawer")); row.setFocusable(true);
        View bar = new View(a); bar.setBackground(a.shape(color, 4));
        row.addView(bar, new FrameLayout.LayoutParams(a.dp(36), a.dp(4), Gravity.CENTER)); return row;
    }
    static DrawerDrag attach(MainActivity a, Dialog d, View g) { return new DrawerDrag(a, d, g); }
    void measure() {
        if (!dialog.isShowing()) return; int h = dialog.getWindow().getDecorView().getHeight(); startHeight = h;
        if (h <= 0) return; if (defaultHeight == 0) defaultHeight = h; Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        // Falls back to the display height when the visible frame is empty. The 16 dp margin is
        // scaled by density: 2000 visible px at density 2.5 gives 2000 - 40 = 1960. The max keeps
        // maxHeight from ever being below the current height.
        int visibleHeight = visible.height() <= 0 ? activity.getResources().getDisplayMetrics().heightPixels : visible.height();
        maxHeight = Math.max(h, visibleHeight - (int) (16 * activity.getResources().getDisplayMetrics().density));
    }
    void place(float down, int height) {
        if (!dialog.isShowing()) return; Window w = dialog.getWindow(); WindowManager.LayoutParams p = w.getAttributes();
        // Window attributes are set only when the geometry differs, so a plain downward drag
        // changes just the translation, which is clamped at 0.
        boolean geometry = p.height != height || p.y != 0 || p.gravity != Gravity.BOTTOM;
        p.gravity = Gravity.BOTTOM; p.height = height; p.y = 0; body.setTranslationY(Math.max(0, down));
        if (geometry) w.setAttributes(p);
    }
    /**
     * Interpolates from the current translation and window height to the targets over 180 ms.
     * Starting a new animation cancels the old one.
     */
    void animate(float down, int height, boolean close) {
        if (!dialog.isShowing()) return; if (settling != null) settling.cancel(); Window w = dialog.getWindow();
        float fromDown = Math.max(0, body.getTranslationY()); int fromHeight = w.getDecorView().getHeight();
        ValueAnimator a = ValueAnimator.ofFloat(0, 1); settling = a; a.setDuration(180); a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(value -> {
            float progress = (float) value.getAnimatedValue(); place(fromDown + (down - fromDown) * progress,
                    Math.round(fromHeight + (height - fromHeight) * progress));
        });
        a.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;
            public void onAnimationCancel(Animator animation) { cancelled = true; }
            // onAnimationEnd also runs after a cancel, so the flag keeps a cancelled close from
            // dismissing. settling is cleared only if no newer animation has replaced it.
            public void onAnimationEnd(Animator animation) { if (settling == a) settling = null;
                if (!cancelled && close && dialog.isShowing()) dialog.dismiss(); }
        }); a.start();
    }
    @Override public boolean onTouch(View view, MotionEvent event) {
        if (!dialog.isShowing()) return false; int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touch down stops any settling and re-measures. Returning true makes the grip receive
            // the rest of the gesture.
            if (settling != null) settling.cancel(); measure(); pointer = event.getPointerId(0);
            downY = event.getRawY(); offset = Math.max(0, body.getTranslationY()); moved = false; return true;
        }
        // Events without a tracked touch down are left unhandled, and extra fingers are ignored.
        if (pointer < 0) return false;
        if (action == MotionEvent.ACTION_POINTER_DOWN) return true;
        // Lifting the tracked finger while others stay down ends the drag and returns the drawer
        // to its start height.
        if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer) {
            pointer = -1; animate(0, startHeight, false); return true;
        } float delta = offset + event.getRawY() - downY;
        // delta is positive downward and includes the starting translation. Past slop, a downward
        // drag translates at startHeight, and an upward drag grows the window by -delta up to
        // maxHeight: startHeight 800 and delta -150 give 950.
        if (action == MotionEvent.ACTION_MOVE) { moved = moved || Math.abs(delta) > slop; if (moved) {
            if (delta >= 0) place(delta, startHeight); else place(0, Math.min(maxHeight, Math.round(startHeight - delta)));
        } return true; }
        if (action == MotionEvent.ACTION_CANCEL) { pointer = -1; animate(0, startHeight, false); return true; }
        if (action != MotionEvent.ACTION_UP) return true; pointer = -1;
        // A gesture that never passed slop counts as a click when it moved under 1 px; otherwise
        // the drawer settles back.
        if (!moved) { if (Math.abs(delta) < 1) view.performClick(); else animate(0, startHeight, false); return true; }
        // Dragging down more than half the start height closes: at startHeight 800, a delta of 450
        // is over 400, so it slides down 800 and dismisses. An upward drag past slop expands
        // fully; anything else settles back.
        if (delta > startHeight * .5f) animate(startHeight, startHeight, true);
        else animate(0, delta < -slop ? maxHeight : startHeight, false); return true;
    }
}
