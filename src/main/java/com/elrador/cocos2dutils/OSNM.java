/*
 * Connects native code to the OneSignal push SDK. cpp_s sets the SDK up: it requires privacy
 * consent, initialises with the activity context and the app id, and installs two handlers. Opened
 * notifications go to cNO. Foreground notifications go to cNWSIF, whose answer decides whether
 * they are shown. The other cpp_ methods pass consent, tags, language and external user ids to
 * OneSignal or read its device state, and cpp_rNP reports the prompt result through cDPFPN.
 * cpp_cNC creates Android notification channels.
 */
package com.elrador.cocos2dutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.cocos2dx.lib.Cocos2dxActivity;

public class OSNM {
    public static native void cNO(OSNotification n, OSNotificationAction a);

    public static native boolean cNWSIF(OSNotification n);

    public static boolean cpp_aNA() {
        // False when OneSignal.getDeviceState() yields null.
        return OneSignal.getDeviceState() != null && OneSignal.getDeviceState().areNotificationsEnabled();
    }

    public static native void cDPFPN(boolean granted);

    /**
     * Does nothing below API 26. It also leaves an existing channel with the same identifier as it
     * is, so a later call with new settings changes nothing.
     */
    public static void cpp_cNC(String identifier, String name, String description, int importance, String sound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) Cocos2dxActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager.getNotificationChannel(identifier) == null) {
                NotificationChannel channel = new NotificationChannel(identifier, name, importance);
                channel.setDescription(description);

                // An empty sound makes the channel silent, "default" keeps the system sound, and
                // any other value names a raw resource.
                if (!sound.isEmpty() && !sound.equals("default")) {
                    final int extensionDot = sound.lastIndexOf('.');
                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                    channel.setSound(Uri.parse("android.resource://" +
                            Cocos2dxActivity.getContext().getApplicationContext().getPackageName() + "/raw/" + (extensionDot >= 0 ? sound.substring(0, extensionDot) : sound)),
                            audioAttributes);
                } else if (sound.isEmpty()) {
                    channel.setSound(null, null);
                }

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static String cpp_gPT() {
        // Empty string when OneSignal.getDeviceState() yields null; cpp_gUI below works the same
        // way.
        return OneSignal.getDeviceState() != null ? OneSignal.getDeviceState().getPushToken() : "";
    }

    public static String cpp_gUI() {
        return OneSignal.getDeviceState() != null ? OneSignal.getDeviceState().getUserId() : "";
    }

    public static void cpp_pUC(boolean granted) {
        OneSignal.provideUserConsent(granted);
    }

    /**
     * Target of the prompt callback; it passes the granted flag on to native code.
     */
    private static void forwardConsent(boolean granted) {
        cDPFPN(granted);
    }

    public static void cpp_rNP() {
        // The false argument turns off OneSignal's fallback to the settings screen.
        OneSignal.promptForPushNotifications(false, OSNM::forwardConsent);
    }

    public static void cpp_s(String appId) {
        // Consent is required before initialisation; cpp_pUC later grants or withdraws it.
        OneSignal.setRequiresUserPrivacyConsent(true);
        OneSignal.initWithContext(Cocos2dxActivity.getContext());
        OneSignal.setAppId(appId);
        OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenedResult result) {
                // Passes the notification and the action taken on it to native code together.
                cNO(result.getNotification(), result.getAction());
            }
        });
        OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
            @Override
            public void notificationWillShowInForeground(OSNotificationReceivedEvent event) {
                // cNWSIF decides which is passed to complete(): the same notification when it
                // returns true, otherwise null.
                if (cNWSIF(event.getNotification())) {
                    event.complete(event.getNotification());
                } else {
                    event.complete(null);
                }
            }
        });
    }

    public static void cpp_sEUI(String externalUserId) {
        OneSignal.setExternalUserId(externalUserId);
    }

    public static void cpp_sL(String language) {
        OneSignal.setLanguage(language);
    }

    public static void cpp_sT(String key, String value) {
        OneSignal.sendTag(key, value);
    }
}
