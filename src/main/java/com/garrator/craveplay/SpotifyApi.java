/*
 * Wraps read-only Spotify Web API calls through an injected Get function that performs the request
 * and returns parsed JSON, so this class only handles paging, link checks and reshaping. pages
 * follows next links, checking each against the expected host and path. playlists and tracks then
 * turn the collected items into compact rows with 22-character ids, trimmed text and
 * open.spotify.com links. Progress is reported after every page.
 */
package com.garrator.craveplay;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpotifyApi {
    static final String BASE = "https://api.spotify.com/v1/";

    interface Get { JSONObject request(String url) throws Exception; }
    interface Progress { void update(int loaded, int total) throws Exception; }

    final Get get;

    SpotifyApi(Get get) {
        this.get = get;
    }

    static void validateUrl(String value, String apiPath) throws Exception {
        URI uri = new URI(value);
        if (!"https".equals(uri.getScheme()) || !"api.spotify.com".equals(uri.getHost()) ||
                uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null ||
                !apiPath.equals(uri.getPath())) {
            throw new IOException("Invalid Spotify page link");
        }
    }

    /**
     * Collects every page by following next links; the seen set stops a cycle of repeated links.
     * total comes from the latest page, or from the count so far if the page has none. For
     * example, with a total of 120 there are three requests at offsets 0, 50 and 100; if only 110
     * items arrive, the call throws. Receiving more items than total is accepted.
     */
    JSONArray pages(String path, Progress progress) throws Exception {
        JSONArray items = new JSONArray();
        String url = BASE + path + "?limit=50";
        Set<String> seen = new HashSet<>();
        int total = 0;

        while (!url.isEmpty()) {
            validateUrl(url, "/v1/" + path);
            if (!seen.add(url)) throw new IOException("Spotify returned a repeated page. Please retry.");
            JSONObject page = get.request(url);
            JSONArray pageItems = page.getJSONArray("items");
            total = page.optInt("total", items.length() + pageItems.length());
            for (int i = 0; i < pageItems.length(); i++) items.put(pageItems.opt(i));
            // Without a reported total, the second argument equals the items loaded, so the bar
            // reads as complete.
            progress.update(items.length(), page.optInt("total", items.length()));
            url = page.isNull("next") ? "" : page.optString("next", "");
            // A non-empty next link on an empty page would never finish, so it is treated as a
            // failure.
            if (!url.isEmpty() && pageItems.length() == 0) {
                throw new IOException("Spotify returned an incomplete playlist. Please retry.");
            }
        }
        if (items.length() < total) {
            throw new IOException("Spotify returned an incomplete playlist. Please retry.");
        }
        return items;
    }

    /**
     * Drops entries whose id is not 22 letters or digits. The track count is read from "items",
     * falling back to "tracks", and is 0 when both are absent. Artwork is the first image's url or
     * "".
     */
    JSONArray playlists(Progress progress) throws Exception {
        JSONArray rows = new JSONArray();
        JSONArray items = pages("me/playlists", progress);
        for (int i = 0; i < items.length(); i++) {
            JSONObject playlist = items.optJSONObject(i);
            if (playlist == null || !playlist.optString("id").matches("[A-Za-z0-9]{22}")) continue;
            JSONObject tracks = playlist.optJSONObject("items");
            if (tracks == null) tracks = playlist.optJSONObject("tracks");
            JSONArray images = playlist.optJSONArray("images");
            JSONObject image = images == null ? null : images.optJSONObject(0);
            rows.put(new JSONObject()
                    .put("id", playlist.getString("id"))
                    .put("title", playlist.optString("name", "Untitled playlist"))
                    .put("total", tracks == null ? 0 : tracks.optInt("total"))
                    .put("artwork", image == null ? "" : image.optString("url"))
                    .put("sourceUrl", "https://open.spotify.com/playlist/" + playlist.getString("id")));
        }
        return rows;
    }

    /**
     * The id is checked before it goes into the path, so it cannot change which endpoint is
     * requested.
     */
    JSONObject tracks(String playlistId, Progress progress) throws Exception {
        if (!playlistId.matches("[A-Za-z0-9]{22}")) {
            throw new IOException("Invalid Spotify playlist");
        }
        JSONArray items = pages("playlists/" + playlistId + "/items", progress);
        JSONArray tracks = new JSONArray();
        int skipped = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.optJSONObject(i);
            JSONObject track = entry == null ? null : entry.optJSONObject("item");
            // Each entry holds the track under "item", or under "track" as a fallback.
            if (track == null && entry != null) track = entry.optJSONObject("track");
            // Skips local files, non-track types such as episodes, bad ids and blank names. A
            // missing type is treated as a track.
            if (track == null || entry.optBoolean("is_local") || track.optBoolean("is_local") ||
                    !"track".equals(track.optString("type", "track")) ||
                    !track.optString("id").matches("[A-Za-z0-9]{22}") ||
                    track.optString("name").trim().isEmpty()) {
                skipped++;
                continue;
            }
            JSONArray artists = track.optJSONArray("artists");
            StringBuilder artist = new StringBuilder();
            if (artists != null) {
                for (int a = 0; a < artists.length(); a++) {
                    JSONObject value = artists.optJSONObject(a);
                    if (value != null && !value.optString("name").isEmpty()) {
                        if (artist.length() > 0) artist.append(", ");
                        artist.append(value.optString("name"));
                    }
                }
            }
            // Artists are joined with ", ". Duration is converted to seconds as a double, for
            // example 215000 ms becomes 215.0.
            tracks.put(new JSONObject()
                    .put("id", track.getString("id"))
                    .put("title", shorten(track.getString("name")))
                    .put("artist", shorten(artist.toString()))
                    .put("duration", track.optLong("duration_ms") / 1000.0)
                    .put("sourceUrl", "https://open.spotify.com/track/" + track.getString("id")));
        }
        // total counts raw items, skipped ones included, so tracks plus skipped always equals
        // total.
        return new JSONObject().put("tracks", tracks).put("skipped", skipped).put("total", items.length());
    }

    /**
     * Keeps at most the first 200 chars.
     */
    static String shorten(String value) {
        return value.length() <= 200 ? value : value.substring(0, 200);
    }
}
