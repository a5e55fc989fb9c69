// The start: launches OriginNativeActivityHandheld under Robolectric, as the Android host, with
// the engine's stand-in (ShadowNativeActivity, ShadowOriginJNIFunctions), through create, start,
// resume, pause, stop and destroy, and prints what reached the engine and what the screen showed.
// Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.obritra.OriginNativeActivityHandheld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ActivityController<OriginNativeActivityHandheld> app = Robolectric.buildActivity(OriginNativeActivityHandheld.class);
        show("create", app.create());
        show("start", app.start());
        show("resume", app.resume());
        show("pause", app.pause());
        show("stop", app.stop());
        show("destroy", app.destroy());
        System.out.println("== the engine got " + ShadowOriginJNIFunctions.calls().size() + " calls: " + ShadowOriginJNIFunctions.calls());
    }

    /** Runs what the step posted, then prints what the screen shows. */
    private static void show(String step, ActivityController<?> app) {
        System.out.println("== " + step);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("screen: dialog: " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("screen: toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
