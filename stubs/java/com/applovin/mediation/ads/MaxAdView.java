/* Stand-in for the AppLovin MAX SDK (not the ad service): only what the game code calls. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    /**
     * Off until started here; in the SDK a banner view refreshes on its own by default.
     */
    private boolean autoRefresh = false;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public String getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return placement;
    }

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    /** A destroyed view stops refreshing and drops its listeners. */
    public void destroy() {
        autoRefresh = false;
        listener = null;
        revenueListener = null;
    }

    public boolean isAutoRefreshing() {
        return autoRefresh;
    }

    /** A loaded banner is on screen at once, so it pays its revenue right after loading. */
    public void loadAd() {
        AdService.load(adUnitId, placement, listener, ad -> AdService.post(() -> {
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        }));
    }
}
