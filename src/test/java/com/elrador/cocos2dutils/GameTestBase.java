/*
 * Shared Robolectric fixture for the bridge tests. Before each test it empties the static state of
 * the bridges and fakes, resets the fake SDK clients and the native call record, then builds and
 * resumes a new AppActivity. A test can call startGame again to start over with a second activity.
 * idle runs posted work, and only fetches the single native call of a given name.
 */
package com.elrador.cocos2dutils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.elrador.cpp.AppActivity;
import com.elrador.game.NativeGame;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the game's activity with fresh bridges; static singletons outlive a test otherwise. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startGame() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and setup fails.
        for (Class<?> type : new Class<?>[] {AppLovinManager.class, MaxAdsBannerManager.class, NKI.class,
                BillingManager.class, LocalNotificationManager.class, AppLovinSdk.class}) {
            clearStatic(type, "instance");
        }
        clearStatic(NWL.class, "overlays");
        clearStatic(AppLovinSdk.class, "adapters");
        AppLovinSdk.setUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN);
        AU.enabled = false;
        BillingClient.reset();
        OneSignal.reset();
        NativeGame.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        // Collections and maps are emptied in place, so the same object stays referenced. Any
        // other value is replaced with null, which needs a non-final reference field.
        if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            field.set(null, null);
        }
    }

    /**
     * Callbacks the bridges post to the main thread reach NativeGame only after this drains the
     * looper.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The only call of this name that reached the native side. */
    protected static Object[] only(String name) {
        java.util.List<Object[]> calls = NativeGame.argsOf(name);
        org.junit.Assert.assertEquals(name + " calls: " + NativeGame.calls(), 1, calls.size());
        return calls.get(0);
    }
}
