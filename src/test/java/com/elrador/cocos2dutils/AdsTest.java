/*
 * Tests of the ad bridges against the fake AppLovin SDK. Each test drives the static ALM or
 * MaxAdsBannerManager calls and drains the main looper. It then checks which callbacks reached
 * NativeGame, in what order and with what arguments, along with the privacy flags and banner views
 * left behind. Consent inputs are written to the default shared preferences under the IAB TCF keys
 * before the bridge reads them.
 */
package com.elrador.cocos2dutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography;
import com.elrador.game.NativeGame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends GameTestBase {
    /**
     * commit writes synchronously, so the values can be read as soon as this returns.
     */
    private void consentPrefs(String purposes, String additional) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_AddtlConsent", additional).commit();
    }

    /**
     * Scans only the direct children of the content view and returns the first MaxAdView, or null
     * when none is attached.
     */
    private MaxAdView banner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) {
                return (MaxAdView) content.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> calledNames() {
        List<String> names = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.calls()) {
            names.add(call.name);
        }
        return names;
    }

    @Test
    public void initOutsideGdprGivesConsentAndReportsDefaults() {
        ALM.cpp_i();
        idle();
        // Outside the GDPR geography the single cADI call carries false, true and an empty id
        // array, and AppLovin user consent is granted.
        assertArrayEquals(new Object[] {false, true, new int[0]}, only("cADI"));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void initInGdprReadsTheConsentPrefs() {
        // With GDPR geography and every purpose set, cADI carries true and the ids 12 and 34 from
        // the additional consent string, yet AppLovin consent stays false.
        AppLovinSdk.setUserGeography(ConsentFlowUserGeography.GDPR);
        consentPrefs("1111111111", "2~12.34~dv.9");
        ALM.cpp_i();
        idle();
        assertArrayEquals(new Object[] {true, true, new int[] {12, 34}}, only("cADI"));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void consentRulesReadPurposePositionsAndAdditionalIds() {
        // Each row is a purpose string, an additional consent string, the expected flag and the
        // expected ids. The fourth row, with only positions 1, 8 and 10 set, gives true. The first
        // row lacks position 8 and the nine-character third row lacks position 10, and both give
        // false. An id that is not a number, such as x, becomes -1.
        String[][] cases = {
                {"1111111011", "2~12.x~", "false", "[12, -1]"},
                {"1111111111", "1", "true", "[]"},
                {"111111111", "", "false", "[]"},
                {"1000000101", "2~7", "true", "[7]"},
        };
        for (String[] c : cases) {
            NativeGame.clear();
            consentPrefs(c[0], c[1]);
            ALM.cpp_sGS();
            idle();
            Object[] args = only("cADEG");
            assertEquals(c[0], Boolean.parseBoolean(c[2]), args[0]);
            assertEquals(c[1], c[3], java.util.Arrays.toString((int[]) args[1]));
        }
    }

    @Test
    public void privacySettersReachTheSdk() {
        ALM.cpp_sUC(true);
        ALM.cpp_sDNS(true);
        ALM.cpp_sARU(true);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        ALM.cpp_sUC(false);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void interstitialLoadsOnceAndShows() throws Exception {
        // Asked before the SDK is up, nothing loads and nothing blocks the later load.
        ALM.cpp_lAF(0);
        assertFalse(ALM.cpp_iAFL(0));
        ALM.cpp_i();
        idle();
        ALM.cpp_sAFUI(0, "inter-unit");
        ALM.cpp_lAF(0);
        // This second load is made while the first is pending and adds no second cADLA, as only
        // below checks.
        ALM.cpp_lAF(0);
        assertTrue(ALM.cpp_iAFL(0));
        assertFalse(ALM.cpp_iAFR(0));
        // Before idling the format counts as loading and not ready; the load callback delivered by
        // idling turns both around.
        idle();
        JSONObject loaded = new JSONObject((String) only("cADLA")[0]);
        assertEquals("inter-unit", loaded.getString("adUnitId"));
        assertEquals(0, loaded.getInt("format"));
        assertFalse(ALM.cpp_iAFL(0));
        assertTrue(ALM.cpp_iAFR(0));

        ALM.cpp_sAF(0, "level_end");
        idle();
        assertEquals("level_end", new JSONObject((String) only("cADHA")[0]).getString("placement"));
        // From initialization to the show, the record holds exactly these five calls in this
        // order, and after the show the format is no longer ready.
        assertEquals(List.of("cADI", "cADLA", "cADDA", "cADPRFA", "cADHA"), calledNames());
        assertFalse(ALM.cpp_iAFR(0));
    }

    @Test
    public void rewardedShowRewardsTheUser() throws Exception {
        ALM.cpp_i();
        idle();
        ALM.cpp_sAFUI(1, "rewarded-unit");
        ALM.cpp_lAF(1);
        idle();
        ALM.cpp_sAF(1, "bonus");
        idle();
        // A rewarded show adds cADRUFA just before cADHA, and its JSON carries the format and the
        // placement given to cpp_sAF.
        assertEquals(List.of("cADI", "cADLA", "cADDA", "cADPRFA", "cADRUFA", "cADHA"), calledNames());
        JSONObject rewarded = new JSONObject((String) only("cADRUFA")[0]);
        assertEquals(1, rewarded.getInt("format"));
        assertEquals("bonus", rewarded.getString("placement"));
    }

    @Test
    public void appOpenShowsAsAppOpenOrAsInterstitial() throws Exception {
        ALM.cpp_i();
        idle();
        ALM.cpp_sAFUI(3, "open-unit");
        ALM.cpp_lAF(3);
        idle();
        ALM.cpp_sAF(3, "resume");
        idle();
        assertEquals(3, new JSONObject((String) only("cADDA")[0]).getInt("format"));
        assertTrue(ShadowLog.getLogsForTag("ALM").stream().anyMatch(l -> l.msg.equals("AppOpen: onAdLoaded")));

        // Restarts with fresh singletons so the second half runs with cpp_sAOAI called after
        // initialization. The same format 3 load then logs under the AppOpen/Interstitial label
        // and still ends ready.
        startGame();
        ALM.cpp_i();
        ALM.cpp_sAOAI();
        idle();
        ALM.cpp_sAFUI(3, "open-unit");
        ALM.cpp_lAF(3);
        idle();
        assertTrue(ALM.cpp_iAFR(3));
        assertTrue(ShadowLog.getLogsForTag("ALM").stream().anyMatch(l -> l.msg.equals("AppOpen/Interstitial: onAdLoaded")));
    }

    @Test
    public void aLoadWithoutUnitIdFails() {
        ALM.cpp_i();
        idle();
        ALM.cpp_sAFUI(3, "");
        ALM.cpp_lAF(3);
        idle();
        // An empty unit id fails with code -1 and a message, and leaves the format neither loading
        // nor ready.
        assertArrayEquals(new Object[] {3, "", -1, "No ad unit id"}, only("cADFLA"));
        assertFalse(ALM.cpp_iAFL(3));
        assertFalse(ALM.cpp_iAFR(3));
    }

    @Test
    public void bannerIsAttachedRefreshedHiddenAndCleared() throws Exception {
        ALM.cpp_cfB("banner-unit", true, "home", 0xFF202020);
        // The refresh delay is set before creation and still reaches the new banner as its
        // ad_refresh_seconds parameter.
        ALM.cpp_sBRD(30);
        ALM.cpp_crB();
        idle();
        MaxAdView banner = banner();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        // Each float is truncated to int separately before the sum, so the expected height is the
        // whole part of cpp_gBH plus the whole part of cpp_gBP.
        assertEquals((int) ALM.cpp_gBH() + (int) AU.cpp_gBP(), params.height);
        assertEquals(0xFF202020, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals("true", banner.getExtraParameter("adaptive_banner"));
        assertEquals("30", banner.getExtraParameter("ad_refresh_seconds"));
        assertEquals("home", banner.getPlacement());
        assertTrue(banner.isAutoRefreshing());
        JSONObject loaded = new JSONObject((String) only("cADLA")[0]);
        assertEquals(2, loaded.getInt("format"));
        assertEquals("banner-unit", loaded.getString("adUnitId"));
        only("cADPRFA");

        // Changing the delay updates the live banner's parameter, and cpp_tHB(true) makes the
        // banner invisible without detaching it.
        ALM.cpp_sBRD(45);
        ALM.cpp_tHB(true);
        idle();
        assertEquals("45", banner.getExtraParameter("ad_refresh_seconds"));
        assertEquals(View.INVISIBLE, banner.getVisibility());
        ALM.cpp_tHB(false);
        // Clearing detaches the banner and stops its auto refresh; it is visible again because
        // cpp_tHB(false) ran first.
        ALM.cpp_clB();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNull(banner());
        assertFalse(banner.isAutoRefreshing());
    }

    @Test
    public void bannerHeightFollowsTheAdaptiveSetting() {
        float density = activity.getResources().getDisplayMetrics().density;
        ALM.cpp_cfB("banner-unit", false, "home", 0);
        assertEquals(Math.round(50 * density), ALM.cpp_gBH(), 0);
        ALM.cpp_cfB("banner-unit", true, "home", 0);
        int widthDp = (int) (activity.getResources().getDisplayMetrics().widthPixels / density);
        // Adaptive height is 15 percent of the screen width in dp, rounded and held between 50 and
        // 90, then scaled by density. A 400 dp width gives 60, within the bounds; a 320 dp width
        // gives 48, which is raised to 50.
        assertEquals(Math.round(Math.max(50, Math.min(90, Math.round(widthDp * 0.15f))) * density), ALM.cpp_gBH(), 0);
    }

    @Test
    public void mediationInfoDebuggerAndVersion() throws Exception {
        // With no adapters registered the list is an empty JSON array; one registered adapter
        // becomes an object with its name, adapter version, adapter class name and SDK version.
        assertEquals("[]", ALM.cpp_gAMN());
        AppLovinSdk.registerAdapter(new MaxMediatedNetworkInfo("Unity Ads", "4.9.0.0", "com.applovin.mediation.adapters.UnityAdsMediationAdapter", "4.9.0"));
        JSONObject network = new JSONArray(ALM.cpp_gAMN()).getJSONObject(0);
        assertEquals("Unity Ads", network.getString("name"));
        assertEquals("4.9.0.0", network.getString("adapterVersion"));
        assertEquals("com.applovin.mediation.adapters.UnityAdsMediationAdapter", network.getString("adapterClassName"));
        assertEquals("4.9.0", network.getString("sdkVersion"));
        ALM.cpp_i();
        ALM.cpp_sMD();
        assertEquals("showMediationDebugger (max)", ShadowLog.getLogsForTag("AppLovinSdk").get(0).msg);
        assertEquals(AppLovinSdk.VERSION, ALM.cpp_gV());
    }

    @Test
    public void olderBannerBridgeCreatesRefreshesAndClears() {
        // Here too, the delay set before creation reaches the banner and a later change updates it
        // in place. This bridge's callbacks carry the MaxAd itself instead of JSON.
        MaxAdsBannerManager.cpp_setRefreshDuration(20);
        MaxAdsBannerManager.cpp_createBanner("old-unit", false, "menu", 0xFF000000);
        idle();
        MaxAdView banner = banner();
        assertEquals("20", banner.getExtraParameter("ad_refresh_seconds"));
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), MaxAdsBannerManager.cpp_getBannerHeight(), 0);
        assertEquals((int) MaxAdsBannerManager.cpp_getBannerHeight() + (int) AU.cpp_gBP(), banner.getLayoutParams().height);
        assertEquals("old-unit", ((MaxAd) only("callbackDidLoadAd")[0]).getAdUnitId());
        assertEquals("menu", ((MaxAd) only("callbackDidPayRevenueForAd")[0]).getPlacement());

        MaxAdsBannerManager.cpp_setRefreshDuration(60);
        idle();
        assertEquals("60", banner.getExtraParameter("ad_refresh_seconds"));
        MaxAdsBannerManager.cpp_clearBanner();
        idle();
        assertNull(banner());
        assertFalse(banner.isAutoRefreshing());
    }

    @Test
    public void olderBannerBridgeReportsALoadFailure() {
        MaxAdsBannerManager.cpp_createBanner("", true, "menu", 0);
        idle();
        // After the failed load the banner stays attached, and it has no refresh parameter because
        // no delay was set.
        assertArrayEquals(new Object[] {"", -1, "No ad unit id"}, only("callbackDidFailToLoadAd"));
        assertEquals("true", banner().getExtraParameter("adaptive_banner"));
        assertNull(banner().getExtraParameter("ad_refresh_seconds"));
    }
}
