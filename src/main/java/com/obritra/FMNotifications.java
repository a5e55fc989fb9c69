/*
 * Posts local notifications either at once through NotificationManager or later through exact
 * AlarmManager broadcasts to FMNotificationsReceiver. The static methods share
 * pendingNotifications, keyed by hashKey, which records delayed notifications so they can be found
 * again from Java. On API 26+ init has to run first so the "default" channel named by the builders
 * exists. onPause and onResume re-register every pending alarm with the enabled flag set to true
 * or false, and onResume also clears notifications already on screen.
 */
package com.obritra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obritra.game.AppVars;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FMNotifications {

    /**
     * This sets the channel importance on API 26+; the builder's PRIORITY_MAX only takes effect on
     * older versions, which have no channels.
     */
    public static final int DEFAULT_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;
    private static NotificationChannel channel;

    /**
     * True while the app is in the foreground, as set by onResume and onPause, and true at start;
     * notify passes its negation as the enabled flag for new alarms.
     */
    public static boolean isActive = true;

    /**
     * Holds delayed notifications by hashKey. A second notify with the same key replaces the entry
     * and, through the shared request code, the alarm. Access is guarded by synchronizing on the
     * map itself.
     */
    private static HashMap<Integer, FMNotificationData> pendingNotifications = new HashMap<>();

    public static final String NOTIFICATION_INTENT_KEY = "fm_notification_key";

    public static final String CHANNEL_ID = "default";

    public static void init(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = AppVars.getString(OriginNativeActivity.nativeActivity.getApplicationContext(), AppVars.TextIds.LABEL_NOTIFICATION_CHANNEL_DEFAULT_TITLE);
            channel = new NotificationChannel(CHANNEL_ID, name, DEFAULT_IMPORTANCE);

            // Register the channel with the system
            NotificationManager notificationManager = OriginNativeActivity.nativeActivity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void notify(String title, String content, int minuteDelay, int hashKey, String intentKeyValue) {

        Log.d("fmnotification", "notify: " + title + ", " + content + ", delay: " + minuteDelay + ", hashkey: " + hashKey);

        _purgeExpiredNotifications();

        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();

        // The scheduled time is now plus minuteDelay minutes in epoch milliseconds; for example, a
        // delay of 30 gives now + 1,800,000 ms.
        FMNotificationData data = new FMNotificationData(title, content, _getTimeWithDelay(minuteDelay), hashKey, intentKeyValue);

        //if time is needed now, show it now
        if(minuteDelay <= 1){

            Notification notification = _getAndroidNotification(data);

            //send text
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // hashKey doubles as the notification id, so posting again with the same key replaces
            // the visible notification.
            manager.notify(hashKey, notification);

        }
        //delay time is needed, setup alarm
        else{
            //store in map that all disabled notifications are checked on return to app
            //this is the only way to know if an alarm was set without having the Alarm object _on the java side_
            synchronized (pendingNotifications) {
                pendingNotifications.put(hashKey, data);
            }

            // While the app is active the alarm is registered with the enabled flag false; onPause
            // later rewrites it with true.
            _createOrUpdateNotification(data, !isActive);
        }
    }

    public static void cancel(int hashKey){
        Log.d("fmnotification", "cancel: " + hashKey);

        // Only the alarm is cancelled here; a notification already on screen stays until onResume
        // clears all of them or the user dismisses it.
        _cancelWithoutRemovalFromMap(hashKey);

        synchronized (pendingNotifications) {
            pendingNotifications.remove(hashKey);
        }
    }

    public static void cancelAll(){

        Log.d("fmnotification", "cancelAll pending notifications");

        _purgeExpiredNotifications();

        synchronized (pendingNotifications) {
            for (Map.Entry<Integer, FMNotificationData> entry : pendingNotifications.entrySet()) {

                _cancelWithoutRemovalFromMap(entry.getKey());
            }

            pendingNotifications.clear();
        }
    }

    public static void onPause(){
        isActive = false;

        // Re-registers each pending alarm so its intent now carries enabled set to true.
        _setAllPendingNotificationsEnabled(true);

    }

    public static void onResume(){
        isActive = true;

        // Removes every notification this app has on screen, including immediate ones from notify,
        // before the alarms are re-registered with enabled set to false.
        _cancelAllPastNotifications();

        _setAllPendingNotificationsEnabled(false);
    }

    private static Notification _getAndroidNotification(FMNotificationData notificationData){

        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(AppVars.getDrawable(context, AppVars.DrawableIds.DEFAULT_NOTIFICATION_ICON))
                .setContentTitle(notificationData.title)
                .setContentText(notificationData.text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setWhen(notificationData.time);

        //launch the app when clicked
        Intent intent = new Intent(context, OriginNativeActivityHandheld.class);
        // keyStr travels in the launch intent under NOTIFICATION_INTENT_KEY, so the opened
        // activity receives the value for the tapped notification.
        intent.putExtra(NOTIFICATION_INTENT_KEY, notificationData.keyStr);

        int intentflags = PendingIntent.FLAG_UPDATE_CURRENT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) intentflags |= PendingIntent.FLAG_IMMUTABLE;

        // Using the key as the request code gives each notification its own PendingIntent; with
        // FLAG_UPDATE_CURRENT, an existing one for the same key has its extras replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationData.key,
                intent,
                intentflags
        );

        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    private static void _createOrUpdateNotification(FMNotificationData notificationData, boolean delayedNotificationsEnabled){

        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();

        Notification notification = _getAndroidNotification(notificationData);

        // This leaves one minute of margin: a notification due within the next 60,000 ms is posted
        // now instead of through an alarm.
        long timeNowPlusBuffer = _getTimeWithDelay(1);

        //the notification time has expired so go immediately
        if(notificationData.time <= timeNowPlusBuffer) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationData.key, notification);

        } else {
            //setup pending intent for delayed _notification, might have been scheduled previously

            Intent notificationIntent = new Intent( context, FMNotificationsReceiver.class );

            notificationIntent.putExtra(FMNotificationsReceiver.NOTIFICATION_ID, notificationData.key);
            notificationIntent.putExtra(FMNotificationsReceiver.NOTIFICATION, notification);
            notificationIntent.putExtra(FMNotificationsReceiver.NOTIFICATION_ENABLED, delayedNotificationsEnabled);

            int intentflags = PendingIntent.FLAG_UPDATE_CURRENT;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) intentflags |= PendingIntent.FLAG_IMMUTABLE;

            // The same key and the same receiver component as earlier calls make this the same
            // PendingIntent, so setExact replaces any previous alarm instead of adding a second
            // one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    notificationData.key ,
                    notificationIntent,
                    intentflags);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            //exact alarms may not be allowed on android 12+
            boolean allowAlarm = true;
            // On API 31+, when canScheduleExactAlarms is false, setExact is skipped and no alarm
            // is registered for this entry, though it stays in pendingNotifications.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                if(alarmManager != null && pendingIntent != null && !alarmManager.canScheduleExactAlarms()){
                    allowAlarm = false;
                }
            }

            // RTC_WAKEUP takes wall-clock epoch time, which matches the value from
            // _getTimeWithDelay, and it wakes the device when due.
            if(alarmManager != null && pendingIntent != null && allowAlarm) alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationData.time , pendingIntent);
        }
    }

    private static void _cancelAllPastNotifications(){
        Log.d("fmnotification", "cancelAll past notifications");

        NotificationManager notificationManager = (NotificationManager) OriginNativeActivity.nativeActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private static void _cancelWithoutRemovalFromMap(int key){
        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();

        //delete alarm reference for this hash key

        //We need to reconstruct the same pending intent using data objects previously used to create it when we added the alarm
        //in order to get reference to the matching pending intent
        Intent notificationIntent = new Intent(context, FMNotificationsReceiver.class);

        int intentflags = PendingIntent.FLAG_UPDATE_CURRENT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) intentflags |= PendingIntent.FLAG_IMMUTABLE;

        // PendingIntent matching ignores extras, so an intent with only the receiver component,
        // plus the same key as the request code, finds the one set in _createOrUpdateNotification.
        PendingIntent pendingNotification = PendingIntent.getBroadcast(context,
                key ,
                notificationIntent,
                intentflags);

        //cancel any alarm set with a matching pending intent
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingNotification);
    }

    private static void _setAllPendingNotificationsEnabled(boolean delayedNotificationsEnabled){

        _purgeExpiredNotifications();

        synchronized (pendingNotifications) {
            for (Map.Entry<Integer, FMNotificationData> entry : pendingNotifications.entrySet()) {

                FMNotificationData data = entry.getValue();

                _createOrUpdateNotification(data, delayedNotificationsEnabled);
            }
        }
    }

    private static long _getTimeWithDelay(int minuteDelay){

        //load a calendary object with the correct time(s)
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.add carries minutes over into hours and days; a delay of 0 gives the current
        // time, which the purge uses.
        calendar.add(Calendar.MINUTE, minuteDelay);

        //get time from now plus delay
        return calendar.getTime().getTime();
    }

    private static void _purgeExpiredNotifications(){
        long time = _getTimeWithDelay(0);

        synchronized (pendingNotifications) {
            Iterator<Map.Entry<Integer,FMNotificationData>> iter =
                    pendingNotifications.entrySet().iterator();
            while (iter.hasNext()) {

                Map.Entry<Integer,FMNotificationData> entry = iter.next();

                if(entry.getValue().time < time) iter.remove();

            }
        }
    }

}
