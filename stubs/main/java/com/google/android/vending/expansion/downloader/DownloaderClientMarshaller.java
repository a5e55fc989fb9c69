// Stand-in for the APK expansion downloader library, which no registry here serves: starts the
// download service and links a client to it.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * A download stays needed until the service has fetched the files, which this stand-in never
     * does (its licence check always refuses), so the service is started every time. It shows no
     * download notification, so the notification's intent is not used.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) {
        PendingIntent pending = PendingIntent.getActivity(context, 0, notificationClient,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return startDownloadServiceIfRequired(context, pending, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            @Override
            public void connect(Context c) {
                DownloaderService.connectClient(client);
            }

            @Override
            public void disconnect(Context c) {
                DownloaderService.disconnectClient(client);
            }
        };
    }
}
