/*
 * A screen for importing playlists, either from a chosen export file or from a connected account,
 * drawn entirely from snapshots of a shared SpotifyAccount object. While the screen is resumed, a
 * ticking task polls the snapshot every 500 ms and rebuilds the whole view whenever the snapshot's
 * revision differs from the last one drawn. The current page and the selected playlist ids belong
 * to the activity and survive recreation through saved state. Refresh, cancel, file loading,
 * login, disconnect and import are all handed to the account object, and file picking goes through
 * the system document picker.
 */
package com.garrator.craveplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpotifyImportActivity extends Activity {
    /**
     * Playlists shown per page: with 120 playlists, pages 0, 1 and 2 show 1–50, 51–100 and
     * 101–120.
     */
    static final int PAGE_SIZE = 50;
    SpotifyAccount account;
    LinearLayout body;
    /**
     * Zero-based page index; render clamps it to the current list length, so a restored value past
     * the end is safe to keep.
     */
    int page;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Selected playlist ids in insertion order; kept across page changes and re-renders, because
     * each checkbox takes its checked state from this set.
     */
    final Set<String> selected = new LinkedHashSet<>();
    Button importButton;
    /**
     * Revision of the last drawn snapshot; setting it to -1 asks the next tick to redraw.
     */
    long rendered = -1;
    /**
     * Reschedules itself after every run, so it keeps polling until onPause removes it.
     */
    final Runnable tick = new Runnable() { @Override public void run() {
        JSONObject s = account.snapshot();
        if (rendered != s.optLong("revision")) render(s);
        handler.postDelayed(this, 500);
    } };

    @Override public void onCreate(Bundle state) { super.onCreate(state);
        getWindow().setStatusBarColor(0xff121212); getWindow().setNavigationBarColor(0xff121212);
        account = SpotifyAccount.get(this);
        // Restores the page and the selection written by onSaveInstanceState, using the same keys.
        if (state != null) {
            page = state.getInt("page");
            ArrayList<String> ids = state.getStringArrayList("selected");
            if (ids != null) selected.addAll(ids);
        }
        // Fetch only when connected, idle and no playlists exist yet.
        JSONObject current = account.snapshot();
        if (current.optBoolean("connected") && current.optJSONArray("playlists").length() == 0 &&
            !current.optBoolean("busy"))
            account.refresh();
        render(account.snapshot()); }
    /**
     * Clearing the recorded revision makes the next tick redraw even when the account's revision
     * has not changed.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); rendered = -1; }
    void chooseFile() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "application/zip", "application/x-zip-compressed", "text/csv", "text/plain", "application/octet-stream"});
        // With no app able to handle ACTION_OPEN_DOCUMENT, a dialog is shown instead of letting
        // the exception crash the screen.
        try { startActivityForResult(i, 431); } catch (ActivityNotFoundException noPicker) {
            new AlertDialog.Builder(this).setMessage("Install a file manager to choose a playlist export.").setPositiveButton("OK", null).show(); } }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Handles only a successful result of this screen's own picker request that carries a URI.
        if (request == 431 && result == RESULT_OK && data != null && data.getData() != null) {
            Uri file = data.getData();
            String name = "Imported playlist";
            // Looks up the file's display name; a failed query, an empty cursor or a null name all
            // leave the "Imported playlist" fallback.
            try (Cursor c = getContentResolver().query(file, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null))
                { if (c != null && c.moveToFirst()) name = c.getString(0); } catch (Exception ignored) {}
            // A new file brings a new list, so ids selected from the previous list and the old
            // page are dropped.
            selected.clear(); page = 0;
            account.openFile(file, name != null ? name : "Imported playlist"); } }
    /**
     * Posting at once, rather than after a delay, shows fresh state as soon as the screen returns.
     */
    @Override protected void onResume() { super.onResume(); handler.post(tick); }
    @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }
    @Override protected void onDestroy() {
        // The file preview is released only when the activity is really finishing, so recreation
        // after a rotation keeps the loaded file.
        if (isFinishing()) account.releaseFilePreview();
        super.onDestroy(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putInt("page", page); state.putStringArrayList("selected", new ArrayList<>(selected)); super.onSaveInstanceState(state); }

    /**
     * Converts dp to pixels, for example dp(24) at density 2.75 gives 66.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView label(String value, int size, int color) { TextView t = new TextView(this);
        t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setPadding(0, dp(8), 0, dp(8)); return t; }
    /**
     * Primary buttons are filled with the accent colour and secondary ones are outlined; -1 and -2
     * are MATCH_PARENT and WRAP_CONTENT, so each button spans the full width.
     */
    Button button(String text, boolean primary, Runnable action) { Button b = new Button(this);
        b.setText(text); b.setAllCaps(false); b.setTextColor(primary ? 0xff000000 : 0xffffffff);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(primary ? 0xff1ed760 : 0xff282828);
        shape.setCornerRadius(dp(28)); if (!primary) shape.setStroke(dp(1), 0xff777777); b.setBackground(shape);
        b.setPadding(dp(20), dp(8), dp(20), dp(8));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.topMargin = dp(12); b.setLayoutParams(buttonParams);
        b.setOnClickListener(view -> action.run()); return b; }
    /**
     * CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the back stack instead of
     * stacking a new one, and this screen then finishes.
     */
    void openLibrary() {
        startActivity(new Intent(this, MainActivity.class).putExtra("downloads", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish(); }

    /**
     * Records the revision first so the tick does not redraw the same snapshot, then replaces the
     * whole content view; nothing from the previous view hierarchy is kept.
     */
    void render(JSONObject s) { rendered = s.optLong("revision");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff121212);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xff121212);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(18), dp(24), dp(40)); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        TextView back = label("‹  My Library", 16, 0xffffffff); back.setPadding(0, dp(8), 0, dp(18));
        back.setOnClickListener(view -> openLibrary()); back.setContentDescription("Back to My Library");
        body.addView(back);
        TextView title = label("Import your playlists", 30, 0xffffffff); title.setTypeface(null, android.graphics.Typeface.BOLD); body.addView(title);
        body.addView(label(s.optBoolean("fileMode") ? "Choose what belongs in your library." :
            "Your playlists. All your songs. Together in My Library.", 16, 0xffbbbbbb));
        String message = s.optString("message"); String error = s.optString("error");
        if (!message.isEmpty()) body.addView(label(message, 15, 0xffbbbbbb));
        if (!error.isEmpty()) body.addView(label(error, 15, 0xffffaaa5));
        // While busy, only a spinner and a Cancel button are shown, and the method returns early.
        if (s.optBoolean("busy")) { ProgressBar spinner = new ProgressBar(this); body.addView(spinner); body.addView(button("Cancel", false, account::cancel)); return; }
        boolean fileMode = s.optBoolean("fileMode");
        // After a finished import, only the two follow-up buttons are offered.
        if ("done".equals(s.optString("phase"))) { body.addView(button("Open My Library", true, this::openLibrary)); body.addView(button("Choose another file", false, this::chooseFile)); return; }
        // Choosing a file is the primary action only while no account is connected.
        if (!fileMode) body.addView(button("Choose playlist file", !s.optBoolean("connected"), this::chooseFile));
        // This branch is the landing state, neither connected nor showing a file: instructions, a
        // link to the data export page and, only when configured, a login button that opens
        // beginLogin's URI; if that fails, the login is cancelled and the error message is shown.
        if (!s.optBoolean("connected") && !fileMode) {
            body.addView(label("Import Spotify's Playlist JSON or account-data ZIP, or a CSV with Spotify track links, song names and artists. No password or API key needed. Files are read only on this device.", 16, 0xffbbbbbb));
            body.addView(button("Get my Spotify data ↗", false, () -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.spotify.com/account/privacy/")))));
            if (s.optBoolean("configured")) body.addView(button("Connect Spotify", true, () -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, account.beginLogin())); } catch (Exception e) {
                    account.cancel(); new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("OK", null).show(); } })); } else {
            // Reached when connected or when a file is loaded, so the playlist list is drawn.
            JSONArray lists = s.optJSONArray("playlists");
            if (lists == null || lists.length() == 0) body.addView(label("No playlists found yet. Refresh to check your Spotify account.", 15, 0xffbbbbbb));
            else {
                body.addView(label(fileMode ? "Select playlists to copy into My Library. All valid songs are included, in their original order. Local files and podcast episodes are skipped." : "Select the playlists to copy. Spotify allows imports of playlists you own or collaborate on. Local files and podcast episodes are skipped.", 14, 0xffbbbbbb));
                // The toggle compares counts: with everything selected it clears the set,
                // otherwise it adds every id, and duplicates are ignored because the set holds
                // each id once.
                body.addView(button(selected.size() == lists.length() ? "Clear selection" : "Select all playlists", false, () -> {
                    if (selected.size() == lists.length()) selected.clear();
                    else for (int i = 0; i < lists.length(); i++) selected.add(lists.optJSONObject(i).optString("id"));
                    rendered = -1; render(account.snapshot()); }));
                // Clamps the page to the last one: with 120 playlists the last page is (120-1)/50
                // = 2, so a restored page 5 becomes 2.
                page = Math.max(0, Math.min(page, (lists.length() - 1) / PAGE_SIZE));
                // For page 2 of 120, first is 100 and last is 120, giving the label "101–120 of
                // 120 playlists".
                int first = page * PAGE_SIZE, last = Math.min(first + PAGE_SIZE, lists.length());
                body.addView(label((first + 1) + "–" + last + " of " + lists.length() + " playlists", 13, 0xffbbbbbb));
                for (int i = first; i < last; i++) { JSONObject item = lists.optJSONObject(i); String id = item.optString("id");
                    CheckBox box = new CheckBox(this);
                    box.setText(item.optString("title") + "\n" + item.optInt("total") + " songs"); box.setTextColor(0xffffffff);
                    box.setTextSize(16); box.setPadding(dp(6), dp(12), dp(6), dp(12));
                    box.setButtonTintList(ColorStateList.valueOf(0xff1ed760));
                    box.setChecked(selected.contains(id));
                    // A checkbox change updates the set and the button count directly, without a
                    // full re-render.
                    box.setOnCheckedChangeListener((button, checked) -> {
                        if (checked) selected.add(id); else selected.remove(id); updateImportButton(); });
                    body.addView(box, new LinearLayout.LayoutParams(-1, -2)); }
                if (page > 0) body.addView(button("Previous page", false, () -> { page--; render(account.snapshot()); }));
                if (last < lists.length()) body.addView(button("Next page", false, () -> { page++; render(account.snapshot()); }));
                // The import receives a copy, so later checkbox changes do not alter the set
                // already handed over.
                importButton = button("Import selected", true, () -> account.importSelected(new LinkedHashSet<>(selected)));
                // The import button sits below the scroll view, so it stays visible while the list scrolls.
                LinearLayout bottomBar = new LinearLayout(this); bottomBar.setOrientation(LinearLayout.VERTICAL);
                bottomBar.setPadding(dp(24), dp(8), dp(24), dp(20)); bottomBar.addView(importButton);
                // Added to root after the weighted scroll view, so the bar takes its natural
                // height and the list gets the remaining space.
                root.addView(bottomBar); updateImportButton();
            }
            if (fileMode) body.addView(button("Choose another file", false, this::chooseFile));
            // Refresh and disconnect apply to the account only, so they appear only while
            // connected.
            if (s.optBoolean("connected")) body.addView(button("Refresh Spotify playlists", false, account::refresh));
            if (s.optBoolean("connected")) body.addView(button("Disconnect Spotify", false, () -> new AlertDialog.Builder(this)
                .setMessage("Disconnect Spotify? Imported playlists and downloads will stay in My Library.").setNegativeButton("Cancel", null)
                .setPositiveButton("Disconnect", (dialog, which) -> { selected.clear(); account.disconnect(); }).show())); } }
    /**
     * importButton is null until a list has been drawn; the button is disabled while the selection
     * is empty.
     */
    void updateImportButton() { if (importButton != null) { importButton.setText("Import selected (" + selected.size() + ")");
        importButton.setEnabled(!selected.isEmpty()); } }
}
