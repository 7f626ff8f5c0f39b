/* Stand-in for the AppLovin MAX SDK (not the ad service): only what the game code calls. */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.util.function.Consumer;

final class AdService {
    private AdService() {}

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Answers on the main looper: an ad for the unit id, or a failure when there is none. */
    static void load(String adUnitId, String placement, MaxAdListener listener, Consumer<MaxAd> onLoaded) {
        post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxError(-1, "No ad unit id"));
                return;
            }
            // Always filled here, unlike the SDK, whose loads can go unfilled.
            MaxAd ad = new MaxAd(adUnitId, placement);
            onLoaded.accept(ad);
            listener.onAdLoaded(ad);
        });
    }
}
