/* Stand-in for the OneSignal client (not the push service). */
package com.onesignal;

/** A push about to be shown: complete(notification) shows it, complete(null) drops it. */
public class OSNotificationReceivedEvent {
    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public void complete(OSNotification shown) {
        if (shown != null) {
            OneSignal.display(shown);
        }
    }
}
