/*
 * Fetches music video playback data for one video id through the local extractor.
 */
package com.garrator.craveplay;

import android.content.Context;

import org.json.JSONObject;

final class MusicVideoProxy {
    static JSONObject play(Context context,String id,PageAudioPrefetch.Control control)throws Exception{
        JSONObject payload=new JSONObject().put("video_id",id);
        // A response carrying an error key is thrown as AudioLookupException instead of being
        // returned.
        JSONObject data=LocalExtractor.extractProxy(context,"music_video_play",payload.toString(),control.network);if(data.has("error"))throw new AudioLookupException(data);return data;
    }
}
