/*
 * Builds the offline downloads interface in code: a library dialog that lists queued and saved
 * items, a prompt for pasting a link, and the queueing path that checks links and hands them to
 * OfflineStore. show() builds the library and starts a self-rescheduling refresh that calls
 * render() every 1.5 seconds while the dialog is showing. prompt() feeds queue(), which either
 * fetches a playlist through activity.request and asks for confirmation, or enqueues one video;
 * both paths then reopen the library. The fields library, scroll, rows, refresh and lastRendered
 * carry state between show(), render() and destroy().
 */
package com.garrator.craveplay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** Offline downloads dialog: queueing links, the notification permission prompt and the library list. */
final class OfflineUi {
    final MainActivity activity;
    /**
     * Non-null only while the library dialog exists; its dismiss listener sets it back to null.
     */
    AlertDialog library;
    ScrollView scroll;
    LinearLayout rows;
    /**
     * Self-rescheduling render loop created by show() and cancelled on dismiss or in destroy().
     */
    Runnable refresh;
    /**
     * Signature of the last drawn state; the empty string forces the next render() to rebuild.
     */
    String lastRendered = "";
    OfflineUi(MainActivity activity) { this.activity = activity; }

/**
 * On API 33 and later, asks for notification permission only once. The asked flag is saved before
 * the request, so a user who declines is not prompted again on later downloads.
 */
void permission() { if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { var preferences = activity.getPreferences(Context.MODE_PRIVATE); if (!preferences.getBoolean("downloadNotificationAsked", false)) { preferences.edit().putBoolean("downloadNotificationAsked", true).apply(); activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 44); } } }
/**
 * Diagonal gradient from the top colour at top-left to the bottom colour at bottom-right, with a
 * dp corner radius and a 1 dp border.
 */
GradientDrawable surface(int top, int bottom, int radius) { var drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom}); drawable.setCornerRadius(activity.dp(radius)); drawable.setStroke(activity.dp(1), 0xff38344d); return drawable; }
TextView label(String value, int size, int color, boolean strong) { var view = activity.text(value, size, color); if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view; }
/**
 * The minimum height is set through both the TextView and View setters so the 44 dp floor holds.
 * The primary flag chooses the purple gradient over the dark one.
 */
Button action(String value, boolean primary, Runnable run) { var button = activity.button(value, run); button.setTextSize(14); button.setMinHeight(activity.dp(44)); button.setMinimumHeight(activity.dp(44)); button.setPadding(activity.dp(16), 0, activity.dp(16), 0); button.setBackground(surface(primary ? 0xff6945df : 0xff232536, primary ? 0xff9d39c9 : 0xff1b1e2d, 14)); return button; }
LinearLayout column() { var layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
/**
 * Adds an empty view 1 px wide and the given dp high, used as a vertical gap.
 */
void space(LinearLayout layout, int height) { layout.addView(new View(activity), new LinearLayout.LayoutParams(1, activity.dp(height))); }
/**
 * Logo is fixed at 48 dp and the close button at 44 dp, while the title takes the remaining width
 * through weight 1.
 */
LinearLayout heading(String title, Runnable close) { var row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); var logo = new ImageView(activity); logo.setImageResource(R.drawable.spot_icon); logo.setContentDescription(L10n.t(activity, "Downloads logo")); row.addView(logo, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48))); var text = label(title, 24, 0xfff5f7fa, true); text.setPadding(activity.dp(10), 0, 0, 0); row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); var exit = activity.button("×", close); exit.setTextSize(26); exit.setContentDescription(L10n.f(activity, "Close {title}", "title", title)); exit.setBackgroundColor(Color.TRANSPARENT); row.addView(exit, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44))); return row; }
// Transparent dialog window with a capped size, so long content scrolls inside a centered panel.
void styleWindow(AlertDialog dialog, boolean scrolls) {
    var window = dialog.getWindow();
    // Without a window there is nothing to style, so the dialog keeps its default look.
    if (window == null) return;
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    var screen = activity.getResources().getDisplayMetrics();
    // Width is the smaller of 520 dp and the screen width minus 28 dp; a 360 dp wide screen gives
    // 332 dp. Height, when scrolling, is the smaller of 740 dp and 84% of the screen height.
    window.setLayout(Math.min(activity.dp(520), screen.widthPixels - activity.dp(28)),
            scrolls ? Math.min(activity.dp(740), (int) (screen.heightPixels * 0.84f)) : WindowManager.LayoutParams.WRAP_CONTENT);
    window.setDimAmount(0.72f);
}

