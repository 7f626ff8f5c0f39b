/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cocos2dutils.OneSignalNotificationManager;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OneSignalNotificationManager.class)
public class ShadowOneSignalNotificationManager {
    @Implementation
    protected static void callbackNotificationOpened(OSNotification notification, OSNotificationAction action) {
        NativeGame.record("callbackNotificationOpened", notification, action);
    }

    @Implementation
    protected static boolean callbackNotificationWillShowInForeground(OSNotification notification) {
        NativeGame.record("callbackNotificationWillShowInForeground", notification);
        return NativeGame.showPushInForeground;
    }

    @Implementation
    protected static void callbackDidPromptForPushNotifications(boolean accepted) {
        NativeGame.record("callbackDidPromptForPushNotifications", accepted);
    }
}
