/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cocos2dutils.SM;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SM.class)
public class ShadowSM {
    @Implementation
    protected static void cFHAU(String identifier, String hashesJson) {
        NativeGame.record("cFHAU", identifier, hashesJson);
    }
}
