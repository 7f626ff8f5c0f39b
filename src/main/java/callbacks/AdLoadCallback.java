package callbacks;

/**
 * Takes over the load of an ad format: AppLovinManager hands a load request to each registered
 * callback instead of loading the format itself.
 */
public interface AdLoadCallback {
    /**
     * The manager does not load adFormat itself; this callback has to start the load.
     */
    void onLoadRequested(int adFormat);
}
