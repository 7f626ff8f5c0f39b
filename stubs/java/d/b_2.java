/* Stand-in for the Play Billing library (not the store), under the short names the game code calls. */
package d;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    /** Acknowledge answered. */
    void a(BillingResult billingResult);
}
