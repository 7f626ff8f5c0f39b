/*
 * Forwards each received broadcast to AU.cTDCN while AU.enabled is set, printing any exception
 * instead of letting it propagate.
 */
package com.elrador.cocos2dutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (AU.enabled) AU.cTDCN();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
