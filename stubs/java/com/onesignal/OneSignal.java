/* Stand-in for the OneSignal client (not the push service). */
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
public class OneSignal {
    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    public interface PromptForPushNotificationPermissionResponseHandler {
        void response(boolean accepted);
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
    private static OSNotificationOpenedHandler openedHandler;
    private static OSNotificationWillShowInForegroundHandler willShowHandler;

    /** Forgets the whole client state. */
    public static void reset() {
        context = null;
        appId = language = externalUserId = userId = pushToken = null;
        tags.clear();
        consentRequired = consentGiven = false;
        openedHandler = null;
        willShowHandler = null;
    }

    public static void setRequiresUserPrivacyConsent(boolean required) {
        consentRequired = required;
    }

    public static void provideUserConsent(boolean granted) {
        consentGiven = granted;
        register();
    }

    public static void initWithContext(Context appContext) {
        context = appContext.getApplicationContext();
        register();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        register();
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        willShowHandler = handler;
    }

    /**
     * The id is only stored in this process, and so are the language and tags below; the real
     * client also sends them to the OneSignal service.
     */
    public static void setExternalUserId(String id) {
        externalUserId = id;
    }

    public static void setLanguage(String languageCode) {
        language = languageCode;
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    /** Null before the client has a context. */
    public static OSDeviceState getDeviceState() {
        return context == null ? null : new OSDeviceState(userId, pushToken);
    }

    /** No dialog here: answers with the system's current notification permission. */
    public static void promptForPushNotifications(boolean fallbackToSettings, PromptForPushNotificationPermissionResponseHandler handler) {
        boolean accepted = getDeviceState() != null && getDeviceState().areNotificationsEnabled();
        new Handler(Looper.getMainLooper()).post(() -> handler.response(accepted));
    }

    public static String getLanguage() {
        return language;
    }

    public static String getExternalUserId() {
        return externalUserId;
    }

    public static Map<String, String> getTags() {
        // Gives the local map at once, where the real client hands tags back through a callback
        // handler.
        return tags;
    }

    private static void register() {
        if (userId == null && context != null && appId != null && (!consentRequired || consentGiven)) {
            // Both values are random UUIDs made on the device, while the real client gets its user
            // id from the OneSignal service and its token from the push provider.
            userId = UUID.randomUUID().toString();
            pushToken = UUID.randomUUID().toString();
        }
    }

    /** A push arrives: the will-show handler decides; without one it is shown. */
    public static void deliver(OSNotification notification) {
        if (willShowHandler != null) {
            willShowHandler.notificationWillShowInForeground(new OSNotificationReceivedEvent(notification));
        } else {
            display(notification);
        }
    }

    /** The user opens a push, or one of its action buttons. */
    public static void open(OSNotification notification, OSNotificationAction action) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(notification, action));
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
