/*
 * Builds bottom-sheet dialogs for the music player: a playlist picker that adds a track to
 * playlists or removes it, a full-screen naming screen that creates a playlist, and an audio
 * output device chooser. Each sheet starts as a vertical box holding a drag grip and a title. A
 * factory method appends its content, and show() attaches the box to a bottom-aligned dialog
 * window. The playlist picker reads a library snapshot, remembers each checkbox's starting state,
 * and on Done sends only the changed ones to MusicLibrary.editPlaylist before calling
 * publishSpotifyState. The output sheet registers MediaRouter2 callbacks that redraw the device
 * lists and unregisters them when the dialog is dismissed.
 */
package com.garrator.craveplay;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicSheets {
    final MainActivity a;
    final Dialog dialog;
    final LinearLayout box;
    final View grip;
    /**
     * Stays null until show() finds the grip still attached, so sheets that removed their grip
     * never get drag handling.
     */
    DrawerDrag drag;
    /**
     * Dark palette shared by all sheets; pill() compares a fill against GREEN to pick black text.
     */
    static final int BG = 0xff121212;
    static final int FG = 0xfffafafa;
    static final int MUTED = 0xffa7a7a7;
    static final int GREEN = 0xff1ed760;

    /**
     * Children are added in a fixed order: the grip at index 0, then the title at index 1. name()
     * depends on this order when it removes index 0 and casts the new child 0 to the title
     * TextView.
     */
    MusicSheets(MainActivity activity, String title) { a = activity; dialog = new Dialog(a);box = new LinearLayout(a);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(a.dp(20), a.dp(10), a.dp(20), a.dp(24));box.setBackground(a.shape(BG, 16));grip = DrawerDrag.handle(a, 0xff727272);LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, a.dp(32));gp.bottomMargin = a.dp(4);box.addView(grip, gp);TextView head = label(title, 20, true, FG);head.setGravity(Gravity.CENTER);box.addView(head, new LinearLayout.LayoutParams(-1, a.dp(44)));}
    TextView label(String value, int sp, boolean bold, int color) { TextView tv = a.text(value, sp, color);tv.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));return tv;}
    /**
     * Text is black on GREEN or opaque white fills and FG on any other fill, including 0
     * (transparent) as used by the output sheet's Done. The pill is content-wide, 48dp tall and
     * centred horizontally.
     */
    TextView pill(String label, final int fill, final Runnable action) { TextView b = label(label, 15, true, fill == GREEN || fill == 0xffffffff ? 0xff000000 : FG);b.setGravity(Gravity.CENTER);b.setPadding(a.dp(24), 0, a.dp(24), 0);b.setBackground(a.shape(fill, 28));b.setOnClickListener(v -> action.run());b.setContentDescription(label);LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, a.dp(48));lp.gravity = Gravity.CENTER_HORIZONTAL;lp.topMargin = a.dp(16);lp.bottomMargin = a.dp(12);b.setLayoutParams(lp);return b;}
    /**
     * The window is set to full width and content height after dialog.show(). The drag helper is
     * attached only while the grip still has a parent.
     */
    void show() { dialog.setContentView(box);Window w = dialog.getWindow();w.setBackgroundDrawableResource(android.R.color.transparent);w.setGravity(Gravity.BOTTOM);w.setWindowAnimations(android.R.style.Animation_InputMethod);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);dialog.show();w.setLayout(-1, -2);if (grip.getParent() != null) drag = DrawerDrag.attach(a, dialog, grip); }

    /**
     * Returns the shown sheet, or null after a short toast if reading the library or building any
     * row throws.
     */
    static MusicSheets playlists(final MainActivity a, final JSONObject track) {
        try {
        MusicSheets sheet = new MusicSheets(a, L10n.t(a, "Add to playlist"));
            // Collections are keyed by id, and only entries whose type is "playlist" become rows.
            final JSONObject collections = MusicLibrary.snapshot(a).getJSONObject("collections");
            // The picker's own dialog is passed along so the naming screen can close it after
            // creating a playlist.
            TextView create = sheet.pill(L10n.t(a, "New playlist"), 0xffffffff, () -> name(a, track, sheet.dialog)); sheet.box.addView(create);
            final EditText search = new EditText(a); search.setSingleLine(); search.setTextSize(14); search.setTextColor(FG); search.setHintTextColor(MUTED); search.setHint(L10n.t(a, "Find playlist")); search.setPadding(a.dp(14), 0, a.dp(14), 0); search.setBackground(a.shape(0xff242424, 4)); sheet.box.addView(search, new LinearLayout.LayoutParams(-1, a.dp(44)));
            ScrollView scroll = new ScrollView(a); LinearLayout rows = new LinearLayout(a); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
            // checks maps collection id to checkbox in row order for the Done diff; names maps
            // each row view to its lowercased title for the search filter.
            final Map<String, CheckBox> checks = new LinkedHashMap<String, CheckBox>(); final Map<View, String> names = new LinkedHashMap<View, String>(); Iterator<String> keys = collections.keys();
            while (keys.hasNext()) { String id = keys.next(); JSONObject collection = collections.getJSONObject(id); if (!"playlist".equals(collection.optString("type"))) continue; final String title = collection.optString("title"); JSONArray ids = collection.optJSONArray("trackIds"); int tracks = ids == null ? 0 : ids.length();
                // Uses the artwork file of the playlist's first track when that file exists,
                // dropping the padding so the bitmap fills 56dp. Otherwise the padded music-note
                // icon stays.
                LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, a.dp(10), 0, a.dp(10)); ImageView art = new ImageView(a); art.setBackgroundColor(0xff282828); art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setImageResource(R.drawable.ic_music_note); art.setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14)); if (tracks > 0) { java.io.File file = a.artworkFile(ids.optString(0)); if (file.isFile()) { art.setPadding(0, 0, 0, 0); art.setImageBitmap(BitmapFactory.decodeFile(file.getPath())); } } LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(a.dp(56), a.dp(56)); artParams.rightMargin = a.dp(14); row.addView(art, artParams);
                // The singular template is chosen only when the count is exactly 1, so 0 tracks
                // reads "0 songs".
                LinearLayout text = new LinearLayout(a); text.setOrientation(LinearLayout.VERTICAL); text.addView(sheet.label(title, 16, false, FG)); TextView count = sheet.label(L10n.f(a, tracks == 1 ? "Playlist · {count} song" : "Playlist · {count} songs", "count", tracks), 13, false, MUTED); count.setPadding(0, a.dp(5), 0, 0); text.addView(count); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                // A playlist starts checked if any of its trackIds equals this track's id. That
                // starting value is kept in the tag so Done can tell what changed. Tapping
                // anywhere on the row toggles the box.
                CheckBox check = new CheckBox(a); check.setButtonDrawable(new CircleCheck(a)); check.setContentDescription(L10n.f(a, "Select {title}", "title", title)); boolean selected = false; if (ids != null) for (int i = 0; i < ids.length(); i++) if (track.optString("id").equals(ids.optString(i))) selected = true; check.setChecked(selected); check.setTag(selected); row.addView(check, new LinearLayout.LayoutParams(a.dp(36), a.dp(40))); row.setOnClickListener(v -> check.toggle()); checks.put(id, check); names.put(row, title.toLowerCase(Locale.ROOT)); rows.addView(row);
            }
            // The placeholder is not added to names, so typing in the search box never hides it.
            if (checks.isEmpty()) { TextView empty = sheet.label(L10n.t(a, "Your playlists will appear here"), 14, false, MUTED); empty.setPadding(0, a.dp(24), 0, a.dp(24)); rows.addView(empty); }
            // The list height is the smaller of half the screen and 76dp per playlist, with 80dp
            // as the minimum. For example, 3 playlists give 228dp unless half the screen is less,
            // and 0 playlists give 80dp for the placeholder.
            int maxHeight = Math.min(a.getResources().getDisplayMetrics().heightPixels / 2, Math.max(a.dp(80), checks.size() * a.dp(76))); sheet.box.addView(scroll, new LinearLayout.LayoutParams(-1, maxHeight));
            // Plain substring match on lowercased text; an empty query matches every title, so
            // clearing the box shows all rows again.
            search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence text, int start, int count, int after) {} public void onTextChanged(CharSequence text, int start, int before, int count) { String query = text.toString().toLowerCase(Locale.ROOT); for (Map.Entry<View, String> row : names.entrySet()) row.getKey().setVisibility(row.getValue().contains(query) ? View.VISIBLE : View.GONE); } public void afterTextChanged(Editable text) {} });
            // An edit is sent only where the checked state differs from the tag: newly checked
            // sends "add" and newly unchecked sends "removeTrack". If an edit throws, the loop
            // stops, edits already sent are not undone here, and the sheet stays open with a
            // toast.
            TextView done = sheet.pill(L10n.t(a, "Done"), GREEN, () -> { try { for (Map.Entry<String, CheckBox> item : checks.entrySet()) { CheckBox checkbox = item.getValue(); if (checkbox.isChecked() != (Boolean) checkbox.getTag()) MusicLibrary.editPlaylist(a, new JSONObject().put("action", checkbox.isChecked() ? "add" : "removeTrack").put("key", item.getKey()).put("id", track.optString("id")).put("tracks", new JSONArray().put(track))); } a.publishSpotifyState(); sheet.dialog.dismiss(); } catch (Exception e) { Toast.makeText(a, L10n.t(a, "Could not update playlists"), Toast.LENGTH_LONG).show(); } }); sheet.box.addView(done);
            // Once laid out, pin the sheet height and let the list take the remaining space.
            sheet.show(); sheet.box.post(() -> { if (sheet.dialog.isShowing()) { int h = sheet.dialog.getWindow().getDecorView().getHeight(); if (h > 0) { sheet.dialog.getWindow().setLayout(-1, h); LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scroll.getLayoutParams(); lp.height = 0; lp.weight = 1; scroll.setLayoutParams(lp); } } }); return sheet;
        } catch (Exception e) { Toast.makeText(a, L10n.t(a, "Could not open playlists"), Toast.LENGTH_SHORT).show(); return null; }
    }

    /**
     * picker is the playlist sheet's dialog, which is dismissed once creation succeeds.
     */
    static void name(final MainActivity a, final JSONObject track, final Dialog picker) {
        // Removing the grip makes the title child 0, and the back arrow is then inserted above it.
        // With no grip parent, show() skips drag handling for this screen.
        MusicSheets sheet = new MusicSheets(a, L10n.t(a, "Give your playlist a name")); sheet.box.removeViewAt(0); TextView head = (TextView) sheet.box.getChildAt(0); head.setTextSize(26); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = a.dp(64); lp.bottomMargin = a.dp(28); head.setLayoutParams(lp); TextView back = sheet.label("‹", 28, false, FG); back.setContentDescription(L10n.t(a, "Back")); back.setOnClickListener(v -> sheet.dialog.dismiss()); sheet.box.addView(back, 0, new LinearLayout.LayoutParams(a.dp(44), a.dp(48)));
        // Titles are capped at 100 characters by the input filter.
        final EditText text = new EditText(a); text.setSingleLine(); text.setTextSize(28); text.setTypeface(Typeface.DEFAULT_BOLD); text.setTextColor(FG); text.setGravity(Gravity.CENTER); text.setBackgroundTintList(ColorStateList.valueOf(MUTED)); text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); text.setHint(L10n.t(a, "My playlist")); text.setHintTextColor(MUTED); sheet.box.addView(text, new LinearLayout.LayoutParams(-1, a.dp(88)));
        // A blank or whitespace-only name only refocuses the field. On success both dialogs close
        // and a fresh picker opens, so it rebuilds its rows from a new library snapshot.
        TextView create = sheet.pill(L10n.t(a, "Create"), GREEN, () -> { if (text.getText().toString().trim().isEmpty()) { text.requestFocus(); return; } try { MusicLibrary.editPlaylist(a, new JSONObject().put("action", "create").put("title", text.getText().toString().trim()).put("tracks", new JSONArray().put(track))); a.publishSpotifyState(); sheet.dialog.dismiss(); picker.dismiss(); playlists(a, track); } catch (Exception e) { Toast.makeText(a, L10n.t(a, "Could not create playlist"), Toast.LENGTH_LONG).show(); } }); sheet.box.addView(create);
        // These window changes come after show() and override its content-height layout, making
        // the sheet full screen with a flat background. The keyboard is forced open for the name
        // field.
        sheet.show(); sheet.box.setBackgroundColor(BG); sheet.dialog.getWindow().setLayout(-1, -1); text.requestFocus(); sheet.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * The sheet is laid out as a current-device section, a "Select a device" list, a Bluetooth
     * shortcut row and a Done pill.
     */
    static MusicSheets output(final MainActivity a) {
        MusicSheets sheet = new MusicSheets(a, L10n.t(a, "Current device"));
        LinearLayout current = new LinearLayout(a); current.setOrientation(LinearLayout.VERTICAL);
        sheet.box.addView(current);
        TextView heading = sheet.label(L10n.t(a, "Select a device"), 22, true, FG); heading.setPadding(0, a.dp(20), 0, a.dp(12)); sheet.box.addView(heading);
        LinearLayout available = new LinearLayout(a); available.setOrientation(LinearLayout.VERTICAL); sheet.box.addView(available);
        // MediaRouter2 needs API 30. Below that, only a static "This phone" row is shown.
        if (Build.VERSION.SDK_INT >= 30) {
            final android.media.MediaRouter2 router = android.media.MediaRouter2.getInstance(a);
            // Clears and rebuilds both sections from the system controller. It runs once now and
            // again on every controller update or completed transfer.
            Runnable render = () -> {
                current.removeAllViews(); available.removeAllViews();
                android.media.MediaRouter2.RoutingController controller = router.getSystemController();
                for (android.media.MediaRoute2Info route : controller.getSelectedRoutes()) {
                    // From API 34 the built-in speaker route is labelled "This phone"; any other
                    // route shows its own name.
                    String name = Build.VERSION.SDK_INT >= 34 && route.getType() == android.media.MediaRoute2Info.TYPE_BUILTIN_SPEAKER ? L10n.t(a, "This phone") : route.getName().toString();
                    // An empty detail makes row() omit the subtitle, so "Playing audio" appears
                    // only while the player exists and is playing.
                    LinearLayout row = sheet.row(R.drawable.ic_audio_output, name, (a.player != null && a.player.isPlaying()) ? L10n.t(a, "Playing audio") : "", GREEN);
                    row.setContentDescription(L10n.f(a, "Current device: {title}", "title", name));
                    current.addView(row);
                }
                // Transferable routes are listed only from API 35. Tapping one calls transferTo,
                // and the result comes back through transferCallback.
                if (Build.VERSION.SDK_INT >= 35) for (android.media.MediaRoute2Info route : controller.getTransferableRoutes()) {
                    LinearLayout row = sheet.row(R.drawable.ic_audio_output, route.getName().toString(), "", FG);
                    row.setOnClickListener(v -> router.transferTo(route));
                    available.addView(row);
                }
            };
            android.media.MediaRouter2.ControllerCallback controllerCallback = new android.media.MediaRouter2.ControllerCallback() { public void onControllerUpdated(android.media.MediaRouter2.RoutingController controller) { render.run(); } };
            // A failed transfer points the user to the Bluetooth row below.
            android.media.MediaRouter2.TransferCallback transferCallback = new android.media.MediaRouter2.TransferCallback() { public void onTransfer(android.media.MediaRouter2.RoutingController oldController, android.media.MediaRouter2.RoutingController newController) { render.run(); } public void onTransferFailure(android.media.MediaRoute2Info route) { Toast.makeText(a, L10n.t(a, "Could not connect. Try Bluetooth & other devices."), Toast.LENGTH_LONG).show(); } };
            // The router hands a transfer to the system only while it discovers routes, so live
            // audio routes are discovered while the sheet is open.
            android.media.MediaRouter2.RouteCallback routeCallback = new android.media.MediaRouter2.RouteCallback() {};
            // All callbacks run on the main executor, so render touches views on the UI thread.
            // Discovery asks for live-audio routes without active scanning.
            router.registerControllerCallback(a.getMainExecutor(), controllerCallback); router.registerTransferCallback(a.getMainExecutor(), transferCallback); router.registerRouteCallback(a.getMainExecutor(), routeCallback, new android.media.RouteDiscoveryPreference.Builder(java.util.Collections.singletonList(android.media.MediaRoute2Info.FEATURE_LIVE_AUDIO), false).build());
            // All three callbacks are unregistered on dismiss, so render is not called for a
            // closed sheet.
            sheet.dialog.setOnDismissListener(d -> { router.unregisterControllerCallback(controllerCallback); router.unregisterTransferCallback(transferCallback); router.unregisterRouteCallback(routeCallback); });
            render.run();
        } else current.addView(sheet.row(R.drawable.ic_audio_output, L10n.t(a, "This phone"), L10n.t(a, "Audio output"), GREEN));
        LinearLayout more = sheet.row(R.drawable.ic_bluetooth, L10n.t(a, "Bluetooth & other devices"), L10n.t(a, "Connect a speaker or headphones"), FG); more.setContentDescription(L10n.t(a, "Bluetooth & other devices"));
        // From API 34 it first tries the system output switcher. If that returns false, or on
        // older versions, it opens Bluetooth settings, and any exception becomes a toast.
        more.setOnClickListener(v -> { try { if (Build.VERSION.SDK_INT >= 34 && android.media.MediaRouter2.getInstance(a).showSystemOutputSwitcher()) return; a.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch (Exception e) { Toast.makeText(a, L10n.t(a, "Could not open Bluetooth settings"), Toast.LENGTH_SHORT).show(); } }); sheet.box.addView(more);
        sheet.box.addView(sheet.pill(L10n.t(a, "Done"), 0, sheet.dialog::dismiss)); sheet.show(); return sheet;
    }

    /**
     * The icon tint and the title colour both use color. detail must be non-null, and an empty
     * detail leaves out the subtitle line.
     */
    LinearLayout row(int icon, String title, String detail, int color) {
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, a.dp(12), 0, a.dp(12));
        ImageView image = new ImageView(a); image.setImageResource(icon); image.setColorFilter(color); LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(a.dp(36), a.dp(36)); iconParams.rightMargin = a.dp(16); row.addView(image, iconParams);
        LinearLayout text = new LinearLayout(a); text.setOrientation(LinearLayout.VERTICAL); text.addView(label(title, 16, true, color)); if (!detail.isEmpty()) { TextView subtitle = label(detail, 13, false, MUTED); subtitle.setPadding(0, a.dp(4), 0, 0); text.addView(subtitle); } row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); return row;
    }

    /**
     * Round check mark used as a CheckBox button drawable. It is stateful so a change in checked
     * state redraws it.
     */
    static class CircleCheck extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final int size;
        CircleCheck(MainActivity a) { size = a.dp(24); }
        /**
         * Every state change triggers a redraw, and returning true tells the view the appearance
         * may have changed.
         */
        protected boolean onStateChange(int[] states) { invalidateSelf(); return true; }
        public boolean isStateful() { return true; }
        /**
         * Unchecked draws a grey ring; checked draws a filled green disc with a black tick. The
         * radius is 0.42 of the smaller bound and the stroke is 6.5% of the intrinsic size. For
         * example, 72px bounds give a radius of about 30.2px, with the tick running from 15.1px
         * left of centre to 16.6px right of it.
         */
        public void draw(Canvas canvas) { boolean on = false; for (int value : getState()) if (value == android.R.attr.state_checked) on = true; android.graphics.Rect r = getBounds(); float x = r.centerX(), y = r.centerY(), radius = Math.min(r.width(), r.height()) * .42f; paint.setColor(on ? GREEN : 0xff777777); paint.setStrokeWidth(size * .065f); paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE); canvas.drawCircle(x, y, radius, paint); if (on) { paint.setColor(0xff000000); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); Path p=new Path(); p.moveTo(x - radius * .5f, y); p.lineTo(x - radius * .1f, y + radius * .35f); p.lineTo(x + radius * .55f, y - radius * .4f); canvas.drawPath(p, paint); } }
        /**
         * Reported as translucent because only the circle is painted and the corners stay clear.
         */
        public int getIntrinsicWidth() { return size; } public int getIntrinsicHeight() { return size; } public void setAlpha(int value) { paint.setAlpha(value); } public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); } public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
