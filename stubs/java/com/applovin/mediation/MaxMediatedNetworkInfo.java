/* Stand-in for the AppLovin MAX SDK (not the ad service): only what the game code calls. */
package com.applovin.mediation;

public class MaxMediatedNetworkInfo {
    private final String name;
    private final String adapterVersion;
    private final String adapterClassName;
    private final String sdkVersion;

    public MaxMediatedNetworkInfo(String name, String adapterVersion, String adapterClassName, String sdkVersion) {
        this.name = name;
        this.adapterVersion = adapterVersion;
        this.adapterClassName = adapterClassName;
        this.sdkVersion = sdkVersion;
    }

    public String getName() {
        return name;
    }

    public String getAdapterVersion() {
        return adapterVersion;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
