/*
 * Parses one update policy JSON string and validates it in the constructor, which throws on
 * anything malformed or out of range, so an existing instance holds checked values. raw keeps the
 * exact text for caching and for passing between screens. required and available compare a version
 * code with minimum and latest, and both return false when enabled is false.
 */
package com.garrator.craveplay;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdatePolicy {
    public final String raw;
    public final boolean enabled;
    public final int latest;
    public final int minimum;
    public final String version;
    public final String url;
    public final String sha256;
    public final String notes;

    /**
     * Throws when schemaVersion is not 1, packageName differs, a required key is missing or has
     * the wrong type, a bound fails, or the URL is rejected.
     */
    public UpdatePolicy(String value, String packageName) throws Exception {
        JSONObject json = new JSONObject(value);
        raw = value;
        if (json.getInt("schemaVersion") != 1
                || !packageName.equals(json.getString("packageName"))) {
            throw new IllegalArgumentException("Wrong update policy");
        }
        enabled = json.getBoolean("enabled");
        latest = json.getInt("latestVersionCode");
        minimum = json.getInt("minimumVersionCode");
        version = json.getString("latestVersionName");
        url = json.getString("apkUrl");
        sha256 = json.getString("sha256");
        notes = localizedNotes(json);
        // Example: latest 90 with minimum 86 passes, but minimum 91 fails; sha256 must be exactly
        // 64 hex digits.
        if (latest < 1
                || minimum < 1
                || minimum > latest
                || version.length() > 60
                || notes.length() > 3000
                || !sha256.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("Invalid update policy");
        }
        // The returned URL is discarded; the call is made only so its exception rejects the
        // policy.
        trustedUrl(url);
    }

    /**
     * The lookup order is the full language tag such as pt-BR, then the bare language such as pt,
     * then releaseNotes, then an empty string.
     */
    private static String localizedNotes(JSONObject json) {
        JSONObject localized = json.optJSONObject("releaseNotesLocalized");
        if (localized != null) {
            Locale locale = Locale.getDefault();
            String tagged = localized.optString(locale.toLanguageTag(), "");
            if (tagged.isEmpty()) {
                tagged = localized.optString(locale.getLanguage(), "");
            }
            if (!tagged.isEmpty()) return tagged;
        }
        return json.optString("releaseNotes", "");
    }

    /**
     * Example: with minimum 86, current 85 is required and current 86 is not.
     */
    public boolean required(int current) {
        return enabled && current < minimum;
    }

    public boolean available(int current) {
        return enabled && current < latest;
    }

    public boolean show(int current, int lastShown) {
        return available(current) && lastShown < latest;
    }

    /**
     * Accepts only https on the host updates.example, on the default port or 443, with no user
     * info or fragment, a path under /releases/updates/ or exactly the policy endpoint, and no
     * control characters, space, DEL or backslash in the raw string; toURI rejects syntax that URL
     * alone would accept.
     */
    public static URL trustedUrl(String value) throws Exception {
        URL url = new URL(value);
        url.toURI();
        boolean downloadPath =
                url.getPath().startsWith("/releases/updates/")
                        || url.getPath().equals("/api/updates/policy");
        if (!"https".equals(url.getProtocol())
                || !"updates.example".equals(url.getHost())
                || !downloadPath
                || url.getUserInfo() != null
                || url.getRef() != null
                || (url.getPort() != -1 && url.getPort() != 443)
                || value.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*")) {
            throw new IllegalArgumentException("Untrusted update URL");
        }
        return url;
    }
}
