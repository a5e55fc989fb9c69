/*
 * Implements FMObbDownloaderInterface by forwarding each call to one ObbDownloader created with
 * this object. Results come straight from that instance, except that connecting and disconnecting
 * the downloader client stub are skipped while the stub is null.
 */
package com.jalsanex;

import android.app.NativeActivity;

import com.obritra.FMObbDownloaderInterface;

public class FMObbDownloader implements FMObbDownloaderInterface {
    /**
     * Created eagerly, one per wrapper, so every forwarded call works on the same downloader
     * state.
     */
    private ObbDownloader proxy = new ObbDownloader();

    // tag for debug logging
    public static final String TAG = "obb";

    // interface function
    @Override
    public boolean checkIfVerifyNeeded() {
        return proxy.checkIfVerifyNeeded();
    }

    // interface function
    @Override
    public void connectIfPossible(NativeActivity na) {
        // The stub can be null, in which case connecting does nothing rather than failing.
        if (proxy.mDownloaderClientStub != null) {
            proxy.mDownloaderClientStub.connect(na);
        }
    }

    // interface function
    @Override
    public void disconnectIfPossible(NativeActivity na) {
        if (proxy.mDownloaderClientStub != null) {
            proxy.mDownloaderClientStub.disconnect(na);
        }
    }

    // interface function
    @Override
    public boolean download() {
        return proxy.download();
    }

    // interface function
    @Override
    public boolean expansionFilesDelivered() {
        return proxy.expansionFilesDelivered();
    }

    // interface function
    @Override
    public String getMainObb() {
        return proxy.getMainObb();
    }

    // interface function
    @Override
    public String getPatchObb() {
        return proxy.getPatchObb();
    }

    // interface function
    @Override
    public void verifyObb() {
        proxy.verifyObb();
    }
}
