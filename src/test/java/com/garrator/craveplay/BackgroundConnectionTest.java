/*
 * Checks that starting MainActivity starts BackgroundConnection, which goes to the foreground with
 * its notification. It then checks that the permission prompts come in order: the notification
 * permission first, then the battery-optimisation settings screen once that permission is granted.
 * A second test has the system end the service through its timeout callback and reads the recovery
 * notice that results. BackgroundConnection.foreground is static and shared by both tests, so it
 * is cleared after each one.
 */
package com.garrator.craveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


/** The background connection reaches the foreground, then the app asks for its permissions. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundConnectionTest {
    /**
     * foreground is a static field, so it outlives each test's service instance; clearing it keeps
     * one test's foreground state out of the next.
     */
    @After public void stop() { BackgroundConnection.foreground = false; }

    @Test public void serviceStartsThenNotificationAndBatteryPromptsFollow() {
        MainActivity activity = Host.start().get();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records a service start and does not create the service, so the
        // recorded intent is taken here and checked to name BackgroundConnection.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundConnection.class.getName(), started.getComponent().getClassName());
        // The host creates the service that the app started.
        ServiceController<BackgroundConnection> service =
                Robolectric.buildService(BackgroundConnection.class, started).create().startCommand(0, 1);
        // foregroundRunning must report true as soon as onStartCommand has returned, and the
        // foreground notification id must be NOTIFICATION.
        assertTrue(BackgroundConnection.foregroundRunning(app));
        assertEquals(BackgroundConnection.NOTIFICATION, shadowOf(service.get()).getLastForegroundNotificationId());

        // Four seconds of main-looper time run every task posted with a delay up to that long,
        // which is when the notification-permission request is expected to have been made.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The grant is recorded in the shadow first, so any permission check the result handler
        // makes agrees with the GRANTED result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the tasks the result handler posted, so the battery-optimisation request has been
        // started before it is read.
        ShadowLooper.idleMainLooper();
        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    }

    @Test public void theSystemEndingTheServicePostsTheReopenNotice() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BackgroundConnection> service = Robolectric.buildService(BackgroundConnection.class)
                .create().startCommand(0, 1);
        // The service's timeout callback is called directly, as the system would call it, with
        // start id 1 and foreground type 0.
        service.get().onTimeout(1, 0);
        assertTrue(!BackgroundConnection.foregroundRunning(app));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notice is looked up by its RECOVERY_NOTIFICATION id and matched on its title extra.
        assertEquals("SpotifyPremium.sh connection paused", shadowOf(notifications)
                .getNotification(BackgroundConnection.RECOVERY_NOTIFICATION).extras.getString("android.title"));
    }
}
