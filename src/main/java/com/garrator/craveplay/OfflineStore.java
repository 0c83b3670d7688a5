/*
 * Keeps a JSON index of downloads in an atomic file under the app's files directory, keyed by an
 * 11-character id plus "_audio" or "_video", and schedules WorkManager jobs that fill those
 * entries. The synchronized static methods serialize read-modify-write cycles on the index within
 * the process, and revision counts successful writes. enqueue stores a fresh random token in the
 * entry and in the worker's input; update applies changes only while that token still matches, so
 * a replaced or deleted job cannot overwrite a newer entry. A shared-preferences flag drives
 * periodic and one-shot smart refresh work, and makeSmartRoom evicts the oldest completed smart
 * downloads to fit SMART_LIMIT.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.util.AtomicFile;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class OfflineStore {
  /**
   * 500 × 1024 × 1024 = 524,288,000 bytes.
   */
  static final long SMART_LIMIT = 500L * 1024L * 1024L;
  /**
   * Volatile so other threads see new values; it is incremented only inside synchronized write.
   */
  static volatile long revision;
  /**
   * Creates the directory on every call so the index and per-key folders always have a parent; the
   * mkdirs result is ignored.
   */
  static File root(Context context) { File root=new File(context.getFilesDir(), "offline"); root.mkdirs(); return root; }
  /**
   * Any failure, including a missing file or malformed JSON, yields an empty object, so a first
   * run starts with an empty library.
   */
  static synchronized JSONObject read(Context context) { try { byte[] bytes=new AtomicFile(new File(root(context),"index.json")).readFully(); return new JSONObject(new String(bytes,StandardCharsets.UTF_8)); } catch(Exception e){return new JSONObject();} }
  /**
   * AtomicFile commits only on finishWrite; on error failWrite discards the partial file so the
   * previous index survives, and revision is bumped only after a successful commit.
   */
  static synchronized void write(Context context, JSONObject value) { AtomicFile file=new AtomicFile(new File(root(context),"index.json")); FileOutputStream out=null; try { out=file.startWrite(); out.write(value.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); revision++; } catch(Exception error){ if(out!=null) file.failWrite(out); throw new IllegalStateException("Could not save download library",error); } }
  /**
   * Null when the key is absent.
   */
  static synchronized JSONObject get(Context context,String key){return read(context).optJSONObject(key);}
  /**
   * Returns false without writing when the entry is gone, the token differs or a value fails to
   * copy; otherwise each changed field overwrites the stored one and the whole index is saved.
   */
  static synchronized boolean update(Context context,String key,String token,JSONObject changes){JSONObject entries=read(context),current=entries.optJSONObject(key); if(current==null||!token.equals(current.optString("token"))) return false; try{for(Iterator<String> it=changes.keys();it.hasNext();){String name=it.next();current.put(name,changes.get(name));} write(context,entries);}catch(JSONException e){return false;} return true;}
  /**
   * Existing complete, queued or downloading entries are returned untouched when this request is
   * smart or the entry is not smart. A manual request for a complete smart entry just clears smart
   * so eviction skips it. A manual request for an unfinished smart entry, or any other status,
   * rebuilds the entry with a new token, and REPLACE cancels the earlier unique job. Smart jobs
   * need unmetered network, and all jobs need storage that is not low.
   */
  static synchronized String enqueue(Context context,String id,String title,boolean audio,boolean smart,String group) throws Exception { if(!id.matches("[A-Za-z0-9_-]{11}")) throw new IllegalArgumentException("Invalid video link"); String key=id+(audio?"_audio":"_video"); JSONObject entries=read(context); JSONObject existing=entries.optJSONObject(key); if(existing!=null && Arrays.asList("complete","queued","downloading").contains(existing.optString("status"))){ if(smart || !existing.optBoolean("smart")) return key; if("complete".equals(existing.optString("status"))){ existing.put("smart",false).put("group",group); write(context,entries); return key; } } String token=UUID.randomUUID().toString(); entries.put(key,new JSONObject().put("id",id).put("title",title).put("audio",audio).put("audio_quality",MediaPreferences.download(context)).put("smart",smart).put("group",group).put("status","queued").put("token",token).put("created",System.currentTimeMillis()).put("bytes",0)); write(context,entries); Constraints.Builder builder=new Constraints.Builder().setRequiredNetworkType(smart?NetworkType.UNMETERED:NetworkType.CONNECTED).setRequiresStorageNotLow(true); OneTimeWorkRequest work=new OneTimeWorkRequest.Builder(OfflineWorker.class).setInputData(new Data.Builder().putString("key",key).putString("token",token).build()).setConstraints(builder.build()).addTag("offline").addTag(smart?"smart-download":"manual-download").setBackoffCriteria(BackoffPolicy.EXPONENTIAL,30,TimeUnit.SECONDS).build(); WorkManager.getInstance(context).enqueueUniqueWork("offline-"+key,ExistingWorkPolicy.REPLACE,work); return key;}
  /**
   * Order: drop the entry and save, cancel its unique work, then remove the files under root/key.
   */
  static synchronized void delete(Context context,String key){JSONObject entries=read(context);entries.remove(key);write(context,entries);WorkManager.getInstance(context).cancelUniqueWork("offline-"+key);removeTree(new File(root(context),key));}
  /**
   * Depth-first so children go before their directory, which File.delete cannot remove while
   * non-empty; listFiles is null for a plain or missing file.
   */
  static void removeTree(File target){File[] children=target.listFiles();if(children!=null)for(File child:children)removeTree(child);target.delete();}

  static boolean smartEnabled(Context context){return context.getSharedPreferences("offline",Context.MODE_PRIVATE).getBoolean("smart",false);}
  /**
   * Enabling keeps any already scheduled 12-hour periodic job (KEEP) and then asks for an
   * immediate refresh. Disabling cancels both jobs and deletes only smart entries that are not
   * complete, so finished smart downloads stay.
   */
  static void setSmart(Context context,boolean value){context.getSharedPreferences("offline",Context.MODE_PRIVATE).edit().putBoolean("smart",value).apply();WorkManager work=WorkManager.getInstance(context);if(value){Constraints constraints=new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).setRequiresStorageNotLow(true).build();work.enqueueUniquePeriodicWork("smart-refresh",ExistingPeriodicWorkPolicy.KEEP,new PeriodicWorkRequest.Builder(SmartDownloadsWorker.class,12,TimeUnit.HOURS).setConstraints(constraints).build());refreshSmart(context);}else{work.cancelUniqueWork("smart-refresh");work.cancelUniqueWork("smart-now");JSONObject entries=read(context);for(Iterator<String> it=entries.keys();it.hasNext();){String key=it.next();JSONObject item=entries.optJSONObject(key);if(item.optBoolean("smart")&&!"complete".equals(item.optString("status")))delete(context,key);}}}
  /**
   * No-op while disabled; KEEP stops a second one-shot refresh from replacing a pending one.
   */
  static void refreshSmart(Context context){if(!smartEnabled(context))return;WorkManager.getInstance(context).enqueueUniqueWork("smart-now",ExistingWorkPolicy.KEEP,new OneTimeWorkRequest.Builder(SmartDownloadsWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).setRequiresStorageNotLow(true).build()).build());}
  /**
   * Sums bytes over every smart entry whatever its status; a missing bytes field counts as 0.
   */
  static synchronized long smartBytes(Context context){long total=0;JSONObject entries=read(context);for(Iterator<String> it=entries.keys();it.hasNext();){JSONObject item=entries.optJSONObject(it.next());if(item.optBoolean("smart"))total+=item.optLong("bytes");}return total;}
  /**
   * Candidates are completed smart entries other than the one currently playing, evicted oldest
   * first and re-measured after each delete. Example: 500,000,000 bytes stored plus 50,000,000
   * needed exceeds 524,288,000; deleting a 40,000,000-byte entry leaves 510,000,000, so it stops.
   * If candidates run out, it stops still over the limit.
   */
  static synchronized void makeSmartRoom(Context context,long needed){JSONObject entries=read(context);List<String> keys=new ArrayList<>();for(Iterator<String> it=entries.keys();it.hasNext();){String key=it.next();JSONObject item=entries.optJSONObject(key);if(item.optBoolean("smart")&&"complete".equals(item.optString("status"))&&!key.equals(PlaybackService.activeOfflineKey))keys.add(key);}keys.sort(Comparator.comparingLong(key->entries.optJSONObject(key).optLong("created")));for(String key:keys){if(smartBytes(context)+needed<=SMART_LIMIT)break;delete(context,key);}}
}
