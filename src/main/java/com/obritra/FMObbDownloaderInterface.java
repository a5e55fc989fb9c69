package com.obritra;

import android.app.NativeActivity;

/**
 * The APK expansion files: whether they are delivered, their paths, their download and their
 * verification.
 */
public interface FMObbDownloaderInterface {
    boolean checkIfVerifyNeeded();
    void connectIfPossible(NativeActivity na);
    void disconnectIfPossible(NativeActivity na);
    boolean download();
    boolean expansionFilesDelivered();
    String getMainObb();
    String getPatchObb();
    void verifyObb();
}
