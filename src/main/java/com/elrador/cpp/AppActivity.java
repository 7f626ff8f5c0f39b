/*
 * Game activity that keeps a foreground flag in step with its resume and pause callbacks. It
 * passes the bundle carried by a tapped local notification to LocalNotificationManager, both when
 * the activity is created and when a new intent reaches a running instance.
 */
package com.elrador.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.elrador.boom.R;
import com.elrador.cocos2dutils.LocalNotificationManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: tracks whether it is in the foreground and hands a tapped local
 * notification to LocalNotificationManager.
 */
public class AppActivity extends Cocos2dxActivity {
    private boolean inForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns this one rather than the launch
        // intent.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause and set only after super.onResume, so the flag is true only
        // between the two.
        inForeground = false;
        super.onPause();
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public static int getSmallIcon() {
        return R.drawable.ic_notification;
    }

    private void handleNotificationIntent(Intent intent) {
        // A null intent, or one without the notification bundle, is ignored.
        Bundle bundle = intent == null ? null : intent.getBundleExtra(LocalNotificationManager.BUNDLE_NOTIFICATION_KEY);
        if (bundle != null) {
            LocalNotificationManager.getInstance().didClickNotification(bundle);
        }
    }
}
