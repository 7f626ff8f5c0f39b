/* Stand-in for the OneSignal client (not the push service). */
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

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(OneSignal.context).areNotificationsEnabled();
    }

    public String getPushToken() {
        return pushToken == null ? "" : pushToken;
    }

    public String getUserId() {
        return userId == null ? "" : userId;
    }
}
