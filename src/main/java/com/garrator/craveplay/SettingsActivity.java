/*
 * Builds a three-page settings screen in code: page 0 holds two navigation rows, page 1 sets
 * gapless playback and crossfade, and page 2 picks an audio quality for Wi-Fi, cellular and
 * downloads. showPage rebuilds the whole view tree on each navigation and sets the root and body
 * fields. row, section and the page builders append to body, so they must run after showPage has
 * created it. The page index drives the title, the back button and saved state. Controls write to
 * MediaPreferences as soon as they change, with no separate save step.
 */
package com.garrator.craveplay;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

public final class SettingsActivity extends Activity {

    private static final int GREEN = 0xFF1ED760;
    private static final int MUTED = 0xFFB3B3B3;
    private LinearLayout root, body;
    /**
     * Index of the visible page: 0 is the root list, 1 is Playback and 2 is Media Quality; it is
     * saved under "page" and read by onBackPressed.
     */
    private int page;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // On a fresh start state is null, so the root list opens; after recreation, such as a
        // rotation, the saved index reopens the same sub-page.
        showPage(state == null ? 0 : state.getInt("page"));
        // On older versions the system calls the onBackPressed override directly, so both paths
        // share one navigation rule.
        if (Build.VERSION.SDK_INT >= 33) {
            // Route the system back gesture through the same page navigation
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("page", page);
    }

    /**
     * From a sub-page, back returns to the root list and keeps the activity open; only page 0
     * finishes it.
     */
    @Override public void onBackPressed() { if (page != 0) showPage(0); else finish(); }

    /**
     * Converts density-independent units to pixels, rounded to the nearest pixel; for example, 56
     * at density 2.75 gives 154 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String tr(String value) { return L10n.t(this, value); }

    /**
     * The value is passed through tr before display, so callers pass untranslated source strings,
     * and the int size is taken in sp.
     */
    private TextView text(String value, int size, int color) {
        TextView out = new TextView(this);
        out.setText(tr(value)); out.setTextSize(size); out.setTextColor(color);
        out.setFontFeatureSettings("kern");
        return out;
    }

    private ImageView icon(int resource) {
        ImageView out = new ImageView(this);
        out.setImageResource(resource);
        // The white tint keeps every drawable visible on the 0xFF121212 background that showPage
        // sets.
        out.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        out.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return out;
    }

    /**
     * Each call replaces the content view, discarding the previous widgets and their listeners;
     * body is reassigned so later row and section calls target the new page.
     */
    private void showPage(int next) {
        page = next;
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF121212);
        setContentView(root);
        // Padding the root by the system window insets keeps the header and list clear of the
        // status and navigation bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> { root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(64)));
        ImageView back = icon(R.drawable.sp_arrow_left); back.setPadding(dp(14), dp(14), dp(14), dp(14)); back.setContentDescription(tr("Back"));
        header.addView(back, new LinearLayout.LayoutParams(dp(56), dp(56)));
        back.setOnClickListener(view -> onBackPressed());
        TextView title = text(page == 1 ? "Playback" : page == 2 ? "Media Quality" : "Settings", 23, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        // A zero height with weight 1 lets the scroll view fill whatever height remains below the
        // 64 dp header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(12), dp(20), dp(24));
        scroll.addView(body);

        if (page == 0) {
            // The last argument is the page index that showPage receives when the row is tapped.
            navigationRow("Playback", "Gapless playback - Autonomy", R.drawable.sp_volume, 1);
            navigationRow("Media Quality", "Wi-Fi streaming quality, Audio download quality", R.drawable.sp_headphones, 2);
        } else if (page == 1) playbackPage();
        else qualityPage();
    }

