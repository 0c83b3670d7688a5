/*
 * Keeps the user's library as one JSON document, music-library.json under the OfflineStore root,
 * holding track rows keyed by 22-character id, collection rows keyed by strings such as
 * "playlist:<id>", a recent-plays list and per-context hidden tracks. Each call that writes the
 * file re-reads the whole document, changes it in memory and writes it back through AtomicFile
 * while holding the class lock, so concurrent edits cannot interleave. enqueue stamps a track row
 * with a fresh token and schedules SpotifyDownloadWorker, whose results are applied through update
 * only while that token still matches. snapshot and playableDownload join library rows with
 * OfflineStore download rows to report download status and playable files.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.util.AtomicFile;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicLibrary {
    /**
     * Incremented only after a write has fully succeeded; volatile so unsynchronized readers on
     * other threads see the latest count.
     */
    static volatile long revision=0;
    static synchronized void importSpotifyPlaylist(Context context,JSONObject playlist,JSONArray tracks) throws Exception {
        String id=playlist.getString("id");
        // The key built below uses the same "playlist:<id>" form as saveCollection, so both
        // methods update the same collection row for one playlist.
        if(!id.matches("[A-Za-z0-9]{22}"))
            throw new IllegalArgumentException("Invalid playlist");
        importPlaylist(context,playlist,tracks,"playlist:"+id,false);
    }
    static synchronized void importFilePlaylist(Context context,JSONObject playlist,JSONArray tracks) throws Exception {
        String id=playlist.getString("id");
        // The file id must be "file:" followed by 64 lowercase hex digits; the row is stored under
        // "local:file:…" with the local flag set.
        if(!id.matches("file:[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid file playlist");
        importPlaylist(context,playlist,tracks,"local:"+id,true);
    }
    static synchronized void importLikedSongs(Context context,String account,JSONObject liked,JSONArray tracks)throws Exception{
        if(account==null||account.isEmpty())
            throw new IllegalArgumentException("Spotify account is missing");
        // Collection id is the hex SHA-256 of the account
        byte[] bytes=MessageDigest.getInstance("SHA-256")
                .digest(account.getBytes(StandardCharsets.UTF_8));
        StringBuilder id=new StringBuilder();
        // Masking gives an int from 0 to 255, so each byte prints as exactly two lowercase hex
        // digits and the id is always 64 characters.
        for(byte value:bytes)id.append(String.format(Locale.ROOT,"%02x",value&255));
        String key="liked:"+id;
        // Copies the caller's object through a toString round trip so overwriting id and sourceUrl
        // does not change it.
        JSONObject collection=new JSONObject(liked.toString())
                .put("id",key)
                .put("sourceUrl","https://open.spotify.com/collection/tracks");
        importPlaylist(context,collection,tracks,"spotify:"+key,false);
    }
    private static void importPlaylist(Context context,JSONObject playlist,JSONArray tracks,String key,boolean local)throws Exception{
        JSONObject library=read(context),all=object(library,"tracks"),collections=object(library,"collections");
        JSONArray ids=new JSONArray();
        // Every track is validated before anything is written, so one bad entry throws and leaves
        // the stored library unchanged.
        for(int i=0;i<tracks.length();i++){
            JSONObject track=tracks.getJSONObject(i);
            if(!valid(track))throw new IllegalArgumentException("Invalid song metadata");
            String id=track.getString("id");
            // The incoming track is the base and every stored field except title, artist, duration
            // and sourceUrl is copied over it: stored {title:"A",status:"complete",key:"k"} plus
            // incoming {title:"B"} gives {title:"B",status:"complete",key:"k"}, so download state
            // survives a re-import.
            JSONObject current=all.optJSONObject(id),merged=new JSONObject(track.toString());
            if(current!=null){
                for(Iterator<String> fields=current.keys();fields.hasNext();){
                    String field=fields.next();
                    if(!Arrays.asList("title","artist","duration","sourceUrl").contains(field))merged.put(field,current.get(field));
                }
            }
            if(!merged.has("status"))merged.put("status","saved");
            all.put(id,merged);
            // Track ids follow the incoming order with one entry per element, and they replace the
            // collection's previous list rather than being merged.
            ids.put(id);
        }
        JSONObject previous=collections.optJSONObject(key);
        // created is kept from an earlier import of the same key, while imported is reset to the
        // current time on every import.
        JSONObject collection=new JSONObject(playlist.toString())
                .put("key",key)
                .put("type","playlist")
                .put("trackIds",ids)
                .put("spotifyImport",!local)
                .put("fileImport",local)
                .put("local",local)
                .put("imported",System.currentTimeMillis())
                .put("created",previous==null?System.currentTimeMillis():previous.optLong("created"));
        // The embedded tracks array is dropped because track data already lives in the shared
        // tracks map, referenced through trackIds.
        collection.remove("tracks");collections.put(key,collection);write(context,library);
    }
    /**
     * A missing or unparsable file yields an empty object; object() then creates the sections
     * callers need on demand.
     */
    static synchronized JSONObject read(Context context){
        try{return new JSONObject(new String(new AtomicFile(new File(OfflineStore.root(context),"music-library.json")).readFully(),StandardCharsets.UTF_8));}
        catch(Exception error){return new JSONObject();}
    }
    static synchronized void write(Context context,JSONObject library) throws Exception {
        AtomicFile file=new AtomicFile(new File(OfflineStore.root(context),"music-library.json"));
        // AtomicFile writes to a separate file and only replaces the old one in finishWrite;
        // failWrite discards the partial data, so the previous file stays readable and revision is
        // left unchanged.
        FileOutputStream output=file.startWrite();
        try{
            output.write(library.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            revision++;
        }catch(Exception error){
            file.failWrite(output);
            throw error;
        }
    }
    /**
     * Creates and attaches an empty child when none exists, so later puts on the returned object
     * are saved with the parent.
     */
    static JSONObject object(JSONObject parent,String name) throws JSONException {
        JSONObject value=parent.optJSONObject(name);
        if(value==null){value=new JSONObject();parent.put(name,value);}
        return value;
    }
    /**
     * Requires a 22-character alphanumeric id, a non-blank title of at most 200 characters and an
     * artist of at most 200; a missing artist passes because optString returns an empty string.
     */
    static boolean valid(JSONObject track){
        return track!=null&&track.optString("id").matches("[A-Za-z0-9]{22}")&&!track.optString("title").trim().isEmpty()&&
                track.optString("title").length()<=200&&track.optString("artist").length()<=200;
    }

    /**
     * Keeps most recent first, without duplicates, capped at 40: remembering A over [B,A,C] gives
     * [A,B,C]; any failure is swallowed so playback is never interrupted.
     */
    static synchronized void remember(Context context,JSONObject track){
        if(!valid(track))return;
        try{
            // Only id, title, artist and duration are kept, with duration defaulting to 0.
            JSONObject library=read(context),recent=new JSONObject().put("id",track.getString("id"))
                    .put("title",track.getString("title")).put("artist",track.optString("artist"))
                    .put("duration",track.optDouble("duration",0));
            JSONArray old=library.optJSONArray("recent"),next=new JSONArray().put(recent);
            if(old!=null)for(int index=0;index<old.length()&&next.length()<40;index++)
                if(!track.getString("id").equals(old.getJSONObject(index).optString("id")))next.put(old.getJSONObject(index));
            library.put("recent",next);write(context,library);
        }catch(Exception ignored){}
    }
    static synchronized void enqueue(Context context,JSONObject source) throws Exception {
        if(!valid(source))throw new IllegalArgumentException("Song metadata missing");
        JSONObject library=read(context),tracks=object(library,"tracks");
        JSONObject current=tracks.optJSONObject(source.getString("id"));
        if(current!=null){
            // Returns without change when the download is already queued, downloading or complete,
            // or when a match is still pending, so repeated taps do not schedule duplicate work.
            JSONObject download=OfflineStore.get(context,current.optString("key"));
            if(download!=null&&Arrays.asList("queued","downloading","complete").contains(download.optString("status")))return;
            if("matching".equals(current.optString("status")))return;
        }
        // A fresh token per request lets update ignore results from an older worker run once a
        // newer request has replaced the row.
        String token=UUID.randomUUID().toString();
        // cleanTrack drops queue-edit fields, and the current download quality preference is
        // recorded with the request.
        JSONObject track=cleanTrack(source).put("audio_quality",MediaPreferences.download(context)).put("status","matching")
                .put("token",token).put("created",System.currentTimeMillis());
        // The row is saved before work is scheduled, so the worker finds it in the "matching"
        // state.
        tracks.put(source.getString("id"),track);write(context,library);
        OneTimeWorkRequest work=new OneTimeWorkRequest.Builder(SpotifyDownloadWorker.class)
                .setInputData(new Data.Builder().putString("id",source.getString("id")).putString("token",token).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag("spotify-download").build();
        // APPEND_OR_REPLACE chains each match after the work already in the unique queue so they
        // run one at a time; if earlier work in the chain failed or was cancelled, the chain is
        // started afresh.
        WorkManager.getInstance(context).beginUniqueWork("spotify-match-queue",ExistingWorkPolicy.APPEND_OR_REPLACE,work).enqueue();
    }
    static synchronized JSONObject track(Context context,String id){
        // Returns null when the library has no tracks section or no row for the id.
        JSONObject tracks=read(context).optJSONObject("tracks");return tracks==null?null:tracks.optJSONObject(id);
    }
    static JSONObject playableDownload(Context context,String id){
        try{
            // A cached negative answer from LibraryViewState skips the file reads entirely.
            if(LibraryViewState.get(context).knownNotDownloaded(id))return null;
            JSONObject track=track(context,id),downloads=OfflineStore.read(context),found=null;
            // Ids of the form "local_<key>" name a download directly: "local_abc" looks up
            // download "abc".
            if(id.startsWith("local_"))found=downloads.optJSONObject(id.substring(6));
            else if(track!=null)found=downloads.optJSONObject(track.optString("key"));
            // As a last resort, scans every download for one whose spotify metadata carries this
            // track id.
            if(found==null)for(Iterator<String> keys=downloads.keys();keys.hasNext();){
                JSONObject candidate=downloads.optJSONObject(keys.next()),spotify=candidate==null?null:candidate.optJSONObject("spotify");
                if(spotify!=null&&id.equals(spotify.optString("id"))){found=candidate;break;}
            }
            return playableDownloadedRow(context,found)?found:null;
        }catch(Exception ignored){return null;}
    }
    static boolean playableDownloadedRow(Context context,JSONObject download){
        try{
            // A row is playable only when it is audio, complete and lists at least one stream, and
            // every stream file checked below passes.
            if(download==null||!download.optBoolean("audio")||!"complete".equals(download.optString("status")))return false;
            JSONArray streams=download.optJSONArray("streams");if(streams==null||streams.length()==0)return false;
            // The trailing slash stops a sibling directory whose name merely begins with the
            // root's name from passing the prefix check.
            String root=OfflineStore.root(context).getCanonicalPath()+"/";
            for(int i=0;i<streams.length();i++){
                JSONObject stream=streams.getJSONObject(i);File file=new File(stream.optString("path"));
                // Each file must exist, be non-empty, hold at least the recorded byte count and
                // resolve inside the store root.
                if(!file.isFile()||file.length()==0||file.length()<stream.optLong("bytes",0)||!file.getCanonicalPath().startsWith(root))
                    return false;
            }
            return true;
        }catch(Exception ignored){return false;}
    }

    static synchronized void update(Context context,String id,String token,JSONObject fields) throws Exception {
        JSONObject library=read(context),tracks=object(library,"tracks"),track=tracks.optJSONObject(id);
        // Missing rows and token mismatches are ignored silently, so a superseded worker's results
        // are dropped.
        if(track==null||!token.equals(track.optString("token")))return;
        // A shallow merge: each given field overwrites the stored value, and all other fields are
        // kept.
        for(Iterator<String> keys=fields.keys();keys.hasNext();){String key=keys.next();track.put(key,fields.get(key));}
        write(context,library);
    }
    static synchronized void saveCollection(Context context,JSONObject collection,JSONArray tracks) throws Exception {
        String type=collection.optString("type"),id=collection.optString("id");
        if(!Arrays.asList("album","playlist").contains(type)||!id.matches("[A-Za-z0-9]{22}"))throw new IllegalArgumentException("Invalid collection");
        JSONObject library=read(context),collections=object(library,"collections");
        // The key is "album:<id>" or "playlist:<id>".
        String key=type+":"+id;
        JSONObject existing=collections.optJSONObject(key),stored=new JSONObject(collection.toString());
        // Track ids already stored are kept and new valid, unseen ids are appended; invalid or
        // repeated tracks are skipped without error.
        JSONArray ids=existing==null?new JSONArray():existing.optJSONArray("trackIds");
        if(ids==null)ids=new JSONArray();
        Set<String> seen=new HashSet<>();
        for(int index=0;index<ids.length();index++)seen.add(ids.optString(index));
        for(int index=0;index<tracks.length();index++){
            JSONObject track=tracks.optJSONObject(index);if(!valid(track)||!seen.add(track.getString("id")))continue;
            ids.put(track.getString("id"));
        }
        // With an order array, known ids listed there come first and the rest follow in stored
        // order, each once: ids [A,B,C] with order [C,X,A] become [C,A,B].
        JSONArray order=collection.optJSONArray("order");
        if(order!=null){
            JSONArray sorted=new JSONArray();
            for(int index=0;index<order.length();index++)
                if(seen.remove(order.optString(index)))sorted.put(order.optString(index));
            for(int index=0;index<ids.length();index++)
                if(seen.remove(ids.optString(index)))sorted.put(ids.optString(index));
            ids=sorted;
        }
        stored.remove("tracks");
        // created is preserved across saves of the same collection.
        stored.put("key",key).put("trackIds",ids).put("created",existing==null?System.currentTimeMillis():existing.optLong("created"));
        collections.put(key,stored);
        write(context,library);
    }
    static synchronized JSONObject snapshot(Context context){
        try{
            // read returns a freshly parsed object, so the status overlay below never changes the
            // stored file.
            JSONObject library=read(context),tracks=object(library,"tracks"),downloads=OfflineStore.read(context),seen=new JSONObject();
            for(Iterator<String> ids=tracks.keys();ids.hasNext();){
                JSONObject track=tracks.getJSONObject(ids.next()),download=downloads.optJSONObject(track.optString("key"));
                // Tracks with a download take its status, progress and error; tracks with a key
                // but no download row report "missing", and tracks without a key keep their stored
                // status.
                if(download!=null){seen.put(track.optString("key"),true);track.put("status",download.optString("status")).put("bytes",download.optLong("bytes"))
                        .put("totalBytes",download.optLong("totalBytes")).put("error",download.optString("error"));}
                else if(!track.optString("key").isEmpty())track.put("status","missing");
            }
            for(Iterator<String> keys=downloads.keys();keys.hasNext();){
                // Adds audio downloads that no track row refers to, so files downloaded outside
                // the library still appear.
                String key=keys.next();JSONObject item=downloads.getJSONObject(key);if(seen.has(key)||!item.optBoolean("audio"))continue;
                // The put chain applies only to the new object: downloads without spotify metadata
                // get a synthetic "local_<key>" id, with the channel used as artist.
                JSONObject spotify=item.optJSONObject("spotify"),track=spotify!=null?new JSONObject(spotify.toString()):new JSONObject()
                        .put("id","local_"+key).put("title",item.optString("title")).put("artist",item.optString("channel"));
                // Skips the download when a row for that id is already present.
                if(tracks.has(track.optString("id")))continue;
                track.put("key",key).put("status",item.optString("status")).put("bytes",item.optLong("bytes"))
                        .put("totalBytes",item.optLong("totalBytes")).put("error",item.optString("error"));
                tracks.put(track.getString("id"),track);
            }
            // Ensures a collections section exists even in an empty library; any failure returns
            // an empty object.
            object(library,"collections");return library;
        }catch(Exception error){return new JSONObject();}
    }
    static synchronized void remove(Context context,String id)throws Exception{
        JSONObject library=read(context),tracks=object(library,"tracks"),track=tracks.optJSONObject(id);
        // Falls back to snapshot so rows that exist only as downloads, such as "local_" ids, still
        // yield a download key to delete.
        if(track==null)track=snapshot(context).optJSONObject("tracks").optJSONObject(id);
        tracks.remove(id);
        JSONObject collections=object(library,"collections");
        for(Iterator<String> keys=collections.keys();keys.hasNext();){
            JSONObject collection=collections.getJSONObject(keys.next());JSONArray ids=collection.optJSONArray("trackIds"),result=new JSONArray();
            // Drops every occurrence of the id from every collection.
            if(ids!=null)for(int i=0;i<ids.length();i++)if(!id.equals(ids.optString(i)))result.put(ids.optString(i));
            collection.put("trackIds",result);
        }
        // The library is written before the download is deleted, so the saved file no longer
        // refers to it.
        write(context,library);
        if(track!=null){
            String key=track.optString("key");boolean used=false;
            // The download is deleted only when its key is non-empty and no remaining track shares
            // it.
            for(Iterator<String> keys=tracks.keys();keys.hasNext();)if(key.equals(tracks.getJSONObject(keys.next()).optString("key")))used=true;
            if(!key.isEmpty()&&!used)OfflineStore.delete(context,key);
        }
    }
    static synchronized String editPlaylist(Context context,JSONObject payload)throws Exception{
        JSONObject library=read(context),collections=object(library,"collections"),tracks=object(library,"tracks");
        String action=payload.getString("action"),key=payload.optString("key");
        // create makes a "local:<uuid>" playlist and then falls through to the add branch, so
        // payload tracks are added at creation.
        if("create".equals(action)){
            String title=payload.optString("title").trim();
            if(title.isEmpty()||title.length()>100)throw new IllegalArgumentException("Use a playlist name of 1–100 characters");
            key="local:"+UUID.randomUUID();
            collections.put(key,new JSONObject().put("key",key).put("id",key).put("type","playlist").put("local",true)
                    .put("title",title).put("created",System.currentTimeMillis()).put("trackIds",new JSONArray()));
        }
        JSONObject playlist=collections.optJSONObject(key);
        // Only playlist rows can be edited; albums and unknown keys are rejected.
        if(playlist==null||!"playlist".equals(playlist.optString("type")))throw new IllegalArgumentException("Playlist not found");
        if("rename".equals(action)){
            String title=payload.optString("title").trim();
            if(title.isEmpty()||title.length()>100)throw new IllegalArgumentException("Use a playlist name of 1–100 characters");
            playlist.put("title",title);
        }else if("delete".equals(action)){
            collections.remove(key);
        }else if("add".equals(action)||"create".equals(action)){
            JSONArray incoming=payload.optJSONArray("tracks"),ids=playlist.getJSONArray("trackIds");
            Set<String> seen=new HashSet<>();
            for(int index=0;index<ids.length();index++)seen.add(ids.getString(index));
            // Rows come from snapshot so download-only tracks can be added; such a row is stored
            // with its overlaid download fields.
            JSONObject snapshot=snapshot(context).getJSONObject("tracks");
            if(incoming!=null)for(int index=0;index<incoming.length();index++){
                JSONObject source=incoming.getJSONObject(index);String id=source.optString("id");JSONObject track=snapshot.optJSONObject(id);
                // Tracks without a snapshot row must pass the same validation as other entry
                // points.
                if(track==null&&!valid(source))throw new IllegalArgumentException("Song metadata missing");
                if(!tracks.has(id)){
                    if(track==null)track=new JSONObject().put("id",id).put("title",source.getString("title"))
                            .put("artist",source.optString("artist")).put("duration",source.optDouble("duration",0)).put("status","saved");
                    tracks.put(id,track);
                }
                // The track is appended only if the playlist does not already hold it.
                if(seen.add(id))ids.put(id);
            }
        }else if("removeTrack".equals(action)){
            JSONArray ids=new JSONArray(),old=playlist.getJSONArray("trackIds");
            // Removes every occurrence of the given id.
            for(int index=0;index<old.length();index++)if(!old.getString(index).equals(payload.getString("id")))ids.put(old.getString(index));
            playlist.put("trackIds",ids);
        }else if("move".equals(action)){
            JSONArray old=playlist.getJSONArray("trackIds");List<String> ids=new ArrayList<>();
            for(int index=0;index<old.length();index++)ids.add(old.getString(index));
            // Only a direction of +1 or -1 within bounds swaps neighbours: [A,B,C] moving B by -1
            // gives [B,A,C]; other requests change nothing, but the file is still rewritten.
            int index=ids.indexOf(payload.getString("id")),target=index+payload.getInt("direction");
            if(index>=0&&target>=0&&target<ids.size()&&Math.abs(payload.getInt("direction"))==1){
                Collections.swap(ids,index,target);playlist.put("trackIds",new JSONArray(ids));
            }
        }else throw new IllegalArgumentException("Unknown playlist action");
        // Returns the playlist key, which for create is the newly generated one.
        write(context,library);return key;
    }

    static JSONObject cleanTrack(JSONObject source)throws JSONException {
        JSONObject track=new JSONObject(source.toString());
        track.remove(QueueEdits.ID);
        track.remove(QueueEdits.MANUAL);
        return track;
    }

    /**
     * Strips a leading "library:" (8 characters): "library:playlist:X" becomes "playlist:X"; null
     * becomes an empty string.
     */
    static String contextKey(String context){
        if(context==null)return "";
        return context.startsWith("library:")?context.substring(8):context;
    }

    static boolean hidden(JSONObject library,String context,String id){
        // hiddenTracks maps each context key to an object of trackId → true.
        JSONObject hidden=library.optJSONObject("hiddenTracks"),tracks=hidden==null?null:hidden.optJSONObject(contextKey(context));
        return tracks!=null&&tracks.optBoolean(id);
    }

    static synchronized void setHidden(Context context,String contextId,String trackId,boolean hidden)throws Exception{
        // Empty contexts and malformed track ids are ignored silently.
        String key=contextKey(contextId);if(key.isEmpty()||!trackId.matches("[A-Za-z0-9]{22}"))return;
        JSONObject library=read(context),contexts=object(library,"hiddenTracks"),tracks=object(contexts,key);
        // Unhiding removes the entry but leaves the context's object, even if it is now empty.
        if(hidden)tracks.put(trackId,true); else tracks.remove(trackId);
        write(context,library);
    }

    static boolean liked(JSONObject library,String id){
        JSONObject collections=library.optJSONObject("collections"),liked=collections==null?null:collections.optJSONObject("local:liked");
        JSONArray ids=liked==null?null:liked.optJSONArray("trackIds");
        // Linear scan of the local liked collection's ids.
        if(ids!=null)for(int index=0;index<ids.length();index++)if(id.equals(ids.optString(index)))return true;
        return false;
    }

    static synchronized boolean toggleLiked(Context context,JSONObject song)throws Exception{
        if(!valid(song))throw new IllegalArgumentException("Song metadata missing");
        JSONObject library=read(context),collections=object(library,"collections"),tracks=object(library,"tracks");
        boolean liked=liked(library,song.getString("id"));
        JSONObject collection=collections.optJSONObject("local:liked");
        // The liked collection is created on first use.
        if(collection==null){
            collection=new JSONObject().put("key","local:liked").put("id","local:liked").put("type","playlist")
                    .put("local",true).put("liked",true).put("title","Liked Songs")
                    .put("created",System.currentTimeMillis()).put("trackIds",new JSONArray());
            collections.put("local:liked",collection);
        }
        JSONArray old=collection.getJSONArray("trackIds"),ids=new JSONArray();
        for(int index=0;index<old.length();index++)if(!old.optString(index).equals(song.getString("id")))ids.put(old.getString(index));
        // The song is always removed first and re-added only when it was not liked, so liking
        // appends it to the end.
        if(!liked)ids.put(song.getString("id"));
        collection.put("trackIds",ids);
        // A track row with status "saved" is added when absent; unliking leaves the row in place.
        if(!tracks.has(song.getString("id")))tracks.put(song.getString("id"),cleanTrack(song).put("status","saved"));
        write(context,library);
        // Returns the new liked state.
        return !liked;
    }
}
