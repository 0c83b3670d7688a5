/*
 * Shows the playback service's upcoming queue, the current track and the shuffle and repeat modes
 * in a sheet, and sends every edit back to the service. The items list mirrors the service queue
 * entries after queueIndex. update() refreshes the header and controls on each call, but rebuilds
 * the rows only when the service's queueRevision differs from the cached revision and no drag is
 * active. Swipe, dialog removal and drag drops call the service first, then reset revision to -1
 * so the next update() always rebuilds. During a drag only the local list moves, and the full id
 * order is sent when the row is dropped.
 */
package com.garrator.craveplay;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

// Bottom sheet to view/edit the upcoming queue: drag to reorder, swipe or long-press to remove,
// tap to jump. Reads/writes the service's upcoming queue.
final class QueueSheet extends PlayerSheet {
  /**
   * Snapshot of the service queue entries after the current one, in display order; the adapter and
   * all gestures index into it by adapter position.
   */
  final ArrayList<JSONObject> items = new ArrayList<>();
  final RecyclerView list;
  final ItemTouchHelper touch;
  final Rows adapter;
  final TextView count;
  final TextView empty;
  final TextView clear;
  final TextView shuffle;
  final TextView repeat;
  /**
   * queueRevision the rows were last built from; -1 forces the next update() to rebuild.
   */
  long revision = -1;
  /**
   * Set when a drag starts and cleared on drop; while true, update() leaves items alone so the
   * drag is not undone by a rebuild.
   */
  boolean dragging;
  final ImageView currentArt;
  final TextView currentTitle;
  final TextView currentArtist;
  final ImageButton toggle;
  String currentId = "";
  /**
   * Ids already passed to cacheArtwork, so each missing image is requested at most once per sheet.
   */
  final Set<String> artRequested = new HashSet<>();

  /**
   * Sets an image view to the cached artwork file for id, or to the note icon while that file does
   * not exist.
   */
  void art(ImageView art, String id) {
    File file = a.artworkFile(id);
    // The tag key changes when the file appears or is rewritten, e.g. "abc:0" before caching and
    // "abc:1700" after, so a rebound or refreshed view reloads only then.
    String stamp = id + ":" + (file.isFile() ? file.lastModified() : 0L);
    if (stamp.equals(art.getTag())) return;
    art.setTag(stamp);
    if (file.isFile()) art.setImageBitmap(artwork(file, a.dp(48)));
    else {
      art.setImageResource(R.drawable.ic_music_note);
      // HashSet.add returns false for a repeat id, which skips a second request.
      if (artRequested.add(id)) a.cacheArtwork(id);
    }
  }

