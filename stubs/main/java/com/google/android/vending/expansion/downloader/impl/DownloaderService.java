// Stand-in for the APK expansion downloader library's service, which no registry here serves.
// When it runs, it asks the licence server (the LicenseChecker stand-in, which always refuses)
// whether this copy may download its expansion files; a refusal ends the download in
// STATE_FAILED_UNLICENSED, told to every connected client, and nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class DownloaderService extends Service {
    private static final Set<IDownloaderClient> clients = new LinkedHashSet<>();

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    public static void connectClient(IDownloaderClient client) {
        synchronized (clients) {
            clients.add(client);
        }
    }

    public static void disconnectClient(IDownloaderClient client) {
        synchronized (clients) {
            clients.remove(client);
        }
    }

    private static void notifyClients(int state) {
        IDownloaderClient[] connected;
        synchronized (clients) {
            connected = clients.toArray(new IDownloaderClient[0]);
        }
        for (IDownloaderClient client : connected) {
            client.onDownloadStateChanged(state);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new LicenseChecker(this, getPublicKey()).checkAccess(reason -> {
            notifyClients(IDownloaderClient.STATE_FAILED_UNLICENSED);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
