/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cocos2dutils.OSNM;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OSNM.class)
public class ShadowOSNM {
    @Implementation
    protected static void cNO(OSNotification notification, OSNotificationAction action) {
        NativeGame.record("cNO", notification, action);
    }

    @Implementation
    protected static boolean cNWSIF(OSNotification notification) {
        NativeGame.record("cNWSIF", notification);
        return NativeGame.showPushInForeground;
    }

    @Implementation
    protected static void cDPFPN(boolean granted) {
        NativeGame.record("cDPFPN", granted);
    }
}