/**
 * Returns early while the library is already showing, so repeated calls do not stack dialogs. The
 * scroll area gets height 0 and weight 1 so it fills the capped window below the heading. The
 * dismiss listener cancels the pending refresh, clears library and redraws the offline home when
 * it is visible. The refresh.run() call renders at once, then reposts itself every 1500 ms only
 * while the dialog is showing.
 */
void show() { if (library != null && library.isShowing()) return; lastRendered = ""; var content = column(); content.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20)); content.setBackground(surface(0xff191b30, 0xff10121d, 28)); content.addView(heading(L10n.t(activity, "Downloads"), () -> { if (library != null) library.dismiss(); })); space(content, 8); content.addView(label(L10n.t(activity, "Your favorites. Anywhere."), 14, 0xffa7a7a7, false)); space(content, 20); scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false); var body = column(); scroll.addView(body); content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); space(body, 18); body.addView(action(L10n.t(activity, "+  New download"), true, this::prompt), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(50))); space(body, 8); var eyebrow = label(L10n.t(activity, "AUDIO  ·  YOUTUBE PLAYLISTS"), 11, 0xffa7a7a7, true); eyebrow.setGravity(Gravity.CENTER); eyebrow.setLetterSpacing(.1f); body.addView(eyebrow); space(body, 24); body.addView(label(L10n.t(activity, "Your library"), 18, 0xfff5f7fa, true)); space(body, 4); rows = column(); body.addView(rows); library = new AlertDialog.Builder(activity).setView(content).create(); library.setOnDismissListener(dialog -> { if (refresh != null) activity.main.removeCallbacks(refresh); library = null; if (activity.offlineHomeVisible) activity.offlineHome.render(); }); library.show(); styleWindow(library, true); refresh = new Runnable() { @Override public void run() { if (library != null && library.isShowing()) { render(); activity.main.postDelayed(this, 1500); } } }; refresh.run(); }

