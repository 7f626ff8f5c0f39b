/*
 * Builds, shows and schedules local notifications for the native game layer, which calls the
 * static cpp_ methods through JNI; each of them goes through the one shared instance. Scheduling
 * packs a LocalNotification into a Bundle, attaches it under BUNDLE_NOTIFICATION_KEY to a
 * broadcast PendingIntent for LocalNotificationAlarmReceiver, and sets an RTC_WAKEUP alarm keyed
 * by the identifier. triggerNotification reads the same Bundle keys back. It either reports the
 * notification to native code while the app is in front, or posts a system notification whose tap
 * reopens AppActivity with that bundle. rescheduleAllNotifications rebuilds future alarms from
 * rows in a SQLite file.
 */
package com.elrador.cocos2dutils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.elrador.cpp.AppActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class LocalNotificationManager {
    /**
     * Key under which the whole notification Bundle travels as an Intent extra, both on the alarm
     * broadcast and on the tap intent that opens AppActivity.
     */
    public static final String BUNDLE_NOTIFICATION_KEY = "lmn_notification";

    /**
     * The Bundle keys below are written by bundleForLocalNotification and read by
     * triggerNotification, willShowNotification and didClickNotification, so a key changed on one
     * side breaks that round trip.
     */
    public static final String BUNDLE_KEY_IDENTIFIER = "lmn_id";
    public static final String BUNDLE_KEY_CATEGORY = "lmn_cat";

    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_BODY = "body";
    public static final String BUNDLE_KEY_SOUND = "sound";
    public static final String BUNDLE_KEY_IMAGE_NAME = "imageName";
    public static final String BUNDLE_KEY_PRIORITY = "priority";
    public static final String BUNDLE_KEY_FOREGROUND_DISPLAY = "fullScreenIntent";
    public static final String BUNDLE_KEY_USER_INFO = "userInfo";
    public static final String BUNDLE_KEY_ICON_COLOR = "iconColor";
    public static final String BUNDLE_KEY_SMALL_ICON = "smallIcon";

    private static LocalNotificationManager instance;

    private LocalNotificationManager() {}

    public static LocalNotificationManager getInstance() {
        if (instance == null) {
            instance = new LocalNotificationManager();
        }
        return instance;
    }

    /**
     * Before Android O there are no channels, so nothing happens. If a channel with this uid
     * already exists it is left as it is, so a later call cannot change its name, description or
     * importance.
     */
    public void createNotificationChannelIfNeeded(Context context, String uid, String name, String desc, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(uid);
            if (channel != null) {
                return;
            }
            channel = new NotificationChannel(uid, name, importance);
            channel.setDescription(desc);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void triggerNotification(Context context, Bundle bundle) {
        // A missing identifier becomes 0, so all such notifications share notification id 0 and
        // request code 0 and replace one another.
        int identifier = bundle.getInt(BUNDLE_KEY_IDENTIFIER, 0);
        String category = bundle.getString(BUNDLE_KEY_CATEGORY);

        // With no stored priority the notification falls back to PRIORITY_MIN (-2).
        int priority = bundle.getInt(BUNDLE_KEY_PRIORITY, NotificationCompat.PRIORITY_MIN);
        boolean foregroundDisplay = bundle.getBoolean(BUNDLE_KEY_FOREGROUND_DISPLAY, false);

        String title = bundle.getString(BUNDLE_KEY_TITLE);
        String body = bundle.getString(BUNDLE_KEY_BODY);
        String sound = bundle.getString(BUNDLE_KEY_SOUND);
        String imageName = bundle.getString(BUNDLE_KEY_IMAGE_NAME);
        String iconColor = bundle.getString(BUNDLE_KEY_ICON_COLOR);
        // The small icon resource id was captured from AppActivity when the notification was
        // scheduled; see bundleForLocalNotification.
        int smallIcon = bundle.getInt(BUNDLE_KEY_SMALL_ICON,0);

        // When no AppActivity is available the app counts as being in the background, so the
        // system notification is posted.
        AppActivity activity = (AppActivity) AppActivity.getContext();
        boolean appIsInForeground = activity != null && activity.isInForeground();

        // Outcomes: foreground with foregroundDisplay false means only the native willShow
        // callback and no system notification. Foreground with foregroundDisplay true, or
        // background in either case, means the notification is posted below.
        if (appIsInForeground && !foregroundDisplay) {
            willShowNotification(bundle);
            return;
        }

        // The tap intent carries the original bundle back to AppActivity, so the activity can tell
        // which category and identifier were tapped.
        Intent intent = new Intent(context.getApplicationContext(), AppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BUNDLE_NOTIFICATION_KEY, bundle);
        // Uses the identifier as request code with FLAG_UPDATE_CURRENT, so each identifier keeps
        // its own tap intent and a repeat replaces its extras. Android 12 and later require the
        // mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), identifier, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The category string serves as channel id, name and description. The channel is created
        // with default importance the first time a category is used.
        createNotificationChannelIfNeeded(context, category, category, category, NotificationManager.IMPORTANCE_DEFAULT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), category);
        // A sound of exactly "default" gives DEFAULT_SOUND plus DEFAULT_LIGHTS. Any other value,
        // including "", gives lights only, and a named sound is attached further down.
        builder.setAutoCancel(true)
        .setChannelId(category)
        .setDefaults(!sound.equals("default") ? NotificationCompat.DEFAULT_LIGHTS : NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(body)
        .setPriority(priority);

        // A full-screen intent replaces the content intent. Its high-priority flag is true only
        // for priority >= PRIORITY_HIGH (1): priority 2 gives true, priority 0 gives false.
        if (foregroundDisplay) {
            builder.setFullScreenIntent(pendingIntent, priority >= NotificationCompat.PRIORITY_HIGH);
        } else {
            builder.setContentIntent(pendingIntent);
        }

        // The colour is accepted with or without a leading '#', so "FF8800" becomes "#FF8800". If
        // parseColor rejects it the exception is swallowed and the notification is still posted,
        // with no colour.
        if (!iconColor.isEmpty()) {
            if (!iconColor.startsWith("#")) {
                iconColor = "#" + iconColor;
            }
            try {
                builder.setColor(Color.parseColor(iconColor));
            } catch (Exception e) {
            }
        }

        // A large icon is set only when an image name is given and the asset opens and decodes to
        // a bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !imageName.isEmpty()) {
            Bitmap bitmap = bitmapFromAsset(context.getApplicationContext(), imageName);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        }

        if (!sound.isEmpty() && !sound.equals("default")) {
            int lastIndexOfDot = sound.lastIndexOf('.');
            Uri soundFile = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/raw/" + (lastIndexOfDot >= 0 ? sound.substring(0, lastIndexOfDot) : sound));
            builder.setSound(soundFile);
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same identifier again replaces the notification already shown under
        // that id.
        notificationManager.notify(identifier, builder.build());
    }

    /**
     * Returns null when the asset cannot be opened or BitmapFactory cannot decode it. The stream
     * is closed in every case where it was opened.
     */
    private Bitmap bitmapFromAsset(Context context, String assetName) {
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = context.getAssets().open(assetName);
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * time is an absolute moment in Unix seconds, not a delay. Because the request code is the
     * identifier and FLAG_UPDATE_CURRENT is used, scheduling the same identifier again refreshes
     * the extras. AlarmManager.set then replaces the earlier alarm for that PendingIntent.
     */
    public void scheduleLocalNotification(Context context, LocalNotification notification, double time) {
        Intent alarmIntent = new Intent(context.getApplicationContext(), LocalNotificationAlarmReceiver.class);
        Bundle bundle = bundleForLocalNotification(notification);
        alarmIntent.putExtra(BUNDLE_NOTIFICATION_KEY, bundle);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (int)notification.identifier, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Converts the absolute time to an offset from now. For time = 1000.7 and a current clock
        // of 940500 ms, (long)time is 1000 and now is 940 s, so 60 s is added to the current
        // moment. A time in the past gives a negative offset, so the alarm time is already due.
        // set() is inexact, so the system may deliver it later.
        calendar.add(Calendar.SECOND, ((int)((long)time - System.currentTimeMillis() / 1000)));
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * This removes only the pending alarm. A notification already on screen with this identifier
     * is not touched.
     */
    public void cancelScheduledLocalNotification(String category, int identifier) {
        Intent alarmIntent = new Intent(AppActivity.getContext().getApplicationContext(), LocalNotificationAlarmReceiver.class);
        // The intent must match the scheduled one in component, request code and mutability for
        // cancel to find it; extras are not part of the match, so the bundle is not rebuilt here.
        // The category argument is not used.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppActivity.getContext().getApplicationContext(), identifier, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) AppActivity.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public native void callbackWillShowNotification(String category, int identifier);
    public native void callbackDidClickNotification(String category, int identifier);

    /**
     * Copies every LocalNotification field into the Bundle. The small icon is not stored on
     * LocalNotification; it is read from AppActivity.getSmallIcon() at scheduling time.
     */
    private Bundle bundleForLocalNotification(LocalNotification notification) {
        Bundle bundle = new Bundle();

        bundle.putString(BUNDLE_KEY_TITLE, notification.title);
        bundle.putString(BUNDLE_KEY_BODY, notification.body);
        bundle.putString(BUNDLE_KEY_SOUND, notification.sound);
        bundle.putString(BUNDLE_KEY_IMAGE_NAME, notification.imageName);
        bundle.putInt(BUNDLE_KEY_IDENTIFIER, notification.identifier);
        bundle.putInt(BUNDLE_KEY_PRIORITY, notification.priority);
        bundle.putBoolean(BUNDLE_KEY_FOREGROUND_DISPLAY, notification.foregroundDisplay);
        bundle.putString(BUNDLE_KEY_ICON_COLOR, notification.iconColor);
        bundle.putString(BUNDLE_KEY_CATEGORY, notification.category);
        bundle.putString(BUNDLE_KEY_USER_INFO, notification.jsonUserInfo);
        bundle.putInt(BUNDLE_KEY_SMALL_ICON, AppActivity.getSmallIcon());

        return bundle;
    }

    /**
     * Plain value holder that lives only between the JNI or database input and
     * bundleForLocalNotification.
     */
    private static class LocalNotification
    {
        String title;
        String body;
        String category;
        String sound;
        String imageName;
        int identifier;
        String jsonUserInfo;
        boolean foregroundDisplay;
        int priority;
        String iconColor;

        LocalNotification(String category, int identifier, String title, String body, String sound, String imageName,
                          String iconColor, String jsonUserInfo, int priority, boolean foregroundDisplay)
        {
            this.title = title;
            this.body = body;
            this.category = category;
            this.sound = sound;
            this.imageName = imageName;
            this.identifier = identifier;
            this.jsonUserInfo = jsonUserInfo;
            this.foregroundDisplay = foregroundDisplay;
            this.priority = priority;
            this.iconColor = iconColor;
        }
    }

    /**
     * Forwards only the category and identifier to native code. A missing identifier reads as 0.
     */
    public void willShowNotification(Bundle bundle) {
        String category = bundle.getString(BUNDLE_KEY_CATEGORY);
        int identifier = bundle.getInt(BUNDLE_KEY_IDENTIFIER);

        callbackWillShowNotification(category, identifier);
    }

    public void didClickNotification(Bundle bundle) {
        String category = bundle.getString(BUNDLE_KEY_CATEGORY);
        int identifier = bundle.getInt(BUNDLE_KEY_IDENTIFIER);

        callbackDidClickNotification(category, identifier);
    }

    /**
     * Opens lnm.db from the app files directory read-only and walks the notifications table in id
     * order. Only rows whose scheduled_time is not yet past are scheduled again. A missing file or
     * table raises SQLiteException, which is caught and logged. A missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException, which is not caught here.
     */
    public void rescheduleAllNotifications(Context context)  {
        try {
            String path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/lnm.db";
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            if (db != null)
            {
                Cursor cursor = db.rawQuery("Select * from notifications ORDER BY id", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        double time = cursor.getDouble(cursor.getColumnIndexOrThrow("scheduled_time"));
                        // The clock is compared in whole seconds, so a row due in this very second
                        // is still scheduled.
                        if (time >= System.currentTimeMillis() / 1000) {
                            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                            String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                            String sound = cursor.getString(cursor.getColumnIndexOrThrow("sound"));
                            String imageName = cursor.getString(cursor.getColumnIndexOrThrow("image_name"));
                            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                            int priority = cursor.getInt(cursor.getColumnIndexOrThrow("android_priority"));
                            // foreground_display is stored as an integer, and any positive value
                            // counts as true.
                            boolean foregroundDisplay = cursor.getInt(cursor.getColumnIndexOrThrow("foreground_display")) > 0;
                            String iconColor = cursor.getString(cursor.getColumnIndexOrThrow("android_icon_color"));
                            String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                            String jsonUserInfo = cursor.getString(cursor.getColumnIndexOrThrow("json_user_info"));
                            scheduleLocalNotification(context, new LocalNotification(category, id, title, body, sound, imageName,
                                    iconColor, jsonUserInfo, priority,foregroundDisplay), time);
                        }
                    } while(cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
                db.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public static native void callbackDidRequestPermissions(boolean alreadyHad);

    // Jni to java
    public static void cpp_createNotificationChannel(String uid, String name, String desc, int importance) {
        // Uses the AppActivity context for the system service lookup.
        LocalNotificationManager.getInstance().createNotificationChannelIfNeeded(AppActivity.getContext(), uid, name, desc, importance);
    }

    /**
     * Builds the value holder from the native arguments and schedules it. time is absolute Unix
     * seconds, as in scheduleLocalNotification.
     */
    public static void cpp_scheduleNotification(String category, int identifier, String title, String body, String sound, String imageName,
                                                String iconColor, String jsonUserInfo, int priority, boolean foregroundDisplay, double time) {

        LocalNotification notification = new LocalNotification(category, identifier, title, body, sound, imageName,
                iconColor, jsonUserInfo, priority, foregroundDisplay);

        LocalNotificationManager.getInstance().scheduleLocalNotification(AppActivity.getContext(), notification, time);
    }

    public static void cpp_removePendingScheduledNotification(String category, int identifier) {
        LocalNotificationManager.getInstance().cancelScheduledLocalNotification(category, identifier);
    }

    /**
     * Below Android 13 this does nothing and no callback fires. If the permission is already
     * granted it also returns without a callback. Otherwise a delegate is installed that
     * ActivityCompat.requestPermissions consults before making the normal request.
     */
    public static void cpp_requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(AppActivity.getContext(), android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
                @Override
                public boolean requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
                    // Reports the grant state at the moment of the request, before the user
                    // answers. Returning false lets ActivityCompat go on and show the system
                    // prompt.
                    if (requestCode == 6793) {
                        boolean grantedPermission = ContextCompat.checkSelfPermission(AppActivity.getContext(), android.Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED;
                        callbackDidRequestPermissions(grantedPermission);
                    }
                    return false;
                }
                @Override
                public boolean onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
                    return false;
                }
            });
            // Request code 6793 ties this call to the delegate check above. The cast requires
            // AppActivity.getContext() to be an Activity.
            ActivityCompat.requestPermissions((Activity) AppActivity.getContext(), new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 6793);
        }
    }

    /**
     * Before Android 13 notifications need no runtime permission, so this returns true without
     * checking.
     */
    public static boolean cpp_areNotificationsAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(AppActivity.getContext(), android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
