package com.elrador.cocos2dutils;

import android.util.Log;

import java.util.HashMap;

/**
 * Static bridge between native code and the billing wrapper. Native declarations are implemented
 * on the native side; the cpp_ methods are called from native code and forward to the
 * BillingManager singleton.
 */
public class IM {
    /**
     * Each of these calls goes back to the game; the cpp_ methods below are the game's way in.
     */
    public static native void onI(boolean ready);
    public static native void onPRS(String productsJson);
    public static native void onPRF(int code);
    public static native void onPS(String purchaseJson, String sku);
    public static native void onPF(String sku, int code);
    public static native void onPR(String purchaseJson, String sku);
    public static native void onRC(int code);
    public static native void onPC(String sku);

    /**
     * With autoRestore set, a purchase whose product details are not known yet is held until a
     * later query returns them.
     */
    public static void cpp_i(boolean autoRestore) {
        Log.d("IM", "initialize " + autoRestore);
        BillingManager.getInstance().initialize(autoRestore);
    }

    /**
     * False until the billing connection has been set up; a failed setup leaves it false.
     */
    public static boolean cpp_iR() {
        return BillingManager.getInstance().isReady();
    }

    /**
     * Product id to type: 0 consumable, 1 non-consumable, 2 subscription.
     */
    public static void cpp_qP(HashMap<String, Integer> skus) {
        Log.d("IM", "queryProducts " + skus);
        BillingManager.getInstance().queryProducts(skus);
    }

    public static void cpp_p(String sku) {
        Log.d("IM", "purchase " + sku);
        BillingManager.getInstance().purchase(sku);
    }

    public static void cpp_rP() {
        Log.d("IM", "restorePurchases");
        BillingManager.getInstance().restorePurchases();
    }

    /**
     * Must be set before purchase or restore, since purchases are checked against this key.
     */
    public static void cpp_sPK(String publicKey) {
        BillingManager.getInstance().setPublicKey(publicKey);
    }
}
