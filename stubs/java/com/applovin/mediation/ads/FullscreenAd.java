/* Stand-in for the AppLovin MAX SDK (not the ad service): only what the game code calls. */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    private final String adUnitId;
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready = false;

    FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        AdService.load(adUnitId, null, listener, ad -> ready = true);
    }

    public boolean isReady() {
        return ready;
    }

    /** A ready ad is displayed, pays its revenue and is hidden again; it is then used up. */
    public void showAd(String placement) {
        final boolean wasReady = ready;
        ready = false;
        final MaxAd ad = new MaxAd(adUnitId, placement);
        AdService.post(() -> {
            if (!wasReady) {
                listener.onAdDisplayFailed(ad, new MaxError(-23, "Ad is not ready"));
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onShown(ad);
            // Hidden at once here; the SDK waits for the user to close the ad.
            listener.onAdHidden(ad);
        });
    }

    void onShown(MaxAd ad) {}
}
