/*
 * Turns an uploaded playlist export (a ZIP archive, a JSON document or a CSV) into a JSONArray of
 * playlist objects, each with a hashed id, title, track list, total, skipped count and fileImport
 * flag. read peeks at the first bytes to pick a path: matching ZIP entries and JSON text go
 * through json, any other text through csv, and both hand each finished playlist to add. Every
 * byte read, including skipped ZIP entries, counts against one maxBytes budget in bytesRead.
 * Neither bytesRead nor playlists is ever reset, so a second read on the same instance continues
 * the byte count and appends to the earlier result.
 */
package com.garrator.craveplay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Builds the normal locally-selectable playlist list from Spotify account exports. */
final class PlaylistFile {
    /**
     * Accepts a spotify:track: URI or an open.spotify.com track URL, with an optional intl-xx
     * segment and a trailing query, path or fragment, and captures the 22-character id in group 1.
     */
    private static final Pattern TRACK = Pattern.compile(
            "(?:spotify:track:|https://open\\.spotify\\.com/(?:intl-[^/]+/)?track/)([A-Za-z0-9]{22})(?:[?/#].*)?");
    private final long maxBytes;
    private long bytesRead;
    final JSONArray playlists = new JSONArray();

    PlaylistFile(long maxBytes) { this.maxBytes = maxBytes; }

