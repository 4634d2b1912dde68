/*
 * A started service that moves the app into the foreground with a notification when it gets the
 * start action, and leaves the foreground when it gets the stop action. Callers drive it only
 * through intent actions sent to onStartCommand, which calls generateForegroundNotification for
 * the start case. onBind returns null, so the service cannot be bound.
 */
package com.cyvoria.eReader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.cyvoria.eReader.R;

public class MyForegroundService extends Service {
    /**
     * Set true on the start action and false on the stop action.
     */
    private boolean isServiceRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After START_STICKY the system can recreate the service with a null intent. Returning
        // START_NOT_STICKY here lets it stay stopped instead of restarting again.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase("com.she.eReader.eink.action_stop_foreground" ) ) {
            isServiceRunning = false;
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService( NOTIFICATION_SERVICE );
            notificationManager.cancel(33);
            // stopForeground(true) also removes the foreground notification before stopSelf ends
            // the service.
            stopForeground( true );
            stopSelf();
        } else if(action != null && action.equalsIgnoreCase("com.she.eReader.eink.action_start_foreground" ) ) {
            isServiceRunning = true;
            generateForegroundNotification();
            // START_STICKY asks the system to recreate the service if its process is killed while
            // it is in the foreground.
            return START_STICKY;
        }

        // The stop action and any unknown action end up here.
        return START_NOT_STICKY;
    }

    private void generateForegroundNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel("audio_book",
                "audio book player control",
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, notificationChannel.getId())
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(getString(R.string.app_name_hami))
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // The media-playback type is used from API 30 on. On API 29 the three-argument
        // startForeground, available from Q, gets 0 instead. Older releases use the two-argument
        // form.
        final int foregroundServiceType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        } else {
            foregroundServiceType = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(11, builder.build(), foregroundServiceType);
        } else {
            startForeground(11, builder.build());
        }
    }
}
