/* Stand-in for the OneSignal client (not the push service), under the short names the game code calls. */
package com.onesignal;

import androidx.core.app.NotificationManagerCompat;

/** The device's push state: notification permission, push token and user id. */
public class OSDeviceState {
    private final String userId;
    private final String pushToken;

    OSDeviceState(String userId, String pushToken) {
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public boolean a() {
        return NotificationManagerCompat.from(j3_2.context).areNotificationsEnabled();
    }

    public String b() {
        return pushToken == null ? "" : pushToken;
    }

    public String c() {
        return userId == null ? "" : userId;
    }
}
