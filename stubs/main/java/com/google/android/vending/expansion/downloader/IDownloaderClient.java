// Stand-in for the APK expansion downloader library, which no registry here serves: the client
// side, told of the download's state.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    int STATE_FAILED_UNLICENSED = 15;

    void onDownloadStateChanged(int newState);
}
