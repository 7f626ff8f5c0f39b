/*
 * Manages the AppLovin MAX ads for a Cocos2d-x Android game through one lazily created singleton,
 * with each ad format named by an integer: 0 interstitial, 1 rewarded, 2 banner and 3 app open.
 * initializeSdk must run first, because every ad-object getter returns null until onSdkInitialized
 * sets sdkInitialized, and the unit ids must be set before the first getter call for a format.
 * Each SDK listener clears that format's adLoading flag and passes the event on to the static ALM
 * methods as a JSON string built by buildAdInfoJson. Banner methods hand their view work to the UI
 * thread, and consent state is read from the IABTCF_ keys in the default shared preferences.
 */
package com.elrador.cocos2dutils;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callbacks.AdLoadCallback;

/**
 * A single instance is obtained through getInstance; the constructor is private.
 */
class AppLovinManager {
    private static AppLovinManager instance;
    private Cocos2dxActivity activity;
    /**
     * Each SDK ad object stays null until its getter first runs with the SDK initialized and a
     * unit id set, and is then reused for every later load and show.
     */
    private MaxInterstitialAd interstitialAd = null;
    private MaxRewardedAd rewardedAd = null;
    private MaxAppOpenAd appOpenAd = null;
    private MaxInterstitialAd appOpenInterstitialAd = null;
    /**
     * Unit ids are only read when an ad object is built, so they must be set before the first
     * getter call for their format.
     */
    private String interstitialAdUnitId = null;
    private String rewardedAdUnitId = null;
    private String appOpenAdUnitId = null;
    private String bannerAdUnitId = null;
    private String bannerPlacement = null;
    private boolean sdkInitialized = false;
    private boolean adaptiveBanner;
    private MaxAdView bannerAdView = null;
    private int bannerBackgroundColor;
    /**
     * A value of -1 or any other value up to zero leaves the refresh parameter unset when a banner
     * is created.
     */
    private int bannerRefreshSeconds = -1;
    private boolean showAppOpenAsInterstitial = false;
    /**
     * Both arrays are indexed by format number 0 to 3, so any other format passed to a method that
     * indexes them throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] adLoading = new boolean[4], adShowing =  new boolean[4];
    /**
     * Holds one callback list for each format 0 to 3; a non-empty list makes a load request go to
     * its callbacks instead of to the SDK.
     */
    private HashMap<Integer, ArrayList<AdLoadCallback>> pendingAdLoadCallbacks = new HashMap<>();

    /**
     * The context is cast to Cocos2dxActivity, so the first getInstance call needs
     * Cocos2dxActivity.getContext() to return that activity.
     */
    private AppLovinManager() {
        activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

        // Fills every format slot so that pendingAdLoadCallbacks.get(i) never returns null for
        // formats 0 to 3.
        for(int i=0;i<4;i++) {
            adLoading[i] = false;
            adShowing[i] = false;
            pendingAdLoadCallbacks.put(i, new ArrayList<AdLoadCallback>());
        }
    }

    /**
     * Must run on the UI thread because it removes a view from the content layout; it does nothing
     * when no banner exists.
     */
    private void destroyBannerAd() {
        if (bannerAdView != null) {
            ViewGroup root = activity.findViewById(android.R.id.content);
            root.removeView(bannerAdView);
            // Auto-refresh is stopped and the view destroyed before the reference is dropped, so a
            // removed banner does not keep loading.
            bannerAdView.stopAutoRefresh();
            bannerAdView.destroy();
            bannerAdView = null;
            // The banner counts as not showing once it is gone, which affects the pending-callback
            // check on the next createBannerAd.
            adShowing[2] = false;
        }
    }

