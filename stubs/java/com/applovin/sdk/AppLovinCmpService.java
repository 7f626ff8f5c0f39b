/* Stand-in for the AppLovin MAX SDK (not the ad service): only what the game code calls. */
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    /** No consent form is shown here: the flow completes at once without an error. */
    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(null));
    }
}
