/*
 * Checks FMNotifications against Robolectric's notification and alarm managers. A notify with a
 * delay of 1 posts at once, while a delay of 30 becomes one exact alarm about 30 minutes ahead.
 * FMNotificationsReceiver posts that alarm's notification only while the activity is paused. A
 * second notify with the same id replaces the alarm, and cancel and cancelAll remove alarms by id
 * or all at once.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

public class NotificationsTest extends AppTest {
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void launchApp() {
        // Set before launch so the app may schedule exact alarms under test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        launch();
        // cancelAll is static and clears any alarms scheduled before the test body runs.
        FMNotifications.cancelAll();
        notifications = activity.getSystemService(NotificationManager.class);
        alarms = activity.getSystemService(AlarmManager.class);
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    private Intent alarmIntent() {
        // The intent that the first scheduled alarm would deliver.
        return shadowOf(scheduled().get(0).operation).getSavedIntent();
    }

    private void fire(Intent alarm) {
        new FMNotificationsReceiver().onReceive(activity, alarm);
    }

    @Test
    public void notifyNowPostsANotificationThatOpensTheApp() {
        assertEquals(activity.getString(com.obritra.game.R.string.notification_channel_default_title),
                notifications.getNotificationChannel(FMNotifications.CHANNEL_ID).getName().toString());

        // Arguments are title, text, delay, notification id and the extra that the opening intent
        // carries.
        FMNotifications.notify("Title", "Text", 1, 5, "five");

        Notification posted = shadowOf(notifications).getNotification(5);
        assertEquals("Title", shadowOf(posted).getContentTitle().toString());
        assertEquals("Text", shadowOf(posted).getContentText().toString());
        assertEquals(com.obritra.game.R.drawable.ic_notification, posted.getSmallIcon().getResId());
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(OriginNativeActivityHandheld.class.getName(), opened.getComponent().getClassName());
        assertEquals("five", opened.getStringExtra(FMNotifications.NOTIFICATION_INTENT_KEY));
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void aDelayedNotificationIsOneExactAlarmInMinutesThatItsReceiverPostsWhenEnabled() {
        long before = ShadowSystem.currentTimeMillis();
        FMNotifications.notify("First", "Text", 30, 6, "six");
        // Same id 6 again: the alarm is replaced, not added, and the later title wins.
        FMNotifications.notify("Later", "Text", 30, 6, "six");

        assertEquals(1, scheduled().size());
        long due = scheduled().get(0).getTriggerAtMs();
        // 30 * 60000 ms is 30 minutes, counted from some moment between the two readings of the
        // clock.
        assertTrue(due >= before + 30 * 60000L && due <= ShadowSystem.currentTimeMillis() + 30 * 60000L);
        assertNull(shadowOf(notifications).getNotification(6));

        // In the foreground the alarm carries a disabled flag, and nothing is posted.
        fire(alarmIntent());
        assertNull(shadowOf(notifications).getNotification(6));

        controller.pause();
        // Pausing reschedules the alarm, which now carries the enabled flag.
        Intent enabled = alarmIntent();
        assertTrue(enabled.getBooleanExtra(FMNotificationsReceiver.NOTIFICATION_ENABLED, false));
        fire(enabled);
        assertEquals("Later", shadowOf(shadowOf(notifications).getNotification(6)).getContentTitle().toString());

        controller.resume();
        // Resuming clears posted notifications, and an alarm fired in the foreground again posts
        // nothing.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        fire(alarmIntent());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void cancelRemovesOneAlarmAndCancelAllRemovesEvery() {
        FMNotifications.notify("A", "Text", 30, 1, "a");
        FMNotifications.notify("B", "Text", 40, 2, "b");
        FMNotifications.notify("C", "Text", 50, 3, "c");

        FMNotifications.cancel(2);
        assertEquals(2, scheduled().size());
        controller.pause();
        // Pausing reschedules the two remaining alarms without duplicating them.
        assertEquals(2, scheduled().size());

        FMNotifications.cancelAll();
        assertTrue(scheduled().isEmpty());
    }
}
