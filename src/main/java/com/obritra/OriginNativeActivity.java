/*
 * Keeps the running activity in a static field so that static helpers and other classes can reach
 * it. onCreate builds each Java part; the lifecycle callbacks, back presses, activity results and
 * permission results are then passed on to them. Start-up is a chain: the Play services check
 * gates the permission check, and only when the permissions pass does
 * allPermissionsGrantedContinue fetch or verify the expansion files. The static dialog and toast
 * helpers let code outside the activity show UI through the static field.
 */
package com.obritra;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.jalsanex.FMGoogleApi;
import com.jalsanex.FMObbDownloader;
import com.obritra.game.AppVars;

/**
 * The engine's activity. It creates the Java parts the engine calls (Google Play services, the ad
 * networks, the expansion files, local Wi-Fi matches, notifications), hands the lifecycle on to
 * them, and runs start-up: the Play services gate, then the runtime permissions, then the
 * expansion files.
 */
public class OriginNativeActivity extends NativeActivity {

    /**
     * Set at the start of onCreate. The static helpers below dereference it without a check, so
     * they must not run before an activity is created.
     */
    public static OriginNativeActivity nativeActivity;
    /**
     * Becomes true only when the Play services check in onCreate passes.
     */
    public static boolean gotGooglePlayServicesDone = false;

    /**
     * The lifecycle methods below use these fields without null checks, so each must be assigned
     * in onCreate before any of those callbacks run.
     */
    public FMGoogleApiInterface googleApi;
    public FMChartboostInterface chartboost;
    public FMHeyzapInterface heyzap;
    public FMObbDownloaderInterface obbDownloader;
    public WiFiP2PHandler wifiP2PHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeActivity = this;

        googleApi = new FMGoogleApi();
        chartboost = new FMChartboostStub();
        // Each ad layer is initialized right after it is built, before any lifecycle callback can
        // reach it.
        chartboost.initIfNecessary();
        heyzap = new FMHeyzapStub();
        heyzap.initialize();
        obbDownloader = new FMObbDownloader();
        wifiP2PHandler = new WiFiP2PHandler();

        FMNotifications.init();

        // Storage holds the expansion files and is required; location finds Wi-Fi match peers.
        FMPermissionHelper.addPermission(new FMPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                AppVars.getString(this, AppVars.TextIds.LABEL_PERMISSION_STORAGE), true));
        FMPermissionHelper.addPermission(new FMPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                AppVars.getString(this, AppVars.TextIds.LABEL_PERMISSION_LOCATION), false));

        // If Play services are missing, only the install prompt runs. Neither the permissions nor
        // the expansion files are handled in this onCreate.
        if (googleApi.isGooglePlayServicesAvailable(this, true)) {
            gotGooglePlayServicesDone = true;
            googleApiIsAvailableCheckPermissions();
        } else {
            googleApi.promptForGooglePlayServicesDownload();
        }
    }

    public void googleApiIsAvailableCheckPermissions() {
        // Start-up continues from here only when checkPermissions answers true.
        if (FMPermissionHelper.checkPermissions(false)) {
            allPermissionsGrantedContinue();
        }
    }

    /**
     * The rest of start-up: fetch the expansion files when they are missing, else verify them
     * when that is still needed.
     */
    public void allPermissionsGrantedContinue() {
        if (!obbDownloader.expansionFilesDelivered()) {
            // connectIfPossible runs only when a download was really started. A file fetched on
            // this run is not verified now; that happens on a later start, once the file is
            // delivered and checkIfVerifyNeeded answers true.
            if (obbDownloader.download()) {
                obbDownloader.connectIfPossible(this);
            }
        } else if (obbDownloader.checkIfVerifyNeeded()) {
            obbDownloader.verifyObb();
        }
    }

    /**
     * The dialog cannot be cancelled, so the player must press OK. That requests every permission
     * in permissionsToAskFor under REQUEST_PERMISSIONS, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public static void showPermissionDialog(String message) {
        new AlertDialog.Builder(nativeActivity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(nativeActivity,
                        FMPermissionHelper.permissionsToAskFor.toArray(new String[0]), FMPermissionHelper.REQUEST_PERMISSIONS))
                .show();
    }

    /**
     * A cancel-proof dialog whose only button closes the activity.
     */
    public static void showPermissionDeniedDialog(String message) {
        new AlertDialog.Builder(nativeActivity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> nativeActivity.finish())
                .show();
    }

    /**
     * Shows the same cancel-proof, finish-on-OK pattern as the denied-permissions dialog, with a
     * fixed message.
     */
    public void showGooglePlayServicesRequiredDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Google Play services are required to play this game. Please install or update them and try again.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .show();
    }

    /**
     * Callers run on other threads too, so the toast is posted on the UI thread.
     */
    public static void showToast(final String text, final boolean longDuration) {
        nativeActivity.runOnUiThread(() -> Toast.makeText(nativeActivity, text,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    /**
     * The app's private internal files folder, not the shared storage that holds the expansion
     * files.
     */
    public static String getResourceDir() {
        return nativeActivity.getFilesDir().getAbsolutePath();
    }

    public static String getAppId() {
        return nativeActivity.getPackageName();
    }

    public static String getAppName() {
        // The label is read from the app's manifest through the package manager.
        return nativeActivity.getApplicationInfo().loadLabel(nativeActivity.getPackageManager()).toString();
    }

    /**
     * An HTTP request's progress, success or error (Networking), handed to the engine.
     */
    public static void requestEvent(int requestId, int type, byte[] data, int sent, int totalSent, int received, int totalReceived) {
        OriginJNIFunctions.originOnRequestEvent(requestId, type, data, sent, totalSent, received, totalReceived);
    }

    /**
     * The expansion download service is connected on every start and disconnected on every stop,
     * so the two calls stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        chartboost.onStart(this);
        obbDownloader.connectIfPossible(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FMNotifications.onResume();
        googleApi.onResume();
        wifiP2PHandler.onResume();
        chartboost.onResume(this);
    }

    @Override
    protected void onPause() {
        // The parts are paused before super.onPause, mirroring onResume, which resumes them after
        // super.onResume.
        FMNotifications.onPause();
        googleApi.onPause();
        wifiP2PHandler.onPause();
        chartboost.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        chartboost.onStop(this);
        obbDownloader.disconnectIfPossible(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        chartboost.onDestroy(this);
        heyzap.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The check short-circuits: if Chartboost consumes the press, Heyzap is not asked, and the
        // activity's default handling runs only when neither consumes it.
        if (chartboost.onBackPressed() || heyzap.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1006: the sign-in screen; 1007: the resolution of a failed silent sign-in.
        if (requestCode == 1006 || requestCode == 1007) {
            // The data is passed on whatever the result code, so handleSignInResult also sees
            // cancelled results and their null data.
            googleApi.getAuth().handleSignInResult(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper gets the result after the activity's own handling.
        FMPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
