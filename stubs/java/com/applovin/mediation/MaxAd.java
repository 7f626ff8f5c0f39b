/* Stand-in for the AppLovin MAX SDK (not the ad service): only what the game code calls. */
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final String placement;

    public MaxAd(String adUnitId, String placement) {
        this.adUnitId = adUnitId;
        this.placement = placement;
    }

    /** The stand-in pays nothing. */
    public double getRevenue() {
        return 0;
    }

    public String getNetworkName() {
        // Fixed here; the SDK names the network that served the ad.
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getCreativeId() {
        return null;
    }

    public String getPlacement() {
        return placement;
    }
}
