/* Stand-in for the OneSignal client (not the push service), under the short names the game code calls. */
package com.onesignal;

/** An opened push with the action that opened it. */
public class e2_2 {
    private final OSNotification notification;
    private final OSNotificationAction action;

    e2_2(OSNotification notification, OSNotificationAction action) {
        this.notification = notification;
        this.action = action;
    }

    public OSNotification e() {
        return notification;
    }

    public OSNotificationAction d() {
        return action;
    }
}
