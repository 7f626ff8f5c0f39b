/*
 * Drives one scripted game start under Robolectric. It builds and resumes AppActivity, then calls
 * the static bridges in the order native code would at launch, printing each result. Work those
 * calls post to the main looper runs only when the looper is idled, so each read that follows an
 * idle sees finished work. The session ends by printing the alarm the notification scheduled and
 * every callback NativeGame recorded.
 */
package com.elrador.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.elrador.cocos2dutils.ALM;
import com.elrador.cocos2dutils.AU;
import com.elrador.cocos2dutils.IM;
import com.elrador.cocos2dutils.LocalNotificationManager;
import com.elrador.cocos2dutils.NWL;
import com.elrador.cpp.AppActivity;
import com.elrador.game.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the native game does at start, as one short session; named so that surefire skips it. */
@RunWith(RobolectricTestRunner.class)
public class GameSession {
    @Test
    public void play() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("game -> AppActivity started, in foreground: " + activity.isInForeground());

        System.out.println("game -> AU.cpp_gCLC() = " + AU.cpp_gCLC());
        System.out.println("game -> AU.cpp_gCE(\"us\") = " + AU.cpp_gCE("us"));
        System.out.println("game -> AU.cpp_gBV() = " + AU.cpp_gBV());

        NWL.cpp_s("loading");
        ALM.cpp_i();
        IM.cpp_i(false);
        // Trigger time in epoch seconds: the millisecond clock divided by 1000, plus 3600 seconds
        // for one hour.
        long inOneHour = System.currentTimeMillis() / 1000 + 3600;
        LocalNotificationManager.cpp_scheduleNotification("daily", 7, "Boom", "Your reward is ready", "", "", "",
                "{}", 0, false, inOneHour);
        // Drains the main looper so work posted by the calls above has run before the ad calls
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        ALM.cpp_sAFUI(0, "interstitial-unit");
        ALM.cpp_lAF(0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("game -> ALM.cpp_iAFR(0) = " + ALM.cpp_iAFR(0));

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        System.out.println("game -> notification 7 scheduled for "
                + new java.util.Date(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs()));
        System.out.println("game <- " + NativeGame.calls().size() + " callbacks: " + NativeGame.calls());
    }
}
