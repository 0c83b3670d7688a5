/*
 * Localises interface text whose keys are the English strings themselves, using the language tag
 * from app resources for lookups and number formatting. It also builds a script for web pages that
 * holds the translated labels plus the localization.js asset, and rewrites open.spotify.com links
 * onto the configured catalog prefix. Translated value sets and built scripts are cached per
 * language tag, and the asset text is loaded once for the process.
 */
package com.garrator.craveplay;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class L10n {
    /**
     * Read once under the class lock with double-checked locking; volatile makes the loaded text
     * visible to other threads.
     */
    private static volatile String script;
    /**
     * For each language tag, the set of every translated string, used to recognise text that is
     * already localised.
     */
    private static final java.util.Map<String, java.util.Set<String>> VALUES =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, String> WEB = new java.util.concurrent.ConcurrentHashMap<>();
    static String t(Context c, String key) {
        Integer id = LocalizedText.IDS.get(key);
        // The English key is returned as is when it has no resource or the language is "en".
        return id == null || "en".equals(tag(c)) ? key : c.getString(id);
    }
    static String tag(Context c) { return c.getString(R.string.l10n_language_tag); }
    static Locale locale(Context c) { return Locale.forLanguageTag(tag(c)); }
    static String number(Context c, Number n) {
        return NumberFormat.getNumberInstance(locale(c)).format(n);
    }
    /**
     * Arguments are name-value pairs that replace "{name}". Numbers are formatted for the locale,
     * so in English "n", 1200 becomes "1,200". A trailing unpaired argument is ignored.
     */
    static String f(Context c, String key, Object... args) {
        String s = t(c, key);
        for (int i = 0; i + 1 < args.length; i += 2) s = s.replace("{" + args[i] + "}",
                args[i + 1] instanceof Number ? number(c, (Number) args[i + 1]) : String.valueOf(args[i + 1]));
        return s;
    }
    static String error(Context c, String code) {
        if (code == null || code.isEmpty()) return t(c, "Please try again.");
        String value = t(c, code);
        java.util.Set<String> known = VALUES.computeIfAbsent(tag(c), __ -> {
            java.util.Set<String> out = new java.util.HashSet<>();
            for (Integer id : LocalizedText.IDS.values()) out.add(c.getString(id));
            return out;
        });
        // A code with no translation that is not itself a known translated string becomes a
        // generic message in languages other than English, while text that is already localised
        // passes through unchanged.
        return value.equals(code) && !known.contains(code) && !"en".equals(tag(c))
                ? t(c, "Could not load this item. Please try again.") : value;
    }
    static String webScript(Context c) {
        String lang = tag(c);
        return WEB.computeIfAbsent(lang, __ -> {
            try {
                JSONObject labels = new JSONObject();
                for (Map.Entry<String, Integer> entry : LocalizedText.IDS.entrySet()) labels.put(entry.getKey(),
                        "en".equals(lang) ? entry.getKey() : c.getString(entry.getValue()));
                // Escaping <, >, & and the U+2028 and U+2029 line separators keeps the label JSON
                // from closing the script element or breaking a JavaScript string.
                String json = labels.toString().replace("<", "\\u003c").replace(">", "\\u003e")
                        .replace("&", "\\u0026").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                return "window.__SPOT_LOCALE={locale:" + JSONObject.quote(lang) + ",prefix:" +
                        JSONObject.quote(c.getString(R.string.l10n_catalog_prefix)) + ",labels:" + json + "};\n" + runtime(c);
            } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
        }); }
    static String html(Context c, String page) {
        // String.replace inserts the script before every "</head>"; a page without one is returned
        // unchanged.
        return page.replace("</head>", "<script>" + webScript(c) + "</script></head>");
    }
    static String catalogUrl(Context c, String url) {
        android.net.Uri u = android.net.Uri.parse(url); String path = u.getPath();
        // Only https open.spotify.com URLs with a path are rewritten.
        if (!"https".equals(u.getScheme()) || !"open.spotify.com".equals(u.getHost()) || path == null) return url;
        String language = locale(c).getLanguage(), target = tag(c);
        Matcher m = Pattern.compile("^/intl-([^/]+)(?=/|$)").matcher(path);
        // A link already under a matching /intl- segment is kept. Otherwise the segment is
        // removed: "/intl-de/track/x" with language "fr" becomes "/track/x" before the prefix is
        // added. For "zh", a match also needs a Traditional suffix on the segment exactly when the
        // target tag is "zh-Hant".
        if (m.find()) { String current = m.group(1); boolean same = current.split("-")[0].equals(language);
            if ("zh".equals(language)) same = current.startsWith("zh") && current.matches("(?i).*-(TW|HK|Hant)$")
                    == target.equals("zh-Hant"); if (same) return url; path = path.substring(m.end()); if (path.isEmpty()) path = "/"; }
        String prefix = c.getString(R.string.l10n_catalog_prefix);
        // The root path and /embed/ paths are not prefixed.
        return u.buildUpon().path((path.equals("/") || path.startsWith("/embed/") ? "" : prefix) + path).build().toString();
    }
    private static String runtime(Context c) {
        if (script != null) return script; synchronized (L10n.class) { if (script == null) {
            try (InputStream in = c.getAssets().open("localization.js")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
                // The whole asset is decoded as UTF-8, and an I/O failure becomes an
                // IllegalStateException.
                script = bytes.toString("UTF-8");
            } catch (IOException e) { throw new IllegalStateException(e); } } } return script;
    }
}
