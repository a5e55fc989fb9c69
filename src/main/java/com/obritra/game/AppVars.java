package com.obritra.game;

import android.content.Context;

/**
 * The app's own values: the salt of the expansion downloader's obfuscator, the ad network ids
 * (empty: ads off) and the texts and drawables that the Java layer hands out.
 */
public class AppVars {

    public static final byte[] SALT = new byte[] {
            17, -42, 93, 8, -120, 64, 5, -77, 31, 110, -3, -56, 72, 19, -101, 44, 87, -14, 26, -68
    };

    public enum TextIds {
        LABEL_NOTIFICATION_CHANNEL_DEFAULT_TITLE(R.string.notification_channel_default_title),
        LABEL_APP_USES_PERMISSIONS(R.string.app_uses_permissions),
        LABEL_PERMISSION_STORAGE(R.string.permission_storage),
        LABEL_PERMISSION_CONTACTS(R.string.permission_contacts),
        LABEL_PERMISSION_PHONE(R.string.permission_phone),
        LABEL_PERMISSION_LOCATION(R.string.permission_location),
        LABEL_PERMISSION_CALENDAR(R.string.permission_calendar),
        LABEL_PERMISSION_MICROPHONE(R.string.permission_microphone),
        MESSAGE_DENIED_REQUIRES_PERMISSIONS(R.string.denied_requires_permissions);

        private final int resId;

        TextIds(int resId) {
            this.resId = resId;
        }
    }

    public enum DrawableIds {
        DEFAULT_NOTIFICATION_ICON(R.drawable.ic_notification);

        private final int resId;

        DrawableIds(int resId) {
            this.resId = resId;
        }
    }

    public static String getChartboostAppId() {
        return "";
    }

    public static String getHeyzapId() {
        return "";
    }

    public static String getString(Context context, TextIds id) {
        return context.getString(id.resId);
    }

    /**
     * Answers the drawable's resource id, as NotificationCompat.Builder.setSmallIcon takes it.
     */
    public static int getDrawable(Context context, DrawableIds id) {
        return id.resId;
    }
}
