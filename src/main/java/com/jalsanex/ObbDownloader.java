/*
 * Builds each expansion file path from the running version code and package name, and treats the
 * files as delivered once the main file exists. When the main file is absent, it starts the
 * library's download service and keeps the returned stub so the activity can connect to it later.
 * Verification reads every ZIP entry in full and compares CRC32 values. The version code is stored
 * in private preferences only when verification passes, so later starts at that version skip it.
 */
package com.jalsanex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.obritra.OriginNativeActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's APK expansion files: main.VERSION.PACKAGE.obb (and patch.VERSION.PACKAGE.obb) in the
 * app's OBB folder. It starts their download through the expansion downloader library and
 * verifies them once per version.
 */
public class ObbDownloader implements IDownloaderClient {
    /**
     * The stored value is the version code whose files last passed verification; a missing value
     * reads as -1.
     */
    private static final String PREFS = "obb_downloader";
    private static final String PREF_VERIFIED_VERSION = "verified_version";

    /** The link to the download service; null until a download starts. */
    public IStub mDownloaderClientStub = null;

    /**
     * Every method here reaches the activity through its static field, so the activity must
     * already have been created.
     */
    private static Context context() {
        return OriginNativeActivity.nativeActivity;
    }

    /**
     * If the package cannot be found, this answers 0, and the paths and the stored version then
     * use 0.
     */
    private static int versionCode() {
        try {
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The app's OBB folder on the shared storage: Android/obb/PACKAGE. */
    private static String obbPath(String kind) {
        // Example: for version 12 of package com.x, the main file is
        // Android/obb/com.x/main.12.com.x.obb under the shared storage root.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context().getPackageName());
        return new File(obbDir, kind + "." + versionCode() + "." + context().getPackageName() + ".obb").getAbsolutePath();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getMainObb() {
        return obbPath("main");
    }

    public String getPatchObb() {
        return obbPath("patch");
    }

    /**
     * Only the main file is checked, and only that it is a regular file; the patch file and the
     * file sizes are not looked at.
     */
    public boolean expansionFilesDelivered() {
        return new File(getMainObb()).isFile();
    }

    /**
     * Starts the download service when the files are missing and links this client to it.
     * Answers whether a download was started.
     */
    public boolean download() {
        if (expansionFilesDelivered()) {
            return false;
        }
        Context context = context();
        // The pending intent reopens this same activity class. The mutability flag is one that
        // recent Android versions require on every PendingIntent.
        Intent launch = new Intent(context, context.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int result = DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, FMDownloaderService.class);
        // If the library decides that nothing needs fetching, no stub is made and
        // mDownloaderClientStub stays null.
        if (result == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            return false;
        }
        Log.d(FMObbDownloader.TAG, "expansion file download started");
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, FMDownloaderService.class);
        return true;
    }

    public boolean checkIfVerifyNeeded() {
        // A change of version forces a new check. Example: stored 12, running 13 answers true;
        // stored 13, running 13 answers false.
        return prefs().getInt(PREF_VERIFIED_VERSION, -1) != versionCode();
    }

    /**
     * Reads every entry of the expansion files through and checks its CRC. Only files that pass
     * are remembered as verified for this version.
     */
    public void verifyObb() {
        // The patch file is checked only when the main file passed and a patch file exists; a
        // missing patch does not fail the check.
        boolean ok = verifyZip(getMainObb());
        if (ok && new File(getPatchObb()).isFile()) {
            ok = verifyZip(getPatchObb());
        }
        Log.d(FMObbDownloader.TAG, "expansion files verified: " + ok);
        if (ok) {
            // A failure stores nothing, so the files are checked again on the next start.
            prefs().edit().putInt(PREF_VERIFIED_VERSION, versionCode()).apply();
        }
    }

    private static boolean verifyZip(String path) {
        // One 8 KB buffer is shared by all entries; only the first n bytes of each read are added
        // to the CRC.
        byte[] buffer = new byte[8192];
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // A fresh CRC32 object for each entry, so the sums of different entries never mix.
                CRC32 crc = new CRC32();
                try (InputStream in = zip.getInputStream(entry)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        crc.update(buffer, 0, n);
                    }
                }
                // ZipEntry answers -1 when its CRC is unknown. Such entries are still read in
                // full, so read errors still fail, but their values are not compared.
                if (entry.getCrc() != -1 && crc.getValue() != entry.getCrc()) {
                    Log.e(FMObbDownloader.TAG, "CRC mismatch in " + path + ": " + entry.getName());
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(FMObbDownloader.TAG, "cannot read " + path + ": " + e);
            return false;
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(FMObbDownloader.TAG, "download state: " + newState);
        // Only the unlicensed state reaches the player, as a long toast; every other state is only
        // logged.
        if (newState == STATE_FAILED_UNLICENSED) {
            OriginNativeActivity.showToast("The game data cannot be downloaded: this copy is not licensed by Google Play.", true);
        }
    }
}
