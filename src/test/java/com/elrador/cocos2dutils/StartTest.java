/*
 * Checks that launching AppActivity makes it the engine's context and that its foreground flag
 * follows pause and resume. It also checks that a tapped local notification's category and id
 * reach the game both when the activity is created with it and when it arrives later as a new
 * intent.
 */
package com.elrador.cocos2dutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.elrador.cpp.AppActivity;
import com.elrador.game.NativeGame;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends GameTestBase {
    /**
     * Builds an intent shaped like a tapped local notification: category and id sit in a nested
     * Bundle stored under the notification key, not as top-level extras.
     */
    private static Intent tapped(String category, int id) {
        Bundle bundle = new Bundle();
        bundle.putString(LocalNotificationManager.BUNDLE_KEY_CATEGORY, category);
        bundle.putInt(LocalNotificationManager.BUNDLE_KEY_IDENTIFIER, id);
        return new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                .putExtra(LocalNotificationManager.BUNDLE_NOTIFICATION_KEY, bundle);
    }

    @Test
    public void launchesAsTheEngineContextAndTracksTheForeground() {
        assertSame(activity, Cocos2dxActivity.getContext());
        assertTrue(activity.isInForeground());
        controller.pause();
        assertFalse(activity.isInForeground());
        controller.resume();
        assertTrue(activity.isInForeground());
        // Lifecycle changes on their own send nothing to the game.
        assertTrue(NativeGame.calls().isEmpty());
    }

    @Test
    public void aTappedNotificationReachesTheGameOnCreateAndOnNewIntent() {
        // A second activity is created with the first intent, then the base activity receives the
        // second through onNewIntent; the game must see daily then weekly.
        Robolectric.buildActivity(AppActivity.class, tapped("daily", 7)).setup();
        controller.newIntent(tapped("weekly", 8));
        assertArrayEquals(new Object[] {"daily", 7}, NativeGame.argsOf("callbackDidClickNotification").get(0));
        assertArrayEquals(new Object[] {"weekly", 8}, NativeGame.argsOf("callbackDidClickNotification").get(1));
    }
}
