/*
 * Chooses and parses lyrics from JSON search results and holds them as a list of timed or untimed
 * lines. select filters items through matches, parses each survivor with parse and keeps the
 * best-scoring one. parse reads timestamped syncedLyrics and falls back to plainLyrics, rejecting
 * oversized or blank input. json and restore round-trip a document through storage under the same
 * limits, while canSync and activeAt tell playback whether timed lines apply and which one is
 * current.
 */
package com.garrator.craveplay;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LyricsDocument {

    static final int MAX_TEXT = 150_000;
    static final int MAX_LINES = 1_200;
    static final Pattern STAMP =
        Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?\\]");
    static final Pattern OFFSET =
        Pattern.compile("(?im)^\\[offset:([+-]?\\d+)\\]\\s*$");

    final long id;
    final double duration;
    /**
     * Sorted by time when synced; unsynced lines all carry at = -1.
     */
    final List<Line> lines;
    final boolean synced;

    private LyricsDocument(long id, double duration, List<Line> lines,
                           boolean synced) {
        this.id = id;
        this.duration = duration;
        this.lines = Collections.unmodifiableList(lines);
        this.synced = synced;
    }

    /**
     * Strips accents via NFKD, lowercases, and collapses each run of non-letters and non-digits
     * into one space, so "Café Señor - Día!" becomes "cafe senor dia"; null becomes "".
     */
    static String norm(String value) {
        return Normalizer.normalize(value == null ? "" : value,
                Normalizer.Form.NFKD)
            .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
            .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Keeps only the part before the first separator (comma, semicolon, " & ", feat., ft.,
     * featuring or with), so "A feat. B" and "A, C" both reduce to "a". The value must not be
     * null.
     */
    static String primaryArtist(String value) {
        return norm(value.split(
            "(?i)\\s*(?:,|;| & | feat\\.? | ft\\.? | featuring | with )\\s*",
            2)[0]);
    }

    /**
     * Titles must be equal after norm, and artists must match in full or by primary artist. With a
     * known duration, the item's duration must be positive and within the larger of 3 or 1.5 % of
     * it: ±3.6 at 240, ±3 at 120.
     */
    static boolean matches(JSONObject item, String title, String artist,
                           double duration) {
        if (!norm(title).equals(norm(item.optString("trackName")))) {
            return false;
        }
        String candidate = item.optString("artistName");
        if (!norm(artist).equals(norm(candidate))
            && !primaryArtist(artist).equals(primaryArtist(candidate))) {
            return false;
        }
        double foundDuration = item.optDouble("duration", 0);
        return duration <= 0 || foundDuration > 0
            && Math.abs(duration - foundDuration) <= Math.max(3, duration * .015);
    }

    /**
     * Only the first 20 results are checked. Score: +20 synced, +10 album match when album is
     * non-empty, minus the duration gap when the duration is known; ties keep the earlier item.
     */
    static LyricsDocument select(JSONArray items, String title, String artist,
                                 String album, double duration) {
        LyricsDocument best = null;
        double bestScore = -1;
        // The initial -1 is not a floor: best == null lets the first parsed match win even with a
        // negative score.
        for (int i = 0; i < Math.min(items.length(), 20); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !matches(item, title, artist, duration)) {
                continue;
            }
            LyricsDocument document = parse(item);
            if (document == null) {
                continue;
            }
            // With duration 200, a synced item of duration 202 scores 20 - 2 = 18, beating an
            // unsynced album match of duration 200 at 10.
            double score = (document.synced ? 20 : 0)
                + (norm(album).equals(norm(item.optString("albumName")))
                && !album.isEmpty() ? 10 : 0)
                - (duration > 0 ? Math.abs(duration - document.duration) : 0);
            if (best == null || score > bestScore) {
                best = document;
                bestScore = score;
            }
        }
        return best;
    }

    static LyricsDocument parse(JSONObject item) {
        if (item.optBoolean("instrumental")) {
            return null;
        }
        // Instrumental or oversized items return null without trying plainLyrics; only a synced
        // text yielding no stamps falls through to the plain text.
        String source = item.optString("syncedLyrics", "");
        if (source.length() > MAX_TEXT) {
            return null;
        }
        List<Line> parsed = new ArrayList<>();
        Matcher offset = OFFSET.matcher(source);
        long offsetMillis = 0;
        // Only the first offset tag counts; one outside ±60 s is ignored. A positive offset shows
        // the lines earlier. Shifted times are clamped to 0.
        if (offset.find()) {
            try {
                long value = Long.parseLong(offset.group(1));
                if (value >= -60_000 && value <= 60_000) {
                    offsetMillis = value;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Each stamp on a row adds one entry sharing the row's text, which begins after the last
        // accepted stamp: "[01:02.5][02:10]Hi" gives "Hi" at 62500 and at 130000 ms.
        for (String raw : source.split("\\r?\\n")) {
            Matcher matcher = STAMP.matcher(raw);
            List<Long> times = new ArrayList<>();
            int textStart = 0;
            while (matcher.find()) {
                int seconds = Integer.parseInt(matcher.group(2));
                // Stamps with 60 or more seconds add no entry.
                if (seconds >= 60) {
                    continue;
                }
                String fraction = matcher.group(3);
                // The fraction is right-padded to three digits, so ".5" means 500 ms, ".05" 50 ms
                // and ".123" 123 ms.
                long fractionMillis = fraction == null ? 0
                    : Long.parseLong((fraction + "000").substring(0, 3));
                long time = Long.parseLong(matcher.group(1)) * 60_000L
                    + seconds * 1_000L + fractionMillis;
                // With an offset of +500, a 62500 stamp becomes 62000; a result below zero becomes
                // 0.
                times.add(Math.max(0, time - offsetMillis));
                textStart = matcher.end();
            }
            String text = raw.substring(textStart).trim();
            if (text.length() > 4_000) {
                return null;
            }
            for (long time : times) {
                if (parsed.size() >= MAX_LINES) {
                    return null;
                }
                parsed.add(new Line(time, text));
            }
        }
        // Text repeated by several stamps counts once per stamp toward MAX_TEXT.
        int characters = 0;
        for (Line line : parsed) {
            characters += line.text.length();
            if (characters > MAX_TEXT) {
                return null;
            }
        }
        // Synced means at least one stamp produced an entry; otherwise each plain row is kept,
        // blank rows included, at time -1.
        boolean synced = !parsed.isEmpty();
        if (!synced) {
            String plain = item.optString("plainLyrics", "");
            if (plain.length() > MAX_TEXT) {
                return null;
            }
            for (String raw : plain.split("\\r?\\n")) {
                if (parsed.size() >= MAX_LINES || raw.length() > 4_000) {
                    return null;
                }
                parsed.add(new Line(-1, raw.trim()));
            }
        } else {
            // The sort is stable, so entries with equal times keep their source order before
            // merging.
            parsed.sort(Comparator.comparingLong(line -> line.at));
            List<Line> merged = new ArrayList<>();
            for (Line line : parsed) {
                // Entries that share a time become one line joined by a newline; if either side is
                // empty the other text stands alone, so "" and "Hi" give "Hi".
                if (!merged.isEmpty() && merged.get(merged.size() - 1).at == line.at) {
                    Line previous = merged.remove(merged.size() - 1);
                    merged.add(new Line(line.at, previous.text
                        + (previous.text.isEmpty() || line.text.isEmpty() ? ""
                        : "\n") + line.text));
                } else {
                    merged.add(line);
                }
            }
            parsed = merged;
        }
        // A document made only of blank lines counts as no lyrics.
        boolean empty = true;
        for (Line line : parsed) {
            if (!line.text.isEmpty()) {
                empty = false;
                break;
            }
        }
        if (empty) {
            return null;
        }
        return new LyricsDocument(item.optLong("id"),
            item.optDouble("duration", 0), parsed, synced);
    }

    /**
     * Uses the same tolerance as matches, but an unknown duration on either side still allows
     * syncing.
     */
    boolean canSync(double actualDuration) {
        return synced && (actualDuration <= 0 || duration <= 0
            || Math.abs(duration - actualDuration)
            <= Math.max(3, duration * .015));
    }

    /**
     * Binary search for the last line at or before position: lines at 0, 5000 and 9000 with
     * position 6000 give 1. It returns -1 before the first line or when there are no lines, and
     * relies on lines being sorted.
     */
    int activeAt(long position) {
        int low = 0;
        int high = lines.size() - 1;
        int active = -1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (lines.get(middle).at <= position) {
                active = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return active;
    }

    /**
     * Each line becomes a two-element [at, text] array, the form restore reads back.
     */
    JSONObject json() throws JSONException {
        JSONArray saved = new JSONArray();
        for (Line line : lines) {
            saved.put(new JSONArray().put(line.at).put(line.text));
        }
        return new JSONObject().put("id", id).put("duration", duration)
            .put("synced", synced).put("lines", saved);
    }

    /**
     * Re-applies the parse limits, and for synced documents requires times that are non-negative
     * and never decrease. A missing or mistyped field throws and yields null, like any other
     * failure; an empty line list also gives null.
     */
    static LyricsDocument restore(JSONObject value) {
        try {
            JSONArray saved = value.getJSONArray("lines");
            if (saved.length() > MAX_LINES) {
                return null;
            }
            List<Line> restored = new ArrayList<>();
            boolean synced = value.getBoolean("synced");
            long previous = -1;
            int characters = 0;
            for (int i = 0; i < saved.length(); i++) {
                JSONArray line = saved.getJSONArray(i);
                String text = line.getString(1);
                characters += text.length();
                long at = line.getLong(0);
                if (characters > MAX_TEXT || text.length() > 4_000
                    || synced && (at < 0 || at < previous)) {
                    return null;
                }
                restored.add(new Line(at, text));
                previous = at;
            }
            return restored.isEmpty() ? null : new LyricsDocument(
                value.optLong("id"), value.optDouble("duration"), restored,
                synced);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * at is in milliseconds, or -1 for unsynced lines.
     */
    static final class Line {

        final long at;
        final String text;

        Line(long at, String text) {
            this.at = at;
            this.text = text;
        }

    }

}
