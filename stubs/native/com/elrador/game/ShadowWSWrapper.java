/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cpp.WSWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WSWrapper.class)
public class ShadowWSWrapper {
    @Implementation
    protected void onOpen(long ref) {
        NativeGame.record("onOpen", ref);
    }

    @Implementation
    protected void onMessageBytes(long ref, byte[] data) {
        NativeGame.record("onMessageBytes", ref, data);
    }

    @Implementation
    protected void onMessageString(long ref, String text) {
        NativeGame.record("onMessageString", ref, text);
    }

    @Implementation
    protected void onClose(long ref, int code, String reason) {
        NativeGame.record("onClose", ref, code, reason);
    }

    @Implementation
    protected void onFailure(long ref, String message) {
        NativeGame.record("onFailure", ref, message);
    }
}
