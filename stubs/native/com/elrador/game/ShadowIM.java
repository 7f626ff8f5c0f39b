/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cocos2dutils.IM;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IM.class)
public class ShadowIM {
    @Implementation
    protected static void onI(boolean ready) {
        NativeGame.record("onI", ready);
    }

    @Implementation
    protected static void onPRS(String productsJson) {
        NativeGame.record("onPRS", productsJson);
    }

    @Implementation
    protected static void onPRF(int code) {
        NativeGame.record("onPRF", code);
    }

    @Implementation
    protected static void onPS(String purchaseJson, String sku) {
        NativeGame.record("onPS", purchaseJson, sku);
    }

    @Implementation
    protected static void onPF(String sku, int code) {
        NativeGame.record("onPF", sku, code);
    }

    @Implementation
    protected static void onPR(String purchaseJson, String sku) {
        NativeGame.record("onPR", purchaseJson, sku);
    }

    @Implementation
    protected static void onRC(int code) {
        NativeGame.record("onRC", code);
    }

    @Implementation
    protected static void onPC(String sku) {
        NativeGame.record("onPC", sku);
    }
}