    /**
     * The zero width with weight 1 makes the label column take the free space, which pushes a
     * trailing switch, value or chevron to the right edge.
     */
    private LinearLayout labels(LinearLayout group, String title, String detail) {
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
        group.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        TextView primary = text(title, 18, 0xFFFFFFFF); primary.setTypeface(null, Typeface.BOLD); labels.addView(primary);
        TextView secondary = text(detail, 14, MUTED); secondary.setPadding(0, dp(6), dp(12), 0);
        secondary.setLineSpacing(dp(2), 1); labels.addView(secondary);
        return labels;
    }
    /**
     * The row is added to body at once, so rows appear in the order they are created.
     */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(90)); row.setPadding(0, dp(14), 0, dp(14));
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }
    private void navigationRow(String title, String detail, int resource, int target) {
        LinearLayout row = row();
        ImageView glyph = icon(resource);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(28), dp(28)); gp.rightMargin = dp(18);
        row.addView(glyph, gp); labels(row, title, detail);
        row.addView(icon(R.drawable.sp_chevron_right), new LinearLayout.LayoutParams(dp(24), dp(24)));
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        // Tapping swaps the page inside this activity, and back then returns through onBackPressed
        // to page 0.
        row.setClickable(true); row.setFocusable(true); row.setOnClickListener(view -> showPage(target));
    }

    private void playbackPage() {
        LinearLayout row = row();
        labels(row, "Gapless Playback", "Removes any gaps or pauses that may occur in between tracks");
        Switch toggle = new Switch(this); toggle.setContentDescription(tr("Gapless Playback")); toggle.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{GREEN, 0xFFAAAAAA}));
        // The stored value is set before the listener is attached, so this initial setChecked does
        // not write a preference.
        toggle.setChecked(MediaPreferences.gapless(this));
        row.addView(toggle);
        toggle.setOnCheckedChangeListener((button, checked) -> MediaPreferences.prefs(this).edit().putBoolean("gapless", checked).apply());

        LinearLayout fadeRow = row();
        labels(fadeRow, "Crossfade", "Adjust the length of fading and overlap in between tracks.");
        TextView amount = text(MediaPreferences.crossfade(this) + " sec", 16, GREEN); fadeRow.addView(amount);
        // The range is 0 to 12 seconds, matching the bound labels below, and it starts at the
        // stored crossfade value.
        SeekBar seek = new SeekBar(this); seek.setMax(12); seek.setProgress(MediaPreferences.crossfade(this));
        seek.setProgressTintList(ColorStateList.valueOf(GREEN)); seek.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF)); seek.setContentDescription(tr("Crossfade duration in seconds"));
        body.addView(seek, new LinearLayout.LayoutParams(-1, dp(48)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label follows every change, but only changes made by the user are saved, so the
            // programmatic setProgress above writes nothing.
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) { amount.setText(progress + " " + tr("sec")); if (user) MediaPreferences.prefs(SettingsActivity.this).edit().putInt("crossfade", progress).apply(); }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        // The weighted left label pushes "12 sec" to the right edge, lining both bounds up under
        // the ends of the seek bar.
        LinearLayout bounds = new LinearLayout(this); TextView zero = text("0 sec", 12, MUTED), twelve = text("12 sec", 12, MUTED);
        bounds.addView(zero, new LinearLayout.LayoutParams(0, -2, 1)); bounds.addView(twelve); body.addView(bounds);
        TextView note = text("Crossfade overlaps tracks when the next song is ready. A value of 0 turns it off.", 14, MUTED);
        note.setPadding(0, dp(20), 0, 0); body.addView(note);
    }

    private void qualityPage() {
        TextView note = text("Choose audio quality for each connection. Higher quality uses more data and storage. Changes apply to new streams and downloads.", 14, MUTED);
        body.addView(note);
        section("Wi-Fi streaming quality", "wifi");
        section("Cellular streaming quality", "cellular");
        section("Audio download quality", "download");
    }

    /**
     * Adds one heading and one radio group per key; options 0 to 3 are tagged with the matching
     * MediaPreferences.QUALITIES entry and option 4 with "lossless".
     */
    private void section(String title, String key) {
        TextView heading = text(title, 18, 0xFFFFFFFF); heading.setTypeface(null, Typeface.BOLD); heading.setPadding(0, dp(28), 0, dp(12));
        body.addView(heading);
        RadioGroup group = new RadioGroup(this);
        String[] labels = {"Low", "Normal", "High", "Very high", "Lossless"};
        String[] details = {"Uses the least data", "Balanced data usage", "High-quality compressed audio", "Best available source quality", "Unavailable for the current audio source"};
        for (int index = 0; index < labels.length; index++) {
            // RadioGroup checks and reports options by view id, so each button needs a unique id
            // across the three groups on the page.
            RadioButton option = new RadioButton(this); option.setId(View.generateViewId());
            // The tag holds the stored quality value; it is used both to restore the checked
            // option and to save a new choice.
            option.setTag(index < 4 ? MediaPreferences.QUALITIES[index] : "lossless");
            String optionTitle = tr(labels[index]), description = tr(details[index]);
            SpannableString spanned = new SpannableString(optionTitle + "\n" + description);
            // The span starts after the title and its newline, so only the description is
            // recoloured and, in the next line, shrunk to 90%; for an untranslated "Low" it starts
            // at index 4.
            spanned.setSpan(new ForegroundColorSpan(index == 4 ? 0xFF777777 : MUTED), optionTitle.length() + 1, spanned.length(), 0);
            spanned.setSpan(new RelativeSizeSpan(.9f), optionTitle.length() + 1, spanned.length(), 0);
            option.setText(spanned); option.setTextSize(15); option.setTextColor(index == 4 ? 0xFF777777 : 0xFFFFFFFF);
            option.setPadding(dp(8), dp(10), 0, dp(10)); option.setMinHeight(dp(62));
            option.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{GREEN, MUTED}));
            // The lossless option is shown but cannot be selected
            option.setEnabled(index < 4);
            group.addView(option, new RadioGroup.LayoutParams(-1, -2));
            // If no tag equals the stored value, no option is checked; checking before the
            // listener is attached avoids saving during setup.
            if (option.getTag().equals(MediaPreferences.quality(this, key))) group.check(option.getId());
        }
        group.setOnCheckedChangeListener((view, checked) -> {
            // findViewById returns null when nothing is checked, for example when the id is -1
            // after the check is cleared, and the guard then skips saving.
            RadioButton option = view.findViewById(checked);
            if (option != null) MediaPreferences.quality(this, key, option.getTag().toString());
        });
        body.addView(group);
    }
}
