/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cocos2dutils.AU;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AU.class)
public class ShadowAU {
    @Implementation
    protected static void cTDCN() {
        NativeGame.record("cTDCN");
    }

    @Implementation
    protected static void cMHR(String requestId, long responseCode, String headers, String body, String error) {
        NativeGame.record("cMHR", requestId, responseCode, headers, body, error);
    }
}
