/* Stand-in for the Play Billing library (not the store), under the short names the game code calls. */
package d;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface h {
    /** Product details answered. */
    void a(BillingResult billingResult, List<ProductDetails> productDetails);
}
