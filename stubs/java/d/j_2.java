/* Stand-in for the Play Billing library (not the store), under the short names the game code calls. */
package d;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface j_2 {
    /** Owned purchases answered. */
    void a(BillingResult billingResult, List<Purchase> purchases);
}
