/*
 * Shows one AppLovin MAX banner along the bottom of the Cocos2d-x activity, driven by the static
 * cpp_ methods called from native code. The banner view is built, attached, reconfigured and
 * destroyed inside runOnUiThread blocks. Every SDK listener event is re-posted to the GL thread
 * before the matching native callback runs. The singleton keeps the current view plus the adaptive
 * flag, placement and refresh interval that createBanner and setRefreshDuration apply to it.
 */
package com.elrador.cocos2dutils;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.elrador.cpp.AppActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MaxAdsBannerManager {
    private static MaxAdsBannerManager instance;

    // Ad Unit ID should be passed as a parameter
    private String placement;
    /**
     * Set by createBanner and read by getBannerHeight, so a height asked for before the first
     * banner uses the fixed sizes.
     */
    private boolean adaptive;
    /**
     * -1 means no interval has been set. Only a positive value is passed to a new banner.
     */
    private int refreshDuration = -1;
    /**
     * Read and replaced only inside runOnUiThread blocks, so creation and removal happen in the
     * order they were posted.
     */
    private MaxAdView adView = null;
    /**
     * Captured once, when the singleton is first built, and used for every later banner.
     */
    private Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();

    private MaxAdsBannerManager() {
    }

    public static MaxAdsBannerManager getInstance() {
        if (instance == null) {
            instance = new MaxAdsBannerManager();
        }
        return instance;
    }

    /**
     * Returns pixels. Adaptive banners use the SDK's adaptive height in dp, and fixed banners use
     * 90 dp on tablets and 50 dp otherwise. For example, a phone at density 3 gives 50 dp, which
     * is 150 px.
     */
    public float getBannerHeight() {
        boolean isTablet = AppLovinSdkUtils.isTablet(AppActivity.getContext());
        return AppLovinSdkUtils.dpToPx(AppActivity.getContext(), (adaptive
            ? MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight()
            : (isTablet ? 90 : 50)));
    }

    public static float cpp_getBannerHeight() {
        return MaxAdsBannerManager.getInstance().getBannerHeight();
    }

    public static void cpp_createBanner(String adUnitId, boolean adaptive, String placement, int bgColor) {
        MaxAdsBannerManager.getInstance().createBanner(adUnitId, adaptive, placement, bgColor);
    }

    public static void cpp_clearBanner() {
        MaxAdsBannerManager.getInstance().clearBanner();
    }

    public static void cpp_setRefreshDuration(int seconds) {
        MaxAdsBannerManager.getInstance().setRefreshDuration(seconds);
    }

    private void createBanner(String adUnit, boolean adaptive, String placement, int bgColor) {
        Log.d("MaxAdsBannerManager", "createBanner: " + adUnit + " / " + adaptive + " / " + bgColor);

        this.adaptive = adaptive;
        this.placement = placement;
        // Views must be created and attached on the UI thread. Calling again without clearing
        // first clears the earlier view.
        clearBanner();
        activity.runOnUiThread(() -> {
            // The view is bound to the current AppActivity, which may differ from the activity
            // captured in the field.
            adView = new MaxAdView(adUnit, (Activity) AppActivity.getContext());
            adView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(final MaxAd ad) {
                    activity.runOnGLThread(() -> {
                        callbackDidLoadAd(ad);
                    });
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    // Dummy version to call OnAdRevenuePaidListener
                    activity.runOnGLThread(() -> {
                        callbackDidPayRevenueForAd(ad);
                    });
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    activity.runOnGLThread(() -> {
                        callbackDidClickAd(ad);
                    });
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                    activity.runOnGLThread(() ->{
                        callbackDidFailToLoadAd(adUnitId, error.getCode(), error.getMessage());
                    });
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                    activity.runOnGLThread(() -> {
                        callbackDidFailToDisplayAd(ad, error.getCode());
                    });
                }

                @Override
                public void onAdExpanded(final MaxAd ad) {
                    activity.runOnGLThread(() -> {
                        callbackDidExpandAd(ad);
                    });
                }

                @Override
                public void onAdCollapsed(final MaxAd ad) {
                    activity.runOnGLThread(() -> {
                        callbackDidCollapseAd(ad);
                    });
                }
            });

            // Both this listener and onAdDisplayed call callbackDidPayRevenueForAd, so native code
            // can hear about one ad twice.
            adView.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(final MaxAd ad) {
                    activity.runOnGLThread(() -> {
                        callbackDidPayRevenueForAd(ad);
                    });
                }
            });

            int width = FrameLayout.LayoutParams.MATCH_PARENT;
            // The view height is the banner height plus the value from AU.cpp_gBP(), each
            // truncated to int before adding.
            int height = (int)getBannerHeight() + (int)AU.cpp_gBP();

            // Stretch to the width of the screen, anchored at the bottom
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
            adView.setLayoutParams(layoutParams);

            adView.setBackgroundColor(bgColor);

            // The SDK is told to use the adaptive size as well, matching the height chosen in
            // getBannerHeight.
            if (adaptive) {
                adView.setExtraParameter("adaptive_banner", "true");
            }

            // Applies an interval set earlier through setRefreshDuration. Without one the SDK's
            // own refresh timing is used.
            if (refreshDuration > 0) {
                adView.setExtraParameter("ad_refresh_seconds", Integer.toString(refreshDuration));
            }

            ViewGroup rootView = activity.findViewById(android.R.id.content);
            rootView.addView(adView);

            // Auto-refresh and placement are set before loadAd. The load result arrives later
            // through onAdLoaded or onAdLoadFailed.
            adView.startAutoRefresh();
            adView.setPlacement(placement);
            adView.loadAd();
        });
    }

    /**
     * Removal is posted to the UI thread. Because createBanner posts this block before its own,
     * the old view is removed and destroyed before the new one is built.
     */
    private void clearBanner() {
        Log.d("MaxAdsBannerManager", "clearBanner");

        activity.runOnUiThread(() -> {
            if (adView != null) {
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                rootView.removeView(adView);
                adView.stopAutoRefresh();
                adView.destroy();
                adView = null;
            }
        });
    }

    /**
     * The value is stored at once so a later createBanner picks it up, and it is also pushed to
     * any live view on the UI thread.
     */
    private void setRefreshDuration(int seconds) {
        refreshDuration = seconds;

        activity.runOnUiThread(() -> {
            if (adView != null) {
                adView.setExtraParameter("ad_refresh_seconds", Integer.toString(refreshDuration));
            }
        });
    }

    /**
     * Every native callback below is invoked on the GL thread.
     */
    public native void callbackDidLoadAd(MaxAd ad);
    public native void callbackDidClickAd(MaxAd ad);
    public native void callbackDidFailToLoadAd(String adUnitId, int errorCode, String errorMessage);

    public native void callbackDidPayRevenueForAd(MaxAd ad);

    public native void callbackDidFailToDisplayAd(MaxAd ad, int errorCode);

    public native void callbackDidExpandAd(MaxAd ad);
    public native void callbackDidCollapseAd(MaxAd ad);
}
