/* Stand-in for the OneSignal client (not the push service), under the short names the game code calls. */
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The client: keeps consent, app id, language, external id and tags; registers the device (a new
 * user id and push token) once it has a context and an app id and, where consent is required, consent.
 */
public class j3_2 {
    public interface h0_2 {
        void a(e2_2 result);
    }

    public interface i0_2 {
        void a(f2_2 event);
    }

    public interface PromptHandler {
        void a(boolean accepted);
    }

    static Context context;
    private static String appId;
    private static String language;
    private static String externalUserId;
    private static final Map<String, String> tags = new HashMap<>();
    private static boolean consentRequired = false;
    private static boolean consentGiven = false;
    private static String userId;
    private static String pushToken;
    private static h0_2 openedHandler;
    private static i0_2 willShowHandler;

    /** Forgets the whole client state. */
    public static void reset() {
        context = null;
        appId = language = externalUserId = userId = pushToken = null;
        tags.clear();
        consentRequired = consentGiven = false;
        openedHandler = null;
        willShowHandler = null;
    }

    public static void P1(boolean required) {
        consentRequired = required;
    }

    public static void j1(boolean granted) {
        consentGiven = granted;
        register();
    }

    public static void N0(Context appContext) {
        context = appContext.getApplicationContext();
        register();
    }

    public static void F1(String newAppId) {
        appId = newAppId;
        register();
    }

    public static void M1(h0_2 handler) {
        openedHandler = handler;
    }

    public static void N1(i0_2 handler) {
        willShowHandler = handler;
    }

    public static void G1(String id) {
        externalUserId = id;
    }

    public static void J1(String languageCode) {
        language = languageCode;
    }

    public static void C1(String key, String value) {
        tags.put(key, value);
    }

    /** Null before the client has a context. */
    public static OSDeviceState Y() {
        return context == null ? null : new OSDeviceState(userId, pushToken);
    }

    /** No dialog here: answers with the system's current notification permission. */
    public static void h1(boolean fallbackToSettings, PromptHandler handler) {
        boolean accepted = Y() != null && Y().a();
        new Handler(Looper.getMainLooper()).post(() -> handler.a(accepted));
    }

    public static String getLanguage() {
        return language;
    }

    public static String getExternalUserId() {
        return externalUserId;
    }

    public static Map<String, String> getTags() {
        return tags;
    }

    private static void register() {
        if (userId == null && context != null && appId != null && (!consentRequired || consentGiven)) {
            userId = UUID.randomUUID().toString();
            pushToken = UUID.randomUUID().toString();
        }
    }

    /** A push arrives: the will-show handler decides; without one it is shown. */
    public static void deliver(OSNotification notification) {
        if (willShowHandler != null) {
            willShowHandler.a(new f2_2(notification));
        } else {
            display(notification);
        }
    }

    /** The user opens a push, or one of its action buttons. */
    public static void open(OSNotification notification, OSNotificationAction action) {
        if (openedHandler != null) {
            openedHandler.a(new e2_2(notification, action));
        }
    }

    static void display(OSNotification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(notification.channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(notification.channelId, notification.channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(notification.notificationId.hashCode(), new android.app.Notification.Builder(context, notification.channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .build());
    }
}
