/*
 * Builds the per-track action menu as a sized dialog: a header with placeholder artwork, title and
 * artist, then a scrollable column of action rows that each dismiss the sheet before calling back
 * into the activity. Which rows appear and how they are labelled is decided once, from a single
 * library snapshot taken while the sheet is built: liked state, hidden state for playlist-like
 * contexts, playlist membership and whether the track is stored. After showing, update swaps the
 * placeholder for the cached artwork file when it exists, and the artwork cache is asked to fetch
 * it.
 */
package com.garrator.craveplay;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

final class TrackMenuSheet extends PlayerSheet {
    final JSONObject track;
    final String context;
    final ImageView artwork;
    /**
     * Path of the artwork file currently displayed; empty while the placeholder is shown, so
     * update can skip decoding the same file twice.
     */
    String artPath="";

    TrackMenuSheet(MainActivity activity, JSONObject track, String context) {
        super(activity);
        this.track=track;
        this.context=context;
        LinearLayout header=row();
        artwork=new ImageView(activity);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.setImageResource(R.drawable.ic_music_note);
        header.addView(artwork,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        LinearLayout text=new LinearLayout(a); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(a.dp(12),0,0,0);
        TextView title=label(track.optString("title"),18,Color.WHITE,true); title.setMaxLines(2); text.addView(title);
        TextView artist=label(track.optString("artist"),14,0xffbcbcbc,false); artist.setPadding(0,a.dp(5),0,0); text.addView(artist);
        // Zero width with weight 1 lets the text column take whatever width the fixed 48dp artwork
        // leaves.
        header.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2); hp.bottomMargin=a.dp(14); box.addView(header,hp);
        ScrollView scroll=new ScrollView(a); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout actions=new LinearLayout(a); actions.setOrientation(LinearLayout.VERTICAL); scroll.addView(actions);
        // Zero height with weight 1 makes the action list fill the space under the header, so a
        // long list scrolls inside the dialog instead of growing it.
        box.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        add(actions,R.drawable.ic_share,"Share",()->a.shareTrack(track));
        // The library may be null; every label below is fixed from this snapshot and does not
        // refresh while the sheet stays open.
        JSONObject library = LibraryViewState.get(a).snapshot().library;
        final boolean stored = library != null && MusicLibrary.liked(library, track.optString("id"));
        add(actions,R.drawable.ic_heart,stored?"Remove from Liked Songs":"Add to Liked Songs",()->a.toggleLikedTrack(track));
        add(actions,R.drawable.ic_add_circle,"Add to playlist",()->a.choosePlaylist(track));
        // Hiding is offered only for a non-empty context whose key starts with one of the three
        // prefixes; an empty context skips the key lookups entirely.
        if (!context.isEmpty() && (MusicLibrary.contextKey(context).startsWith("playlist:")
                || MusicLibrary.contextKey(context).startsWith("local:")
                || MusicLibrary.contextKey(context).startsWith("spotify:liked:"))) {
            final boolean hiddenHere = library != null && MusicLibrary.hidden(library, context, track.optString("id"));
            // The action passes the negation of the current state, so the same row hides or
            // unhides.
            add(actions,R.drawable.ic_hide,hiddenHere?"Unhide in this playlist":"Hide in this playlist",()->a.setTrackHidden(track,context,!hiddenHere));
        }
        add(actions,R.drawable.ic_queue_add,"Add to Queue",()->a.addTrackToQueue(track));
        add(actions,R.drawable.ic_queue,"Go to Queue",a::showQueue);
        add(actions,R.drawable.ic_download_audio,"Download",()->a.downloadSpotifyTrack(track));
        JSONObject collections = library == null ? null : library.optJSONObject("collections");
        JSONObject collection = collections == null ? null : collections.optJSONObject(MusicLibrary.contextKey(context));
        // Offered only when the collection stored under this context's key has type "playlist";
        // the edit runs on the libraryWrites executor, posts publishSpotifyState to main on
        // success and hands any exception to libraryWriteFailed.
        if (collection != null && "playlist".equals(collection.optString("type")))
            add(actions,R.drawable.ic_hide,"Remove from playlist",()->a.libraryWrites.execute(()->{try{
                MusicLibrary.editPlaylist(a,new JSONObject().put("action","removeTrack").put("key",MusicLibrary.contextKey(context)).put("id",track.getString("id")));
                a.main.post(a::publishSpotifyState);}catch(Exception e){a.libraryWriteFailed(e);}}));
        // Offered only when the track id is a key of the library's tracks object; the removal is
        // queued only after the user confirms in the alert.
        if (library != null && library.optJSONObject("tracks") != null && library.optJSONObject("tracks").has(track.optString("id")))
            add(actions,R.drawable.ic_hide,"Delete from library",()->new AlertDialog.Builder(a).setMessage(L10n.f(a,"Delete {title} from the library and all playlists?","title",track.optString("title"))).setNegativeButton(L10n.t(a,"Cancel"),null).setPositiveButton(L10n.t(a,"Delete"),(d,w)->a.libraryWrites.execute(()->{try{MusicLibrary.remove(a,track.getString("id"));a.main.post(a::publishSpotifyState);}catch(Exception e){a.libraryWriteFailed(e);}})).show());
        // Height is the smaller of screen height minus 70dp and a cap of 480dp without a context
        // or 540dp with one, so on a short screen the screen bound wins.
        int dialogHeight=Math.min(a.getResources().getDisplayMetrics().heightPixels-a.dp(70),a.dp(context.isEmpty()?480:540));
        show(dialogHeight);
        // Called right after showing so an artwork file that is already cached replaces the
        // placeholder at once.
        update();
        a.cacheArtwork(track.optString("id"));
    }

    /**
     * Builds one row; the untranslated text is localized for both the label and the content
     * description, and tapping either the icon or the row dismisses the sheet before running the
     * action.
     */
    void add(LinearLayout parent,int icon,String text,Runnable action) {
        LinearLayout row=row();
        row.addView(icon(icon,text,()->{dismiss();action.run();}),new LinearLayout.LayoutParams(a.dp(40),a.dp(54)));
        TextView label=label(L10n.t(a,text),17,Color.WHITE,true); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.leftMargin=a.dp(10);
        row.addView(label,lp);
        row.setContentDescription(L10n.t(a,text)); row.setOnClickListener(v->{dismiss();action.run();});
        parent.addView(row,new LinearLayout.LayoutParams(-1,a.dp(56)));
    }

    void update() {
        File file=a.artworkFile(track.optString("id"));
        // Decodes only when the file exists and differs from the one shown, so repeated calls are
        // cheap.
        if(file.isFile()&&!file.getPath().equals(artPath)){artPath=file.getPath();artwork.setImageBitmap(artwork(file,a.dp(48)));}
    }
}
