/* Stand-in for the cocos2d-x engine (not the engine): only what the game code calls. */
package org.cocos2dx.lib;

import java.util.Map;

/**
 * The engine's key-value store (its SharedPreferences file) and its writable path (the app's
 * files dir).
 */
public class Cocos2dxHelper {
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    public static Map<String, ?> getAllKeyValues() {
        return Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, 0).getAll();
    }

    public static String getCocos2dxWritablePath() {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
    }
}
