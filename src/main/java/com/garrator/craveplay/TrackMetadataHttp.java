/*
 * Fetches metadata for one track from public Spotify web pages, first trying the small embed page
 * and reducing its embedded JSON to a minimal object with id, name, artist names and duration. If
 * any part of that path fails, it loads the full track page, base64-decodes its initial-state
 * script and returns the matching track entity as-is. Both requests go through read, which applies
 * a timeout, size cap, host and HTTPS checks and optional cancellation hooks.
 */
package com.garrator.craveplay;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrackMetadataHttp {
    static String request(String id, ProxyFallback.Cancellation cancellation) throws Exception {
        // The whole id must be exactly 22 ASCII letters or digits, so bad ids fail before any
        // network use.
        if (!id.matches("[A-Za-z0-9]{22}")) throw new IOException("INVALID_TRACK_ID");
        try {
            // Any failure on the embed path, including a cancellation raised inside read, is
            // swallowed here; the check below re-raises cancellation before the second request.
            return parseEmbed(read("embed/track/" + id, cancellation, 1024 * 1024), id).toString();
        } catch (Exception ignored) {}
        // Fall back to the full track page when the embed page can't be used.
        if (cancellation != null) cancellation.check();
        // The full page is allowed 8 MiB against 1 MiB for the embed page.
        String html = read("track/" + id, cancellation, 8 * 1024 * 1024);
        Matcher match = Pattern.compile("<script[^>]*id=\"initialState\"[^>]*>(.*?)</script>",
                Pattern.DOTALL).matcher(html);
        if (!match.find()) throw new IOException("TRACK_METADATA_NOT_FOUND");
        // Malformed base64 throws and propagates to the caller; there is no further fallback.
        byte[] decoded = Base64.decode(match.group(1), Base64.DEFAULT);
        JSONObject state = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
        // A missing entities, items or track key throws a JSONException instead of returning
        // partial data.
        return state.getJSONObject("entities").getJSONObject("items")
                .getJSONObject("spotify:track:" + id).toString();
    }

    static JSONObject parseEmbed(String html, String id) throws Exception {
        Matcher match = Pattern.compile("<script[^>]*id=\"__NEXT_DATA__\"[^>]*>(.*?)</script>",
                Pattern.DOTALL).matcher(html);
        if (!match.find()) throw new IOException("TRACK_METADATA_NOT_FOUND");
        JSONObject entity = new JSONObject(match.group(1)).getJSONObject("props")
                .getJSONObject("pageProps").getJSONObject("state").getJSONObject("data")
                .getJSONObject("entity");
        String title = entity.optString("name");
        double duration = entity.optDouble("duration", 0);
        JSONArray credits = entity.optJSONArray("artists");
        // The entity must carry exactly the requested id and track URI, a non-empty name, a finite
        // positive duration and at least one artist; a duration of 0 or NaN, for example, rejects
        // the page.
        if (!id.equals(entity.optString("id")) || !("spotify:track:" + id).equals(entity.optString("uri"))
                || title.isEmpty() || !Double.isFinite(duration) || duration <= 0
                || credits == null || credits.length() == 0) {
            throw new IOException("INVALID_TRACK_METADATA");
        }
        JSONArray artists = new JSONArray();
        for (int i = 0; i < credits.length(); i++) {
            JSONObject artist = credits.getJSONObject(i);
            // A single nameless artist rejects the whole result rather than being skipped.
            if (artist.optString("name").isEmpty()) throw new IOException("INVALID_TRACK_CREDITS");
            artists.put(new JSONObject().put("name", artist.getString("name")));
        }
        // Artists are wrapped under items and the duration double is stored under
        // totalMilliseconds unchanged.
        return new JSONObject().put("id", id).put("name", title)
                .put("artists", new JSONObject().put("items", artists))
                .put("duration", new JSONObject().put("totalMilliseconds", duration));
    }

    private static String read(String suffix, ProxyFallback.Cancellation cancellation,
            int maximum) throws Exception {
        // Without a cancellation the timeout is 2000 ms; otherwise the cancellation derives it
        // from that 2000 ms value.
        int timeout = cancellation == null ? 2000 : cancellation.timeout(2000);
        OkHttpClient client = DeviceProxy.youtubeClient("").newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url("https://open.spotify.com/" + suffix)
                .header("User-Agent", "Mozilla/5.0").header("Accept-Language", "en").build();
        Call call = client.newCall(request);
        // The call timeout bounds the whole exchange including reading the body, so a slowly
        // trickling response cannot outlast it the way separate connect and read timeouts would
        // allow.
        call.timeout().timeout(timeout, TimeUnit.MILLISECONDS);
        if (cancellation != null) cancellation.attach(call);
        try (Response response = call.execute()) {
            // response.request() is the request after redirects, so a redirect to another host or
            // to plain HTTP is rejected; the status code is embedded in the message, such as
            // TRACK_METADATA_HTTP_404.
            if (response.code() != 200 || response.body() == null
                    || !response.request().url().host().equals("open.spotify.com")
                    || !response.request().url().isHttps())
                throw new IOException("TRACK_METADATA_HTTP_" + response.code());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checking per 16 KiB chunk lets a cancellation stop a large download midway.
                    if (cancellation != null) cancellation.check();
                    // The limit is tested before writing, so the buffer never exceeds it: with
                    // 1,040,000 bytes held and 16,384 more read, 1,056,384 exceeds 1,048,576 and
                    // the read stops.
                    if (output.size() + read > maximum)
                        throw new IOException("TRACK_METADATA_TOO_LARGE");
                    output.write(buffer, 0, read);
                }
            }
            // The body is decoded as UTF-8 regardless of any charset the response declares.
            return output.toString("UTF-8");
        } finally { if (cancellation != null) cancellation.detach(call); }
    }

    private TrackMetadataHttp() {}
}