    private void createBannerAd() {
        // Each call builds a new view; calling showBanner again without clearBanner first destroys
        // the earlier one.
        destroyBannerAd();
        // The view uses the current bannerAdUnitId, so configureBanner must run before showBanner.
        bannerAdView = new MaxAdView(bannerAdUnitId, (Activity) Cocos2dxActivity.getContext());
        // Every banner event is reported with format 2; none of these callbacks touches adLoading,
        // because banners never go through loadAdFormat.
        bannerAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
                Log.d("ALM", "onAdExpanded");
                ALM.cADEA(buildAdInfoJson(ad, 2));
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                Log.d("ALM", "onAdCollapsed");
                ALM.cADCoA(buildAdInfoJson(ad, 2));
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.d("ALM", "onAdLoaded");
                ALM.cADLA(buildAdInfoJson(ad, 2));
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, MaxError error) {
                Log.d("ALM", "onAdLoadFailed");
                ALM.cADFLA(2, adUnitId, error.getCode(), nullToEmpty(error.getMessage()));
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Log.d("ALM", "onAdDisplayed");
                ALM.cADDA(buildAdInfoJson(ad, 2));
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.d("ALM", "onAdDisplayFailed");
                ALM.cADFDA(buildAdInfoJson(ad, 2), error.getCode(), nullToEmpty(error.getMessage()), error.getMediatedNetworkErrorCode(), nullToEmpty(error.getMediatedNetworkErrorMessage()));
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Log.d("ALM", "onAdClicked");
                ALM.cADCA(buildAdInfoJson(ad, 2));
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Log.d("ALM", "onAdHidden");
                ALM.cADHA(buildAdInfoJson(ad, 2));
            }
        });

        // Revenue events do not change any loading or showing flag for any format.
        bannerAdView.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                Log.d("ALM", "onAdRevenuePaid");
                ALM.cADPRFA(buildAdInfoJson(ad, 2));
            }
        });

        // The height is the banner height in pixels plus AU.cpp_gBP(), each truncated to int; for
        // a 50 dp phone banner at density 2.0 that is 100 plus the second value.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getAdaptiveBannerHeight() + (int) AU.cpp_gBP(), Gravity.BOTTOM);
        bannerAdView.setLayoutParams(lp);

        bannerAdView.setBackgroundColor(bannerBackgroundColor);

        // The SDK is asked for an adaptive banner only when configureBanner passed true, matching
        // the height chosen by getAdaptiveBannerHeight.
        if(adaptiveBanner)
            bannerAdView.setExtraParameter("adaptive_banner", "true");

        // With the default -1 no refresh parameter is sent; setBannerRefreshInterval updates an
        // existing view separately.
        if(bannerRefreshSeconds > 0)
            bannerAdView.setExtraParameter("ad_refresh_seconds", Integer.toString(bannerRefreshSeconds));

        // The view is added to the activity's content FrameLayout, so Gravity.BOTTOM in the layout
        // params puts it at the bottom of the screen.
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(bannerAdView);

        bannerAdView.startAutoRefresh();
        // Auto-refresh is started before the placement is set and before the first explicit load
        // below.
        bannerAdView.setPlacement(bannerPlacement);

        // Follows the same rule as loadFormatInternal: with no pending banner callbacks the SDK
        // load starts now, otherwise each callback receives onLoadRequested(2) and loadAd is not
        // called here.
        if(pendingAdLoadCallbacks.get(2).isEmpty() || adShowing[2])
            bannerAdView.loadAd();
        else {
            for(AdLoadCallback callback : pendingAdLoadCallbacks.get(2)) {
                callback.onLoadRequested(2);
            }
        }
    }

    /**
     * Runs from the SDK initialization listener; after this the ad getters can build objects, and
     * the consent result is reported once through ALM.cADI.
     */
    private void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
        sdkInitialized = true;

        // Outside the GDPR geography purpose consent is treated as given and no additional consent
        // ids are reported.
        boolean inGdprRegion = (configuration.getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR),
                hasPurposeConsents = true;
        int[] additionalConsentIds = {};

        if(!inGdprRegion)
            AppLovinPrivacySettings.setHasUserConsent(true, getAppContext());
        else {
            hasPurposeConsents = hasPurposeConsents();
            additionalConsentIds = getAdditionalConsentIds();
        }

        // The geography flag, the purpose check and the ids are sent together; inside the GDPR
        // geography the last two come from shared preferences at this moment.
        ALM.cADI(inGdprRegion, hasPurposeConsents, additionalConsentIds);
        Log.d("ALM", "onSdkInitialized");
    }

    /**
     * Only an existing banner is updated; any stored value is sent, including values of zero or
     * below, which createBannerAd itself would skip.
     */
    private void updateBannerRefreshSeconds() {
        if(bannerAdView != null)
            bannerAdView.setExtraParameter("ad_refresh_seconds", Integer.toString(bannerRefreshSeconds));
    }

    /**
     * INVISIBLE rather than GONE keeps the banner in the layout, so the space it takes does not
     * change.
     */
    private void applyBannerVisibility(final boolean hidden) {
        if(bannerAdView != null)
            bannerAdView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the rewarded ad object at most once, and only after SDK initialization with a unit id
     * set; before that it returns null.
     */
    private MaxRewardedAd getRewardedAd() {
        Log.d("ALM", "rewardedAd() " + sdkInitialized + " / " + (rewardedAd != null) + " / " + rewardedAdUnitId);

        if(sdkInitialized && rewardedAd == null && rewardedAdUnitId != null) {
            // The rewarded object is taken from MaxRewardedAd.getInstance rather than created with
            // new, unlike the interstitial and app-open objects.
            rewardedAd = MaxRewardedAd.getInstance(rewardedAdUnitId, activity);
            rewardedAd.setListener(new MaxRewardedAdListener() {
                @Override
                public void onUserRewarded(final MaxAd ad, MaxReward reward) {
                    Log.d("ALM", "Rewarded: onUserRewarded");
                    // Every rewarded callback below clears adLoading[1], so any event for this
                    // format ends the loading state and allows loadAdFormat(1) again.
                    adLoading[1] = false;

                    ALM.cADRUFA(buildAdInfoJson(ad, 1));
                }

                @Override
                public void onAdLoaded(final MaxAd ad) {
                    Log.d("ALM", "Rewarded: onAdLoaded");
                    adLoading[1] = false;
                    ALM.cADLA(buildAdInfoJson(ad, 1));
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, MaxError error) {
                    Log.d("ALM", "Rewarded: onAdLoadFailed");
                    adLoading[1] = false;
                    ALM.cADFLA(1,adUnitId, error.getCode(), nullToEmpty(error.getMessage()));
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) {
                    Log.d("ALM", "Rewarded: onAdDisplayed");
                    adLoading[1] = false;
                    ALM.cADDA(buildAdInfoJson(ad, 1));
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, MaxError error) {
                    Log.d("ALM", "Rewarded: onAdDisplayFailed");
                    adLoading[1] = false;
                    ALM.cADFDA(buildAdInfoJson(ad, 1), error.getCode(), nullToEmpty(error.getMessage()), error.getMediatedNetworkErrorCode(), nullToEmpty(error.getMediatedNetworkErrorMessage()));
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    Log.d("ALM", "Rewarded: onAdClicked");
                    adLoading[1] = false;
                    ALM.cADCA(buildAdInfoJson(ad, 1));
                }

                @Override
                public void onAdHidden(final MaxAd ad) {
                    Log.d("ALM", "Rewarded: onAdHidden");
                    adLoading[1] = false;
                    ALM.cADHA(buildAdInfoJson(ad, 1));
                }

                // Video start and completion are not forwarded; the reward itself is reported
                // through onUserRewarded.
                @Override
                public void onRewardedVideoStarted(MaxAd ad) {
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd ad) {

                }
            });

            rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    Log.d("ALM", "Rewarded: onAdRevenuePaid");
                    ALM.cADPRFA(buildAdInfoJson(ad, 1));
                }
            });
        }

        return rewardedAd;
    }

    /**
     * Each call fetches the SDK instance for the activity rather than keeping it in a field.
     */
    private AppLovinSdk getAppLovinSdk() {
        return AppLovinSdk.getInstance(activity);
    }

    /**
     * Keeps null error messages from reaching the ALM calls as null; they become the empty string.
     */
    private String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    /**
     * Builds the event payload: revenue and the format number are always set, the other fields
     * only when non-null and non-empty; for example a format 0 ad with only a network name gives
     * {"revenue":…,"format":0,"networkName":…}.
     */
    private String buildAdInfoJson(MaxAd ad, int adFormat) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("revenue", ad.getRevenue());
            jsonObject.put("format", adFormat);

            if(ad.getNetworkName() != null && !ad.getNetworkName().isEmpty())
                jsonObject.put("networkName", ad.getNetworkName());

            if(ad.getNetworkPlacement() != null && !ad.getNetworkPlacement().isEmpty())
                jsonObject.put("networkPlacement", ad.getNetworkPlacement());

            if(ad.getAdUnitId() != null && !ad.getAdUnitId().isEmpty())
                jsonObject.put("adUnitId", ad.getAdUnitId());

            if(ad.getCreativeId() != null && !ad.getCreativeId().isEmpty())
                jsonObject.put("creativeId", ad.getCreativeId());

            if(ad.getPlacement() != null && !ad.getPlacement().isEmpty())
                jsonObject.put("placement", ad.getPlacement());

            // On a JSONException the caller receives an empty string instead of JSON.
            return jsonObject.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Reads the additional consent string; without it, or without a "~" in it, the result is an
     * empty array.
     */
    private int[] getAdditionalConsentIds() {
        String addtlConsent = PreferenceManager.getDefaultSharedPreferences(getAppContext()).
                getString("IABTCF_AddtlConsent", "");

        if(!addtlConsent.isEmpty()) {
            // For "2~1.35.41~dv.9" the split gives "2", "1.35.41" and "dv.9", and only the second
            // part is read.
            String[] parts = addtlConsent.split("~");

            if(parts.length > 1) {
                // The second part is split on dots, so "1.35.41" gives the ids 1, 35 and 41.
                String[] idStrings = parts[1].split("\\.");

                int[] resultIds = new int[idStrings.length];
                for(int i=0;i<idStrings.length;i++) {
                    try {
                        resultIds[i] = Integer.parseInt(idStrings[i]);
                    } catch (Exception ignored) {
                        // A piece that is not an integer becomes -1 in its place, so the array
                        // length always equals the number of pieces; an empty second part, as in
                        // "2~~dv", gives a single -1.
                        resultIds[i] = -1;
                    }
                }

                return resultIds;
            }
        }

        return new int[] {};
    }

    /**
     * Returns true only when the purpose consent string has at least 10 characters and has '1' at
     * indexes 0, 7 and 9.
     */
    private boolean hasPurposeConsents() {
        String purposeConsents = PreferenceManager.getDefaultSharedPreferences(getAppContext()).
                getString("IABTCF_PurposeConsents", "");

        boolean gaveConsent = true;
        // The length check comes before charAt, so short strings return false instead of throwing;
        // "1000000101" passes, and "111111111", with nine characters, fails.
        if(purposeConsents.isEmpty() || purposeConsents.length() < 10 || purposeConsents.charAt(0) != '1' ||
                purposeConsents.charAt(7) != '1' || purposeConsents.charAt(9) != '1')
            gaveConsent = false;

        return gaveConsent;
    }

    /**
     * Builds the real app-open ad only when app open is not shown as an interstitial; once
     * showAppOpenAsInterstitial is true this returns whatever was built earlier, or null.
     */
    private MaxAppOpenAd getAppOpenAd() {
        if(sdkInitialized && !showAppOpenAsInterstitial && appOpenAd == null && appOpenAdUnitId != null) {
            appOpenAd = new MaxAppOpenAd(appOpenAdUnitId, activity);
            appOpenAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(final MaxAd ad) {
                    Log.d("ALM", "AppOpen: onAdLoaded");
                    // Every app-open callback clears adLoading[3] and reports events as format 3.
                    adLoading[3] = false;
                    ALM.cADLA(buildAdInfoJson(ad, 3));
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, MaxError error) {
                    Log.d("ALM", "AppOpen: onAdLoadFailed");
                    adLoading[3] = false;
                    ALM.cADFLA(3,adUnitId, error.getCode(), nullToEmpty(error.getMessage()));
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) {
                    Log.d("ALM", "AppOpen: onAdDisplayed");
                    adLoading[3] = false;
                    ALM.cADDA(buildAdInfoJson(ad, 3));
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, MaxError error) {
                    Log.d("ALM", "AppOpen: onAdDisplayFailed");
                    adLoading[3] = false;
                    ALM.cADFDA(buildAdInfoJson(ad, 3), error.getCode(), nullToEmpty(error.getMessage()), error.getMediatedNetworkErrorCode(), nullToEmpty(error.getMediatedNetworkErrorMessage()));
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    Log.d("ALM", "AppOpen: onAdClicked");
                    adLoading[3] = false;
                    ALM.cADCA(buildAdInfoJson(ad, 3));
                }

                @Override
                public void onAdHidden(final MaxAd ad) {
                    Log.d("ALM", "AppOpen: onAdHidden");
                    adLoading[3] = false;
                    ALM.cADHA(buildAdInfoJson(ad, 3));
                }
            });

            appOpenAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    Log.d("ALM", "AppOpen: onAdRevenuePaid");
                    ALM.cADPRFA(buildAdInfoJson(ad, 3));
                }
            });
        }
        return appOpenAd;
    }

    /**
     * Builds an interstitial from the app-open unit id, used for format 3 only after
     * enableAppOpenInterstitial.
     */
    private MaxInterstitialAd getAppOpenInterstitialAd() {
        if(sdkInitialized && showAppOpenAsInterstitial && appOpenInterstitialAd == null && appOpenAdUnitId != null) {
            // This interstitial shares appOpenAdUnitId and adLoading[3] with the app-open path,
            // and its events are also reported as format 3.
            appOpenInterstitialAd = new MaxInterstitialAd(appOpenAdUnitId, activity);
            appOpenInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(final MaxAd ad) {
                    Log.d("ALM", "AppOpen/Interstitial: onAdLoaded");
                    adLoading[3] = false;
                    ALM.cADLA(buildAdInfoJson(ad, 3));
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, MaxError error) {
                    Log.d("ALM", "AppOpen/Interstitial: onAdLoadFailed");
                    adLoading[3] = false;
                    ALM.cADFLA(3,adUnitId, error.getCode(), nullToEmpty(error.getMessage()));
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) {
                    Log.d("ALM", "AppOpen/Interstitial: onAdDisplayed");
                    adLoading[3] = false;
                    ALM.cADDA(buildAdInfoJson(ad, 3));
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, MaxError error) {
                    Log.d("ALM", "AppOpen/Interstitial: onAdDisplayFailed");
                    adLoading[3] = false;
                    ALM.cADFDA(buildAdInfoJson(ad, 3), error.getCode(), nullToEmpty(error.getMessage()), error.getMediatedNetworkErrorCode(), nullToEmpty(error.getMediatedNetworkErrorMessage()));
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    Log.d("ALM", "AppOpen/Interstitial: onAdClicked");
                    adLoading[3] = false;
                    ALM.cADCA(buildAdInfoJson(ad, 3));
                }

                @Override
                public void onAdHidden(final MaxAd ad) {
                    Log.d("ALM", "AppOpen/Interstitial: onAdHidden");
                    adLoading[3] = false;
                    ALM.cADHA(buildAdInfoJson(ad, 3));
                }
            });

            appOpenInterstitialAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    Log.d("ALM", "AppOpen/Interstitial: onAdRevenuePaid");
                    ALM.cADPRFA(buildAdInfoJson(ad, 3));
                }
            });
        }
        return appOpenInterstitialAd;
    }

    /**
     * Returns the shared Cocos2dx context, the same source the constructor casts to the activity.
     */
    private Context getAppContext() {
        return Cocos2dxActivity.getContext();
    }

    /**
     * Creates the manager on first call and returns the same instance afterwards.
     */
    public static AppLovinManager getInstance() {
        if(instance == null) {
            instance = new AppLovinManager();
        }

        return instance;
    }

    private void loadFormatInternal(int adFormat) {
        // With no pending callbacks, or while this format is showing, the SDK load runs at once;
        // without an ad object (SDK not initialized, no unit id) the loading flag is cleared again.
        // Otherwise each registered callback gets onLoadRequested and the SDK load is not started
        // here. Format 2 falls through the switch and loads nothing.
        if(pendingAdLoadCallbacks.get(adFormat).isEmpty() || adShowing[adFormat]) {
            switch (adFormat) {
                case 0:
                    // Calling the getter twice is safe, because once it has built the object,
                    // later calls return that same object.
                    if (getInterstitialAd() != null)
                        getInterstitialAd().loadAd();
                    else
                        adLoading[0] = false;
                    break;
                case 1:
                    if (getRewardedAd() != null)
                        getRewardedAd().loadAd();
                    else
                        adLoading[1] = false;
                    break;
                case 3:
                    // The choice between the two app-open objects follows
                    // showAppOpenAsInterstitial at call time; when the chosen getter returns null
                    // the flag is cleared, so a later call can retry.
                    if (showAppOpenAsInterstitial && getAppOpenInterstitialAd() != null)
                        getAppOpenInterstitialAd().loadAd();
                    else if (!showAppOpenAsInterstitial && getAppOpenAd() != null)
                        getAppOpenAd().loadAd();
                    else
                        adLoading[3] = false;
                    break;
            }
        }
        else {
            for(AdLoadCallback cb : pendingAdLoadCallbacks.get(adFormat)) {
                cb.onLoadRequested(adFormat);
            }
        }
    }

    /**
     * Builds the interstitial once, after SDK initialization and with a unit id set; before that
     * it returns null.
     */
    private MaxInterstitialAd getInterstitialAd() {
        if(sdkInitialized && interstitialAd == null && interstitialAdUnitId != null) {
            interstitialAd = new MaxInterstitialAd(interstitialAdUnitId, activity);
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(final MaxAd ad) {
                    Log.d("ALM", "Interstitial: onAdLoaded");
                    // Every interstitial callback clears adLoading[0], including display, click
                    // and hide events, not only load results.
                    adLoading[0] = false;
                    ALM.cADLA(buildAdInfoJson(ad, 0));
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, MaxError error) {
                    Log.d("ALM", "Interstitial: onAdLoadFailed");
                    adLoading[0] = false;
                    ALM.cADFLA(0,adUnitId, error.getCode(), nullToEmpty(error.getMessage()));
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) {
                    Log.d("ALM", "Interstitial: onAdDisplayed");
                    adLoading[0] = false;
                    ALM.cADDA(buildAdInfoJson(ad, 0));
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, MaxError error) {
                    Log.d("ALM", "Interstitial: onAdDisplayFailed");
                    adLoading[0] = false;
                    ALM.cADFDA(buildAdInfoJson(ad, 0), error.getCode(), nullToEmpty(error.getMessage()), error.getMediatedNetworkErrorCode(), nullToEmpty(error.getMediatedNetworkErrorMessage()));
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    Log.d("ALM", "Interstitial: onAdClicked");
                    adLoading[0] = false;
                    ALM.cADCA(buildAdInfoJson(ad, 0));
                }

                @Override
                public void onAdHidden(final MaxAd ad) {
                    Log.d("ALM", "Interstitial: onAdHidden");
                    adLoading[0] = false;
                    ALM.cADHA(buildAdInfoJson(ad, 0));
                }
            });

            interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    Log.d("ALM", "Interstitial: onAdRevenuePaid");
                    ALM.cADPRFA(buildAdInfoJson(ad, 0));
                }
            });
        }

        return interstitialAd;
    }

    /**
     * Returns false for banners, unknown formats, and any format whose ad object cannot be built
     * yet; calling it may build the object as a side effect.
     */
    public boolean isAdFormatReady(int adFormat) {
        Log.d("ALM", "isAdFormatReady " + adFormat);

        switch (adFormat) {
            case 0:
                return getInterstitialAd() != null && getInterstitialAd().isReady();
            case 1:
                return getRewardedAd() != null && getRewardedAd().isReady();
            case 3:
                // Format 3 checks only the object matching the current showAppOpenAsInterstitial
                // setting.
                return (showAppOpenAsInterstitial ? (getAppOpenInterstitialAd() != null && getAppOpenInterstitialAd().isReady()) : (getAppOpenAd() != null && getAppOpenAd().isReady()));
            default:
                return false;
        }
    }

    public void loadAdFormat(final int adFormat) {
        Log.d("ALM", "loadAdFormat " + adFormat);

        // Banners load through showBanner instead. The loading flag is set before loading starts,
        // so a repeat call is ignored until a listener clears it or the load cannot start.
        if(adFormat != 2 && !adLoading[adFormat]) {
            adLoading[adFormat] = true;
            loadFormatInternal(adFormat);
        }
    }

    /**
     * Unit ids for formats other than 0, 1 and 3 are ignored; banner ids come through
     * configureBanner.
     */
    public void setAdFormatUnitId(int adFormat, String adUnitId) {
        Log.d("ALM", "setAdFormatUnitId: " + adUnitId);

        switch (adFormat) {
            case 0:
                interstitialAdUnitId = adUnitId;
                break;
            case 1:
                rewardedAdUnitId = adUnitId;
                break;
            case 3:
                appOpenAdUnitId = adUnitId;
            break;
        }
    }

    /**
     * Passed straight to the SDK privacy settings using the shared context.
     */
    public void setAgeRestrictedUser(boolean isAgeRestrictedUser) {
        Log.d("ALM", "setAgeRestrictedUser");
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrictedUser, getAppContext());
    }

    /**
     * Switches format 3 to the interstitial path; nothing here turns it back off.
     */
    public void enableAppOpenInterstitial() {
        showAppOpenAsInterstitial = true;
    }

    /**
     * The value is stored at once, so a banner created later uses it, while an existing banner is
     * updated on the UI thread.
     */
    public void setBannerRefreshInterval(final int bannerRefreshSeconds) {
        this.bannerRefreshSeconds = bannerRefreshSeconds;
        activity.runOnUiThread(() -> updateBannerRefreshSeconds());
    }

    /**
     * Passed straight to the SDK privacy settings; no consent state is kept in this class.
     */
    public void setDoNotSell(boolean doNotSell) {
        Log.d("ALM", "setDoNotSell");
        AppLovinPrivacySettings.setDoNotSell(doNotSell, getAppContext());
    }

    /**
     * Overrides the consent value that onSdkInitialized sets automatically outside the GDPR
     * geography.
     */
    public void setUserConsent(boolean userConsent) {
        Log.d("ALM", "setUserConsent");
        AppLovinPrivacySettings.setHasUserConsent(userConsent, getAppContext());
    }

    /**
     * Does nothing when the ad is missing or not ready, and banners (format 2) are ignored; show
     * results arrive only through the listeners.
     */
    public void showAdFormat(int adFormat, String placement) {
        Log.d("ALM", "showAdFormat " + adFormat + " " + placement);

        switch (adFormat) {
            case 0:
                if(getInterstitialAd() != null && getInterstitialAd().isReady()) {
                    getInterstitialAd().showAd(placement);
                }
                break;
            case 1:
                if(getRewardedAd() != null && getRewardedAd().isReady()) {
                    getRewardedAd().showAd(placement);
                }
                break;
            case 3:
                if(showAppOpenAsInterstitial && getAppOpenInterstitialAd() != null && getAppOpenInterstitialAd().isReady())
                    getAppOpenInterstitialAd().showAd(placement);
                else if(!showAppOpenAsInterstitial && getAppOpenAd() != null && getAppOpenAd().isReady())
                    getAppOpenAd().showAd(placement);
                break;
        }
    }

    /**
     * Shows the SDK consent flow to an existing user; on completion, with or without an error,
     * fresh consent values are read from shared preferences.
     */
    public void showCmpFlow() {
        getAppLovinSdk().getCmpService().showCmpForExistingUser(activity, new AppLovinCmpService.OnCompletedListener() {
            @Override
            public void onCompleted(@Nullable AppLovinCmpError appLovinCmpError) {
                // The error argument is not checked, so the stored values are reported even when
                // the flow failed.
                ALM.cADEG(hasPurposeConsents(), getAdditionalConsentIds());
            }
        });
    }

    /**
     * Opens the SDK's mediation debugger through the instance bound to the activity.
     */
    public void showMediationDebugger() {
        getAppLovinSdk().showMediationDebugger();
    }

    /**
     * Visibility changes are posted to the UI thread because the banner is a view.
     */
    public void setBannerHidden(boolean hidden) {
        activity.runOnUiThread(() -> applyBannerVisibility(hidden));
    }

    /**
     * Destruction is posted to the UI thread; a later showBanner builds a new view.
     */
    public void clearBanner() {
        Log.d("ApplovinManager", "clearBanner");
        activity.runOnUiThread(() -> destroyBannerAd());
    }

    /**
     * Only stores the settings; they take effect when showBanner next creates the view.
     */
    public void configureBanner(String bannerAdUnitId, boolean adaptiveBanner, String placement, int bannerBackgroundColor) {
        Log.d("ALM", "configureBanner: " + bannerAdUnitId + " / " + adaptiveBanner + " / " + bannerBackgroundColor);
        this.adaptiveBanner = adaptiveBanner;
        this.bannerAdUnitId = bannerAdUnitId;
        this.bannerPlacement = placement;
        this.bannerBackgroundColor = bannerBackgroundColor;
    }

    /**
     * Each call creates a new banner on the UI thread and replaces any existing one.
     */
    public void showBanner() {
        activity.runOnUiThread(() -> createBannerAd());
    }

    /**
     * Returns a JSON array with name, adapterVersion, adapterClassName and sdkVersion for each
     * mediated network, or an empty string on a JSONException.
     */
    public String getMediatedNetworksJson() {
        List<MaxMediatedNetworkInfo> networks = getAppLovinSdk().getAvailableMediatedNetworks();

        try {
            JSONArray jsonArray = new JSONArray();

            for (MaxMediatedNetworkInfo network : networks) {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("name", network.getName());
                jsonObject.put("adapterVersion", network.getAdapterVersion());
                jsonObject.put("adapterClassName", network.getAdapterClassName());
                jsonObject.put("sdkVersion", network.getSdkVersion());

                jsonArray.put(jsonObject);
            }

            return jsonArray.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Returns the banner height in pixels: the SDK's adaptive height when adaptive banners are on,
     * otherwise 90 dp on tablets or 50 dp elsewhere, converted with the device density.
     */
    public float getAdaptiveBannerHeight() {
        boolean isTablet   = AppLovinSdkUtils.isTablet(Cocos2dxActivity.getContext());
        return AppLovinSdkUtils.dpToPx(Cocos2dxActivity.getContext(), adaptiveBanner ? MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight() : (isTablet ? 90 : 50));
    }

    /**
     * Must be called before any ad can load, since every ad getter returns null until the listener
     * below reports initialization.
     */
    public void initializeSdk() {
        // The mediation provider is set on the SDK instance before initialization starts.
        getAppLovinSdk().setMediationProvider("max");
        AppLovinSdk.initializeSdk(getAppContext(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                AppLovinManager.this.onSdkInitialized(configuration);
            }
        });
    }

    /**
     * Reports the flag that loadAdFormat sets and the listeners clear; format must be 0 to 3, and
     * banners always read false.
     */
    public boolean isAdFormatLoading(int format) {
        Log.d("ALM", "isAdFormatLoading " + format);

        return adLoading[format];
    }
}
