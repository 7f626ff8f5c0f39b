/* Stand-in for the OneSignal client (not the push service), under the short names the game code calls. */
package com.onesignal;

import androidx.core.app.NotificationManagerCompat;

/** The device's push state: notification permission, push token and user id. */
public class OSDeviceState {
    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public boolean a() {
        return NotificationManagerCompat.from(j3_2.context).areNotificationsEnabled();
    }

    /** No push service is reached here, so there is no token. */
    public String b() {
        return "";
    }

    public String c() {
        return userId == null ? "" : userId;
    }
}
