/*
 * Static bridge between native code and Java for ad handling. The native methods are entry points
 * into the native side; most carry ad info as a JSON string, and the rest carry error codes and
 * messages, consent flags and ID arrays. Each cpp_ method except cpp_gV forwards its arguments
 * unchanged to the shared instance from AppLovinManager.getInstance() and returns that method's
 * result. No state is kept here, so every forwarding call acts on that one instance.
 */
package com.elrador.cocos2dutils;

import com.applovin.sdk.AppLovinSdk;

public class ALM {
    /**
     * These methods have no Java body: the JVM binds them through JNI to native functions, and
     * calling one before its native library is loaded throws UnsatisfiedLinkError.
     */
    public static native void cADDA(String adInfoJson);
    public static native void cADHA(String adInfoJson);
    public static native void cADRUFA(String adInfoJson);
    public static native void cADCA(String adInfoJson);
    public static native void cADCoA(String adInfoJson);
    /**
     * Failure variant: besides the ad info JSON it carries an error code and message, plus a
     * second code and message for the mediated network.
     */
    public static native void cADFDA(String adInfoJson, int errorCode, String errorMessage, int mediatedNetworkErrorCode, String mediatedNetworkErrorMessage);
    public static native void cADI(boolean inGdprRegion, boolean hasPurposeConsents, int[] additionalConsentIds);
    public static native void cADPRFA(String adInfoJson);
    public static native void cADEA(String adInfoJson);
    public static native void cADEG(boolean hasPurposeConsents, int[] additionalConsentIds);
    /**
     * Unlike its neighbours it takes the format as an int and the ad unit ID rather than an ad
     * info JSON.
     */
    public static native void cADFLA(int adFormat, String adUnitId, int errorCode, String errorMessage);
    public static native void cADLA(String adInfoJson);

    public static void cpp_cfB(final String bannerAdUnitId, final boolean adaptiveBanner, final String placement, final int backgroundColor){
        AppLovinManager.getInstance().configureBanner(bannerAdUnitId, adaptiveBanner, placement, backgroundColor);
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

    public static float cpp_gBH(){
        return AppLovinManager.getInstance().getAdaptiveBannerHeight();
    }

    /**
     * Read straight from the SDK's VERSION constant, so unlike the other cpp_ methods it does not
     * touch AppLovinManager.
     */
    public static String cpp_gV() {
        return AppLovinSdk.VERSION;
    }

    public static void cpp_i(){
        AppLovinManager.getInstance().initializeSdk();
    }

    public static boolean cpp_iAFL(int adFormat) {
        return AppLovinManager.getInstance().isAdFormatLoading(adFormat);
    }

    public static boolean cpp_iAFR(int adFormat) {
        return AppLovinManager.getInstance().isAdFormatReady(adFormat);
    }

    public static void cpp_lAF(int adFormat) {
        AppLovinManager.getInstance().loadAdFormat(adFormat);
    }

    public static void cpp_sAF(int adFormat, String placement) {
        AppLovinManager.getInstance().showAdFormat(adFormat, placement);
    }

    public static void cpp_sAFUI(int adFormat, String adUnitId) {
        AppLovinManager.getInstance().setAdFormatUnitId(adFormat, adUnitId);
    }

    public static void cpp_sAOAI() {
        AppLovinManager.getInstance().enableAppOpenInterstitial();
    }

    public static void cpp_sARU(boolean isAgeRestrictedUser) {
        AppLovinManager.getInstance().setAgeRestrictedUser(isAgeRestrictedUser);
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

    public static void cpp_sUC(boolean userConsent)
    {
        AppLovinManager.getInstance().setUserConsent(userConsent);
    }

    public static void cpp_tHB(boolean hidden) {
        AppLovinManager.getInstance().setBannerHidden(hidden);
    }
}
