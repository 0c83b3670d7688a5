package com.garrator.craveplay;

import android.net.Uri;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Recognises Google's "approve on your phone" step during Spotify sign-in and decides when that
 * page may be reloaded to pick up an approval the page missed.
 */
final class SpotifySignInRecovery {
    /**
     * Google's phone-prompt challenges on the v2 and v3 sign-in paths, e.g.
     * /signin/v2/challenge/az or /v3/signin/challenge/dp.
     */
    private static final Pattern CHALLENGE = Pattern.compile("^(/v3)?/signin(/v2)?/challenge/(az|dp)(/.*)?$");

    private SpotifySignInRecovery() {}

    static boolean challenge(Uri uri) {
        String path = uri.getPath();
        return "https".equals(uri.getScheme()) && "accounts.google.com".equals(uri.getHost())
                && path != null && CHALLENGE.matcher(path).matches();
    }

    /**
     * Same scheme, host, port, path and query; only the fragment may differ. An empty URI never
     * matches, so nothing pending or committed matches nothing.
     */
    static boolean sameDocument(Uri a, Uri b) {
        if (a.toString().isEmpty() || b.toString().isEmpty()) return false;
        return Objects.equals(a.getScheme(), b.getScheme())
                && Objects.equals(a.getEncodedAuthority(), b.getEncodedAuthority())
                && Objects.equals(a.getEncodedPath(), b.getEncodedPath())
                && Objects.equals(a.getEncodedQuery(), b.getEncodedQuery());
    }

    /**
     * A pending Google sign-in showing a challenge page that was committed by a GET of this same
     * document, so reloading it repeats no form post; verifiedGet stands in for that GET when a
     * probe has already shown the reload to be safe.
     */
    static boolean eligible(Uri current, Uri committedNavigation, String committedMethod,
            boolean googlePending, boolean verifiedGet) {
        return googlePending && challenge(current)
                && (verifiedGet || "GET".equalsIgnoreCase(committedMethod) && sameDocument(current, committedNavigation));
    }
}
