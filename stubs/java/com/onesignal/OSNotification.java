/* Stand-in for the OneSignal client (not the push service). */
package com.onesignal;

/** A received push: shown on its channel with its title and body. */
public class OSNotification {
    final String notificationId;
    final String channelId;
    final String title;
    final String body;

    public OSNotification(String notificationId, String channelId, String title, String body) {
        this.notificationId = notificationId;
        this.channelId = channelId;
        this.title = title;
        this.body = body;
    }
}
