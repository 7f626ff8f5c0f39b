/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cocos2dutils.NKI;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NKI.class)
public class ShadowNKI {
    @Implementation
    protected void cDUT(int requestId, String value) {
        NativeGame.record("cDUT", requestId, value);
    }

    @Implementation
    protected void cDH(int requestId) {
        NativeGame.record("cDH", requestId);
    }
}
