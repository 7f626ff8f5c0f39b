/* Stand-in for the OneSignal client (not the push service), under the short names the game code calls. */
package com.onesignal;

/** A push about to be shown: b(notification) shows it, b(null) drops it. */
public class f2_2 {
    private final OSNotification notification;

    f2_2(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification c() {
        return notification;
    }

    public void b(OSNotification shown) {
        if (shown != null) {
            j3_2.display(shown);
        }
    }
}
