package com.garrator.craveplay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;

import org.json.JSONObject;

/**
 * The notice laid over the catalog when Spotify's page reports that it cannot serve this WebView.
 * It belongs to the page that reported: a new request or document takes it down, and a report
 * is shown once its document has finished loading. Its action opens the WebView's store page;
 * coming back with another WebView version reloads the catalog to check again.
 */
final class BrowserCompatibility {
    static final String WEBVIEW = "com.google.android.webview";
    final MainActivity activity;
    LinearLayout view;
    /**
     * reported is the catalog URL whose page said the browser is unsupported; version is the
     * WebView version seen when the activity was last paused.
     */
    String reported = "", version = "";
    boolean loading, closed;

    BrowserCompatibility(MainActivity activity) { this.activity = activity; }

    void requested(String url) { reported = ""; hide(); }

    void pageStarted(String url) { loading = true; reported = ""; hide(); }

    void pageFinished() { loading = false; restore(); }

    /**
     * Reports from a page the browser has already left are ignored; each new report is recorded
     * once in telemetry.
     */
    void unsupported(String url) {
        if (closed || activity.browser == null || url.isEmpty() || !url.equals(activity.browser.getUrl())
                || url.equals(reported)) return;
        reported = url;
        PackageInfo info = WebViewCompat.getCurrentWebViewPackage(activity);
        try {
            Telemetry.event(activity, "browser_compatibility", new JSONObject()
                .put("status", "error").put("code", "UNSUPPORTED_BROWSER")
                .put("webview_package", info == null ? "" : info.packageName)
                .put("webview_version", info == null ? "" : info.versionName));
        } catch (Exception ignored) {}
        restore();
    }

    /**
     * Shows the notice again when the catalog is in front and still on the page that reported.
     */
    void restore() {
        if (closed || loading || reported.isEmpty() || activity.browser == null
                || !reported.equals(activity.browser.getUrl()) || activity.libraryVisible || activity.nowPlayingExpanded) return;
        if (view == null) build();
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    /**
     * The store may have updated the WebView while the activity was away; the catalog is then
     * loaded again, and the page reports anew if it still cannot serve it.
     */
    void resume() {
        if (closed || reported.isEmpty() || version.isEmpty() || version.equals(webViewVersion())) return;
        reported = ""; hide();
        if (activity.browser != null) activity.browser.reload();
    }

    void pause() { version = webViewVersion(); }

    /**
     * False while the library or now-playing covers the catalog, so back goes to them first.
     */
    boolean visible() {
        return view != null && view.getVisibility() == View.VISIBLE && !activity.libraryVisible && !activity.nowPlayingExpanded;
    }

    /**
     * Hidden notices keep their report, so restore brings them back over the same page.
     */
    void hide() { if (view != null) view.setVisibility(View.GONE); }

    void close() {
        closed = true;
        if (view != null) activity.webStage.removeView(view);
        view = null;
    }

    String webViewVersion() {
        PackageInfo info = WebViewCompat.getCurrentWebViewPackage(activity);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * A card at the bottom of the catalog, below Spotify's own explanation: the update action and
     * My Library, which dismisses it the same way back does.
     */
    void build() {
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        view.setBackground(activity.shape(activity.PANEL, 18));
        view.setClickable(true);
        Button update = activity.button(L10n.t(activity, "Update browser component"), this::openStore);
        update.setBackground(activity.shape(activity.ACCENT, 24)); update.setTextColor(Color.BLACK);
        view.addView(update, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        LinearLayout.LayoutParams library = new LinearLayout.LayoutParams(-1, activity.dp(48));
        library.topMargin = activity.dp(10);
        view.addView(activity.button(L10n.t(activity, "My Library"), () -> { hide(); activity.openLocalLibrary(); }), library);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        layout.setMargins(activity.dp(16), 0, activity.dp(16), activity.dp(16));
        activity.webStage.addView(view, layout);
    }

    /**
     * Opens the store page of the WebView the app runs on (Android System WebView unless the
     * device uses another provider), falling back to the web page of the same listing.
     */
    void openStore() {
        PackageInfo info = WebViewCompat.getCurrentWebViewPackage(activity);
        String id = info == null ? WEBVIEW : info.packageName;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException noStore) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(activity, L10n.t(activity, "No browser is available for this link"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
