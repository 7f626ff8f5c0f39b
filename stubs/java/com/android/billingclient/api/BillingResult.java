/* Stand-in for the Play Billing library (not the store): only what the game code calls. */
package com.android.billingclient.api;

/**
 * No debug message is kept, unlike the library's result.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
