/*
 * An IOException whose message and code are read from a JSON error object, with fallback text and
 * code when those fields are absent.
 */
package com.garrator.craveplay;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.json.JSONObject;

final class AudioLookupException extends IOException {
  final String code;

  AudioLookupException(@NonNull JSONObject data) {
    super(data.optString("error", "Could not load this song. Tap Play to retry."));
    code = data.optString("error_kind", data.optString("error_code", "network_failure"));
  }
}
