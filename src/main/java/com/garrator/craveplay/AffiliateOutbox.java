/*
 * Persists outgoing tracking events in a SQLite table keyed by event id, so each event is stored
 * once and survives restarts. Callers add events, or move a JSON array left in preferences into
 * the table once. They then read batches oldest first and acknowledge each delivered id, which
 * deletes it.
 */
package com.garrator.craveplay;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AffiliateOutbox extends SQLiteOpenHelper {
  AffiliateOutbox(Context context) {
    super(context.getApplicationContext(), "affiliate-outbox.sqlite", null, 1);
    setWriteAheadLoggingEnabled(true);
  }

  @Override public void onCreate(SQLiteDatabase database) {
    // The primary key on event_id is what makes adding the same event again a no-op.
    database.execSQL("CREATE TABLE events(event_id TEXT PRIMARY KEY,occurred_at INTEGER NOT NULL,payload TEXT NOT NULL)");
    database.execSQL("CREATE INDEX event_order ON events(occurred_at,event_id)");
  }
  @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

  void add(JSONObject event) throws Exception {
    android.content.ContentValues values = new android.content.ContentValues();
    values.put("event_id", event.getString("event_id"));
    values.put("occurred_at", event.getLong("occurred_at"));
    values.put("payload", event.toString());
    // An ignored insert returns -1 both for a duplicate and for a failure. The lookup therefore
    // treats an existing row as success and only a missing row as an error.
    if (getWritableDatabase().insertWithOnConflict(
        "events", null, values, SQLiteDatabase.CONFLICT_IGNORE) < 0) {
      try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM events WHERE event_id=?",
          new String[]{event.getString("event_id")})) {
        if (!cursor.moveToFirst()) throw new IOException("Could not save tracking event");
      }
    }
  }

  /**
   * All events commit in one transaction, and the preference is cleared only afterwards. If any
   * event fails, the rollback leaves the preference in place for a later retry, where ids already
   * stored are ignored.
   */
  void migrate(SharedPreferences preferences) throws Exception {
    String encoded = preferences.getString("pending", "");
    if (encoded.isEmpty()) return;
    JSONArray events = new JSONArray(encoded);
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      for (int index = 0; index < events.length(); index++) {
        add(events.getJSONObject(index));
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    preferences.edit().remove("pending").commit();
  }

  List<JSONObject> read(int limit) throws Exception {
    ArrayList<JSONObject> events = new ArrayList<>();
    // The ordering matches the event_order index, and ties on time break by id so batches come
    // back in a stable order.
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT payload FROM events ORDER BY occurred_at,event_id LIMIT ?",
        new String[]{Integer.toString(limit)})) {
      while (cursor.moveToNext()) events.add(new JSONObject(cursor.getString(0)));
    }
    return events;
  }

  void acknowledge(String eventId) {
    getWritableDatabase().delete("events", "event_id=?", new String[]{eventId});
  }

  boolean hasPending() {
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM events LIMIT 1", null)) {
      return cursor.moveToFirst();
    }
  }
}
