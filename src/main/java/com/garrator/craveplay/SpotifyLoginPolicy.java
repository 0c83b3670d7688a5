package com.garrator.craveplay;

import android.net.Uri;

/**
 * Decides which main-frame pages the Spotify sign-in WebView may open: Spotify's own sign-in and
 * library pages always, and Apple or Google sign-in pages only while that provider is enabled.
 * A provider's other pages count only after its entry page has been opened (pending).
 */
final class SpotifyLoginPolicy {
    private SpotifyLoginPolicy() {}

    /**
     * With both providers off this still lets Spotify's sign-in, challenge and library pages
     * through; everything else is blocked.
     */
    static boolean allows(Uri uri, boolean appleEnabled, boolean applePending,
            boolean googleEnabled, boolean googlePending) {
        String url = uri.toString();
        return SpotifyWebImportActivity.signInPage(url) || SpotifyWebImportActivity.importPage(url)
                || apple(uri, appleEnabled, applePending) || google(uri, googleEnabled, googlePending);
    }

    /**
     * Google's OAuth entry page, or while Google sign-in is pending any page of Google's account
     * host (and YouTube's account host, where Google sets its session during sign-in).
     */
    static boolean google(Uri uri, boolean enabled, boolean pending) {
        if (!enabled || !"https".equals(uri.getScheme())) return false;
        String host = uri.getHost();
        return googleEntry(uri) || pending && ("accounts.google.com".equals(host) || "accounts.youtube.com".equals(host));
    }

    /**
     * Apple's authorize page, or while Apple sign-in is pending any page on appleid.apple.com.
     */
    static boolean apple(Uri uri, boolean enabled, boolean pending) {
        if (!enabled || !"https".equals(uri.getScheme())) return false;
        return appleEntry(uri) || pending && "appleid.apple.com".equals(uri.getHost());
    }

    /**
     * A GET of a Spotify library page (any open.spotify.com page outside /login), where the
     * desktop layout is wanted again.
     */
    static boolean libraryGet(Uri uri, String method) {
        return "GET".equalsIgnoreCase(method) && SpotifyWebImportActivity.importPage(uri.toString());
    }

    /**
     * The OAuth authorization endpoint that Spotify's "Continue with Google" opens, e.g.
     * /o/oauth2/auth or /o/oauth2/v2/auth.
     */
    static boolean googleEntry(Uri uri) {
        String path = uri.getPath();
        return "https".equals(uri.getScheme()) && "accounts.google.com".equals(uri.getHost())
                && path != null && path.startsWith("/o/oauth2/") && path.endsWith("/auth");
    }

    /**
     * The Sign in with Apple authorization endpoint that Spotify's "Continue with Apple" opens.
     */
    static boolean appleEntry(Uri uri) {
        return "https".equals(uri.getScheme()) && "appleid.apple.com".equals(uri.getHost())
                && "/auth/authorize".equals(uri.getPath());
    }
}
