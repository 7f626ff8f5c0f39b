package com.elrador.cocos2dutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Hands the stored notification bundle to the manager. A missing extra passes null
        // through.
        LocalNotificationManager.getInstance().triggerNotification(context, intent.getBundleExtra(LocalNotificationManager.BUNDLE_NOTIFICATION_KEY));
    }
}
