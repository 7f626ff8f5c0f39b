/*
 * Tests of LocalNotificationManager on Robolectric's alarm and notification shadows. Notifications
 * are scheduled one hour ahead and their alarms are fired by hand. The outcome is checked as a
 * posted notification or a native callback, depending on whether the activity is paused. Times are
 * epoch seconds, and alarm times in milliseconds are divided by 1000 and compared within one
 * second.
 */
package com.elrador.cocos2dutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.elrador.cpp.AppActivity;
import com.elrador.game.NativeGame;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

public class LocalNotificationTest extends GameTestBase {
    /** The code reads Robolectric's clock. */
    private static final long NOW = ShadowSystem.currentTimeMillis() / 1000;

    private AlarmManager alarms() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Triggers at NOW + 3600 seconds, one hour ahead. The FF0000 color shows up as Color.RED on
     * the posted notification.
     */
    private static void schedule(int id, String title, boolean foregroundDisplay) {
        LocalNotificationManager.cpp_scheduleNotification("daily", id, title, "Come back", "ding.mp3", "",
                "FF0000", "{}", 1, foregroundDisplay, NOW + 3600);
    }

    /**
     * Fires the earliest scheduled alarm and drains the looper so any work it posts has run.
     */
    private void fireNext() {
        ShadowAlarmManager shadow = shadowOf(alarms());
        shadow.fireAlarm(shadow.peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void channelIsCreatedOnceAndKeepsItsSettings() {
        LocalNotificationManager.cpp_createNotificationChannel("daily", "Daily", "Daily reward", NotificationManager.IMPORTANCE_HIGH);
        // A second creation with the same id leaves the first name, description and importance in
        // place.
        LocalNotificationManager.cpp_createNotificationChannel("daily", "Other", "Other", NotificationManager.IMPORTANCE_LOW);
        NotificationChannel channel = notifications().getNotificationChannel("daily");
        assertEquals("Daily", channel.getName());
        assertEquals("Daily reward", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void firedInTheBackgroundItIsPostedAndATapReachesTheGame() {
        schedule(5, "Reward", false);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(NOW + 3600, alarm.getTriggerAtMs() / 1000, 1);
        // Pausing clears the activity's foreground flag, so the fired alarm posts a notification
        // and sends nothing to native code.
        controller.pause();
        fireNext();

        Notification notification = shadowOf(notifications()).getNotification(5);
        assertEquals("Reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("daily", notification.getChannelId());
        assertEquals(AppActivity.getSmallIcon(), notification.getSmallIcon().getResId());
        assertEquals(Color.RED, notification.color);
        assertNull(notification.fullScreenIntent);
        assertTrue(NativeGame.calls().isEmpty());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        // Resuming and delivering the tap intent goes through onNewIntent, which hands over the
        // bundle. This yields one click callback with the channel and id.
        controller.resume().newIntent(tap);
        assertArrayEquals(new Object[] {"daily", 5}, only("callbackDidClickNotification"));
    }

    @Test
    public void firedInTheForegroundTheGameIsToldInstead() {
        schedule(6, "Reward", false);
        // The activity built by setup is resumed, so firing tells the game and posts nothing.
        fireNext();
        assertArrayEquals(new Object[] {"daily", 6}, only("callbackWillShowNotification"));
        assertNull(shadowOf(notifications()).getNotification(6));

        // With the foreground flag set, the notification is also posted, with a full-screen
        // intent, and no second native call is made.
        schedule(7, "Event", true);
        fireNext();
        assertNotNull(shadowOf(notifications()).getNotification(7).fullScreenIntent);
        assertEquals(1, NativeGame.calls().size());
    }

    @Test
    public void aRescheduledIdentifierFiresWithItsNewContent() {
        schedule(3, "first", false);
        // Scheduling the same id again replaces the content, so the alarm that fires posts the
        // second title.
        schedule(3, "second", false);
        controller.pause();
        fireNext();
        assertEquals("second", shadowOf(notifications()).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void removingAScheduledNotificationCancelsItsAlarm() {
        schedule(4, "Reward", false);
        schedule(9, "Other", false);
        // Removing id 4 cancels only its alarm, and the alarm for id 9 stays.
        LocalNotificationManager.cpp_removePendingScheduledNotification("daily", 4);
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
    }

    @Test
    public void bootReschedulesTheFutureRowsOfTheGamesDatabase() {
        // With no database file yet, a boot broadcast schedules nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        // The database is lnm.db in the files directory, with scheduled_time in epoch seconds. The
        // three placeholders fill id, time and title.
        File db = new File(activity.getFilesDir(), "lnm.db");
        try (SQLiteDatabase game = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            game.execSQL("CREATE TABLE notifications (id INTEGER, scheduled_time REAL, title TEXT, body TEXT, sound TEXT,"
                    + " image_name TEXT, android_priority INTEGER, foreground_display INTEGER, android_icon_color TEXT,"
                    + " category TEXT, json_user_info TEXT)");
            String insert = "INSERT INTO notifications VALUES (?, ?, ?, 'Body', '', '', 0, 0, '', 'daily', '{}')";
            game.execSQL(insert, new Object[] {1, NOW - 60, "past"});
            game.execSQL(insert, new Object[] {2, NOW + 600, "future"});
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Only the row 600 seconds ahead is rescheduled; the row 60 seconds in the past is
        // skipped.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals(NOW + 600, shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs() / 1000, 1);
        controller.pause();
        fireNext();
        assertEquals("future", shadowOf(notifications()).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void permissionIsRequestedUntilGranted() {
        // Without the grant, a request reports false to native code and asks the system for
        // POST_NOTIFICATIONS. Once the permission is granted, a request makes no native call.
        assertFalse(LocalNotificationManager.cpp_areNotificationsAllowed());
        LocalNotificationManager.cpp_requestNotificationPermission();
        assertArrayEquals(new Object[] {false}, only("callbackDidRequestPermissions"));
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertTrue(LocalNotificationManager.cpp_areNotificationsAllowed());
        NativeGame.clear();
        LocalNotificationManager.cpp_requestNotificationPermission();
        assertTrue(NativeGame.calls().isEmpty());
    }
}