  QueueSheet(MainActivity activity) {
    super(activity);
    LinearLayout top = row();
    top.addView(label(L10n.t(activity, "Queue"), 24, Color.WHITE, true), new LinearLayout.LayoutParams(0, -2, 1));
    clear = label(L10n.t(activity, "Clear added songs"), 13, 0xffbdbdbd, false);
    clear.setPadding(activity.dp(8), activity.dp(10), 0, activity.dp(10));
    // Refreshes at once, because update() only rebuilds the rows when the revision changes.
    clear.setOnClickListener(v -> {
      if (a.playbackService != null) a.playbackService.clearAddedQueue();
      update();
    });
    top.addView(clear);
    box.addView(top);

    TextView nowHeader = label(L10n.t(activity, "Now playing"), 13, 0xffbbbbbb, false);
    nowHeader.setPadding(0, activity.dp(12), 0, activity.dp(8));
    box.addView(nowHeader);
    LinearLayout current = row();
    currentArt = new ImageView(activity);
    currentArt.setImageResource(R.drawable.ic_music_note);
    currentArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
    current.addView(currentArt, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
    LinearLayout currentText = new LinearLayout(activity);
    currentText.setOrientation(LinearLayout.VERTICAL);
    currentText.setPadding(activity.dp(12), 0, 0, 0);
    currentTitle = label("", 17, 0xff1ed760, true);
    currentTitle.setSingleLine(); currentTitle.setEllipsize(TextUtils.TruncateAt.END);
    currentArtist = label("", 13, 0xffbcbcbc, false);
    currentArtist.setSingleLine();
    currentText.addView(currentTitle); currentText.addView(currentArtist);
    current.addView(currentText, new LinearLayout.LayoutParams(0, -2, 1));
    // Sends a toggle control message through the activity, then refreshes the play or pause icon.
    toggle = icon(R.drawable.ic_pause, "Pause", () -> {
      try { activity.handleSpotifyMessage(new JSONObject().put("kind", "control").put("action", "toggle")); }
      catch (Exception ignored) {}
      update();
    });
    current.addView(toggle, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
    box.addView(current);

    count = label("", 14, 0xffbbbbbb, true);
    count.setPadding(0, activity.dp(18), 0, activity.dp(8));
    box.addView(count);
    empty = label(L10n.t(activity, "Your queue is empty"), 15, 0xffbbbbbb, false);
    empty.setPadding(0, activity.dp(22), 0, activity.dp(22));
    box.addView(empty);

    list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setItemAnimator(null);
    adapter = new Rows();
    list.setAdapter(adapter);
    // Zero height with weight 1 lets the list take the height left over by the header and mode
    // rows.
    box.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
    touch = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
      // Drag starts only from a row's handle, wired in onCreateViewHolder; long press opens the
      // remove dialog instead.
      @Override public boolean isLongPressDragEnabled() { return false; }
      @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        int fromPos = from.getBindingAdapterPosition(), toPos = to.getBindingAdapterPosition();
        if (fromPos < 0 || toPos < 0 || fromPos == toPos) return false;
        // Called once per step the row crosses, e.g. [A,B,C] moving 0 to 1 gives [B,A,C]; the
        // service is not told until the drop.
        JSONObject moved = items.remove(fromPos); items.add(toPos, moved);
        adapter.notifyItemMoved(fromPos, toPos); return true;
      }
      @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getBindingAdapterPosition();
        // Only left swipes are enabled; the position is checked because the row may already be
        // unbound.
        if (pos >= 0 && pos < items.size() && a.playbackService != null) {
          a.playbackService.removeUpcoming(QueueEdits.id(items.get(pos))); revision = -1; update();
        }
      }
      @Override public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int state) {
        super.onSelectedChanged(viewHolder, state); if (state == ItemTouchHelper.ACTION_STATE_DRAG) dragging = true;
      }
      @Override public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView also runs after swipes, so the flag limits the reorder call to finished drags.
        if (dragging) {
          dragging = false; ArrayList<String> ids = new ArrayList<>();
          for (JSONObject item : items) ids.add(QueueEdits.id(item));
          if (a.playbackService != null) a.playbackService.reorderUpcoming(ids);
          // Posting runs the rebuild after the touch helper has finished releasing the dragged
          // view.
          revision = -1; list.post(QueueSheet.this::update);
        }
      }
    });
    touch.attachToRecyclerView(list);

    LinearLayout modes = row();
    shuffle = label(L10n.t(activity, "Shuffle"), 14, 0xffffffff, true);
    repeat = label(L10n.t(activity, "Repeat"), 14, 0xffffffff, true);
    for (TextView mode : new TextView[]{shuffle, repeat}) {
      mode.setGravity(Gravity.CENTER); mode.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
      modes.addView(mode, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
    }
    shuffle.setOnClickListener(v -> { if (a.playbackService != null) a.playbackService.toggleShuffle(); update(); });
    repeat.setOnClickListener(v -> { if (a.playbackService != null) a.playbackService.cycleRepeat(); update(); });
    box.addView(modes);
    // Passes 76% of the display height, e.g. 1824 px on a 2400 px tall screen.
    show((int) (a.getResources().getDisplayMetrics().heightPixels * 0.76));
    update();
  }

  void update() {
    if (!showing()) return;
    PlaybackService service = a.playbackService;
    // Without a service or a managed queue, the sheet shows an empty state and drops stale rows,
    // unless a drag is active.
    if (service == null || !service.queueManaged) {
      currentTitle.setText(L10n.t(a, "Nothing playing")); currentArtist.setText("");
      empty.setVisibility(View.VISIBLE);
      count.setText(L10n.t(a, "Up next")); toggle.setEnabled(false); clear.setVisibility(View.GONE);
      if (!dragging && !items.isEmpty()) { items.clear(); revision = -1; adapter.notifyDataSetChanged(); }
      return;
    }
    currentTitle.setText(service.spotifyTrack.optString("title"));
    currentArtist.setText(service.spotifyTrack.optString("artist"));
    currentId = service.spotifyTrack.optString("id");
    art(currentArt, currentId);
    // Refreshes artwork on visible rows without rebinding them, so a file that has appeared since
    // binding is shown; the stamp check leaves unchanged rows untouched.
    for (int index = 0; index < list.getChildCount(); index++) {
      Holder row = (Holder) list.getChildViewHolder(list.getChildAt(index));
      int position = row.getBindingAdapterPosition();
      if (position >= 0 && position < items.size())
        art(row.art, items.get(position).optString("id"));
    }
    boolean playing = service.player != null && service.player.getPlayWhenReady();
    toggle.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    toggle.setContentDescription(L10n.t(a, playing ? "Pause" : "Play"));
    toggle.setEnabled(true);
    shuffle.setTextColor(service.shuffleEnabled ? 0xff1ed760 : 0xffffffff);
    // repeatMode 0 shows white "Repeat", 1 green "Repeat", 2 green "Repeat one".
    repeat.setTextColor(service.repeatMode == 0 ? 0xffffffff : 0xff1ed760);
    repeat.setText(L10n.t(a, service.repeatMode == 2 ? "Repeat one" : "Repeat"));
    // The controls above refresh on every call; the list below is rebuilt only for a new revision.
    if (dragging || revision == service.queueRevision) return;
    revision = service.queueRevision; items.clear(); boolean manual = false;
    // Skips the current entry, e.g. queueIndex 2 with 6 entries gives indices 3 to 5 and "Up next
    // · 3".
    for (int index = service.queueIndex + 1; index < service.queue.length(); index++) {
      JSONObject item = service.queue.optJSONObject(index);
      if (item != null) { items.add(item); manual |= QueueEdits.manual(item); }
    }
    // The clear button appears only when at least one upcoming entry is marked as manual.
    clear.setVisibility(manual ? View.VISIBLE : View.GONE);
    count.setText(L10n.t(a, "Up next") + " · " + items.size()); empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    adapter.notifyDataSetChanged();
  }

  final class Rows extends RecyclerView.Adapter<Holder> {
    /**
     * Stable ids let RecyclerView keep matching views to entries across notifyDataSetChanged and
     * moves.
     */
    Rows() { setHasStableIds(true); }
    @Override public long getItemId(int position) {
      String id = QueueEdits.id(items.get(position));
      // Ids that parse as UUIDs use their top 64 bits; any other id falls back to its String hash.
      try { return UUID.fromString(id).getMostSignificantBits(); }
      catch (Exception ignored) { return id.hashCode(); }
    }
    @Override public int getItemCount() { return items.size(); }
    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
      LinearLayout row = row();
      row.setPadding(0, a.dp(8), 0, a.dp(8));
      row.setLayoutParams(new RecyclerView.LayoutParams(-1, a.dp(76)));
      ImageView art = new ImageView(a);
      art.setScaleType(ImageView.ScaleType.CENTER_CROP);
      row.addView(art, new LinearLayout.LayoutParams(a.dp(46), a.dp(46)));
      LinearLayout text = new LinearLayout(a); text.setOrientation(LinearLayout.VERTICAL);
      text.setPadding(a.dp(12), 0, a.dp(6), 0);
      TextView title = label("", 16, 0xffffffff, true), artist = label("", 13, 0xffbcbcbc, false);
      for (TextView tv : new TextView[]{title, artist}) { tv.setSingleLine(); tv.setEllipsize(TextUtils.TruncateAt.END); text.addView(tv); }
      row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
      ImageButton handle = icon(R.drawable.ic_drag, "Drag to reorder", () -> {});
      row.addView(handle, new LinearLayout.LayoutParams(a.dp(44), a.dp(52)));
      Holder holder = new Holder(row, art, title, artist, handle);
      // Consuming ACTION_DOWN starts the drag at once on touch, without a long press.
      handle.setOnTouchListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { touch.startDrag(holder); return true; } return false; });
      row.setOnClickListener(view -> {
        int pos = holder.getBindingAdapterPosition();
        // Taps are ignored while a drag is active, so dropping a row does not also jump to it.
        if (!dragging && pos >= 0 && a.playbackService != null) a.playbackService.playQueueEntry(QueueEdits.id(items.get(pos)));
      });
      row.setOnLongClickListener(view -> {
        int pos = holder.getBindingAdapterPosition();
        if (pos >= 0) {
          // The id is captured before the dialog opens, so Remove acts on the pressed entry even
          // if the rows are rebuilt meanwhile.
          String id = QueueEdits.id(items.get(pos));
          new AlertDialog.Builder(a).setMessage(L10n.t(a, "Remove from queue?"))
              .setPositiveButton(L10n.t(a, "Remove"), (dialog, which) -> {
                if (a.playbackService != null) a.playbackService.removeUpcoming(id);
                revision = -1; update(); }).setNegativeButton(L10n.t(a, "Cancel"), null).show();
        }
        return true;
      });
      return holder;
    }
    @Override public void onBindViewHolder(Holder holder, int position) {
      JSONObject item = items.get(position);
      holder.title.setText(item.optString("title"));
      // Entries marked as manual get a localized "Added by you" suffix after the artist.
      holder.artist.setText(item.optString("artist") + (QueueEdits.manual(item) ? " · " + L10n.t(a, "Added by you") : ""));
      holder.handle.setContentDescription(L10n.t(a, "Drag to reorder") + ": " + item.optString("title"));
      art(holder.art, item.optString("id"));
    }
  }
  /**
   * Holds a row's views so binding and art refresh reach them without looking them up.
   */
  final class Holder extends RecyclerView.ViewHolder {
    final ImageView art; final TextView title, artist; final ImageButton handle;
    Holder(LinearLayout row, ImageView art, TextView title, TextView artist, ImageButton handle) { super(row); this.art = art; this.title=title; this.artist=artist; this.handle=handle; }
  }
}
