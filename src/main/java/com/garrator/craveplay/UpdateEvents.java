/*
 * Records telemetry for the app-update flow, with identifiers kept in the app_updates preferences.
 * beginFlow starts a new flow id only when the target version or APK hash changes, and
 * beginInstall adds a fresh install id on top of it. Events pass through decorate, which appends
 * those ids plus permission, version, APK and storage details; record sends through
 * Telemetry.event, while failure saves durably and schedules delivery. fetchPolicy POSTs the
 * identity JSON and returns the policy body, or defers to testTransport when one is set.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class UpdateEvents {
    interface PolicyTransport {
        String fetch(Context context) throws Exception;
    }

    /**
     * record does nothing until this is set.
     */
    static Context app;
    /**
     * When set, fetchPolicy returns this transport's result and opens no connection.
     */
    static PolicyTransport testTransport;
    /**
     * Adds kind and the decoration to the caller's own object, and swallows every error.
     */
    static void record(String kind, JSONObject fields) {
        if (app == null) return;
        try {
            fields.put("kind", kind);
            decorate(app, fields);
            Telemetry.event(app, "update_flow", fields);
        } catch (Exception ignored) {}
    }

    static void decorate(Context context, JSONObject fields) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        String flow = prefs.getString("update_flow_id", "");
        // Ids that were never stored are left out rather than sent empty.
        if (!flow.isEmpty()) fields.put("attempt_id", flow);
        String install = prefs.getString("install_attempt_id", "");
        if (!install.isEmpty()) fields.put("install_attempt_id", install);
        // Below API 33 notifications need no runtime permission, so they count as allowed.
        fields.put("notifications_allowed", Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                .put("battery_exempt", context.getSystemService(PowerManager.class)
                        .isIgnoringBatteryOptimizations(context.getPackageName()))
                .put("can_install_updates", context.getPackageManager().canRequestPackageInstalls());
        // A target_version the caller already set is kept; otherwise the stored value is used, or
        // 0.
        if (!fields.has("target_version")) fields.put("target_version",
                prefs.getInt("update_target_version", 0));
        // source_version falls back to a fixed number when never stored, and free storage is
        // measured on the filesystem holding the files directory.
        fields.put("source_version", prefs.getInt("update_source_version", 85))
                .put("apk_sha256", prefs.getString("update_apk_sha256", ""))
                .put("apk_bytes", prefs.getLong("update_apk_bytes", 0))
                .put("free_storage_bytes", new StatFs(context.getFilesDir().getAbsolutePath())
                        .getAvailableBytes());
    }

    static void beginFlow(Context context, UpdatePolicy policy) {
        SharedPreferences prefs=context.getSharedPreferences("app_updates",Context.MODE_PRIVATE);
        // The same target version and hash keep the existing flow id, so repeated checks for one
        // build share a flow; a change in either starts a new one.
        if(prefs.getInt("update_target_version",0)==policy.latest&&policy.sha256.equals(prefs.getString("update_apk_sha256","")))return;
        // commit writes synchronously, and the previous flow's install id and result are cleared
        // so they cannot leak into the new flow.
        prefs.edit().putString("update_flow_id",UUID.randomUUID().toString()).putInt("update_target_version",policy.latest)
            .putInt("update_source_version",85).putString("update_apk_sha256",policy.sha256)
            .remove("install_attempt_id").remove("last_install_result").commit();
    }
    /**
     * beginFlow runs first so the install is tied to the current flow; every call mints a new
     * install id, even within one flow.
     */
    static void beginInstall(Context context,UpdatePolicy policy,File apk){beginFlow(context,policy);
        context.getSharedPreferences("app_updates",Context.MODE_PRIVATE).edit().putString("install_attempt_id",UUID.randomUUID().toString())
            .putLong("update_apk_bytes",apk.length()).remove("last_install_result")
            .remove("last_install_fingerprint").remove("install_confirmation_filter").commit();
    }
    /**
     * Saves with the current time and schedules delivery, unlike record.
     */
    static void durable(Context context, JSONObject fields) throws Exception {
        Telemetry.save(context, "update_flow", fields, System.currentTimeMillis());
        Telemetry.schedule(context);
    }
    static void failure(Context context, String stage, Throwable error) {
        try {
            JSONObject fields = new JSONObject().put("stage", stage)
                    .put("exception_class", error.getClass().getName());
            // The chain lists up to 8 causes as "class: message" lines, followed by the full stack
            // trace.
            String trace=Log.getStackTraceString(error);StringBuilder chain=new StringBuilder();Throwable next=error;
            for(int i=0;i<8&&next!=null;i++,next=next.getCause())chain.append(next.getClass().getName()).append(": ")
                .append(next.getMessage()).append('\n');String value=chain.toString()+"\n"+trace;
            // Capped at 8192 characters: a 10,000-character value keeps its first 8192 and sets
            // the truncated flag true.
            fields.put("exception_details",value.substring(0,Math.min(8192,value.length())))
                .put("exception_details_truncated",value.length()>8192);
            decorate(context, fields);
            durable(context, fields);
        } catch (Exception ignored) {}
    }

    static String fetchPolicy(Context context) throws Exception {
        PolicyTransport transport=testTransport;
        if(transport!=null)return transport.fetch(context);
        HttpURLConnection connection=(HttpURLConnection)UpdatePolicy.trustedUrl(
                "https://updates.example/api/updates/policy").openConnection();
        // POST with 8-second connect and read timeouts and caching disabled.
        connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setConnectTimeout(8000);connection.setReadTimeout(8000);
        connection.setUseCaches(false);connection.setRequestProperty("Content-Type","application/json");
        // The body is the announcement identity JSON, streamed with its exact byte length.
        connection.setRequestProperty("Cache-Control","no-cache");try{byte[] body=SpotAffiliateTracker.announcementIdentity(context)
            .toString().getBytes(StandardCharsets.UTF_8);connection.setFixedLengthStreamingMode(body.length);
            try(OutputStream output=connection.getOutputStream()){output.write(body);}
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("Update policy unavailable");
            try(InputStream in=connection.getInputStream();
                ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[4096];int count;
                while((count=in.read(buffer))!=-1){if(out.size()+count>65536)throw new IOException("Invalid update policy size");
                out.write(buffer,0,count);}return out.toString("UTF-8");}
        }finally{connection.disconnect();}
    }
}
