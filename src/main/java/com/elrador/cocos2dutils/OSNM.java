package com.elrador.cocos2dutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.e2_2;
import com.onesignal.f2_2;
import com.onesignal.j3_2;

import org.cocos2dx.lib.Cocos2dxActivity;

public class OSNM {
    public static native void cNO(OSNotification n, OSNotificationAction a);

    public static native boolean cNWSIF(OSNotification n);

    public static boolean cpp_aNA() {
        // False when j3_2.Y() yields null.
        return j3_2.Y() != null && j3_2.Y().a();
    }

    public static native void cDPFPN(boolean granted);

    /**
     * Channels exist only from API 26. On older versions this does nothing, and an existing
     * channel with this identifier is left unchanged.
     */
    public static void cpp_cNC(String identifier, String name, String description, int importance, String sound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) Cocos2dxActivity.getContext().getSystemService(Cocos2dxActivity.getContext().NOTIFICATION_SERVICE);

            if (notificationManager.getNotificationChannel(identifier) == null) {
                NotificationChannel cn = new NotificationChannel(identifier, name, importance);
                cn.setDescription(description);

                if (!sound.isEmpty() && !sound.equals("default")) {
                    final int extensionDot = sound.lastIndexOf('.');
                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                    cn.setSound(Uri.parse("android.resource://" +
                            ((Cocos2dxActivity) Cocos2dxActivity.getContext()).getApplicationContext().getPackageName() + "/raw/" + (extensionDot >= 0 ? sound.substring(0, extensionDot) : sound)),
                            audioAttributes);
                } else if (sound.isEmpty()) {
                    cn.setSound(null, null);
                }

                notificationManager.createNotificationChannel(cn);
            }
        }
    }

    public static String cpp_gPT() {
        // Empty string when j3_2.Y() yields null; cpp_gUI below works the same way.
        return j3_2.Y() != null ? j3_2.Y().b() : "";
    }

    public static String cpp_gUI() {
        return j3_2.Y() != null ? j3_2.Y().c() : "";
    }

    public static void cpp_pUC(boolean granted) {
        j3_2.j1(granted);
    }

    private static void forwardConsent(boolean granted) {
        cDPFPN(granted);
    }

    public static void cpp_rNP() {
        // forwardConsent is the callback, so the result reaches native code through cDPFPN.
        j3_2.h1(false, OSNM::forwardConsent);
    }

    public static void cpp_s(String appId) {
        j3_2.P1(true);
        j3_2.N0(Cocos2dxActivity.getContext());
        j3_2.F1(appId);
        j3_2.M1(new j3_2.h0_2() {
            @Override
            public void a(e2_2 result) {
                cNO(result.e(), result.d());
            }
        });
        j3_2.N1(new j3_2.i0_2() {
            @Override
            public void a(f2_2 oSNotificationReceivedEvent) {
                // cNWSIF decides which is passed to b(): the same notification when it returns
                // true, otherwise null.
                if (cNWSIF(oSNotificationReceivedEvent.c())) {
                    oSNotificationReceivedEvent.b(oSNotificationReceivedEvent.c());
                } else {
                    oSNotificationReceivedEvent.b(null);
                }
            }
        });
    }

    public static void cpp_sEUI(String externalUserId) {
        j3_2.G1(externalUserId);
    }

    public static void cpp_sL(String language) {
        j3_2.J1(language);
    }

    public static void cpp_sT(String key, String value) {
        j3_2.C1(key, value);
    }
}
