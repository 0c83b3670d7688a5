package com.garrator.craveplay;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service that holds the app's background connection in the foreground state, which
 * is why the app asks for notifications and the battery exemption. It is started whenever the app
 * is in front. When Android refuses or ends the foreground state, it stops and posts a notice that
 * asks the user to reopen the app, because only an app in front may start it again.
 */
public final class BackgroundConnection extends Service {
    static final String CHANNEL = "background-connection", RECOVERY_CHANNEL = "connection-recovery";
    static final int NOTIFICATION = 7414, RECOVERY_NOTIFICATION = 7415;
    /**
     * True from a successful startForeground until the service stops or its time runs out.
     */
    static volatile boolean foreground;

    /**
     * Opening the app is what the paused notice asks for, so the notice goes away here.
     */
    static void initialize(Activity activity) {
        activity.getSystemService(NotificationManager.class).cancel(RECOVERY_NOTIFICATION);
        ensure(activity);
    }

    /**
     * Starts the service unless it is already in the foreground. A start Android refuses leaves
     * the paused notice instead.
     */
    static void ensure(Context context) {
        if (foreground) return;
        try {
            context.startForegroundService(new Intent(context, BackgroundConnection.class));
        } catch (RuntimeException refused) {
            paused(context);
        }
    }

    static boolean foregroundRunning(Context context) { return foreground; }

    static void paused(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(RECOVERY_CHANNEL,
                L10n.t(context, "Connection recovery"), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(L10n.t(context, "Shows when SpotifyPremium.sh needs to be reopened to restore its background connection"));
        manager.createNotificationChannel(channel);
        manager.notify(RECOVERY_NOTIFICATION, new Notification.Builder(context, RECOVERY_CHANNEL)
                .setSmallIcon(R.drawable.ic_background_connection)
                .setContentTitle(L10n.t(context, "SpotifyPremium.sh connection paused"))
                .setContentText(L10n.t(context, "Tap to reopen the app and restore its background connection"))
                .setContentIntent(open(context, RECOVERY_NOTIFICATION)).setAutoCancel(true).build());
    }

    static PendingIntent open(Context context, int request) {
        return PendingIntent.getActivity(context, request, new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
                L10n.t(this, "Background connection"), NotificationManager.IMPORTANCE_MIN));
    }

    /**
     * Every start re-enters the foreground, as startForegroundService requires. A sticky restart
     * from the background may be refused; the connection then stays paused until the app is
     * reopened.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(NOTIFICATION, new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_background_connection)
                    .setContentText(L10n.t(this, "Spotify Premium is ready to play"))
                    .setContentIntent(open(this, NOTIFICATION)).setOngoing(true).setShowWhen(false).build());
            foreground = true;
            return START_STICKY;
        } catch (RuntimeException refused) {
            foreground = false;
            paused(this);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
    }

    /**
     * Called when the system's time limit for this foreground service runs out.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        foreground = false;
        paused(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        foreground = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
