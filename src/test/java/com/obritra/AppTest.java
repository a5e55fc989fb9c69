package com.obritra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.ShadowOriginJNIFunctions;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Launches the app as Android does, with the engine's stand-in recording what reaches it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<OriginNativeActivityHandheld> controller;
    protected OriginNativeActivityHandheld activity;

    @Before
    public void resetEngine() {
        ShadowOriginJNIFunctions.reset();
    }

    protected OriginNativeActivityHandheld launch() {
        controller = Robolectric.buildActivity(OriginNativeActivityHandheld.class).create().start().resume();
        idle();
        return activity = controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The arguments of each call of the named engine method, in order. */
    protected static List<Object[]> engine(String name) {
        return ShadowOriginJNIFunctions.calls(name);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
