// Stand-in for the native engine's host under Robolectric: NativeActivity.onCreate loads the
// engine's C++ library through a dex class loader, which Robolectric has not, so only
// Activity.onCreate runs.
package host;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        Shadow.directlyOn(realNativeActivity, Activity.class, "onCreate", ClassParameter.from(Bundle.class, savedInstanceState));
    }
}
