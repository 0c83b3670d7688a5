/*
 * Small helpers that build update-screen views with shared colors, converting dp sizes to pixels
 * from the display density.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

final class UpdateUi {
    static final int PRIMARY = 0xfff5f7fa; static final int SURFACE = 0xff181e1a;
    static final int GREEN = 0xff168942;

    /**
     * Adding .5 rounds to the nearest pixel; for example, 3 dp at density 1.5 gives 4.5 + .5,
     * which becomes 5.
     */
    static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + .5f);
    }

    static GradientDrawable rounded(int color, int radius, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    static TextView text(Context c, String value, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(value);
        // The single-argument setTextSize takes sp units.
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * A heading is PRIMARY-colored text with a bold face.
     */
    static TextView heading(Context c, String value, int sp) {
        TextView t = text(c, value, sp, PRIMARY);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }
}
