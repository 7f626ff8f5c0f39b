/* Stand-in for the OneSignal client (not the push service). */
package com.onesignal;

/** How a push was opened: its action button id, or null for the notification itself. */
public class OSNotificationAction {
    final String actionId;

    public OSNotificationAction(String actionId) {
        this.actionId = actionId;
    }
}
