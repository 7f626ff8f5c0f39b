/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cocos2dutils.LocalNotificationManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalNotificationManager.class)
public class ShadowLocalNotificationManager {
    @Implementation
    protected void callbackWillShowNotification(String category, int identifier) {
        NativeGame.record("callbackWillShowNotification", category, identifier);
    }

    @Implementation
    protected void callbackDidClickNotification(String category, int identifier) {
        NativeGame.record("callbackDidClickNotification", category, identifier);
    }

    @Implementation
    protected static void callbackDidRequestPermissions(boolean alreadyHad) {
        NativeGame.record("callbackDidRequestPermissions", alreadyHad);
    }
}
