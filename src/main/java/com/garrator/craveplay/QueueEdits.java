/*
 * Edits a play queue held as a JSON array of objects, where each entry carries a generated id and
 * a flag saying whether the user queued it by hand. Every edit takes the current index and leaves
 * positions up to and including it in place. Only the tail after it is changed. Edits return a new
 * array built from the same entry objects, and entries are matched by their generated id.
 */
package com.garrator.craveplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class QueueEdits {
    static final String ID = "queueEntry";
    static final String MANUAL = "queuedByUser";

    static String id(JSONObject item) {
        return item == null ? "" : item.optString(ID);
    }

    static boolean manual(JSONObject item) {
        return item != null && item.optBoolean(MANUAL);
    }

    /**
     * Copies every key of the source into a new object, so the source is left unchanged. It then
     * sets a fresh random id, overwriting any id already copied, and sets the manual flag. Any
     * JSON failure is rethrown as IllegalArgumentException.
     */
    static JSONObject entry(JSONObject source, boolean manual) {
        try {
            JSONObject item = new JSONObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                item.put(key, source.get(key));
            }
            return item.put(ID, UUID.randomUUID().toString()).put(MANUAL, manual);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Skips slots that are not objects. Entries that already have an id are kept as the same
     * object, and the rest get an id and count as not manual.
     */
    static JSONArray entries(JSONArray source) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            out.put(id(item).isEmpty() ? entry(item, false) : item);
        }
        return out;
    }

    static List<JSONObject> list(JSONArray source) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) out.add(item);
        }
        return out;
    }

    static JSONArray add(JSONArray queue, int current, JSONObject item) {
        List<JSONObject> values = list(queue);
        // Inserts behind any manual entries that follow the current one, so hand-queued items play
        // in the order they were added. For example, with current 2 and manual entries at 3 and 4,
        // the insert goes to 5. Current -1 starts at 0, and a current past the end appends.
        int index = Math.min(values.size(), current + 1);
        while (index < values.size() && manual(values.get(index))) index++;
        values.add(index, entry(item, true));
        return new JSONArray(values);
    }

    static JSONArray reorder(JSONArray queue, int current, List<String> order) {
        List<JSONObject> values = list(queue);
        List<JSONObject> fixed = new ArrayList<>(values.subList(0, Math.min(values.size(), current + 1)));
        Map<String, JSONObject> by = new LinkedHashMap<>();
        for (int i = current + 1; i < values.size(); i++) by.put(id(values.get(i)), values.get(i));
        // Ids in the order that are not in the tail, or that appear a second time, are ignored
        // because the map no longer holds them.
        for (String itemId : order) {
            JSONObject item = by.remove(itemId);
            if (item != null) fixed.add(item);
        }
        // Tail entries missing from the order keep their relative order and go at the end.
        fixed.addAll(by.values());
        return new JSONArray(fixed);
    }

    // After the current index, drops either every manual entry or the entry with the given id.
    static JSONArray remove(JSONArray queue, int current, String target, boolean clearManual) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            // Entries at or before the current index are always kept.
            if (i > current && (clearManual ? manual(item) : id(item).equals(target))) continue;
            out.put(item);
        }
        return out;
    }

    /**
     * Rebuilds the tail with every manual entry first, in its present order. Automatic entries
     * follow, arranged by the ids in the given order array, with unmatched ones appended.
     * Shuffling applies only to the automatic part, so manual entries stay next in line.
     */
    static JSONArray order(JSONArray queue, JSONArray order, int current, boolean shuffle) {
        List<JSONObject> values = list(queue);
        List<JSONObject> fixed = new ArrayList<>(values.subList(0, Math.min(values.size(), current + 1)));
        List<JSONObject> manual = new ArrayList<>();
        List<JSONObject> auto = new ArrayList<>();
        Map<String, JSONObject> by = new LinkedHashMap<>();
        for (int i = current + 1; i < values.size(); i++) {
            JSONObject item = values.get(i);
            if (manual(item)) manual.add(item);
            else by.put(id(item), item);
        }
        for (JSONObject item : list(order)) {
            JSONObject found = by.remove(id(item));
            if (found != null) auto.add(found);
        }
        auto.addAll(by.values());
        if (shuffle) Collections.shuffle(auto);
        fixed.addAll(manual);
        fixed.addAll(auto);
        return new JSONArray(fixed);
    }

    /**
     * Returns the first position whose generated id matches, or -1 when none does.
     */
    static int index(JSONArray queue, String itemId) {
        for (int i = 0; i < queue.length(); i++) {
            if (id(queue.optJSONObject(i)).equals(itemId)) return i;
        }
        return -1;
    }
}