void render() {
    var queue = OfflineStore.read(activity);
    // The signature combines the queue JSON, the active offline key and the play state. When none
    // of these changed, the rebuild is skipped, which avoids flicker on each 1.5 second tick.
    var signature = queue.toString() + "|" + PlaybackService.activeOfflineKey + "|" + (activity.player != null && activity.player.getPlayWhenReady());
    if (signature.equals(lastRendered)) return;
    lastRendered = signature;
    // Saves the scroll offset before the rows are cleared; it is restored once the new rows are in
    // place.
    var yOffset = scroll.getScrollY(); rows.removeAllViews();
    // Sorts newest first by the created timestamp; an item with no created value counts as 0 and
    // sinks to the end.
    var keys = new ArrayList<String>(); queue.keys().forEachRemaining(keys::add); keys.sort((first, second) -> Long.compare(queue.optJSONObject(second).optLong("created"), queue.optJSONObject(first).optLong("created")));
    // An empty queue shows a placeholder instead of cards; the loop below then adds nothing.
    if (keys.isEmpty()) {
        var empty = column(); empty.setGravity(Gravity.CENTER); empty.setPadding(activity.dp(20), activity.dp(28), activity.dp(20), activity.dp(24));
        var logo = new ImageView(activity); logo.setImageResource(R.drawable.ic_download);
        logo.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
        logo.setBackground(surface(0xff37305c, 0xff222842, 20)); empty.addView(logo, new LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)));
        space(empty, 16); empty.addView(label(L10n.t(activity, "Ready for your next trip"), 18, 0xfff5f7fa, true));
        space(empty, 8); var hint = label(L10n.t(activity, "Save a song or playlist.\nIt'll be here when you're offline."), 14, 0xffa7a7a7, false);
        hint.setGravity(Gravity.CENTER); empty.addView(hint); rows.addView(empty, new LinearLayout.LayoutParams(-1, -2));
    }
    for (String key : keys) {
        var item = queue.optJSONObject(key); var card = column(); card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(14)); card.setBackground(surface(0xff24273a, 0xff1a1d2c, 18)); var margin = new LinearLayout.LayoutParams(-1, -2); margin.topMargin = activity.dp(12); rows.addView(card, margin);
        // A missing status counts as queued, and both failed and cancelled are treated as failed.
        var status = item.optString("status", "queued"); var complete = "complete".equals(status); var failed = "failed".equals(status) || "cancelled".equals(status);
        var kind = label(L10n.t(activity, item.optBoolean("audio") ? "AUDIO" : "VIDEO"), 11, 0xffc7afff, true); kind.setLetterSpacing(.12f); card.addView(kind); space(card, 7);
        // Prefers spotify_title and falls back to title, cut to two lines with an ellipsis.
        var name = label(item.optString("spotify_title", item.optString("title")), 17, 0xfff5f7fa, true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name); space(card, 6);
        // Size is bytes divided by 1048576, so 5242880 bytes shows as 5.0 MB. Any status other
        // than the four named ones reads Preparing download.
        var caption = L10n.t(activity, complete ? "Ready offline" : "downloading".equals(status) ? "Downloading…" : "queued".equals(status) ? "Waiting to download" : failed ? "Needs attention" : "Preparing download") + "  ·  " + String.format(L10n.locale(activity), "%.1f MB", item.optLong("bytes") / 1048576.0); card.addView(label(caption, 12, complete ? 0xffa6dbc9 : 0xffa7a7a7, false));
        if (!item.optString("group").isEmpty()) { space(card, 4); card.addView(label(item.optString("group"), 12, 0xffa7a7a7, false)); }
        if (failed) { space(card, 8); card.addView(label(item.optString("error"), 12, 0xffffb4ab, false)); }
        // The bar is indeterminate because no progress fraction is read from the item.
        if ("downloading".equals(status)) { space(card, 10); var progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xffb288ff)); card.addView(progress, new LinearLayout.LayoutParams(-1, activity.dp(3))); }
        space(card, 14); var actions = new LinearLayout(activity); card.addView(actions);
        // For the active offline item, the button toggles playWhenReady; otherwise it starts
        // offline playback. Play state is part of the render signature, so the following render()
        // updates the label.
        if (complete) actions.addView(action(L10n.t(activity, key.equals(PlaybackService.activeOfflineKey) && activity.player != null && activity.player.getPlayWhenReady() ? "Pause" : "▶  Play"), true, () -> { if (key.equals(PlaybackService.activeOfflineKey) && activity.player != null) activity.player.setPlayWhenReady(!activity.player.getPlayWhenReady()); else activity.playOffline(item); render(); }), new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        else if (failed) actions.addView(action(L10n.t(activity, "Retry"), true, () -> { try { permission(); OfflineStore.enqueue(activity, item.optString("id"), item.optString("title"), item.optBoolean("audio"), item.optBoolean("smart"), item.optString("group")); render(); } catch (Exception e) { message(e.getMessage()); } }), new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        // Adds a 10 dp spacer only when a Play or Retry button sits to the left of the remove
        // button.
        if (complete || failed) actions.addView(new View(activity), new LinearLayout.LayoutParams(activity.dp(10), 1));
        // When the item is the active offline key, the player is closed before the entry is
        // deleted.
        actions.addView(action(L10n.t(activity, complete ? "Delete" : "Remove"), false, () -> { if (key.equals(PlaybackService.activeOfflineKey)) activity.closePlayer(); OfflineStore.delete(activity, key); render(); }), new LinearLayout.LayoutParams(0, activity.dp(44), 1));
    }
    // Posted so the scroll restore runs after the rebuilt rows are laid out, instead of clamping
    // against an empty list.
    scroll.post(() -> scroll.scrollTo(0, yOffset));
}
/**
 * Shows text through L10n.error as a long toast; used for status and failure messages.
 */
void message(String value) { Toast.makeText(activity, L10n.error(activity, value), Toast.LENGTH_LONG).show(); }

