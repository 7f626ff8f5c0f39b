/*
 * Tests the push-notification bridge under Robolectric. A OneSignal delivery must reach the game
 * before a system notification is posted, and opening a notification forwards its action. Settings
 * calls must land on the client, and channels must get a custom, silent or default sound. Posted
 * notifications and channels are read through the shadow of the system NotificationManager, and
 * calls into the game are read from what NativeGame recorded.
 */
package com.elrador.cocos2dutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.provider.Settings;

import com.elrador.game.NativeGame;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OneSignal;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class PushTest extends GameTestBase {
    /**
     * Gets the system NotificationManager from the test activity; shadowOf wraps it so the tests
     * can list posted notifications and toggle the enabled state.
     */
    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushGoesThroughTheGameBeforeItIsShownAndOpened() {
        // Initialisation comes first, so the deliveries below run against a configured bridge.
        OSNM.cpp_s("app-id");
        OSNotification shown = new OSNotification("n1", "news", "Update", "New levels");
        OneSignal.deliver(shown);
        // assertSame requires the game to receive the very OSNotification handed to OneSignal, not
        // an equal copy.
        assertSame(shown, only("cNWSIF")[0]);
        // The first posted notification carries the delivered title, so the game let n1 through to
        // the shade.
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Update", posted.extras.getString(Notification.EXTRA_TITLE));

        // With foreground display off, the next delivery posts nothing and the count stays at one,
        // the n1 notification.
        NativeGame.showPushInForeground = false;
        OneSignal.deliver(new OSNotification("n2", "news", "Hidden", "Not shown"));
        assertEquals(1, shadowOf(notifications()).size());

        OSNotificationAction action = new OSNotificationAction("play");
        // An open passes the notification and then the tapped action to the game, in that order.
        OneSignal.open(shown, action);
        assertArrayEquals(new Object[] {shown, action}, only("cNO"));
    }

    @Test
    public void settingsReachTheClientAndTheStateFollowsConsent() {
        // Before initialisation and consent, both ids are empty strings and notifications report
        // as not allowed.
        assertEquals("", OSNM.cpp_gUI());
        assertEquals("", OSNM.cpp_gPT());
        assertFalse(OSNM.cpp_aNA());

        OSNM.cpp_s("app-id");
        OSNM.cpp_sL("de");
        OSNM.cpp_sEUI("player-42");
        OSNM.cpp_sT("level", "12");
        assertEquals("de", OneSignal.getLanguage());
        assertEquals("player-42", OneSignal.getExternalUserId());
        assertEquals(Map.of("level", "12"), OneSignal.getTags());
        // The user id is still empty after setup; it appears only once privacy consent is granted
        // on the next line.
        assertEquals("", OSNM.cpp_gUI());
        OSNM.cpp_pUC(true);
        // UUID.fromString throws if the id is not a well-formed UUID, and that fails the test.
        UUID.fromString(OSNM.cpp_gUI());
        assertNotEquals("", OSNM.cpp_gPT());

        boolean allowed = OSNM.cpp_aNA();
        // The allowed flag must match the system NotificationManager's enabled state.
        assertEquals(notifications().areNotificationsEnabled(), allowed);
        OSNM.cpp_rNP();
        idle();
        // The permission callback is checked after idle() and carries the same allowed value read
        // above.
        assertArrayEquals(new Object[] {allowed}, only("cDPFPN"));
        // Flipping the shadow's enabled state changes the next answer, so the value is read on
        // each query and not kept from the first.
        shadowOf(notifications()).setNotificationsEnabled(!allowed);
        assertEquals(!allowed, OSNM.cpp_aNA());
    }

    @Test
    public void channelSoundIsCustomSilentOrDefault() {
        OSNM.cpp_cNC("custom", "Custom", "With ding", NotificationManager.IMPORTANCE_HIGH, "ding.mp3");
        // Reusing the id custom does not replace the first channel: the checks below still see its
        // name, importance and sound.
        OSNM.cpp_cNC("custom", "Other", "Other", NotificationManager.IMPORTANCE_LOW, "");
        // On a new channel, an empty sound gives no sound at all, while default gives the system
        // default notification URI.
        OSNM.cpp_cNC("silent", "Silent", "No sound", NotificationManager.IMPORTANCE_DEFAULT, "");
        OSNM.cpp_cNC("plain", "Plain", "Default sound", NotificationManager.IMPORTANCE_DEFAULT, "default");
        NotificationChannel custom = notifications().getNotificationChannel("custom");
        // A custom file becomes a raw resource URI under the app package with its extension
        // dropped: ding.mp3 maps to raw/ding.
        assertEquals(Uri.parse("android.resource://com.elrador.boom/raw/ding"), custom.getSound());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, custom.getAudioAttributes().getUsage());
        assertEquals("Custom", custom.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, custom.getImportance());
        assertNull(notifications().getNotificationChannel("silent").getSound());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications().getNotificationChannel("plain").getSound());
    }
}
