/*
 * Keeps a list of recently opened artists, playlists and albums in shared preferences under
 * "entries", capped at the eight newest by playedAt. It also keeps a "pending" queue of up to
 * sixteen destinations whose title or artwork still has to be resolved. remember and openArtist
 * build a destination, fill gaps from a stored entry through useCached, validate it with clean and
 * store it with saveEntry. They enqueue it when validation fails or artwork is missing. refresh
 * then works through a snapshot of the queue on the single worker thread through resolver.
 * revision counts enqueues, so a pass that overlapped new requests schedules another pass.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecentHome {
    /**
     * Preference file name; the "entries" and "pending" keys each hold a JSON array serialized as
     * a string.
     */
    static final String PREFS = "recent_home";
    /**
     * One thread, so resolution passes never run concurrently with each other.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Default resolver hands the item's JSON text to LocalExtractor; the field is not final, so it
     * can be reassigned, and whatever it returns is only stored if it passes clean.
     */
    static Resolver resolver = (context, item) -> LocalExtractor.extract(
            context, "recent_destination", item.toString());
    /**
     * True while a worker pass is queued or running; set and cleared under the class lock, and
     * checked by refresh to avoid starting a second pass.
     */
    static volatile boolean running;
    /**
     * Incremented by every enqueue and only changed under the class lock; refresh compares it
     * before and after a pass to detect requests that arrived meanwhile.
     */
    static long revision;

    interface Resolver {
        JSONObject resolve(Context context, JSONObject item) throws Exception;
    }

    /**
     * Returns the stored entries in saved order (newest first), or an empty array when nothing is
     * stored or the stored text does not parse.
     */
    static synchronized JSONArray snapshot(Context context) {
        return read(context, "entries");
    }

    /**
     * Starts a pass over any requests still pending from earlier runs; it does nothing when the
     * queue is empty.
     */
    static void initialize(Context context) {
        refresh(context);
    }

    /**
     * Replaces any stored entry with the same key by the cleaned entry, keeps the older artwork
     * and collectionKey when the new one lacks them, and keeps the later time. Example: stored
     * album:X has playedAt 500 and artwork a, and X is saved with 300 and no artwork. The result
     * is one entry with artwork a and playedAt 500.
     */
    static synchronized void saveEntry(Context context, JSONObject entry, long playedAt) throws Exception {
        JSONObject clean = clean(entry);
        // Invalid entries are dropped silently and the stored list is left unchanged.
        if (clean == null) return;
        JSONArray existing = read(context, "entries");
        List<JSONObject> entries = new ArrayList<>();
        for (int index = 0; index < existing.length(); index++) {
            JSONObject item = existing.getJSONObject(index);
            if (!item.optString("key").equals(clean.getString("key"))) {
                entries.add(item);
                continue;
            }
            if (clean.optString("artwork").isEmpty()) {
                clean.put("artwork", item.optString("artwork"));
            }
            if (!clean.has("collectionKey") && item.has("collectionKey")) {
                clean.put("collectionKey", item.getString("collectionKey"));
            }
            // Keep the latest play time of the merged entries.
            playedAt = Math.max(playedAt, item.optLong("playedAt"));
        }
        // Set after the merge loop, because clean never copies playedAt.
        clean.put("playedAt", playedAt);
        entries.add(clean);
        // Sorted newest first, so the cap below drops the oldest plays.
        entries.sort((first, second) -> Long.compare(second.optLong("playedAt"),
                first.optLong("playedAt")));
        JSONArray result = new JSONArray();
        for (JSONObject item : entries) {
            // At most eight entries survive; any beyond the eighth newest are discarded.
            if (result.length() == 8) break;
            result.put(item);
        }
        // apply updates the in-memory preferences at once, so a read right after this sees the new
        // list even before the disk write ends.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("entries", result.toString()).apply();
    }

    /**
     * Chooses the destination in three steps. It starts from current's recentDestination. A
     * "library:" queue context whose stored collection is a playlist or album replaces it. An
     * explicit artist, playlist or album context then overrides both when the type or id differs.
     */
    static synchronized void remember(Context context, JSONObject current, String queueContext) {
        try {
            JSONObject destination = current.optJSONObject("recentDestination");
            // Eight characters is the length of "library:", so "library:abc" gives collection key
            // "abc".
            String collectionKey = queueContext.startsWith("library:")
                    ? queueContext.substring(8) : "";
            if (!collectionKey.isEmpty()) {
                JSONObject collections = MusicLibrary.read(context).optJSONObject("collections");
                JSONObject collection = collections == null ? null
                        : collections.optJSONObject(collectionKey);
                if (collection != null && Arrays.asList("playlist", "album")
                        .contains(collection.optString("type"))) {
                    String id = collection.optString("id", collectionKey);
                    // A collection id that is not 22 alphanumerics is replaced by the collection
                    // key; clean accepts such ids only for playlists whose key marks a local
                    // collection.
                    if (!id.matches("[A-Za-z0-9]{22}")) id = collectionKey;
                    destination = new JSONObject()
                            .put("type", collection.optString("type"))
                            .put("id", id)
                            .put("title", collection.optString("title"))
                            .put("artwork", collection.optString("artwork"))
                            .put("collectionKey", collectionKey);
                }
            }
            if (queueContext.startsWith("artist:") || queueContext.startsWith("playlist:")
                    || queueContext.startsWith("album:")) {
                // The limit of 2 keeps any further colons inside the id, so "album:a:b" gives type
                // album and id "a:b".
                String[] parts = queueContext.split(":", 2);
                // An explicit artist, playlist or album queue context replaces a destination whose
                // type or id differs.
                if (destination == null || !parts[0].equals(destination.optString("type"))
                        || !parts[1].equals(destination.optString("id"))) {
                    // The new destination has no title, so clean rejects it unless useCached finds
                    // a stored title; it is then enqueued for resolution below.
                    destination = new JSONObject().put("type", parts[0]).put("id", parts[1]);
                }
            }
            if (destination == null) return;
            long now = System.currentTimeMillis();
            // Works on a copy made from the JSON text, so the caller's current object is not
            // changed.
            JSONObject selected = useCached(context, new JSONObject(destination.toString()));
            selected.put("playedAt", now);
            JSONObject clean = clean(selected);
            if (clean != null) saveEntry(context, clean, now);
            // Enqueues the uncopied selected object, which still carries playedAt, when it failed
            // validation or has no accepted artwork.
            if (clean == null || clean.optString("artwork").isEmpty()) {
                enqueue(context, selected);
            }
        } catch (Exception ignored) {}
        // Runs even when a step above threw, so earlier pending requests still get processed.
        refresh(context);
    }

    /**
     * Accepts only artist objects with a 22-character alphanumeric id; anything else is ignored
     * without error.
     */
    static void openArtist(Context context, JSONObject artist) {
        try {
            if (!"artist".equals(artist.optString("type"))
                    || !artist.optString("id").matches("[A-Za-z0-9]{22}")) return;
            JSONObject selected = useCached(context, new JSONObject(artist.toString()))
                    .put("playedAt", System.currentTimeMillis());
            JSONObject clean = clean(selected);
            // Saving and the queue change happen under one lock, so a worker pass never sees the
            // entry saved but the queue not yet updated.
            synchronized (RecentHome.class) {
                if (clean != null) saveEntry(context, clean, selected.getLong("playedAt"));
                if (clean != null && !clean.optString("artwork").isEmpty()) {
                    // A complete entry makes any queued lookup for this artist unnecessary.
                    removePending(context, "artist:" + artist.optString("id"));
                } else {
                    enqueue(context, selected);
                }
            }
            refresh(context);
        } catch (Exception ignored) {}
    }

    /**
     * Drops every queued request with the given requestKey; it takes no lock itself, and every
     * caller shown holds the class lock.
     */
    static void removePending(Context context, String key) throws Exception {
        JSONArray old = read(context, "pending");
        JSONArray result = new JSONArray();
        for (int index = 0; index < old.length(); index++) {
            JSONObject item = old.getJSONObject(index);
            if (!key.equals(item.optString("requestKey"))) result.put(item);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("pending", result.toString()).apply();
    }

    /**
     * The request key is type:id, falling back to trackId when id is absent. The new item goes
     * first and older copies with the same key are dropped. The queue is cut at sixteen, so the
     * oldest requests fall off.
     */
    static synchronized void enqueue(Context context, JSONObject item) throws Exception {
        String key = item.optString("type") + ":" + item.optString("id", item.optString("trackId"));
        item.put("requestKey", key);
        JSONArray old = read(context, "pending");
        JSONArray result = new JSONArray().put(item);
        for (int index = 0; index < old.length() && result.length() < 16; index++) {
            if (!key.equals(old.getJSONObject(index).optString("requestKey"))) {
                result.put(old.getJSONObject(index));
            }
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("pending", result.toString()).apply();
        // Tells a running pass that its snapshot is out of date.
        revision++;
    }

    static void refresh(Context context) {
        // Only the application context is captured by the worker, so no shorter-lived context is
        // kept alive by a queued pass.
        Context app = context.getApplicationContext();
        final JSONArray pending;
        final long started;
        synchronized (RecentHome.class) {
            // The queue is read once here; the pass works on this snapshot and never sees later
            // enqueues.
            if (running || (pending = read(app, "pending")).length() == 0) return;
            running = true;
            started = revision;
        }
        worker.execute(() -> {
            try {
                for (int index = 0; index < pending.length(); index++) {
                    JSONObject item = pending.optJSONObject(index);
                    if (item == null) continue;
                    // Drop requests whose entry already has artwork.
                    synchronized (RecentHome.class) {
                        // Looks up by type:id even when the request key was built from trackId.
                        JSONObject ready = find(app, item.optString("type")
                                + ":" + item.optString("id"));
                        if (ready != null && !ready.optString("artwork").isEmpty()) {
                            try { removePending(app, item.optString("requestKey")); }
                            catch (Exception ignored) {}
                            continue;
                        }
                    }
                    try {
                        // Resolved outside the lock, so a slow lookup does not block saves and
                        // enqueues from other threads.
                        JSONObject metadata = resolver.resolve(app, item);
                        synchronized (RecentHome.class) {
                            // Invalid metadata leaves the request in the queue for a later pass.
                            if (clean(metadata) == null) continue;
                            // Uses the request's playedAt because clean drops any time carried by
                            // the metadata.
                            saveEntry(app, metadata, item.optLong("playedAt"));
                            JSONArray current = read(app, "pending");
                            JSONArray remaining = new JSONArray();
                            for (int old = 0; old < current.length(); old++) {
                                JSONObject oldItem = current.getJSONObject(old);
                                // Keeps a matching request that was re-enqueued with a later
                                // playedAt. Example: the snapshot item has 100, and it is enqueued
                                // again at 200 during resolution. The 200 request stays for the
                                // next pass.
                                if (!oldItem.optString("requestKey").equals(item.optString("requestKey"))
                                        || oldItem.optLong("playedAt") > item.optLong("playedAt")) {
                                    remaining.put(oldItem);
                                }
                            }
                            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                    .edit().putString("pending", remaining.toString()).apply();
                        }
                    } catch (Exception ignored) {}
                }
            } finally {
                boolean changed;
                synchronized (RecentHome.class) {
                    running = false;
                    // Any enqueue since the pass started changes revision.
                    changed = revision != started;
                }
                // Starts a fresh pass with a new snapshot; refresh returns at once if the queue is
                // now empty.
                if (changed) refresh(app);
            }
        });
    }

    /**
     * Linear search of the stored entries by their type:id key; returns null when absent.
     */
    static synchronized JSONObject find(Context context, String key) {
        JSONArray entries = read(context, "entries");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item != null && key.equals(item.optString("key"))) return item;
        }
        return null;
    }

    /**
     * A missing key reads as "[]", and unparsable text also yields an empty array, so callers
     * never get null.
     */
    static JSONArray read(Context context, String key) {
        try {
            return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(key, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Changes and returns the given object. It fills only an empty title and artwork that artwork
     * rejects, and only from a stored entry with the same type:id.
     */
    static JSONObject useCached(Context context, JSONObject item) throws Exception {
        JSONObject cached = find(context, item.optString("type") + ":" + item.optString("id"));
        if (cached != null) {
            if (item.optString("title").isEmpty()) item.put("title", cached.optString("title"));
            if (artwork(item.optString("artwork")).isEmpty()) {
                item.put("artwork", cached.optString("artwork"));
            }
        }
        return item;
    }

    /**
     * Returns the URL unchanged only if it is https, at most 1,500 characters, and its host ends
     * with one of the two allowed CDN suffixes; otherwise returns an empty string.
     */
    static String artwork(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (url.length() <= 1_500 && "https".equals(uri.getScheme()) && host != null
                    && (host.endsWith(".scdn.co") || host.endsWith(".spotifycdn.com"))) return url;
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Builds a new object with only type, id, key, the trimmed title cut to 200 characters,
     * filtered artwork, and collectionKey when under 180 characters. Returns null for null input,
     * another type or an empty title. It also returns null for an id that is not 22 alphanumerics,
     * unless the item is a local-collection playlist whose id equals its key.
     */
    static JSONObject clean(JSONObject item) throws Exception {
        if (item == null) return null;
        String type = item.optString("type");
        String id = item.optString("id");
        String title = item.optString("title").trim();
        String collectionKey = item.optString("collectionKey");
        if (!Arrays.asList("artist", "playlist", "album").contains(type) || title.isEmpty()) {
            return null;
        }
        // A collection key counts as local when it starts with "local:" or matches the
        // liked-collection pattern ending in 64 lowercase hex digits.
        boolean localCollection = collectionKey.startsWith("local:")
                || collectionKey.matches("spotify:liked:[a-f0-9]{64}");
        if (!id.matches("[A-Za-z0-9]{22}")
                && !(type.equals("playlist") && localCollection && id.equals(collectionKey)
                && collectionKey.length() < 180)) {
            return null;
        }
        JSONObject result = new JSONObject()
                .put("type", type)
                .put("id", id)
                .put("key", type + ":" + id)
                .put("title", title.substring(0, Math.min(200, title.length())))
                .put("artwork", artwork(item.optString("artwork")));
        if (!collectionKey.isEmpty() && collectionKey.length() < 180) {
            result.put("collectionKey", collectionKey);
        }
        return result;
    }
}