void prompt() {
    // The dialog is held in a one-element array so the close and save lambdas, created before the
    // dialog exists, can reach it later.
    var dialog = new AlertDialog[]{null}; var content = column(); content.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20)); content.setBackground(surface(0xff191b30, 0xff10121d, 28));
    content.addView(heading(L10n.t(activity, "Save offline"), () -> dialog[0].dismiss())); space(content, 18);
    var body = new ScrollView(activity); var inner = column(); body.addView(inner); content.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    inner.addView(label(L10n.t(activity, "Take something good with you."), 16, 0xfff5f7fa, true)); space(inner, 10);
    inner.addView(label(L10n.t(activity, "Paste a YouTube video, song or playlist link."), 14, 0xffa7a7a7, false)); space(inner, 14);
    var input = new EditText(activity); input.setSingleLine(true); input.setTextSize(14); input.setTextColor(0xfff5f7fa); input.setHintTextColor(0xffa7a7a7); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI); input.setHint(L10n.t(activity, "Paste a link")); input.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12)); input.setBackground(surface(0xff24263a, 0xff1c2030, 14)); inner.addView(input, new LinearLayout.LayoutParams(-1, activity.dp(50)));
    // Reads the browser's current URL to pre-fill the link field.
    var current = activity.browser.getUrl();
    // Pre-fill from the open YouTube video or playlist page, otherwise from the active video.
    if (current != null && MainActivity.youtubeHost(Uri.parse(current).getHost()) && (MainActivity.videoId(current) != null || Uri.parse(current).getQueryParameter("list") != null)) input.setText(current);
    else if (!activity.activeVideo.isEmpty()) { current = "https://www.youtube.com/watch?v=" + activity.activeVideo; input.setText(current); }
    // When neither source applies, the field stays empty and shows its hint.
    space(inner, 18);
    // Audio-only is the one save action here. The dialog is dismissed first, then the trimmed text
    // goes to queue().
    inner.addView(action(L10n.t(activity, "Save audio only"), false, () -> { dialog[0].dismiss(); queue(input.getText().toString().trim(), true); }), new LinearLayout.LayoutParams(-1, activity.dp(48)));
    space(inner, 14); inner.addView(label(L10n.t(activity, "Uses your current connection. Up to 500 MB per item; first 50 items of public playlists."), 12, 0xffa7a7a7, false));
    // Overrides the height from styleWindow with a tighter cap: the smaller of 460 dp and 82% of
    // the screen height. The keyboard starts hidden, and the window resizes when it opens.
    dialog[0] = new AlertDialog.Builder(activity).setView(content).create(); dialog[0].show(); styleWindow(dialog[0], true); dialog[0].getWindow().setLayout(Math.min(activity.dp(520), activity.getResources().getDisplayMetrics().widthPixels - activity.dp(28)), Math.min(activity.dp(460), (int) (activity.getResources().getDisplayMetrics().heightPixels * .82f))); dialog[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
}

void queue(String input, boolean audioOnly) {
    // The list parameter is read only for YouTube hosts, while the video id is parsed from the
    // whole input.
    var uri = Uri.parse(input); var playlist = MainActivity.youtubeHost(uri.getHost()) ? uri.getQueryParameter("list") : null; var id = MainActivity.videoId(input);
    // A playlist id of 10 to 120 characters from letters, digits, underscore and hyphen takes
    // priority, so a watch link that carries both v and list is saved as a playlist. Each entry is
    // enqueued separately with the playlist title as its group. Entries that fail are skipped, and
    // the count shows only the ones added.
    if (playlist != null && playlist.matches("[A-Za-z0-9_-]{10,120}")) { permission(); message(L10n.t(activity, "Reading playlist…")); activity.request("playlist", playlist, (json, error) -> { if (error != null) { message(error); return; } var items = json.optJSONArray("items"); if (items == null || items.length() == 0) { message(L10n.t(activity, "No available videos in this playlist")); return; } new AlertDialog.Builder(activity).setTitle(L10n.f(activity, "Save {count} items?", "count", items.length())).setMessage(json.optString("title", L10n.t(activity, "Playlist")) + "\n" + L10n.t(activity, audioOnly ? "Audio only" : "Video up to 720p") + " • " + L10n.t(activity, "Uses your current connection.")).setPositiveButton(L10n.t(activity, "Download"), (dialog, which) -> { int added = 0; for (int i = 0; i < items.length(); i++) try { var entry = items.getJSONObject(i); OfflineStore.enqueue(activity, entry.getString("id"), entry.optString("title"), audioOnly, false, json.optString("title", L10n.t(activity, "Playlist"))); added++; } catch (Exception ignored) {} message(L10n.f(activity, "{count} items queued", "count", added)); show(); }).setNegativeButton(L10n.t(activity, "Cancel"), null).show(); }); return; }
    // Reached when there is no valid playlist and no parsable video id.
    if (id == null) { message(L10n.t(activity, "Paste a valid YouTube video or playlist link")); return; }
    // Uses the player's title only when the id matches the active video; otherwise a generic label
    // is stored.
    try { permission(); OfflineStore.enqueue(activity, id, id.equals(activity.activeVideo) ? activity.playerTitle.getText().toString() : L10n.t(activity, "YouTube video"), audioOnly, false, ""); message(L10n.t(activity, "Download queued")); show(); } catch (Exception error) { message(error.getMessage()); }
}
    /**
     * Cancels the refresh loop and closes the library; the dismiss then also runs the library's
     * dismiss listener.
     */
    void destroy() { if (refresh != null) activity.main.removeCallbacks(refresh); if (library != null) library.dismiss(); }
}
