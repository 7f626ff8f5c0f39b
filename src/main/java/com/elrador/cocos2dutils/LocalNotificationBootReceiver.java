/*
 * Reschedules every stored local notification through the notification manager when this broadcast
 * arrives. Any exception is printed and swallowed, so it does not escape onReceive.
 */
package com.elrador.cocos2dutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            LocalNotificationManager.getInstance().rescheduleAllNotifications(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
