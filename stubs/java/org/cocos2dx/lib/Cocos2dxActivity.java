/* Stand-in for the cocos2d-x engine (not the engine): only what the game code calls. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the static context that the bridges read, and queues GL-thread work. There is no renderer
 * here, so the main looper plays the GL thread's queue.
 */
public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    private final Handler glQueue = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(final Runnable runnable) {
        glQueue.post(runnable);
    }
}
