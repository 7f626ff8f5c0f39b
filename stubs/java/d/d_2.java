/* Stand-in for the Play Billing library (not the store), under the short names the game code calls. */
package d;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    /** Connection set up. */
    void a(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
