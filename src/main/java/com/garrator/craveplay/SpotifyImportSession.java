package com.garrator.craveplay;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Confines Spotify's web-player cookies and site storage to the isolated profile used by the
 * importer.
 */
public final class SpotifyImportSession {
    /**
     * Profile name shared by prepare, profile and signOut, so they all act on the same cookie and
     * storage set.
     */
    public static final String NAME = "spotify_import";

    private SpotifyImportSession() {}

    /** Multi-profile WebView API gate. */
    public static boolean supported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
    }

    /** Throws if this WebView cannot isolate the importer profile. */
    public static void requireSupported() throws IOException {
        if (!supported()) {
            throw new IOException(
                    "Update Android System WebView to securely connect Spotify. Your library and downloads are unchanged.");
        }
    }

    /** Binds a newly created importer WebView to the isolated profile. */
    public static void prepare(WebView webView) throws IOException {
        prepare(webView, NAME);
    }

    /**
     * The explicit Default guard keeps the importer off the default profile. Cookies, including
     * third-party ones for this WebView, are enabled only within the named profile.
     */
    static void prepare(WebView webView, String profileName) throws IOException {
        requireSupported();
        if ("Default".equals(profileName)) {
            throw new IllegalArgumentException("Importer cannot use the default profile.");
        }
        WebViewCompat.setProfile(webView, profileName);
        CookieManager cookies = WebViewCompat.getProfile(webView).getCookieManager();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                String[] granted = mediaPermissions(request.getOrigin(), request.getResources());
                // Only protected media playback is granted.
                if (granted.length == 0) request.deny();
                else request.grant(granted);
            }
        });
    }

    static String[] mediaPermissions(Uri origin, String[] requested) {
        if (origin == null || !"https".equals(origin.getScheme())
                || !"open.spotify.com".equals(origin.getHost())
                || (origin.getPort() != -1 && origin.getPort() != 443)) {
            return new String[0];
        }
        if (requested == null) return new String[0];
        for (String resource : requested) {
            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                return new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID };
            }
        }
        return new String[0];
    }

    /**
     * Creates the profile on first use and throws unchecked when isolation isn't available.
     */
    static Profile profile() {
        if (!supported()) {
            throw new IllegalStateException(
                    "This WebView cannot isolate the Spotify import account.");
        }
        return ProfileStore.getInstance().getOrCreateProfile(NAME);
    }

    public static CookieManager cookies() {
        return profile().getCookieManager();
    }

    /**
     * Skips flushing when the feature is absent, which avoids profile()'s exception.
     */
    public static void flush() {
        if (supported()) cookies().flush();
    }

    public static void clear(Context context, Runnable done) {
        signOut(context, done);
    }

    /**
     * Re-posts itself to the main looper when called off it. The pause comes first so the service
     * stops and a running job becomes paused. Marking a paused job needs_login lets a later
     * enqueue extend it and lets authenticated resume it.
     */
    public static void signOut(Context context, Runnable done) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> signOut(context, done));
            return;
        }
        SpotifyDiscoveryService.clear(context);
        SpotifyImportJobs.pause(context);
        try {
            JSONObject snapshot = SpotifyImportJobs.snapshot(context);
            if ("paused".equals(snapshot.optString("status"))) {
                SpotifyImportJobs.status(context, snapshot.optString("id"), "needs_login",
                        "Sign in to Spotify to continue your saved import.");
            }
        } catch (Exception ignored) {}
        // Analytics and the connected flag are reset only after the profile wipe finishes.
        clearProfile(NAME, () -> {
            SpotifyImportAnalytics.clearAccount(context);
            context.getSharedPreferences("spotify_web_import", Context.MODE_PRIVATE)
                    .edit().putBoolean("connected", false).apply();
            if (done != null) done.run();
        });
    }

    /**
     * Without multi-profile support, done runs immediately. Otherwise cookies are removed first,
     * then site storage is deleted, asynchronously when DELETE_BROWSING_DATA exists and
     * synchronously otherwise. The cookie store is flushed before done runs.
     */
    static void clearProfile(String profileName, Runnable done) {
        if ("Default".equals(profileName)) {
            throw new IllegalArgumentException("Importer cannot clear the default profile.");
        }
        if (!supported()) {
            done.run();
            return;
        }
        Profile profile = ProfileStore.getInstance().getOrCreateProfile(profileName);
        CookieManager cookies = profile.getCookieManager();
        cookies.removeAllCookies(removed -> {
            Runnable finish = () -> {
                cookies.flush();
                done.run();
            };
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
                WebStorageCompat.deleteBrowsingData(profile.getWebStorage(), finish);
            } else {
                profile.getWebStorage().deleteAllData();
                finish.run();
            }
        });
    }
}
