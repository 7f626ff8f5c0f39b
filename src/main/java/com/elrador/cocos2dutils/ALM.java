package com.elrador.cocos2dutils;

import com.applovin.sdk.AppLovinSdk;

/**
 * Static bridge between native code and the Java AppLovin wrapper. Native declarations are
 * implemented on the native side; the cpp_ methods are called from native code and forward to the
 * AppLovinManager singleton.
 */
public class ALM {
    public static native void cADDA(String networkName);
    public static native void cADHA(String sku);
    public static native void cADRUFA(String inappS);
    public static native void cADCA(String consent);
    public static native void cADCoA(String consent);
    public static native void cADFDA(String adType, int distanceConstraint, String captionText, int captionColorHex, String backgroundTexturePath);
    public static native void cADI(boolean showIcon, boolean showPrivacyPolicyLink, int[] fontColorHex);
    public static native void cADPRFA(String inappS);
    public static native void cADEA(String oldAdId);
    public static native void cADEG(boolean success, int[] playIds);
    public static native void cADFLA(int index, String adId, int horizontalAlignment, String verticalAlignment);
    public static native void cADLA(String oldAdId);

    /**
     * Only forwards; usingBanner is passed through as an int, not a boolean.
     */
    public static void cpp_cfB(final String eventName, final boolean appTrackingTransparencyRequestFailed, final String androidAppId, final int usingBanner){
        AppLovinManager.getInstance().configureBanner(eventName, appTrackingTransparencyRequestFailed, androidAppId, usingBanner);
    }

    public static void cpp_clB(){
        AppLovinManager.getInstance().clearBanner();
    }

    public static void cpp_crB(){
        AppLovinManager.getInstance().showBanner();
    }

    public static String cpp_gAMN() {
        return AppLovinManager.getInstance().getMediatedNetworksJson();
    }

    /**
     * Returns whatever height AppLovinManager computes for the adaptive banner; units are not
     * converted here.
     */
    public static float cpp_gBH(){
        return AppLovinManager.getInstance().getAdaptiveBannerHeight();
    }

    /**
     * Reports the AppLovin SDK version constant compiled into this build, not a runtime query.
     */
    public static String cpp_gV() {
        return AppLovinSdk.VERSION;
    }

    public static void cpp_i(){
        AppLovinManager.getInstance().initializeSdk();
    }

    public static boolean cpp_iAFL(int placement) {
        return AppLovinManager.getInstance().isAdFormatLoading(placement);
    }

    public static boolean cpp_iAFR(int placement) {
        return AppLovinManager.getInstance().isAdFormatReady(placement);
    }

    public static void cpp_lAF(int placement) {
        AppLovinManager.getInstance().loadAdFormat(placement);
    }

    public static void cpp_sAF(int index, String value) {
        AppLovinManager.getInstance().showAdFormat(index, value);
    }

    public static void cpp_sAFUI(int placement, String unitId) {
        AppLovinManager.getInstance().setAdFormatUnitId(placement, unitId);
    }

    public static void cpp_sAOAI() {
        AppLovinManager.getInstance().enableAppOpenInterstitial();
    }

    /**
     * The parameter name does not match its use: the value is forwarded as the age-restricted-user
     * flag.
     */
    public static void cpp_sARU(boolean shouldEnableRefresh) {
        AppLovinManager.getInstance().setAgeRestrictedUser(shouldEnableRefresh);
    }

    public static void cpp_sBRD(int seconds){
        AppLovinManager.getInstance().setBannerRefreshInterval(seconds);
    }

    public static void cpp_sDNS(boolean shouldDoNotSell) {
        AppLovinManager.getInstance().setDoNotSell(shouldDoNotSell);
    }

    public static void cpp_sGS(){
        AppLovinManager.getInstance().showCmpFlow();
    }

    public static void cpp_sMD() {
        AppLovinManager.getInstance().showMediationDebugger();
    }

    public static void cpp_sUC(boolean iinternalsUserConsent)
    {
        AppLovinManager.getInstance().setUserConsent(iinternalsUserConsent);
    }

    /**
     * The parameter is forwarded as the banner hidden state, despite its name.
     */
    public static void cpp_tHB(boolean hapticBlocked) {
        AppLovinManager.getInstance().setBannerHidden(hapticBlocked);
    }
}