    JSONArray read(InputStream stream, String name) throws Exception {
        // The pushback buffer holds exactly the four signature bytes, so they can be returned to
        // the stream before any parser sees it.
        PushbackInputStream input = new PushbackInputStream(new BufferedInputStream(stream), 4);
        byte[] signature = new byte[4];
        // A read may return fewer than four bytes, or -1 on an empty stream, so only the count
        // actually returned is unread.
        int signatureLength = input.read(signature);
        if (signatureLength > 0) input.unread(signature, 0, signatureLength);
        // "PK" is the start of a ZIP local file header.
        if (signatureLength >= 2 && signature[0] == 'P' && signature[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(input)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Backslash separators are normalised so the leaf name is found even in
                    // archives built with Windows paths.
                    String entryName = entry.getName().replace('\\', '/');
                    String leaf = entryName.substring(entryName.lastIndexOf('/') + 1);
                    // The leaf is lowercased only for the test, so "Data/Playlist1.json" matches,
                    // while json still receives "Playlist1.json".
                    if (!entry.isDirectory() && leaf.toLowerCase(Locale.ROOT)
                            .matches("playlist[^/]*\\.json")) json(text(zip), leaf);
                    else {
                        // Non-matching entries are drained rather than skipped, so their bytes
                        // still count toward maxBytes.
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            bytesRead += read;
                            if (bytesRead > maxBytes) throw new IOException(
                                    "This archive is too large. Choose its individual Playlist JSON files instead.");
                        }
                    }
                    zip.closeEntry();
                }
            }
        } else {
            String text = text(input).replaceFirst("^\\uFEFF", "");
            // Only a leading brace or bracket selects JSON; anything else, including empty text,
            // goes to csv, where empty text yields no rows and so reaches the "No playlists"
            // error.
            if (text.trim().startsWith("{") || text.trim().startsWith("[")) json(text, name);
            else csv(text, name);
        }
        if (playlists.length() == 0) throw new IOException("No playlists found. Choose Spotify's Playlist JSON file, its account-data ZIP, or a CSV containing Spotify track links and song names.");
        return playlists;
    }

    /**
     * Decoding waits until every byte is collected, so a multi-byte UTF-8 character split across
     * two 8192-byte chunks still decodes correctly; on a ZipInputStream this reads only the
     * current entry.
     */
    private String text(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            bytesRead += read;
            if (bytesRead > maxBytes) throw new IOException(
                    "This export is too large for this device. Choose individual Playlist JSON files instead of the full archive.");
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }

    private void json(String text, String fileName) throws Exception {
        Object root = new JSONTokener(text.replaceFirst("^\\uFEFF", "")).nextValue();
        // The root may be an array of playlists, an object with a "playlists" array, or a single
        // playlist object; any other root fails at the cast.
        JSONArray source = root instanceof JSONArray ? (JSONArray) root : ((JSONObject) root).optJSONArray("playlists");
        if (source == null && root instanceof JSONObject) source = new JSONArray().put(root);
        for (int i = 0; i < source.length(); i++) {
            JSONObject playlist = source.optJSONObject(i);
            if (playlist == null) continue;
            // Tracks are looked up as "items", then a "tracks" array, then "tracks.items".
            JSONArray items = playlist.optJSONArray("items");
            if (items == null) items = playlist.optJSONArray("tracks");
            if (items == null && playlist.optJSONObject("tracks") != null)
                items = playlist.getJSONObject("tracks").optJSONArray("items");
            if (items == null) continue;
            JSONArray accepted = new JSONArray();
            int skipped = 0;
            for (int j = 0; j < items.length(); j++) {
                // Each item may wrap its track under "track" or "item", or be the track itself.
                JSONObject item = items.optJSONObject(j), track = item == null ? null : item.optJSONObject("track");
                if (track == null && item != null) track = item.optJSONObject("item");
                if (track == null) track = item;
                JSONObject parsed = null;
                // Null items, episodes and local files produce no track and are counted in
                // skipped.
                if (track != null && (item == null || !item.has("episode")) && !track.optBoolean("is_local")) {
                    String artist = track.optString("artistName", track.optString("artist"));
                    JSONArray artists = track.optJSONArray("artists");
                    // A structured artist list takes precedence over the flat artist fields.
                    if (artists != null) {
                        List<String> names = new ArrayList<>();
                        for (int k = 0; k < artists.length(); k++) {
                            JSONObject entry = artists.optJSONObject(k);
                            // Artist entries may be objects with a name or plain strings, so
                            // [{"name":"A"},"B"] becomes "A, B".
                            names.add(entry == null ? artists.optString(k) : entry.optString("name"));
                        }
                        artist = String.join(", ", names);
                    }
                    // duration_ms becomes seconds, and a missing value gives 0.
                    parsed = track(
                            track.optString("trackUri", track.optString("uri", track.optString("id"))),
                            track.optString("trackName", track.optString("name", track.optString("title"))),
                            artist, track.optLong("duration_ms") / 1000d);
                }
                if (parsed != null) accepted.put(parsed);
                else skipped++;
            }
            // The index i in the source keeps two same-named playlists in one file from sharing an
            // id. A playlist whose items are all rejected is still added with zero tracks.
            add(playlist.optString("name", playlist.optString("title", fileName)),
                    fileName + ":" + i, accepted, skipped);
        }
    }

    private static JSONObject track(String source, String title, String artist, double duration) throws Exception {
        String trimmed = source.trim();
        Matcher m = TRACK.matcher(trimmed);
        // A bare 22-character id is taken as is; otherwise the whole string must match TRACK. Any
        // other source, or a blank title, returns null so the caller counts a skip. An empty
        // artist is allowed.
        String id = trimmed.matches("[A-Za-z0-9]{22}") ? trimmed : m.matches() ? m.group(1) : "";
        if (id.isEmpty() || title.trim().isEmpty()) return null;
        return new JSONObject().put("id", id).put("title", SpotifyApi.shorten(title.trim()))
                .put("artist", SpotifyApi.shorten(artist.trim())).put("duration", duration)
                .put("sourceUrl", "https://open.spotify.com/track/" + id);
    }

    private void add(String title, String source, JSONArray tracks, int skipped) throws Exception {
        StringBuilder id = new StringBuilder("file:");
        // The id is "file:" plus 64 hex digits, so re-importing the same file and title reproduces
        // the same id.
        for (byte value : MessageDigest.getInstance("SHA-256")
                .digest((source + ":" + title).getBytes(StandardCharsets.UTF_8)))
            id.append(String.format(Locale.ROOT, "%02x", value & 255));
        playlists.put(new JSONObject().put("id", id.toString()).put("title", title)
                .put("total", tracks.length()).put("tracks", tracks).put("skipped", skipped).put("fileImport", true));
    }

    private static String column(String value) {
        // Header names are compared with case and punctuation removed, so "Track URI" becomes
        // "trackuri".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private void csv(String text, String fileName) throws Exception {
        List<List<String>> rows = csvRows(text);
        if (rows.isEmpty()) return;
        Map<String, Integer> columns = new HashMap<>();
        List<String> header = rows.get(0);
        // When two headers normalise to the same key, the later column wins.
        for (int i = 0; i < header.size(); i++) columns.put(column(header.get(i)), i);
        // Aliases are tried in order, so a specific "trackuri" column is preferred over a generic
        // "uri".
        int uri = index(columns, "trackuri", "spotifyuri", "spotifytrackuri", "trackurl", "spotifyurl", "trackid", "uri", "url");
        int title = index(columns, "trackname", "tracktitle", "songname", "title", "name");
        int artist = index(columns, "artistnames", "artistname", "artists", "artist");
        int playlist = index(columns, "playlistname", "playlist");
        // Only the URI and title columns are checked; with no artist column, cell gives each row
        // an empty artist.
        if (uri < 0 || title < 0) throw new IOException(
                "This CSV needs Track URI (or Track URL), Track Name, and Artist Name columns. Export with Spotify track links included.");
        // The linked map keeps playlists in the order their names first appear.
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        Map<String, Integer> skipped = new HashMap<>();
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            // A blank line parses as one empty cell and is ignored.
            if (row.size() == 1 && row.get(0).trim().isEmpty()) continue;
            String name = playlist < 0 ? fileName.replaceFirst("(?i)\\.csv$", "") : cell(row, playlist);
            if (name.isEmpty()) name = "Imported playlist";
            // The group is created before parsing, so a playlist whose rows all fail still appears
            // with its skipped count.
            JSONArray tracks = groups.computeIfAbsent(name, key -> new JSONArray());
            JSONObject parsed = track(cell(row, uri), cell(row, title), cell(row, artist), 0);
            if (parsed == null) skipped.put(name, skipped.getOrDefault(name, 0) + 1);
            else tracks.put(parsed);
        }
        for (String name : groups.keySet()) add(name, fileName + ":" + name, groups.get(name), skipped.getOrDefault(name, 0));
    }

    private static String cell(List<String> row, int index) {
        return index >= 0 && index < row.size() ? row.get(index) : "";
    }

    private static int index(Map<String, Integer> columns, String... names) {
        for (String name : names) if (columns.containsKey(name)) return columns.get(name);
        return -1;
    }

    /** Parses the common comma (and semicolon-delimited) CSV variants without third-party dependencies. */
    static List<List<String>> csvRows(String text) throws IOException {
        // The delimiter is chosen from the first line only: any semicolon there selects ';' for
        // the whole file.
        int firstLine = text.indexOf('\n');
        String first = firstLine < 0 ? text : text.substring(0, firstLine);
        char delimiter = first.contains(";") ? ';' : ',';
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            if (value == '"') {
                // Inside quotes a doubled quote is a literal quote, so "a ""b""" gives a "b". A
                // quote in the middle of an unquoted cell is kept as text, and any other quote
                // toggles quoting.
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else if (!quoted && cell.length() != 0) cell.append(value);
                else quoted = !quoted;
            } else if (!quoted && (value == delimiter || value == '\n' || value == '\r')) {
                row.add(cell.toString()); cell.setLength(0);
                if (value != delimiter) {
                    rows.add(row); row = new ArrayList<>();
                    // "\r\n" ends one row; a lone '\r' or '\n' also ends a row.
                    if (value == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                }
            } else cell.append(value);
        }
        if (quoted) throw new IOException("The CSV has an unfinished quoted field.");
        // A final row without a trailing newline is kept, but text ending in a newline adds no
        // empty row.
        if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
        return rows;
    }
}
