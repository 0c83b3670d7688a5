/*
 * Reads the playback start timeout from the JSON stored under policy in the app_updates
 * preferences, falling back to 3000 ms when it is missing, unreadable or outside 500–120 000 ms.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class PlaybackStartPolicy {
  static final long DEFAULT_MS = 3_000L;
  static final long MIN_MS = 500L;
  static final long MAX_MS = 120_000L;

  private PlaybackStartPolicy() {}

  static long timeout(Context context) {
    long value = DEFAULT_MS;
    try {
      SharedPreferences preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
      value = parse(new JSONObject(preferences.getString("policy", "{}")));
    } catch (Exception ignored) {
    }
    return value;
  }

  static long parse(JSONObject policy) {
    long value = policy.optLong("playbackStartTimeoutMs", DEFAULT_MS);
    // E.g. 200 or 200 000 give 3000; 5000 stays 5000.
    return value < MIN_MS || value > MAX_MS ? DEFAULT_MS : value;
  }
}
