package com.jalsanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The expansion downloader's alarm: it asks the library to start the download service again if
 * the download is still needed.
 */
public class FMAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, FMDownloaderService.class);
    }
}
