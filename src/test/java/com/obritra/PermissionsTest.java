/*
 * Follows start-up through Play services and FMPermissionHelper's runtime permission flow to the
 * expansion-file download, which is counted by starts of FMDownloaderService. Permissions are
 * granted on the shadow application before launch. The prompt dialog lists missing permissions,
 * its button requests them, and results come back through onRequestPermissionsResult. A permission
 * that is still missing leads either to the prompt again, while Android would show a rationale, or
 * to a denied dialog whose button finishes the activity.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalsanex.FMDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

public class PermissionsTest extends AppTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Before
    public void startFresh() {
        // The helper keeps this flag in a static field, which outlives a single test, so each test
        // resets it to start the flow afresh.
        ReflectionHelpers.setStaticField(FMPermissionHelper.class, "requiredPermissionsStarted", false);
    }

    /** Launches, dismisses the Play services dialog, and plays FMGoogleApi's success. */
    private void launchAndPassPlayServices() {
        launch();
        // Clears the Play services dialog shown by launch, so dialogText sees only what follows.
        ShadowAlertDialog.reset();
        // Calls the success path of the Play services check directly.
        activity.googleApiIsAvailableCheckPermissions();
        idle();
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void clickDialogButton() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** How many times start-up went on to the expansion files (each starts their download). */
    private int downloadsStarted() {
        int count = 0;
        Intent started;
        // Drains every recorded service start, so a second call counts only starts made after the
        // first.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(FMDownloaderService.class.getName())) {
                count++;
            }
        }
        return count;
    }

    private void answer(int requestCode, String permission, int result) {
        // Delivers a result as Android would, then lets posted work run.
        activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {result});
        idle();
    }

    @Test
    public void grantedPermissionsGoOnToTheExpansionFiles() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE, LOCATION);
        launchAndPassPlayServices();

        assertNull(dialogText());
        assertEquals(1, downloadsStarted());
    }

    @Test
    public void deniedStorageIsAskedForThenGoesOnOnceWhenGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        launchAndPassPlayServices();

        String text = dialogText();
        assertTrue(text.startsWith(activity.getString(com.obritra.game.R.string.app_uses_permissions)));
        assertTrue(text.contains(activity.getString(com.obritra.game.R.string.permission_storage)));
        // The prompt names location too although it is granted; only storage is then requested.
        assertTrue(text.contains(activity.getString(com.obritra.game.R.string.permission_location)));
        assertEquals(0, downloadsStarted());

        clickDialogButton();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FMPermissionHelper.REQUEST_PERMISSIONS, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(FMPermissionHelper.REQUEST_PERMISSIONS, STORAGE, PackageManager.PERMISSION_GRANTED);
        // A repeated grant must not start the download a second time.
        answer(FMPermissionHelper.REQUEST_PERMISSIONS, STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, downloadsStarted());
    }

    @Test
    public void deniedResultsPromptAgainOrShowTheDeniedDialog() {
        launchAndPassPlayServices();
        clickDialogButton();
        // With nothing granted, storage and location are requested together in one call.
        assertArrayEquals(new String[] {STORAGE, LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A result for another request code is not taken.
        ShadowAlertDialog.reset();
        // false: the helper leaves results for other request codes alone.
        assertFalse(FMPermissionHelper.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED}));
        assertNull(dialogText());

        // Denied while Android would still show a rationale: the prompt again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        answer(FMPermissionHelper.REQUEST_PERMISSIONS, STORAGE, PackageManager.PERMISSION_DENIED);
        assertTrue(dialogText().contains(activity.getString(com.obritra.game.R.string.permission_storage)));

        // Denied for good: the denied dialog, whose button leaves the app.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        answer(FMPermissionHelper.REQUEST_PERMISSIONS, STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(com.obritra.game.R.string.denied_requires_permissions), dialogText());
        clickDialogButton();
        assertTrue(activity.isFinishing());
        // Denial stops start-up before the expansion files.
        assertEquals(0, downloadsStarted());
    }

    @Test
    public void missingPlayServicesStopStartUpAtTheirDialog() {
        launch();

        assertFalse(activity.googleApi.isGooglePlayServicesAvailable(activity, false));
        assertTrue(dialogText().contains("Google Play services are required"));
        // The flow stops before any permission is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, downloadsStarted());
        clickDialogButton();
        assertTrue(activity.isFinishing());
    }
}
