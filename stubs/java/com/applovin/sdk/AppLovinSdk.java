/* Stand-in for the AppLovin MAX SDK (not the ad service): only what the game code calls. */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxMediatedNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdk {
    public static final String VERSION = "13.0.0";

    private static AppLovinSdk instance;
    private static AppLovinSdkConfiguration.ConsentFlowUserGeography userGeography =
            AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
    private static final List<MaxMediatedNetworkInfo> adapters = new ArrayList<>();

    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private String mediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** Where the service would place the user; set by a test or the example. */
    public static void setUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography geography) {
        userGeography = geography;
    }

    /** A mediated adapter as if it were bundled with the app; there are none unless registered. */
    public static void registerAdapter(MaxMediatedNetworkInfo adapter) {
        adapters.add(adapter);
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(userGeography);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(configuration));
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public void showMediationDebugger() {
        // Only logs here, unlike the real SDK, which opens its mediation debugger screen.
        Log.d("AppLovinSdk", "showMediationDebugger (" + mediationProvider + ")");
    }

    public List<MaxMediatedNetworkInfo> getAvailableMediatedNetworks() {
        return new ArrayList<>(adapters);
    }
}
