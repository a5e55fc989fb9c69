package com.obritra;

/**
 * One local notification: its texts, when it is due (milliseconds since the epoch), its key and
 * the key string handed back to the app when it is tapped.
 */
public class FMNotificationData {
    public String title;
    public String text;
    public long time;
    public int key;
    public String keyStr;

    public FMNotificationData(String title, String text, long time, int key, String keyStr) {
        this.title = title;
        this.text = text;
        this.time = time;
        this.key = key;
        this.keyStr = keyStr;
    }
}
