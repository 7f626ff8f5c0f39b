/*
 * Bridges the OneSignal push SDK to native code through static cpp_ methods and native callbacks.
 * cpp_startWithAppId has to run before the others rely on the SDK. It turns on the consent
 * requirement, initializes with the AppActivity context, sets the app id and installs the open and
 * foreground handlers that forward to native code. Device-state queries return false or "" while
 * the SDK has no device state.
 */
package com.elrador.cocos2dutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.elrador.cpp.AppActivity;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class OneSignalNotificationManager {
    public static native void callbackNotificationOpened(OSNotification notification, OSNotificationAction action);
    public static native boolean callbackNotificationWillShowInForeground(OSNotification notification);
    public static native void callbackDidPromptForPushNotifications(boolean accepted);

    public static void cpp_startWithAppId(String appId) {
        // With consent required, the SDK waits until cpp_provideUserConsent(true) is called.
        OneSignal.setRequiresUserPrivacyConsent(true);
        OneSignal.initWithContext(AppActivity.getContext());
        OneSignal.setAppId(appId);
        OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenedResult osNotificationOpenedResult) {
                callbackNotificationOpened(osNotificationOpenedResult.getNotification(), osNotificationOpenedResult.getAction());
            }
        });
        OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
            @Override
            public void notificationWillShowInForeground(OSNotificationReceivedEvent osNotificationReceivedEvent) {
                // Let's see if Cocos2dx wants to handle this
                boolean show = callbackNotificationWillShowInForeground(osNotificationReceivedEvent.getNotification());
                // Completing with the notification lets OneSignal display it, and completing with
                // null suppresses it, so native code decides by its boolean return value.
                osNotificationReceivedEvent.complete(show ? osNotificationReceivedEvent.getNotification() : null);
            }
        });
    }

    public static void cpp_setLanguage(String languageCode) {
        OneSignal.setLanguage(languageCode);
    }

    public static void cpp_provideUserConsent(boolean consent) {
        OneSignal.provideUserConsent(consent);
    }

    public static void cpp_setExternalUserId(String externalUserId) {
        OneSignal.setExternalUserId(externalUserId);
    }

    public static void cpp_requestNotificationPermission() {
        // The prompt's boolean outcome is passed straight to native code.
        OneSignal.promptForPushNotifications(false, notificationPermission -> {
            callbackDidPromptForPushNotifications(notificationPermission);
        });
    }

    public static boolean cpp_areNotificationsAllowed() {
        // Returns false while the SDK has no device state.
        return OneSignal.getDeviceState() != null && OneSignal.getDeviceState().areNotificationsEnabled();
    }

    public static String cpp_getPushToken() {
        // Returns "" while there is no device state yet.
        return OneSignal.getDeviceState() != null  ? OneSignal.getDeviceState().getPushToken() : "";
    }

    public static String cpp_getUserId() {
        return OneSignal.getDeviceState() != null  ? OneSignal.getDeviceState().getUserId() : "";
    }

    /**
     * Same logic as LocalNotificationManager.createNotificationChannelIfNeeded. It does nothing
     * before Android O, and an existing channel with this uid is left unchanged.
     */
    public static void cpp_createNotificationChannel(String uid, String name, String desc, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)AppActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(uid);
            if (channel != null) {
                return;
            }
            channel = new NotificationChannel(uid, name, importance);
            channel.setDescription(desc);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
