package com.elrador.cocos2dutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Hands the stored notification bundle to the manager. A missing "lmn_notification" extra
        // passes null through.
        LocalNotificationManager.getInstance().triggerNotification(context, intent.getBundleExtra("lmn_notification"));
    }
}
