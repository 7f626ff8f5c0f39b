/* Stand-in for the ad SDK's call logger: only what the game code calls. */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
