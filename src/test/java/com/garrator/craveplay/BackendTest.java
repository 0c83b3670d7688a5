package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The announcement the app shows and what it sends its own backend, as the stand-ins in
 * stubs/servers received it (they keep it in their folder, beside the hosts file).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    static final File STUBS = new File(System.getProperty("jdk.net.hosts.file")).getParentFile();

    /**
     * Lets time pass until done, for at most a minute: the main looper's clock keeps up with the
     * wall clock, as WorkManager's retries wait on both.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(100))
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The bodies of this install that the stand-in kept in its file, oldest first. */
    static List<JSONObject> received(String file) {
        List<JSONObject> rows = new ArrayList<>();
        try {
            String id = SpotAffiliateTracker.installationId(RuntimeEnvironment.getApplication());
            File kept = new File(STUBS, file);
            if (kept.exists()) for (String line : Files.readAllLines(kept.toPath()))
                if (new JSONObject(line).optString("installation_id").equals(id)) rows.add(new JSONObject(line));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        return rows;
    }

    static List<String> events(List<JSONObject> rows) {
        List<String> out = new ArrayList<>();
        for (JSONObject row : rows) out.add(row.optString("event"));
        return out;
    }

    /** What the page's WebView hands its client when a person taps a link in it. */
    static WebResourceRequest tap(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void announcementIsShownAndItsEventsReachTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A person who already allowed notifications and background use: no prompt comes first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Files.write(new File(STUBS, "announcements/" + SpotAffiliateTracker.installationId(app) + ".json").toPath(),
                ("[{\"id\":\"5f1e0c2a9b3d4e6f7a8b9c0d\",\"token\":\"delivery-1\",\"rendered_html\":"
                        + "\"<h1>Lyrics are here</h1><a href='https://service.example/lyrics'>See how</a>\","
                        + "\"buttons\":[{\"url\":\"https://service.example/lyrics\"}]}]").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = Host.start();
        // The window manager focuses the shown activity, and the next poll runs.
        controller.windowFocusChanged(true);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no announcement shown", dialog);
        WebView page = (WebView) Host.find(dialog.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Lyrics are here"));
        assertTrue(Host.visibleTexts(dialog.getWindow().getDecorView()).contains("Continue"));

        // The page shows, then the person taps its link: the browser opens and the dialog closes.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, "https://service.example/announcements/");
        assertTrue(client.shouldOverrideUrlLoading(page, tap("https://service.example/lyrics")));
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://service.example/lyrics", browser.getDataString());
        assertFalse(dialog.isShowing());

        await(() -> received("announcement-events.jsonl").size() >= 3);
        List<JSONObject> got = received("announcement-events.jsonl");
        assertEquals(List.of("seen", "click", "dismiss"), events(got));
        assertEquals("0", got.get(1).getString("action"));
        for (JSONObject event : got) {
            assertEquals("delivery-1", event.getString("delivery_token"));
            assertEquals("direct", event.getString("campaign"));
            assertEquals(85, event.getInt("version_code"));
        }
    }

    /** The crash report among this install's telemetry uploads, or null. */
    static JSONObject crash(List<JSONObject> uploads) {
        for (JSONObject upload : uploads) {
            JSONArray events = upload.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++)
                if (events.optJSONObject(i).optString("event").equals("crash")) return events.optJSONObject(i);
        }
        return null;
    }

    @Test public void crashCapturedInOneRunIsUploadedByTheNextStart() throws Exception {
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); }, "crashing-worker");
        crashing.start();
        crashing.join();
        // The next start: Android creates the process's application again, then the launcher's activity.
        RuntimeEnvironment.getApplication().onCreate();
        Host.start();

        await(() -> crash(received("app.example.jsonl")) != null);
        List<JSONObject> uploads = received("app.example.jsonl");
        assertNotNull("no crash uploaded", crash(uploads));
        JSONObject data = crash(uploads).getJSONObject("data");
        assertEquals(IllegalStateException.class.getName(), data.getString("exception_class"));
        assertEquals("crashing-worker", data.getString("thread"));
        assertTrue(data.getJSONArray("frames").getString(0).startsWith(BackendTest.class.getName()));
        assertEquals("direct", uploads.get(0).getString("campaign"));
        assertEquals("1.13", uploads.get(0).getString("version_name"));
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash-outbox").list().length);
    }

    @Test public void affiliateEventsReachTheCollector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Host.start().get();
        // The notification prompt comes once the background connection had its time; the person allows it.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});

        // Each changed permission state is sent once; a run ends with the registration.
        await(() -> {
            List<String> names = events(received("events.example.jsonl"));
            return names.lastIndexOf("registration") > names.lastIndexOf("permission_state")
                    && names.stream().filter("permission_state"::equals).count() == 2;
        });
        List<JSONObject> got = received("events.example.jsonl");
        assertTrue(events(got).toString(), events(got).contains("open") && events(got).contains("registration"));
        List<Boolean> allowed = new ArrayList<>();
        for (JSONObject row : got) {
            assertEquals("direct", row.getString("token"));
            assertEquals(85, row.getInt("version_code"));
            if (row.getString("event").equals("permission_state")) allowed.add(row.getBoolean("notifications_allowed"));
        }
        assertEquals(List.of(false, true), allowed);
    }
}
