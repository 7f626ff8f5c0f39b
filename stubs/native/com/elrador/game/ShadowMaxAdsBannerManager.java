/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import com.applovin.mediation.MaxAd;
import com.elrador.cocos2dutils.MaxAdsBannerManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MaxAdsBannerManager.class)
public class ShadowMaxAdsBannerManager {
    @Implementation
    protected void callbackDidLoadAd(MaxAd ad) {
        NativeGame.record("callbackDidLoadAd", ad);
    }

    @Implementation
    protected void callbackDidClickAd(MaxAd ad) {
        NativeGame.record("callbackDidClickAd", ad);
    }

    @Implementation
    protected void callbackDidFailToLoadAd(String adUnitId, int errorCode, String errorMessage) {
        NativeGame.record("callbackDidFailToLoadAd", adUnitId, errorCode, errorMessage);
    }

    @Implementation
    protected void callbackDidPayRevenueForAd(MaxAd ad) {
        NativeGame.record("callbackDidPayRevenueForAd", ad);
    }

    @Implementation
    protected void callbackDidFailToDisplayAd(MaxAd ad, int errorCode) {
        NativeGame.record("callbackDidFailToDisplayAd", ad, errorCode);
    }

    @Implementation
    protected void callbackDidExpandAd(MaxAd ad) {
        NativeGame.record("callbackDidExpandAd", ad);
    }

    @Implementation
    protected void callbackDidCollapseAd(MaxAd ad) {
        NativeGame.record("callbackDidCollapseAd", ad);
    }
}
