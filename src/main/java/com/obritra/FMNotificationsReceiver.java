package com.obritra;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by a notification's alarm. It posts the carried notification only when the alarm was
 * registered enabled, that is while the app was not in the foreground.
 */
public class FMNotificationsReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_ENABLED = "notification_enabled";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra(NOTIFICATION_ENABLED, false)) {
            return;
        }
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        if (notification == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
    }
}
