/*
 * Launches the activity once and checks what onCreate and the lifecycle set up: the static
 * activity reference, the stub and real components, the notification channel, the registered
 * permissions and the Play services dialog where start-up stops. It also checks how pause and
 * resume switch notification activity and the Wi-Fi P2P receiver. Finally, it sends a cancelled
 * result for request code 1006 and checks that this reaches the engine's log-out call.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.jalsanex.FMGoogleApi;
import com.jalsanex.FMObbDownloader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    /**
     * True while some receiver is registered for the Wi-Fi P2P state action.
     */
    private boolean wifiReceiverRegistered() {
        return !shadowOf(activity.getApplication()).getReceiversForIntent(
                new android.content.Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)).isEmpty();
    }

    @Test
    public void onCreateCreatesItsPartsAndHandsOnTheLifecycle() {
        launch();

        assertSame(activity, OriginNativeActivity.nativeActivity);
        assertTrue(activity.googleApi instanceof FMGoogleApi);
        assertTrue(activity.chartboost instanceof FMChartboostStub);
        assertTrue(activity.heyzap instanceof FMHeyzapStub);
        assertTrue(activity.obbDownloader instanceof FMObbDownloader);
        assertTrue(activity.wifiP2PHandler.wasSuccessfullyInitialized());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(FMNotifications.CHANNEL_ID));
        assertNotNull(FMPermissionHelper.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Location is registered but not required.
        assertFalse(FMPermissionHelper.getPermission(Manifest.permission.ACCESS_FINE_LOCATION).isRequired());

        // Play services are missing here, so start-up stops at their dialog.
        assertFalse(OriginNativeActivity.gotGooglePlayServicesDone);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services are required"));

        assertTrue(FMNotifications.isActive);
        assertTrue(wifiReceiverRegistered());
        controller.pause();
        assertFalse(FMNotifications.isActive);
        assertFalse(wifiReceiverRegistered());
        controller.resume();
        assertTrue(FMNotifications.isActive);
        assertTrue(wifiReceiverRegistered());

        // A cancelled sign-in screen comes back through onActivityResult to the sign-in.
        activity.onActivityResult(1006, Activity.RESULT_CANCELED, null);
        // The engine recorder holds one log-out call for the cancelled sign-in screen.
        assertEquals(1, engine("originLogOutPlayer").size());

        // Runs the rest of the lifecycle so teardown code is exercised too.
        controller.pause().stop().destroy();
    }
}
