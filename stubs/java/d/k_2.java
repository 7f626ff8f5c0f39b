/* Stand-in for the Play Billing library (not the store), under the short names the game code calls. */
package d;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface k_2 {
    /** A purchase flow ended. */
    void a(BillingResult billingResult, List<Purchase> purchases);
}
