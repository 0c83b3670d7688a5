/*
 * Builds Media3 sources for music-video streams described in JSON and prefetches byte ranges of
 * them, with both paths reading and writing one shared on-disk LRU cache. The key method gives
 * each stream a stable cache key, so playback finds what prefetch wrote. The factory method reads
 * entries with a "path" from local storage and sends all others through a DeviceProxy transport
 * wrapped in ChunkedDataSource. The cache is created lazily once per process, and retain removes
 * every key not tied to the active id.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicVideoCache {
    /**
     * The evictor's cap of 32 MiB; once total cached bytes exceed it, the least recently used
     * spans are removed.
     */
    static final long LIMIT = 32 * 1024 * 1024;
    /**
     * 256 MiB of free space; below this, factory turns off cache writes but still allows cache
     * reads.
     */
    static final long RESERVE = 256 * 1024 * 1024;
    private static SimpleCache cache;
    /**
     * SimpleCache refuses a second instance on the same folder, so the instance is created once,
     * under a lock, and then reused.
     */
    private static synchronized SimpleCache get(Context context) { if (cache == null) cache = new SimpleCache(new File(context.getCacheDir(), "music-video"), new LeastRecentlyUsedCacheEvictor(LIMIT), new StandaloneDatabaseProvider(context)); return cache; }
    /**
     * For id "a", descriptor id "v1" and index 0 this gives "music-video:a:v1:0:" plus a
     * name-based UUID of the stream URI, so a changed URL gets a new key; a missing descriptor id
     * becomes an empty segment.
     */
    static String key(String id,JSONObject d,int index)throws Exception{JSONObject s=d.getJSONArray("direct_streams").getJSONObject(index);return "music-video:"+id+":"+d.optString("id")+":"+index+":"+UUID.nameUUIDFromBytes(uri(s).getBytes(StandardCharsets.UTF_8));}
    // Cache writes are skipped when free storage drops below RESERVE.
    static CacheDataSource.Factory factory(Context c,JSONObject s)throws Exception{DataSource.Factory upstream;if(s.has("path"))upstream=new DefaultDataSource.Factory(c);else{DataSource.Factory transport=DeviceProxy.transport(s,5000,"SpotPremium-MusicVideo/1");upstream=()->new ChunkedDataSource(transport.createDataSource(),s.optLong("bytes",-1));}var f=new CacheDataSource.Factory().setCache(get(c)).setUpstreamDataSourceFactory(upstream).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);if(c.getCacheDir().getUsableSpace()<RESERVE)f.setCacheWriteDataSinkFactory(null);return f;}
    /**
     * A local path becomes a file URI; otherwise "url" is required and its absence throws.
     */
    static String uri(JSONObject s)throws Exception{return s.has("path")?Uri.fromFile(new File(s.getString("path"))).toString():s.getString("url");}
    /**
     * Plays only the first stream.
     */
    static MediaSource source(Context c,String id,JSONObject d)throws Exception{return source(c,id,d,false);}
    /**
     * With all set, every stream is merged into a MergingMediaSource so they load together; a
     * minimum retry count of zero reports load errors without retrying, and title and artist come
     * from spotify_metadata or, if absent, from the descriptor itself.
     */
    static MediaSource source(Context c,String id,JSONObject d,boolean all)throws Exception{JSONArray streams=d.getJSONArray("direct_streams");int count=all?streams.length():1;MediaSource[] sources=new MediaSource[count];JSONObject md=d.optJSONObject("spotify_metadata");if(md==null)md=d;for(int i=0;i<count;i++){JSONObject s=streams.getJSONObject(i);sources[i]=new ProgressiveMediaSource.Factory(factory(c,s)).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0)).createMediaSource(new MediaItem.Builder().setUri(uri(s)).setCustomCacheKey(key(id,d,i)).setMediaId(id).setMediaMetadata(new MediaMetadata.Builder().setTitle(md.optString("title")).setArtist(md.optString("artist")).build()).build());}return count==1?sources[0]:new MergingMediaSource(sources);}
    // Caches the head of the first stream and, when requested, the range around the resume position and the tail.
    static void prepare(Context c,String id,JSONObject d,PageAudioPrefetch.Control control,boolean unmetered,long position)throws Exception{JSONArray streams=d.getJSONArray("direct_streams");for(int i=0;i<Math.min(1,streams.length());i++){if(control.cancelled)throw new InterruptedIOException("Video cancelled");JSONObject s=streams.getJSONObject(i);long bytes=s.optLong("bytes",-1);long want=bytes>0?Math.min(bytes,unmetered?(i==0?262144:65536):16384):16384;cache(c,s,key(id,d,i),0,want,control);if(unmetered&&bytes>want*2&&d.optDouble("duration")>0&&position>10_000){long target=(long)(bytes*(position/1000.0)/d.optDouble("duration"));long o=Math.min(bytes-1,Math.max(want,target-131072));cache(c,s,key(id,d,i),o,Math.min(131072,bytes-o),control);}if(unmetered&&bytes>want)cache(c,s,key(id,d,i),Math.max(want,bytes-65536),Math.min(65536,bytes-want),control);}}
    /**
     * The writer is published on control so another thread can cancel it mid-copy, and cancelled
     * is rechecked afterwards in case cancellation came before publication.
     */
    private static void cache(Context c,JSONObject s,String key,long o,long l,PageAudioPrefetch.Control control)throws Exception{CacheWriter w=new CacheWriter(factory(c,s).createDataSourceForDownloading(),new DataSpec.Builder().setUri(uri(s)).setKey(key).setPosition(o).setLength(l).build(),null,null);control.writer=w;try{if(control.cancelled)w.cancel();w.cache();}finally{control.writer=null;}}
    /**
     * Reads the cache field without the lock and does nothing if no cache exists yet; a failed
     * removal is ignored so the remaining keys are still tried.
     */
    static void retain(String active){SimpleCache c=cache;if(c==null)return;for(String key:c.getKeys())if(!key.startsWith("music-video:"+active+":"))try{c.removeResource(key);}catch(Exception ignored){}}
}
