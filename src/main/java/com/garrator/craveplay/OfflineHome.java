/*
 * Builds a scrollable screen, hidden until shown elsewhere, that lists downloads the offline index
 * marks complete, newest first, with a Play button on each and two navigation buttons. The
 * constructor creates the scroll view and its vertical content container once. render() clears and
 * rebuilds every child each time it runs, so it can be called again after connectivity or the
 * index changes. Text, shapes and buttons come from helpers on the activity, and labels pass
 * through L10n. Play hands the raw index entry to the activity and then shows its offline UI.
 */
package com.garrator.craveplay;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class OfflineHome {
  final MainActivity activity;
  /**
   * Root view that callers attach; content holds everything render adds.
   */
  final ScrollView view;
  final LinearLayout content;

  OfflineHome(MainActivity activity) {
    this.activity = activity;
    view = new ScrollView(activity);
    // Fill viewport lets a short list still stretch the dark background to the full height.
    view.setFillViewport(true);
    view.setBackgroundColor(0xFF121212);
    content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(activity.dp(24), activity.dp(28), activity.dp(24), activity.dp(28));
    view.addView(content);
    // Starts hidden, and render never changes visibility.
    view.setVisibility(View.GONE);
  }

  void render() {
    // Cleared first so repeated renders replace rows instead of stacking duplicates.
    content.removeAllViews();
    // Read once so the heading, body text and last button all reflect the same connectivity state.
    boolean connected = activity.networkAvailable();
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.spot_icon);
    logo.setContentDescription("Premium");
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(activity.dp(88), activity.dp(88));
    logoParams.bottomMargin = activity.dp(24);
    content.addView(logo, logoParams);
    content.addView(activity.text(L10n.t(activity, connected ? "Your offline library" : "You're offline"), 30, 0xFFF5F7FA));
    TextView body = activity.text(L10n.t(activity, connected ? "Your saved music is ready. You can also browse Spotify again." : "No connection? Your downloaded music is still ready to play."), 16, 0xFFA7A7A7);
    body.setPadding(0, activity.dp(12), 0, activity.dp(24));
    content.addView(body);

    // read returns an empty object when the index is missing or unreadable, so that case ends in
    // the empty card rather than an error.
    JSONObject entries = OfflineStore.read(activity);
    List<JSONObject> complete = new ArrayList<>();
    Iterator<String> keys = entries.keys();
    while (keys.hasNext()) {
      JSONObject item = entries.optJSONObject(keys.next());
      // Only an exact "complete" status is listed; queued, downloading or any other status is left
      // out.
      if ("complete".equals(item.optString("status"))) complete.add(item);
    }
    // Newest first: created 2000 sorts before 1000, and an entry without created counts as 0 and
    // sinks to the end.
    complete.sort((left, right) -> Long.compare(right.optLong("created"), left.optLong("created")));
    // Count suffix only when something is listed, for example the heading plus " · 3" with the
    // number localized.
    TextView section = activity.text(L10n.t(activity, "Saved on this phone") + (complete.isEmpty() ? "" : " · " + L10n.number(activity, complete.size())), 18, 0xFFF5F7FA);
    section.setPadding(0, 0, 0, activity.dp(12));
    content.addView(section);

    if (complete.isEmpty()) {
      LinearLayout empty = new LinearLayout(activity);
      empty.setOrientation(LinearLayout.VERTICAL);
      empty.setPadding(activity.dp(20), activity.dp(22), activity.dp(20), activity.dp(22));
      empty.setBackground(activity.shape(0xFF242424, 20));
      empty.addView(activity.text(L10n.t(activity, "No downloads yet"), 20, 0xFFF5F7FA));
      TextView hint = activity.text(L10n.t(activity, "When you're connected, tap Download on a song to save it here for your next trip."), 15, 0xFFA7A7A7);
      hint.setPadding(0, activity.dp(10), 0, 0);
      empty.addView(hint);
      content.addView(empty);
    }
    // Runs zero times when the list is empty, so the empty card and the rows never appear
    // together.
    for (JSONObject item : complete) {
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(10));
      row.setBackground(activity.shape(0xFF242424, 16));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = activity.dp(12);
      content.addView(row, params);
      // Uses the first title key when present, else title, else an empty string.
      row.addView(activity.text(item.optString("spotify_title", item.optString("title")), 18, 0xFFF5F7FA));
      row.addView(activity.text(L10n.t(activity, item.optBoolean("audio") ? "Audio · Available offline" : "Video · Available offline"), 13, 0xFFA7A7A7));
      // The lambda captures this row's entry; playback starts before the offline UI is shown.
      row.addView(activity.button(L10n.t(activity, "▶  Play"), () -> {
        activity.playOffline(item);
        activity.offlineUi.show();
      }));
    }

    Button manage = activity.button(L10n.t(activity, "Manage downloads"), () -> activity.offlineUi.show());
    LinearLayout.LayoutParams manageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48));
    manageParams.topMargin = activity.dp(24);
    content.addView(manage, manageParams);
    // The action is openHome in both states; only the label depends on connectivity.
    Button spotify = activity.button(L10n.t(activity, connected ? "Open Spotify" : "Try connecting again"), activity::openHome);
    LinearLayout.LayoutParams spotifyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48));
    spotifyParams.topMargin = activity.dp(10);
    content.addView(spotify, spotifyParams);
  }
}
