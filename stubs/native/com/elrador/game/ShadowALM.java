/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.elrador.cocos2dutils.ALM;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ALM.class)
public class ShadowALM {
    @Implementation
    protected static void cADDA(String json) {
        NativeGame.record("cADDA", json);
    }

    @Implementation
    protected static void cADHA(String json) {
        NativeGame.record("cADHA", json);
    }

    @Implementation
    protected static void cADRUFA(String json) {
        NativeGame.record("cADRUFA", json);
    }

    @Implementation
    protected static void cADCA(String json) {
        NativeGame.record("cADCA", json);
    }

    @Implementation
    protected static void cADCoA(String json) {
        NativeGame.record("cADCoA", json);
    }

    @Implementation
    protected static void cADFDA(String json, int code, String message, int networkCode, String networkMessage) {
        NativeGame.record("cADFDA", json, code, message, networkCode, networkMessage);
    }

    @Implementation
    protected static void cADI(boolean inGdprRegion, boolean hasPurposeConsents, int[] additionalConsentIds) {
        NativeGame.record("cADI", inGdprRegion, hasPurposeConsents, additionalConsentIds);
    }

    @Implementation
    protected static void cADPRFA(String json) {
        NativeGame.record("cADPRFA", json);
    }

    @Implementation
    protected static void cADEA(String json) {
        NativeGame.record("cADEA", json);
    }

    @Implementation
    protected static void cADEG(boolean hasPurposeConsents, int[] additionalConsentIds) {
        NativeGame.record("cADEG", hasPurposeConsents, additionalConsentIds);
    }

    @Implementation
    protected static void cADFLA(int format, String adUnitId, int code, String message) {
        NativeGame.record("cADFLA", format, adUnitId, code, message);
    }

    @Implementation
    protected static void cADLA(String json) {
        NativeGame.record("cADLA", json);
    }
}
